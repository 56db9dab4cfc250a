package com.lanvebex.i3dx.appsmodel.licenses;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for {@link AvailabilityEnvironment}
 */
public class AvailabilityFactory {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(AvailabilityFactory.class);

    /**
     * Last fetched {@link AvailabilityEnvironment} (only one at a time)
     * -- {@link AvailabilityEnvironment}
     */
    private AvailabilityEnvironment availabilityEnvironment;

    /**
     *  List of {@link AvailabilityEnvironments}
     */
    private AvailabilityEnvironments availabilityEnvironments;

    /**
     * Set by environment and environments; reset clears it and environmentsInfos and
     * environmentSeveralsEnv leave it null.
     */
    private Assignation assignation;

    /**
     * Per environment, the count per license; only filled by environmentsInfos and
     * environmentSeveralsEnv and not cleared by reset.
     */
    private Map<String, Map<License, Integer>> licensesCountPerEnvironment;

    /**
     * @return last fetched {@link AvailabilityEnvironment}
     */
    public AvailabilityEnvironment getAvailabilityEnvironment() {
        return availabilityEnvironment;
    }

    /**
     * @return last fetched {@link AvailabilityEnvironments}
     */
    public AvailabilityEnvironments getAvailabilityEnvironments() {
        return availabilityEnvironments;
    }

    /**
     * @return last fetched {@link Assignation}
     */
    public Assignation getAssignation() {
        return assignation;
    }

    public Map<String, Map<License, Integer>> getlicensesCountPerEnvironment() {
        return licensesCountPerEnvironment;
    }

    /**
     * Consider an extra license (P1-EVL) which is not
     * involved by the dedicated DSLS counter
     * @param extra A license to add
     */
    public void extra(String extra) {
        // Extra licenses persist across computations since reset does not clear them.
        this.extra.add(extra);
    }

    /**
     * @see #extra(String)
     * @param extra A license to add
     */
    public void extra(Collection<String> extra) {
        this.extra.addAll(extra);
    }

    /**
     * Exclude a product therefore the dedicated license won't
     * be involved in the computed availability
     * @param exclude A product to ignore
     */
    public void exclude(String exclude) {
        // Matched against license trigrams; excluded licenses are kept out of the assignation
        // query but still hydrated from DSLS.
        this.exclude.add(exclude);
    }

    /**
     * @see #exclude(String)
     * @param exclude Product(s) to ignore
     */
    public void exclude(Collection<String> exclude) {
        this.exclude.addAll(exclude);
    }

    /**
     * Extra allows to consider a license which is not
     * found in DSLS during the computation
     *
     * e.g. A free P1-EVL license
     */
    private final Set<String> extra = new HashSet<>();

    /**
     * Exclude a product which should be ignored and
     * not follow the classical rules.
     *
     * e.g. Eng. Cube? VPM?
     */
    private final Set<String> exclude = new HashSet<>();

    /**
     * Reset all stored information, particularly
     * before a new computation
     */
    private void reset() {
        // reset
        availabilityEnvironment = null;
        availabilityEnvironments = new AvailabilityEnvironments();
        assignation = null;
    }

    /**
     * Fetch/Compute given environment availability and
     * updates {@link #availabilityEnvironment}
     * @param matrix To request
     * @param environment To handle in AvailabilityEnvironment
     */
    public void environment(Matrix matrix, String environment) throws MatrixException, DSLSException, MQLException {

        // log timer
        PCS pcs = new PCS("availability-environment");

        // reset
        reset();
        pcs.lap("reset");

        logger.info("Compute availability for environment {}", environment);

        logger.info("Exclude licenses [{}]", Util.dump(exclude));

        // create availability
        availabilityEnvironment = new AvailabilityEnvironment(environment);

        // fetch DSLS infos
        logger.debug("Fetch infos from DSLS for environment {}", environment);
        // DSLS totals must be loaded before assignations: hydrate with DSLS creates the
        // availability entries that the assignation hydrate then walks.
        DSLSInfosEnvironment dslsInfos = DSLSApi.environment(matrix, environment);
        pcs.lap("dsls");

        // fetch dsls licenses (excluding exclude licenses)
        Set<String> allLicenses = new HashSet<>();
        for (License license : dslsInfos.map().keySet()) {

            if(exclude.contains(license.getTrigram())){
                continue;
            }

            allLicenses.add(license.getTrigram());
        }
        logger.debug("Found in DSLS licenses [{}]", Util.dump(allLicenses));

        // add extra licenses
        logger.debug("Add extra licenses [{}]", Util.dump(extra));
        allLicenses.addAll(extra);
        pcs.lap("extra");

        // fetch assignation for given environment
        logger.debug("Fetch user/product assignation");
        assignation = UserRoleUtil.getProducts(matrix, allLicenses, environment);
        pcs.lap("assignation");

        // compute availability hydrating total/inuse then free
        availabilityEnvironment.hydrate(dslsInfos);
        // Runs after the DSLS hydrate because it only updates licenses already present in the map.
        availabilityEnvironment.hydrate(assignation);
        pcs.lap("hydrate").log();

        // store
        availabilityEnvironments.add(availabilityEnvironment);
    }

