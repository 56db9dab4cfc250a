package com.lanvebex.i3dx.appsmodel.repository;

import static java.util.function.Function.identity;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicenseUsage;
import com.lanvebex.i3dx.appsmodel.licenses.IWALicenser;
import com.lanvebex.i3dx.appsmodel.licenses.WALicenserImpl;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.licensing.wa.WALicenser;
import com.lanvebex.licensing.wa.WAListStatus;
import com.lanvebex.licensing.wa.WAReleaseStatus;
import com.lanvebex.licensing.wa.WAUsageData;
import com.lanvebex.licensing.wa.WAUsageStatus;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * DSLS repository
 * </p>
 *
 */
public class DSLSRepository {

    /**
     * Dassault Systemes Licensing Server WA Licenser
     */
    private IWALicenser waLicenser = new WALicenserImpl();
    
    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DSLSRepository.class);

    /**
     * Set the Dassault Systemes Licensing Server IWALicenser to use.
     *
     * @param waLicenser
     *            the WA Licenser to use
     * @return this object
     */
    public DSLSRepository licenser(IWALicenser waLicenser) {
        // The licenser is replaced for all later calls on this instance; nothing here checks for
        // null, so a null licenser fails on the next fetch.
        this.waLicenser = waLicenser;
        return this;
    }

    /**
     * Fetch licenses information.
     *
     * @param tenants
     *            the tenants to fetch
     *
     * @return the licenses the the online instance id as key
     */
    public Map<String, Set<DSLSLicense>> licenses(String[] tenants) {
        // Passing null users leaves the user filter to the licenser.
        return licenses(tenants, null);
    }

    /**
     * Fetch licenses information.
     *
     * @param tenants
     *            the tenants to fetch
     * @param users
     *            the users to fetch
     *
     * @return the licenses as a set
     */
    public Set<DSLSLicense> licenseSet(String[] tenants, String[] users) {
        final PCS pcs = new PCS("licenses");
        pcs.comment(Arrays.toString(tenants) + ":" + Arrays.toString(users));
        pcs.lap("waLicenser-list-multi-ready");
        // One call covers all tenants and users; the outcome is read only from the return code,
        // with zero meaning success.
        final WAListStatus status = this.waLicenser.list(tenants, users);
        pcs.lap("waLicenser-list-multi-done");
        if (status.getRc() != 0) {
            LOGGER.error("fetch license list failed : {}", WALicenser.getErrorMsg(status.getRc()));
            // A failed list is logged and returned as an empty, mutable set, so callers cannot
            // tell a failure from a tenant with no licenses.
            return new HashSet<>();
        }
        // Licenses that are equal as DSLSLicense objects collapse into one entry of the set.
        return Stream.of(status.getLicenses()) //
                .map(DSLSLicense::new) //
                .collect(Collectors.toSet());
    }

    /**
     * Fetch licenses information.
     *
     * @param tenants
     *            the tenants to fetch
     * @param users
     *            the users to fetch
     *
     * @return the licenses the the online instance id as key
     */
    public Map<String, Set<DSLSLicense>> licenses(String[] tenants, String[] users) {
        // Each license goes to exactly one group, keyed by its online instance, and each group is
        // a set.
        return licenseSet(tenants, users) //
                .stream() //
                .collect(groupingBy(DSLSLicense::onlineInstance, mapping(identity(), toSet())));
    }

    /**
     * Converts the results from the <code>waLicenser.list</code> method.
     *
     * @param status
     *            the result
     * @return the licenses grouped by online instance id
     */
    private Map<String, Set<DSLSLicense>> process(WAListStatus status) {
        // Same grouping as licenses(tenants, users), but applied to a status the caller has
        // already checked.
        return Stream.of(status.getLicenses()) //
                .map(DSLSLicense::new) //
                .collect(groupingBy(DSLSLicense::onlineInstance, mapping(identity(), toSet())));
    }

    /**
     * Do a debug output of licenses information.
     *
     * @param licenses
     *            the licenses to debug
     */
    private void debug(Map<String, Set<DSLSLicense>> licenses) {
        // The string is built for every entry, so callers guard this method with isDebugEnabled.
        licenses.entrySet() //
                .stream() //
                .map(e -> String.format("\nOID[%s] :\n%s", e.getKey(), debug(e.getValue()))) //
                .forEach(LOGGER::debug);
    }

    /**
     * Do a debug output of licenses information.
     *
     * @param stream
     *            the licenses to debug
     * @return the debug output
     */
    private String debug(Set<DSLSLicense> stream) {
        return debug(stream.stream());
    }

    /**
     * Do a debug output of licenses information.
     *
     * @param stream
     *            the licenses to debug
     * @return the debug output
     */
    private String debug(Stream<DSLSLicense> stream) {
        return stream //
                .map(license -> String.format("   %s", license)) //
                .collect(joining("\n"));
    }

    /**
     * Returns the list of licenses for a given username and tenant that can be released.
     *
     * @param username
     *            the username
     * @param tenant
     *            the tenant
     * @throws DSLSException
     *             in case of retrieve licenses are not be retrieved
     * @return the licenses
     */
    public Set<String> releasableLicenses(String username, String tenant) throws DSLSException {
        // Passing null licenses leaves the license filter to the licenser.
        return releasableLicenses(username, tenant, null);
    }

    /**
     * Returns the list of licenses for a given username and tenant that can be released.
     *
     * @param username
     *            the username
     * @param tenant
     *            the tenant
     * @param licenses
     *            the licenses to check
     * @throws DSLSException
     *             in case of retrieve licenses are not be retrieved
     * @return the licenses
     */
    public Set<String> releasableLicenses(String username, String tenant, String[] licenses) throws DSLSException {
        final PCS pcs = new PCS("releasableLicenses");
        pcs.comment(username + ":" + tenant + ":" + Arrays.toString(licenses));
        pcs.lap("waLicenser-isReleasable-ready");
        // Unlike the list and usage calls, a non-zero return code here throws rather than giving
        // an empty result.
        final WAReleaseStatus status = this.waLicenser.isReleasable(username, tenant, licenses);
        pcs.lap("waLicenser-isReleasable-done");
        if (status.getRc() == 0) {
        	// Only licenses whose per-license status is 0 are returned as releasable; any other
        	// code drops the license silently.
        	final Set<String> result = process(status);
            pcs.lap("process-result").log();
        	if (LOGGER.isDebugEnabled())  {
	    		LOGGER.debug("releasable licenses for user {} on tenant {} : {}", username, tenant, result);
	    	}
        	return result;
        }
        // This is reached only when the return code is non-zero, and the message comes from the
        // code.
        throw new DSLSException(WALicenser.getErrorMsg(status.getRc()));
    }
    
    /**
     * Converts the result for a given username and tenant that can be released.
     *
     * @param status the status
     * @return the releasable licenses
     */
    private Set<String> process(WAReleaseStatus status) {
    	// @formatter:off
		return status.getAllLicensesStatus()
				.entrySet()
				.stream()
				.filter(entry -> entry.getValue() == 0)
				.map(Entry::getKey)
				.collect(toSet());
		// @formatter:on
    }

    /**
     * Retrieve the licenses usages for a given tenants and users.
     *
     * @param tenants
     *            the tenants to filter
     * @param users
     *            the users to filter
     *
     * @return the usages, empty if they could not be retrieved
     */
    public Set<DSLSLicenseUsage> usages(String[] tenants, String[] users) throws DSLSException {
        // Despite the throws clause, a failed fetch is logged and returns an empty set.
        return usages(tenants, users, null);
    }

    /**
     * Retrieve the licenses usages for a given tenants, users and license types.
     *
     * @param tenants
     *            the tenants to filter
     * @param users
     *            the users to filter
     * @param licenses
     *            the licenses to filter
     *
     * @return the usages, empty if they could not be retrieved
     */
    public Set<DSLSLicenseUsage> usages(String[] tenants, String[] users, String[] licenses) throws DSLSException {
        final PCS pcs = new PCS("usages");
        pcs.comment(Arrays.toString(tenants) + ":" + Arrays.toString(users) + ":"
                + Arrays.toString(licenses));
        pcs.lap("waLicenser-getUsage-ready");
        final WAUsageStatus usage = this.waLicenser.getUsage(tenants, users, licenses);
        pcs.lap("waLicenser-getUsage-done");
        // On success the usages are expanded per tenant; on failure an empty mutable set is
        // returned.
        if (usage.getRc() == 0) {
            final Set<DSLSLicenseUsage> result = process(usage);
            pcs.lap("process-result").log();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("usages on tenants {} for users {} : {}", Arrays.toString(tenants), Arrays.toString(users),
                        result);
            }
            return result;
        }
        LOGGER.error("fetch license usages failed : {}", WALicenser.getErrorMsg(usage.getRc()));
        return new HashSet<>();
    }

    /**
     * Converts the result of <code>waLicenser.getUsage</code> method.
     *
     * @param status
     *            the usage result
     * @return the usages as set
     */
    private Set<DSLSLicenseUsage> process(WAUsageStatus status) {
        // One WAUsageData can yield several DSLSLicenseUsage objects, one per tenant index.
        return Stream.of(status.getUsages()) //
                .flatMap(this::toDSLSLicenseUsage) //
                .collect(toSet());
    }

    /**
     * Mapping of a license usage to the tenant specific usages.
     *
     * @param waUsage
     *            the usage to map
     * @return the tenant specific usages
     */
    private Stream<DSLSLicenseUsage> toDSLSLicenseUsage(WAUsageData waUsage) {
        LOGGER.debug("waUsage{}", waUsage);
        // The index walks the tenant ID array. For example, 3 tenant IDs give usages for indexes
        // 0, 1 and 2, and an empty array gives none.
        return IntStream.range(0, waUsage.getTenantIDs().length) //
                .mapToObj(i -> new DSLSLicenseUsage(waUsage, i));
    }

    /**
     * Returns the list of storage.
     * 
     * @return the storages the the online instance id as key
     */
    public Map<String, Set<DSLSLicense>> storages() {
        PCS pcs = new PCS("storages");
        pcs.lap("waLicenser-listStorage-ready");
        final WAListStatus status = this.waLicenser.listStorage();
        pcs.lap("waLicenser-listStorage-done");
        if (status.getRc() != 0) {
            LOGGER.error("fetch storage failed : {}", WALicenser.getErrorMsg(status.getRc()));
            // A failed storage list gives an empty map, the same as having no storage.
            return new HashMap<>();
        }
        final Map<String, Set<DSLSLicense>> licenses = process(status);
        pcs.lap("process-result").log();
        if (LOGGER.isDebugEnabled()) {
            debug(licenses);
        }
        return licenses;
    }

    /**
     * Retrieve the licenses for a given tenants
     * 
     * @param tenants the tenants to filter
     * @return the licenses by tenants if onPremise all licenses
     */
    public Map<ComputingEnvironment, List<DSLSLicense>> getLicenses(Collection<ComputingEnvironment> tenants) {
        // Passing null license types leaves the type filter to the licenser.
        return getLicenses(tenants, null);
    }

    /**
     * Retrieve the licenses for a given tenants and licenses types
     * 
     * @param tenants          the tenants to filter
     * @param licenseTypeNames the licenses types to filter
     * @return the licenses by tenants if onPremise all licenses
     */
    public Map<ComputingEnvironment, List<DSLSLicense>> getLicenses(Collection<ComputingEnvironment> tenants, String[] licenseTypeNames) {
        final PCS pcs = new PCS("licenses");
        // Null or empty tenants return an empty map without calling the licenser.
        if (tenants == null || tenants.isEmpty()) {
            LOGGER.warn("tenant list is empty!");
            return new HashMap<>();
        }
        String[] onlineInstances = getOnlineInstances(tenants);
        LOGGER.trace("[YGD1 - DSLS] getLicenses : tenants = {}, licenses {}", Arrays.toString(onlineInstances), Arrays.toString(licenseTypeNames));
        pcs.comment(Arrays.toString(onlineInstances) + ":" + Arrays.toString(licenseTypeNames));
        pcs.lap("waLicenser-multi-list-ready");
        // The licenser is queried by distinct online instances, or by "OnPremise" alone, not by
        // tenant.
        final WAListStatus status = this.waLicenser.list(onlineInstances, licenseTypeNames);
        pcs.lap("waLicenser-multi-list-done");
        if (status.getRc() != 0) {
            LOGGER.trace("[YGD1 - DSLS] getLicenses : status = " + status.getRc());
            LOGGER.error("fetch license list failed : {}", WALicenser.getErrorMsg(status.getRc()));
            return new HashMap<>();
        }
        // A supplier is used because each branch needs a fresh stream. A null license array
        // becomes an empty stream rather than throwing.
        Supplier<Stream<DSLSLicense>> licensesList = () -> Optional.ofNullable(status.getLicenses()) //
                .map(Stream::of) //
                .orElseGet(Stream::empty) //
                .map(DSLSLicense::new);
        // When the on-premise environment is among the tenants, all returned licenses go to
        // whichever tenant the iterator yields first, which is only that environment when it is
        // the sole tenant.
        if (onPremise(tenants)) {
            // Regroup the results to have only one entry with only one tenant which is "onPremise",
            // in order to return all the licenses that DSLS returns.
            List<DSLSLicense> l = licensesList.get().collect(toList());
            Map<ComputingEnvironment, List<DSLSLicense>> collect = new HashMap<>();
            collect.put(tenants.iterator().next(), l);
            pcs.log();
            return collect;
        }
        Map<String, Set<ComputingEnvironment>> onlineInstanceByTenants = tenantsByOnlineInstance(tenants);
        // A license whose online instance matches no tenant makes get return null and throws; each
        // license is copied to every tenant sharing its instance.
        Map<ComputingEnvironment, List<DSLSLicense>> collect = licensesList //
                .get() //
                .flatMap(l -> onlineInstanceByTenants //
                        .get(l.onlineInstance()) //
                        .stream()
                        .map(t -> new SimpleEntry<ComputingEnvironment, DSLSLicense>(t, l))) //
                .collect(groupingBy(Entry<ComputingEnvironment, DSLSLicense>::getKey,
                        mapping(Entry<ComputingEnvironment, DSLSLicense>::getValue, toList())));
        if (LOGGER.isDebugEnabled()) {
            collect.entrySet()
                .stream()
                .forEach(entry -> {
                    String tenantName = entry.getKey().getName();
                    String onlineInstance = entry.getKey().getOnlineInstance();
                    LOGGER.debug("licenses for tenant {} with onlineInstance {} :\n{}", tenantName, onlineInstance, entry.getValue());
                });
        }
        pcs.log();
        return collect;
    }

    /**
     * Retrieve the licenses usages for a given tenants, users and license types.
     *
     * @param tenants          the tenants to filter
     * @param users            the users to filter
     * @param licenseTypeNames the licenses to filter
     *
     * @return the usages by tenants if onPremise all usages.
     */
    public Map<ComputingEnvironment, List<DSLSLicenseUsage>> getUsage(Collection<ComputingEnvironment> tenants, String[] users, String[] licenseTypeNames) {
        final PCS pcs = new PCS("usages");
        if (tenants == null || tenants.isEmpty()) {
            LOGGER.warn("tenant list is empty!");
            return new HashMap<>();
        }
        // As in getLicenses, the licenser is queried by instance, not by tenant.
        String[] onlineInstances = getOnlineInstances(tenants);
        LOGGER.trace("[YGD1 - DSLS] getLicenses : getUsage  = {}, licenses {}", Arrays.toString(onlineInstances), Arrays.toString(licenseTypeNames));
        pcs.comment(Arrays.toString(onlineInstances) + ":" + Arrays.toString(users) + ":" + Arrays.toString(licenseTypeNames));
        pcs.lap("waLicenser-getUsage-ready");
        final WAUsageStatus usage = this.waLicenser.getUsage(onlineInstances, users, licenseTypeNames);
        pcs.lap("waLicenser-getUsage-done");
        if (usage.getRc() != 0) {
            LOGGER.trace("[YGD1 - DSLS] getUsage : status = " + usage.getRc());
            LOGGER.error("fetch license usages failed : {}", WALicenser.getErrorMsg(usage.getRc()));
            return new HashMap<>();
        }
        // Here usages are expanded per logon name index, whereas usages() expands per tenant
        // index. For example, 2 logon names give 2 usages.
        Supplier<Stream<DSLSLicenseUsage>> usagesList = () -> Optional.ofNullable(usage.getUsages()) //
                .map(Stream::of) //
                .orElseGet(Stream::empty) //
                .flatMap(u -> IntStream.range(0, u.getLogonNames().length) //
                        .mapToObj(i -> new DSLSLicenseUsage(u, i)));
        // As in getLicenses, on-premise usages all go to the first tenant in iteration order. No
        // timing is logged on this branch.
        if (onPremise(tenants)) {
            // Regroup the results to have only one entry with only one tenant which is "onPremise",
            // in order to return all the usages that DSLS returns.
            List<DSLSLicenseUsage> u = usagesList.get().collect(toList());
            Map<ComputingEnvironment, List<DSLSLicenseUsage>> collect = new HashMap<>();
            collect.put(tenants.iterator().next(), u);
            return collect;
        }
        Map<String, Set<ComputingEnvironment>> onlineInstanceByTenants = tenantsByOnlineInstance(tenants);
        // A usage is matched by getEnvironment against the online instances; an unmatched
        // environment makes get return null and throws.
        Map<ComputingEnvironment, List<DSLSLicenseUsage>> collect = usagesList //
                .get() //
                .flatMap(u -> onlineInstanceByTenants //
                        .get(u.getEnvironment()) //
                        .stream() //
                        .map(t -> new SimpleEntry<ComputingEnvironment, DSLSLicenseUsage>(t, u))) //
                .collect(groupingBy(Entry<ComputingEnvironment, DSLSLicenseUsage>::getKey,
                        mapping(Entry<ComputingEnvironment, DSLSLicenseUsage>::getValue, toList())));
        if (LOGGER.isDebugEnabled()) {
            collect.entrySet()
                .stream()
                .forEach(entry -> {
                    String tenantName = entry.getKey().getName();
                    String onlineInstance = entry.getKey().getOnlineInstance();
                    LOGGER.debug("usages for tenant {} with onlineInstance {} :\n{}", tenantName, onlineInstance, entry.getValue());
                });
        }
        return collect;
    }

    /**
     * Groups the tenants by their online instance id.
     */
    private Map<String, Set<ComputingEnvironment>> tenantsByOnlineInstance(Collection<ComputingEnvironment> tenants) {
        // Tenants sharing an online instance fall into the same set, so a license for that
        // instance is attributed to each of them.
        return tenants.stream() //
                .collect(groupingBy(ComputingEnvironment::getOnlineInstance, mapping(identity(), toSet())));
    }

    /**
     * Returns the distinct online instance ids of the tenants, or only "OnPremise" for an on-premise environment.
     */
    private String[] getOnlineInstances(Collection<ComputingEnvironment> tenants) {
        if (onPremise(tenants)) {
            // Only the on-premise id is sent, even if other tenants are present too.
            return new String[] {"OnPremise"};
        }
        return tenants.stream()
                        .map(ComputingEnvironment::getOnlineInstance)
                        .distinct()
                        .toArray(String[]::new);
    }

    /**
     * @param tenants the tenants to check
     * @return true if the tenants contain the on-premise environment
     */
    private boolean onPremise(Collection<ComputingEnvironment> tenants) {
        // This relies on ComputingEnvironment equality matching an environment built from the name
        // "OnPremise".
        return tenants.contains(new ComputingEnvironment("OnPremise"));
    }

}
