package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.JSONServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.Cookies;
import com.lanvebex.i3dx.rest.appsmngttypes.LastObject;
import com.lanvebex.i3dx.rest.appsmngttypes.LastObjectsList;
import com.lanvebex.i3dx.rest.appsmngttypes.LegalData;
import com.lanvebex.i3dx.rest.appsmngttypes.ServiceWithEnabled;
import com.lanvebex.i3dx.rest.appsmngttypes.Startup;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import jakarta.json.stream.JsonParsingException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/user")
public class UsersMngtResource extends RestService {
    private static final Logger logger = LoggerFactory.getLogger(UsersMngtResource.class);

    private void updatePCSStartup(String key, long value) {
        ((Map<String, Long>) Cache.pcs.get("startup")).put(key, value);
    }

    /**
     * Adds the legal data (terms of service, data privacy, cookies) of the platform to the startup.
     *
     * @param startup
     * @param environment
     * @param hasMembers
     * @param locale
     */
    private void startupProcessLegal(Startup startup, ComputingEnvironment environment, HasMembers hasMembers, Locale locale) {
        var legalData = new LegalData();
        legalData.setId(environment.getName());
        legalData.setDisplayName(environment.getDisplayName());
        legalData.setManager(hasMembers.isAdmin());
        legalData.setTos(environment.getTOS());
        legalData.setDp(environment.getDP());
        // Accepted only when every non-empty legal text has been accepted; an empty TOS or DP
        // string counts as nothing to accept, so an environment with neither is always reported as
        // accepted.
        legalData.setAccepted(
                (environment.getTOS().isEmpty() || hasMembers.isTOSAccepted()) && (environment.getDP().isEmpty() || hasMembers.isDPAccepted()));
        // The per-document flags are sent as-is, so a client can tell which of the two documents
        // still needs acceptance even when the combined flag is false.
        legalData.setAcceptedTOS(hasMembers.isTOSAccepted());
        legalData.setAcceptedDP(hasMembers.isDPAccepted());
        var cookie = new Cookies();
        legalData.setCookie(cookie);
        cookie.setAccepted(hasMembers.isCookiesAccepted());
        // Message and file start as empty strings so the response carries both fields even when
        // cookie notification is off or the message cannot be parsed.
        cookie.setMessage("");
        cookie.setFile("");
        if (environment.isCookiesNotify()) {
            cookie.setFile(environment.getCookies());
            // A malformed cookie message is only logged; the startup still completes with an empty
            // message rather than failing the whole request.
            try {
                if (!environment.getCookiesMessage().isEmpty()) {
                    // The cookie message is localized to the caller's locale, with the
                    // environment's configured cookie language as the fallback locale.
                    cookie.setMessage(JSONServices.i18nMessage(environment.getCookiesMessage(), locale, new Locale(environment.getCookiesLanguage())));
                }
            } catch (JsonParsingException e) {
                LoggerFactory.getLogger(UsersMngtResource.class).error("Cannot parse cookie message", e);
            }
        }
        legalData.setLegalInfo(environment.getLegalInfos());
        legalData.setMessage("");
        // Same rule as the cookie message: a privacy message that fails to parse is logged and
        // left empty, and the legal entry is still added.
        try {
            if (!environment.getPrivacyMessage().isEmpty()) {
                legalData.setMessage(
                        JSONServices.i18nMessage(environment.getPrivacyMessage(), locale, new Locale(environment.getPrivacyLanguage())));
            }
        } catch (JsonParsingException e) {
            LoggerFactory.getLogger(UsersMngtResource.class).error("Cannot parse legal message", e);
        }
        legalData.setFooterDisplay(environment.isFooterDisplay());
        // One LegalData entry is appended per call, so calling this once per environment yields
        // one legal entry per environment.
        startup.getLegal().add(legalData);
    }

