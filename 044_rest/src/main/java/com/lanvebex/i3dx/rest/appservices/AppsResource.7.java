package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.config.CompassConfig;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.PropertyUtil;
import jakarta.ws.rs.Path;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/apps")
public class AppsResource extends RestService {


	/**
	 * Computes the launch information of an application served through the IFWE URL.
	 */
	@SuppressWarnings("unused")
	private Map<String, Object> getLaunchInfos(Logger LOG, AppsServices as, Application app, boolean standAloneMode, String tenant, Map<String, String> dynamicURL, boolean netVibesCheck) throws UnsupportedEncodingException {
		Map<String, Object> response = new HashMap<>();
		// Initialization
		StringBuilder launchinfos = new StringBuilder();
		StringBuilder envinfos = new StringBuilder();
		StringBuilder configinfos = new StringBuilder();
		boolean addApp = true;
		CompassServices cs = new CompassServices();
		String swymUrl = as.getIfweURL();
		if (!as.isOnPremises() && tenant != null && !tenant.isEmpty()) {
			swymUrl = "https://" + tenant.replace("-apps", "-ifwe");
			String name = cs.getServiceName(AppsMngtConstants.ServiceName.IFWE.toString());
			if ( netVibesCheck && dynamicURL != null && dynamicURL.containsKey(name) ) {
		        swymUrl = dynamicURL.get(name);
		    }
		}
		// Static and custom apps are launched from their own URL as is, with no service prefix.
		if (app.getState().equalsIgnoreCase("Static") || app.isCustom()) {
			launchinfos.append(app.getUrl());
			if (!app.getConfig().isEmpty()) {
				configinfos.append(app.getConfig());
			}
		} else if (app.getService().equals(Application.Service.CollaborativePlatform) && app.getName().equals("X3DPLAW_AP")) {
			launchinfos.append(app.getUrl());
			configinfos.append(app.getConfig());
		} else if (app.getService().equals(Application.Service.IFWE)) {
			// On premises an empty IFWE URL hides the app instead of building a relative URL. Off
			// premises the tenant-derived swymUrl is used.
			if (as.isOnPremises() && as.getIfweURL().isEmpty()) {
				LOG.warn("OnPremise: IFWE URL is empty, 3DDASH app is not displayed");
				addApp = false;
			}
			else {
				launchinfos.append(URLUtil.addSlashIfNeeded(swymUrl)).append(URLUtil.stripFirstSlash(app.getUrl()));
				if (!app.getConfig().isEmpty()) {
					configinfos.append(URLUtil.addSlashIfNeeded(swymUrl)).append(URLUtil.stripFirstSlash(app.getConfig()));
				}
			}
		} else if ( CompassConfig.isTenantAgnostic(app.getName()) ) {
			String name = cs.getServiceName(Util.nvl(app.getSService(), ""));
			LOG.trace("serviceURL is null ? {}", dynamicURL == null);
			if (dynamicURL != null && dynamicURL.containsKey(name)) {
				// Launch uses addSlashIfNeeded2 while config uses addSlashIfNeeded; the two
				// helpers may differ on empty or null input.
				launchinfos.append(URLUtil.addSlashIfNeeded2(dynamicURL.get(name))).append(URLUtil.stripFirstSlash(app.getUrl()));
				if (!app.getConfig().isEmpty()) {
					configinfos.append(URLUtil.addSlashIfNeeded(dynamicURL.get(name))).append(URLUtil.stripFirstSlash(app.getConfig()));
				}
				LOG.debug("DynURL : {}", launchinfos);
			} else {
				if (as.isOnPremises() && as.getIfweURL().isEmpty()) {
					LOG.warn("OnPremise: IFWE URL is empty, 3DDASH app is not displayed");
					addApp = false;
				}
				else {
					launchinfos.append(URLUtil.addSlashIfNeeded(swymUrl)).append(URLUtil.stripFirstSlash(app.getUrl()));
					if (!app.getConfig().isEmpty()) {
						configinfos.append(URLUtil.addSlashIfNeeded(swymUrl)).append(URLUtil.stripFirstSlash(app.getConfig()));
					}
				}
				LOG.debug("Standard URL : {} serviceName :{}", launchinfos, name);
			}
		}
		// Built even when addApp is false or no branch above applied, so appStandalone is always
		// present in the response.
		String standalone = URLUtil.addSlashIfNeeded(swymUrl) + "#app:" + app.getName();

		String appSecurity = null;
		try {
			// Any failure while hashing yields an empty appSecurity rather than an error, so the
			// launch info is still returned.
			appSecurity = HashUtil.widgetSecurity(app.getName(), launchinfos.toString(), "1");
		} catch (Exception e) {
			appSecurity = "";
		}
		response.put("appSecurity", appSecurity);
		response.put("launchInfos", launchinfos.toString());
		response.put("envInfos", envinfos.toString());
		response.put("addApp", addApp);
		response.put("appStandalone", standalone);
		response.put("appConfig", configinfos.toString());
		return response;
	}