    /**
     * Assignations are fetched once for all environments after every DSLS call, then each
     * environment is hydrated from that shared result.
     */
    public void environments(Matrix matrix, Set<String> environments) throws MatrixException, DSLSException, MQLException {

        // log timer
        PCS pcs = new PCS("availability-environments");


        // reset
        reset();
        pcs.lap("reset");

        logger.info("Compute availability for environments [{}]", Util.dump(environments));

        logger.info("Exclude licenses [{}]", Util.dump(exclude));

        Set<String> allLicenses = new HashSet<>();

        for (String environment : environments) {

            // create availability
            availabilityEnvironment = new AvailabilityEnvironment(environment);
            // Stored before hydration; the same instance is then filled in place, so the map
            // already holds the final object.
            availabilityEnvironments.add(availabilityEnvironment);

            // fetch DSLS infos
            logger.debug("Fetch infos from DSLS for environment {}", environment);
            DSLSInfosEnvironment dslsInfos = DSLSApi.environment(matrix, environment);

            // fetch dsls licenses (excluding exclude licenses)
            for (License license : dslsInfos.map().keySet()) {

                if(exclude.contains(license.getTrigram())){
                    continue;
                }

                allLicenses.add(license.getTrigram());
            }

            // compute availability hydrating total/inuse then free
            availabilityEnvironment.hydrate(dslsInfos);
        }

        pcs.lap("environments");

        logger.debug("Found in DSLS licenses [{}]", Util.dump(allLicenses));

        // add extra licenses
        logger.debug("Add extra licenses [{}]", Util.dump(extra));
        allLicenses.addAll(extra);
        pcs.lap("extra");

        // fetch assignation for given environments
        logger.debug("Fetch user/product assignation");
        // One query covers all environments with the union of license trigrams collected across
        // them.
        assignation = UserRoleUtil.getProducts(matrix, allLicenses, environments);
        pcs.lap("assignation");

        for (AvailabilityEnvironment availabilityEnvironment : availabilityEnvironments.map().values()) {
            // compute availability hydrating total/inuse then free
            availabilityEnvironment.hydrate(assignation);
        }
        pcs.lap("hydrate").log();

        // no single last environment when several are handled
        availabilityEnvironment = null;
    }

