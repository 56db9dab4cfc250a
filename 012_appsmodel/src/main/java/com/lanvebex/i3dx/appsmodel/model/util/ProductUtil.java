package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserPersonProduct;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserProduct;
import com.lanvebex.i3dx.appsmodel.repository.PackagingRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation around product.
 */

public class ProductUtil {

	private final static Logger logger = LoggerFactory.getLogger(ProductUtil.class);
	
	private static final Set<String> licensePlatformSet = new HashSet<>();

	/**
	 * Random generate a product name
	 * 
	 * @param matrix
	 * @return random Product Name
	 * @throws MQLException
	 */
	public static String randomProductName(Matrix matrix) throws MQLException {
		return randomProductName(matrix, "MAP-");
	}

	/**
	 * Builds the prefix plus three 3-letter blocks, for example "MAP-" + "CKQ" + "LAZ" + "TBE"
	 * gives "MAP-CKQLAZTBE". Each block is redrawn until no product of that three-letter name
	 * exists, and the whole name is redrawn until it is unused. The loops have no bound, so they
	 * end only once an unused draw turns up.
	 */
	public static String randomProductName(Matrix matrix, String prefix) throws MQLException {

		String start = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random random = new Random();
		StringBuilder product;
		do {
			product = new StringBuilder(prefix);
			String one;
			do {
				// The first block starts with one of the letters A to I (index 0 to 8).
				one = "" + start.charAt(random.nextInt(9));
				one += start.charAt(random.nextInt(start.length()));
				one += start.charAt(random.nextInt(start.length()));
			} while (matrix.exists(new Product(one)));
			product.append(one);
			String two;
			do {
				// The second block starts with one of the letters J to R (index 9 to 17), so it
				// never shares a first letter with the first block.
				two = "" + start.charAt(9 + random.nextInt(9));
				two += start.charAt(random.nextInt(start.length()));
				two += start.charAt(random.nextInt(start.length()));
			} while (matrix.exists(new Product(two)));
			product.append(two);
			String three;
			do {
				// The third block starts with one of the letters S to Z (index 18 to 25).
				three = "" + start.charAt(18 + random.nextInt(start.length() - 18));
				three += start.charAt(random.nextInt(start.length()));
				three += start.charAt(random.nextInt(start.length()));
			} while (matrix.exists(new Product(three)));
			product.append(three);
		} while (matrix.exists(new Product(product.toString())));
		return product.toString();
	}

	/**
	 * Generate a random name
	 * 
	 * @param matrix
	 * @return
	 * @throws MQLException
	 */
	public static String randomRoleProductName(Matrix matrix) throws MQLException {
		return randomProductName(matrix, "RAP-");
	}

	/**
	 * True if you need to synchronize the product.
	 * 
	 * @param product
	 * @return
	 */
	public static boolean isSynchronizable(Product product) {
		return !product.isApp() && !product.isDynamic();
	}

	/**
	 * isCustomApp : dynamic and App no distinction between derivative for app an
	 * license
	 * 
	 * @param product
	 * @return
	 */
	public static boolean isCustomApp(Product product) {
		return product != null && product.isApp() && product.isDynamic();
	}

	public static boolean isTrueCustomApp(Product product) {
		return isCustomApp(product) && !isCustomRole(product);
	}

	public static boolean isDynamicLicense(Product product) {
		return !product.isApp() && product.isDynamic();
	}

	/**
	 * isCustomRole : Custom App but with RAP- prefix
	 * 
	 * @param product
	 * @return
	 */
	public static boolean isCustomRole(Product product) {
		// This assumes the name has at least four characters, because substring throws on a
		// shorter name. The String overload uses startsWith instead, which never throws.
		return isCustomApp(product)
				&& product.getName().substring(0, 4).equals("RAP-");
	}

	/**
	 * {@link ProductUtil#isCustomRole(Product)}
	 * @param trigram
	 * @return
	 */
	public static boolean isCustomRole(String trigram) {
		return trigram.startsWith("RAP-");
	}

