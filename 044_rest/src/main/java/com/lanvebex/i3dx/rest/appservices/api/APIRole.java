/*
 * Builds the caller's list of roles for one platform on GET /api/roles/self. Inside a read-only
 * transaction it checks that the caller is a member of the platform. It then gathers the caller's
 * licenses on that platform and on each granted WU, hydrates them with product prerequisites, and
 * asks DSLS for online license data on every environment involved. Each license that is licensed
 * or bound to an online instance becomes a JSON role entry with a title, a description, an app
 * count and an optional expiry date. The context is shut down in finally, whatever the outcome.
 */
package com.lanvebex.i3dx.rest.appservices.api;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUserEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/roles/self")
public class APIRole extends RestService {

    private static final Logger logger = LoggerFactory.getLogger(APIRole.class);

    @GET
    @Produces({MediaType.APPLICATION_JSON, "application/ds-json"})
    public Response getCollection(@Context final HttpServletRequest request, @QueryParam("platform") final String platform) throws IOException, MatrixException {

        // PCS records named timing laps for each phase; they are only stopped and logged on the
        // success path, just before the response is built.
        final PCS pcs = new PCS("api-roles");
        // The context is obtained outside the try, so the finally that shuts it down only covers
        // work done after it exists.
        final matrix.db.Context ctx = getAuthenticatedContext(request, false);
        Matrix m = null;
        try {
            m = new Matrix(ctx);
            pcs.lap("authenticate");

            // Built from the request locale and the client's UTC offset; it is used only to render
            // the "until" expiry dates.
            final DateFormatter df = new DateFormatter(request.getLocale(), RestUtil.getUTCOffset(request));

            m.beginTransactionReadOnly();
            pcs.lap("transaction");

            final Person person = BusinessObjectFactory.getInstance().getPerson(m.getUser());
            m.fetch(person);
            pcs.lap("fetch-user");
            logger.debug("User {} fetched", person.getName());
            // The platform query parameter names the environment; it is also the key for the WA
            // licenses and the first member of the DSLS environment set.
            final ComputingEnvironment ce = new ComputingEnvironment(platform);
            m.fetch(ce); // to get the name
            logger.debug("CE {} fetched", ce.getName());
            final HasMembers hm = new HasMembers(person, ce);
            // Only a caller with a HasMembers relation to the platform gets roles; otherwise the
            // else branch answers 500 with the bare text "Server error: ".
            if (m.exists(hm)) {
                m.fetch(hm);
                pcs.lap("fetch-relation");

                logger.debug("Relation Has Member fetched");
                final JsonObjectBuilder response = Json.createObjectBuilder();

                // Collects every environment name that DSLS is queried for: the platform, each
                // granted WU, and online instances of unlicensed licenses found further down.
                final Set<String> environments = new HashSet<>();
                environments.add(platform);

                // Keyed by environment name; the role loop walks these per-environment sets, so a
                // license present in two environments can yield two role entries.
                final Map<String, Set<License>> allLicensesPerEnvironment = new HashMap<>();
                // Prerequisites are computed for this platform and fed to hydrateDeep.
                final Map<Product, Product> prerequisites = new PackagingServices().prerequisite(m, ce);

                final Map<String, Set<License>> licensesPerUser = new HashMap<>();

                final HashSet<License> licenses1 = new HashSet<>(UserRoleUtil.getUserProducts(m, person.getName(), platform));
                // Merges the licenses of all environments, so equal licenses collapse into one
                // element; it is used only to find online instances, while the role output walks
                // the per-environment map.
                final Set<License> allLicenses = new HashSet<>(); // Set of all user licenses
                //first for the WA
                allLicenses.addAll(licenses1);
                allLicensesPerEnvironment.put(platform, licenses1);
                //then for the WU
                final Map<String, ComputingEnvironment> wapwuGrantedWU = new HashMap<>(ComputingEnvironmentUtil.fetchGrantedWUs(m, person));
                for (final Map.Entry<String, ComputingEnvironment> entry : wapwuGrantedWU.entrySet()) {
                    final HashSet<License> licenses2 = new HashSet<>(UserRoleUtil.getUserProducts(m, person.getName(), entry.getKey()));
                    logger.debug("THE WU {} IS IN PROCESS", entry.getKey());
                    allLicenses.addAll(licenses2);
                    environments.add(entry.getKey());
                    allLicensesPerEnvironment.put(entry.getKey(), licenses2);
                }
                licensesPerUser.put(person.getName(), allLicenses);
                logger.debug("all licenses WU and WA recuperated");
                // Must run before the loops below, which read the License objects held in these
                // sets; allLicenses refers to the same objects.
                LicenseUtil.hydrateDeep(allLicensesPerEnvironment.values(), prerequisites);
                pcs.lap("hydrate-deep");

                logger.debug("get Assignation");




                // An unlicensed license with an online instance pulls that instance into the DSLS
                // query; for example, a license pointing at instance OI2 turns {P, W1} into {P,
                // W1, OI2}.
                for (final License oneLicense : allLicenses) {
                    if (oneLicense.isLicensed() == false && ! oneLicense.getOnlineinstance().isEmpty() && !oneLicense.getOnlineinstance().equals("")) {
                        if (!environments.contains(oneLicense.getOnlineinstance())) {
                            environments.add(oneLicense.getOnlineinstance());
                        }
                    }
                }

                // One DSLS call covers all collected environments for the caller's login; its
                // result is looked up per environment when reading expiry dates.
                final DSLSInfosUserEnvironments onlineLicenses = DSLSApi.user(m, environments, person.getLogin(m));
                logger.debug("get DSLS Licenses");
                pcs.lap("dsls-user");

                // The application map serves only to count the derivative apps that can be shown;
                // the admin flag of the membership relation is passed to the filter.
                final Map<String, Application> availableApplications = ApplicationUtil.toMap(AppsServices.getFilteredApplicationsCached(m, EnvPropertyUtil.isOnPremisse(m.getContext()), false, "NotEmpty", "", hm.isAdmin()));
                pcs.lap("list-Apps");
                logger.debug("filtered all Applications of all products that can be shown");


                // to get the appCount, i need to browse all the licenses and find the applications (= derivate) of each product.
                final Set<String> hereCE = new HashSet<>();
                // hereCE holds only the platform and is passed when building the commerce URL used
                // as the description of standard products.
                hereCE.add(platform);
                final JsonArrayBuilder arrayRoles = Json.createArrayBuilder();
                for (Map.Entry<String, Set<License>> mapLicensesPerEnvironemnt : allLicensesPerEnvironment.entrySet()) {
                    for (final License currentLicense : mapLicensesPerEnvironemnt.getValue()) {
                        // Custom apps that are not custom roles produce no entry; custom roles and
                        // all other products go on to the else branch.
                        if (ProductUtil.isCustomApp(currentLicense.getProduct()) && ! ProductUtil.isCustomRole(currentLicense.getProduct())) {
                        } else {
                            // A license is kept when it is licensed, or when it is unlicensed but
                            // bound to a non-empty online instance, since && binds tighter than
                            // ||.
                            if (currentLicense.isLicensed() == true || ! currentLicense.getOnlineinstance().isEmpty() && !currentLicense.getOnlineinstance().equals("")) {
                                final JsonObjectBuilder builder = Json.createObjectBuilder();
                                int appCount = 0;
                                String expire = "";
                                logger.debug("the license trigram is : {}", currentLicense.getTrigram());
                                logger.debug("the license product is : {}", currentLicense.getProduct().getTitle());
                                builder.add("id", currentLicense.getTrigram());
                                builder.add("name", currentLicense.getProduct().getTitle());
                                builder.add("casual", currentLicense.getCasual());
                                // Custom roles take their description and optional icon from the
                                // Role object named after the product; other products get a
                                // commerce URL as their description.
                                if (ProductUtil.isCustomRole(currentLicense.getProduct())) {
                                    Role myRole = new Role(currentLicense.getProduct().getName());
                                    m.fetch(myRole);
                                    builder.add("description", myRole.getRoleDescription());

                                    if (myRole.getRoleIcon() != null && !myRole.getRoleIcon().isEmpty()) {
                                        builder.add("icon", myRole.getRoleIcon());
                                    }
                                    // Counts the entries of the comma-separated app list as the
                                    // number of commas plus one; for example, "A,B,C" has two
                                    // commas and adds 3.
                                    appCount += myRole.getRoleApps().replaceAll("[^,]", "").length() + 1;

                                } else {
                                    builder.add("description", PersonServices.buildDSCommerceURL(m, currentLicense.getProduct().getName(), request.getLocale(), person.getName(), hereCE));
                                }
                                // Each derivative trigram of the product that appears among the
                                // available applications adds one more, on top of any custom-role
                                // count.
                                for(final String trigAPP : currentLicense.getProduct().getDerivative()) {

                                    if(availableApplications.get(trigAPP) != null)
                                    {
                                        appCount++;
                                    }
                                }
                                builder.add("appsCount", appCount);
                                logger.debug("appsCount: {}", appCount);
                                // Looks up the DSLS data of the environment the license came from
                                // and matches by trigram; the first match sets expire and ends the
                                // loop.
                                for(Map.Entry<License, ?> license : onlineLicenses.get(mapLicensesPerEnvironemnt.getKey()).map().entrySet()) {
                                    if (license.getKey().getTrigram().equals(currentLicense.getTrigram())) {

                                        expire = df.getShort(onlineLicenses.get(mapLicensesPerEnvironemnt.getKey()).get(currentLicense).getExpire()).toString();
                                        break;
                                    }
                                }
                                // Without a matching DSLS entry, expire stays empty and the
                                // "until" key is left out.
                                if ( ! expire.isEmpty() && ! expire.equals("")) {
                                    builder.add("until", expire);
                                    logger.debug("Expires: {}", expire);
                                }

                                arrayRoles.add(builder);
                            }
                        }
                    }
                }

                // code 0 marks success in the body, next to HTTP 200.
                response.add("code", 0);
                response.add("roles", arrayRoles);

                pcs.lap("all-roles");
                pcs.stop().log();
                return Response
                        .status(Response.Status.OK)
                        .entity(response.build().toString())
                        .build();

            }
            else {
                final JsonObjectBuilder response = Json.createObjectBuilder();
                return Response
                        .status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(response.add("error", "Server error: ").build().toString())
                        .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
                        .cacheControl(RestUtil.noCache())
                        .build();
            }
        } catch (MQLException | MatrixException | DSLSException e) {

            // Model and DSLS failures become a 500 JSON body carrying the exception message, with
            // no-cache headers; any other exception propagates.
            JsonObjectBuilder business = Json.createObjectBuilder();
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(business.add("error", "Server error: " + e.getMessage()).build().toString())
                    .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
                    .cacheControl(RestUtil.noCache())
                    .build();
        }
        finally {
            ctx.shutdown();
        }
    }
}