    private void startupServicesCloud(Startup startup, Matrix matrix, Map<String, ComputingEnvironment> grantedPlatforms, String personId)
            throws MQLException, MatrixException {
        logger.debug("startupServicesCloud");

        var pcs = new PCS("startupServicesCloud");

        var serviceNames = new HashSet<String>();
        serviceNames.add(AppsMngtConstants.ServiceName.SPACE.name());
        serviceNames.add(AppsMngtConstants.ServiceName.SWYM.name());
        serviceNames.add(AppsMngtConstants.ServiceName.TAGGER.name());
        serviceNames.add(AppsMngtConstants.ServiceName.RTC.name());
        serviceNames.add("3DSEARCH");
        serviceNames.add("SMAExeCloudNDB");
        var patternNames = new HashSet<String>();
        patternNames.add("Service CEnv");
        patternNames.add("Service URL");
        patternNames.add("Service Name");

        // Only the listed service names and the three listed attributes are fetched, and only for
        // the granted platform names; a service of any other name is never returned here.
        Set<Service> services = ServiceUtil.fetchServicesPCS(matrix, grantedPlatforms.keySet(), serviceNames, patternNames);
        pcs.lap("fetchServicesPCS");

        var userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRole();
        // Only the licensed and connected flags are read when a user role is fetched, which is all
        // the filter below needs.
        List attributes = new ArrayList<>();
        attributes.add(userRole.getAttrLicensed());
        attributes.add(userRole.getAttrConnected());

        // Caches user roles by name so each role is checked for existence and fetched at most
        // once, even when several services share an environment.
        var filledUserRoles = new HashMap<String, UserRole>();

        for (Service service : services) {
            logger.debug("found service {}", service.getServiceName());
            var ce = grantedPlatforms.get(service.getComputingEnvironment());
            // Services were fetched for the keys of the granted map, so a missing environment
            // means inconsistent data; it aborts the whole startup instead of skipping the
            // service.
            if (ce == null) {
                throw new MQLException("Environment " + service.getComputingEnvironment() + " should exist in granted platforms map");
            }
            var requestedUserRole = FactoryRepository.getInstance().getUserRoleRepository(matrix)
                    .getUserRole(ProductUtil.firstPlatformLicense(), personId, ce.getName());

            // A role that does not exist is never put in the map, so the lookup below yields null
            // for it.
            if (!filledUserRoles.containsKey(requestedUserRole.getName())
                    && FactoryRepository.getInstance().getUserRoleRepository(matrix).exists(requestedUserRole)) {
                FactoryRepository.getInstance().getUserRoleRepository(matrix).fetch(requestedUserRole, attributes);
                filledUserRoles.put(requestedUserRole.getName(), requestedUserRole);
            }
            UserRole filledUserRole = filledUserRoles.get(requestedUserRole.getName());
            // A service is kept when the user has no role on that environment, when the role is
            // licensed, or when it is unlicensed but connected; only an existing role that is
            // neither licensed nor connected drops the service.
            if ((filledUserRole == null) || (filledUserRole.isLicensed() || (!filledUserRole.isLicensed() && filledUserRole.isConnected()))) {

                var svc = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
                svc.setId(ce.getName());
                svc.setDisplayName(ce.getDisplayName());
                svc.setUrl(service.getUrl());
                // The switch cases must match the names requested in serviceNames; the PASSPORT
                // and DSLS cases are not in that set and fall through to the default, which adds
                // nothing.
                switch (service.getServiceName()) {
                    case "SPACE":
                        startup.getCstorage().add(svc);
                        break;

                    case "TAGGER":
                        startup.getTagger().add(svc);
                        break;

                    case "3DSEARCH":
                        startup.getSearch().add(svc);
                        break;

                    case "SMAExeCloudNDB":
                        startup.getHpc().add(svc);
                        break;

                    case "RTC":
                        // Instant messaging uses its own type carrying an enabled flag, always
                        // true here, so the shared svc object is not used for RTC.
                        var rtcsvc = new ServiceWithEnabled();
                        rtcsvc.setId(ce.getName());
                        rtcsvc.setDisplayName(ce.getDisplayName());
                        rtcsvc.setUrl(service.getUrl());
                        rtcsvc.setEnabled(true);
                        startup.getInstantMessaging().add(rtcsvc);
                        break;

                    case "SWYM":
                        startup.getSwym().add(svc);
                        break;
                    case "PASSPORT":
                    case "DSLS":
                    default:
                        //nothing to process...
                        break;
                }
            } else {
                logger.debug("User Role {} is not licensed and not connected -> continue", filledUserRole.getName());
            }
        }
        pcs.lap("done").log();
    }