	/**
	 * Verify that the list of licenses contains only custom app.
	 * @param licenses
	 * @param productMap
	 * @return
	 */
	public static boolean isAllCustom(Set<License> licenses, Map<Product, Product> productMap) {
		// Licenses whose trigram is not a key of productMap are ignored. If no license matches, or
		// the set is empty, the result is false, not true.
		return licenses.stream()
				.map(l->l.getTrigram())
				.map(Product::new)
				.filter(productMap::containsKey)
				.map(productMap::get)
				.map(ProductUtil::isCustomApp)
				.reduce((b1,b2)->b1&&b2)
				.orElse(false);
	}

	/**
	 * Is product an option
	 * 
	 * @param product
	 * @return
	 */
	public static boolean isOption(Product product) {
		return product != null && product.isOption();
	}

	/**
	 * If product is hidden.
	 * 
	 * @param product
	 * @return
	 */
	public static boolean isHidden(Product product) {
		return product.isHidden();
	}

	/**
	 * Return a Map with only App and no licenses products
	 * 
	 * @param productMap
	 * @return
	 */
	public static Map<Product, Product> filterApps(Map<Product, Product> productMap) {
		Map<Product, Product> appMap = new HashMap<Product, Product>();
		for (Product product : productMap.values()) {
			if (product.isApp()) {
				appMap.put(product, product);
			}
		}
		return appMap;
	}

