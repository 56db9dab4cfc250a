package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.collections.UserApplications;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.ApplicationComparator;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.NativeAppsServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.business.BusinessExperienceServices;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.PODUtil;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.config.CompassConfig;
import com.lanvebex.i3dx.config.PowerByV5Config;
import com.lanvebex.i3dx.rest.appservices.api.APIUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.CatEnv;
import com.lanvebex.i3dx.rest.appsmngttypes.CatEnvDetails;
import com.lanvebex.i3dx.rest.appsmngttypes.CatEnvPreferences;
import com.lanvebex.i3dx.rest.appsmngttypes.Compass;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassApp;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassAppLicenses;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassAppPlatform;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassAppRemoteit;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassFavoriteApps;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassPreferences;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassSection;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassSuggestions;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassWrapper;
import com.lanvebex.i3dx.rest.appsmngttypes.Config;
import com.lanvebex.i3dx.rest.appsmngttypes.PowerBy;
import com.lanvebex.i3dx.rest.appsmngttypes.PowerByItem;
import com.lanvebex.i3dx.rest.appsmngttypes.Quadrant;
import com.lanvebex.i3dx.rest.appsmngttypes.Scripts;
import com.lanvebex.i3dx.rest.appsmngttypes.URLperTenant;
import com.lanvebex.i3dx.rest.appsmngttypes.WidgetApp;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/apps")
public class AppsResource extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(AppsResource.class);
	private final PackagingServices	packagingServices	= new PackagingServices();

	/**
	 * Builds the compass of the authenticated user: preferences, favorites, platforms configuration,
	 * roles, applications per quadrant and services.
	 */
	@GET
	@Path("/compass")
	@Produces({"application/ds-json", "application/json", "application/xml"})
	public Response getCompass(
		@Context HttpServletRequest request,
		@DefaultValue("") @QueryParam("envid") String envid,
		@DefaultValue("") @QueryParam("objid") String objid,
		@DefaultValue("") @QueryParam("objtype") String objtype,
		@DefaultValue("") @QueryParam("contextid") String contextid,
		@DefaultValue("") @QueryParam("webonly") String webonly,
		@DefaultValue("") @QueryParam("os") String os,
		@DefaultValue("") @QueryParam("id") String compassId,
		@DefaultValue("") @QueryParam("processes") String processes,
		@DefaultValue("") @QueryParam("platformId") String platformId) throws MatrixException, IOException
	{
		long startTimer = System.nanoTime();
		// Logging
		String userId = "dummy";
		PCS timing   = new PCS("get-apps-compass");
		PCS timingCS = new PCS("get-apps-compass-cached");

		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());

		// MQL Class
		com.lanvebex.i3dx.appsmodel.matrix.Matrix mql = new com.lanvebex.i3dx.appsmodel.matrix.Matrix();

		try (matrix.db.Context ctx = getAuthenticatedContext(request, false))
		{
			mql = new com.lanvebex.i3dx.appsmodel.matrix.Matrix(ctx);
			timing.lap("authenticate");
			// Display information about the request
			if (logger.isInfoEnabled())
				logger.info(RestUtil.dump(request, mql));
			mql.beginTransactionReadWrite();
			timing.lap("transaction");
			Person actor = BusinessObjectFactory.getInstance().getPerson(mql.getUser());
			userId = actor.getName();
			timing.comment("Compass for user " + actor.getName());
			Affinity affinity = AffinityUtil.fetch(mql, actor);
			timing.lap("affinities");

			Compass compass = new Compass();
			compass.setCode(0);
			// Set Preferences
			JsonObject prefJson = getJSONPreference(affinity);
			CompassPreferences compassPreferences = new CompassPreferences();
			if(prefJson.containsKey("viewStyle"))
				compassPreferences.setViewStyle(prefJson.getString("viewStyle"));
			if(prefJson.containsKey("forceSelectTenant"))
				compassPreferences.setForceSelectTenant(prefJson.getString("forceSelectTenant"));
			compass.setPreferences(compassPreferences);
			// Check if Compass hadn't Changed
			if (!PersonServices.compassChanged(mql, affinity, compassId) && processes.isEmpty())
			{
				compass.setId(compassId);
				logger.debug("Compass ID has not changed for user {}", actor);
				mql.abort();
				timingCS.lap("get-apps-compass-no-change").log();
				return RestResponse.success(compass, request, timing, RestUtil.noCache()).build();
			}

			logger.debug("Compass ID has changed for user {}", actor);
			compass.setContentInstallation(false);

			timing.lap("changed");
			mql.fetch(actor);
			timing.lap("user");
			CompassServices compassServices = new CompassServices();
			CompassServices.XCompany xComp = compassServices.getXCompPlatform(mql, actor);
			Map<String, Set<String>> platformsByRole = xComp.getPlatformsByRole();
			Map<String, Set<String>> liscensedPlatforms = xComp.getLiscensedPlatforms();
			logger.trace("CMP1 platformsByRole - init : {}", platformsByRole);
			timing.lap("getXCompPlatform");
			// Compute closed section
			JsonObject sectionState = getJSONSectionState(affinity);
			boolean isVPC = EnvPropertyUtil.isVPC(mql);
			boolean isCloud = EnvPropertyUtil.isCloud(mql.getContext());
			Set<String> grantedA2xAppsIds = new HashSet<>();
			Map<String, CompassApp> nativeApps = new HashMap<>();
			com.lanvebex.i3dx.appsservices.AppsServices appsServices = new com.lanvebex.i3dx.appsservices.AppsServices(request, mql);
			timing.lap("appsServices");
			compass.setCloud(!appsServices.isOnPremises());
			// Create Section Suggestions
			CompassSuggestions suggestions = new CompassSuggestions();
			suggestions.setTitle(catalog.getMessage("compass.suggestions.title"));
			suggestions.setClosed(isSectionClosed(sectionState, "suggestions", true));
			compass.setSuggestions(suggestions);
			// Update last object accessed
			String swymId = "";

			// Do this only if the objid has been set
			if (!objid.isEmpty())
			{

				Map<String, String> lastObject = new HashMap<>();
				lastObject.put("ctx", contextid);
				lastObject.put("id", objid);
				lastObject.put("env", envid);
				// If context = swym, the id is the swym id and not the object id
				if (contextid.equalsIgnoreCase("Swym"))
				{
					swymId = objid;
					objid = "";
				}
				else
				{
					// If environment if not set - you cannot build the link
					if (!appsServices.isOnPremises() && envid.isEmpty())
					{
						logger.error("compass called with envid NULL while object id is {}", objid);
						return RestResponse.abortSevere(mql, catalog);
					}
				}

				// update the last list
				AffinityUtil.pushLastObjectList(mql, actor, lastObject);
			}

			timing.lap("object");
			String ifweUrl = appsServices.getIfweURL();
			String myappsIconUrl = appsServices.getMyappsIconURL();
			timing.lap("urls");

			// Read favorite
			String affinity_favorite = "";
			if (!platformId.trim().isEmpty())
			{
				affinity_favorite = affinity.getAffinity2("favorite_apps_" + platformId.trim().toUpperCase());
				if (affinity_favorite == null)
				{
					affinity_favorite = affinity.getAffinity("favorite_apps");
				}
			}
			else
			{
				affinity_favorite = affinity.getAffinity("favorite_apps");
			}

			CompassFavoriteApps compassFavoriteApps = new CompassFavoriteApps();
			compassFavoriteApps.setTitle(catalog.getMessage("compass.favorite.title"));
			compassFavoriteApps.setClosed(isSectionClosed(sectionState, "favorite", true));
			compassFavoriteApps.setNoapps(catalog.getMessage("compass.favorite.noapps"));
			if (affinity_favorite != null)
				compassFavoriteApps.setApps(affinity_favorite.replaceAll(";", ","));
			else
				compassFavoriteApps.setApps("");

			compass.setFavorite(compassFavoriteApps);

			compass.setInstall(EnvPropertyUtil.getOnlineInstallURL(mql.getContext()));
			compass.setBuild(PODUtil.getBuildTransactionID());
			compass.setClusterId(EnvPropertyUtil.getClusterID(mql.getContext()));

			timing.lap("favorite");
			// Preferred Install at root level
			final String installationType = affinity.getAffinity("preferred_Install");
			timing.lap("preferred-install");

			List<String> affinitiesList = new ArrayList<>();
			affinitiesList.add("CEnv User Role");
			affinitiesList.add("CEnv User State");
			affinitiesList.add("CEnv User Visibility");
			affinitiesList.add("User Casual");
			affinitiesList.add("User CatEnv");
			affinitiesList.add("User Content Installation");

			List<String> attributesList = new ArrayList<>();
			attributesList.add("Environment Name");
			attributesList.add("Environment Type");
			attributesList.add("Linked Environment");
			attributesList.add("RoleRequest");
			attributesList.add("SelfExperience");
			attributesList.add("SelfExperienceApproval");
			attributesList.add("Launcher Url");
			attributesList.add("Environment Public");
			attributesList.add("Environment Geo");
			attributesList.add("Environment Content Installation");
			attributesList.add("Environment Lock Installation");
			attributesList.add("Environment Lock Installation Update");
			attributesList.add("Environment Lock Uninstallation");
			attributesList.add("CATENV_LIST");
			attributesList.add("CATENV_LINUX_LIST");
			attributesList.add("NATIVE_APPS_SCRIPTS");

			List<HasMembers> relations = PersonUtil.getHasMembersRelations(mql, actor, affinitiesList, attributesList);
			timing.lap("has-members-relations");

			// Keep only the requested platform and its linked environments
			if (!platformId.isEmpty())
			{
				Optional<HasMembers> firstRelation = relations.stream().filter(r -> platformId.equalsIgnoreCase(r.getComputingEnvironment().getName())).findFirst();
				if (firstRelation.isPresent())
				{
					relations = relations.stream().filter(r -> {
						String currentEnvName = r.getComputingEnvironment().getName();
						HasMembers firstRel = firstRelation.get();
						return firstRel.getComputingEnvironment().getName().equalsIgnoreCase(currentEnvName) || firstRel.getComputingEnvironment().getLinkedEnvironment().equalsIgnoreCase(currentEnvName);
					}).collect(Collectors.toList());
				}
			}

			// Extract environment
			Set<String> environmentNames = new HashSet<>();
			for (HasMembers relation : relations)
			{
				environmentNames.add(relation.getComputingEnvironment().getName());
			}
			AvailabilityEnvironments availabilityEnvironments = AvailabilityServices.availabilityDSLS(mql, environmentNames);
			timing.lap("availability-dsls");

			Map<String, ComputingEnvironment> grantedEnvironments = new HashMap<>();
			Map<String, ComputingEnvironment> managedPlatforms = new HashMap<>();
			Map<String, ComputingEnvironment> grantedPlatforms = new HashMap<>();
			// Granted environments that are not platforms
			Map<String, ComputingEnvironment> grantedOtherEnvironments = new HashMap<>();
			String linkedEnvironment = "";

			Config config = new Config();
			if (EnvPropertyUtil.getProperty(ctx, "REGISTRY_URL").isEmpty())
			{
				config.setRegistryUrl(URLUtil.addSlashIfNeeded(EnvPropertyUtil.getProperty(ctx, "MYAPPS_URL")) + "resources/AppsMngtRegistry/");
			}
			else
			{
				config.setRegistryUrl(EnvPropertyUtil.getProperty(ctx, "REGISTRY_URL"));
			}
			compass.setConfig(config);
			compass.setLockInstallation(true);
			compass.setLockInstallationUpdate(true);
			compass.setLockUninstallation(true);
			compass.setRequestRole(false);
			for (HasMembers relation : relations)
			{
				ComputingEnvironment computingEnvironment = relation.getComputingEnvironment();
				if (relation.isActive() && relation.isGranted())
				{
					if (computingEnvironment.isPlatform())
					{
						// Check expiration platform
						Map<License, Availability> listByProduct = availabilityEnvironments.get(computingEnvironment.getName()).get();

						boolean notFoundPlatform = true;
						for (Map.Entry<License, Availability> license : listByProduct.entrySet())
						{
							License productLicense = license.getKey();
							Availability productCount = license.getValue();

							if (ProductUtil.platformLicenseSetFirstManager().contains(productLicense.getTrigram()))
							{
								if (productCount.getTotal() > 0)
								{
									notFoundPlatform = false;
								}
							}

							if (!notFoundPlatform)
								break;
						}

						if (notFoundPlatform)
						{
							// License has expired for this entitlement
							logger.info("Could not find any main license for platform {}, consider platform as expired", computingEnvironment);
							continue;
						}
					}

					// Find admin
					if (relation.isAdmin())
					{
						managedPlatforms.put(computingEnvironment.getName(), computingEnvironment);
					}

					grantedEnvironments.put(computingEnvironment.getName(), computingEnvironment);

					if (computingEnvironment.isPlatform())
					{
						logger.trace("------++++++grantedPlatforms add  : {} ", grantedPlatforms);
						if (!compass.isContentInstallation())
						{
							if (computingEnvironment.isContentInstallation())
							{
								compass.setContentInstallation(computingEnvironment.isContentInstallation());
							}
							else if (relation.isContentInstallation())
							{
								compass.setContentInstallation(relation.isContentInstallation());
							}
						}

						if (compass.isLockInstallation() && !computingEnvironment.isLockInstallation())
						{
							compass.setLockInstallation(false);
						}

						if (compass.isLockInstallationUpdate() && !computingEnvironment.isLockInstallationUpdate())
						{
							compass.setLockInstallationUpdate(false);
						}

						if (compass.isLockUninstallation() && !computingEnvironment.isLockUninstallation())
						{
							compass.setLockUninstallation(false);
						}

						if (!compass.isRequestRole() && computingEnvironment.isRoleRequest())
						{
							compass.setRequestRole(true);
						}

						grantedPlatforms.put(computingEnvironment.getName(), computingEnvironment);

						// Default launcher url
						String defaultLauncherUrl = FactoryRepository.getInstance().getFeatureRepository(mql).getDefaultLauncherUrlHttp();
						if (!defaultLauncherUrl.isEmpty())
						{
							URLperTenant urlpt = new URLperTenant();
							urlpt.setId(computingEnvironment.getName());
							urlpt.setUrl(defaultLauncherUrl);
							config.getLauncherUrl().add(urlpt);
							compass.setConfig(config);
						}

						// Launcher url
						if (appsServices.isOnPremises() && !computingEnvironment.getLauncherUrl().isEmpty())
						{
							logger.debug("Launcher URL = {}", computingEnvironment.getLauncherUrl());
							URLperTenant urlpt = new URLperTenant();
							urlpt.setId(computingEnvironment.getName());
							urlpt.setUrl(computingEnvironment.getLauncherUrl());
							config.getLauncherUrl().add(urlpt);
							compass.setConfig(config);
							logger.debug("Set launcher url configuration for platform {}", computingEnvironment.getName());
						}

						// CATENV
						String uCatEnvList = os.equalsIgnoreCase("linux") ? relation.getCatEnvLinux() : relation.getCatEnv();
						if (uCatEnvList.isEmpty())
						{
							uCatEnvList = os.equalsIgnoreCase("linux") ? computingEnvironment.getCatEnvLinuxList() : computingEnvironment.getCatEnvList();
							logger.debug("User catEnv List is not set, then cat Env List retrieved from computing environment: {}", uCatEnvList);
						}
						if (!uCatEnvList.trim().isEmpty())
						{
							String[] catEnvArr = uCatEnvList.split(";");
							Pattern p = Pattern.compile("^(?<direnv>.+)((/|\\\\)(?<env>[^/\\\\]+))$");
							for (int envIndex = 0; envIndex < catEnvArr.length; envIndex++)
							{
								logger.debug("catEnv = {}", catEnvArr[envIndex]);
								String catEnvName = "";
								String trimStr = "";
								// parsing configuration template, ex: [NAME] C:\path\env
								if (catEnvArr[envIndex].contains("]"))
								{
									String trimmedEntry = catEnvArr[envIndex].trim();
									catEnvName = trimmedEntry.substring(1, trimmedEntry.indexOf(']'));
									trimStr = trimmedEntry.substring(trimmedEntry.indexOf(']') + 1);
								}
								else
								{
									trimStr = catEnvArr[envIndex].trim();
								}
								Matcher matcher = p.matcher(trimStr);
								if (matcher.matches())
								{
									// No configuration template
									if (catEnvName.isEmpty())
									{
										catEnvName = matcher.group("env");
									}
									// check CatEnv list for the tenant
									boolean canCreate = true;
									for (int tenantIndex = 0; tenantIndex < config.getCatEnv().size(); tenantIndex++)
									{
										String tenantId = config.getCatEnv().get(tenantIndex).getPlatformId();
										if (computingEnvironment.getName().equalsIgnoreCase(tenantId))
										{
											logger.debug("CatEnv found for the tenant : {}", computingEnvironment.getName());
											canCreate = false;
											// add 1 catEnvDetails
											CatEnvDetails catEnvDtl = new CatEnvDetails();
											catEnvDtl.setEnv(matcher.group("env"));
											logger.debug("-env={}", catEnvDtl.getEnv());
											catEnvDtl.setDirenv(matcher.group("direnv"));
											logger.debug("-dirEnv={}", catEnvDtl.getDirenv());
											catEnvDtl.setName(catEnvName);
											logger.debug("-name={}", catEnvName);
											if (!catEnvDtl.getEnv().isEmpty() && !catEnvDtl.getDirenv().isEmpty() && !catEnvDtl.getName().isEmpty())
											{
												config.getCatEnv().get(tenantIndex).getCatEnvDetails().add(catEnvDtl);
											}
										}
									}
									// create a CatEnv for the tenant
									if (canCreate)
									{
										logger.debug("Create CatEnv DTO for the tenant : {}", computingEnvironment.getName());
										CatEnv catEnv = new CatEnv();
										catEnv.setPlatformId(computingEnvironment.getName());
										CatEnvDetails catEnvDetails = new CatEnvDetails();
										catEnvDetails.setEnv(matcher.group("env"));
										logger.debug("-env={}", catEnvDetails.getEnv());
										catEnvDetails.setDirenv(matcher.group("direnv"));
										logger.debug("-dirEnv={}", catEnvDetails.getDirenv());
										catEnvDetails.setName(catEnvName);
										logger.debug("-name={}", catEnvName);
										if (!catEnvDetails.getEnv().isEmpty() && !catEnvDetails.getDirenv().isEmpty() && !catEnvDetails.getName().isEmpty())
										{
											catEnv.getCatEnvDetails().add(catEnvDetails);
											config.getCatEnv().add(catEnv);
										}
									}
								}
							}
							compass.setConfig(config);
							logger.debug("Set configuration for platform {}", computingEnvironment.getName());
						}

						// Native Apps Scripts
						if (null != computingEnvironment.getNativeAppsScripts() && !computingEnvironment.getNativeAppsScripts().trim().isEmpty())
						{
							JsonObject scripts = NativeAppsServices.serializeJsonString(computingEnvironment.getNativeAppsScripts());
							Scripts myscripts = new Scripts();
							myscripts.setId(computingEnvironment.getName());

							boolean canSet = false;
							if (os.equalsIgnoreCase("linux"))
							{
								if (scripts.containsKey((NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH_LINUX.name())) && !scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH_LINUX.name())).trim().isEmpty())
								{
									myscripts.setBeforeLaunch(scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH_LINUX.name())));
									canSet = true;
								}
								if (scripts.containsKey((NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION_LINUX.name())) && !scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION_LINUX.name())).trim().isEmpty())
								{
									myscripts.setBeforeInstallation(scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION_LINUX.name())));
									canSet = true;
								}
								if (scripts.containsKey((NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION_LINUX.name())) && !scripts.getString((NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION_LINUX.name())).trim().isEmpty())
								{
									myscripts.setAfterInstallation(scripts.getString((NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION_LINUX.name())));
									canSet = true;
								}
							}
							else if (os.contains("windows"))
							{
								if (scripts.containsKey((NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH.name())) && !scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH.name())).trim().isEmpty())
								{
									myscripts.setBeforeLaunch(scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH.name())));
									canSet = true;
								}
								if (scripts.containsKey((NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION.name())) && !scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION.name())).trim().isEmpty())
								{
									myscripts.setBeforeInstallation(scripts.getString((NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION.name())));
									canSet = true;
								}
								if (scripts.containsKey((NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION.name())) && !scripts.getString((NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION.name())).trim().isEmpty())
								{
									myscripts.setAfterInstallation(scripts.getString((NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION.name())));
									canSet = true;
								}
							}
							if (canSet)
							{
								config.getScripts().add(myscripts);
								compass.setConfig(config);
								logger.debug("Set native apps scripts for platform {}", computingEnvironment.getName());
							}
						}
						continue;
					}
					grantedOtherEnvironments.put(computingEnvironment.getName(), computingEnvironment);
				}
			}

			// affinities catEnv Preferences
			String catEnvPref = affinity.getAffinity("catEnvPreferences");

			if (null != catEnvPref && !catEnvPref.trim().isEmpty())
			{
				JsonReader jsonReader = Json.createReader(new StringReader(catEnvPref));
				logger.debug("Try to parse affinity: {}", catEnvPref);
				JsonObject serializeCatEnv = jsonReader.readObject();
				serializeCatEnv.keySet().forEach(appid -> {
					CatEnvPreferences catEnvPreferences = new CatEnvPreferences();
					String tenantId = serializeCatEnv.getJsonObject(appid).entrySet().iterator().next().getKey();
					String catEnvName = serializeCatEnv.getJsonObject(appid).entrySet().iterator().next().getValue().toString().trim();
					catEnvName = catEnvName.substring(1, catEnvName.length() - 1);
					catEnvPreferences.setAppId(appid);
					catEnvPreferences.setPlatformId(tenantId);
					catEnvPreferences.setCatEnvName(catEnvName);
					boolean canAdd = false;
					// check if the catEnv is available in the granted CatEnv
					for (CatEnv catEnvObj : config.getCatEnv())
					{
						if (catEnvObj.getPlatformId().equalsIgnoreCase(tenantId))
						{
							for (CatEnvDetails catDtl : catEnvObj.getCatEnvDetails())
							{
								if (catDtl.getName().equalsIgnoreCase(catEnvName))
									canAdd = true;
							}
						}
					}
					logger.debug("setCatEnvPreferences for app with id {}, with confName {} and on the platform {} : {}", appid, catEnvName, tenantId, canAdd);
					if (null != catEnvPreferences.getAppId() && !catEnvPreferences.getAppId().isEmpty() && null != catEnvPreferences.getPlatformId() && !catEnvPreferences.getPlatformId().isEmpty() && null != catEnvPreferences.getCatEnvName() && !catEnvPreferences.getCatEnvName().isEmpty() && canAdd)
					{
						config.getCatEnvPreferences().add(catEnvPreferences);
					}
					else
					{
						logger.debug("setCatEnvPreferences Does not meet the conditon : app id, {} platform, {} conf, {} ", appid, tenantId, catEnvName);
					}
				});
			}
			logger.debug("{} preference has been added", config.getCatEnvPreferences().size());
			config.getCatEnvPreferences().forEach(p -> {
				logger.debug("CatEnvPref added : app id, {} platform, {} conf, {}", p.getAppId(), p.getPlatformId(), p.getCatEnvName());
			});

			logger.trace("CMP1 grantedPlatforms 1 : {}, managedPlateform : {}", grantedPlatforms, managedPlatforms);

			timing.lap("expired-environments");
			List<Application> applicationList = AppsServices.getFilteredApplicationsCached(mql, appsServices.isOnPremises(), false, ifweUrl, os, !managedPlatforms.isEmpty());

			if (isVPC)
			{
				Set<String> importantApp = new HashSet<>();
				importantApp.add("NETFEOP_AP");
				importantApp.add("NETMIOP_AP");
				List<Application> impApp = ApplicationUtil.fetchMultiple(mql, importantApp);
				// place these apps in the east quadrant
				for (Application a : impApp)
				{
					a.setQuadrant(Application.Quadrant.East);
				}
				applicationList.addAll(impApp);

			}

			Map<String, Application> allApps = ApplicationUtil.toMap(applicationList);
			timing.lap("applications");

			Map<String, Product> products = packagingServices.prerequisite(mql, grantedPlatforms.values());
			ProductServices.hydrateNLSTitles(products.values(), request.getLocale());
			timing.lap("prerequesite");

			Set<String> procList = null;
			if (!isCloud && processes != null)
			{
				procList = Util.csvToSet(processes);
			}

			UserApplications userApplications = PersonUtil.getApplications(mql, actor.getName(), grantedEnvironments.keySet(), procList, products, platformsByRole, liscensedPlatforms, grantedA2xAppsIds);

			logger.debug("grantedA2xAppsIds: {}", grantedA2xAppsIds);
			Map<String, Application> AllAppsNameSet = applicationList.stream().collect(Collectors.toMap(BusinessObject::getName, app -> app, (existing, replacement) -> replacement));
			Map<String, Set<Application>> NGA = products.entrySet().stream().map(e -> {
				Product p = e.getValue();

				Set<Application> appsInProduct = toApps(AllAppsNameSet, p.getDerivative());
				return new AbstractMap.SimpleEntry<>(p.getName(), appsInProduct);
			}).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (o1, o2) -> o2));

			logger.trace("CMP1 - NGA : {} ", NGA);
			timing.lap("user-applications");

			// get Custom Apps
			for (Map.Entry<String, ComputingEnvironment> entry : grantedPlatforms.entrySet())
			{
				ComputingEnvironment env = entry.getValue();
				final List<String> CustomTypeAttributes = new ArrayList<>();
				CustomTypeAttributes.add("App Brand");
				CustomTypeAttributes.add("App Config");
				CustomTypeAttributes.add("App Deployment");
				CustomTypeAttributes.add("App Display Name");
				CustomTypeAttributes.add("App Error");
				CustomTypeAttributes.add("App Exe");
				CustomTypeAttributes.add("App Icon");
				CustomTypeAttributes.add("App Installation");
				CustomTypeAttributes.add("App Launcher");
				CustomTypeAttributes.add("App Name");
				CustomTypeAttributes.add("App Supported OS");
				CustomTypeAttributes.add("App Quadrant");
				CustomTypeAttributes.add("App Section");
				CustomTypeAttributes.add("App Service");
				CustomTypeAttributes.add("App Source");
				CustomTypeAttributes.add("App State");
				CustomTypeAttributes.add("App Tags");
				CustomTypeAttributes.add("App Type");
				CustomTypeAttributes.add("App URL");
				CustomTypeAttributes.add("App Workbench");
				List<AuthorizedAppOn> customAppRels = ComputingEnvironmentUtil.getPublicActiveCustomApps(mql, env, CustomTypeAttributes);
				for (AuthorizedAppOn customAppRel : customAppRels)
				{
					userApplications.add(customAppRel.getApplication().getName(), env.getName(), "CUSTOM_APP_PUBLIC");

					if (!platformsByRole.containsKey(customAppRel.getApplication().getName()))
					{
						platformsByRole.put(customAppRel.getApplication().getName(), new HashSet<>());
					}
					platformsByRole.get(customAppRel.getApplication().getName()).add(env.getName());
				}
			}
			timing.lap("custom-apps");
			// get Custom Roles
			Map<String, Map<String, Role>> customRoles = new HashMap<>();
			logger.trace("------++++++grantedPlatforms : {} ", grantedPlatforms);
			for (ComputingEnvironment platform : grantedPlatforms.values())
			{

				Map<String, Role> roles = new HashMap<>();
				logger.trace("------++++++platform : {} ", platform);
				customRoles.put(platform.getName(), roles);

				logger.trace("------++++++customRoles-- : {} ", customRoles);
				final List<String> CustomTypeAttributes = new ArrayList<>();
				CustomTypeAttributes.add("Role Apps");
				CustomTypeAttributes.add("Role Description");
				CustomTypeAttributes.add("Role Display Name");
				CustomTypeAttributes.add("Role Icon");
				CustomTypeAttributes.add("Role Icon Disabled");
				CustomTypeAttributes.add("Role Name");

				List<AuthorizedRoleOn> relations2 = ComputingEnvironmentUtil.getAuthorizedRoleOnRelations(mql, platform, null, CustomTypeAttributes);

				logger.trace("------++++++relations-- : {} ", relations2);
				for (AuthorizedRoleOn authorizedRoleOn : relations2)
				{
					logger.trace("------++++++relation-- : {} ", authorizedRoleOn);
					roles.put(authorizedRoleOn.getRole().getName(), authorizedRoleOn.getRole());
					logger.trace("------++++++rolesnn-- : {} ", roles);
					// register the platform for each app of the role
					String[] appToAdd = authorizedRoleOn.getRole().getRoleApps().split(",");

					for (String currentApp : appToAdd)
					{
						if (!platformsByRole.containsKey(currentApp))
						{
							platformsByRole.put(currentApp, new HashSet<>());
						}
						platformsByRole.get(currentApp).add(platform.getName());
					}
				}

			}
			timing.lap("custom-roles");
			logger.trace("CMP1 platformsByRole - apps : {}", platformsByRole);
			Set<String> envToProcess = new HashSet<>();
			envToProcess.addAll(userApplications.getEnvironments());
			envToProcess.addAll(grantedPlatforms.keySet());
			timing.lap("extract");

			// get rule on services
			Set<String> attributes = new HashSet<>();
			attributes.add("Service CEnv");
			attributes.add("Service Name");
			attributes.add("Service URL");
			attributes.add("Service Version");
			attributes.add("Service Credentials");
			Map<String, Service> srvcs = ServiceUtil.toMap(ServiceUtil.fetchServices(mql, envToProcess, attributes));
			if (logger.isDebugEnabled())
			{
				logger.debug("Fetched services   test   [{}]", Util.dump(srvcs.keySet()));
			}
			timing.lap("services");
			Set<Application> installedLMA = new HashSet<>();

			Set<String> allInstalledApplications = userApplications.getApplications();
			for (Map.Entry<String, HashSet<String>> entry : userApplications.getEnvironmentsProducts().entrySet())
			{
				String key = entry.getKey();
				HashSet<String> value = entry.getValue();
				Map<String, Role> roles = customRoles.get(key);

				logger.trace("------++++++customRoles 00 : {} ", customRoles);
				logger.trace("------++++++roles 00 : {} ", roles);

				if (roles == null || roles.isEmpty())
				{
					continue;
				}
				// Add the apps of the custom roles of each env.
				for (String roleName : value)
				{
					if (roleName.equals("CUSTOM_APP_PUBLIC"))
					{
						continue;
					}

					if (roles.containsKey(roleName))
					{
						for (String appName : Util.csvToSet(roles.get(roleName).getRoleApps()))
						{
							userApplications.add(appName, key, roleName);
						}
					}
				}
			}

			// Keep only granted applications
			List<Application> localApps = new ArrayList<>();
			// The special application to add if needed
			Application enouswtApp = null;
			for (Application application : applicationList)
			{
				boolean granted = allInstalledApplications.contains(application.getName());

				if (application.getSection().equalsIgnoreCase("lma"))
				{
					installedLMA.add(application);
				}

				if (granted)
				{

					// Special processing for ENOUSWT
					if (application.getName().equals("ENOUSWT_AP"))
					{
						enouswtApp = application;
						continue;
					}
					localApps.add(application);
					// A2X Apps
					if (isA2xAppEnabled(application, grantedA2xAppsIds))
					{
						Application a2xApp = new Application(application);
						a2xApp.setAppType(Application.Type.a2x);
						localApps.add(a2xApp);
					}
				}
			}
			timing.lap("prepare");
			Collections.sort(localApps, new ApplicationComparator(request.getLocale()));
			timing.lap("sort");

			// Map of quadrant
			EnumMap<Quadrant, CompassSection> compassSection = new EnumMap<>(Quadrant.class);
			for (Quadrant quadrant : Quadrant.values())
			{
				CompassSection section = new CompassSection();
				section.setQuadrant(quadrant);
				if (quadrant.equals(Quadrant.PLAY))
				{
					String title = catalog.getMessage("compass.play.title");
					section.setTitle(title);
					section.setNoapps(title);
				}
				else
				{
					section.setTitle(catalog.getMessage("compass." + quadrant.toString().toLowerCase() + ".title"));
					section.setNoapps(catalog.getMessage("compass." + quadrant.toString().toLowerCase() + ".noapps"));
				}

				section.setClosed(isSectionClosed(sectionState, "apps", false));
				compassSection.put(quadrant, section);
			}

			// Get the configuration
			String laUrl = EnvPropertyUtil.getCompassLA(mql.getContext());
			// Validate the url
			boolean laMode = false;
			if (!(laUrl == null || laUrl.equals("")))
			{
				laMode = true;
			}

			timing.lap("la-mode");
			// REMOTE APPS
			// Is remoteit enabled
			boolean remoteitEnabled = userApplications.getProducts().contains("RGA") || userApplications.getProducts().contains("InternalDS");
			// RemoteitApp
			Application aRemoteitApp = new Application("X3DRGAC_AP");
			if (remoteitEnabled)
			{
				mql.fetch(aRemoteitApp);
			}
			timing.lap("remoteit");
			// All role that should be present regardless if they contain apps
			Set<String> rolesNoApps = new HashSet<>();
			// ROLE SECTION
			compass.setRoles(getCompassRoleSection(mql, catalog, request.getLocale(), actor, relations, grantedOtherEnvironments.keySet(), grantedPlatforms.keySet(), availabilityEnvironments, userApplications, applicationList, grantedEnvironments, myappsIconUrl, affinity, true,
				rolesNoApps, managedPlatforms, products, customRoles, false, sectionState, liscensedPlatforms, platformsByRole, NGA, appsServices.getMyappsResourceURL()));

			timing.lap("roles-section");
			logger.debug("Roles without apps are {}", rolesNoApps);
			// APPS CODE
			String forwardedTenant = APIUtil.getPlatformFromReq(request);
			logger.trace("forwardedTenant is {}", forwardedTenant);
			Map<String, Map<String, String>> urlsByServices = new HashMap<>();

			for (Map.Entry<String, ComputingEnvironment> entry : grantedPlatforms.entrySet())
			{
				if (!urlsByServices.containsKey(entry.getKey()))
					urlsByServices.put(entry.getKey(), compassServices.getServiceURL(mql, entry.getKey(), isCloud));
			}

			// BUSINESS EXPERIENCE CODE
			compass.setBers(platformId.isEmpty() ? BusinessExperienceServices.getBusinessExperienceForUser(mql) : BusinessExperienceServices.getBusinessExperienceForUserAndPlatform(mql, new ComputingEnvironment(platformId)));
			Map<String, CompassApp> familyApps = new HashMap<>();
			// Loop on all apps create app, add in section
			for (Application app : localApps)
			{
				boolean isA2X = isA2xAppEnabled(app, grantedA2xAppsIds);
				List<CompassApp> sApps = compassSection.get(getXSDQuadrant(app.getQuadrant())).getApps();

				boolean addApp = app.getAppType().equals(Application.Type.Aggregate);
				// Specific variable for single platform
				boolean singlePlatform = false;
				String childLaunchUrl = "";
				String childType = "";
				String chilPlatformId = "";
				String childChecksum = "";
				String childLaunchInfos = "";
				String childConfig = "";
				String childEnvInfos = "";
				String childLaunchShortcutInfos = "";
				CompassAppRemoteit childRemoteInfos = null;

				// Skip apps outside the MyApps section and the power-by apps not usable on premises
				if ((!isCloud && (app.getName().equals("MAP-CATCDVEAP") || (enouswtApp == null && app.getName().equals("MAP-AAAPBYSWX")))) || (!app.getSection().equals("MyApps") && !app.getSection().isEmpty()))
				{
					continue;
				}

				CompassApp compassApp = new CompassApp();

				List<String> addinList = new ArrayList<>();
				if (!app.getAddin().isEmpty())
				{
					addinList.addAll(Util.csvToList(app.getAddin()));
				}
				else
				{
					addinList.addAll(CompassConfig.getAddin(app.getName()));
				}

				compassApp.getAddin().addAll(addinList);

				// PowerBy
				if (app.getName().equals("MAP-CATCDVEAP"))
				{
					PowerBy powerByUsed = new PowerBy();
					PowerByItem baseApp = new PowerByItem();
					baseApp.setId("CAT3DV5_AP");
					baseApp.setExe("CAT3DDriveV5Launcher.exe");
					baseApp.setExtraInstall("OW5_RP");
					powerByUsed.setBaseApp(baseApp);
					compassApp.setPowerBy(powerByUsed);
				}
				else if (app.getName().equals("MAP-AAAPBYSWX") && (isCloud || (!isCloud && enouswtApp != null)))
				{
					PowerBy powerByUsed = new PowerBy();
					PowerByItem baseApp = new PowerByItem();
					baseApp.setId("SWXALAU_AP");
					baseApp.setExe("SWXAppLauncher.exe");
					baseApp.setExtraInstall("WXX_RP");
					powerByUsed.setBaseApp(baseApp);
					if (enouswtApp != null)
					{
						PowerByItem extendedApp = new PowerByItem();
						extendedApp.setId("ENOUSWT_AP");
						extendedApp.setExe(enouswtApp.getExe() + (enouswtApp.getExe().endsWith(".exe") ? "" : ".exe"));
						extendedApp.setExtraInstall(enouswtApp.getInstallation());
						powerByUsed.setExtendedApp(extendedApp);
						compassApp.setExeName(enouswtApp.getExe() + (enouswtApp.getExe().endsWith(".exe") ? "" : ".exe"));
						List<String> compatibilityList = Util.csvToList(enouswtApp.getCompatibility());
						if (!compatibilityList.isEmpty())
						{
							for (String compatibilityApp : compatibilityList)
							{
								compassApp.getCompatibility().add(compatibilityApp);
							}
						}
					}
					compassApp.setPowerBy(powerByUsed);
				}

				compassApp.setId(app.getName());
				compassApp.setTitle(app.isCustom() ? app.getDisplayName() : StringUtil.unescape(app.getDisplayName()));
				compassApp.setTooltip(StringUtil.escape(app.getAppName()));
				compassApp.setType(app.getAppType().getType());
				compassApp.setTrusted(true);
				compassApp.setPlatformId("");
				compassApp.setError(StringUtil.escape(app.getError()));

				compassApp.setTransition(app.useTransition() || app.getAppType() == Application.Type.a2x);
				List<String> compatibilityList = Util.csvToList(app.getCompatibility());
				if (!compatibilityList.isEmpty())
				{
					for (String compatibilityApp : compatibilityList)
					{
						compassApp.getCompatibility().add(compatibilityApp);
					}
				}

				CompassServices appCompassServices = new CompassServices();
				String serviceName = appCompassServices.getServiceName(Util.nvl(app.getSService(), ""));
				Service service = new Service(serviceName);
				service.setServiceName(serviceName);
				compassApp.setServiceId(service.getServiceDisplayName());

				switch (app.getService())
				{
					case IFWE:
						compassApp.setService(3);
						break;
					case CollaborativePlatform:
						compassApp.setService(1);
						break;
					case Swym:
						compassApp.setService(2);
						break;
					case RemoteApps:
						compassApp.setService(5);
						break;
					case OnePart:
						compassApp.setService(4);
						break;
					case Search:
						compassApp.setService(6);
						break;
					case GEOService:
						compassApp.setService(7);
						break;
					case Unknown:
						compassApp.setService(0);
						break;
					default:
						compassApp.setService(0);
						break;
				}
				compassApp.setIcon(app.getIcon(myappsIconUrl, appsServices.getMyappsResourceURL()));
				compassApp.setThirdParty(app.isCustom() && !PowerByV5Config.isPowerBy(app.getName()));

				if (app.getAppType().equals(Application.Type.Aggregate))
				{
					compassApp.setTenantAware(isTenantAware(app));

					Product currentProduct = packagingServices.product(app.getName());
					if (currentProduct == null)
					{
						logger.error("Unable to retrieve aggregate product {}", app.getName());
						continue;
					}
					compassApp.setLaunchInfos("");
					compassApp.setChecksum(HashUtil.widgetSecurity(app.getName(), "", "1"));

					if (userApplications.getEnvironmentsByApplication(app.getName()) != null)
					{

						// retain only ENV with right for current aggregate
						Set<String> elgibleEnv = managedPlatforms.keySet();
						if (!app.getTags().equalsIgnoreCase("admin"))
						{
							elgibleEnv = grantedPlatforms.keySet();
						}

						if (isCloud && platformsByRole.containsKey(app.getName()))
						{
							elgibleEnv = Util.intersect(platformsByRole.get(app.getName()), elgibleEnv);
							logger.trace("CMP1 - 1 App : {} platformsByRolesize = {}", app.getName(), elgibleEnv.size());
						}

						singlePlatform = elgibleEnv.size() == 1 ? true : false;
						compassApp.setType(Application.Type.Widget.name());
						// classify the derivative apps
						final List<Application> webProductApps = new ArrayList<>();
						final List<Application> widgetProductApps = new ArrayList<>();
						final List<Application> nativeProductApps = new ArrayList<>();

						for (String productDerivative : currentProduct.getDerivative())
						{
							if (allApps.containsKey(productDerivative))
							{
								Application nativeApp = allApps.get(productDerivative);
								if (nativeApp.getAppType().equals(Application.Type.Native) && !nativeApp.getQuadrant().equals(Application.Quadrant.Search))
								{
									nativeProductApps.add(nativeApp);
								}
								if (nativeApp.getAppType().equals(Application.Type.Web) && !nativeApp.getQuadrant().equals(Application.Quadrant.Search))
								{
									webProductApps.add(nativeApp);
								}
								if (nativeApp.getAppType().equals(Application.Type.Widget) && !nativeApp.getQuadrant().equals(Application.Quadrant.Search))
								{
									widgetProductApps.add(nativeApp);
								}
							}
						}

						// Case when there is neither derivative Web/Native that are customer facing
						if (nativeProductApps.size() == 0 && webProductApps.size() == 0)
						{
							String currentPlatform = null;
							for (String env : elgibleEnv)
							{
								currentPlatform = env;
								break;
							}
							if (currentPlatform != null)
							{
								Map<String, String> lcs = urlsByServices.get(currentPlatform);
								compassApp = addWidgetApps(compassApp, widgetProductApps, logger, appsServices, app, currentPlatform, srvcs, swymId, affinity, objid, contextid, lcs, isVPC);
								Map<String, Object> info = getWidgetLaunchInfos(logger, appsServices, app, currentPlatform, srvcs, swymId, affinity, objid, contextid, lcs, isVPC);
								if (null != info.get("appStandalone") && !((String) info.get("appStandalone")).isEmpty())
								{
									compassApp.setLaunchUrl((String) info.get("appStandalone"));
								}
							}

							for (String env : elgibleEnv)
							{
								Map<String, String> lcs = urlsByServices.get(env);

								// Create the app platform
								final CompassAppPlatform appPlatform = new CompassAppPlatform();

								boolean onPremise = env.equals("OnPremise") ? true : false;
								ComputingEnvironment platform = grantedPlatforms.get(env);
								if (hidePublicPlatform(platform, app))
								{
									continue;
								}
								appPlatform.setId(env);
								if (platform != null)
								{
									appPlatform.setName(platform.getDisplayName());
									appPlatform.setVersion(platform.getLevel());
								}
								if (!onPremise && platform != null)
								{
									// Preferred platform
									String preferred = affinity.getAffinity(app.getName());
									appPlatform.setPreferred(false);
									if (!preferred.isEmpty() && preferred.equals(platform.getName()))
									{
										compassApp.setPlatformId(env);
										appPlatform.setPreferred(true);
									}
								}

								chilPlatformId = env;

								if (singlePlatform)
								{
									compassApp.getPlatforms().add(appPlatform);
									break;
								}

								if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(env))
								{
									compassApp.getPlatforms().add(appPlatform);
									for (WidgetApp wApp : compassApp.getApps())
									{
										if (allApps.containsKey(wApp.getId()))
											addPlatformWidgetApps(platform, wApp, logger, appsServices, allApps.get(wApp.getId()), srvcs, swymId, affinity, swymId, contextid, lcs, isVPC);
									}
								}

							}
							singlePlatform = singlePlatform ? singlePlatform : compassApp.getPlatforms().size() == 1;

						}

						if (webProductApps.size() == 1 || nativeProductApps.size() == 1)
						{
							String currentPlatform = null;
							for (String env : elgibleEnv)
							{
								currentPlatform = env;
								break;
							}
							if (currentPlatform != null)
							{

								if (widgetProductApps.size() > 1 || nativeProductApps.size() == 1)
								{
									Map<String, String> lcs = urlsByServices.get(currentPlatform);
									compassApp = addWidgetApps(compassApp, widgetProductApps, logger, appsServices, app, currentPlatform, srvcs, swymId, affinity, objid, contextid, lcs, isVPC);
								}
								// if set there is one widget app in the derivatives
								if (widgetProductApps.size() == 1 && nativeProductApps.isEmpty())
								{
									Map<String, String> lcs = urlsByServices.get(currentPlatform);
									Map<String, Object> info = getWidgetLaunchInfos(logger, appsServices, widgetProductApps.get(0), currentPlatform, srvcs, swymId, affinity, objid, contextid, lcs, isVPC);

									compassApp.setLaunchInfos((String) info.get("appURL"));
									compassApp.setChecksum(HashUtil.widgetSecurity(app.getName(), (String) info.get("appURL"), "1"));
									if (null != info.get("appConfig") && !((String) info.get("appConfig")).isEmpty())
									{
										compassApp.setConfig((String) info.get("appConfig"));
									}
								}
							}

							for (String env : elgibleEnv)
							{
								// Create the app platform
								final CompassAppPlatform appPlatform = new CompassAppPlatform();

								boolean onPremise = env.equals("OnPremise") ? true : false;
								ComputingEnvironment platform = grantedPlatforms.get(env);
								if (hidePublicPlatform(platform, app))
								{
									continue;
								}
								appPlatform.setId(env);
								if (platform != null)
								{
									appPlatform.setName(platform.getDisplayName());
									appPlatform.setVersion(platform.getLevel());
								}

								Map<String, Object> results = null;
								Map<String, String> lcs = urlsByServices.get(env);
								if (nativeProductApps.size() == 1)
								{
									results = getNativeAppLaunchInfos(logger, mql, appsServices, nativeProductApps.get(0), aRemoteitApp, os, objid, affinity, new ComputingEnvironment(env), srvcs, false, contextid, actor, lcs);
								}
								else
								{
									results = getWebAppLaunchInfos(logger, appsServices, webProductApps.get(0), env, srvcs, swymId, affinity, objid, laMode, contextid, lcs);
								}

								boolean platformAddApp = (Boolean) results.get("addApp");
								addApp = addApp || platformAddApp;

								// Is this the preferred
								if (!onPremise && platform != null)
								{
									String preferred = affinity.getAffinity(app.getName());
									appPlatform.setPreferred(false);
									if (!preferred.isEmpty() && preferred.equals(platform.getName()))
									{
										appPlatform.setPreferred(true);
										compassApp.setPlatformId(platform.getName());
										compassApp.setLaunchUrl((String) results.get("appURL"));
									}
								}
								// Set the launch URL
								if (widgetProductApps.size() == 1)
									appPlatform.setLaunchInfos(compassApp.getLaunchInfos());
								appPlatform.setLaunchUrl((String) results.get("appURL"));
								appPlatform.setChecksum((String) results.get("appSecurity"));

								childLaunchUrl = (String) results.get("appURL");
								chilPlatformId = env;
								if (laMode)
								{
									childType = "Widget";
									if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
									{
										childLaunchUrl = (String) results.get("appStandalone");
									}
									childChecksum = (String) results.get("appSecurity");
								}
								if (singlePlatform)
								{
									compassApp.getPlatforms().add(appPlatform);
									break;
								}
								if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(platform.getName()) && platformAddApp)
								{
									compassApp.getPlatforms().add(appPlatform);
									for (WidgetApp wApp : compassApp.getApps())
									{
										if (allApps.containsKey(wApp.getId()))
											addPlatformWidgetApps(platform, wApp, logger, appsServices, allApps.get(wApp.getId()), srvcs, swymId, affinity, swymId, contextid, lcs, isVPC);
									}
								}
							}

							singlePlatform = singlePlatform ? singlePlatform : (compassApp.getPlatforms().size() == 1);
							if (compassApp.getPlatforms().size() == 1)
								chilPlatformId = compassApp.getPlatforms().get(0).getId();

						}
					}
				}
				else if (!app.getState().equalsIgnoreCase("Static") && !CompassConfig.isTenantAgnostic(app.getName()) || app.isTenantDependant())
				{
					compassApp.setTenantAware(true);
					if (app.getAppType().equals(Application.Type.Web))
					{
						if (userApplications.getEnvironmentsByApplication(app.getName()) != null)
						{

							// retain only ENV with right for current app
							Set<String> elgibleEnv = managedPlatforms.keySet();
							if (!app.getTags().equalsIgnoreCase("admin"))
							{
								elgibleEnv = grantedPlatforms.keySet();
							}
							if (isCloud && platformsByRole.containsKey(app.getName()))
							{
								elgibleEnv = Util.intersect(platformsByRole.get(app.getName()), elgibleEnv);
								logger.trace("CMP1 - 2 App : {} platformsByRolesize = {}", app.getName(), elgibleEnv.size());
							}

							boolean singleEnv = elgibleEnv.size() == 1;

							for (String env : elgibleEnv)
							{
								// Create the app platform
								final CompassAppPlatform appPlatform = new CompassAppPlatform();
								boolean onPremise = env.equals("OnPremise") ? true : false;
								ComputingEnvironment platform = grantedPlatforms.get(env);
								if (hidePublicPlatform(platform, app))
								{
									continue;
								}

								appPlatform.setId(env);
								if (platform != null)
								{
									appPlatform.setName(platform.getDisplayName());
									appPlatform.setVersion(platform.getLevel());
								}

								Map<String, String> lcs = urlsByServices.get(platform.getName());
								Map<String, Object> results = getWebAppLaunchInfos(logger, appsServices, app, env, srvcs, swymId, affinity, objid, laMode, contextid, lcs);

								if (!onPremise && platform != null)
								{
									// Preferred platform
									String preferred = affinity.getAffinity(app.getName());
									appPlatform.setPreferred(false);
									if (!preferred.isEmpty() && preferred.equals(platform.getName()))
									{
										compassApp.setPlatformId(env);
										appPlatform.setPreferred(true);
										compassApp.setLaunchInfos((String) results.get("appURL"));
										compassApp.setChecksum((String) results.get("appSecurity"));
										if (null != results.get("appConfig") && !((String) results.get("appConfig")).isEmpty())
											compassApp.setConfig((String) results.get("appConfig"));
										if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
											compassApp.setLaunchUrl((String) results.get("appStandalone"));
									}
								}

								appPlatform.setLaunchInfos((String) results.get("appURL"));
								appPlatform.setChecksum((String) results.get("appSecurity"));
								if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
									appPlatform.setLaunchUrl((String) results.get("appStandalone"));

								compassApp.setTrusted(true);
								compassApp.setIsolationLevel(app.getIsolationLevel());

								boolean platformAddApp = (Boolean) results.get("addApp");
								addApp = addApp || platformAddApp;
								chilPlatformId = env;
								childChecksum = (String) results.get("appSecurity");
								childLaunchInfos = (String) results.get("appURL");
								if (null != results.get("appConfig") && !((String) results.get("appConfig")).isEmpty())
									childConfig = (String) results.get("appConfig");
								if (laMode)
								{
									childType = "Widget";
									if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
										childLaunchUrl = (String) results.get("appStandalone");
								}
								if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(platform.getName()) && platformAddApp)
								{
									compassApp.getPlatforms().add(appPlatform);
									appPlatform.setConfig(childConfig);
								}

							}

							singlePlatform = singleEnv || compassApp.getPlatforms().size() == 1;
							if (compassApp.getPlatforms().size() == 1)
								chilPlatformId = compassApp.getPlatforms().get(0).getId();

						}
					}
					// Native Applications
					else if (!app.getAppType().equals(Application.Type.Widget) && !app.getAppType().equals(Application.Type.a2x))
					{
						compassApp.setInstall(installationType);
						String exe = app.getExe();
						if (!app.getExe().endsWith(".exe") && !app.isCustom())
						{
							exe = exe + ".exe";
						}
						if (compassApp.getExeName() == null || compassApp.getExeName().isEmpty())
							compassApp.setExeName(exe);

						compassApp.setLauncher(app.getLauncher());

						if (!appsServices.isOnPremises())
						{
							// Add all granted licence on top
							for (Map.Entry<String, HashSet<String>> entry : userApplications.getEnvironmentsProducts(app.getName()).entrySet())
							{
								String env = entry.getKey();
								ComputingEnvironment theEnv = grantedEnvironments.get(env);

								if (hidePublicPlatform(theEnv, app) || theEnv == null || !theEnv.isWU())
								{
									continue;
								}

								// Collect the required licenses
								for (String product : entry.getValue())
								{
									if (!product.equals("OW5"))
									{
										final CompassAppLicenses license = new CompassAppLicenses();
										license.setId(product);
										license.setEnv(env);
										compassApp.getLicenses().add(license);
									}
								}
								// Add the licenses of the roles without apps
								for (String role : rolesNoApps)
								{
									if (!role.equals("RGA") && !role.equals("OW5"))
									{
										final CompassAppLicenses license = new CompassAppLicenses();
										license.setId(role);
										license.setEnv(env);
										compassApp.getLicenses().add(license);
									}
								}
							}

							if (compassApp.getPowerBy() != null && compassApp.getPowerBy().getExtendedApp() != null && !compassApp.getPowerBy().getExtendedApp().getExtraInstall().isEmpty())
							{
								final CompassAppLicenses license = new CompassAppLicenses();
								license.setId(compassApp.getPowerBy().getExtendedApp().getExtraInstall());
								compassApp.getLicenses().add(license);
							}
							// software installation
							else if (!app.getInstallation().isEmpty())
							{
								// Native Application installation key
								final CompassAppLicenses license = new CompassAppLicenses();
								license.setId(app.getInstallation());
								compassApp.getLicenses().add(license);
							}

							Set<String> elgibleEnv = grantedPlatforms.keySet();
							if (isCloud && platformsByRole.containsKey(app.getName()))
							{
								elgibleEnv = Util.intersect(platformsByRole.get(app.getName()), elgibleEnv);
								logger.trace("CMP1 - 4 App : {} platformsByRolesize = {}", app.getName(), elgibleEnv.size());
							}

							boolean singleEnv = elgibleEnv.size() == 1;

							for (String env : elgibleEnv)
							{
								ComputingEnvironment currentEnv = grantedPlatforms.get(env);

								if (hidePublicPlatform(currentEnv, app))
								{
									continue;
								}

								final CompassAppPlatform appPlatform = new CompassAppPlatform();

								appPlatform.setId(currentEnv.getName());
								appPlatform.setName(currentEnv.getDisplayName());
								appPlatform.setVersion(currentEnv.getLevel());

								Map<String, Object> results = getNativeAppLaunchInfos(logger, mql, appsServices, app, aRemoteitApp, os, objid, affinity, currentEnv, srvcs, remoteitEnabled, contextid, actor, urlsByServices.get(currentEnv.getName()));

								String preferred = affinity.getAffinity(app.getName());
								appPlatform.setPreferred(false);

								CompassAppRemoteit remoteInfos = new CompassAppRemoteit();
								if (remoteitEnabled)
								{
									remoteInfos.setExeName((String) results.get("remoteExe"));
									final CompassAppLicenses license = new CompassAppLicenses();
									license.setId(aRemoteitApp.getInstallation());
									remoteInfos.getLicenses().add(license);
									remoteInfos.setLauncher("None");
									remoteInfos.setRemoteAppId("X3DRGAC_AP");
									remoteInfos.setTitle(aRemoteitApp.getDisplayName());
								}

								if (!preferred.isEmpty() && preferred.equals(currentEnv.getName()))
								{
									appPlatform.setPreferred(true);

									compassApp.setLaunchInfos((String) results.get("launchInfos"));
									compassApp.setEnvInfos((String) results.get("envInfos"));
									compassApp.setShortcutLaunchInfos((String) results.get("shortcutLaunchInfos"));
									if (remoteitEnabled)
									{
										remoteInfos.setRemoteLaunchInfos((String) results.get("remoteLaunchInfos"));
										compassApp.setRemoteInfos(remoteInfos);
									}
								}

								boolean platformAddApp = (Boolean) results.get("addApp");
								addApp = addApp || platformAddApp;
								appPlatform.setLaunchInfos((String) results.get("launchInfos"));
								appPlatform.setEnvInfos((String) results.get("envInfos"));
								appPlatform.setShortcutLaunchInfos((String) results.get("shortcutLaunchInfos"));
								appPlatform.setRemoteLaunchInfos((String) results.get("remoteLaunchInfos"));

								childLaunchInfos = (String) results.get("launchInfos");
								childEnvInfos = (String) results.get("envInfos");
								childLaunchShortcutInfos = (String) results.get("shortcutLaunchInfos");
								if (remoteitEnabled)
								{
									remoteInfos.setRemoteLaunchInfos((String) results.get("remoteLaunchInfos"));
									childRemoteInfos = remoteInfos;
								}

								if (singleEnv || app.getName().equals("X3DDRVN_AP"))
								{
									compassApp.setLaunchInfos((String) results.get("launchInfos"));
									compassApp.setEnvInfos((String) results.get("envInfos"));
									compassApp.setShortcutLaunchInfos((String) results.get("shortcutLaunchInfos"));
									if (remoteitEnabled)
									{
										remoteInfos.setRemoteLaunchInfos((String) results.get("remoteLaunchInfos"));
										compassApp.setRemoteInfos(remoteInfos);
									}
								}

								if (!singleEnv && preferred.isEmpty() && remoteitEnabled)
								{
									compassApp.setRemoteInfos(remoteInfos);
								}

								if (platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(currentEnv.getName()) && platformAddApp)
								{
									compassApp.getPlatforms().add(appPlatform);
								}

								if (!((String) results.get("supportExe")).isEmpty())
									compassApp.setSupportModeExeName((String) results.get("supportExe"));

								// first is needed
								if (singleEnv)
									break;
							}
							singlePlatform = singleEnv || compassApp.getPlatforms().size() == 1;

							if (compassApp.getPlatforms().size() == 1)
								chilPlatformId = compassApp.getPlatforms().get(0).getId();
						}
						else
						{
							Map<String, Object> results = getNativeAppLaunchInfos(logger, mql, appsServices, app, aRemoteitApp, os, objid, affinity, new ComputingEnvironment(""), srvcs, false, contextid, actor, null);
							compassApp.setLaunchInfos((String) results.get("launchInfos"));
							compassApp.setEnvInfos((String) results.get("envInfos"));
							compassApp.setShortcutLaunchInfos((String) results.get("shortcutLaunchInfos"));
							final CompassAppPlatform appPlatform = new CompassAppPlatform();
							appPlatform.setId("onpremise");
							appPlatform.setName("onpremise");
							appPlatform.setVersion("");
							appPlatform.setLaunchInfos((String) results.get("launchInfos"));
							appPlatform.setEnvInfos((String) results.get("envInfos"));
							appPlatform.setShortcutLaunchInfos((String) results.get("shortcutLaunchInfos"));
							compassApp.getPlatforms().add(appPlatform);
							if (!((String) results.get("supportExe")).isEmpty())
								compassApp.setSupportModeExeName((String) results.get("supportExe"));
							boolean platformAddApp = (Boolean) results.get("addApp");
							addApp = addApp || platformAddApp;
						}
					}
					// Widget applications
					else if (!ifweUrl.isEmpty() || !app.getStandalone().isEmpty())
					{
						Set<String> environments = userApplications.getEnvironmentsByApplication(app.getName());
						logger.debug("application PREVIEW: {} ", app.getName());
						logger.debug("application PREVIEW: {} ", app.getPreviewMethod());

						compassApp.setDefaultPage(app.getDefaultPage());
						compassApp.setPreviewMethod(app.getPreviewMethod());
						compassApp.setPersistent(app.isPersistent());

						if (environments != null)
						{

							// retain only ENV with right for current app
							Set<String> elgibleEnv = managedPlatforms.keySet();
							if (!app.getTags().equalsIgnoreCase("admin"))
							{
								elgibleEnv = grantedPlatforms.keySet();
							}

							if (isCloud && platformsByRole.containsKey(app.getName()))
							{
								logger.trace("env to process before : {} ", elgibleEnv);
								logger.trace("platformsByRole before : {} ", platformsByRole.get(app.getName()));
								elgibleEnv = Util.intersect(platformsByRole.get(app.getName()), elgibleEnv);
								logger.trace("env to process after : {} ", elgibleEnv);
								logger.trace("CMP1 - 3 App : {} platformsByRolesize = {}", app.getName(), elgibleEnv.size());
							}

							boolean singleEnv = elgibleEnv.size() == 1;
							for (String env : elgibleEnv)
							{

								// Create the app platform
								final CompassAppPlatform appPlatform = new CompassAppPlatform();
								boolean onPremise = env.equals("OnPremise") ? true : false;
								ComputingEnvironment platform = grantedPlatforms.get(env);

								if (hidePublicPlatform(platform, app))
								{
									continue;
								}

								appPlatform.setId(env);
								if (platform != null)
								{
									appPlatform.setName(platform.getDisplayName());
									appPlatform.setVersion(platform.getLevel());
								}

								Map<String, String> lcs = urlsByServices.get(env);
								Map<String, Object> results = getWidgetLaunchInfos(logger, appsServices, app, env, srvcs, swymId, affinity, objid, contextid, lcs, isVPC);
								if (!onPremise && platform != null)
								{
									// Preferred platform
									String preferred = affinity.getAffinity(app.getName());
									appPlatform.setPreferred(false);
									if (!preferred.isEmpty() && preferred.equals(platform.getName()))
									{
										compassApp.setPlatformId(env);
										appPlatform.setPreferred(true);
										compassApp.setLaunchInfos((String) results.get("appURL"));
										compassApp.setChecksum((String) results.get("appSecurity"));
										if (null != results.get("appConfig") && !((String) results.get("appConfig")).isEmpty())
											compassApp.setConfig((String) results.get("appConfig"));
										appPlatform.setConfig(compassApp.getConfig());
										if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
											compassApp.setLaunchUrl((String) results.get("appStandalone"));
									}
								}

								appPlatform.setLaunchInfos((String) results.get("appURL"));
								appPlatform.setChecksum((String) results.get("appSecurity"));
								if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
									appPlatform.setLaunchUrl((String) results.get("appStandalone"));

								compassApp.setTransition(app.useTransition() || app.getAppType() == Application.Type.a2x);
								compassApp.setTrusted(true);
								compassApp.setIsolationLevel(app.getIsolationLevel());
								if (app.getAppType() == Application.Type.a2x)
								{
									compassApp.setIsolationLevel(0);
								}

								boolean platformAddApp = (Boolean) results.get("addApp");
								addApp = addApp || platformAddApp;
								chilPlatformId = env;
								childChecksum = (String) results.get("appSecurity");
								if (platformAddApp)
								{
									childLaunchInfos = (String) results.get("appURL");
									if (null != results.get("appConfig") && !((String) results.get("appConfig")).isEmpty())
										childConfig = (String) results.get("appConfig");
								}
								if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
									childLaunchUrl = (String) results.get("appStandalone");

								if ((platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(platform.getName()) || !isCloud) && platformAddApp)
								{
									compassApp.getPlatforms().add(appPlatform);
									appPlatform.setConfig(childConfig);
								}
							}
							singlePlatform = singleEnv || compassApp.getPlatforms().size() == 1;

							if (compassApp.getPlatforms().size() == 1)
								chilPlatformId = compassApp.getPlatforms().get(0).getId();
						}
					}
				}
				else
				{
					Application tempApp = null;
					if (app.getName().equals("X3DPLAW_AP") && userApplications.getEnvironmentsByApplication(app.getName()) != null)
					{
						// retain only ENV with rights for current app
						Set<String> elgibleEnv = managedPlatforms.keySet();
						if (!app.getTags().equalsIgnoreCase("admin"))
						{
							elgibleEnv = grantedPlatforms.keySet();
						}

						// Prefer the forwarded tenant, otherwise the first tenant providing the SPACE service
						Map<String, String> lcs = null;
						if (elgibleEnv.contains(forwardedTenant))
						{
							lcs = urlsByServices.get(forwardedTenant);
						}
						String spaceTenant = null;
						for (String currentEnv : elgibleEnv)
						{
							if (lcs != null && lcs.containsKey("SPACE"))
							{
								spaceTenant = forwardedTenant;
								break;
							}
							lcs = urlsByServices.get(currentEnv);
							if (lcs != null && lcs.containsKey("SPACE"))
							{
								spaceTenant = currentEnv;
								break;
							}
						}

						if (spaceTenant != null)
						{
							String spaceURL = "";
							String spaceServiceName = compassServices.getServiceName("SPACE");

							logger.trace("Apps {} served by {} on tenant {}", app.getAppName(), spaceServiceName, spaceTenant);
							logger.trace("Url by services : {} serviceName : {}", lcs, spaceServiceName);
							// Use service URL to build the SPACE url
							if (lcs != null && lcs.containsKey(spaceServiceName))
							{
								spaceURL = URLUtil.addSlashIfNeeded2(lcs.get(spaceServiceName));
								logger.trace("DynURL : {}", spaceURL);
							}
							else
							{
								spaceURL = URLUtil.addSlashIfNeeded2(appsServices.getURLForService(app.getService(), srvcs, spaceTenant));
								logger.trace("Standard URL : {} serviceName :{}", spaceURL, spaceServiceName);
							}

							tempApp = new Application(app);
							tempApp.setService(Application.Service.CollaborativePlatform);
							tempApp.setUrl(spaceURL + URLUtil.stripFirstSlash(tempApp.getUrl().replace("resources/1/en/", "")));
							if (!tempApp.getConfig().isEmpty())
								tempApp.setConfig(spaceURL + URLUtil.stripFirstSlash(tempApp.getConfig().replace("resources/1/en/", "")));
						}
					}

					Map<String, Object> results = new HashMap<>();

					if (grantedPlatforms != null && !grantedPlatforms.isEmpty())
					{

						// Take the first tenant as a default
						String defaultTenant = grantedPlatforms.keySet().iterator().next();
						if (grantedPlatforms.containsKey(forwardedTenant))
						{
							defaultTenant = forwardedTenant;
						}
						logger.debug("defaultTenant is {}", defaultTenant);

						if (CompassConfig.isTenantAgnostic(app.getName()) && !app.getName().equals("X3DPLAW_AP"))
						{
							results.put("addApp", false);

							String needService = appCompassServices.getServiceName(Util.nvl(app.getSService(), ""));

							// Search the first tenant that has this service
							Optional<Map<String, String>> serviceUrls = grantedPlatforms.keySet().stream().map(env -> urlsByServices.get(env)).filter(s -> s.containsKey(needService)).findFirst();
							if (serviceUrls.isPresent())
							{
								try
								{
									results = getLaunchInfos(logger, appsServices, app, isVPC, request.getHeader("X-Forwarded-Host"), serviceUrls.get(), false);
								}
								catch (UnsupportedEncodingException e)
								{
								}
							}
						}
						else
						{
							results = getLaunchInfos(logger, appsServices, tempApp != null ? tempApp : app, isVPC, request.getHeader("X-Forwarded-Host"), urlsByServices.get(defaultTenant),
								grantedPlatforms.containsKey(forwardedTenant));
						}
					}

					boolean platformAddApp = (Boolean) results.get("addApp");
					addApp = addApp || platformAddApp;

					// Set the launch URL
					if (null != results.get("launchInfos") && !((String) results.get("launchInfos")).isEmpty())
						compassApp.setLaunchInfos((String) results.get("launchInfos"));
					if (null != results.get("appConfig") && !((String) results.get("appConfig")).isEmpty())
						compassApp.setConfig((String) results.get("appConfig"));
					if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
						compassApp.setLaunchUrl((String) results.get("appStandalone"));
					compassApp.setChecksum((String) results.get("appSecurity"));
					compassApp.setTrusted(true);
					compassApp.setIsolationLevel(app.getIsolationLevel());
					compassApp.setTenantAware(false);

					if (ApplicationUtil.isCustomApp(app))
					{
						Set<String> customAppEnv = new HashSet<>();
						customAppEnv.addAll(userApplications.getEnvironments(app.getName(), "CUSTOM_APP_PUBLIC"));

						Set<String> customAppRequireRole = new HashSet<>();
						customAppRequireRole.addAll(userApplications.getEnvironments(app.getName(),app.getName()));

						Set<String> allEnvs = new HashSet<>();
						allEnvs.addAll(userApplications.getEnvironmentsByApplication(app.getName()));

						if(customAppEnv.isEmpty()){
							customAppEnv.addAll(customAppRequireRole);
						}

						if(customAppEnv.isEmpty()){
							customAppEnv.addAll(customAppRequireRole);
						}

						if(customAppEnv.isEmpty()){
							customAppEnv.addAll(allEnvs);
						}

						Set<String> validEnv = new HashSet<>();

						for (String env : customAppEnv)
						{
							if (env.equals("OnPremise"))
							{
								validEnv.add(env);
							}
							else
							{
								// Validate that the environment is a granted platform
								ComputingEnvironment platform = grantedPlatforms.get(env);
								if (hidePublicPlatform(platform, app))
								{
									continue;
								}

								if (platform != null && platform.isPlatform())
								{
									validEnv.add(env);
								}
							}
						}

						for (String env : validEnv)
						{
							// Create the app platform
							final CompassAppPlatform appPlatform = new CompassAppPlatform();

							ComputingEnvironment platform = grantedPlatforms.get(env);

							if (hidePublicPlatform(platform, app))
							{
								continue;
							}

							appPlatform.setId(env);
							compassApp.setPlatformId(env);
							if (null != platform)
							{
								appPlatform.setName(platform.getDisplayName());
								appPlatform.setVersion(platform.getLevel());
							}
							if (null != results.get("launchInfos") && !((String) results.get("launchInfos")).isEmpty())
								appPlatform.setLaunchInfos((String) results.get("launchInfos"));
							if (null != results.get("appConfig") && !((String) results.get("appConfig")).isEmpty())
								appPlatform.setConfig((String) results.get("appConfig"));
							if (null != results.get("appStandalone") && !((String) results.get("appStandalone")).isEmpty())
								appPlatform.setLaunchUrl((String) results.get("appStandalone"));
							appPlatform.setChecksum((String) results.get("appSecurity"));

							compassApp.getPlatforms().add(appPlatform);
						}
					}
					else if (app.getTags().equalsIgnoreCase("admin"))
					{
						compassApp.setTenantAware(true);
						if (userApplications.getEnvironmentsByApplication(app.getName()) != null)
						{
							// retain only ENV with right for current app
							Set<String> elgibleEnv = managedPlatforms.keySet();
							if (isCloud && platformsByRole.containsKey(app.getName()))
							{
								elgibleEnv = Util.intersect(platformsByRole.get(app.getName()), elgibleEnv);
								logger.trace("CMP1 - 5 App : {} platformsByRolesize = {}", app.getName(), elgibleEnv.size());
							}

							boolean singleEnv = elgibleEnv.size() == 1;

							for (String env : elgibleEnv)
							{
								// Create the app platform
								final CompassAppPlatform appPlatform = new CompassAppPlatform();

								boolean onPremise = env.equals("OnPremise") ? true : false;
								ComputingEnvironment platform = managedPlatforms.get(env);
								if (hidePublicPlatform(platform, app))
								{
									continue;
								}
								appPlatform.setId(env);
								if (null != platform)
								{
									appPlatform.setName(platform.getDisplayName());
									appPlatform.setVersion(platform.getLevel());
								}

								Map<String, String> lcs = urlsByServices.get(env);
								Map<String, Object> widgetResults = getWidgetLaunchInfos(logger, appsServices, app, env, srvcs, swymId, affinity, objid, contextid, lcs, isVPC);

								// Is this the preferred
								if (!onPremise && platform != null)
								{
									String preferred = affinity.getAffinity(app.getName());
									appPlatform.setPreferred(false);
									if (!preferred.isEmpty() && preferred.equals(platform.getName()))
									{
										compassApp.setPlatformId(env);
										appPlatform.setPreferred(true);
										compassApp.setLaunchInfos((String) widgetResults.get("appURL"));
										compassApp.setChecksum((String) widgetResults.get("appSecurity"));
										if (null != widgetResults.get("appConfig") && !((String) widgetResults.get("appConfig")).isEmpty())
											compassApp.setConfig((String) widgetResults.get("appConfig"));
										if (null != widgetResults.get("appStandalone") && !((String) widgetResults.get("appStandalone")).isEmpty())
											compassApp.setLaunchUrl((String) widgetResults.get("appStandalone"));
									}
								}

								appPlatform.setLaunchInfos((String) widgetResults.get("appURL"));
								appPlatform.setChecksum((String) widgetResults.get("appSecurity"));

								appPlatform.setConfig(compassApp.getConfig());
								if (null != widgetResults.get("appStandalone") && !((String) widgetResults.get("appStandalone")).isEmpty())
									appPlatform.setLaunchUrl((String) widgetResults.get("appStandalone"));

								compassApp.setTrusted(true);
								compassApp.setIsolationLevel(app.getIsolationLevel());

								boolean adminAddApp = (Boolean) widgetResults.get("addApp");
								addApp = addApp || adminAddApp;
								chilPlatformId = env;
								childChecksum = (String) widgetResults.get("appSecurity");
								childLaunchInfos = (String) widgetResults.get("appURL");
								if (null != widgetResults.get("appConfig") && !((String) widgetResults.get("appConfig")).isEmpty())
									childConfig = (String) widgetResults.get("appConfig");
								if (null != widgetResults.get("appStandalone") && !((String) widgetResults.get("appStandalone")).isEmpty())
									childLaunchUrl = (String) widgetResults.get("appStandalone");

								if ((platformsByRole.containsKey(app.getName()) && platformsByRole.get(app.getName()).contains(platform.getName()) || !isCloud) && adminAddApp)
								{
									compassApp.getPlatforms().add(appPlatform);
									appPlatform.setConfig(childConfig);
								}

							}

							singlePlatform = singleEnv || compassApp.getPlatforms().size() == 1;
							if (compassApp.getPlatforms().size() == 1)
								chilPlatformId = compassApp.getPlatforms().get(0).getId();

						}
					}
				}

				// For any app
				logger.trace("CMP1 AP_ID {} addApp {}", compassApp.getId(), addApp);
				compassApp.setBrand(app.getBrand());
				compassApp.setSwymIntegration(app.getSwymIntegration());
				compassApp.setBusinessMethod(app.getBusinessMethod());

				if (singlePlatform)
				{
					if (childLaunchUrl != null && !childLaunchUrl.isEmpty())
						compassApp.setLaunchUrl(childLaunchUrl);

					if (childChecksum != null && !childChecksum.isEmpty())
						compassApp.setChecksum(childChecksum);

					if (chilPlatformId != null && !chilPlatformId.isEmpty())
						compassApp.setPlatformId(chilPlatformId);

					if (childType != null && !childType.isEmpty())
						compassApp.setType(childType);

					if (childConfig != null && !childConfig.isEmpty())
						compassApp.setConfig(childConfig);

					if (childLaunchInfos != null && !childLaunchInfos.isEmpty())
						compassApp.setLaunchInfos(childLaunchInfos);

					if (childEnvInfos != null && !childEnvInfos.isEmpty())
						compassApp.setEnvInfos(childEnvInfos);

					if (childRemoteInfos != null && childRemoteInfos != null)
						compassApp.setRemoteInfos(childRemoteInfos);

					if (childLaunchShortcutInfos != null && !childLaunchShortcutInfos.isEmpty())
						compassApp.setShortcutLaunchInfos(childLaunchShortcutInfos);

				}

				// Add the app only if it has a role
				if ((isCloud && addApp && platformsByRole.containsKey(compassApp.getId())) || (!isCloud && addApp) || userApplications.getProducts().contains("InternalDS"))
				{
					if (FeatureRepositoryImpl.isAppFamilyActivated(mql) && !app.getFamily().isEmpty())
					{
						compassApp.setIsFamily(true);
						if (!familyApps.containsKey(app.getFamily()))
						{
							CompassApp compassAppFamily = new CompassApp();
							compassAppFamily.setId(app.getFamily());
							compassAppFamily.setTitle(compassApp.getTitle());
							compassAppFamily.setIcon(compassApp.getIcon());
							compassAppFamily.setType("Family");
							familyApps.put(app.getFamily(), compassAppFamily);
							sApps.add(compassAppFamily);
						}

						// Add the app to its family
						CompassApp compassAppFamily = familyApps.get(app.getFamily());
						WidgetApp wApp = new WidgetApp();
						wApp.setId(compassApp.getId());
						compassAppFamily.getApps().add(wApp);

					}

					// BUSINESS EXPERIENCE CODE
					if (compassApp.getId().equalsIgnoreCase("X3DBECC_AP"))
					{
						boolean isGranted = false;
						if (!platformId.isEmpty())
						{
							isGranted = BusinessExperienceServices.displayBEControlCenterApp(actor, platformId, mql);
						}
						else
						{
							if (grantedPlatforms != null && !grantedPlatforms.isEmpty())
							{
								logger.debug("Check authorization to display BE control center app on all granted plaform : {}", grantedPlatforms.keySet().toString());
								isGranted = BusinessExperienceServices.displayBEControlCenterAppAllPlatforms(actor, grantedPlatforms.keySet(), mql);
							}
						}
						if (isGranted)
						{
							compassSection.get(Quadrant.NORTH).getApps().add(compassApp);
							logger.debug("----------------------cmp5 : append X3DBECC_AP app into : {}", Quadrant.NORTH.name());
						}
					}

					// Native A2X apps are attached to their widget later
					if (isA2X && app.getAppType().equals(Application.Type.Native))
					{
						nativeApps.put(compassApp.getId(), compassApp);
					}
					else
					{
						sApps.add(compassApp);
						// Remaining apps are listed in the OTHER section
						AllAppsNameSet.remove(compassApp.getId());
					}

				}

			}
			for (Application localApp : AllAppsNameSet.values())
			{
				// LMA application
				if (localApp.getSection().equalsIgnoreCase("lma"))
				{
					continue;
				}

				if (!validApp(products, localApp))
				{
					continue;
				}

				CompassApp qApp = new CompassApp();
				qApp.setId(localApp.getName());
				qApp.setBrand(localApp.getBrand());
				qApp.setIcon(localApp.getIcon(myappsIconUrl, appsServices.getMyappsResourceURL()));
				qApp.setTitle(StringUtil.unescape(localApp.getDisplayName()));
				qApp.setType(localApp.getAppType().getType());
				if (localApp.getAppType().equals(Application.Type.Widget))
				{
					qApp.setIsolationLevel(Application.ISOLATION_LEVEL_FRAMED);
				}
				compassSection.get(Quadrant.OTHER).getApps().add(qApp);
			}

			for (Map.Entry<Quadrant, CompassSection> entry : compassSection.entrySet())
			{
				Quadrant quad = entry.getKey();
				CompassSection section = entry.getValue();
				if (!nativeApps.isEmpty())
				{
					List<CompassApp> apps = section.getApps();
					apps.forEach(app -> {
						String id = app.getId();
						if (nativeApps.containsKey(id))
							app.setNativeInformation(nativeApps.get(id));
					});
				}
				getSection(quad, compass).add(section);
			}
			timing.lap("loop");

			// RESTRICTED SECTION
			final ComputingEnvironment aPlatform = grantedPlatforms.size() == 1 ? grantedPlatforms.values().iterator().next() : null;
			if (isAutorized(mql, aPlatform))
			{
				EnumMap<Quadrant, CompassSection> lmaSection = new EnumMap<Quadrant, CompassSection>(Quadrant.class);
				// Create all section and combine them
				for (Quadrant quadrant : Quadrant.values())
				{
					CompassSection section = new CompassSection();
					section.setQuadrant(quadrant);
					section.setTitle(catalog.getMessage("compass.lma"));
					section.setClosed(isSectionClosed(sectionState, "lma", true));
					lmaSection.put(quadrant, section);
				}
				for (Application lmaApp : installedLMA)
				{

					List<CompassApp> apps = lmaSection.get(getXSDQuadrant(lmaApp.getQuadrant())).getApps();

					CompassApp qApp = new CompassApp();
					qApp.setIcon(lmaApp.getIcon(myappsIconUrl));
					qApp.setId(lmaApp.getName());
					qApp.setLaunchInfos(lmaApp.getUrl());
					qApp.setTitle("");
					qApp.setType(lmaApp.getAppType().name());
					apps.add(qApp);
				}
				for (Map.Entry<Quadrant, CompassSection> entry : lmaSection.entrySet())
				{
					Quadrant quad = entry.getKey();
					CompassSection section = entry.getValue();
					if (!section.getApps().isEmpty())
						getSection(quad, compass).add(section);
				}

				if (isCloud)
				{
					ComputingEnvironment latestPFEnv = null;
					if (grantedPlatforms.containsKey(forwardedTenant) && forwardedTenant.toLowerCase().startsWith("devops"))
					{
						latestPFEnv = grantedPlatforms.get(forwardedTenant);
					}
					else
					{
						latestPFEnv = ComputingEnvironmentUtil.fetchLatestPublicPlatforms(mql);
					}

					if (null != latestPFEnv)
					{
						com.lanvebex.i3dx.rest.appsmngttypes.CompassServices compassServices2 = getCompassServicesCached(mql, sectionState, catalog, myappsIconUrl, ifweUrl, latestPFEnv.getName(), true);
						if (null != compassServices2)
						{
							compass.setServices(compassServices2);
						}

						timing.lap("public-services");

						com.lanvebex.i3dx.rest.appsmngttypes.CompassServices otherCompassServices = getCompassEServices(mql, sectionState, catalog, myappsIconUrl, ifweUrl, latestPFEnv.getName(), actor.getName());
						if (null != otherCompassServices)
						{
							compass.setEservices(otherCompassServices);
						}
						timing.lap("pmp");

					}
				}
				else
				{
					com.lanvebex.i3dx.rest.appsmngttypes.CompassServices compassServices2 = getCompassServicesCached(mql, sectionState, catalog, myappsIconUrl, ifweUrl, "OnPremisePublic", false);
					if (null != compassServices2)
					{
						compass.setServices(compassServices2);
					}
				}

			}

			CompassWrapper compassWrapperR = new CompassWrapper();
			compassWrapperR.setTitle(catalog.getMessage("compass.wrapper.roles"));
			compassWrapperR.setClosed(isSectionClosed(sectionState, "wrapperRole", false));
			compass.setWrapperRole(compassWrapperR);

			CompassWrapper compassWrapperM = new CompassWrapper();
			compassWrapperM.setTitle(catalog.getMessage("compass.wrapper.mp"));
			compassWrapperM.setClosed(isSectionClosed(sectionState, "wrapperMP", false));
			compass.setWrapperMP(compassWrapperM);

			compass.setId(PersonServices.getCompassID(mql, affinity));
			timing.lap("compass-id");

			mql.commit();

			timing.lap("commit").log();
			Response.ResponseBuilder rb = RestResponse.success(compass, request, timing, RestUtil.noCache());
			if ((null != request.getHeader("Accept")) && (request.getHeader("Accept").equals("application/ds-json")))
			{
				rb.header("Content-Type", "application/json");
			}

			long estimatedTiming = System.nanoTime() - startTimer;
			updatePCSCompass(userId, estimatedTiming / 1000000L);

			return rb.build();

		}
		catch (Exception e)
		{
			mql.abortIfActive();
			logger.error("Exception in /apps/compass", e);
			e.printStackTrace();
			long estimatedTiming = System.nanoTime() - startTimer;
			updatePCSCompass(userId, estimatedTiming / 1000000L);
			return RestResponse.abortSevere(mql, catalog);
		}
	}

}