    private void startupServicesOnPremise(Startup startup, Matrix matrix, HttpServletRequest request) throws MQLException, MatrixException {
        // On premise there is a single environment named OnPremise; every service below carries
        // its name and display name as id and label.
        var ce = new ComputingEnvironment("OnPremise");
        matrix.fetch(ce);

        var svcCompass = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
        svcCompass.setId(ce.getName());
        svcCompass.setDisplayName(ce.getDisplayName());
        String enoviaURL = EnvPropertyUtil.getEnoviaURL(matrix.getContext());
        var enorootURL = "";
        if (enoviaURL.isEmpty()) {
            String scheme = request.getScheme();
            String serverName = request.getServerName();
            String contextPath = request.getContextPath();
            enorootURL = scheme + "://" + serverName + ":" + request.getServerPort() + contextPath;
            enorootURL = URLUtil.addSlashIfNeeded(enorootURL);

        } else {
            enorootURL = URLUtil.addSlashIfNeeded(enoviaURL) + URLUtil.stripFirstSlash(request.getContextPath());
        }
        svcCompass.setUrl(enorootURL);
        startup.getCstorage().add(svcCompass);

        String swymUrl = EnvPropertyUtil.getSwymURL(matrix.getContext());
        // Swym is added only when its URL is configured; the HPC, search and tagger entries are
        // always added, even when their property is empty.
        if (!swymUrl.isEmpty()) {
            var svcSwym = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
            svcSwym.setId(ce.getName());
            svcSwym.setDisplayName(ce.getDisplayName());
            svcSwym.setUrl(swymUrl);
            startup.getSwym().add(svcSwym);
        }
        var svcHpc = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
        svcHpc.setId(ce.getName());
        svcHpc.setDisplayName(ce.getDisplayName());
        svcHpc.setUrl(EnvPropertyUtil.getCOSURL(matrix.getContext()));
        startup.getHpc().add(svcHpc);

        var svcSearch = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
        svcSearch.setId(ce.getName());
        svcSearch.setDisplayName(ce.getDisplayName());
        svcSearch.setUrl(EnvPropertyUtil.getSearchURL(matrix.getContext()));
        startup.getSearch().add(svcSearch);

        var svcTagger = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
        svcTagger.setId(ce.getName());
        svcTagger.setDisplayName(ce.getDisplayName());
        // On premise the tagger entry points at the MYAPPS_URL property.
        svcTagger.setUrl(EnvPropertyUtil.getProperty(matrix.getContext(), "MYAPPS_URL"));
        startup.getTagger().add(svcTagger);
    }

