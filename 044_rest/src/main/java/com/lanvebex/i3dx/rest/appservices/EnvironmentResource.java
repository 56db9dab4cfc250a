/*
 * Serves a user's computing environments with their service URLs, the role, agreement and status
 * lists shown to platform managers, first-manager onboarding, and the FCS upload and checkout flow
 * for an environment's legal files (TOS, DP, cookies, legal information). Each endpoint gets a
 * matrix context, either from the request's authenticated user or as DB admin. It opens a
 * transaction, reads or writes a ComputingEnvironment, commits or aborts, and shuts the context
 * down in a finally or try-with-resources block. Cloud and on-premise are told apart per request
 * by EnvPropertyUtil.isCloud; on-premise answers with one environment instead of the granted
 * platforms. An upload runs in order: GET /ticket issues a pre-checkin ticket that carries
 * callback URLs, the FCS posts to /uploadfile/fcs, and the client then reaches
 * /uploadfile/message.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.collections.UserRights;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.UserRight;
import com.lanvebex.i3dx.appsmodel.model.util.BusinessObjectUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.FirstManagerServices;
import com.lanvebex.i3dx.appsservices.UnacceptAsync;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.util.APIServiceUtil;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.Agreement;
import com.lanvebex.i3dx.rest.appsmngttypes.CStorage;
import com.lanvebex.i3dx.rest.appsmngttypes.CStorageList;
import com.lanvebex.i3dx.rest.appsmngttypes.EnvironmentServices;
import com.lanvebex.i3dx.rest.appsmngttypes.EnvironmentsServices;
import com.lanvebex.i3dx.rest.appsmngttypes.Role;
import com.lanvebex.i3dx.rest.appsmngttypes.RoleAgreementList;
import com.lanvebex.i3dx.rest.appsmngttypes.RoleList;
import com.lanvebex.i3dx.rest.appsmngttypes.Status;
import com.lanvebex.i3dx.rest.appsmngttypes.TicketWrap;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.i3dx.rest.util.Util;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.fcs.http.HttpCheckout;
import com.calnera.fcs.http.HttpPreCheckin;
import com.calnera.fcs.mcs.Checkin;
import com.calnera.servlet.Framework;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectProxy;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mounted under /environment; getAuthenticatedContext, used by most endpoints, comes from the
 * RestService base class.
 */
@Path("/environment")
public class EnvironmentResource extends RestService
{
	private static final Logger logger = LoggerFactory.getLogger(EnvironmentResource.class);