    /**
     * Like environments but no assignation is fetched; in-use is left at zero and per-license user
     * counts are kept in licensesCountPerEnvironment instead.
     */
    public void environmentsInfos(Matrix matrix, Set<String> environments) throws MatrixException, DSLSException, MQLException {

        // log timer
        PCS pcs = new PCS("availability-environments");


        // reset
        reset();
        pcs.lap("reset");

        logger.info("Compute availability for environments [{}]", Util.dump(environments));

        logger.info("Exclude licenses [{}]", Util.dump(exclude));

        Set<String> allLicenses = new HashSet<>();
        Map<String, Map<License, Integer>> licensesCountPerEnvironment = new HashMap<>();

        for (String environment : environments) {

            // create availability
            availabilityEnvironment = new AvailabilityEnvironment(environment);
            availabilityEnvironments.add(availabilityEnvironment);

            // fetch DSLS infos
            logger.debug("Fetch infos from DSLS for environment {}", environment);
            pcs.lap("beforeContactDSLS");
            DSLSInfosEnvironment dslsInfos = DSLSApi.environment(matrix, environment);
            pcs.lap("AfterContactDSLS");
            // fetch dsls licenses (excluding exclude licenses)
            for (License license : dslsInfos.map().keySet()) {

                if(exclude.contains(license.getTrigram())){
                    continue;
                }

                allLicenses.add(license.getTrigram());
            }

            // compute availability hydrating total/inuse then free
            availabilityEnvironment.hydrate(dslsInfos);

            pcs.lap("beforCountPerLicense");
            // Map with the license as key and the number of times this license is found as value
            Map<License, Integer> licenseCount = FactoryRepository.getInstance().getUserRoleRepository(matrix).getCountPerLicense(environment, dslsInfos.map().keySet());
            // Copied so later changes to the repository result do not reach the stored counts.
            licensesCountPerEnvironment.put(environment, new HashMap<>(licenseCount));
            pcs.lap("afterCountPerLicense");
        }

        pcs.lap("environments");

        logger.debug("Found in DSLS licenses [{}]", Util.dump(allLicenses));

        // add extra licenses
        logger.debug("Add extra licenses [{}]", Util.dump(extra));
        allLicenses.addAll(extra);
        pcs.lap("extra");

        // store license counts per environment
        logger.debug("Fetch user/product assignation");
        this.licensesCountPerEnvironment = licensesCountPerEnvironment;
        pcs.lap("assignation");

        pcs.lap("hydrate").log();

        availabilityEnvironment = null;
    }

    /**
     * Environments come from their computing environments and DSLS is queried per online instance
     * instead of by environment name; environment names missing from the returned map are skipped.
     */
    public void environmentSeveralsEnv(Matrix matrix, Set<String> environmentNames)  throws DSLSException, MatrixException, MQLException {
        PCS pcs = new PCS("availability-environments-2");
        reset();
        pcs.lap("reset");
        logger.info("Compute availability for environments [{}]", Util.dump(environmentNames));
        logger.info("Exclude licenses [{}]", Util.dump(this.exclude));

        Set<String> allLicenses = new HashSet<>();
        Map<String, Map<License, Integer>> licensesCountPerEnvironment = new HashMap<>();

        // Iteration follows the returned map, not environmentNames, so only environments resolved
        // here are computed.
        Map<String, ComputingEnvironment> ces = ComputingEnvironmentUtil.instanceOFSCESeveralsEnv(matrix, environmentNames);
        logger.debug("value of ces key set : {}", ces.keySet());
        for (Map.Entry<String, ComputingEnvironment> ce : ces.entrySet()) {
            String environment = ce.getKey();

            ComputingEnvironment ces2 = ce.getValue();

            // create availability
            this.availabilityEnvironment = new AvailabilityEnvironment(environment);
            this.availabilityEnvironments.add(availabilityEnvironment);

            // fetch DSLS infos
            logger.debug("Fetch infos from DSLS for environment {}", environment);
            pcs.lap("beforeContactDSLS");
            // The DSLS list is read directly for the online instance, so the info carries no
            // environment name.
            DSLSInfosEnvironment dslsInfos = new DSLSInfosEnvironment(ces2.getOnlineInstance());
            dslsInfos.addList(DSLSApi.getList(ces2.getOnlineInstance(), null));

            // compute availability hydrating total/inuse then free
            this.availabilityEnvironment.hydrate(dslsInfos);

            for (License license : dslsInfos.map().keySet()) {
                if(this.exclude.contains(license.getTrigram())){
                    continue;
                }
                allLicenses.add(license.getTrigram());
            }

            // add extra licenses
            logger.debug("Add extra licenses [{}]", Util.dump(this.extra));
            // Adding the extra set on every loop turn changes nothing after the first, as
            // allLicenses is a set.
            allLicenses.addAll(this.extra);
            pcs.lap("extra");

            pcs.lap("beforeCountPerLicense");
            // Map with the license as key and the number of times this license is found as value
            Map<License, Integer> licenseCount = FactoryRepository.getInstance().getUserRoleRepository(matrix).getCountPerLicense(environment, dslsInfos.map().keySet());
            licensesCountPerEnvironment.put(environment, new HashMap<>(licenseCount));
            pcs.lap("afterCountPerLicense");
        }

        pcs.lap("environments");

        logger.debug("Found in DSLS licenses [{}]", Util.dump(allLicenses));

        this.licensesCountPerEnvironment = licensesCountPerEnvironment;

        this.availabilityEnvironment = null;
        pcs.log();
    }
}