    /**
     * Get support mode status of the specified user.
     *
     * <br>
     * <b>URL</b><br>
     * <code>GET https://my.server.example/enovia/resources/appsservices/user/supportmode?user=demo</code>
     *
     * <br>
     * <b>Parameters</b><br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr>
     * <td>user</td>
     * <td>The optional login of the user to get the support mode</td>
     * </tr>
     * <tr>
     * <td>userUid</td>
     * <td>The optional uid of the user to get the support mode</td>
     * </tr>
     * </table>
     *
     * <br>
     * <b>Response</b><br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr>
     * <td>200 OK</td>
     * <td><code>true</code> or <code>false</code></td>
     * </tr>
     * <tr>
     * <td>401 NOT AUTHORIZED</td>
     * <td>User not authenticated => no body</td>
     * </tr>
     * <tr>
     * <td>403 FORBIDDEN</td>
     * <td>User has not anygrant on the specified user's platforms</td>
     * </tr>
     * <tr>
     * <td>404 NOT FOUND</td>
     * <td>The specified user does not exist</td>
     * </tr>
     * <tr>
     * <td>500 SERVER ERROR</td>
     * <td>No body</td>
     * </tr>
     * </table>
     *
     * @param request the HTTP request
     * @param userLogin The optional login of the user to get the support mode
     * @param userUid The optional uid of the user to get the support mode
     * @return the HTTP response
     * @throws MatrixException
     */
    @GET
    @Path("/supportmode")
    @Produces({"application/ds-json", "application/json", "application/xml"})
    public Response getSupportMode(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("user") String userLogin,
            @DefaultValue("") @QueryParam("userUid") String userUid) throws MatrixException {
        var pcs = new PCS("get-user-supportmode");

        // The context is shut down in the finally block, so every return path below, including 404
        // and 403, releases it.
        var ctx = getAuthenticatedContext(request, false);
        final var matrix = new Matrix(ctx);
        pcs.lap("authenticate");

        logger.info(RestUtil.dump(request, matrix));

        try {
            matrix.beginTransactionReadWrite();
            pcs.lap("transaction");

            // Find user in the session and user to fetch:
            var userInSession = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
            Map<String, ComputingEnvironment> userPlatforms = ComputingEnvironmentUtil.fetchManagedPlatforms(matrix, userInSession);
            pcs.lap("managed");

            Person userToFetch = null;
            // The target user is looked up on an arbitrary managed platform; if the caller manages
            // no platform, no lookup happens and the response is 404.
            var anyPlatform = userPlatforms.values().stream().findFirst();
            if (anyPlatform.isPresent()) {
                userToFetch = PersonServices.fetchByUidIfPresentElseByLoginAndByPlatform(matrix, userUid, userLogin, anyPlatform.get());
            }
            pcs.lap("user");
            if (userToFetch == null) {
                return Response.status(Response.Status.NOT_FOUND).cacheControl(RestUtil.noCache()).build();
            }

            // Check user's platforms with grant:
            Map<String, ComputingEnvironment> userToFetchPlatforms = ComputingEnvironmentUtil.fetchGrantedPlatforms(matrix, userToFetch);
            pcs.lap("granted");

            boolean hasGrant = false;
            // The caller may read the support mode only when at least one platform granted to the
            // target user is also managed by the caller.
            for (Map.Entry<String, ComputingEnvironment> platform : userToFetchPlatforms.entrySet()) {
                if (userPlatforms.containsKey(platform.getKey())) {
                    hasGrant = true;
                    break;
                }
            }
            if (!hasGrant) {
                logger.warn("User {} is not granted on any of the platforms managed by {}", userToFetch, userInSession);
                return RestResponse.forbidden();
            }

            // Any affinity value other than "true", compared ignoring case, is reported as
            // "false".
            String supportMode = AffinityUtil.fetch(matrix, userToFetch).getAffinity("supportMode").equalsIgnoreCase(
                    "true") ? "true" : "false";
            pcs.lap("affinity");

            matrix.commit();
            pcs.lap("commit").log();
            return Response.ok(supportMode).cacheControl(RestUtil.noCache()).build();
        } catch (MQLException e) {
            logger.error("Exception in GET /user/supportmode", e);
            // Only the MQL error path aborts explicitly; early returns before commit leave the
            // open transaction to the context shutdown.
            matrix.abortIfActive();
            return RestResponse.serverError(e.getMessage());
        } finally {
            ctx.shutdown();
        }
    }