	/**
	 * GET /environment returns a CStorageList with one entry per granted environment that offers
	 * the service chosen by type. A failed authentication is caught and logged here, so context
	 * stays null and the request gets 401 instead of an exception.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
	public Response getUserEnvrionments(@Context HttpServletRequest req, @DefaultValue("") @QueryParam("type") String type)
			throws MatrixException
	{
		matrix.db.Context context = null;
		try
		{
			context = getAuthenticatedContext(req, false);
		}
		catch (Exception ex)
		{
			logger.error("Authentication Error", ex);
		}

		// Only a context that authenticated goes on; otherwise the else branch answers 401 with
		// no-cache headers.
		if (context != null)
		{
			try
			{
				// Start transaction
				if (!context.isTransactionActive())
				{
					context.start(false);
				}

				Matrix matrix = new Matrix(context);

				// Current person
				Person per = BusinessObjectFactory.getInstance().getPerson(context.getUser());

				CStorageList list = new CStorageList();

				if (EnvPropertyUtil.isCloud(context))
				{
					// The map is keyed by environment id. Its key set drives the service query,
					// and each service's CEnv value is looked up in it again below. Results starts
					// at 0, so a user with no granted platform gets an empty list with results 0
					// and success true.
					Map<String, ComputingEnvironment> envs = ComputingEnvironmentUtil.fetchGrantedPlatforms(matrix, per);
					list.setResults(0);

					if (!envs.isEmpty())
					{
						String serviceName;
						// type is matched case-insensitively: "Swym" gives SWYM,
						// "CollaborativeStorage" gives SPACE, and "tagger" or "6wtag" give TAGGER.
						// Any other value, including the default empty string and "cstorage",
						// falls back to SWYM. For example, type=6WTAG selects TAGGER.
						if (type.equalsIgnoreCase("Swym"))

						{
							serviceName = AppsMngtConstants.ServiceName.SWYM.name();
						}
						else if (type.equalsIgnoreCase("CollaborativeStorage"))
						{
							serviceName = AppsMngtConstants.ServiceName.SPACE.name();
						}
						else if (type.equalsIgnoreCase("tagger") || type.equalsIgnoreCase("6wtag"))
						{
							serviceName = AppsMngtConstants.ServiceName.TAGGER.name();
						}
						else
						{
							serviceName = AppsMngtConstants.ServiceName.SWYM.name();
						}

						// Service attributes to fetch
						Set<String> serviceAttributes = new HashSet<>();
						serviceAttributes.add("Service CEnv");
						serviceAttributes.add("Service Name");
						serviceAttributes.add("Service URL");
						serviceAttributes.add("Service Version");
						serviceAttributes.add("Service Credentials");

						// Services are queried only for the granted environment keys and the one
						// chosen service name, so every returned service belongs to an environment
						// in envs.
						Set<Service> services = ServiceUtil.fetchServices(matrix, envs.keySet(), serviceName, serviceAttributes);
						for (Service service : services)
						{
							// The service's CEnv value is the key back into envs; the environment
							// gives the display name and id, and the service gives the URL.
							ComputingEnvironment env = envs.get(service.getComputingEnvironment());
							CStorage env2 = new CStorage();
							env2.setDisplayName(env.getDisplayName());
							env2.setId(env.getName());
							env2.setURL(service.getUrl());
							list.getCstorage().add(env2);
						}
						// Results equals the number of services, which is also the number of
						// CStorage entries, since the loop adds exactly one entry per service.
						list.setResults(services.size());
					}
				}
				else
				{
					// On-premise there is a single entry with the fixed id and display name
					// "onpremise", and results is always 1.
					CStorage env = new CStorage();
					env.setDisplayName("onpremise");
					env.setId("onpremise");
					String url;

					// Only CollaborativeStorage builds an Enovia-based URL; Swym and every other
					// type value return the Swym URL property.
					if (type.equalsIgnoreCase("Swym"))
					{
						url = EnvPropertyUtil.getSwymURL(context);
					}
					else if (type.equalsIgnoreCase("CollaborativeStorage"))
					{
						String baseURL = EnvPropertyUtil.getEnoviaURL(context);
                        if(baseURL.isEmpty()) {
                            String scheme = req.getScheme();
                            String server = req.getServerName();
                            String context1 = req.getContextPath();

                            url = URLUtil.addSlashIfNeeded(scheme + "://" + server + ":" + req.getServerPort() + context1);
                        } else {
                            // With the property set, the request's context path is appended to the
                            // configured base, after the two URLUtil helpers adjust the slashes
                            // between them.
                            url = URLUtil.addSlashIfNeeded(baseURL) + URLUtil.stripFirstSlash(req.getContextPath());
                        }
					}
					else
					{
						url = EnvPropertyUtil.getSwymURL(context);
					}

					env.setURL(url);
					list.getCstorage().add(env);
					list.setResults(1);
				}
				// Nothing is written in this request, so the transaction is closed with abort
				// before the response is built.
				context.abort();

				list.setSuccess(true);
				return Response.ok(list).cacheControl(RestUtil.noCache()).build();

			}
			catch (MatrixException | MQLException e)
			{
				// Only matrix and MQL errors become a generic server error here; other failures
				// propagate out of the method.
				LoggerFactory.getLogger(EnvironmentResource.class).error("Exception in /environment", e);
				return RestResponse.serverError();
			}
			finally
			{
				// The finally block runs on both the success and the error return, so the context
				// is shut down once either way.
				context.shutdown();
			}
		}
		else
		{
			// Unable to get the context
			LoggerFactory.getLogger(EnvironmentResource.class).error("Unable to get context");

			// Return HTTP error
			return Response.status(HttpServletResponse.SC_UNAUTHORIZED).cacheControl(RestUtil.noCache()).build();
		}
	}

	/**
	 * GET /environment/list returns EnvironmentsServices with every environment visible to the
	 * user and the URLs of its services; type narrows which services are fetched. Unlike the root
	 * endpoint, an authentication exception is not caught here.
	 */
	@GET
	@Path("/list")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
	public Response list(@Context HttpServletRequest req, @DefaultValue("") @QueryParam("type") String type)
			throws MatrixException
	{
		// pcs.lap marks named checkpoints through the request, and log() is chained onto the last
		// lap only on the success path.
		PCS pcs = new PCS("get-environment-list");
		// The catalog uses the request locale and localizes the server error body in the catch
		// block.
		NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", req.getLocale());

		matrix.db.Context context = getAuthenticatedContext(req, false);
		Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");
		logger.info(RestUtil.dump(req, matrix));

		try
		{
			// Start transaction
			matrix.beginTransactionReadOnly();
			pcs.lap("transaction");

			// Current person
			Person per = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

			EnvironmentsServices list = new EnvironmentsServices();
			list.setSuccess(true);
			list.setCode(0);

			// Platform URLs
			String passportURL = EnvPropertyUtil.getPassportURL(matrix.getContext());
			// rtcURL starts empty. In the cloud it is overwritten for each environment from
			// URLServices; on-premise it stays "".
			String rtcURL = "";
			String onePartURL = EnvPropertyUtil.getOnePartURL(matrix.getContext());
			String ifweURL = EnvPropertyUtil.getIFWEURL(matrix.getContext());
			String enoviav5URL = EnvPropertyUtil.getENOVIAV5URL(matrix.getContext());
			String enoviav4URL = EnvPropertyUtil.getENOVIAV4URL(matrix.getContext());

			// Legacy Drive clients get no environments
			if (!Util.isLegacyDriveUserAgent(req))
			{
				if (EnvPropertyUtil.isCloud(matrix.getContext()))
				{
					Map<String, ComputingEnvironment> envs = ComputingEnvironmentUtil.fetchGrantedPlatforms(matrix, per);
					pcs.lap("platforms");

					if (!envs.isEmpty())
					{
						// Services to fetch
						Set<String> serviceNames = new HashSet<>();
						// Same matching as the root endpoint, with "cstorage" also accepted for
						// SPACE. Any other type, including the empty default, fetches all six
						// supported services instead of only SWYM.
						if (type.equalsIgnoreCase("swym"))
						{
							serviceNames.add(AppsMngtConstants.ServiceName.SWYM.name());
						}
						else if (type.equalsIgnoreCase("collaborativestorage") || type.equalsIgnoreCase("cstorage"))
						{
							serviceNames.add(AppsMngtConstants.ServiceName.SPACE.name());
						}
						else if (type.equalsIgnoreCase("tagger") || type.equalsIgnoreCase("6wtag"))
						{
							serviceNames.add(AppsMngtConstants.ServiceName.TAGGER.name());
						}
						else
						{ // Fetch all supported services
							serviceNames.add(AppsMngtConstants.ServiceName.SWYM.name());
							serviceNames.add(AppsMngtConstants.ServiceName.SPACE.name());
							serviceNames.add(AppsMngtConstants.ServiceName.TAGGER.name());
							serviceNames.add(AppsMngtConstants.ServiceName.DRIVE.name());
							serviceNames.add(AppsMngtConstants.ServiceName.EBOM.name());
							serviceNames.add(AppsMngtConstants.ServiceName.SPACONTENTOPTIMIZER.name());
						}

						// Service attributes to fetch
						Set<String> serviceAttributes = new HashSet<>();
						serviceAttributes.add("Service CEnv");
						serviceAttributes.add("Service URL");
						serviceAttributes.add("Service Version");
						serviceAttributes.add("Service Credentials");
						serviceAttributes.add("Service Name");

						// A single query returns every requested service of every granted
						// environment.
						Set<Service> services = ServiceUtil.fetchServices(matrix, envs.keySet(), serviceNames, serviceAttributes);
						pcs.lap("services");

						// Filter services
						Map<String, Service> serviceSwym = new HashMap<>();
						Map<String, Service> serviceSpace = new HashMap<>();
						Map<String, Service> serviceTagger = new HashMap<>();
						Map<String, Service> serviceDrive = new HashMap<>();
						Map<String, Service> serviceEbom = new HashMap<>();
						Map<String, Service> serviceOptimizer = new HashMap<>();

						for (Service service : services)
						{
							ComputingEnvironment env = envs.get(service.getComputingEnvironment());

							if (service.getServiceName().equals(AppsMngtConstants.ServiceName.SWYM.name()))
							{
								serviceSwym.put(env.getName(), service);
							}
							else if (service.getServiceName().equals(AppsMngtConstants.ServiceName.SPACE.name()))
							{
								serviceSpace.put(env.getName(), service);
							}
							else if (service.getServiceName().equals(AppsMngtConstants.ServiceName.TAGGER.name()))
							{
								serviceTagger.put(env.getName(), service);
							}
							else if (service.getServiceName().equals(AppsMngtConstants.ServiceName.DRIVE.name()))
							{
								serviceDrive.put(env.getName(), service);
							}
							else if (service.getServiceName().equals(AppsMngtConstants.ServiceName.EBOM.name()))
							{
								serviceEbom.put(env.getName(), service);
							}
							else if (service.getServiceName().equals(AppsMngtConstants.ServiceName.SPACONTENTOPTIMIZER.name()))
							{
								serviceOptimizer.put(env.getName(), service);
							}
						}

						// Platform licenses
						Set<String> mgtAppLicenses = ProductUtil.platformLicenseSet();
						Set<License> allLicenses = new HashSet<>();
						for (String license : ProductUtil.platformLicenseSet())
						{
							allLicenses.add(new License(license));
						}

						// Availability of the platform licenses per environment
						AvailabilityEnvironments availabilityEnvs = AvailabilityServices.availabilityForEnvsForLicenses(matrix,
								envs.keySet(), allLicenses);

						// Compute foolProofForUser
						CompassServices compass = new CompassServices();
						// The person's company platform is resolved once and reused for each
						// environment's xCompanyForTenant check.
						CompassServices.XCompany xComp = compass.getXCompPlatform(matrix, per);

						for (Map.Entry<String, ComputingEnvironment> env : envs.entrySet())
						{
							// Visibility starts from the compass check, and the license loop can
							// only raise it to true, never lower it. An environment is listed when
							// the compass check passes or any platform license is available to the
							// user there. For example, compass false plus one available license
							// gives true.
							boolean foolProofForUser = compass.xCompanyForTenant(matrix, per, env.getValue(), xComp);

							// availability
							for (Map.Entry<License, Availability> entry : availabilityEnvs.get(env.getKey()).get().entrySet())
							{
								// Only entries whose trigram is in the platform license set count
								// toward visibility.
								if (mgtAppLicenses.contains(entry.getKey().getTrigram()))
								{
									boolean availbilityForUser = AvailabilityServices
                                            .isLicenseAvailableByUserAndByPlatform(matrix, entry.getKey(), per.getName(),
                                                                                       env.getKey(), entry.getValue());

									// A platform license available to the user makes the environment visible
									if (availbilityForUser)
									{
										foolProofForUser = true;
									}
								}
							}

							String envId = env.getKey();
							ComputingEnvironment cenv = env.getValue();
							// The entry is filled in completely even when foolProofForUser ends
							// false; it is then just not added.
							EnvironmentServices env2 = new EnvironmentServices();

							// Add environment to the list
							env2.setId(cenv.getName());
							env2.setDisplayName(cenv.getDisplayName());

							// Each URL field is set only when that service exists for this
							// environment; a missing service leaves its field unset.
							if (serviceSwym.containsKey(envId))
							{
								env2.setSwym(serviceSwym.get(envId).getUrl());
							}

							if (serviceSpace.containsKey(envId))
							{
								env2.setCstorage(serviceSpace.get(envId).getUrl());
								// Search, HPC and Design URLs are not fetched separately; URLUtil
								// derives them from the collaborative storage URL.
								env2.setSearch(URLUtil.enoviaToSearch(serviceSpace.get(envId).getUrl()));
								env2.setHpc(URLUtil.enoviaToHPC(serviceSpace.get(envId).getUrl()));
								env2.setDesign(URLUtil.enoviaToDesign(serviceSpace.get(envId).getUrl()));
							}

							if (serviceTagger.containsKey(envId))
							{
								env2.setTagger(serviceTagger.get(envId).getUrl());
							}

							if (serviceDrive.containsKey(envId))
							{
								env2.setDrive(serviceDrive.get(envId).getUrl());
							}

							if (serviceEbom.containsKey(envId))
							{
								env2.setE3Dbom(serviceEbom.get(envId).getUrl());
							}

							if (serviceOptimizer.containsKey(envId))
							{
								env2.setSpacontentoptimizer(serviceOptimizer.get(envId).getUrl());
							}

							// RTC URL of the environment
							Map<String, String> urls = URLServices.getServiceURL(matrix, envId);
							rtcURL = urls.get(AppsMngtConstants.ServiceName.RTC.name());

							// Dashboard, ENOVIA V5/V4, Passport and OnePart URLs are platform-wide
							// and identical for every listed environment.
							env2.setDashboard(ifweURL);
							env2.setEnoviav5(enoviav5URL);
							env2.setEnoviav4(enoviav4URL);

							env2.setPassport(passportURL);
							env2.setRtc(rtcURL);
							env2.setOnepart(onePartURL);

							// Correct user is also foolproof
							if (foolProofForUser)
							{
								list.getEnvironments().add(env2);
							}
						}
					}
					else
					{
						// Without granted platforms the response is still a success, with an empty
						// environment list.
						logger.info("User {} loaded GET /environment/list but has no granted platforms", per.getName());
					}
				}
				else
				{
					// On Premise, large fallback
					ComputingEnvironment env = new ComputingEnvironment("OnPremise");
					matrix.fetch(env);
					pcs.lap("fetch");

					EnvironmentServices env2 = new EnvironmentServices();
					env2.setId(env.getName());
					env2.setDisplayName(env.getDisplayName());

					// Flags: "swym" sets Swym only, "collaborativestorage" or "cstorage" set
					// Enovia only, and any other value, including empty or "tagger", sets both.
					boolean isSwym = false;
					boolean isEnovia = false;
					if (type.equalsIgnoreCase("swym"))
					{
						isSwym = true;
					}
					if (type.equalsIgnoreCase("collaborativestorage") || type.equalsIgnoreCase("cstorage"))
					{
						isEnovia = true;
					}
					if (!type.equalsIgnoreCase("swym") && !type.equalsIgnoreCase("collaborativestorage")
							&& !type.equalsIgnoreCase("cstorage"))
					{
						isSwym = true;
						isEnovia = true;
					}

					if (isSwym)
					{
						env2.setSwym(EnvPropertyUtil.getSwymURL(matrix.getContext()));
					}

					if (isEnovia)
					{
						// Same URL derivation as the root endpoint: the configured Enovia base
						// plus the context path, or the request's scheme, server, port and context
						// path when the property is empty.
						String baseURL = EnvPropertyUtil.getEnoviaURL(matrix.getContext());
						String baseURL2;
                        if (baseURL.isEmpty()) {
                            String scheme = req.getScheme();
                            String server = req.getServerName();
                            String context1 = req.getContextPath();

							baseURL2 = URLUtil.addSlashIfNeeded(scheme + "://" + server + ":" + req.getServerPort() + context1);
                        } else {
                            baseURL2 = URLUtil.addSlashIfNeeded(baseURL) + URLUtil.stripFirstSlash(req.getContextPath());
						}

						env2.setCstorage(baseURL2);

						// Unlike the cloud branch, HPC and Search come from their own properties
						// and are set only when non-null and non-empty.
						String hpcURL = EnvPropertyUtil.getCOSURL(matrix.getContext());
						if (hpcURL != null && !hpcURL.isEmpty()) env2.setHpc(hpcURL);
						String searchURL = EnvPropertyUtil.getSearchURL(matrix.getContext());
						if (searchURL != null && !searchURL.isEmpty()) env2.setSearch(searchURL);

					}

					// Add Passport URL
					env2.setPassport(passportURL);
					// rtcURL is still the initial empty string on-premise.
					env2.setRtc(rtcURL);
					env2.setOnepart(onePartURL);
					env2.setDashboard(ifweURL);

					env2.setEnoviav5(enoviav5URL);
					env2.setEnoviav4(enoviav4URL);

					list.getEnvironments().add(env2);
				}
			}

			pcs.lap("response");
			// The read-only transaction is committed on success; the catch path aborts it instead.
			matrix.commit();
			pcs.lap("commit").log();

			return Response.ok(list).cacheControl(RestUtil.noCache()).build();
		}
		catch (MatrixException | MQLException | DSLSException e)
		{
			LoggerFactory.getLogger(EnvironmentResource.class).error("Exception in /environment/list", e);
			matrix.abortIfActive();
			return RestResponse.serverError(nls);
		}
		finally
		{
			context.shutdown();
		}
	}