	/**
	 * This method is dedicated to compute the Web Application activation url
 	 */
	private Map<String, Object> getWebAppLaunchInfos(Logger LOG, AppsServices as, Application app, String env, Map<String, Service> serviceForEnv, String swymObjectID, Affinity dictionary, String xid, boolean widget, String securityContext, Map<String, String> dynamicURL) throws UnsupportedEncodingException, FrameworkException {
		Map<String, Object> response = new HashMap<>();
		boolean addApp = false;
		String UrlPrefix = "";
		String appURL = "";
		if (app.getService().equals(Application.Service.Swym)) {
			UrlPrefix = as.getSwymURL(serviceForEnv, env);
			UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
			appURL = UrlPrefix;
			// A null prefix would fail at the isEmpty check below, since this guard covers only
			// addApp.
			addApp = (UrlPrefix != null && !UrlPrefix.isEmpty());
			// Without a swym object the app URL is the Swym base itself; with one, the decoded
			// object ID replaces the URL entirely.
			if (swymObjectID.isEmpty()) {
				if (UrlPrefix.isEmpty()) {
					LOG.warn("OnPremise: SWYM URL is empty, {} app is not displayed", app);
					addApp = false;
				}
			}
			else {
				LOG.debug("swymObjectID is not empty");
				appURL = URLDecoder.decode(swymObjectID, "UTF-8");
			}
			LOG.trace("SWYM ADDAPP : {}, {}", addApp, appURL);
		}
		else if (app.getService().equals(Application.Service.CollaborativePlatform)) {
			UrlPrefix = as.getEnoviaURL(serviceForEnv, env);
			UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
			addApp = (UrlPrefix != null && !UrlPrefix.isEmpty());
			appURL = UrlPrefix + "emxLogin.jsp";

			//Managing x-id
			if (!xid.isEmpty()) {
				appURL += "?SecurityContext="+ URLEncoder.encode(securityContext, "UTF-8") + "&";
			}
			else {
				// xid is empty we do not use it
				appURL += "?";
			}

			//Setting application name
			appURL += "appName="+app.getName();

			//Setting Object
			if (! xid.isEmpty() ) {
				appURL+= "&objectId="+xid;
			}
			//Setting tenant
			if (!as.isOnPremises()) {
				appURL += "&tenant="+env;
			}

			// Widget display discards the emxLogin URL built above and delegates to the widget
			// builder.
			if (widget) {
				return getWidgetLaunchInfos(LOG, as, app, env, serviceForEnv, swymObjectID, dictionary, xid, securityContext);
			}
		}
		else {
			if (!app.getStandalone().isEmpty()) {
				String name = new CompassServices().getServiceName(app.getSService());
				if (dynamicURL != null && dynamicURL.containsKey(name)) {
					UrlPrefix = dynamicURL.get(name);
					appURL = URLUtil.addSlashIfNeeded2(UrlPrefix);
					LOG.trace("DynURL : {}", appURL);
				}
				else {
					UrlPrefix = as.getURLForService(app.getService(), serviceForEnv, env);
					appURL = URLUtil.addSlashIfNeeded2(UrlPrefix);
					LOG.trace("Standard URL : {} serviceName :{}", appURL, name);
				}
				// addApp is tested after the slash is added, so it reflects the service prefix
				// rather than the standalone path.
				addApp = (appURL != null && !appURL.isEmpty());
				// "NONE" means the bare service root is launched with no extra path.
				if (!app.getStandalone().equals("NONE")) {
					appURL += URLUtil.stripFirstSlash(app.getStandalone());
				}
			}
			else {
				String name = new CompassServices().getServiceName(app.getSService());
				LOG.trace("Apps {} served by {} on tenant {}", app.getAppName(), name, env);
				LOG.trace("Url by services: {}, serviceName :{}", dynamicURL, name);
				if (dynamicURL != null && dynamicURL.containsKey(name)) {
					UrlPrefix = dynamicURL.get(name);
					UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
					LOG.trace("DynURL : {}", UrlPrefix);
				} else {
					UrlPrefix = as.getURLForService(app.getService(), serviceForEnv, env);
					UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
					LOG.trace("Standard URL : {} serviceName :{}", UrlPrefix, name);
				}
				addApp = (UrlPrefix != null && !UrlPrefix.isEmpty());
				appURL = UrlPrefix + URLUtil.stripFirstSlash(app.getUrl());
			}
		}
		LOG.trace("SWYM ADDAPP2 : {}, {}", addApp, appURL);
		response.put("appURL", appURL);
		response.put("addApp", addApp);
		return response;
	}

