package com.lanvebex.i3dx.appsservices.dsls;

import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.admin.util.ProductBuilder;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.repository.PackagingRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.JsonServices;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;

/**
 * Service that reads OS licenses.
 */
public class PackagingServices {

	/**
	 * Related repository.
	 */
	private final PackagingRepository repository;

	/**
	 * Init
	 *
	 * @param context User's context
	 */
	public PackagingServices(final Context context) {
		// The repository reads through the given user context.
		this.repository = new PackagingRepository(context);
	}

	/**
	 * Init
	 */
	public PackagingServices() {
		// The repository is built without a context.
		this.repository = new PackagingRepository();
	}

	/**
	 * global packaging information
	 *
	 * @param id of product
	 * @return product packaging information
	 */
	public JsonObject getProduct(final String id) {
		// Returns null when the id is unknown.
		final PackagingRepository.PackagingProduct packagingProduct = this.repository.product(id);
		return (packagingProduct == null) ? null : packagingProductDTO(packagingProduct);
	}

	/**
	 * Product infos.
	 *
	 * @param trigram product identifier
	 * @return Just the product description
	 */
	public Product product(final String trigram) {
		// The repository is queried twice; null means no product with that trigram.
		return (this.repository.product(trigram) == null) ? null : product(this.repository.product(trigram));
	}

	/**
	 * Transform to model.
	 *
	 * @param packagingProduct as product in packaging
	 * @return domain product
	 */
	private Product product(final PackagingRepository.PackagingProduct packagingProduct) {
		final Product product = new ProductBuilder(packagingProduct.trigram())
				.title(packagingProduct.description())
				.option(packagingProduct.isOption())
				.hide(packagingProduct.isHidden())
				.richClient(packagingProduct.isRichClient())
				.userExperience(packagingProduct.isUserexperience())
				.apps(packagingProduct.apps())
				.dependencies(Stream.of(packagingProduct.prereqs()).collect(Collectors.toSet()))
				.pereqType(packagingProduct.isOrPrereq())
				.serverPart(packagingProduct.serverPart())
				.build();
		// Derivatives are recorded only for industry user products; prerequisite() later relies on
		// them being non-empty.
		if(packagingProduct.isIndustryUser()) {
			product.addDerivative(Stream.of(packagingProduct.derivatives()).collect(Collectors.toSet()));
		}
		return product;
	}

