package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Notification;
import com.lanvebex.i3dx.appsmodel.model.NotificationProduct;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.config.CompassConfig;
import com.lanvebex.i3dx.rest.appsmngttypes.Compass;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassApp;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassAppPlatform;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRole;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRoleList;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRolePlatform;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassSection;
import com.lanvebex.i3dx.rest.appsmngttypes.Quadrant;
import com.lanvebex.i3dx.rest.appsmngttypes.WidgetApp;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/apps")
public class AppsResource extends RestService
{
	private static final Logger logger = LoggerFactory.getLogger(AppsResource.class);

	public void displayPlatforms(Matrix mx, boolean isRole, Set<String> associatedCEs,
			Product roleProduct, Map<String, Availability> licenseAvailability,
			Map<String, ComputingEnvironment> allCEs, CompassRoleList roles,
			CompassRole roleObj, Map<String, NotificationProduct> requestedORoles,
			Map<String, List<ComputingEnvironment>> globalAffinityMap) throws Exception
	{
		for (String cePid : associatedCEs)
		{
			logger.trace("Environment : {}", cePid);
			// Custom roles skip the license check; any other role needs an availability entry for
			// this environment that reports licenses available.
			if (ProductUtil.isCustomRole(roleProduct)
					|| (licenseAvailability!=null && licenseAvailability.get(cePid)!=null && licenseAvailability.get(cePid).licensesAvailable())) {

				ComputingEnvironment ce = allCEs.get(cePid);
				if(ce==null){
					continue;
				}
				if(isRole){
					// Runs once for each environment that passes the checks, so a role with
					// several such environments is added to the list several times.
					roles.getRole().add(roleObj);
				}
				// Not a platform: use the single linked environment, or a placeholder named after this one
				if (!ce.isPlatform())
				{
					logger.trace("This computing Env is not platform : {}", ce);
					List<ComputingEnvironment> linkCEs = globalAffinityMap.get(cePid);
					ComputingEnvironment ceWU = null;
					// A single linked environment is used only when there is exactly one; none or
					// several fall back to a placeholder that shows this environment's own name.
					if (linkCEs != null && linkCEs.size() <= 1 && !linkCEs.isEmpty())
					{
						ceWU = new ComputingEnvironment((IBusinessObject) linkCEs.get(0));
					}
					else
					{
						ceWU = new ComputingEnvironment("");
						ceWU.setDisplayName(ce.getName());
					}
					logger.trace("Computing Environment ceWU : {}", ceWU);
					// The platform keeps the id of the non-platform environment it came from, even
					// when the name shown is taken from the linked one.
					createRolePlatforms(ceWU, cePid, requestedORoles, roleObj);

				}
				else{
					createRolePlatforms(ce, cePid, requestedORoles, roleObj);
				}
			}
		}
		// Rebuilt after every call, so platforms stay ordered by display name whatever order the
		// environments came in; null names sort last.
		roleObj.getPlatforms().sort(
				(i1, i2) -> Comparator.comparing(CompassRolePlatform::getName,
						Comparator.nullsLast(Comparator.naturalOrder()))
						.compare(i1, i2));
	}

	public void createRolePlatforms(ComputingEnvironment ce, String cePid, Map<String, NotificationProduct> requestedORoles, CompassRole roleObj){
		logger.trace("Name of Computing Environment : {}", ce.getName());
		CompassRolePlatform rolePlatform = new CompassRolePlatform();
		rolePlatform.setId(cePid);
		rolePlatform.setName(ce.getDisplayName());
		rolePlatform.setRequested(false);
		NotificationProduct request = requestedORoles.get(cePid);
		if (request != null)
		{
			// Any request not yet PROCESSED marks both the platform and its role as requested; a
			// processed request leaves both at false.
			if (!request.getStatus().equals(Notification.Status.PROCESSED))
			{
				rolePlatform.setRequested(true);
				roleObj.setRequested(true);
			}
		}
		if (!roleObj.getPlatforms().isEmpty())
		{
			boolean contains = false;
			for (CompassRolePlatform eachRolePlatform: roleObj.getPlatforms()){
				logger.trace("Value of Id of eachRolePlatform : {}", eachRolePlatform.getId());
				// Existing entries are keyed by cePid while this compares against the
				// environment's name; for a placeholder the name is empty, so no existing entry
				// matches it.
				if (eachRolePlatform.getId().equals(ce.getName())) {
					contains = true;
					break;
				}
			}
			logger.trace("Value of present : {}", contains);
			if (!contains) {
				roleObj.getPlatforms().add(rolePlatform);
			}
		}
		else
		{
			roleObj.getPlatforms().add(rolePlatform);
		}
	}
	
