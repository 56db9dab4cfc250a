/*
 * Serves three read-only GET endpoints under /infos that report platform settings to clients.
 * launchappinfos checks that the given computing environment exists, then builds a pipe-separated
 * key=value text: in the cloud case from the environment's service URLs plus fixed RTC values, and
 * on premises from environment properties. build and feature/compass each build a small JSON reply
 * once with an admin Matrix session and keep it in the static LOCAL_CACHE keyed by path, so later
 * calls get a copy of that stored reply. Every handler that authenticates a Matrix session shuts
 * its context down in a finally block.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.util.PODUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/infos")
/**
 * Fetch preconfigured InfraInfos
 */
public class PublicInfos extends RestService {

  // Non-expiring cache of computed responses
  private static HashMap<String, Response> LOCAL_CACHE = new HashMap<String, Response>();

  /**
   * Fetch some infra info for onpremiss or cloud env
   * @param request
   * @param envid
   * @return
   * @throws MatrixException
   */
  @GET
  @Path("/launchappinfos")
  @Produces(MediaType.TEXT_PLAIN)
  public Response getLaunchAppInfos(@Context HttpServletRequest request, @QueryParam("envid") @DefaultValue("") String envid) throws MatrixException {

    Logger logger = LoggerFactory.getLogger(PublicInfos.class);
    Matrix matrix = new Matrix();
    // Checked before the try block and before authenticating, so a missing envid (the default "")
    // gets a 400 without any session work.
    if (envid.isEmpty()) {
      return RestResponse.badRequest("argument envid is required");
    }

    try {
      matrix.authenticateAsDBAdmin();
      // Read-only transaction, committed just before each successful return and aborted in the
      // catch. The finally block then shuts the context down on every path out of the try,
      // including the invalid-envid 400 below.
      matrix.beginTransactionReadOnly();
      ComputingEnvironment computingEnv = new ComputingEnvironment(envid);
      if (!matrix.exists(computingEnv))
        return RestResponse.badRequest(String.format("envid %s is invalid", envid));

      // Picks the branch. The cloud branch returns inside this if, so the code after it runs only
      // on premises.
      if (!EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
        CompassServices compassServices = new CompassServices();
        // Maps service names to URLs for this environment. The 3DPASSPORT, myapps and RTC entries
        // are all read from this one map.
        Map<String, String> props = URLServices.getServiceURL(matrix, computingEnv.getName());
        String passportUrl = props.get("3DPASSPORT");

        logger.debug("Passport URL {}", passportUrl);
        if (passportUrl.endsWith("cas/") || passportUrl.endsWith("cas"))
          passportUrl = passportUrl.substring(0, passportUrl.lastIndexOf("cas"));
        if (!passportUrl.endsWith("/"))
          passportUrl += "/";

        // Appends the AppsMngt path with exactly one slash between the parts. For example,
        // ".../myapps/" and ".../myapps" both become ".../myapps/resources/AppsMngt".
        String serviceUrl = props.get(compassServices.getServiceName("myapps"));
        if (serviceUrl.endsWith("/"))
          serviceUrl += "resources/AppsMngt";
        else
          serviceUrl += "/resources/AppsMngt";
        String myAppsUrl = serviceUrl;
        logger.debug("Myapps URL {}", myAppsUrl);
        String imURL = props.get(AppsMngtConstants.ServiceName.RTC.name());
        String rtcServer = "";
        Map<String, String> configs = new HashMap<String, String>();
        // The RTC settings are added only when an RTC URL is present, non-empty and not the
        // IGNORE_RTC marker. Otherwise CATRTCServer is still written below, but with the value "".
        if (imURL != null && !imURL.isEmpty() && (!imURL.trim().equals("IGNORE_RTC"))) {
          rtcServer = imURL.split("/")[2].split(":")[0];
          String xmppHost = envid + ".im.vendor.example";
          String imProtocol = "XMPPJ";
          String connectionType = "6";

          configs.put("CATRTCServerPort", "443");
          configs.put("CATRTCXMPPHost", xmppHost);
          configs.put("CATRTCConnectionType", connectionType);
          configs.put("CATRTCDriver", imProtocol);
        }
        configs.put("MX_ONLINE_INSTANCE", envid);
        configs.put("T3DSWYMER_CAS_URL", passportUrl);
        configs.put("MyAppsURL", myAppsUrl);
        configs.put("Cloud", "1");
        configs.put("CATRTCServer", rtcServer);
        configs.put("DSYPLMBO_EXTAUTH", "1");
        configs.put("CATRTCXMPPSaslAuth", "disabled");
        configs.put("CATRTCXMPPCASAuthentication", "1");

        // T3DSWYMER_URL is set only when a SWYM service is recorded for this environment. The
        // fetch loads its URL before it is read.
        Service swymService = new Service(new ComputingEnvironment(envid), AppsMngtConstants.ServiceName.SWYM.name());
        if (matrix.exists(swymService)) {
          matrix.fetch(swymService);
          configs.put("T3DSWYMER_URL", swymService.getUrl());
        }

        if (EnvPropertyUtil.isPrintActivated(matrix.getContext()))
          configs.put("3DPrint", "1");

        String sep = "|";
        StringBuilder resBuilder = new StringBuilder();

        // Joins the entries as key=value separated by "|". HashMap iteration order decides the key
        // order, so clients cannot rely on a fixed order.
        for (Map.Entry<String, String> entry : configs.entrySet()) {
          resBuilder.append(entry.getKey()).append("=");
          resBuilder.append(entry.getValue());
          resBuilder.append(sep);
        }
        // Drops the trailing separator. For example, "A=1|B=2|" has its last "|" at index 7, so
        // the length is cut to 7, giving "A=1|B=2".
        if (resBuilder.lastIndexOf(sep) > 0)
          resBuilder.setLength(resBuilder.lastIndexOf(sep));

        matrix.commit();
        return Response.ok(resBuilder.toString()).header("Content-Type", MediaType.TEXT_PLAIN).cacheControl(RestUtil.noCache()).build();
      }

      // OnPremiss case
      Map<String, Object> configs = new HashMap<String, Object>();

      configs.put("DSYPLMBO_EXTAUTH", "1");

      // The passport and SWYM URLs are included only when their properties are non-empty.
      // DSYPLMBO_EXTAUTH is always present, so the joined text is never empty.
      if (!EnvPropertyUtil.getPassportURL(matrix.getContext()).isEmpty()) {
        configs.put("T3DSWYMER_CAS_URL", EnvPropertyUtil.getPassportURL(matrix.getContext()));
      }
      if (!EnvPropertyUtil.getSwymURL(matrix.getContext()).isEmpty()) {
        configs.put("T3DSWYMER_URL", EnvPropertyUtil.getSwymURL(matrix.getContext()));
      }

      String sep = "|";
      StringBuilder resBuilder = new StringBuilder();

      for (Map.Entry<String, Object> entry : configs.entrySet()) {
        resBuilder.append(entry.getKey()).append("=");
        resBuilder.append(entry.getValue());
        resBuilder.append(sep);
      }
      if (resBuilder.lastIndexOf(sep) > 0)
        resBuilder.setLength(resBuilder.lastIndexOf(sep));

      matrix.commit();

      return Response.ok(resBuilder.toString()).header("Content-Type", MediaType.TEXT_PLAIN).cacheControl(RestUtil.noCache()).build();

    } catch (MatrixException | MQLException ex) {
      matrix.abortIfActive();
      logger.error("Exception: ", ex);
      return Response.serverError().cacheControl(RestUtil.noCache()).build();
    } finally {
      matrix.getContext().shutdown();

    }

  }