	/**
	 * Global packaging prerequisites.
	 *
	 * @return prerequisites.
	 */
	public synchronized Map<Product, Product> prerequisite() {
		final PCS pcs = new PCS("prerequisite");
		// The cached map is shared by all instances; synchronization on this instance alone does
		// not stop two PackagingServices objects from building it concurrently.
		Map<Product, Product> packaging = (Map<Product, Product>) Cache.cache.get("packaging");
		pcs.lap("cache-packaging");
		pcs.comment("packaging is null ? " + (packaging == null));
		if (packaging == null) {
			// Keys are bare Products built from the name, so lookups by new Product(name) work,
			// assuming Product equality is name-based. Duplicate names keep the last product.
			packaging = this.repository.packaging()
					.filter(PackagingRepository.PackagingProduct::isNotDeprecated)
					.filter(PackagingRepository.PackagingProduct::isNotSystem)
					.map(this::product).collect(Collectors.toMap(
							product -> new Product(product.getName()),
							product -> product,
							(x, y) -> y
					));
			pcs.lap("fetch-packaging");
			// completes dependency
			for (final Map.Entry<Product, Product> entry : packaging.entrySet()) {
				final Product product = entry.getValue();
				// manage products with derivatives
				if(product.getDerivative() != null && !product.getDerivative().isEmpty()) {
					// Derivatives inherited here are only one level deep, and the result depends
					// on iteration order because other entries may already have been extended.
					final Set<String> prereqs = new HashSet<>();
					if(!product.getServerPart().isEmpty()) {
						// inherit the derivatives of the server part
						final Product serverProduct = new Product(product.getServerPart());
						// The self-reference check keeps a product from inheriting its own
						// derivatives.
						if (packaging.containsKey(serverProduct) && !product.getServerPart().equals(product.getName())) {
							prereqs.addAll(packaging.get(serverProduct).getDerivative());
						}
					} else {
						// otherwise inherit the derivatives of each derivative
						for (final String name : product.getDerivative()) {
							final Product serverProduct = new Product(name);
							if (packaging.containsKey(serverProduct) && !name.equals(product.getName())) {
								prereqs.addAll(packaging.get(serverProduct).getDerivative());
							}
						}
					}
					// This mutates the product held in the map, and the map is then cached, so the
					// change is visible to later callers.
					product.addDerivative(prereqs);
				}
				// A server part takes precedence over dependencies: only the server product
				// becomes a prerequisite. Unknown or self-referencing names are dropped.
				if(!product.getServerPart().isEmpty()) {
					// if server part is defined, then consider it as a single prereq
					final Product prereqproduct = new Product(product.getServerPart());
					if (packaging.containsKey(prereqproduct) && !product.getServerPart().equals(product.getName())) {
						product.getPrereq().add(packaging.get(prereqproduct));
					}
				} else {
					// otherwise, add all dependencies to prereqs
					for (final String name : product.getDependency()) {
						final Product prereqproduct = new Product(name);
						if (packaging.containsKey(prereqproduct) && !name.equals(product.getName())) {
							product.getPrereq().add(packaging.get(prereqproduct));
						}
					}
				}
			}
			pcs.lap("process-prereq");
			// Caching happens only after prerequisites are completed, so readers never see a
			// half-built map.
			Cache.cache.put("packaging", packaging);
		}
		pcs.log();
		// A new map is returned so callers such as prerequisite(matrix, environments) can add
		// entries without touching the cache. The Product values are still the shared cached
		// objects.
		return packaging.entrySet().stream()
				.map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Global packaging prerequisites and role prerequisites.
	 *
	 * @param matrix       To get customs
	 * @param activePlatform current platform
	 * @return all prerequisites.
	 */
	public Map<Product, Product> prerequisite(final Matrix matrix, final ComputingEnvironment activePlatform) {
		// Arrays.asList on a single element; a null platform becomes a one-element list containing
		// null.
		return prerequisite(matrix, Arrays.asList(activePlatform));
	}

	/**
	 * Global packaging prerequisites and role prerequisites.
	 *
	 * @param matrix       to get customs
	 * @param environments list of env.
	 * @return all prerequisites.
	 */
	public Map<Product, Product> prerequisite(
			final Matrix matrix,
			final Collection<ComputingEnvironment> environments) {
		// we clone map in cache
		final Map<Product, Product> packagingprereq = prerequisite();
		// Custom roles override packaging entries with equal keys, but only in this copy.
		packagingprereq.putAll(ComputingEnvironmentUtil.getCustomsRoles(matrix, environments));
		return packagingprereq;
	}

	/**
	 * prerequisites deprecated.
	 *
	 * @return DEPRECATED licence list
	 */
	public Set<String> deprecatedLicenses() {
		// The trigrams of deprecated products, with system products included.
		return this.repository.packaging()
				.filter(product -> !product.isNotDeprecated())
				.map(PackagingRepository.PackagingProduct::trigram)
				.collect(Collectors.toSet());
	}

	/**
	 * Get packaging trigram licences
	 *
	 * @return An array of the licences in packaging
	 */
	public JsonArray packaging() {
		// Unlike prerequisite(), this includes deprecated and system products, which are flagged
		// in each DTO.
		return this.repository.packaging()
				.map(this::packagingProductDTO)
				.collect(
						JsonServices.jsonFactory::createArrayBuilder,
						JsonArrayBuilder::add, JsonArrayBuilder::add)
				.build();
	}

	/**
	 * Packaging product DTO
	 * @param packagingProduct packaging product
	 * @return DTO
	 */
	private JsonObject packagingProductDTO(final PackagingRepository.PackagingProduct packagingProduct) {
		final JsonObjectBuilder builder = JsonServices.jsonFactory.createObjectBuilder();
		builder.add("id", packagingProduct.trigram());
		builder.add("title", packagingProduct.description());
		builder.add("apps", JsonServices.jsonArray(packagingProduct.apps()));
		builder.add("prereqs", JsonServices.jsonArray(packagingProduct.prereqs()));
		builder.add("userexperience", packagingProduct.isUserexperience());
		builder.add("option", packagingProduct.isOption());
		builder.add("platform", packagingProduct.isPlatform());
		// "deprecated" and "system" are exposed as the negation of the repository's isNot flags.
		builder.add("deprecated", !packagingProduct.isNotDeprecated());
		builder.add("industry", packagingProduct.isIndustryUser());
		builder.add("richClient", packagingProduct.isRichClient());
		builder.add("orPrereq", packagingProduct.isOrPrereq());
		builder.add("system", !packagingProduct.isNotSystem());

		return builder.build();
	}

	/**
	 * Get "Platform" attibrute.
	 *
	 * @param trigram product identifier
	 * @return 1 to enable the platform role
	 */
	public int isPlatform(final String trigram) {
		PackagingRepository.PackagingProduct product = this.repository.product(trigram);
		// An int rather than a boolean; an unknown trigram yields 0.
		return (product != null && product.isPlatform()) ? 1 : 0 ;
	}

	/**
	 * get all trigram set with attribute "Platform == 1"
	 * @return list of trigram
	 */
	public Set<String> platformProducts() {
		return ProductUtil.platformLicenseSet();
	}

	/**
	 * @param trigram product identifier
	 * @return true if this product has additional content
	 */
	public boolean hasAdditionalContent(final String trigram) {
		PackagingRepository.PackagingProduct product = this.repository.product(trigram);
		// An unknown trigram yields false.
		return (product != null && product.hasAdditionnalContent());
	}
}
