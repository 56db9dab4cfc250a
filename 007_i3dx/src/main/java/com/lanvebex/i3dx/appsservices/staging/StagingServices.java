/*
 * Serves two staging-administration requests, each timed by a PCS stopwatch whose laps are logged
 * and returned in the PCSResponse. synchronizeRoles checks in a read-only transaction that the
 * caller administers a staging environment and that the target user is granted or pending there.
 * It then reads the user's roles in staging, its parent and both linked environments, ends the
 * transaction, and grants or ungrants licenses so staging matches the parent's licensed roles.
 * getTokens makes the same caller checks for one environment and then lists that environment's
 * DSLS tokens of the two staging kinds.
 */
package com.lanvebex.i3dx.appsservices.staging;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.collections.MultiMap;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.GrantLicense;
import com.lanvebex.i3dx.appsservices.dto.PCSResponse;
import com.lanvebex.i3dx.appsservices.dto.Token;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StagingServices {

    private static final Logger logger = LoggerFactory.getLogger(StagingServices.class);

    /**
     * Both token identifiers are passed together to DSLSApi.getList, so getTokens returns tokens
     * of either kind in a single list.
     */
    private static final String STAGING_TOKEN_ID = "SGR";
    private static final String STAGING_PREVIEW_TOKEN_ID = "SGP";

    /**
     * Returns two GrantLicense results, in order: the grant outcome, then the removal outcome.
     * Each is a code-0 placeholder with a message when nothing had to change. A missing caller, a
     * missing or non-staging environment, a missing user or a missing parent gives BadRequest. A
     * caller who does not administer the staging environment, or a user neither granted nor
     * pending there, gives Forbidden.
     */
    public static PCSResponse synchronizeRoles(Matrix matrix, String userName, String envelopId, Locale userLocale) throws Exception {
        PCS pcs = new PCS("staging-sync");

        // Every check below reads inside this transaction, and each failure path aborts it before
        // throwing, so no transaction stays open on error.
        matrix.beginTransactionReadOnly();
        Person admin = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
        // personAdmin must be an existing user
        if (!matrix.exists(admin)) {
            matrix.abort();
            throw new RestException(RestException.errorRest.BadRequest);
        }


        ComputingEnvironment stagingEnvironment = new ComputingEnvironment(envelopId);
        if (!matrix.existsAndFetch(stagingEnvironment)) {
            matrix.abort();
            throw new RestException(RestException.errorRest.BadRequest);
        }

        if (!PersonUtil.isAdmin(matrix, admin, stagingEnvironment)) {
            matrix.abort();
            throw new RestException(RestException.errorRest.Forbidden);
        }

        if (!stagingEnvironment.isStaging()) {
            matrix.abort();
            throw new RestException(RestException.errorRest.BadRequest);
        }

        Person person = BusinessObjectFactory.getInstance().getPerson(userName);
        if (!matrix.existsAndFetch(person)) {
            matrix.abort();
            throw new RestException(RestException.errorRest.BadRequest);
        }

        if (!PersonUtil.isGrantedOrPending(matrix, person, stagingEnvironment)) {
            matrix.abort();
            throw new RestException(RestException.errorRest.Forbidden);
        }

        // The staging environment's parent is the environment whose roles staging is brought in
        // line with; it must exist too.
        String environmentId = stagingEnvironment.getParent();
        ComputingEnvironment environment = new ComputingEnvironment(environmentId);
        if (!matrix.existsAndFetch(environment)) {
            matrix.abort();
            throw new RestException(RestException.errorRest.BadRequest);
        }
        pcs.lap("check-credentials");

        PackagingServices packagingServices = new PackagingServices();
        // Prerequisite data for the parent, used later to fill in labels on the parent's roles.
        Map prerequisites = packagingServices.prerequisite(matrix, environment);

        pcs.lap("prerequisite");


        // Existent user's roles
        String envId = environment.getName();
        String stagingId = stagingEnvironment.getName();

        // Up to four environments are queried in one call: the parent, staging, and each one's
        // linked environment when its id is non-empty. The set drops repeated ids.
        Set<String> envIds = new HashSet<>();
        envIds.add(envId);

        if (!environment.getLinkedEnvironment().isEmpty()) {
            envIds.add(environment.getLinkedEnvironment());
        }

        envIds.add(stagingId);

        if (!stagingEnvironment.getLinkedEnvironment().isEmpty()) {
            envIds.add(stagingEnvironment.getLinkedEnvironment());
        }

        Assignation assignation = UserRoleUtil.getUserProducts(matrix, person.getName(), envIds);
        pcs.lap("user-products");

        // No need to Commit :  no changes to the database
        matrix.abort();

        // From here on the code works on the fetched Assignation outside the transaction; the
        // grant and ungrant calls receive the matrix themselves.
        MultiMap<String, License> rolesByEnvironments = assignation.getEnvironmentsLicenses(person.getName());

        // The add and remove sets below are set differences, so they depend on License equality to
        // match a staging role with a parent role.
        Set<License> rolesInEnvironment = rolesByEnvironments.get(stagingId);  // roles that user has in staging
        Set<License> rolesInEnvironmentParent = rolesByEnvironments.get(envId); // roles that user has in environment
        // Fill in labels
        LicenseUtil.hydrate(rolesInEnvironmentParent, prerequisites);

        // Filter roles less custom apps
        Set<License> rolesInEnvironmentParentL = rolesInEnvironmentParent.stream()
                .filter(License::isLicensed) // Only Licensed roles
                .filter(p -> !ProductUtil.isCustomApp(p.getProduct()))
                .collect(Collectors.toSet()); // Filter all roles that should not be grant in staging

        // Filter roles that ar not in staging
        Set<License> rolesInEnvironmentToAddToStaging = rolesInEnvironmentParentL.stream()
                .filter(role -> ! rolesInEnvironment.contains(role))
                .collect(Collectors.toSet()); // Filter roles already grant in staging

        // Add linked environment
        Set<License> rolesInLinkedEnvironmentTarget = rolesByEnvironments.get(stagingEnvironment.getLinkedEnvironment());  // roles that user has in staging
        // Roles of the published linked environment are filtered only on isLicensed; custom apps
        // are not excluded here as they are for the parent.
        Set<License> rolesInLinkedEnvironmentPublished = rolesByEnvironments.get(environment.getLinkedEnvironment());

        Set<License> rolesInLinkedEnvironmentPublishedL = rolesInLinkedEnvironmentPublished.stream()
                .filter(License::isLicensed) // Only Licensed roles
                .collect(Collectors.toSet());

        // Example: if the published linked environment licenses roles A and B and the staging
        // linked environment already holds A, only B is granted.
        Set<License> rolesInLinkedEnvironmentTargetToAddToStaging = rolesInLinkedEnvironmentPublishedL.stream()
                .filter(role -> ! rolesInLinkedEnvironmentTarget.contains(role))
                .collect(Collectors.toSet()); // Filter roles already grant in staging

        // Grant where needed

        Set<License> rolesInStagingGrant = new HashSet<>();
        Set<License> rolesInLinkedStagingGrant = new HashSet<>();

        // Keyed by the environment receiving the grant. An entry is added only when its set is
        // non-empty, so an empty map means no grant call is made.
        Map<String, Set<License>> grantLicenses = new HashMap<>();

        for (License role : rolesInEnvironmentToAddToStaging) {
            // Each grant is a new License built from the parent role's trigram and casual value,
            // with the parent id envId and the flag true.
            rolesInStagingGrant.add(new License(role.getTrigram(), envId, role.getCasual(), true));
        }
        if (!rolesInStagingGrant.isEmpty()) {
            grantLicenses.put(stagingId, rolesInStagingGrant);
        }

        for (License role : rolesInLinkedEnvironmentTargetToAddToStaging) {
            // Linked grants are built the same way but carry the published linked environment's
            // id.
            rolesInLinkedStagingGrant.add(new License(role.getTrigram(), environment.getLinkedEnvironment(), role.getCasual(), true));
        }
        if (!rolesInLinkedStagingGrant.isEmpty()) {
            grantLicenses.put(stagingEnvironment.getLinkedEnvironment(), rolesInLinkedStagingGrant);
        }

        GrantLicense grantResponseGrant;
        if (grantLicenses.isEmpty()) {
            grantResponseGrant = new GrantLicense();
            grantResponseGrant.setCode(0);
            grantResponseGrant.setMessage("No role to grant");
        } else {
            // The whole licensed set from the parent and the published linked environment goes
            // along with the grants, not only the missing roles.
            Set<License> allUserRole = new HashSet<>();
            allUserRole.addAll(rolesInEnvironmentParentL);
            allUserRole.addAll(rolesInLinkedEnvironmentPublishedL);

            grantResponseGrant = LicensesServices.grantLicenses(matrix, Arrays.asList(person),
                    grantLicenses, stagingEnvironment.getName(), userLocale,
                    allUserRole
            );
        }

        // Remove where needed

        Set<License> rolesInStagingRemove = new HashSet<>();
        Set<License> rolesInLinkedStagingRemove = new HashSet<>();

        Map<String, Set<License>> removeLicenses = new HashMap<>();

        // Removal is the reverse difference. A staging role absent from the filtered parent set,
        // such as a custom-app role or one no longer licensed in the parent, is ungranted.
        for (License role : rolesInEnvironment) {
            if (!rolesInEnvironmentParentL.contains(role)) {
                rolesInStagingRemove.add(new License(role.getTrigram(), envId, role.getCasual(), true));
            }
        }
        if (!rolesInStagingRemove.isEmpty()) {
            removeLicenses.put(stagingId, rolesInStagingRemove);
        }

        // Same comparison for the staging linked environment, against the licensed roles of the
        // published linked environment.
        for (License role : rolesInLinkedEnvironmentTarget) {
            if (!rolesInLinkedEnvironmentPublishedL.contains(role)) {
                rolesInLinkedStagingRemove.add(new License(role.getTrigram(), environment.getLinkedEnvironment(), role.getCasual(), true));
            }
        }
        if (!rolesInLinkedStagingRemove.isEmpty()) {
            removeLicenses.put(stagingEnvironment.getLinkedEnvironment(), rolesInLinkedStagingRemove);
        }

        GrantLicense grantResponseRemove;
        if (removeLicenses.isEmpty()) {
            grantResponseRemove = new GrantLicense();
            grantResponseRemove.setCode(0);
            grantResponseRemove.setMessage("No role to remove");
        } else {
            grantResponseRemove = LicensesServices.unGrantLicenses(matrix, person, removeLicenses, "", userLocale, "");
        }

        pcs.log();
        return new PCSResponse(pcs, Arrays.asList(grantResponseGrant, grantResponseRemove));
    }

    /**
     * Requires the caller to administer the environment. Gives BadRequest for an unknown caller or
     * environment, and Forbidden for a non-admin or when no token of either kind exists. Each DSLS
     * license becomes a Token whose dates are formatted by dateFormatter.
     */
    public static PCSResponse getTokens(Matrix matrix, String environmentId, DateFormatter dateFormatter) throws DSLSException, MatrixException, RestException, MQLException {
        PCS pcs = new PCS("get-tokens");

        // The transaction is aborted on the failure paths, and once the checks pass, before the
        // token lookup.
        matrix.beginTransactionReadOnly();
        Person admin = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
        // personAdmin must be an existing user
        if (!matrix.exists(admin)) {
            matrix.abort();
            throw new RestException(RestException.errorRest.BadRequest);
        }


        ComputingEnvironment environment = new ComputingEnvironment(environmentId);
        if (!matrix.existsAndFetch(environment)) {
            matrix.abort();
            throw new RestException(RestException.errorRest.BadRequest);
        }

        if (!PersonUtil.isAdmin(matrix, admin, environment)) {
            matrix.abort();
            throw new RestException(RestException.errorRest.Forbidden);
        }

        // No need to Commit :  no changes to the database
        matrix.abort();
        pcs.lap("myapps-check");

        // Runs after the transaction has ended, so the DSLS lookup holds no database transaction.
        List<DSLSLicense> tokenList = DSLSApi.getList(environmentId, new String[]{STAGING_TOKEN_ID, STAGING_PREVIEW_TOKEN_ID});
        pcs.lap("dsls-tokens");

        logger.debug("token list size : {}", tokenList.size());
        List<Token> tokens = tokenList.stream()
                .map(license -> new Token(license, dateFormatter)).toList();
        pcs.lap("compute-tokens");

        pcs.log();
        // The timings are logged before this check, so they are kept even when the request is
        // refused.
        if (tokens.isEmpty()) {
            throw new RestException(RestException.errorRest.Forbidden);
        }
        return new PCSResponse(pcs, tokens);
    }

}