	/**
	 * Add first manager
	 */
	@GET
	@Path("/addfirstmanager")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
	public Response addFirstManager(@Context HttpServletRequest req, @DefaultValue("") @QueryParam("token") String platformToken,
			@DefaultValue("3") @QueryParam("tries") int tries, @DefaultValue("3000") @QueryParam("delay") int delay)
			throws MatrixException
	{
		PCS pcs = new PCS("get-environment-addfirstnamager");
		NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", req.getLocale());

		if (platformToken.isEmpty()) return RestResponse.badRequest("token is required");

		// The caller's identity comes from the CAS attributes of the request, not from a matrix
		// context; the database work below runs as DB admin.
		Map<CASUtil.Attribute, String> userMap = RestCASUtil.getUserInfos(req);
		String uSrId = userMap.get(CASUtil.Attribute.id);
		pcs.lap("passport");

		logger.debug("Add first manager by user {}", uSrId);

		Matrix matrix = new Matrix();
		try
		{
			// Authenticate as admin_platform
			matrix.authenticateAsDBAdmin();
			pcs.lap("authenticate");

			// The same env object goes to addFirstManager and then to updateToken, so whatever the
			// first call sets on it reaches the second.
			ComputingEnvironment env = new ComputingEnvironment("");
			FirstManagerServices.FIRST_MANAGER_STATUS status = FirstManagerServices.addFirstManager(matrix, platformToken, userMap, tries, delay, env);

			// A read-write transaction is opened only when addFirstManager did not leave one
			// active, so updateToken always runs inside a transaction.
			if (!matrix.isTransactionActive())
			{
				matrix.beginTransactionReadWrite();
			}
			// The token is updated for every status, failures included, and committed with
			// commitWithCheck before the status is mapped to a response.
			APIServiceUtil.updateToken(matrix, env, status, userMap, nls);

			matrix.commitWithCheck();
			pcs.lap("done").log();

			// SUCCESS returns a localized success. Every listed failure except SYNCHRO_FAIL
			// returns HTTP 200 with error code 1 and a localized message, so clients must read the
			// body. SYNCHRO_FAIL and any other status give a server error with fixed English text.
			switch (status)
			{
				case SUCCESS:
					return RestResponse.success(nls.getMessage("platformticket.success"));
				case TOKEN_DECRYPT_ERROR:
					return RestResponse.error(HttpServletResponse.SC_OK, 1, nls.getMessage("platformticket.error.decrypt"));
				case TICKET_WRONG_INFO:
					return RestResponse.error(HttpServletResponse.SC_OK, 1, nls.getMessage("platformticket.error.wrong"));
				case TICKET_ALREADY_CONSUMED:
					return RestResponse.error(HttpServletResponse.SC_OK, 1, nls.getMessage("platformticket.error.alreadyconsumed"));
				case TICKET_LOCKED:
					return RestResponse.error(HttpServletResponse.SC_OK, 1, nls.getMessage("platformticket.error.locked"));
				case PASSPORT_FAIL:
					return RestResponse.error(HttpServletResponse.SC_OK, 1, nls.getMessage("platformticket.error.passport"));
				case DSLS_FAIL:
					return RestResponse.error(HttpServletResponse.SC_OK, 1, nls.getMessage("platformticket.error.dsls"));
				case DSLS_FAIL_CASUAL:
					return RestResponse.error(HttpServletResponse.SC_OK, 1, nls.getMessage("platformticket.error.dsls.casual"));
				case MYAPPS_FAIL:
					return RestResponse.error(HttpServletResponse.SC_OK, 1, nls.getMessage("platformticket.error.myapps"));
				case PENDING:
					return RestResponse.error(HttpServletResponse.SC_OK, 1, nls.getMessage("platformticket.error.pending"));
				case SYNCHRO_FAIL:
					return RestResponse.serverError("Synchro error");
				default:
					return RestResponse.serverError("Unknown error");
			}
		}
		catch (Exception e)
		{
			logger.error("Exception in GET /environment/addfirstmanager", e);
			matrix.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		}
		finally
		{
			matrix.getContext().shutdown();
		}
	}