  @GET
  @Path("/build")
  @Produces(MediaType.APPLICATION_JSON)
  /**
   * Get build informations.
   * @param httpRequest
   * @return Response containing build and global configuration values
   */
  public Response getBuild(@Context HttpServletRequest httpRequest) throws MatrixException {
    // computeIfAbsent on a static, unsynchronised HashMap: the first successful result is kept for
    // the life of the class; one built after a lookup failure is served once and not stored.
    Response[] partial = new Response[1];
    Response cached = LOCAL_CACHE.computeIfAbsent("/infos/build", p -> {

      Logger logger = LoggerFactory.getLogger(PublicInfos.class);
      PCS pcs = new PCS("/infos/build");
      // Build
      Map<String, String> build = PODUtil.about();
      JsonObjectBuilder builder = Json.createObjectBuilder();

      String buildTransactionID = build.get("BuildTransactionID");
      pcs.lap("about");
      Matrix matrix = new Matrix();
      try {
        matrix.authenticateAsDBAdmin();
        // get some global config Values
        String onlineInstallURL = EnvPropertyUtil.getOnlineInstallURL(matrix.getContext());
        pcs.lap("getOnlineInstallURL");
        builder.add("build", buildTransactionID);
        if (onlineInstallURL != null && !onlineInstallURL.isEmpty()) {
          builder.add("onlineInstallURL", onlineInstallURL);
        }
        String clusterID = EnvPropertyUtil.getClusterID(matrix.getContext());
        if (clusterID != null && !clusterID.isEmpty()) {
          builder.add("clusterID", clusterID);
        }

        // isVPC is computed only when the earlier calls succeed, so an exception leaves it out of
        // the JSON, which is then not cached.
        builder.add("isVPC", EnvPropertyUtil.isVPC(matrix));

      } catch (MatrixException | MQLException ex) {
        // On failure only "build" or nothing is returned, and that partial reply is not cached.
        logger.error("Could not retrieve onlineInstallURL or clusterID: ", ex);
        partial[0] = Response.ok(builder.build().toString()).header("Content-Type", MediaType.APPLICATION_JSON).cacheControl(RestUtil.noCache()).build();
        return null;
      } finally {
        try {
          // The shutdown failure is caught here for the same reason. It is logged and does not
          // change the reply that was already chosen.
          matrix.getContext().shutdown();
        } catch (MatrixException ex) {
          logger.error("Could not shutdown ", ex);
        }
      }

      // A success reply is marked long-cacheable for clients, while the partial reply above uses
      // no-cache.
      return Response.ok(builder.build().toString()).header("Content-Type", MediaType.APPLICATION_JSON).cacheControl(RestUtil.longCache()).build();
    });
    return Response.fromResponse(cached != null ? cached : partial[0]).build(); // a sent response cannot be sent again: a copy each time
  }