    /**
     * Change support mode of the specified user.
     *
     * <br>
     * <b>URL</b><br>
     * <code>POST https://my.server.example/enovia/resources/appsservices/user/supportmode</code>
     *
     * <br>
     * <b>Parameters</b><br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr>
     * <td>user</td>
     * <td>The optional login of the user to change the support mode</td>
     * </tr>
     * <tr>
     * <td>userUid</td>
     * <td>The optional uid of the user to change the support mode</td>
     * </tr>
     * <tr>
     * <td>enable</td>
     * <td><code>true</code> or <code>false</code></td>
     * </tr>
     * </table>
     *
     * <br>
     * <b>Response</b><br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr>
     * <td>200 OK</td>
     * <td>{ "success": 200, "message": "Success"}</td>
     * </tr>
     * <tr>
     * <td>401 NOT AUTHORIZED</td>
     * <td>User not authenticated => no body</td>
     * </tr>
     * <tr>
     * <td>403 FORBIDDEN</td>
     * <td>User has not any grant on the specified user's platforms, or invalid CSRF token</td>
     * </tr>
     * <tr>
     * <td>404 NOT FOUND</td>
     * <td>The specified user does not exist</td>
     * </tr>
     * <tr>
     * <td>500 SERVER ERROR</td>
     * <td>No body</td>
     * </tr>
     * </table>
     *
     * @param request the HTTP request
     * @param userLogin The optional login of the user to change the support mode
     * @param userUid The optional uid of the user to change the support mode
     * @param enableStr to enable or disable support mode
     * @return the HTTP response
     * @throws MatrixException
     */
    @POST
    @Path("/supportmode")
    @Consumes("application/x-www-form-urlencoded")
    @Produces({"application/ds-json", "application/json", "application/xml"})
    public Response setSupportMode(@Context HttpServletRequest request, @DefaultValue("") @FormParam("user") String userLogin,
            @DefaultValue("") @FormParam("userUid") String userUid, @DefaultValue("false") @FormParam("enable") String enableStr)
            throws MatrixException {
        var pcs = new PCS("post-user-supportmode");
        var nls = new NLSCatalog("i3DXAppsMngt", request.getLocale());

        // Try-with-resources closes the context on every exit path, so there is no explicit
        // shutdown here.
        try (var ctx = getAuthenticatedContext(request, false)) {
            final var matrix = new Matrix(ctx);
            pcs.lap("authenticate");

            logger.info(RestUtil.dump(request, matrix));

            // The CSRF check runs before the transaction starts; a failing token raises
            // SecurityError, which is answered with 403.
            if (EnvPropertyUtil.isCsrfProtectionActivated(ctx)) {
                SecurityCSRF.checkTokenCSRF(request, request.getHeader("X-DS-CSRFTOKEN"));
            }

            matrix.beginTransactionReadWrite();
            pcs.lap("transaction");

            // Find user in the session and user to modify:
            var userInSession = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
            Map<String, ComputingEnvironment> userPlatforms = ComputingEnvironmentUtil.fetchManagedPlatforms(matrix, userInSession);
            pcs.lap("managed");

            Person userToFetch = null;
            var anyPlatform = userPlatforms.values().stream().findFirst();
            if (anyPlatform.isPresent()) {
                userToFetch = PersonServices.fetchByUidIfPresentElseByLoginAndByPlatform(matrix, userUid, userLogin, anyPlatform.get());
            }
            pcs.lap("user");
            if (userToFetch == null) {
                return Response.status(Response.Status.NOT_FOUND).cacheControl(RestUtil.noCache()).build();
            }

            // Check user's platforms with grant:
            Map<String, ComputingEnvironment> userToFetchPlatforms = ComputingEnvironmentUtil.fetchGrantedOrPendingPlatforms(matrix, userToFetch);
            pcs.lap("granted");

            boolean hasGrant = false;
            for (Map.Entry<String, ComputingEnvironment> platform : userToFetchPlatforms.entrySet()) {
                if (userPlatforms.containsKey(platform.getKey())) {
                    hasGrant = true;
                    break;
                }
            }
            if (!hasGrant) {
                logger.warn("User {} is not granted on any of the platforms managed by {}", userToFetch, userInSession);
                return RestResponse.forbidden();
            }

            // Update support mode:
            AffinityUtil.setAffinity(matrix, userToFetch, "supportMode",
                    enableStr.equals("false") ? "false" : "true");
            pcs.lap("update");

            // The compass ID is refreshed after the affinity is written and before commit, so both
            // changes are committed in one transaction.
            PersonServices.refreshCompassID(matrix, userToFetch);
            pcs.lap("refresh-compass").log();

            matrix.commit();
            pcs.lap("commit").log();
            // The message uses the same exact "false" test as the update, so the text always
            // matches the stored value.
            return RestResponse.success(enableStr.equals("false") ? nls.getMessage("support.deactivated") : nls.getMessage("support.actived"));
        } catch (SecurityError se) {
            logger.error("Exception in POST /user/supportmode", se);
            return RestResponse.error(Response.Status.FORBIDDEN.getStatusCode(), se.getMessage(), "Access forbidden");
        } catch (MQLException e) {
            logger.error("Exception in POST /user/supportmode", e);
            return RestResponse.serverError(e.getMessage());
        }
    }

