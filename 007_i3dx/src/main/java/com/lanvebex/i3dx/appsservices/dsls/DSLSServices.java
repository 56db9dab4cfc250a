package com.lanvebex.i3dx.appsservices.dsls;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicenseUsage;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.repository.DSLSRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.JsonServices;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for DSLS-related operations.
 */
public class DSLSServices {

	/**
	 * DSLS repository.
	 */
	private final DSLSRepository repository = new DSLSRepository();

	/**
	 * Internal logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DSLSServices.class);

	/**
	 * Build DTO list for the given licenses.
	 *
	 * @param products licenses to check.
	 * @param environments environments to check.
	 * @param users users.
	 *
	 * @return An array of usages
	 */
	public JsonArrayBuilder usages(final String[] products, final String[] environments,
			final String[] users) throws DSLSException {
		// Each usage becomes one JSON object; the combiner merges partial array builders, so a
		// parallel stream would still produce a single array.
		return repository.usages(products, environments, users).stream()
				.map(this::toJsonUsage).collect(Collector.of(
						JsonServices.jsonFactory::createArrayBuilder,
						JsonArrayBuilder::add, JsonArrayBuilder::add
				));
	}

	/**
	 * DTO for licence usages.
	 * @param usage licence usage.
	 * @return JsonObject of a DSLSLicenseUsage as Tri/Grant/Expire
	 */
	private JsonObject toJsonUsage(final DSLSLicenseUsage usage) {
		// A new formatter is built per usage; grant and expire dates are rendered in its short
		// form.
		final DateFormatter formatter = new DateFormatter(null, 0);
		return JsonServices.jsonFactory.createObjectBuilder()
				.add("trigram", usage.getTrigram())
				.add("user", usage.getUser())
				.add("onlineInstance", usage.getEnvironment())
				.add("since", formatter.getShort(usage.getGrant()))
				.add("expire", formatter.getShort(usage.getExpire()))
				.add("pricingStructure", String.valueOf(usage.getPricingStructure()))
				.build();
	}

	/**
	 * @param matrix to use either system context or user related context
	 * @param tenants to check
	 * @return environments informations
	 */
	public DSLSInfosEnvironments environments(final Matrix matrix, final Set<String> tenants) {
		// Distinct drops repeated environment infos, so one online instance shared by several
		// tenants appears once, as far as DSLSInfosEnvironment equality allows.
		return mapOIEnv(matrix, tenants)
				.map(Map.Entry::getValue)
				.distinct()
				.collect(DSLSInfosEnvironments::new,
						DSLSInfosEnvironments::add,
						DSLSInfosEnvironments::add);
	}

	/**
	 * Map environment with dsls online instance infos.
	 * @param matrix to use either system context or user related context
	 * @param environments to check
	 * @return map of environment and online instance
	 */
	public Stream<Map.Entry<String, DSLSInfosEnvironment>> mapOIEnv(final Matrix matrix,
			final Set<String> environments) {
		// Tenants are reduced to their online instance names; when the lookup fails the supplier
		// yields an empty stream and no instance is queried.
		final String[] onlineInstances = supplyOnlineinstances(matrix, environments)
				.get()
				.map(Map.Entry::getValue)
				.toArray(String[]::new);
		// Each returned entry is keyed by online instance, not by tenant; instances with no
		// license set in the repository result yield no entry.
		return this.repository.licenses(onlineInstances).entrySet().stream().map(this::mapOnlineInstanceToDSLSInfo);
	}

	/**
	 * @param matrix to use either system context or user related context
	 * @param environments to check
	 * @return Map environment and online instance
	 */
	public Map<String, DSLSInfosEnvironment> mapTenantEnv(final Matrix matrix, final Set<String> environments) {
		// Keyed by online instance; toMap throws IllegalStateException if the repository stream
		// repeats a key.
		final Map<String, DSLSInfosEnvironment> onlineInstances = mapOIEnv(matrix, environments)
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						Map.Entry::getValue
				));

		// The supplier is called a second time, which repeats the environment lookup. A tenant
		// whose instance has no licenses maps to null, and Collectors.toMap throws
		// NullPointerException on null values, so every tenant's instance needs an entry.
		return supplyOnlineinstances(matrix, environments)
				.get()
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						entry -> onlineInstances.get(entry.getValue())
				));
	}

	/**
	 * Computing environment online instance mapping.
	 * @param matrix to use either system context or user related context
	 * @param environments to check
	 * @return Set of computing environment
	 */
	private Supplier<Stream<AbstractMap.SimpleEntry<String, String>>> supplyOnlineinstances(
			final Matrix matrix, final Set<String> environments) {
		// Timing probe; only the successful lookup path logs it.
		final PCS pcs = new PCS("environment");
		// detect on-premises
		if (environments.contains("OnPremise")) {
			// "OnPremise" in the set short-circuits everything, so other tenants in the same set
			// are ignored and the single entry maps "OnPremise" to itself.
			return () -> Stream.of(new AbstractMap.SimpleEntry<>("OnPremise", "OnPremise"));
		}
		final Map<String, ComputingEnvironment> aps;
		try {
			aps = ComputingEnvironmentUtil.instanceOFSCESeveralsEnv(matrix, environments);
			pcs.lap("instanceOFSCESeveralsEnv");
		} catch (MatrixException | MQLException exception) {
			LOGGER.error("instanceofSCE failed : ", exception);
			// Lookup errors are logged and swallowed; callers get an empty result instead of an
			// exception.
			return Stream::empty;
		}
		pcs.lap("done").log();
		// A Supplier is returned because a stream can be consumed only once, and callers iterate
		// it more than once. Tenants absent from the lookup result are skipped, keeping aps.get
		// non-null.
		return () -> environments.stream()
				.filter(aps::containsKey)
				.map(tenant -> new AbstractMap.SimpleEntry<>(tenant, aps.get(tenant).getOnlineInstance()
				));
	}

	/**
	 * Wraps mappings (dsls, oi).
	 * @param entry entry
	 * @return DSLSLicenseInfos
	 */
	private Map.Entry<String, DSLSInfosEnvironment> mapOnlineInstanceToDSLSInfo(
			final Map.Entry<String, Set<DSLSLicense>> entry) {
		// The online instance name becomes both the info identity and the entry key.
		final DSLSInfosEnvironment infos = new DSLSInfosEnvironment(entry.getKey());
		infos.addList(entry.getValue().stream());
		return new AbstractMap.SimpleEntry<>(entry.getKey(), infos);
	}

	/**
	 * Return a map environment - list
	 *
	 * @return environment to set of licences
	 */
	public Map<String, Set<DSLSLicense>> storages() {
		// A fresh repository is built here instead of using the field.
		return new DSLSRepository().storages();
	}
}