	/**
	 * Computes the launch information of an application displayed as a widget.
	 */
	private Map<String, Object> getWidgetLaunchInfos(Logger LOG, AppsServices as, Application app, String env,
			Map<String, Service> services_per_env, String swymObjectId, Affinity dict, String xid, String securityContext) throws UnsupportedEncodingException, FrameworkException {
		return getWidgetLaunchInfos(LOG, as, app, env, services_per_env, swymObjectId, dict, xid, securityContext, null, false);
	}

	public static class A2X {
		public static final String SERVICE = "3DDESIGNLINUX";
		public static final String URL = "3DDesignLinux/webapps/WAfrContainerAsWidget/container.html";
	}
	/**
	 * Computes the launch information of an application displayed as a widget.
	 */
	private Map<String, Object> getWidgetLaunchInfos(Logger LOG, AppsServices as, Application app, String env,
			Map<String, Service> services_per_env, String swymObjectId, Affinity dict, String xid, String securityContext, Map<String, String> dynamicURL, boolean netVibesCheck) throws UnsupportedEncodingException, FrameworkException {
		Map<String, Object> response = new HashMap<>();
		String UrlPrefix = "";
		String appURL = "";
		String configURL = "";
		String appStandAlone = "";
		CompassServices cs = new CompassServices();
		// a2x apps are always served by the fixed 3DDESIGNLINUX service at a fixed container path,
		// whatever their own service and URL are.
		String serviceName = app.getAppType().equals(Application.Type.a2x)?A2X.SERVICE:cs.getServiceName(app.getSService());
		String url = app.getAppType().equals(Application.Type.a2x)?A2X.URL:app.getUrl();
		LOG.trace("Apps {} served by {} on tenant {}", app.getAppName(), serviceName, env);
		LOG.trace("Url by services : {} serviceName : {}", dynamicURL, serviceName);
		if (dynamicURL != null && dynamicURL.containsKey(serviceName) ) {
			UrlPrefix = dynamicURL.get(serviceName);
			UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
			LOG.trace("DynURL : {}", UrlPrefix);
		} else {
			UrlPrefix = as.getURLForService(app.getService(), services_per_env, env);
			UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
			LOG.trace("Standard URL : {} serviceName :{}", UrlPrefix, serviceName);
		}
		// When netVibesCheck is false any app with a prefix is kept. When it is true, apps whose
		// service is "netvibes" (any case) are dropped even if they have a URL.
		Boolean addApp = (UrlPrefix != null && !UrlPrefix.isEmpty()) && ((netVibesCheck && !app.getSService().equalsIgnoreCase("netvibes")) || !netVibesCheck); // netvibes apps are left out when netVibesCheck is set
		appURL = UrlPrefix + URLUtil.stripFirstSlash(url);

		if (!app.getConfig().isEmpty()) {
			configURL = UrlPrefix + URLUtil.stripFirstSlash(app.getConfig());
		}

		// Captures the URL before object parameters are appended, so the security hash does not
		// change with the security context, object or tenant.
		String siURL = appURL;

		// Collaborative platform apps opened on an object get the security context, the object and the tenant
		if (app.getService().equals(Application.Service.CollaborativePlatform) && !xid.isEmpty()) {
			// Uses "&" when the widget URL already has a query string, so the parameters never
			// open a second "?".
			if (!appURL.contains("?"))
				appURL += "?";
			else
				appURL += "&";

			appURL += "SecurityContext=" + URLEncoder.encode(securityContext, "UTF-8");
			appURL += "&objectId=" + xid;
			appURL += "&tenant=" + env;
		}
		// When application is used in standalone mode, we need to compute another URL
		if (!app.getStandalone().isEmpty()) {
			// The standalone URL is computed with widget=false so that the web-app builder does
			// not call back into this method and recurse. Keep that argument false.
			appStandAlone = (String) getWebAppLaunchInfos(LOG, as, app, env, services_per_env, swymObjectId, dict, xid, false, securityContext, dynamicURL).get("appURL");
			// The standalone branch recomputes addApp without the netvibes filter, so a netvibes
			// app with a standalone entry is listed even when netVibesCheck is set.
			addApp = (UrlPrefix != null && !UrlPrefix.isEmpty());
		}
		else {
			// for standard application, widget URL is wrapped in the IFWE URL
			UrlPrefix = as.getURLForService(Application.Service.IFWE, services_per_env, env);
			UrlPrefix = URLUtil.addSlashIfNeeded2(UrlPrefix);
			appStandAlone = UrlPrefix + "#app:" + app.getName();
		}

		String appSecurity = null;
		try {
			// This one app is hashed with mode "0" and all others with "1". Changing either value
			// changes the appSecurity string the client receives.
			if (app.getName().equals("X3DSEAR_AP"))
				appSecurity = HashUtil.widgetSecurity(app.getName(), siURL, "0");
			else
				appSecurity = HashUtil.widgetSecurity(app.getName(), siURL, "1");
		} catch (Exception e) {
			appSecurity = "";
		}
		response.put("appSecurity", appSecurity);
		response.put("appURL", appURL);
		response.put("appConfig", configURL);
		response.put("appStandalone", appStandAlone);
		response.put("addApp", addApp);
		return response;
	}

