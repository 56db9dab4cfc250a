package com.lanvebex.i3dx.rest.supportservices;

import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.platform.CrossCompanyServices;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.rest.supportservices.util.DataFormatterUtil;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.i3dx.supportservices.support.IMembersServices;
import com.lanvebex.i3dx.supportservices.support.MembersServicesImpl;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint except recompute authenticates as DB admin, then checks that the CAS user has
 * support access.
 */
@Path("/member")
public class MembersController extends RestService {

    private final static Logger logger = LoggerFactory.getLogger(MembersController.class);


    /**
     *  @api {get} /member Query Members
     *  @apiDescription Query Members.
     *  @apiName QueryMembers
     *  @apiGroup Members
     *  @apiParam {String} [query]
     *  query to perform string search
     *  @apiPermission Support access.
     *
     * @apiExample cURL Example:
     *    curl -i -u my-login https://<server>/resources/AppsMngtSupport/member?query=<login>
     *
     * @apiSuccessExample Success-Response:
     *     HTTP/1.1 200 OK
     *
     * @apiError (401) BadAuthentification User has no support access.
     * @apiError (500) InternalErrorException The server encountered an unexpected condition which prevented it from fulfilling the request.
     *
     * @return Reponse
     * @throws MatrixException
     */

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMembers(@Context HttpServletRequest request,
                               @DefaultValue("") @QueryParam("query") String query) throws MatrixException {

        // Created outside the try so the finally can shut its context down on every return, the
        // early error returns included.
        Matrix matrix = new Matrix();

        try {

            // An authentication failure gets its own 500 message, separate from errors raised
            // later in the request.
            try {
                logger.debug("Authenticate as DB admin");
                matrix.authenticateAsDBAdmin();
            } catch (MatrixException e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Impossible to authenticate as DB admin").cacheControl(RestUtil.noCache()).build();
            }

            logger.info(RestUtil.dump(request, matrix));

            String userId = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", userId);

            // Missing support access answers 401 here, while AuthorizationController answers 403
            // for the same check.
            if (!AccessControls.hasAuthorizationSupportAccess(matrix, userId)) {
                return Response.status(Response.Status.UNAUTHORIZED).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
            }

            // Nothing is written, so the read-only transaction is aborted rather than committed.
            // The JSON is built before the abort, so the response does not depend on the
            // transaction.
            matrix.beginTransactionReadOnly();

            IMembersServices membersServices = new MembersServicesImpl();

            JsonObject membersJson = DataFormatterUtil.toData(membersServices.getMembers(matrix, query));

            matrix.abort();

            return Response.status(Response.Status.OK).entity(membersJson.toString()).cacheControl(RestUtil.noCache()).build();
        }
        catch (Exception e) {
            logger.error("Exception in GET /members: {}", e);
            // The failure may come before the transaction began, for example in the access check,
            // or after the abort. abortIfActive covers both cases.
            matrix.abortIfActive();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();
        }
        finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     *  @api {get} /member/:id Get Member
     *  @apiDescription Get the Member described by his id.
     *  @apiName GetMember
     *  @apiGroup Members
     *  @apiPermission Support access.
     *
     * @apiExample cURL Example:
     *    curl -i -u my-login https://<server>/resources/AppsMngtSupport/member/<login>
     *
     * @apiSuccessExample Success-Response:
     *     HTTP/1.1 200 OK
     *
     * @apiError (400) BadRequest The request is invalid.
     * @apiError (401) BadAuthentification User has no support access.
     * @apiError (500) InternalErrorException The server encountered an unexpected condition which prevented it from fulfilling the request.
     *
     * @return Reponse
     * @throws MatrixException
     */

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMember(@Context HttpServletRequest request,
                              @DefaultValue("") @PathParam("id") String id
    ) throws MatrixException {

        Matrix matrix = new Matrix();

        try {

            try {
                logger.debug("Authenticate as DB admin");
                matrix.authenticateAsDBAdmin();
            } catch (MatrixException e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Impossible to authenticate as DB admin").cacheControl(RestUtil.noCache()).build();
            }

            logger.info(RestUtil.dump(request, matrix));

            String userId = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", userId);

            if (!AccessControls.hasAuthorizationSupportAccess(matrix, userId)) {
                return Response.status(Response.Status.UNAUTHORIZED).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
            }

            matrix.beginTransactionReadOnly();

            IMembersServices membersServices = new MembersServicesImpl();

            // An absent id arrives as "". Handling of invalid ids rests with the service; a
            // RestException of kind BadRequest becomes 400 below.
            JsonObject memberJson = DataFormatterUtil.toData(membersServices.getMember(matrix, id));

            matrix.abort();

            return Response.status(Response.Status.OK).entity(memberJson.toString()).cacheControl(RestUtil.noCache()).build();
        }
        catch (RestException e) {
            logger.error("Exception in GET /members/{id}: {}", id, e);
            if (e.getErrorRest().equals(RestException.errorRest.BadRequest)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();
            }
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();

        }
        catch (Exception e) {
            logger.error("Exception in GET /members/{id}: {}", id, e);
            matrix.abortIfActive();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();
        }
        finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     *  @api {get} /member/:id/role Get Role per tenant
     *  @apiDescription Get the licenses per tenant of a member.
     *  @apiName GetRolePerTenantMember
     *  @apiGroup Members
     *
     *  @apiPermission Support access.
     *
     * @apiExample cURL Example:
     *    curl -i -u my-login https://<server>/resources/AppsMngtSupport/member/<login>/role
     *
     * @apiSuccessExample Success-Response:
     *     HTTP/1.1 200 OK
     *
     * @apiError (400) BadRequest The request is invalid.
     * @apiError (401) BadAuthentification User has no support access.
     * @apiError (500) InternalErrorException An error occurred during the process.
     *
     * @return Response
     * @throws MatrixException
     */
    @GET
    @Path("/{id}/role")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRolesPerTenantOfMember(@Context HttpServletRequest request,
                                              @DefaultValue("") @PathParam("id") String id
    ) throws MatrixException {

        Matrix matrix = new Matrix();

        try {

            try {
                logger.debug("Authenticate as DB admin");
                matrix.authenticateAsDBAdmin();
            } catch (MatrixException e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Impossible to authenticate as DB admin").cacheControl(RestUtil.noCache()).build();
            }

            logger.info(RestUtil.dump(request, matrix));

            String userId = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", userId);

            if (!AccessControls.hasAuthorizationSupportAccess(matrix, userId)) {
                return Response.status(Response.Status.UNAUTHORIZED).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
            }

            matrix.beginTransactionReadOnly();

            IMembersServices membersServices = new MembersServicesImpl();

            // Same admin-then-access pattern as getMembers. Only the service call and the log
            // labels differ.
            JsonObject rolesPerTenantJson = DataFormatterUtil.toData(membersServices.getLicensesPerTenantOfMember(matrix, id));

            matrix.abort();

            return Response.status(Response.Status.OK).entity(rolesPerTenantJson.toString()).cacheControl(RestUtil.noCache()).build();
        }
        catch (RestException e) {
            logger.error("Exception in GET /members/{id}/role: {}", id, e);
            if (e.getErrorRest().equals(RestException.errorRest.BadRequest)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();
            }
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();

        }
        catch (Exception e) {
            logger.error("Exception in GET /{id}/role: {}", id, e);
            matrix.abortIfActive();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();
        }
        finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     *  @api {delete} /member/:id/role/:roleId Remove role of member
     *  @apiDescription remove one role of member on one platform.
     *  @apiName RemoveRoleOfMember
     *  @apiGroup Members
     *
     *  @apiParam (platform) {String}  id
     *      id of the member.
     *  @apiParam (platform) {String}  roleId
     *      id of the role,
     *  @apiParam (body parameter) {String}  licenses
     *      licenses per platform id as JSON; only the first license of the first platform is removed.
     *
     *  @apiPermission Support access.
     *
     * @apiExample cURL Example:
     *    curl -i -u my-login -X DELETE https://<server>/resources/AppsMngtSupport/member/<login>/role/<id1>
     *
     * @apiSuccessExample Success-Response:
     *     HTTP/1.1 204 No Content
     *
     * @apiError (400) BadRequest Bad licenses argument or unknown member.
     * @apiError (401) BadAuthentification User has no support access.
     * @apiError (500) InternalErrorException An error occurred during the process.
     *
     * @return Response
     * @throws MatrixException
     */
    @DELETE
    @Path("/{id}/role/{roleId}")
    public Response removeRoleOfMember(@Context HttpServletRequest request,
                                     @DefaultValue("") @PathParam("id") String id,
                                     @DefaultValue("") @PathParam("roleId") String roleId,
                                        @DefaultValue("") @FormParam("licenses") String licenses
    ) throws MatrixException {

        Matrix matrix = new Matrix();

        try {
            try {
                logger.debug("Authenticate as DB admin");
                matrix.authenticateAsDBAdmin();
            } catch (MatrixException e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Impossible to authenticate as DB admin").cacheControl(RestUtil.noCache()).build();
            }

            logger.info(RestUtil.dump(request, matrix));

            String userId = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", userId);

            if (!AccessControls.hasAuthorizationSupportAccess(matrix, userId)) {
                return Response.status(Response.Status.UNAUTHORIZED).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
            }

            // The licenses body is parsed and validated before any transaction starts, so the 400
            // returns below have nothing to abort.
            Map<String, Set<License>> licensesMap = LicenseUtil.parseLicensesJson(matrix, licenses);
            if (licensesMap == null || licensesMap.isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Bad argument licenses").cacheControl(RestUtil.noCache()).build();
            }
            // Only the first platform entry is used. With several entries, which one comes first
            // depends on the map's iteration order.
            String platformId = licensesMap.keySet().iterator().next();
            if (platformId == null || licensesMap.get(platformId) == null || licensesMap.get(platformId).isEmpty()) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Bad argument licenses").cacheControl(RestUtil.noCache()).build();
            }
            // Only the first license of that platform is removed. roleId from the path only
            // appears in log messages and never selects the license.
            License license = licensesMap.get(platformId).iterator().next();
            if (license == null) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Bad argument licenses").cacheControl(RestUtil.noCache()).build();
            }

            matrix.beginTransactionReadWrite();

            // The member is looked up on the platform taken from the body, not across all
            // platforms.
            Person member = PersonServices.fetchByLoginAndByPlatform(matrix, id, new ComputingEnvironment(platformId));
            if (member == null) {
                // This early return skips the catch blocks, so the write transaction is aborted
                // explicitly here.
                matrix.abort();
                return Response.status(Response.Status.BAD_REQUEST).entity(id + " does not exist").cacheControl(RestUtil.noCache()).build();
            }

            IMembersServices membersServices = new MembersServicesImpl();
            membersServices.deleteRoleOfMember(matrix, id, platformId, license);

            // Reached only if the deletion did not throw. The Exception catch aborts the
            // transaction when it does.
            matrix.commit();

            // The DELETE succeeds with 204 and no body.
            return Response.status(Response.Status.NO_CONTENT).cacheControl(RestUtil.noCache()).build();
        }
        catch (RestException e) {
            logger.error("Exception in DELETE /member/{id}/role/{roleId} (id: {}, roleId: {}): {}", id, roleId, e);
            if (e.getErrorRest().equals(RestException.errorRest.BadRequest)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();
            }
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();

        }
        catch (Exception e) {
            logger.error("Exception in DELETE /member/{id}/role/{roleId} (id: {}, roleId: {}): {}", id, roleId, e);
            matrix.abortIfActive();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();
        }
        finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     *  @api {get} /member/:id/history Get history of member
     *  @apiDescription Get the history of a member.
     *  @apiName GetHistoryByMember
     *  @apiGroup Members
     *
     *  @apiParam (platform) {String}  id
     *      id of the member.
     *  @apiPermission Support access.
     *
     * @apiExample cURL Example:
     *    curl -i -u my-login https://<server>/resources/AppsMngtSupport/member/<login>/history
     *
     * @apiSuccessExample Success-Response:
     *     HTTP/1.1 200 OK
     *
     * @apiError (400) BadRequest The request is invalid.
     * @apiError (401) BadAuthentification User has no support access.
     * @apiError (500) InternalErrorException An error occurred during the process.
     *
     * @return Response
     * @throws MatrixException
     */
    @GET
    @Path("/{id}/history")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHistoryOfMember(@Context HttpServletRequest request,
                                         @DefaultValue("") @PathParam("id") String id
    ) throws MatrixException {

        Matrix matrix = new Matrix();

        try {

            try {
                logger.debug("Authenticate as DB admin");
                matrix.authenticateAsDBAdmin();
            } catch (MatrixException e) {
                logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", e);
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Impossible to authenticate as DB admin").cacheControl(RestUtil.noCache()).build();
            }

            logger.info(RestUtil.dump(request, matrix));

            String userId = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
            logger.debug("name of user : {}", userId);

            if (!AccessControls.hasAuthorizationSupportAccess(matrix, userId)) {
                return Response.status(Response.Status.UNAUTHORIZED).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
            }

            matrix.beginTransactionReadOnly();

            IMembersServices membersServices = new MembersServicesImpl();

            // Same read-only pattern as getMembers: fetch, format, abort, then answer with the
            // JSON.
            JsonObject pushDataJson = DataFormatterUtil.toData(membersServices.getHistoryOfMember(matrix, id));

            matrix.abort();

            return Response.status(Response.Status.OK).entity(pushDataJson.toString()).cacheControl(RestUtil.noCache()).build();
        }
        catch (RestException e) {
            logger.error("Exception in GET /members/{id}/history (id: {}): {}", id, e);
            if (e.getErrorRest().equals(RestException.errorRest.BadRequest)) {
                return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();
            }
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();

        }
        catch (Exception e) {
            logger.error("Exception in GET /members/{id}/history (id: {}): {}", id, e);
            matrix.abortIfActive();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();
        }
        finally {
            matrix.getContext().shutdown();
        }
    }

    /**
     *  @api {put} /member/recompute Recompute cache Members
     *  @apiDescription Recompute the cross company information of a member and synchronize the services.
     *  @apiName RecomputeCachesMember
     *  @apiGroup Members
     *
     *  @apiParam (form parameter) {String}  user
     *      the user to recompute.
     *
     * @apiExample cURL Example:
     *    curl -i -u my-login -X PUT -d user=<login> https://<server>/resources/AppsMngtSupport/member/recompute
     *
     * @apiSuccessExample Success-Response:
     *     HTTP/1.1 200 OK
     *
     * @apiError (400) BadRequest The user is missing or does not exist.
     * @apiError (403) SecurityError Access forbidden.
     * @apiError (500) InternalErrorException An error occurred during the process.
     *
     * @return Response
     */
    @PUT
    @Path("/recompute")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response recompute(@Context HttpServletRequest request,
                              @DefaultValue("") @FormParam("user") String user
    ) {

        // Each lap records the time of one phase. The PCS is passed to the success response.
        PCS pcs = new PCS("put-recompute");

        // Unlike the other endpoints, this runs on the caller's own authenticated context and does
        // not call hasAuthorizationSupportAccess. Try-with-resources closes the context on every
        // path.
        try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(context);
            pcs.lap("authenticate");

            logger.info(RestUtil.dump(request, matrix));

            // The CSRF check runs only when the environment property enables it. The token comes
            // from the X-DS-CSRFTOKEN header, and a SecurityError maps to 403 below.
            if (EnvPropertyUtil.isCsrfProtectionActivated(context)) {
                SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
            }

            // Building the Person does not prove it exists. The existence fetch below decides
            // that.
            Person member = BusinessObjectFactory.getInstance().getPerson(user);

            // An absent form field arrives as "", which answers 400.
            if (user.isEmpty()) {
                return RestResponse.badRequest("argument user is required");
            }

            if (!matrix.existsAndFetch(member)) {
                return RestResponse.badRequest("user does not exist");
            }

            CrossCompanyServices crossCompanyService = new CrossCompanyServices(matrix);

            final Set<PushData> licensesToUpdateOnTenant = new HashSet<>();
            // handleCrossCompany fills the set with the push data that still has to be sent to
            // tenants.
            crossCompanyService.handleCrossCompany(matrix, member, null, licensesToUpdateOnTenant);
            pcs.lap("handle-cross-company");

            //updateServices
            if (! licensesToUpdateOnTenant.isEmpty()) {
                // Services are synchronized only when there is something to push. Otherwise no
                // synchronize-services lap is recorded.
                licensesToUpdateOnTenant.stream().forEach((l) -> {
                    logger.debug(l.toString());

                });
                crossCompanyService.synchronizeServices(matrix, member, licensesToUpdateOnTenant);
                pcs.lap("synchronize-services");
            }

            // Falls back to English when the request carries no locale.
            NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", request.getLocale() != null ? request.getLocale(): Locale.ENGLISH);
            // The success payload reuses the Error DTO, with code "0" and a localized message.
            com.lanvebex.i3dx.appsservices.dto.Error error = new com.lanvebex.i3dx.appsservices.dto.Error();
            error.setCode("0");
            error.setMessage(nls.getMessage("widget.support.recompute.success"));

            return RestResponse.success(error, request, pcs).build();

        } catch (SecurityError e) {
            logger.error("Exception in PUT /recompute", e);
            return RestResponse.error(HttpServletResponse.SC_FORBIDDEN, e.getMessage(), "Access forbidden");
        } catch (Exception e) {
            logger.error("Exception in PUT /recompute", e);
            return RestResponse.serverError(e.getMessage());
        }
    }

}
