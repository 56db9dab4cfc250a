/*
 * Serves a GET endpoint that returns an HTML page built from a classpath template, with
 * placeholders filled from query parameters, request data and environment properties. Parameters
 * are checked first, so a bad request is returned before any database work. Otherwise a read-only
 * admin transaction supplies the computing environment and environment properties, and the
 * template is streamed line by line with substitutions. Any exception inside the transaction
 * becomes a JSON 500 response, and the finally block shuts the context down on both outcomes.
 */
package com.lanvebex.i3dx.synchroweb.routes.api.v1;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.config.ServicesConfig;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import matrix.util.List;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/v1")
public class SyncroRoute extends com.lanvebex.platform.restServices.RestService {
    private static final Logger logger = LoggerFactory.getLogger(SyncroRoute.class);

    @GET
    @Path("/")
    @Produces({MediaType.TEXT_HTML})
    public Response get(@Context HttpServletRequest request
            ,@DefaultValue("") @QueryParam("platform") String platform
            ,@DefaultValue("") @QueryParam("url")      String url
            ,@DefaultValue("") @QueryParam("service")  String service
            ,@DefaultValue("") @QueryParam("token")    String token
            ,@DefaultValue("") @QueryParam("roles")    String roles
    ) throws IOException, MQLException, MatrixException
    {
        StringBuilder html = new StringBuilder();
        String referer = request.getHeader("referer");
        String fileName = "webapps/i3DXCompassSynchro/i3DXCompassSynchro.html";
        PCS pcs = new PCS("synchro-html");
        // Collects every missing parameter name so one response reports all of them, e.g.
        // "Missing:platform,service".
        List errors = new List();
        if(platform.isEmpty())
            errors.add("platform");
        // Only one of service and roles is required.
        if(service.isEmpty() && roles.isEmpty())
            errors.add("service");
        if(!errors.isEmpty()) {
            return RestResponse.badRequest("Missing:" + errors.join(","));
        }
        // The finally block below shuts down this context, so the admin session never outlives the
        // request.
        Matrix matrix = new Matrix();
        try {
            matrix.authenticateAsDBAdmin();
            matrix.beginTransactionReadOnly();
            boolean isOnPremisse = EnvPropertyUtil.isOnPremisse(matrix.getContext());
            ComputingEnvironment ce = new ComputingEnvironment(platform);
            // The environment is fetched only when it exists, so an unknown platform does not fail
            // here.
            if(matrix.exists(ce))
                matrix.fetch(ce);
            String webapps;
            if(isOnPremisse) {
                // Only the path part of the MYAPPS_URL property is used. After the slash helpers,
                // it is wrapped as "/" + path + "webapps".
                String path = new URL(PropertyUtil.getEnvironmentProperty(matrix.getContext(), "MYAPPS_URL")).getPath();
                path = URLUtil.addSlashIfNeeded2(path);
                path = URLUtil.stripFirstSlash(path);
                webapps = "/" + path + "webapps";
            }
            else
                webapps = "/enovia/webapps";
            // The page counts as public when the environment name contains "print" in any letter
            // case, or when isDSTenant is true.
            boolean isPublic = ce.getName().toLowerCase().contains("print") || ce.isDSTenant();
            String role = "false";
            // When roles is empty, the roles placeholder comes from the public roles configured
            // for the upper-cased service name. Otherwise it stays "false".
            if(roles == null || roles.isEmpty()) {
                role = ServicesConfig.get(service.toUpperCase()).getPublicRoles();
            }
            Map infos = RestCASUtil.getUserInfos(request);
            pcs.lap("passport");
            // The user placeholder is filled from the id attribute of the user infos read from the
            // request.
            String user = (String) infos.get(CASUtil.Attribute.id);

            String PASSPORT_URL = URLUtil.addSlashIfNeeded(PropertyUtil.getEnvironmentProperty(matrix.getContext(), "PASSPORT_URL"));
            String redirect;
            // Redirect priority is the url parameter, then the Referer header, then an empty
            // string. It is URL-encoded so characters such as & stay inside the redirect value.
            if(!url.isEmpty())
                redirect = url;
            else if(referer == null)
                redirect = "";
            else
                redirect = referer;
            String logoutUrl = PASSPORT_URL + "logout?redirect=" + URLEncoder.encode(redirect, "UTF-8");

            // A null stream means the template is not on the classpath. The thrown exception is
            // caught below and turned into a 500 response.
            InputStream is = SyncroRoute.class.getClassLoader().getResourceAsStream(fileName);
            if (is == null) {
                throw new Exception("Template file: " + fileName + " Not Found");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                // Replacements are literal text substitutions. The newline is appended because
                // readLine strips line terminators.
                html.append(line
                        .replace("<%= isPublic %>",String.valueOf(isPublic))
                        .replace("<%= roles %>", role)
                        .replace("<%= user %>", user)
                        .replace("<%= logoutUrl %>", logoutUrl)
                        .replace("<%= webappsPath %>", webapps)
                ).append("\n");
            }
            is.close();
            // Records the template-reading lap and logs the collected timings.
            pcs.lap("read file").log();
        }
        catch (Exception e)
        {
            // The exception message is returned as a JSON error with no-cache headers, even though
            // the endpoint declares HTML.
            logger.error("Exception in GET /AppsMntSynchroWeb/api/v1", e);
            JsonObject error = Json.createObjectBuilder()
                    .add("error", "Server error: " + e.getMessage())
                    .build();
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(error.toString())
                    .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
                    .cacheControl(RestUtil.noCache())
                    .build();
        }
        finally {
            matrix.getContext().shutdown();
        }
        // Reached only when the try block completed without an exception.
        return Response.status(Response.Status.OK)
                .entity(html.toString())
                .header(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_HTML)
                .cacheControl(RestUtil.noCache())
                .build();

    }
}