	/**
	 * Retrieve all environment roles for an application (role, visibility,
	 * status)
	 */
	@GET
	@Path("/listroles")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
	public Response listEnvironmentRoles(@Context HttpServletRequest req) throws MatrixException, IOException
	{
		PCS pcs = new PCS("get-environment-listroles");
		NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", req.getLocale());

		matrix.db.Context context = getAuthenticatedContext(req, false);
		Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");
		logger.info(RestUtil.dump(req, matrix));

		try
		{
			// Start transaction
			matrix.beginTransactionReadOnly();
			pcs.lap("transaction");

			// Current person
			Person per = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

			Map<String, ComputingEnvironment> envs = ComputingEnvironmentUtil.fetchManagedPlatformsExistence(matrix, per);
			pcs.lap("platforms");
			// The transaction is committed right after the platform check. Everything after it is
			// built from UserRights and the NLS catalog.
			matrix.commit();
			pcs.lap("commit");

			RoleAgreementList list = new RoleAgreementList();
			if (envs.isEmpty())
			{
				return Response.ok(list).cacheControl(RestUtil.noCache()).build();
			}

			// Add status to the list
			for (UserRight value : UserRights.getCollection().values())
			{
				Role status = new Role();
				status.setId(value.getUiId());
				status.setName(nls.getMessage(value.getNlsKey()));
				list.getRoles().add(status);
			}

			// Administrator and member roles
			UserRight admin = UserRights.getById(HasMembers.Role.ADMIN);
			Role rolemngt = new Role();
			rolemngt.setId(admin.getUiId());
			rolemngt.setName(nls.getMessage(admin.getNlsKey()));

			UserRight memb = UserRights.getById(HasMembers.Role.MEMBRE);
			Role rolevisu = new Role();
			rolevisu.setId(memb.getUiId());
			rolevisu.setName(nls.getMessage(memb.getNlsKey()));

			RoleList flat = new RoleList();
			flat.getRoles().add(rolevisu);
			flat.getRoles().add(rolemngt);
			list.setRolelist(flat);

			// Visibilities
			Agreement internal = new Agreement();
			internal.setId("0");
			internal.setName(nls.getMessage("visibility.employee"));

			Agreement extrnl = new Agreement();
			extrnl.setId("1");
			extrnl.setName(nls.getMessage("visibility.contractor"));

			list.getAgreements().add(internal);
			list.getAgreements().add(extrnl);

			// Status list
			Status activeStatus = new Status();
			activeStatus.setId("0");
			activeStatus.setName(nls.getMessage("status.active"));

			Status pending = new Status();
			pending.setId("1");
			pending.setName(nls.getMessage("status.pending"));

			list.getStatus().add(activeStatus);
			list.getStatus().add(pending);

			pcs.lap("done").log();
			return Response.ok(list).cacheControl(RestUtil.noCache()).build();
		}
		catch (MatrixException | MQLException e)
		{
			logger.error("Exception in GET /environment/listroles", e);
			matrix.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		}
		finally
		{
			context.shutdown();
		}
	}

