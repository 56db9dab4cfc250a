/*
 * Serves user data under /api/users: one user's profile, and that user's roles grouped by
 * environment. Both handlers load the caller from the authenticated context and may look up
 * another user by login on a platform, taken from the query or derived from the request. Access to
 * another user rests on overlap: an environment of type platform or WU where the target is an
 * active or pending admin or member and the caller is an active admin. Each handler shuts the
 * context down in finally and turns model exceptions into a 500 through APIUtil.
 */
package com.lanvebex.i3dx.rest.appservices.api;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.rest.appservices.api.core.APIAttributes;
import com.lanvebex.i3dx.rest.appservices.api.core.APIDocument;
import com.lanvebex.i3dx.rest.appservices.api.core.APILinks;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResource;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResourceArray;
import com.lanvebex.i3dx.rest.appservices.api.util.APIUser;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/users")
public class APIUsers extends RestService {

    private static final Logger logger = LoggerFactory.getLogger(APIUsers.class);

    @GET
    @Path("/{user}")
    @Produces({MediaType.APPLICATION_JSON, APIConstants.API_MIME_TYPE})
    public Response getSingle(@Context final HttpServletRequest request, @DefaultValue("") @PathParam("user") final String user, @DefaultValue("") @QueryParam("platform") final String platform )
            throws IOException, MatrixException {

        final PCS pcs = new PCS("api-get-users-single");
        final matrix.db.Context ctx = getAuthenticatedContext(request, false);
        final Matrix m = new Matrix(ctx);
        pcs.lap("authenticate");

        try {
            // An empty platform parameter, which is the default, falls back to the platform
            // derived from the request.
            final String myPlatform = platform.isEmpty() ? APIUtil.getPlatformFromReq(request) : platform;
            logger.debug("platform = {}", myPlatform);
            final ComputingEnvironment myCE = new ComputingEnvironment(myPlatform);
            // The target is resolved by login on that platform; no match answers 404 for resource
            // type "users".
            final Person retrieved = PersonServices.fetchByLoginAndByPlatform(m, user, myCE);

            if (retrieved == null) {
                return APIUtil.notFound("users", user);
            }
            // The caller is loaded separately and compared by name, so viewing your own data is
            // always allowed.
            final Person p = BusinessObjectFactory.getInstance().getPerson(m.getUser());
            m.fetch(p);
            pcs.lap("fetch");
            boolean isAllowed = p.getName().equals(retrieved.getName());
            if (!isAllowed) {
                //p and person are not the same; but there must be a inclusion in terms of authorization between the two
                //let's get the personCE list active and pending members for CE of type platform and WU
                // if user is admin, we shall check intersection between admin of person ones and user ones
                final Map<String,ComputingEnvironment> retrievedAssignationCE = ComputingEnvironmentUtil.fetchComputingEnvironments(m, retrieved, HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetActiveAndPending(), ComputingEnvironmentUtil.getTypeSetPlatformAndWU(), null);
                // Caller environments: admin role and active state only, so a caller who is only a
                // member, or only pending, grants nothing.
                final Map<String,ComputingEnvironment> pAssignationCE = ComputingEnvironmentUtil.fetchComputingEnvironments(m, p, HasMembersUtil.getRoleSetAdmin(), HasMembersUtil.getStateSetActive(), ComputingEnvironmentUtil.getTypeSetPlatformAndWU(), null);
                // Access is granted if any key is shared; for example, a target in {P1, W1} and a
                // caller administering {W1} gives true, and the non-short-circuit | keeps looping
                // while the result stays an OR.
                for (String cen : retrievedAssignationCE.keySet()) {
                    isAllowed = isAllowed | pAssignationCE.containsKey(cen);
                }
            }

            if (!isAllowed) {
                return APIUtil.forbidden("User "+p.getLogin(m)+" cannot access data of user "+retrieved.getLogin(m));
            }

            // Timing is logged only on this success path.
            pcs.lap("authorization").log();
            // The document holds the user resource plus two links built from the request's MyApps
            // URL: self for users/<login> and roles for users/<login>/relationships/roles.
            return Response.ok()
                    .entity(APIDocument.builder()
                            .data(APIUser.user(m,retrieved).build())
                            .links(APILinks.builder()
                                    .self(APIUtil.getApiPath(m, APIUtil.retrieveMyAppsURLFrom(request), "users/" + retrieved.getLogin(m)))
                                    .link("roles", APIUtil.getApiPath(m, APIUtil.retrieveMyAppsURLFrom(request), "users/" + retrieved.getLogin(m) + "/relationships/roles"))
                                    .build())
                            .build()
                            .toJson())
                    .build();
        }
        catch (MQLException | MatrixException exc) {
            logger.error("Exception in GET /api/users", exc);
            return APIUtil.internalServerError(exc);
        }
        finally {
            ctx.shutdown();
        }
    }