	/**
	 * This method will handle Native Rich Client Apps
	 */
	private Map<String, Object> getNativeAppLaunchInfos(Logger LOG, Matrix mx, AppsServices as, Application app,
			Application remoteApp, String os, String xid, Affinity affinity, ComputingEnvironment env, Map<String, Service> services_per_env, boolean withRemoteSession, String context, Person person, Map<String, String> dynamicURL) throws MQLException, MatrixException {
		Map<String, Object> response = new HashMap<>();
		boolean onMobile = false;
		StringBuilder launchinfos = new StringBuilder();
		StringBuilder envinfos = new StringBuilder();
		StringBuilder slk = new StringBuilder();
		StringBuilder remoteLaunchinfos = new StringBuilder();
		StringBuilder exe = new StringBuilder();
		String url = "";
		String supportExeInfo = "";
		boolean addApp = true;

		CompassServices cs = new CompassServices();
		// With a dynamicURL map, only the map is consulted and a missing myapps entry gives null,
		// which the next step turns into "". The per-environment lookup is used only when no map
		// is passed at all.
		String myappsURL = dynamicURL != null ? dynamicURL.get(cs.getServiceName("myapps")) : URLServices.getURLForService(mx, env.getName(), cs.getServiceName("myapps"));
		if (myappsURL == null) {
			myappsURL = "";
		}
		// Makes sure exactly one slash precedes the suffix, so an empty URL becomes
		// "/resources/AppsMngt" rather than failing.
		if (!myappsURL.endsWith("/")) {
			myappsURL = myappsURL + '/';
		}
		myappsURL = myappsURL + "resources/AppsMngt";

		// Support mode swaps only the default executable (empty or 3DEXPERIENCE.exe); custom
		// executables keep their own.
		String supportMode = affinity.getAffinity("supportMode");
		if (supportMode != null && supportMode.equalsIgnoreCase("true") && (app.getExe().isEmpty() || app.getExe().equalsIgnoreCase("3DEXPERIENCE.exe")) ) {
			supportExeInfo = "V6ForSupport.exe";
		}


		if (as.isOnPremises()) {
			// The mobile check ignores case here, but later checks compare the raw os string; see
			// the filter below.
			if (os.equalsIgnoreCase("ios") || os.equalsIgnoreCase("macos") || os.equalsIgnoreCase("android")) {
				onMobile = true;
				url = as.getEnoviaURL(null, "");


			} else if (!app.getOS().equalsIgnoreCase("windows10")) {
				url = as.getEnoviaURL(null, "");
				launchinfos.append("-Url=").append(url);
				launchinfos.append(" -MyAppsURL=").append(myappsURL);
				launchinfos.append(" -tenant=").append("OnPremise");
				if (!xid.isEmpty()) {
					launchinfos.append(" -Ctx \"").append(context).append("\"");
					launchinfos.append(" --AppName=\"").append(app.getWorkbench()).append("\"");
					launchinfos.append(" -object ").append(xid);
					launchinfos.append(" -e CATUNILoadFromWebCmdHdr Open");
				} else {
					launchinfos.append(" -Prfctx ");
					if (app.getWorkbench().isEmpty()) {
						launchinfos.append(" --AppName=\"").append(app.getName()).append("\"");
					} else {
						launchinfos.append(" -workbench \"").append(app.getWorkbench()).append("\"");
					}
					launchinfos.append(" -monoapp ");
				}
				launchinfos.append(" -username=").append(person.getLogin(mx));
				slk.append("-Url=").append(url);
				String wb = app.getWorkbench();
				if (!wb.isEmpty()) {
					slk.append(" -workbench ").append(wb);
				} else {
					slk.append(" --AppName=\"").append(app.getName()).append("\"");
				}
				slk.append(" -MyAppsURL=").append(myappsURL);
				slk.append(" -tenant=").append("OnPremise");
				slk.append(" -monoapp ");
			}
		} else {
			url = as.getEnoviaURL(services_per_env, env.getName());
			// Only logs; an empty URL still goes into the launch arguments as "-Url=".
			if (url.isEmpty()) LoggerFactory.getLogger(AppsResource.class).warn("Service CollaborativeStorage for env {} cannot be found", env);
			if (os.equalsIgnoreCase("ios") || os.equalsIgnoreCase("macos") || os.equalsIgnoreCase("android")) {
				onMobile = true;

			} else if (app.getOS().equalsIgnoreCase("windows10")) {

			} else {
				launchinfos.append("-Url=").append(url);
				if (!xid.isEmpty()) {
					launchinfos.append(" -Ctx \"").append(context).append("\"");
					if(app.getWorkbench().isEmpty()) {
						launchinfos.append(" --AppName=\"").append(app.getName()).append("\"");
					}
					else {
						launchinfos.append(" --AppName=\"").append(app.getWorkbench()).append("\"");
					}
					launchinfos.append(" -object ").append(xid);
					launchinfos.append(" -e CATUNILoadFromWebCmdHdr Open");
				} else {
					launchinfos.append(" -Prfctx ");
					if (app.getWorkbench().isEmpty()) {
						launchinfos.append(" --AppName=\"").append(app.getName()).append("\"");
					} else {
						launchinfos.append(" -workbench \"").append(app.getWorkbench()).append("\"");
					}
				}

				launchinfos.append(" -MyAppsURL=").append(myappsURL);
				launchinfos.append(" -tenant=").append(env);
				launchinfos.append(" -username=").append(person.getLogin(mx));
				launchinfos.append(" -monoapp ");

				slk.append("-Url=").append(url);
				String wb = app.getWorkbench();
				if (!wb.isEmpty()) {
					slk.append(" -workbench ").append(wb);
				} else {
					slk.append(" --AppName=\"").append(app.getName()).append("\"");
				}
				slk.append(" -MyAppsURL=").append(myappsURL);
				slk.append(" -tenant=").append(env);
				slk.append(" -monoapp ");

				// This map is always empty, so envinfos stays "" and the trim below does nothing.
				Map<String, String> envInfos = new HashMap<>();
				String separator = "|";
				for (Map.Entry<String, String> entry : envInfos.entrySet()) {
					envinfos.append(entry.getKey()).append("=");
					envinfos.append(entry.getValue());
					envinfos.append(separator);
				}
				// Drops the trailing separator, e.g. "a=1|b=2|" becomes "a=1|b=2".
				if (envinfos.lastIndexOf(separator) > 0) {
					envinfos.setLength(envinfos.lastIndexOf(separator));
				}
				// Remote sessions wrap the desktop arguments already built, so this step must stay
				// after launchinfos is complete.
				if (withRemoteSession) {
					if (app.getExe().isEmpty() || app.getExe().equalsIgnoreCase("3dexperience.exe")) {
						String sessionManageURL = "";
						String keyAutoSet = env.getName() + "_RemoteApps";
						// An environment-specific RemoteApps service takes precedence over the URL
						// cached in affinities.
						if (services_per_env.containsKey(keyAutoSet)) {
							sessionManageURL = services_per_env.get(keyAutoSet).getUrl();
						} else {
							sessionManageURL = affinity.getAffinity("session_url");
							if (sessionManageURL == null || sessionManageURL.isEmpty()) {
								// derived from the collaborative platform URL and kept in the user's affinities
								sessionManageURL = URLUtil.enoviaToSessionManager(url);
								// Persists the derived URL so later launches read it from the
								// affinity instead of deriving it again.
								AffinityUtil.setAffinity(mx, BusinessObjectFactory.getInstance().getPerson(mx.getUser()), "session_url", sessionManageURL);
							}

						}

						// The remote executable comes from remoteApp, which must be non-null when
						// withRemoteSession is set.
						exe.append(remoteApp.getExe()).append(".exe");
						remoteLaunchinfos.append("-SessionManagerURL ");
						remoteLaunchinfos.append(sessionManageURL);
						remoteLaunchinfos.append(" -LaunchInfos ");
						remoteLaunchinfos.append(app.getExe());
						remoteLaunchinfos.append(" ");
						remoteLaunchinfos.append(launchinfos.toString());
					}
				}
			}
		}
		// Reached by a mac or mobile client as well as by an unrecognised os; for an unrecognised
		// os only apps with an empty OS stay listed. The os comparisons here are case-sensitive,
		// unlike the ones above, so "Windows10" or "Linux" land in this branch.
		if (!onMobile && !os.equalsIgnoreCase("android") && !os.equals("windows10") && !os.equals("windows") && !os.equals("linux")) {
			if (!app.getOS().isEmpty()) {
				addApp = false;
			}
		} else if ((onMobile && app.getOS().equalsIgnoreCase("ios")) || (os.equalsIgnoreCase("android") && app.getOS().equalsIgnoreCase("android")) || (os.equals("windows10") && app.getOS().equalsIgnoreCase("windows10"))) {
			launchinfos.append("threedshare://?-Url=").append(url);
			String passportURL = "";
			String passportURLKey = env.getName() + "_3DPASSPORT";
			if (services_per_env.containsKey(passportURLKey)) {
				passportURL = services_per_env.get(passportURLKey).getUrl();
			}
			// Falls back to the environment property when the service map has no passport entry.
			// On failure the URL stays "" and the launch is still built.
			if (passportURL.equals("")) {
				try {
					passportURL = PropertyUtil.getEnvironmentProperty(mx.getContext(), "PASSPORT_URL");
				} catch (MatrixException e) {
					LOG.error("MatrixException: {}", e.getMessages());
				}
			}
			launchinfos.append("&-passportURL=").append(passportURL);
			if (!xid.isEmpty()) {
				launchinfos.append("&--AppName=\"").append(app.getWorkbench()).append("\"");
				launchinfos.append("&-object=").append(xid);
				launchinfos.append("&-Ctx&\"").append(context).append("\"");
			} else {
				launchinfos.append("&-workbench&\"").append(app.getWorkbench()).append("\"");
				launchinfos.append("&-Prfctx");
			}
			launchinfos.append("&-backURL=").append(as.getIfweURL());

			// Tenant and MyApps arguments are added only for a named environment.
			if(!env.getName().isEmpty()){
				launchinfos.append("&-tenant=").append(env);
				launchinfos.append("&-MyAppsURL=").append(myappsURL);
			}
			addApp = true;
		} else if (os.equalsIgnoreCase("macos")) {
			addApp = true;
		} else if (onMobile) {
			addApp = false;
		}

		response.put("addApp", addApp);
		response.put("launchInfos", launchinfos.toString());
		response.put("envInfos", envinfos.toString());
		response.put("supportExe", supportExeInfo);
		response.put("shortcutLaunchInfos", slk.toString());
		response.put("remoteExe", exe.toString());
		response.put("remoteLaunchInfos", remoteLaunchinfos.toString());
		return response;
	}

}