	/**
	 * Get a Fcs Ticket used to upload a file
	 * 
	 * @param req
	 * @param resp
	 * @param envid
	 * @param type
	 *            , the file type: tos, dp, cookies, legalInfos
	 * @throws Exception
	 */
	@GET
	@Path("/ticket")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
	public Response getTicket(@Context HttpServletRequest req, @Context HttpServletResponse resp,
			@DefaultValue("") @QueryParam("envid") String envid, @DefaultValue("") @QueryParam("type") String type)
			throws MatrixException, Exception
	{

		PCS pcs = new PCS("get-environment-ticket");
		matrix.db.Context context = getAuthenticatedContext(req, false);
		Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");
		logger.info(RestUtil.dump(req, matrix));
		try
		{
			// Start transaction
			matrix.beginTransactionReadOnly();
			pcs.lap("transaction");

			ComputingEnvironment env = new ComputingEnvironment(envid);
			matrix.fetch(env);
			pcs.lap("fetch");
			// A non-platform environment is refused with 403 after the transaction is aborted, so
			// no ticket is issued for it.
			if (!env.isPlatform())
			{
				// fcs is called on non platform, return 403
				logger.error("Environment {} is not a platform", env);
				matrix.abort();
				return RestResponse.forbidden();
			}
			matrix.commit();
			pcs.lap("commit");

			// the URL will be used by the FCS to call back the UploadFile
			// servlet
			String myAppsURL = EnvPropertyUtil.getMyAppsURL(matrix.getContext());
			myAppsURL = myAppsURL.substring(0, myAppsURL.lastIndexOf("/"));

			Map<CASUtil.Attribute, String> userInfos = null;
			// A failure to read the CAS attributes is only logged here; the response is not
			// affected at this point.
			try
			{
				userInfos = RestCASUtil.getUserInfos(req);
			}
			catch (Exception e)
			{
				logger.error("Exception in POST /environment/ticket -> RestCASUtil.getUserInfos(req)", e);
			}

			// Set MCS Url
			Framework.setMCSUrl(req.getSession(), myAppsURL);

			// The first Url will be used by the user client to communicate with the FCS
			// The FCS use the two next urls
			String actionUrl = "/resources/AppsMngt/environment/uploadfile/fcs?envid=" + env.getName() + "&type=" + type + "&userTrigram="
					+ userInfos.get(CASUtil.Attribute.id) + "&userSsoId="
					+ userInfos.get(CASUtil.Attribute.ssoId) + "&userId="
					+ userInfos.get(CASUtil.Attribute.username);
			// Success and failure both go to /uploadfile/message and differ only in the error flag
			// that uploadFileResult tests.
			String successUrl = "/resources/AppsMngt/environment/uploadfile/message?error=false&envid=" + env.getName() + "&type=" + type;
			String failureUrl = "/resources/AppsMngt/environment/uploadfile/message?error=true&envid=" + env.getName() + "&type=" + type;

			// The pre-checkin ticket is requested for a single file with the three callback URLs.
			TicketWrapper fcsTicket = HttpPreCheckin.doIt(matrix.getContext(), "STORE", 1, actionUrl, successUrl, failureUrl, req, resp);
			pcs.lap("checkin");

			// The client gets the ticket's export string and action URL and uses them to send the
			// file to the FCS.
			TicketWrap tmpTicket = new TicketWrap();
			tmpTicket.setFcsJobTicket(fcsTicket.getExportString());
			tmpTicket.setFcsUrl(fcsTicket.getActionURL());

			pcs.lap("response").log();
			return Response.ok(tmpTicket).cacheControl(RestUtil.noCache()).build();
		}
		catch (MatrixException | MQLException e)
		{
			logger.error("Exception in GET /environment/ticket", e);
			matrix.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		}
		finally
		{
			context.shutdown();
		}
	}