  @GET
  @Path("/feature/compass")
  @Produces(MediaType.TEXT_PLAIN)
  public Response getFeatureCompass(@Context HttpServletRequest request) {

    // Nothing is logged unless the lookup below fails.
    Logger logger = LoggerFactory.getLogger(PublicInfos.class);
    // As in getBuild, a failure returns null, which computeIfAbsent does not store, so the next
    // call retries. The request then gets a 500 reply.
    Response cached = LOCAL_CACHE.computeIfAbsent("/infos/feature/compass", p -> {

      Matrix matrix = new Matrix();
      JsonObjectBuilder builder = Json.createObjectBuilder();
      PCS pcs = new PCS("/infos/feature/compass");

      try {
        matrix.authenticateAsDBAdmin();
        // Reads the portfolio URL, the optional contact-form JSON and the industry-role flag.
        // contactFormConfiguration is added only when it is non-null.
        String portfolioConfigurationURL = FeatureRepositoryImpl.getPortfolioUrl(matrix);
        JsonObject contactFormConfiguration = FeatureRepositoryImpl.getContactFormConfiguration(matrix);

        boolean isCompassV3 = FeatureRepositoryImpl.isIndustryRoleActivated(matrix);
        builder.add("portfolio", portfolioConfigurationURL);
        builder.add("isCompassV3", isCompassV3);
        if (contactFormConfiguration != null) {
          builder.add("contactFormConfiguration", contactFormConfiguration);
        }

        pcs.lap("getValue").log();
        // This is the value stored in LOCAL_CACHE. Its contents and its long cache header are
        // served unchanged to every later caller.
        return Response.ok(builder.build().toString()).header("Content-Type", MediaType.APPLICATION_JSON).cacheControl(RestUtil.longCache()).build();
      } catch (MatrixException ex) {
        logger.error("Could not retrieve onlineInstallURL or clusterID: ", ex);
        return null;
      } finally {
        try {
          // Errors from shutdown are caught and logged inside the lambda, so they never reach
          // computeIfAbsent.
          matrix.getContext().shutdown();
        } catch (MatrixException ex) {
          logger.error("Could not shutdown ", ex);
        }
      }

    });
    if (cached == null) {
      return Response.serverError().cacheControl(RestUtil.noCache()).build();
    }
    return Response.fromResponse(cached).build(); // a sent response cannot be sent again: a copy each time
  }
}