	@PUT
	@Path("/compass/section")
	@Consumes("application/x-www-form-urlencoded")
	@Produces({"application/json", "application/ds-json"})
	public Response setSectionDisplay(@Context HttpServletRequest request, @DefaultValue("") @FormParam("value") String value)
	{
		PCS pcs = new PCS("post-compass-section");
		NLSCatalog cat = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			Matrix mx = new Matrix(context);
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(request, mx));
			
			mx.beginTransactionReadWrite();
			pcs.lap("transaction");
			Affinity userAffinity = AffinityUtil.fetch(mx, BusinessObjectFactory.getInstance().getPerson(mx.getUser()));
			// The stored value is replaced only when it differs, so the compass id is refreshed
			// only on a real change and a repeated PUT does not refresh it.
			if (!userAffinity.getAffinity("compass_section_state").equals(value)) {
				userAffinity.setAffinity("compass_section_state", value);

				// Runs inside the read-write transaction, so it is committed or dropped together
				// with the new section state.
				PersonServices.refreshCompassID(mx, userAffinity);
			}
			pcs.lap("update");
			mx.commit();
			pcs.lap("commit").log();

			return RestResponse.success(cat.getMessage("success"));
		}
		catch (MatrixException $ex)
		{
			logger.error("Exception in PUT /compass/section", $ex);
			return RestResponse.serverError($ex.getMessage());
		} 
		catch (MQLException $ex)
		{
			logger.error("Exception in PUT /compass/section", $ex);
			return RestResponse.serverError($ex.getMessage());
		} 
	}

	private CompassApp addWidgetApps(CompassApp compassApp, List<Application> applications, Logger logger,
			AppsServices appServices, Application app, String widgetURL, Map<String, Service> associatedServices, String x3dGenericSecurity,
			Affinity userAffinity, String lang, String widgetName, Map<String, String> configWidgetMap, boolean widgetAppExpEnvInConfigFile)
			throws UnsupportedEncodingException, FrameworkException
	{
		for (Application application : applications) {
			Map<String, Object> widgetLaunchInfosResult = null ;
			if (configWidgetMap == null)
			{
				widgetLaunchInfosResult = getWidgetLaunchInfos(logger, appServices, application, widgetURL, associatedServices,
						x3dGenericSecurity, userAffinity, lang, widgetName);

			}
			else
			{
				widgetLaunchInfosResult = getWidgetLaunchInfos(logger, appServices, application, widgetURL, associatedServices,
						x3dGenericSecurity, userAffinity, lang, widgetName, configWidgetMap, widgetAppExpEnvInConfigFile);

			}
			WidgetApp widgetApp = new WidgetApp();
			widgetApp.setLaunchInfos((String) widgetLaunchInfosResult.get("appURL"));
			widgetApp.setChecksum((String) widgetLaunchInfosResult.get("appSecurity"));
			// Config is set only when the launch infos carry a non-empty value.
			if (null !=  widgetLaunchInfosResult.get("appConfig") && !((String) widgetLaunchInfosResult.get("appConfig")).isEmpty())
			{
				widgetApp.setConfig((String) widgetLaunchInfosResult.get("appConfig"));
					
			}
			widgetApp.setId(application.getName());
			widgetApp.setTrusted(true);
			widgetApp.setIsolationLevel(Application.ISOLATION_LEVEL_FRAMED);
			// A newly built WidgetApp is expected to have an empty addin list, so the addins
			// normally come from CompassConfig rather than from the application.
			if(!widgetApp.getAddin().isEmpty()) {
				widgetApp.getAddin().addAll(Util.csvToList(application.getAddin()));
			} else {
				widgetApp.getAddin().addAll(CompassConfig.getAddin(application.getName()));
			}
			
			compassApp.getApps().add(widgetApp);
		}
		return compassApp;
	}

	private void addPlatformWidgetApps(ComputingEnvironment ce, WidgetApp wapp, Logger logger, AppsServices appServices,
			Application app, Map<String, Service> associatedServices, String x3dGenericSecurity,
			Affinity userAffinity, String lang, String widgetName, Map<String, String> configWidgetMap, boolean widgetAppExpEnvInConfigFile)
			throws UnsupportedEncodingException, FrameworkException
	{
		String cePid = ce.getName();
		Map<String, Object> widgetLaunchInfosResult = null;
		if (configWidgetMap == null)
		{
			widgetLaunchInfosResult = getWidgetLaunchInfos(logger, appServices, app, cePid, associatedServices,
					x3dGenericSecurity, userAffinity, lang, widgetName);

		}
		else
		{
			widgetLaunchInfosResult = getWidgetLaunchInfos(logger, appServices, app, cePid, associatedServices,
					x3dGenericSecurity, userAffinity, lang, widgetName, configWidgetMap, widgetAppExpEnvInConfigFile);

		}

		// The launch infos must contain addApp; a false value means this platform is left out of
		// the widget.
		if (!(Boolean) widgetLaunchInfosResult.get("addApp")) {
			return;
		}
		
		CompassAppPlatform platform = new CompassAppPlatform();
		platform.setId(cePid);
		
		// ce was already used above to read its name, so this check cannot be false here.
		if (ce != null)
		{
			platform.setName(ce.getDisplayName());
			platform.setVersion(ce.getLevel());
		}

		platform.setLaunchInfos((String) widgetLaunchInfosResult.get("appURL"));
		platform.setChecksum((String) widgetLaunchInfosResult.get("appSecurity"));
		
		if (null !=  widgetLaunchInfosResult.get("appStandalone") && !((String) widgetLaunchInfosResult.get("appStandalone")).isEmpty())
		{
			platform.setLaunchUrl((String) widgetLaunchInfosResult.get("appStandalone"));
		}

		String configEnv = (String)widgetLaunchInfosResult.get("appConfig");
		if (configEnv != null && !configEnv.isEmpty())
		{
			platform.setConfig(configEnv);
		}
		
		wapp.getPlatforms().add(platform);
	}
	
	private Compass fillLMASection(Compass compass, List<Application> lmaAppsList, NLSCatalog cat, String lang)
	{
		// One LMA section per quadrant, kept in enum order, so sections are appended in quadrant
		// order.
		Map<Quadrant, CompassSection> lmaSects = new EnumMap<>(Quadrant.class);
		
		for (Quadrant quadrant : Quadrant.values()) {
			CompassSection sect = new CompassSection();
			sect.setQuadrant(quadrant);
			sect.setTitle(cat.getMessage("compass.lma"));
			sect.setClosed(false);
			lmaSects.put(quadrant, sect);
		}
		
		for (Application app : lmaAppsList) 
		{
			// Every quadrant has an entry, so this lookup finds a section for any quadrant the
			// mapping returns.
			List<CompassApp> compassAppList = lmaSects.get(getXSDQuadrant(app.getQuadrant())).getApps();
			CompassApp lmaApp = new CompassApp();
			lmaApp.setIcon(app.getIcon(lang));

			lmaApp.setId(app.getName());
			lmaApp.setLaunchInfos(app.getUrl());
			lmaApp.setTitle("");
			lmaApp.setType(app.getAppType().getType());
			compassAppList.add(lmaApp);
		}
		
		for (Map.Entry<Quadrant, CompassSection> set : lmaSects.entrySet())
		{
			Quadrant q = set.getKey();
			CompassSection s = set.getValue();
			// Quadrants that got no LMA apps are not added to the compass.
			if (!s.getApps().isEmpty())
			{
				getSection(q, compass).add(s);
			}
		}
		return compass;
	}


	private boolean isSectionClosed(JsonObject sectionState, String section, boolean $partner) throws MatrixException
	{
		// A section missing from the stored state falls back to the caller's default.
		if (!sectionState.containsKey(section)) return $partner;
		
		JsonValue value = sectionState.get(section);
		// The JSON literal's text is parsed, so only true (any case) gives true; false, a string
		// or a number all give false.
		return new Boolean(value.toString());
	}

	private boolean hidePublicPlatform(ComputingEnvironment platform, Application app) {
		// Hidden only for this one application, and then when the platform is null or public.
		return "X3DSEAR_AP".equals(app.getName()) && (platform==null || ComputingEnvironmentUtil.isPublic(platform));
	}

	private JsonObject getJSONSectionState(Affinity userAffinity) throws MatrixException
	{
		String sectionState = userAffinity.getAffinity("compass_section_state");
		// No stored state yields an empty object, so every section then takes its default.
		if (sectionState.isEmpty()) return Json.createObjectBuilder().build();
			
		JsonReader reader = Json.createReader(new StringReader(sectionState));
		JsonObject sectionStateJSONStr = reader.readObject();
		reader.close();
		return sectionStateJSONStr;
	}

	private JsonObject getJSONPreference(Affinity userAffinity) throws MatrixException
	{
		String preference = userAffinity.getAffinity("compass-settings");
		// No stored preference yields an empty object and is never parsed.
		if (preference.isEmpty()) return Json.createObjectBuilder().build();

		JsonReader reader = Json.createReader(new StringReader(preference));
		JsonObject preferenceStr = reader.readObject();
		reader.close();
		return preferenceStr;
	}
	
	@GET
	@Path("/public/exist")
	@Produces("application/json")
	public Response checkAppExistence(@DefaultValue("") @QueryParam("appid") String appId, @DefaultValue("") @HeaderParam("X-3DCOMPASS") String compassId) throws Exception {
		
		Response ret = null;

		PCS pcs = new PCS("GET /apps/public/exist");
		Matrix mx = new Matrix();
		JsonObject json = null;

		try
		{
			try
			{
				logger.debug("Authenticate as DB admin");
				// This public endpoint runs as the DB admin instead of the calling user.
				mx.authenticateAsDBAdmin();
				pcs.lap("authenticate");
			}
			catch (Exception $ex)
			{
				logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", $ex);
				return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR)
						.entity("Impossible to authenticate as DB admin")
						.cacheControl(RestUtil.noCache())
						.build();
			}
			try
			{
				mx.beginTransactionReadOnly();
				pcs.lap("transaction");
				json = AppsServices.appExistence(mx, appId, compassId).build();
				pcs.lap("check-existence-app");
				// Read-only work, so the transaction is aborted instead of committed.
				mx.abort();
			}
			catch (Exception $ex)
			{
				logger.debug("Error during the call of method which check exitence of app : {}", $ex);
				return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR)
						.entity("The call of service which check exitence of app failed")
						.cacheControl(RestUtil.noCache())
						.build();
			}
		}
		finally
		{
			// Runs on every path, including the early error returns.
			mx.getContext().shutdown();
		}
		
		// json is set only when the try block finishes; every failure returns earlier.
		Integer code = json.getInt("code");
		
		// Code 0 gives 200, 4 gives 403, 1 to 3 give 404, and any other code gives 500; the JSON
		// body is returned in each case.
		if(code == 0)
			ret = Response.status(HttpURLConnection.HTTP_OK)
				.entity(json.toString())
				.cacheControl(RestUtil.noCache())
				.build();
		else if(code == 4)
			ret = Response.status(HttpURLConnection.HTTP_FORBIDDEN)
				.entity(json.toString())
				.cacheControl(RestUtil.noCache())
				.build();
		else if(code == 1 || code == 2 || code == 3)
			ret = Response.status(HttpURLConnection.HTTP_NOT_FOUND)
				.entity(json.toString())
				.cacheControl(RestUtil.noCache())
				.build();
		else
			ret =  Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR)
				.entity(json.toString())
				.cacheControl(RestUtil.noCache())
				.build();
		
		return ret;
	}

	@GET
	@Path("/appsForUser")
	@Produces("application/json")
	public Response checkAppsForUser(@Context HttpServletRequest request) throws Exception {

		Response res = null;

		PCS pcs = new PCS("GET-/appsForUser");
		// Authenticates outside the try, so a failure here propagates without the 500 response
		// below.
		matrix.db.Context context = getAuthenticatedContext(request, false);
		Matrix mx = new Matrix(context);
		JsonObject json = null;
		pcs.lap("authenticate");
		try
		{
			mx.beginTransactionReadOnly();
			pcs.lap("transaction");
			json = AppsServices.appsAvailableForUser(mx, request).build();
			pcs.lap("appsAvailableForUser");
			mx.abort();
		}
		catch (Exception $ex)
		{
			logger.debug("Error during the call of method which check apps available for a user : {}", $ex);
			return Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR)
                    .entity("The call of service which check apps available for a user failed")
                    .cacheControl(RestUtil.noCache())
                    .build();
		}
		finally{
			// The context is shut down whether the lookup succeeded or failed.
			context.shutdown();
		}
		
		Integer code = json.getInt("code");
		
		// Only code 0 counts as success; every other code gives 500 with the JSON body.
		if(code == 0)
			res = Response.status(HttpURLConnection.HTTP_OK)
				.entity(json.toString())
				.cacheControl(RestUtil.noCache())
				.build();
		else
			res = Response.status(HttpURLConnection.HTTP_INTERNAL_ERROR)
				.entity(json.toString())
				.cacheControl(RestUtil.noCache())
				.build();
		return res;
	}

}