	/**
	 * Issues an FCS checkout ticket for a file stored on an environment object.
	 */
	@GET
	@Path("/checkoutticket")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
	public Response getCheckoutTicket(@Context HttpServletRequest req, @Context HttpServletResponse resp,
			@DefaultValue("") @QueryParam("envid") String envid, @DefaultValue("") @QueryParam("file") String file, @DefaultValue("")@HeaderParam("X-3DCOMPASS")String key)
			throws Exception
	{
		PCS pcs = new PCS("get-environment-checkoutticket");
		matrix.db.Context context=null;
		Matrix matrix=null;
		// When the X-3DCOMPASS header equals this fixed constant, the request runs as DB admin
		// with no request context. Otherwise the request's user is authenticated.
		if(key.equals("<COMPASS_KEY_PLACEHOLDER>"))
		{
		matrix = new Matrix();
		matrix.authenticateAsDBAdmin();
		}
		else 
		{
		context = getAuthenticatedContext(req, false);
		matrix = new Matrix(context);
		}
		pcs.lap("authenticate");
		
		logger.info(RestUtil.dump(req, matrix));
		try
		{
			// Start transaction
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			ComputingEnvironment env = new ComputingEnvironment(envid);
			matrix.fetch(env);
			pcs.lap("fetch");

			matrix.commit();
			pcs.lap("commit");

			// Error callback URL
			String errorUrl = "/resources/AppsMngt/environment/uploadfile/message?error=true&envid=" + env.getName();

			// Parallel one-element arrays: the environment's object id, the requested file name,
			// format "generic", unlocked, and an empty intent. "generic" is also the format
			// uploadfile checks files in with.
			String[] docIds = new String[] { env.getId() };
			String[] filenames = new String[] { file };
			String[] formats = new String[] { "generic" };
			String[] locked = new String[] { "false" };
			String[] enos_intent = new String[] { "" };

			// Only the error callback URL is supplied; the other URL arguments are null.
			TicketWrapper fcsTicket = HttpCheckout.doIt(matrix.getContext(), docIds, filenames, formats, locked, enos_intent, false, null, errorUrl, null, req, resp );
			pcs.lap("checkout");

			TicketWrap tmpTicket = new TicketWrap();
			tmpTicket.setFcsJobTicket(fcsTicket.getExportString());
			tmpTicket.setFcsUrl(fcsTicket.getActionURL());

			pcs.lap("response").log();
			return Response.ok(tmpTicket).cacheControl(RestUtil.noCache()).build();
		}
		catch (MatrixException | MQLException e)
		{
			logger.error("Exception in GET /environment/checkoutticket", e);
			matrix.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		}
		finally
		{
			// In the admin branch context stays null, so the admin Matrix's own context is shut
			// down instead.
			if(context!=null)
			context.shutdown();
			else
			matrix.getContext().shutdown();
			
		}
	}