    /**
     * Returns the list of last objects visited by the user in my applications
     *
     * <br>
     * <b>URL</b><br>
     * <code>GET https://203.0.113.1/myApps/resources/appsservices/user/objects</code>
     *
     * <br>
     * <b>Parameters</b><br>
     * none
     *
     * <br>
     * <b>Response</b><br>
     * <table border="1" cellspacing="0" cellpadding="3">
     * <tr>
     * <td>200 OK</td>
     * <td>{"objects":[{"id":"ID1","ctx":"CTX1","env":"ENV1", {"id":"ID2","ctx":"CTX2","env":"ENV2", ...]} }</td>
     * </tr>
     * <tr>
     * <td>401 NOT AUTHORIZED</td>
     * <td>User not authenticated => no body</td>
     * </tr>
     * <tr>
     * <td>500 SERVER ERROR</td>
     * <td>{ "success": 500, "message": "Server error"}</td>
     * </tr>
     * </table>
     *
     * @param request the HTTP request
     * @return the HTTP response
     * @throws MatrixException
     */
    @GET
    @Path("/objects")
    @Produces({"application/ds-json", "application/json", "application/xml"})
    public Response getLastObjects(@Context HttpServletRequest request) throws MatrixException {
        var pcs = new PCS("get-user-objects");

        var ctx = getAuthenticatedContext(request, false);
        final var matrix = new Matrix(ctx);
        pcs.lap("authenticate");

        logger.info(RestUtil.dump(request, matrix));

        try {
            matrix.beginTransactionReadWrite();
            pcs.lap("transaction");

            // Find user in the session:
            var userInSession = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

            // Collect the last objects visited by the user, skipping incomplete entries:
            List<Map<String, String>> lastObjects = AffinityUtil.getLastObjectList(matrix, userInSession);
            LastObjectsList objects = new LastObjectsList();
            // Entries missing any of id, ctx or env are skipped silently, so the list may be
            // shorter than the stored one; the original order is kept.
            for (Map<String, String> object : lastObjects) {
                String id = object.get("id");
                String ctxo = object.get("ctx");
                String env = object.get("env");
                if (id != null && ctxo != null && env != null) {
                    LastObject obj = new LastObject();
                    obj.setId(id);
                    obj.setCtx(ctxo);
                    obj.setEnv(env);
                    objects.getObjects().add(obj);
                }
            }

            // Nothing is written here, but the transaction is still committed before the response
            // is built.
            matrix.commit();
            pcs.lap("commit").log();
            return Response.ok(objects).cacheControl(RestUtil.noCache()).build();
        } catch (MQLException e) {
            logger.error("Exception in GET /user/objects", e);
            matrix.abortIfActive();
            return RestResponse.serverError(e.getMessage());
        } finally {
            ctx.shutdown();
        }
    }

}
