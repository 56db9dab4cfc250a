package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsservices.dto.PCSResponse;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.group.UsersGroupServices;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resources to manage the users groups of a platform and their roles.
 * 
 *
 */
@Path("/group")
public class UsersGroupResources extends RestService {
    private final static Logger logger = LoggerFactory.getLogger(UsersGroupResources.class);

    /**
     * Rest service to get all usersGroup from a platform .
     * 
     * @param request,  the incoming HTTP request
     * @param platform, platform
     * @param query,    the user name to search or empty if no filter
     * @return an HTTP Response containing the groups of the platform for the
     *         given role.
     *         <ul>
     *         <li>Http Code 200 : the jsonObject representing result of the
     *         operation.</li>
     *         <li>Http Code 400 : platform or role is missing</li>
     *         <li>Http Code 500 : an error occurred</li>
     *         </ul>
     */
    @GET
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON })
    public Response getGroupsOnPlatform(@Context HttpServletRequest request,
            @DefaultValue("") @QueryParam("platform") String platform, @DefaultValue("") @QueryParam("query") String query,
            @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("10") @QueryParam("limit") int pageSize,
            @DefaultValue("asc") @QueryParam("sort_direction") String sortOrder,
            @DefaultValue("") @QueryParam("role") String role, @DefaultValue("") @QueryParam("granted") boolean granted) {
        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(ctx);
            logger.info(RestUtil.dump(request, matrix));
            // Both platform and role are required, even though the documentation only describes
            // the filter.
            if (platform.isEmpty() || role.isEmpty()) {
                logger.error("platform and role attributes are required");
                return RestResponse.badRequest("platform and role attributes are required");
            }

            // Paging values are passed to the service as strings.
            PCSResponse response = UsersGroupServices.getGroupsForTenant(matrix, request, platform, role, granted, query,
                    Integer.toString(pageSize), Integer.toString(offset), sortOrder);
            return RestResponse.success(response.getResponse(), request, response.getPcs()).build();
        } catch (Exception e) {
            logger.error("Exception in GET /group", e);
            return RestResponse.serverError(e.getMessage());
        }
    }

    /**
     * Get members of a group from the platform.
     * 
     * @param request,  the incoming HTTP request
     * @param platform, platform
     * @param group,    specific group to find
     * @param role,     role
     * @return an HTTP Response containing the members of the group.
     *         <ul>
     *         <li>Http Code 200 : the result of the operation.</li>
     *         <li>Http Code 400 : platform, group or role is missing</li>
     *         <li>Http Code 500 : an error occurred</li>
     *         </ul>
     */
    @GET
    @Path("/members")
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON })
    public Response getMembersOfGroup(@Context HttpServletRequest request,
            @DefaultValue("") @QueryParam("platform") String platform, @DefaultValue("") @QueryParam("group") String group,
            @DefaultValue("") @QueryParam("role") String role) {
        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            // Validation comes before building Matrix and logging, so a bad request is not dumped
            // to the log.
            if (platform.isEmpty() || group.isEmpty() || role.isEmpty()) {
                logger.error("platform, group and role attributes are required");
                return RestResponse.badRequest("platform, group and role attributes are required");
            }
            Matrix matrix = new Matrix(ctx);
            logger.info(RestUtil.dump(request, matrix));

            // The service result is wrapped directly with Response.ok, without the PCS timing used
            // by other endpoints.
            return Response.ok(UsersGroupServices.getUsersGroupMembers(matrix, request, platform, group, role)).build();
        } catch (Exception e) {
            logger.error("Exception in GET /group/members", e);
            return RestResponse.serverError(e.getMessage());
        }
    }

    /**
     * Grant role to group.
     * 
     * @param request,  the incoming HTTP request
     * @param group,    the group
     * @param label,    the role label.
     * @param licenses, the license to provide to the group for this role
     * @param users,    the users
     * @param platform, the platform
     * @param type,     the type
     * @return an HTTP Response containing the roles granted for the application
     *         group .
     *         <ul>
     *         <li>Http Code 200 : the jsonObject representing result of the
     *         operation.</li>
     *         <li>Http Code 400 : platform, licenses, group or label is
     *         missing</li>
     *         <li>Http Code 403 : forbidden</li>
     *         <li>Http Code 500 : an error occurred</li>
     *         </ul>
     */
    @POST
    @Path("/role")
    @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON })
    public Response grantRole(@Context HttpServletRequest request, @DefaultValue("") @FormParam("group") String group,
            @DefaultValue("") @FormParam("label") String label, @DefaultValue("") @FormParam("licenses") String licenses,
            @DefaultValue("") @FormParam("users") String users,
            @DefaultValue("") @FormParam("platform") String platform,
            @DefaultValue("") @FormParam("type") String type) {
        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(ctx);
            logger.info(RestUtil.dump(request, matrix));
            // CSRF is checked before parameter validation, so a forged request is refused even
            // when its fields are incomplete.
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                String csrfToken = request.getHeader("X-DS-CSRFTOKEN");
                SecurityCSRF.checkTokenCSRF(request, csrfToken);
            }
            // "users" and "type" are not required and may reach the service as empty strings.
            if (platform.isEmpty() || group.isEmpty() || licenses.isEmpty() || label.isEmpty()) {
                logger.error("platform, licenses, group and label attributes are required");
                return RestResponse.badRequest("platform, licenses, group and label attributes are required");
            }
            PCSResponse response = UsersGroupServices.grantRole(matrix, request, users, platform, group, label, licenses, type,
                    request.getLocale());
            return RestResponse.success(response.getResponse(), request, response.getPcs()).build();
        } catch (SecurityError se) {
            logger.error("Exception in POST /group/role", se);
            return RestResponse.error(Response.Status.FORBIDDEN.getStatusCode(), se.getMessage(), "Access forbidden");
        } catch (RestException re) {
            logger.error("Exception in POST /group/role", re);
            if (re.getErrorRest().equals(RestException.errorRest.BadRequest)) {
                return RestResponse.badRequest(re.getMessage());
            } else if (re.getErrorRest().equals(RestException.errorRest.Forbidden)) {
                return RestResponse.forbidden();
            } else {
                return RestResponse.serverError(re.getMessage());
            }
        } catch (Exception e) {
            logger.error("Exception in POST /group/role", e);
            return RestResponse.serverError(e.getMessage());
        }
    }

    /**
     * Remove role to group.
     * 
     * @param request,  the incoming HTTP request
     * @param group,    the group
     * @param label,    the role label.
     * @param licenses, license that are remove
     * @param platform, the platform
     * @param type,     the type
     * @return an HTTP Response containing the roles remove for the application
     *         group .
     *         <ul>
     *         <li>Http Code 200 : the result of the operation.</li>
     *         <li>Http Code 400 : platform, licenses, type or group is
     *         missing</li>
     *         <li>Http Code 403 : forbidden</li>
     *         <li>Http Code 500 : an error occurred</li>
     *         </ul>
     */
    @DELETE
    @Path("/role")
    @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON })
    public Response unGrantRole(@Context HttpServletRequest request, @DefaultValue("") @FormParam("group") String group,
            @DefaultValue("") @FormParam("label") String label, @DefaultValue("") @FormParam("licenses") String licenses,
            @DefaultValue("") @FormParam("platform") String platform,
            @DefaultValue("") @FormParam("type") String type)
    {
        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            Matrix matrix = new Matrix(ctx);
            logger.info(RestUtil.dump(request, matrix));
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                String csrfToken = request.getHeader("X-DS-CSRFTOKEN");
                SecurityCSRF.checkTokenCSRF(request, csrfToken);
            }

            // Unlike grant, this requires type but not label, so label may be empty.
            if (platform.isEmpty() || group.isEmpty() || licenses.isEmpty() || type.isEmpty()) {
                logger.error("platform, licenses, type and group attributes are required");
                return RestResponse.badRequest("platform, licenses, type and group attributes are required");
            }

            // The removal applies to the group's current members as read from the platform, not to
            // a list sent by the client.
            String users = UsersGroupServices.getUsersGroupMembers(matrix, request, platform, group);
            logger.debug("Group member(s) is/are {}", users);
            return Response
                    .ok(UsersGroupServices.unGrantRole(matrix, users, platform, group, label, licenses, type, request.getLocale()))
                    .build();
        } catch (SecurityError se) {
            logger.error("Exception in DELETE /group/role", se);
            return RestResponse.error(Response.Status.FORBIDDEN.getStatusCode(), se.getMessage(), "Access forbidden");
        } catch (RestException re) {
            logger.error("Exception in DELETE /group/role", re);
            if (re.getErrorRest().equals(RestException.errorRest.BadRequest)) {
                return RestResponse.badRequest(re.getMessage());
            } else if (re.getErrorRest().equals(RestException.errorRest.Forbidden)) {
                return RestResponse.forbidden();
            } else {
                return RestResponse.serverError(re.getMessage());
            }
        } catch (Exception e) {
            logger.error("Exception in DELETE /group/role", e);
            return RestResponse.serverError(e.getMessage());
        }
    }

    /**
     * Get Role for a group .
     * 
     * @param request,  the incoming HTTP request
     * @param platform, platform
     * @param group,    group to search
     * @return an HTTP Response containing the roles of the group
     * @throws MatrixException
     */
    @GET
    @Path("/roles")
    @Produces({ "application/ds-json", MediaType.APPLICATION_JSON })
    public Response getRoles(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("platform") String platform,
            @DefaultValue("") @QueryParam("group") String group) throws MatrixException {
        // The declared MatrixException is never thrown out of this method, because the catch
        // Exception below handles every failure.
        try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
            if (platform.isEmpty() || group.isEmpty()) {
                logger.error("platform and group attributes are required");
                return RestResponse.badRequest("platform and group attributes are required");
            }

            Matrix matrix = new Matrix(ctx);
            logger.info(RestUtil.dump(request, matrix));
            return Response.ok(UsersGroupServices.getRolesForGroup(matrix, platform, group)).build();
        } catch (RestException re) {
            // The "{}" placeholder has no argument to fill it; SLF4J treats the trailing throwable
            // as the exception to log.
            logger.error("Exception in GET /group/roles {}", re);
            if (re.getErrorRest().equals(RestException.errorRest.BadRequest)) {
                return RestResponse.badRequest(re.getMessage());
            } else if (re.getErrorRest().equals(RestException.errorRest.Forbidden)) {
                return RestResponse.forbidden();
            } else {
                return RestResponse.serverError(re.getMessage());
            }
        } catch (Exception e) {
            logger.error("Exception in GET /group/roles {}", e);
            return RestResponse.serverError(e.getMessage());
        }
    }
}