	/**
	 * Executed by the FCS once a file has been uploaded.
	 */
	@POST
	@Path("/uploadfile/fcs")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.TEXT_HTML })
	public Response uploadfile(@Context HttpServletRequest req, @DefaultValue("") @FormParam("file_0_name") String filename,
			@DefaultValue("") @FormParam("__fcs__jobReceipt") String jobreceipt, @DefaultValue("") @QueryParam("envid") String envid,
			@DefaultValue("") @QueryParam("type") String type, @DefaultValue("") @QueryParam("userTrigram") String userTrigram,
			@DefaultValue("") @QueryParam("userSsoId") String userSsoId, @DefaultValue("") @QueryParam("userId") String userId)
			throws MatrixException
	{

		PCS pcs = new PCS("post-environment-uploadfile-fcs");
		NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", req.getLocale());

		if (envid.isEmpty())
		{
			logger.error("{} /environment/uploadfile/fcs called with invalid arguments: envid is EMPTY", req.getMethod());
			return Response.ok(nls.getMessage("error.severe")).build();
		}

		// Accepted types, case-insensitive: TOS, DP, cookies and legalInfos. Anything else is
		// rejected before any authentication.
		if (!type.equalsIgnoreCase("TOS") && !type.equalsIgnoreCase("DP") && !type.equalsIgnoreCase("cookies")
				&& !type.equalsIgnoreCase("legalInfos"))
		{
			logger.error("{} /environment/uploadfile/fcs called with invalid arguments: type is invalid", req.getMethod());
			return Response.ok(nls.getMessage("error.severe")).build();
		}

		// TRACE - to identify what is being sent from the client
		logger.debug("POST /uploadfile/fcs");
		logger.debug("file_0_name={}", filename);
		logger.debug("__fcs__jobReceipt={}", jobreceipt);

		// Ensure the extension of the file is ok
		String ext = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
		Set<String> nsp = new HashSet<>();

		// .doc and .docx are accepted as well
		nsp.add("pdf");
		nsp.add("doc");
		nsp.add("docx");
		if (!nsp.contains(ext))
		{
			logger.error("{} /environment/uploadfile/fcs called with invalid extension '{}'", req.getMethod(), ext);
			return Response.ok(nls.getMessage("fcs.upload.wronginfo")).build();
		}
		pcs.lap("file");

		// The work runs as DB admin; the uploading user is known only from the query parameters,
		// which are used solely for auditing.
		Matrix matrix = new Matrix();
		try
		{
			// Authenticate as admin_platform
			matrix.authenticateAsDBAdmin();
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(req, matrix));

			// Audit only when the user information is complete
			boolean auditEnabled = false;
			if (com.lanvebex.i3dx.appsmodel.util.Util.isNotNullAndNotEmpty(userTrigram)
					&& com.lanvebex.i3dx.appsmodel.util.Util.isNotNullAndNotEmpty(userSsoId)
					&& com.lanvebex.i3dx.appsmodel.util.Util.isNotNullAndNotEmpty(userId))
			{
				auditEnabled = true;
			}
			else
			{
				logger.debug("Build auditLog : The authenticated user information is missing ");
			}

			// Start transaction
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			ComputingEnvironment env = new ComputingEnvironment(envid);
			matrix.fetch(env);
			pcs.lap("fetch");

			// TOS by default
			String oldType = env.getTOS();

			if (type.equalsIgnoreCase("dp"))
			{
				oldType = env.getDP();
			}

			if (type.equalsIgnoreCase("cookies"))
			{
				oldType = env.getCookies();
			}

			if (type.equalsIgnoreCase("legalInfos"))
			{
				oldType = env.getLegalInfos();
			}

			// Delete old file if not in used by anything else
			if (!oldType.isEmpty())
			{
				logger.debug("A file named '{}' already exists on environment {}", oldType, env);
				int cnt = 0;

				// If still in use, do not delete
				if (env.getTOS().equals(oldType)) cnt++;
				if (env.getDP().equals(oldType)) cnt++;
				if (env.getCookies().equals(oldType)) cnt++;
				if (env.getLegalInfos().equals(oldType)) cnt++;

				if (cnt == 1)
				{
					BusinessObjectUtil.deleteBusFile(matrix, env, oldType);
					pcs.lap("delete");
					logger.debug("File {} has been removed from environment {}", oldType, env);
				}
				else
				{
					logger.debug("File {} is assigned to {} attributes ! File is not removed.", oldType, cnt);
				}
			}
			pcs.lap("check");

			// Now checkin
			ArrayList<BusinessObjectProxy> fileObjects = new ArrayList<>();
			BusinessObjectProxy fileObject = new BusinessObjectProxy(env.getId(), "generic", filename, true, false);
			fileObjects.add(fileObject);

			// FCS Check-In the file
			Checkin.doIt(matrix.getContext(), jobreceipt, fileObjects, false);
			pcs.lap("checkin");

			// Normalize filename
			String fn = filename.substring(filename.lastIndexOf("\\") + 1);

			// Store the new file name on the matching attribute
			if (type.equalsIgnoreCase("tos"))
			{
				env.setTOS(fn);
				logger.debug("TOS file has been set to {}", fn);
				if (auditEnabled)
				{
					AuditLog auditLog = new AuditLog(req, envid);
					auditLog.setContext(matrix.getContext());
					auditLog.setAdminTrigram(userTrigram);
					auditLog.setSsoId(userSsoId);
					auditLog.setUserId(userId);
					auditLog.addInput("fileName", fn);
					auditLog.saveLog(AuditEventType.T_AND_C_ACTIVATE, true);
				}
			}
			if (type.equalsIgnoreCase("dp"))
			{
				env.setDP(fn);
				logger.debug("DP file has been set to {}", fn);
				if (auditEnabled)
				{
					AuditLog auditLog = new AuditLog(req, envid);
					auditLog.setContext(matrix.getContext());
					auditLog.setAdminTrigram(userTrigram);
					auditLog.setSsoId(userSsoId);
					auditLog.setUserId(userId);
					auditLog.addInput("fileName", fn);
					auditLog.saveLog(AuditEventType.DP_ACTIVATE, true);
				}

			}

			if (type.equalsIgnoreCase("cookies"))
			{
				env.setCookies(fn);
				logger.debug("Cookies file has been set to {}", fn);
				if (auditEnabled)
				{
					AuditLog auditLog = new AuditLog(req, envid);
					auditLog.setContext(matrix.getContext());
					auditLog.setAdminTrigram(userTrigram);
					auditLog.setSsoId(userSsoId);
					auditLog.setUserId(userId);
					auditLog.addInput("fileName", fn);
					auditLog.saveLog(AuditEventType.COOKIE_EDIT, true);
				}

			}

			if (type.equalsIgnoreCase("legalInfos"))
			{
				env.setLegalInfos(fn);
				logger.debug("LegalInfos file has been set to {}", fn);
				if (auditEnabled)
				{
					AuditLog auditLog = new AuditLog(req, envid);
					auditLog.setContext(matrix.getContext());
					auditLog.setAdminTrigram(userTrigram);
					auditLog.setSsoId(userSsoId);
					auditLog.setUserId(userId);
					auditLog.addInput("fileName", fn);
					auditLog.saveLog(AuditEventType.LEGAL_ACTIVATE, true);
				}

			}

			// Update all attributes
			matrix.update(env);
			pcs.lap("update");

			// Update Task
			UnacceptAsync.Type cleanType = null;
			if (type.equalsIgnoreCase("tos"))
			{
				cleanType = UnacceptAsync.Type.TOS_ONLY;
			}
			else if (type.equalsIgnoreCase("dp"))
			{
				cleanType = UnacceptAsync.Type.DP_ONLY;
			}
			else if (type.equalsIgnoreCase("cookies"))
			{
				cleanType = UnacceptAsync.Type.COOKIES;
			}

			if (cleanType != null)
			{
				// The task is started before the commit and receives the same Matrix and
				// environment.
				new UnacceptAsync(matrix, cleanType, env).start();
				pcs.lap("unaccept-async");
			}

			// Commit
			matrix.commit();
			pcs.lap("commit").log();

			// Feedback to the user
			return Response.ok(nls.getMessage("fcs.upload.success")).build();
		}
		catch (Exception e)
		{
			logger.error("Exception in POST /environment/uploadfile/fcs", e);
			matrix.abort();
			return Response.ok(nls.getMessage("error.severe")).build();
		}
		finally
		{
			matrix.getContext().shutdown();
		}
	}

	/**
	 * Executed on the client side once the file has been uploaded.
	 */
	@POST
	@Path("/uploadfile/message")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
	public Response uploadFileResult(@Context HttpServletRequest req, @DefaultValue("false") @QueryParam("error") String isError)
	{

		NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", req.getLocale());

		if (isError.equals("false"))
		{
			return RestResponse.success(nls.getMessage("fcs.upload.success"));
		}

		return RestResponse.serverError(nls.getMessage("fcs.upload.error"));
	}

	/**
	 * Remove a file from an environment object (TOS, DP, cookies or legal information)
	 */
	@GET
	@Path("/removefile")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
	public Response removeFile(@Context HttpServletRequest req, @DefaultValue("") @QueryParam("envid") String envid,
			@DefaultValue("") @QueryParam("type") String type)
	{

		PCS pcs = new PCS("get-environment-removefile");
		NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", req.getLocale());

		// try-with-resources closes the context on every return path, including the early error
		// returns.
		try (matrix.db.Context context = getAuthenticatedContext(req, false))
		{
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(req, matrix));

			// Invalid envid or type is answered with a generic localized server error, not with a
			// bad request.
			if (envid.isEmpty())
			{
				logger.error("{} /environment/removefile called with invalid arguments: envid is EMPTY", req.getMethod());
				return RestResponse.serverError(nls);
			}

			if (!type.equalsIgnoreCase("TOS") && !type.equalsIgnoreCase("DP") && !type.equalsIgnoreCase("cookies")
					&& !type.equalsIgnoreCase("legalInfos"))
			{
				logger.error("{} /environment/removefile called with invalid arguments: type is invalid", req.getMethod());
				return RestResponse.serverError(nls);
			}

			// Start transaction
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			ComputingEnvironment env = new ComputingEnvironment(envid);
			matrix.fetch(env);
			pcs.lap("fetch");

			// TOS by default
			String currentFileName = env.getTOS();

			if (type.equalsIgnoreCase("dp"))
			{
				currentFileName = env.getDP();
			}
			if (type.equalsIgnoreCase("cookies"))
			{
				currentFileName = env.getCookies();
			}
			if (type.equalsIgnoreCase("legalInfos"))
			{
				currentFileName = env.getLegalInfos();
			}

			// Delete current file
			if (!currentFileName.isEmpty())
			{

				// Same count as in upload. With TOS "a.pdf" and DP "b.pdf", removing DP gives cnt
				// 1 and deletes b.pdf. If DP were also "a.pdf", cnt would be 2 and the file would
				// stay.
				int cnt = 0;
				// If still in use, do not delete
				if (env.getTOS().equals(currentFileName))
				{
					cnt++;
				}
				if (env.getDP().equals(currentFileName))
				{
					cnt++;
				}
				if (env.getCookies().equals(currentFileName))
				{
					cnt++;
				}
				if (env.getLegalInfos().equals(currentFileName))
				{
					cnt++;
				}

				if (cnt == 1)
				{
					BusinessObjectUtil.deleteBusFile(matrix, env, currentFileName);
					pcs.lap("delete");
					logger.debug("File {} has been removed from environment {}", currentFileName, env);
				}
				else
				{
					logger.debug("File {} is assigned to {} attributes ! File is not removed.", currentFileName, cnt);
				}
			}
			else
			{
				matrix.abort();
				return Response.status(Response.Status.NOT_FOUND).build();
			}

			// Also expose type: wipe it out
			if (type.equalsIgnoreCase("tos"))
			{
				env.setTOS("");
			}
			if (type.equalsIgnoreCase("dp"))
			{
				env.setDP("");
			}
			if (type.equalsIgnoreCase("cookies"))
			{
				env.setCookies("");
			}
			if (type.equalsIgnoreCase("legalInfos"))
			{
				env.setLegalInfos("");
			}

			// Update all attributes
			matrix.update(env);
			pcs.lap("update");

			// Update Task
			UnacceptAsync.Type cleanType = null;
			if (type.equalsIgnoreCase("tos"))
			{
				cleanType = UnacceptAsync.Type.TOS_ONLY;
			}
			else if (type.equalsIgnoreCase("dp"))
			{
				cleanType = UnacceptAsync.Type.DP_ONLY;
			}
			else if (type.equalsIgnoreCase("cookies"))
			{
				cleanType = UnacceptAsync.Type.COOKIES;
			}

			// Unaccept as a task
			if (cleanType != null)
			{
				new UnacceptAsync(matrix, cleanType, env).start();
				pcs.lap("unaccept-async");
			}

			// Commit
			matrix.commit();
			pcs.lap("commit").log();

			return RestResponse.success(nls.getMessage("fcs.remove.success"));

		}
		catch (MatrixException | MQLException e)
		{
			// Matrix and MQL errors return their message as a server error; the context is still
			// closed by the try-with-resources.
			logger.error("Exception in GET /environment/removefile", e);
			return RestResponse.serverError(e.getMessage());
		}
	}
}