	/**
	 * Cached version of Product fetch() {@link ProductUtil#fetch(Matrix, boolean, boolean)}
	 * 
	 * @param matrix
	 * @param names
	 * @param includeDerivatives
	 * @param includeDependencies
	 * @return
	 * @throws MatrixException
	 * @throws MQLException 
	 */
	public static Map<Product, Product> fetchCached(Matrix matrix, Set<String> names, boolean includeDerivatives,
			boolean includeDependencies) throws MatrixException, MQLException {
		// The cache key holds both flags, so each of the four flag combinations is fetched and
		// cached on its own. The names filter is applied after the cache lookup, so the cached map
		// always holds every product.
		Map<Product, Product> rPm = (Map<Product, Product>) Cache.spread.get("ProductUtil-fetch" + includeDerivatives + includeDependencies, matrix,
				() -> {
					return fetch(matrix, includeDerivatives, includeDependencies);
				});
		// A null or empty names set means no filter, and the cached map itself is returned.
		// Callers changing it change the cached content.
		if (names != null && !names.isEmpty()) {
			return rPm.entrySet().stream()
					.filter(map -> names.contains(map.getValue().getName()))
					.collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getValue));
		}
		return rPm;
	}

	/**
	 * Fetch content of product people from DB
	 * 
	 * @param matrix
	 * @param includeDerivatives
	 * @param includeDependencies
	 * @return
	 * @throws MatrixException
	 * @throws MQLException
	 */
	private static Map<Product, Product> fetch(Matrix matrix, boolean includeDerivatives, boolean includeDependencies)
			throws MatrixException, MQLException {

		PCS pcs = new PCS("fetch-product");
		pcs.comment("ProductUtil.fetch");

		MQLFactory mql = new MQLFactory();
		MQLSelect select = mql.select()
				// people viewer properties
				.add("title")
				// people viewer properties
				.add("app") 
				.add("dynamic")
                .add("richclient")
                .add("webclient")
                .add("technical")
                .add("addon")
				.add("userexperience");

		if (includeDerivatives) {
			select.add("derivative");
		}
		if (includeDependencies) {
			select.add("dependency");
		}

		// Only products that have userexperience or dynamic set are listed.
		MQLStatement statement = mql.list().product().pattern("*")
				.where(mql.where().where("userexperience || dynamic"))
				.select(select)
				.build();
		pcs.lap("ready");

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
		pcs.lap("executed");

		MQLParserProduct parser = new MQLParserProduct();
		parser.parse(reader);
		pcs.lap("parsed");

		List<Product> pes = parser.getResult();
		// Products included in INFSYS_TP or INFSTOP_TP are dropped from the result.
		Set<String> infstop = fetchIncludedIn(matrix, "INFSYS_TP");
		pcs.lap("infsystp");
		Set<String> create = ProductUtil.fetchIncludedIn(matrix, "INFSTOP_TP");
		pcs.lap("infStop");

		Map<Product, Product> productMap = new HashMap<>();
		for (Product pe : pes) {

			if (!isExcludedProduct(pe, infstop, create)) {

				// A custom app is given itself as a derivative only when derivatives were
				// selected. computeRecursiveDerivative checks for this self reference so it does
				// not recurse forever.
				if (isCustomApp(pe) && includeDerivatives) {

					// Every dynamic license app contains himself as derivative.
					pe.addDerivative(pe.getName());

				}

				productMap.put(pe, pe);
			}
		}
		pcs.lap("process");

		// A product of this name gets its title forced to its own name.
		if (productMap.containsKey(new Product("InternalDS"))) {
			productMap.get(new Product("InternalDS")).setTitle("InternalDS");
		}

		pcs.lap("internalds").log();

		return productMap;

	}

	/**
	 * Return the products included in the given family product.
	 * 
	 * @param matrix
	 * @param family - INFSYS_TP or INFSTOP_TP
	 * @return
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public static Set<String> fetchIncludedIn(Matrix matrix, String family) throws MatrixException, MQLException {

		PCS pcs = new PCS("fetch-includedin");

		MQLFactory mql = new MQLFactory();
		MQLStatement statement = mql.list().product()
				.pattern(family)
				.select(mql.select()
						.add("includedin"))
				.build();
		pcs.lap("ready");

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
		pcs.lap("executed");

		MQLParserProduct parser = new MQLParserProduct();
		parser.parse(reader);
		pcs.lap("parsed");

		// The pattern may match more than one product, so the exact family name is looked up. When
		// none matches, an empty set is returned.
		for (Product product : parser.getResult()) {
			if (product.getName().equals(family)) {
				return product.getIncludedin();
			}
		}
		// This lap is logged only when the family is not found, because the early return skips it.
		pcs.lap("done").log();

		return new HashSet<>();
	}

	/**
	 * Product collection to name collection
	 * 
	 * @param productCollection
	 * @return
	 */
	public static Set<String> toNames(Collection<Product> productCollection) {
		Set<String> names = new HashSet<>();
		for (Product product : productCollection) {
			names.add(product.getName());
		}
		return names;
	}

	/**
	 * Matrix command to grant a product to a user.
	 * 
	 * @param matrix
	 * @param indoorId
	 * @param instance
	 * @param license
	 * @throws MatrixException
	 */
	public static void grantProduct(Matrix matrix, String indoorId, String instance, License license)
			throws MatrixException {
		MQLStatement statement;
		MQLFactory factory = new MQLFactory();
		// On premise the grant has no online instance, so the instance argument is ignored there.
		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			statement = factory.modify().product(license.getTrigram())
					.add()
					.casualhour(Integer.toString(license.getCasual()))
					.person(indoorId)
					.build();
		} else {
			statement = factory.modify().product(license.getTrigram())
					.add()
					.onlineinstance(instance)
					.casualhour(Integer.toString(license.getCasual()))
					.person(indoorId)
					.build();
		}
		// The command runs inside pushContext, and the finally block pops the context even when
		// the command throws.
		try {
			matrix.pushContext();
			MQLCommand.executeBool(matrix.getContext(), statement);
		} finally {
			matrix.popContext();
		}
	}

	/**
	 * Matrix command to revoke a product to a User
	 * 
	 * @param matrix
	 * @param indoorId
	 * @param instance
	 * @param license
	 * @throws MatrixException
	 */
	public static void removeProduct(Matrix matrix, String indoorId, String instance, License license)
			throws MatrixException {
		MQLFactory factory = new MQLFactory();
		MQLStatement statement;
		if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			statement = factory.modify().product(license.getTrigram())
					.rem()
					.person(indoorId)
					.build();
		} else {
			statement = factory.modify().product(license.getTrigram())
					.rem()
					.onlineinstance(instance)
					.person(indoorId)
					.build();
		}

		// The context is pushed before the command and popped in finally, as in grantProduct.
		try {
			matrix.pushContext();
			MQLCommand.executeBool(matrix.getContext(), statement);
		} finally {
			matrix.popContext();
		}
	}

	/**
	 * Matrix command to revoke one product to all users.
	 * 
	 * @param matrix
	 * @param instance
	 * @param license
	 * @throws MatrixException
	 */
	public static void removeAllUsersFromProduct(Matrix matrix, String instance, License license)
			throws MatrixException {
		boolean onpremise = EnvPropertyUtil.isOnPremisse(matrix.getContext());
		if (onpremise) {
			logger.debug("Remove product {} to users  onpremise ", license);
		} else {
			logger.debug("Remove product {} to users  on {}", license, instance);
		}
		MQLFactory factory = new MQLFactory();
		MQLStatement statement;
		if (!onpremise) {
			statement = factory.modify().product(license.getTrigram())
					.rem()
					.onlineinstance(instance)
					.allperson()
					.build();
		} else {
			statement = factory.modify().product(license.getTrigram())
					.rem()
					.allperson()
					.build();
		}
		// The context is pushed before the command and popped in finally, as in grantProduct.
		try {
			matrix.pushContext();
			MQLCommand.executeBool(matrix.getContext(), statement);
		} finally {
			matrix.popContext();
		}
	}

	/**
	 * Fetch an assignation of a product name for an Environment.
	 * 
	 * @param matrix
	 * @param pattern
	 * @return
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public static Assignation getProducts(Matrix matrix, String pattern) throws MatrixException, MQLException {
		Set<String> patterns = new HashSet<>();
		patterns.add(pattern);
		Set<String> instances = new HashSet<>();
		return getProducts(matrix, patterns, instances);
	}

	/**
	 * Fetch an assignation of a product name for an Environment.
	 * 
	 * @param matrix
	 * @param pattern
	 * @param instance
	 * @return
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public static Assignation getProducts(Matrix matrix, String pattern, String instance)
			throws MatrixException, MQLException {
		Set<String> patterns = new HashSet<>();
		patterns.add(pattern);
		Set<String> instances = new HashSet<>();
		instances.add(instance);
		return getProducts(matrix, patterns, instances);
	}

	/**
	 * Fetch an assignation of a product name for an Environment.
	 * 
	 * @see ProductUtil#getProducts(Matrix, String, Set)
	 * @param matrix
	 * @param pattern
	 * @param instances
	 * @return
	 * 
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public static Assignation getProducts(Matrix matrix, String pattern, Set<String> instances) throws MatrixException, MQLException {
		Set<String> patterns = new HashSet<>();
		patterns.add(pattern);
		return getProducts(matrix, patterns, instances);
	}

	/**
	 * Fetch an assignation of a product name for an Environment.
	 * 
	 * @param matrix
	 * @param patterns
	 * @param instance
	 * @return
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public static Assignation getProducts(Matrix matrix, Set<String> patterns, String instance) throws MatrixException, MQLException {
		Set<String> instances = new HashSet<>();
		instances.add(instance);
		return getProducts(matrix, patterns, instances);
	}

	/**
	 * Fetch an assignation of a product name for a set Environment.
	 * 
	 * @param matrix
	 * @param instance
	 * @return
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public static Assignation getProductsForEnvironment(Matrix matrix, String instance) throws MatrixException, MQLException {
		Set<String> instances = new HashSet<>();
		instances.add(instance);
		return getProducts(matrix, new HashSet<String>(), instances);
	}

	/**
	 * Fetch an assignation of a product name for a set Environment.
	 * 
	 * @see ProductUtil#getProducts(Matrix, String, Set)
	 * @param matrix
	 * @param instances
	 * @return
	 * 
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public static Assignation getProductsForEnvironment(Matrix matrix, Set<String> instances) throws MatrixException, MQLException {
		return getProducts(matrix, new HashSet<String>(), instances);
	}

	/**
	 * Fetch an assignation of products for a set of environment and patterns
	 * 
	 * @param matrix
	 * @param patterns
	 * @param instances
	 * @return
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public static Assignation getProducts(Matrix matrix, Set<String> patterns, Set<String> instances) throws MatrixException, MQLException {

		PCS pcs = new PCS("list-product-select-person");

		String pattern = "*";
		// The given names become the pattern only for 1 to 10 of them. An empty set, or 11 or
		// more, falls back to "*" and lists every product.
		if (patterns != null && !patterns.isEmpty() && patterns.size()<11) {
			pattern = Util.dump(patterns);
		}
		pcs.comment("pattern is " + pattern);

		// A null instances set is treated as empty.
		if (instances == null) {
			instances = new HashSet<>();
		}

		boolean onpremise = EnvPropertyUtil.isOnPremisse(matrix.getContext());

		MQLFactory factory = new MQLFactory();
		MQLSelect select;
		if (onpremise) {
			select = factory.select().add("casualhour.person");
		} else {
			select = factory.select();
			// With no instances, assignments on every online instance are selected. Otherwise
			// there is one select per instance, for example
			// "onlineinstance[I1].casualhour.person".
			if (instances.isEmpty()) {
				select.add("onlineinstance.casualhour.person");
			} else {
				for (String instance : instances) {
					select.add("onlineinstance[" + instance + "].casualhour.person");
				}
			}
		}

		MQLStatement statement = factory.list().product().pattern(pattern)
				.where(factory.where().where("userexperience || dynamic"))
				.select(select)
				.build();
		pcs.lap("ready");

		pcs.comment(statement.toString());

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
		pcs.lap("execute");

		MQLParserPersonProduct parser = new MQLParserPersonProduct();
		parser.parse(reader);
		pcs.lap("parse").log();

		return parser.getResult();
	}

	/**
	 * Special product filter to search for product by its Trigram or Title.
	 * 
	 * @param products
	 * @param filterString
	 * @return
	 */
	public static List<Product> filter(List<Product> products, String filterString) {
		List<Product> filterList = new ArrayList<>();
		// Asterisks are stripped and the match ignores case. An empty or "*" filter keeps every
		// product, and a null title throws.
		String filter = filterString.toLowerCase().replaceAll("\\*", "");
		for (Product product : products) {
			if (product.getName().toLowerCase().contains(filter)
					|| product.getTitle().toLowerCase().contains(filter)) {
				filterList.add(product);
			}
		}
		return filterList;
	}

	/**
	 * Dump a csv line of products names
	 * 
	 * @param products
	 * @return
	 */
	public static String dumpSet(Set<Product> products) {
		StringBuilder productBuilder = new StringBuilder();
		for (Product product : products) {
			productBuilder.append(product.getName()).append(",");
		}
		// This drops the trailing comma. With an empty set nothing was appended, so the string
		// stays empty.
		if (productBuilder.lastIndexOf(",") > 0) {
			productBuilder.setLength(productBuilder.lastIndexOf(","));
		}
		return productBuilder.toString();
	}

	/**
	 * All licenses that are platform licenses
	 * 
	 * @return
	 */
	public static Set<String> platformLicenseSet() {
		PackagingRepository packaging = new PackagingRepository();
		// The set is filled only the first time it is found empty, then reused for every later
		// call. A PackagingRepository is still built on each call. The fill is not synchronized,
		// and callers get the shared set itself.
		if (licensePlatformSet.isEmpty())
			licensePlatformSet.addAll(packaging.packaging().filter(PackagingRepository.PackagingProduct::isPlatform).map(PackagingRepository.PackagingProduct::trigram).collect(Collectors.toSet()));
		return licensePlatformSet;
	}
	
	/**
	 * A new set is built on each call, so callers may change it.
	 */
	public static Set<String> platformLicenseSetFirstManager() {
		Set<String> licenses = new HashSet<>();
		licenses.add("IFW");
		licenses.add("MPU");
		return licenses;
	}
	
	public static String getPlatformLicenseFirstManager() {
		// The join order follows HashSet iteration, which is not guaranteed.
		return String.join(",", platformLicenseSetFirstManager());
	}
	
	public static Set<String> MPLicenseSetRequired() {
		Set<String> licenses = new HashSet<>();
		licenses.add("MPU");
		return licenses;
	}
	
	/**
	 * The given set is changed in place and also returned.
	 */
	public static Set<License> removeAllPlatformLicenses(Set<License> licenses) {
		Set<String> platformLicenses = platformLicenseSet();
		// iterate over a copy since matching licenses are removed from the set
		for (License license : new HashSet<>(licenses)) {
			for (String platformLicense : platformLicenses) {
				if (license.getTrigram().equals(platformLicense))
					licenses.remove(new License(platformLicense));
			}
		}
		return licenses;
	}
	
	public static String firstPlatformLicense() {
		return "IFW";
	}

	/**
	 * Set of main licenses : IFW and CSV
	 * 
	 * @return
	 */
	public static Set<String> mainLicensesSet() {
		Set<String> set = new HashSet<>();
		set.add("IFW");
		set.add("CSV");
		return set;
	}
	
	/**
	 * Set of Solidworks licenses
	 * 
	 * @return
	 */
	public static Set<String> solidWorksLicenses() {
		Set<String> set = new HashSet<>();
		set.add("WXX");
		set.add("WXO");
		set.add("WIC");
		set.add("WMC");
		set.add("WXC");
		return set;
	}
	
	/**
	 * Compute derivative recursively for description.
	 * The ProductMap pass as argument is updated during the call.
	 * @param productMap
	 */
	public static void computeRecursiveDerivative(Map<Product,Product> productMap) {
		// Each product's derivative set grows during the loop, so products handled later may see
		// derivatives already added to earlier ones.
		for (Product p : productMap.keySet()) {
			p.addDerivative(computeRecursiveDerivative(p,productMap));
		}
	}
	
	/**
	 * Compute derivative recursively for description.
	 * 
	 * @param product
	 * @param productMap
	 * @return
	 */
	private static Set<String> computeRecursiveDerivative(Product product, Map<Product, Product> productMap) {
		// Only a direct self reference is skipped. A longer cycle such as A -> B -> A recurses
		// until the stack overflows.
		Set<String> result = new HashSet<>();
		for (String derivative: product.getDerivative()) {
			result.add(derivative);
			Product child = productMap.get(new Product(derivative));
			// Derivative names are always kept. Only those that are present in productMap are
			// expanded further.
			if (child != null && !derivative.equals(product.getName())) {
				result.addAll(computeRecursiveDerivative(child,productMap));
			}
		}
		return result;
	}
	
	private static boolean isExcludedProduct(Product pe, Set<String> infstop, Set<String> create) {
		return infstop.contains(pe.getName()) || create.contains(pe.getName());
	}
	
	
	// ---------------------------------------------------------------------
	// Get Platform Applications Licenses
	// ---------------------------------------------------------------------

	public static Set<String> getPlatformLicense(Matrix matrix) {
		// Any failure is logged and null is returned, so callers must handle null.
		Set<String> platformLicense = null;
		try {
			platformLicense = (Set<String>) Cache.spread.get("platformLicense", matrix, ()-> fetchPlatformLicenses(matrix));
		} catch (Exception e) {
			logger.error("Fetch of license platform failed : {}",e);
		}
		return platformLicense;
	}

	public static Set<String> fetchPlatformLicenses(Matrix matrix) throws MatrixException, MQLException {
		
		PCS pcs = new PCS("ProductUtil.fetchPlatformLicenses");	
		pcs.comment("ProductUtil.fetchPlatformLicenses");

		Set<String> platformlicenses = new HashSet<>();
		MQLFactory mql = new MQLFactory();
		MQLSelect select = mql.select()
				.add("id");

		// This lists products with userexperience and the X3DPLTF_AP derivative whose derivatives
		// do not match INFSYS_TP or INFSTOP_TP.
		MQLStatement statement = mql.list().product().pattern("*")
				.where(mql.where().where("userexperience AND (derivative=='X3DPLTF_AP') AND !(derivative ~~ INFSYS_TP) AND !(derivative ~~ INFSTOP_TP)"))
				.select(select)
				.build();
		pcs.lap("ready");

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
		pcs.lap("executed");

		MQLParserProduct parser = new MQLParserProduct();

		parser.parse(reader);
		pcs.lap("parsed");

		List<Product> products = parser.getResult();
		for (Product product : products) {
			platformlicenses.add(product.getName());
		}
		pcs.lap("process");

		pcs.log();
		return platformlicenses;
	}

}