    @GET
    @Path("/{user}/relationships/roles")
    @Produces({MediaType.APPLICATION_JSON, APIConstants.API_MIME_TYPE})
    public Response getRoles(@Context final HttpServletRequest request, @DefaultValue("") @PathParam("user") final String user, @DefaultValue("") @QueryParam("platform") final  String platform, @DefaultValue("") @QueryParam("filter") final String filter) throws IOException, MatrixException {

        final PCS pcs = new PCS("api-get-users-relationships-roles");

        final matrix.db.Context ctx = getAuthenticatedContext(request, false);
        final Matrix m = new Matrix(ctx);
        pcs.lap("authenticate");

        try {
            // The caller is loaded first because the branch below compares the path login with the
            // caller's login.
            final Person p = BusinessObjectFactory.getInstance().getPerson(m.getUser());
            m.fetch(p);

            // for another user, only the environments administered by the caller are kept
            final String myPlatform;
            Assignation wanted = new Assignation();
            Assignation retrieve_Assignation = null;
            String cn = "";
            final Map<String,ComputingEnvironment> myPlatformCE = new HashMap<>();
            // The comparison is by login, whereas getSingle compares names; a path user equal to
            // the caller's login takes the self branch, where the platform parameter is not used.
            if (!user.equals(p.getLogin(m))) {
                myPlatform = (platform.isEmpty() ? APIUtil.getPlatformFromReq(request) : platform);

                logger.debug("platform = {}", myPlatform);
                final ComputingEnvironment myCE = new ComputingEnvironment(myPlatform);
                final Person retrieved = PersonServices.fetchByLoginAndByPlatform(m, user, myCE);
                if (retrieved == null) {
                    return APIUtil.notFound("users", user);
                }

                // The filter parameter is passed to both environment queries and narrows the
                // environments considered.
                final Map<String,ComputingEnvironment> retrievedAssignationCE = ComputingEnvironmentUtil.fetchComputingEnvironments(m,retrieved,HasMembersUtil.getRoleSetAdminAndMember(),HasMembersUtil.getStateSetActiveAndPending(),ComputingEnvironmentUtil.getTypeSetPlatformAndWU(),filter);
                final Map<String,ComputingEnvironment> pAssignationCE = ComputingEnvironmentUtil.fetchComputingEnvironments(m,p,HasMembersUtil.getRoleSetAdmin(),HasMembersUtil.getStateSetActive(),ComputingEnvironmentUtil.getTypeSetPlatformAndWU(),filter);
                // Keeps only target environments whose key the caller administers; an empty
                // intersection yields a 200 response with no resources rather than a 403.
                for (Map.Entry<String,ComputingEnvironment> ce: retrievedAssignationCE.entrySet()) {
                    if  (pAssignationCE.containsKey(ce.getKey())) {myPlatformCE.put (ce.getKey(),ce.getValue());}
                }

                // Licenses are fetched for the target's name on the kept environment keys, and cn
                // records the name they are read back under.
                retrieve_Assignation = UserRoleUtil.getUserProducts(m, retrieved.getName(), myPlatformCE.keySet());
                cn = retrieved.getName();
                pcs.lap("roles");
            }
            else {
                // For the caller, every platform or WU environment where they are an active or
                // pending admin or member is listed.
                final Map<String,ComputingEnvironment> pAssignationCE = ComputingEnvironmentUtil.fetchComputingEnvironments(m,p,HasMembersUtil.getRoleSetAdminAndMember(),HasMembersUtil.getStateSetActiveAndPending(),ComputingEnvironmentUtil.getTypeSetPlatformAndWU(),filter);
                for (Map.Entry<String,ComputingEnvironment> ce: pAssignationCE.entrySet()) {
                    myPlatformCE.put(ce.getKey(),ce.getValue());
                }

                retrieve_Assignation = UserRoleUtil.getUserProducts(m, p.getName(), myPlatformCE.keySet());
                cn = p.getName();
                pcs.lap("roles");
            }

            // Maps products to prerequisite products; a license is shown only when its trigram has
            // an entry here.
            final Map<Product, Product> prerequisites = new PackagingServices().prerequisite();

            APIDocument.Builder document = APIDocument.builder();
            APIResourceArray.Builder arr = APIResourceArray.builder();
            for(final ComputingEnvironment ce: myPlatformCE.values()) {
                // Licenses are read back by the environment's name, not by the map key.
                final Set<License> licenses = retrieve_Assignation.getLicenses(cn, ce.getName());
                logger.info("User {} owns on environment {} licenses [{}]", cn, ce, Util.dump(LicenseUtil.toTrigrams(licenses)));
                JsonArrayBuilder array = Json.createArrayBuilder();
                for (final License l : licenses) {
                    final Product pp = prerequisites.get(new Product(l.getTrigram()));
                    if (pp!=null) {
                        // Fully qualified because this package has its own APIRole class, the
                        // endpoint above; this one builds a single role resource from the license
                        // and its prerequisite.
                        array.add(com.lanvebex.i3dx.rest.appservices.api.util.APIRole.role(m, l, pp).build().toJsonBuilder());
                    }
                }
                // One "user/roles" resource per environment, with the environment name as id, even
                // when its roles array is empty.
                arr.add(APIResource.builder("user/roles",ce.getName()).attributes(APIAttributes.builder().add("roles",array).build()).build());
            }
            pcs.lap("loop").log();
            // The document carries an array of resources through datas, rather than the single
            // resource that getSingle sets through data.
            return Response.ok().entity(document.datas(arr.build()).build().toJson()).build();
        }
        catch (MQLException | MatrixException exc) {
            // Logs the path user for context before answering 500.
            logger.error("Exception in GET /api/users/" + user + "/relationships/roles", exc);
            return APIUtil.internalServerError(exc);
        }
        finally {
            ctx.shutdown();
        }
    }

}
