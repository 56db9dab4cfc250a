/*
 * Serves the REST endpoints under /platform. They read one environment or all of the caller's
 * environments, update a platform's settings, list the platforms a user manages, invite users by
 * email, edit legal and self-experience settings, and read audit events and statistics. Each
 * endpoint gets an authenticated database context from the request, wraps it in a Matrix, opens a
 * transaction, and fetches the caller's Person and the target ComputingEnvironment. It then checks
 * membership or admin rights before building a response object from environment attributes, while
 * PCS records named timing laps as steps finish. Once obtained, the context is shut down in a
 * finally block or closed by try-with-resources, and private helpers build location lists, export
 * infos and audit filters and switch on-premise triggers around bulk invitations.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Site;
import com.lanvebex.i3dx.appsmodel.matrix.admin.util.SiteUtil;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Company;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil;
import com.lanvebex.i3dx.appsmodel.model.util.CompanyUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.NotificationProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AuditEventServices;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.CatEnvServices;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.JSONServices;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.NativeAppsServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.RefreshCacheAsync;
import com.lanvebex.i3dx.appsservices.RefreshCompassAsync;
import com.lanvebex.i3dx.appsservices.RefreshLastModifiedAsync;
import com.lanvebex.i3dx.appsservices.StoreRequest;
import com.lanvebex.i3dx.appsservices.UnacceptAsync;
import com.lanvebex.i3dx.appsservices.business.BusinessExperienceServices;
import com.lanvebex.i3dx.appsservices.business.BusinessMngtServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.AuditEventsV2;
import com.lanvebex.i3dx.appsservices.dto.ExportInfosDTO;
import com.lanvebex.i3dx.appsservices.dto.PCSResponse;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.probes.StatsUtils;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.share.ShareServices;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.user.ExportServices;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.config.SitesConfig;
import com.lanvebex.i3dx.rest.appsmngttypes.CoupleIDNameAvailableString;
import com.lanvebex.i3dx.rest.appsmngttypes.CoupleIDNameString;
import com.lanvebex.i3dx.rest.appsmngttypes.ExportInfos;
import com.lanvebex.i3dx.rest.appsmngttypes.InvitationStatus;
import com.lanvebex.i3dx.rest.appsmngttypes.InvitationStatusEmail;
import com.lanvebex.i3dx.rest.appsmngttypes.LegalDataUI;
import com.lanvebex.i3dx.rest.appsmngttypes.ManagedPlatform;
import com.lanvebex.i3dx.rest.appsmngttypes.ManagedPlatformList;
import com.lanvebex.i3dx.rest.appsmngttypes.Messaging;
import com.lanvebex.i3dx.rest.appsmngttypes.Platform;
import com.lanvebex.i3dx.rest.appsmngttypes.PlatformAvailability;
import com.lanvebex.i3dx.rest.appsmngttypes.PlatformFeatures;
import com.lanvebex.i3dx.rest.appsmngttypes.PlatformLegal;
import com.lanvebex.i3dx.rest.appsmngttypes.PlatformList;
import com.lanvebex.i3dx.rest.appsmngttypes.SelfExpAgreement;
import com.lanvebex.i3dx.rest.appsmngttypes.SelfExpDataUI;
import com.lanvebex.i3dx.rest.appsmngttypes.Share;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root resource for /platform. getAuthenticatedContext, which every endpoint calls, is inherited
 * from RestService. The class keeps no per-request state in fields: everything lives in method
 * locals, so endpoints can run concurrently on one instance.
 */
@Path("/platform")
public class PlatformResource extends RestService {
	private static final Logger logger = LoggerFactory.getLogger(PlatformResource.class);

	/**
	 * Works in two modes chosen by id. With an id it returns one Platform with services, legal
	 * data, scripts and optional license availability. Without one it returns a PlatformList of
	 * every environment where the caller's membership is both granted and active. The availability
	 * flag switches the single-platform path from a CSV-only check to full per-license counts.
	 * key=messaging short-circuits to a small response carrying only the messaging flag and a few
	 * basic fields.
	 */
	@GET
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getPlatform(@Context HttpServletRequest httpRequest,
							    @DefaultValue("") @QueryParam("id") String id,
								@DefaultValue("false") @QueryParam("availability") boolean availability,
								@QueryParam("key") String key) throws MatrixException {
		// PCS gathers named laps through the request; the lap names show in timing logs, so keep
		// them stable when moving steps.
		PCS pcs = new PCS("get-platform");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", httpRequest.getLocale());
		// The context is not closed by try-with-resources here; the finally block at the end of
		// the method shuts it down, so every return path must stay inside that try.
		matrix.db.Context context = getAuthenticatedContext(httpRequest, false);
		Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");

		if (logger.isInfoEnabled())
			logger.info(RestUtil.dump(httpRequest, matrix));

		try {
			// A read-write transaction is opened even though this endpoint only reads.
			// fetchExportInfos commits it, and opens a new one when none is active, so after an
			// admin's export infos are fetched the remaining reads run outside the original
			// transaction.
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(user);

			List<Site> sites = SiteUtil.getSites(matrix);
			Set<Company> companies = CompanyUtil.fetchCompanies(matrix);

			// The pattern keeps only scheme and host. A passport URL made of scheme, host and a
			// path comes back as scheme plus host. A value that does not match, for example one
			// without an http or https scheme, is left unchanged by replaceAll.
			String webRegExp = "^(https?://[^/]+)(/.*)?$";        // let's manage HTTP protocol too
			String passportUrl = EnvPropertyUtil.getPassportURL(matrix.getContext()).replaceAll(webRegExp, "$1");  // 3DPassport base URL for the /platform API
			boolean isVPC = EnvPropertyUtil.isVPC(matrix);

			if (!id.isEmpty()) {
				// The on-premise flag drives three later choices: the launcher URL override,
				// whether the documentation service is read, and which availability source is
				// used.
				boolean OnPremisse = EnvPropertyUtil.isOnPremisse(matrix.getContext());
				// Specific platform given
				ComputingEnvironment platform = new ComputingEnvironment(id);
				matrix.fetch(platform);
				PlatformFeatures features = new PlatformFeatures();
				// Cross-company collaboration is offered as a feature exactly when the environment
				// is not flagged by isDSTenant().
				features.setCrossCompany(!platform.isDSTenant());

				ComputingEnvironment wu = null;
				boolean canAddToPlatform = false;
				// A linked environment is only followed for platform-type environments.
				// canAddToPlatform becomes true when more than one environment links to the same
				// WU. Two platforms sharing one WU give countLinked 2 and true; a WU used by this
				// platform alone gives 1 and false.
				if (platform.isPlatform() && !platform.getLinkedEnvironment().isEmpty()) {
					wu = new ComputingEnvironment(platform.getLinkedEnvironment());
					matrix.fetch(wu);
					int linked = ComputingEnvironmentUtil.countLinked(matrix, wu);
					canAddToPlatform = linked > 1;
				}

				// Access rule: without a membership the caller passes only with support access.
				// With a membership it must be granted, and support access does not override a
				// membership that exists but is not granted.
				HasMembers hasMembers = new HasMembers(user, platform);
				boolean hasSupportAccess = AccessControls.hasAuthorizationSupportAccess(matrix, user.getName());

				boolean exists = matrix.exists(hasMembers);
				logger.debug("LA");
				logger.debug(Boolean.toString(hasSupportAccess));
				logger.debug(Boolean.toString(exists));

				if (!exists) {
					if (!hasSupportAccess) {
						matrix.abort();
						return RestResponse.forbidden();
					}
				} else {
					// The relation is fetched only when it exists. In the support-access case
					// hasMembers keeps its unfetched state, and its isAdmin result decides below
					// whether export infos are added.
					matrix.fetch(hasMembers);
					if (!hasMembers.isGranted()) {
						matrix.abort();
						return RestResponse.forbidden();
					}
				}

				// Unread notifications are counted over the platform and, when one was found, its
				// linked WU together, so the badge covers both.
				Set<String> platforms = new HashSet<>();
				platforms.add(platform.getName());
				if (wu != null) {
					platforms.add(wu.getName());
				}

				int unread = NotificationProductUtil.unread(matrix, platforms);

				Platform p = new Platform();
				p.setId(platform.getName());
				p.setHasBusinessExperience( BusinessExperienceServices.platformHasBusinessExperience(matrix , platform.getName()));

				// Export infos are computed only for admins. Each fetchExportInfos call commits
				// the current transaction, which is why later reads in this branch can run without
				// one.
				if (hasMembers.isAdmin()) {
					p.setExportInfos(fetchExportInfos(httpRequest, matrix, platform, ExportServices.Type.getUser(EnvPropertyUtil.isOnPremisse(matrix.getContext()))));
					p.setExportRolesInfos(fetchExportInfos(httpRequest, matrix, platform, ExportServices.Type.getRole(EnvPropertyUtil.isOnPremisse(matrix.getContext()))));
				}

				// Default Launcher Url
				String defaultLauncherUrlHttp = FactoryRepository.getInstance().getFeatureRepository(matrix).getDefaultLauncherUrlHttp();
				if (!defaultLauncherUrlHttp.isEmpty()) {
					p.setLauncherUrl(defaultLauncherUrlHttp);
				}

				// On premise specific, overrided launcher url
				if (OnPremisse && !platform.getLauncherUrl().isEmpty()) {
					p.setLauncherUrl(platform.getLauncherUrl());
				}

				p.setVpc(isVPC);
				// Messaging-only response: id, business-experience flag, admin export infos,
				// launcher URL, VPC flag, display name and messaging flag are set. Everything
				// after this point is skipped, and the transaction is aborted before returning.
				if (key != null && key.equals("messaging")) {
					// Platforms show their display name as stored. For other environments the
					// display name is used as a key into the NLS catalog, so a WU gets a
					// translated label.
					p.setName(platform.isPlatform() ? platform.getDisplayName() : catalog.getMessage(platform.getDisplayName()));
					Messaging messaging = new Messaging();
					messaging.setEnabled(platform.is3DMessaging());
					p.setMessaging(messaging);

					matrix.abort();
					return RestResponse.success(p, httpRequest, pcs, RestUtil.noCache()).build();
				}
				p.setFeatures(features);
				p.setType(platform.isPlatform() ? "platform" : "wu");
				p.setPlatform(platform.isPlatform());
				p.setStaging(platform.isStaging());
				p.setName(platform.isPlatform() ? platform.getDisplayName() : catalog.getMessage(platform.getDisplayName()));
				p.setFolder(platform.getFolder());
				p.setFolderLinux(platform.getFolderLinux());
				p.setSelfexp(platform.isSelfExperience());
				p.setSelfexpApproval(platform.isSelfExperienceApproval());
				p.setCrossCompany(platform.isCrossCompany());
				p.setRoleRequest(platform.isRoleRequest());
				p.setRoleRequestWU(wu != null && wu.isRoleRequest());
				p.setRoleRequestWUActivation(canAddToPlatform);
				p.setAdmin(hasMembers.isAdmin());
				p.setContentInstallation(platform.isContentInstallation());
				p.setLockInstallation(platform.isLockInstallation());
				p.setLockInstallationUpdate(platform.isLockInstallationUpdate());
				p.setLockUninstallation(platform.isLockUninstallation());
				p.setAutoRemoveExpiredRole(platform.isAutoRemoveExpiredRole());
				p.setAdministrateLocationListEnabled(platform.isAdministrateLocationListEnabled());
				p.setCatEnv(platform.getCatEnvList());
				p.setCatEnvLinux(platform.getCatEnvLinuxList());
				
				// The documentation URL is read only on VPC or on-premise installations, from the
				// X3DHELP service of this platform when that service exists.
				if (isVPC || OnPremisse) {
					Service service = new Service(platform, "X3DHELP");
					if (matrix.exists(service)) {
						//Very precise query to get documentation
						List<String> select = new ArrayList<>();
						select.add("Service URL");

						matrix.fetch(service, select);
						p.setDocumentationUrl(service.getUrl());
					}
				}

				// get Json object nativeAppsScripts
				JsonObject nativeAppsScripts = NativeAppsServices.serializeJsonString(platform.getNativeAppsScripts());

				if(nativeAppsScripts.containsKey(NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION.name()) &&
						!nativeAppsScripts.getString(NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION.name()).trim().isEmpty()) {
					p.setNativeAppsScriptAfterInstallation(nativeAppsScripts.getString(NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION.name()));
				}
				if(nativeAppsScripts.containsKey(NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION.name()) && 
						!nativeAppsScripts.getString(NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION.name()).trim().isEmpty()) {
					p.setNativeAppsScriptBeforeInstallation(nativeAppsScripts.getString(NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION.name()));
				}
				if(nativeAppsScripts.containsKey(NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH.name()) &&
						!nativeAppsScripts.getString(NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH.name()).trim().isEmpty()) {
					p.setNativeAppsScriptBeforeLaunch(nativeAppsScripts.getString(NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH.name()));
				}
				// add Linux Scripts in the body of the response
				if(nativeAppsScripts.containsKey(NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION_LINUX.name()) &&
						!nativeAppsScripts.getString(NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION_LINUX.name()).trim().isEmpty()) {
					p.setNativeAppsScriptAfterInstallationLinux(nativeAppsScripts.getString(NativeAppsServices.NativeAppsScriptsKey.AFTER_INSTALLATION_LINUX.name()));
				}
				if(nativeAppsScripts.containsKey(NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION_LINUX.name()) &&
						!nativeAppsScripts.getString(NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION_LINUX.name()).trim().isEmpty()) {
					p.setNativeAppsScriptBeforeInstallationLinux(nativeAppsScripts.getString(NativeAppsServices.NativeAppsScriptsKey.BEFORE_INSTALLATION_LINUX.name()));
				}
				if(nativeAppsScripts.containsKey(NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH_LINUX.name()) &&
						!nativeAppsScripts.getString(NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH_LINUX.name()).trim().isEmpty()) {
					p.setNativeAppsScriptBeforeLaunchLinux(nativeAppsScripts.getString(NativeAppsServices.NativeAppsScriptsKey.BEFORE_LAUNCH_LINUX.name()));
				}

				// Stays false for platforms that are not cross-company. Otherwise the repository
				// decides from the cross-company roles whether collaboration may be switched off.
				boolean crossCompanyDisabled = false;
				if (platform.isCrossCompany()) {
					logger.debug("Enable to disable Collaboration");
					UserRoleRepository repository = FactoryRepository.getInstance().getUserRoleRepository(matrix);
					crossCompanyDisabled = repository.isCrossCompanyDisabled(platform, repository.getCrossCompanyRoles());
				}
				p.setCrossCompanyDisabled(crossCompanyDisabled);

				Share share = new Share();
				share.setEnabled(platform.isShareEnabled());
				share.setValidation(platform.isShareValidation());
				p.setShare(share);

				// The cross-company roles list is every CrossCompanyRoles enum name, whatever this
				// platform's settings are.
				Set<String> licenses = new HashSet<>();
				for (UserRoleRepository.CrossCompanyRoles r : UserRoleRepository.CrossCompanyRoles.values()) {
					licenses.add(r.name());
				}
				p.getCrossCompanyRoles().addAll(licenses);
				
				PlatformLegal legal = new PlatformLegal();
				legal.setTos(platform.getTOS());
				legal.setDp(platform.getDP());
				legal.setFooterDisplay(platform.isFooterDisplay());
				legal.setCookies(platform.getCookies());
				legal.setCookiesMessages(platform.getCookiesMessage());
				// A stored cookie validity of zero or less is reported as 12. For example 0 yields
				// 12 while 6 stays 6.
				legal.setCookiesValidity(platform.getCookiesValidity() > 0 ? platform.getCookiesValidity() : 12);
				legal.setNotifyCookies(platform.isCookiesNotify());
				legal.setDefaultCookiesLanguage(platform.getCookiesLanguage());
				legal.setLegalInfos(platform.getLegalInfos());
				legal.setLegalMessages(platform.getPrivacyMessage());
				legal.setDefaultLegalLanguage(platform.getPrivacyLanguage());
				p.setLegal(legal);

				// Starts as an empty availability holder named after the platform. It is replaced
				// only in the branches below, so with availability=false on a WU it stays empty.
				AvailabilityEnvironment availabilities = new AvailabilityEnvironment(platform.getName());
				if (availability) {
					Set<String> trigrams = ProductUtil.platformLicenseSet();
					// For platforms, the on-premise path builds an assignation of the platform
					// license set and derives availability from it. The cloud path asks per
					// environment for one License per trigram.
					if (platform.isPlatform()) {
						if (OnPremisse) {
							Assignation productsAssignation = UserRoleUtil.getProducts(matrix, trigrams, platform.getName());
							pcs.lap("main-assignation");
							availabilities = AvailabilityServices.availability(matrix, platform.getName(), productsAssignation);
						} else {
							// get availability per env
							Set<License> licenses1 = trigrams.stream().map(p1 -> new License(p1)).collect(Collectors.toSet());
							availabilities = AvailabilityServices.availabilityPerEnvironmentForLicenses(matrix, platform.getName(), licenses1);
						}
						pcs.lap("availability");
						// In one pass, a CSV entry with non-null availability on a cross-company
						// platform sets crossCompanyExtended. Each entry whose trigram is in the
						// platform license set adds a row with the license's casual count and the
						// availability's total and free.
						for (Map.Entry<License, Availability> entry : availabilities.get().entrySet()) {
							License l = entry.getKey();
							Availability a = entry.getValue();
							if(l.getTrigram().equals("CSV")
								&& a !=null
								&& platform.isCrossCompany()) p.setCrossCompanyExtended(true);
							if(trigrams.contains(l.getTrigram())) {
								PlatformAvailability availabilityResponse = new PlatformAvailability();
								p.getAvailability().add(availabilityResponse);
								availabilityResponse.setCasual(l.getCasual());
								availabilityResponse.setTotal(a.getTotal());
								availabilityResponse.setFree(a.getFree());
							}
						}
					} // else WU environment
					else {
						// get availability per env
						availabilities = AvailabilityServices.availability(matrix, platform.getName());
						pcs.lap("availability");
						int total = 0;
						int free = 0;
						for (Map.Entry<License, Availability> entry : availabilities.get().entrySet()) {
							Availability a = entry.getValue();
							free = Math.max(free, a.getFree());
							total = Math.max(total, a.getTotal());
						}
						PlatformAvailability availabilityResponse = new PlatformAvailability();
						p.getAvailability().add(availabilityResponse);
						availabilityResponse.setCasual(0); //No casual license for WU
						availabilityResponse.setTotal(total);
						availabilityResponse.setFree(free);
					}
					
				} else if (platform.isPlatform()) {//just to check CL Extension check
					availabilities = AvailabilityServices.availabilityDSLS(matrix, platform.getName());
					pcs.lap("availability");
					for (Map.Entry<License, Availability> entry : availabilities.get().entrySet()) {
						License l = entry.getKey();
						Availability a = entry.getValue();
						if (l.getTrigram().equals("CSV") && a != null && platform.isCrossCompany()) {
							p.setCrossCompanyExtended(true);
							break;
						}
					}
				}

				p.getLocations().addAll(getLocationsWithAvailability(sites, catalog, platform));

				// Each company's name falls back to its id when its display name is empty.
				for (Company company : companies) {
					CoupleIDNameString c = new CoupleIDNameString();
					c.setId(company.getName());
					c.setName(company.getDisplayName().isEmpty() ? company.getName() : company.getDisplayName());
					p.getCompanies().add(c);
				}

				p.setUnread(unread);

				// Services are built only for platform-type environments; a WU response carries no
				// service entries.
				if (platform.isPlatform()) {
					Set<String> platformIds = new HashSet<>();
					platformIds.add(platform.getName());
					Set<String> selects = new HashSet<>();
					selects.add("Service CEnv");
					selects.add("Service Name");
					selects.add("Service URL");
					selects.add("Service Version");
					selects.add("Service Credentials");
					Set<Service> services = ServiceUtil.fetchServices(matrix, platformIds, selects);
					// Entries are kept only when their CEnv matches this platform. Unknown service
					// names are ignored.
					for (Service s : services) {
						if (s.getComputingEnvironment().equals(platform.getName())) {
							switch (s.getServiceName()) {
							// A SPACE service yields four entries: its own URL, plus search, hpc
							// and design URLs derived from that URL by URLUtil.
							case "SPACE":
								//build 3dspace service
								com.lanvebex.i3dx.rest.appsmngttypes.Service spaceService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
								spaceService.setId("3dspace");
								spaceService.setUrl(s.getUrl());
								p.getServices().add(spaceService);
								//build search service
								com.lanvebex.i3dx.rest.appsmngttypes.Service searchService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
								searchService.setId("3dsearch");
								searchService.setUrl(URLUtil.enoviaToSearch(s.getUrl()));
								p.getServices().add(searchService);
								//build hpc service
								com.lanvebex.i3dx.rest.appsmngttypes.Service hpcService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
								hpcService.setId("hpc");
								hpcService.setUrl(URLUtil.enoviaToHPC(s.getUrl()));
								p.getServices().add(hpcService);
								//build design service
								com.lanvebex.i3dx.rest.appsmngttypes.Service threeDSpaceService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
								threeDSpaceService.setId("design");
								threeDSpaceService.setUrl(URLUtil.enoviaToDesign(s.getUrl()));
								p.getServices().add(threeDSpaceService);
								break;
							case "SWYM":
								//build 3dswym service
								com.lanvebex.i3dx.rest.appsmngttypes.Service swymService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
								swymService.setId("3dswym");
								swymService.setUrl(s.getUrl());
								p.getServices().add(swymService);
								break;
							case "TAGGER":
								//build 6wTag
								com.lanvebex.i3dx.rest.appsmngttypes.Service taggerService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
								taggerService.setId("6wtag");
								taggerService.setUrl(s.getUrl());
								p.getServices().add(taggerService);
								break;
							case "RTC":
								com.lanvebex.i3dx.rest.appsmngttypes.Service msgService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
								msgService.setId("3dmessaging");
								msgService.setUrl(s.getUrl());
								p.getServices().add(msgService);
								// On cloud the RTC service also sets the messaging flag from the
								// platform attribute.
								if (EnvPropertyUtil.isCloud(matrix.getContext())) {
									Messaging messaging = new Messaging();
									messaging.setEnabled(platform.is3DMessaging());
									p.setMessaging(messaging);
								}
								break;
							}
						}
					}

					// 3DPassport always
					com.lanvebex.i3dx.rest.appsmngttypes.Service passport3DService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
					passport3DService.setId("3dpassport");
					passport3DService.setUrl(passportUrl);
					p.getServices().add(passport3DService);
				}
				pcs.lap("services");
				// Nothing in this branch is meant to persist; whatever is still open is aborted
				// rather than committed.
				matrix.abortIfActive();
				return RestResponse.success(p, httpRequest, pcs, RestUtil.noCache()).build();
			} else {
				// Get the user hasMembers
				List<HasMembers> relations = PersonUtil.getHasMembersRelations(matrix, user);

				// Map linked <=> wu environment
				Map<String, ComputingEnvironment> linked = HasMembersUtil.toComputingEnvironmentMap(relations);

				// Get user platforms ids
				Set<String> platforms = new HashSet<>();
				for (HasMembers hasMembers : relations) {
					if (hasMembers.getComputingEnvironment().isPlatform()) {
						platforms.add(hasMembers.getComputingEnvironment().getName());
					}
				}

				// Big service fetch outside loop
				// Build a Map Environment Name -> Services for quick access
				Set<String> selects = new HashSet<>();
				selects.add("Service CEnv");
				selects.add("Service Name");
				selects.add("Service URL");
				selects.add("Service Version");
				selects.add("Service Credentials");
				Set<Service> fetchedServices = ServiceUtil.fetchServices(matrix, platforms, selects);
				// Groups the fetched services by environment name so each card looks up its
				// services without another query.
				Map<String, Set<Service>> services = new HashMap<>();
				for (Service service : fetchedServices) {
					String envName = service.getComputingEnvironment();
					Set<Service> set = services.get(envName);
					if (set == null) {
						set = new HashSet<>();
						services.put(envName, set);
					}
					set.add(service);
				}
				pcs.lap("services");

				// The transaction ends here. Later reads in the loop, including fetches of linked
				// WUs, countLinked and fetchExportInfos, open their own or run outside one.
				matrix.abort(); // abort as soon as possible
				PlatformList platformList = new PlatformList();
				for (HasMembers hasMembers : relations) {
					ComputingEnvironment environment = hasMembers.getComputingEnvironment();
					// Only memberships that are both granted and active produce a card; pending or
					// ungranted memberships are skipped.
					if (hasMembers.isGranted() && hasMembers.isActive()) {

						// the wu to add in Platform
						ComputingEnvironment plLinked = null;
						boolean canAddToPlatform = false;
						if (environment.isPlatform() && !environment.getLinkedEnvironment().isEmpty()) {
							// The linked WU is taken from the relations already loaded when the
							// user is also a member of it, and fetched from the database
							// otherwise.
							plLinked = linked.get(environment.getLinkedEnvironment());
							if (plLinked == null) {
								plLinked = new ComputingEnvironment(environment.getLinkedEnvironment());
								matrix.fetch(plLinked);
							}
							int nbLinked = ComputingEnvironmentUtil.countLinked(matrix, plLinked);
							canAddToPlatform = nbLinked > 1;
						}
						Platform p = new Platform();
						if (hasMembers.isAdmin()) { // admin only
							p.setExportInfos(fetchExportInfos(httpRequest, matrix, environment, ExportServices.Type.getUser(EnvPropertyUtil.isOnPremisse(matrix.getContext()))));
							p.setExportRolesInfos(fetchExportInfos(httpRequest, matrix, environment, ExportServices.Type.getRole(EnvPropertyUtil.isOnPremisse(matrix.getContext()))));
						}
						p.setId(environment.getName());
						p.setType(environment.isPlatform() ? "platform" : "wu");
						p.setVpc(isVPC);
						p.setPlatform(environment.isPlatform());
						p.setName(environment.isPlatform() ? environment.getDisplayName() : catalog.getMessage(environment.getDisplayName()));
						p.setFolder(environment.getFolder());
						p.setFolderLinux(environment.getFolderLinux()); // for card rendering
						p.setSelfexp(environment.isSelfExperience());
						p.setSelfexpApproval(environment.isSelfExperienceApproval());
						p.setCrossCompany(environment.isCrossCompany());
						p.setRoleRequest(environment.isRoleRequest());
						p.setRoleRequestWU(plLinked != null && plLinked.isRoleRequest());
						p.setRoleRequestWUActivation(canAddToPlatform);
						p.setAdmin(hasMembers.isAdmin());

						Share share = new Share();
						share.setEnabled(environment.isShareEnabled());
						share.setValidation(environment.isShareValidation());
						p.setShare(share);

						Set<String> licenses = new HashSet<>();
						for (UserRoleRepository.CrossCompanyRoles r : UserRoleRepository.CrossCompanyRoles.values()) {
							licenses.add(r.name());
						}
						p.getCrossCompanyRoles().addAll(licenses);

						// Platform Settings default url
						String defaultLauncherUrlHttp = FactoryRepository.getInstance().getFeatureRepository(matrix).getDefaultLauncherUrlHttp();
						if (!defaultLauncherUrlHttp.isEmpty()) {
							p.setLauncherUrl(defaultLauncherUrlHttp);
						}

						// On cloud, messaging is reported and the launcher URL keeps the default.
						// On premise with a non-empty platform launcher URL, that URL replaces the
						// default.
						boolean cloud = EnvPropertyUtil.isCloud(matrix.getContext());
						if (cloud) {
							Messaging messaging = new Messaging();
							messaging.setEnabled(environment.is3DMessaging());
							p.setMessaging(messaging);
						} else if (EnvPropertyUtil.isOnPremisse(matrix.getContext()) && !environment.getLauncherUrl().isEmpty()) {
							p.setLauncherUrl(environment.getLauncherUrl());
						}

						PlatformLegal legal = new PlatformLegal();
						legal.setTos(environment.getTOS());
						legal.setDp(environment.getDP());
						legal.setFooterDisplay(environment.isFooterDisplay());
						legal.setCookies(environment.getCookies());
						legal.setCookiesMessages(environment.getCookiesMessage());
						legal.setCookiesValidity(environment.getCookiesValidity() > 0 ? environment.getCookiesValidity() : 12);
						legal.setNotifyCookies(environment.isCookiesNotify());
						legal.setDefaultCookiesLanguage(environment.getCookiesLanguage());
						legal.setLegalInfos(environment.getLegalInfos());
						legal.setLegalMessages(environment.getPrivacyMessage());
						legal.setDefaultLegalLanguage(environment.getPrivacyLanguage());
						p.setLegal(legal);

						p.getLocations().addAll(getLocationsWithAvailability(sites, catalog, environment));

						for (Company company : companies) {
							CoupleIDNameString c = new CoupleIDNameString();
							c.setId(company.getName());
							c.setName(company.getDisplayName());
							p.getCompanies().add(c);
						}

						// WU cards are added with the fields set so far and skip services, the
						// passport entry and availability.
						if (!environment.isPlatform()) {
							// wu cards must be displayed, but nothing to fill
							platformList.getData().add(p);
							continue; // to next member
						}

						// A platform with no fetched services still gets the passport entry below.
						if (services.containsKey(environment.getName())) {
							Set<Service> environmentServices = services.get(environment.getName());
							// build services
							for (Service s : environmentServices) {
								switch (s.getServiceName()) {
								case "SPACE":
									//build 3dspace service
									com.lanvebex.i3dx.rest.appsmngttypes.Service spaceService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
									spaceService.setId("3dspace");
									spaceService.setUrl(s.getUrl());
									p.getServices().add(spaceService);
									//build search service
									com.lanvebex.i3dx.rest.appsmngttypes.Service s3dsearch = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
									s3dsearch.setId("3dsearch");
									s3dsearch.setUrl(URLUtil.enoviaToSearch(s.getUrl()));
									p.getServices().add(s3dsearch);
									//build hpc service
									com.lanvebex.i3dx.rest.appsmngttypes.Service sHPC = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
									sHPC.setId("hpc");
									sHPC.setUrl(URLUtil.enoviaToHPC(s.getUrl()));
									p.getServices().add(sHPC);
									//build design service
									com.lanvebex.i3dx.rest.appsmngttypes.Service s3Dspace = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
									s3Dspace.setId("design");
									s3Dspace.setUrl(URLUtil.enoviaToDesign(s.getUrl()));
									p.getServices().add(s3Dspace);
									break;
								case "SWYM":
									//build 3dswym service
									com.lanvebex.i3dx.rest.appsmngttypes.Service swymService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
									swymService.setId("3dswym");
									swymService.setUrl(s.getUrl());
									p.getServices().add(swymService);

									break;
								case "TAGGER":
									//build 6wTag
									com.lanvebex.i3dx.rest.appsmngttypes.Service taggerService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
									taggerService.setId("6wtag");
									taggerService.setUrl(s.getUrl());
									p.getServices().add(taggerService);
									break;
								case "RTC":
									com.lanvebex.i3dx.rest.appsmngttypes.Service rtcService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
									rtcService.setId("3dmessaging");
									rtcService.setUrl(s.getUrl());
									p.getServices().add(rtcService);
									break;
								}
							}
						}

						//Add 3DPassport
						com.lanvebex.i3dx.rest.appsmngttypes.Service passport3DService = new com.lanvebex.i3dx.rest.appsmngttypes.Service();
						passport3DService.setId("3dpassport");
						passport3DService.setUrl(passportUrl);
						p.getServices().add(passport3DService);

						// Availability is queried per platform inside the loop, only to set
						// crossCompanyExtended when a CSV entry exists on a cross-company
						// platform.
						AvailabilityEnvironment availabilities = AvailabilityServices.availabilityDSLS(matrix, environment.getName());
						pcs.lap("availability");

						for (Map.Entry<License, Availability> entry : availabilities.get().entrySet()) {
							License l = entry.getKey();
							Availability a = entry.getValue();
							if (l.getTrigram().equals("CSV") && a != null && environment.isCrossCompany()) {
								p.setCrossCompanyExtended(true);
								break;
							}
						}
						platformList.getData().add(p);
					}
				}
				platformList.setCount(platformList.getData().size());
				pcs.lap("end").log();
				return RestResponse.success(platformList, httpRequest, pcs, RestUtil.noCache()).build();
			}
		} catch (MatrixException | MQLException | DSLSException | IOException e) {
			logger.error("Exception in GET /platform", e);
			matrix.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Returns the file name, state and formatted last-modified time of the environment's export
	 * for the given export type. It opens a read-write transaction when none is active and always
	 * commits with commitWithCheck, so callers lose any transaction they had open. The date is
	 * formatted with the request locale and the UTC offset read from the request; a null
	 * last-modified leaves the field unset.
	 */
	private ExportInfos fetchExportInfos(@Context HttpServletRequest httpRequest, Matrix matrix, ComputingEnvironment platform, ExportServices.Type exportType) throws MQLException, MatrixException {
		DateFormatter formatter = new DateFormatter(httpRequest.getLocale(), RestUtil.getUTCOffset(httpRequest));
		ExportInfos exportInfos = new ExportInfos();
		if (!matrix.isTransactionActive()) {
			matrix.beginTransactionReadWrite();
		}
		ExportInfosDTO ei = new ExportServices(matrix.getContext(), exportType).getExportInfos(platform.getName());
		matrix.commitWithCheck();

		exportInfos.setFileName(ei.getFileName());
		exportInfos.setState(ei.getState());
		if (ei.getLastModified() != null) {
			exportInfos.setLastModified(formatter.getLong(ei.getLastModified()));
		}
		return exportInfos;
	}

	/**
	 * Partial update of one platform: every form field left out, so arriving as null, is left
	 * unchanged. The caller must be an admin member, or hold support access without any
	 * membership. Changes are collected on the in-memory platform and its linked WU, written once,
	 * audited, and committed. Compass and last-modified refreshes then start asynchronously. The
	 * response is status 200 with code 0, or code 1 when disabling cross-company collaboration was
	 * refused.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response updatePlatform(@Context HttpServletRequest httpRequest,
								   @DefaultValue("") @FormParam("id") String id,
								   @FormParam("name") String name,
								   @FormParam("folder") String folder,
								   @FormParam("folderLinux") String folderLinux,
								   @FormParam("3DMessaging") String tDMessaging,
								   @FormParam("selfexp") String selfExp,
								   @FormParam("selfexpApproval") String selfexpApproval,
								   @FormParam("roleRequest") String roleRequest,
								   @FormParam("roleRequestWU") String roleRequestWU,
								   @FormParam("crossCompany") String userDriven,
								   @FormParam("shareEnabled") String shareEnabled,
								   @FormParam("shareValidation") String shareValidation,
								   @FormParam("launcherUrl") String launcherUrl,
								   @FormParam("documentationUrl") String documentationUrl,
								   @FormParam("contentInstallation") Boolean contentInstallation,
								   @FormParam("lockInstallation") Boolean lockInstallation,
								   @FormParam("lockInstallationUpdate") Boolean lockInstallationUpdate,
								   @FormParam("lockUninstallation") Boolean lockUninstallation,
								   @FormParam("autoRemoveExpiredRole") Boolean autoRemoveExpiredRole,
								   @FormParam("administrateLocationListEnabled") Boolean administrateLocationListEnabled,
								   @FormParam("catEnv") String catEnv,
								   @FormParam("catEnvLinux") String catEnvLinux,
								   @FormParam("nativeAppsScriptBeforeLaunch") String beforeLaunchScript,
								   @FormParam("nativeAppsScriptBeforeInstallation") String beforeInstallationScript,
								   @FormParam("nativeAppsScriptAfterInstallation") String afterInstallationScript,
								   @FormParam("nativeAppsScriptBeforeLaunchLinux") String beforeLaunchScriptLinux,
								   @FormParam("nativeAppsScriptBeforeInstallationLinux") String beforeInstallationScriptLinux,
								   @FormParam("nativeAppsScriptAfterInstallationLinux") String afterInstallationScriptLinux) throws MatrixException, IOException {

		PCS pcs = new PCS("put-platform");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", httpRequest.getLocale());

		// errorCode and message are changed only by a refused cross-company disable; other changes
		// in the same request are still saved.
		int errorCode = 0;
		String message = catalog.getMessage("platform.update");

		boolean updateLastModified = false;
		// try-with-resources closes the context, so early returns such as the CatEnv validation
		// failures need no explicit shutdown.
		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, false)) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");

			logger.info(RestUtil.dump(httpRequest, matrix));
			Map<CASUtil.Attribute, String> AppUserInfos = RestCASUtil.getUserInfos(httpRequest);

			// The CSRF check runs before the id check and before any transaction. A mismatch
			// throws SecurityError, which the handler at the end turns into a 403.
			if (EnvPropertyUtil.isCsrfProtectionActivated(context)) {
				String tokenReceived = httpRequest.getHeader("X-DS-CSRFTOKEN");
				SecurityCSRF.checkTokenCSRF(httpRequest, tokenReceived);
			}

			if (id.isEmpty()) {
				return RestResponse.badRequest("id attribute is required");
			}

			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(user);
			ComputingEnvironment platform = new ComputingEnvironment(id);
			matrix.fetch(platform);
			// linked stays -1 when the platform has no WU. linked == 1 means the WU belongs to
			// this platform alone, and then WU settings such as roleRequest and the location-list
			// flag follow the platform's.
			int linked = -1;
			ComputingEnvironment wu = null;
			if (!platform.getLinkedEnvironment().isEmpty()) {
				wu = new ComputingEnvironment(platform.getLinkedEnvironment());
				matrix.fetch(wu);
				linked = ComputingEnvironmentUtil.countLinked(matrix, wu);
			}
			HasMembers hasMembers = new HasMembers(user, platform);
			boolean hasSupportAccess = AccessControls.hasAuthorizationSupportAccess(matrix, user.getName());
			if (!matrix.exists(hasMembers)) {
				if (!hasSupportAccess) { // support access is authorized without membership
					matrix.abort();
					return RestResponse.forbidden();
				}
			} else {
				matrix.fetch(hasMembers);
				pcs.lap("fetch");
				if (!hasMembers.isAdmin()) {
					matrix.abort();
					return RestResponse.forbidden();
				}
			}

			// Only platform-type environments can be updated; a WU id gets a 400 after the
			// transaction is aborted.
			if (!platform.isPlatform()) {
				matrix.abort();
				return RestResponse.badRequest("environment is not a platform");
			}
			pcs.lap("check");

			// Audit logs are keyed by event type and saved only after the updates succeed. Each
			// block below adds at most one entry for its type.
			Map<AuditEventType, AuditLog> auditLogs = new HashMap<>();

			boolean compassUpdate = false;

			// Names are cut to 45 characters, so a 50-character name keeps its first 45. The
			// linked WU is renamed too. A rename also marks last-modified and later asks the
			// compass task to send a name-change notification.
			if (name != null && !name.isEmpty()) {
				AuditLog auditlog = new AuditLog(httpRequest, id);
				auditlog.setContext(context);
				auditlog.addCasInfo(AppUserInfos);
				// Limit platform name length
				if (name.length() > 45) {
					name = name.substring(0, 45);
				}
				auditlog.addInput("previousPlatformName", platform.getDisplayName());
				platform.setDisplayName(name);
				compassUpdate = true;
				if (wu != null) {
					wu.setDisplayName(name);
				}
				auditlog.addInput("newPlatformName", name);
				auditLogs.put(AuditEventType.RENAME_PLATFORM, auditlog);
				updateLastModified = true;
			}

			// Folders are replaced whenever the field is present, so an empty string clears them.
			if (folder != null) {
				platform.setFolder(folder);
			}

			if (folderLinux != null) {
				platform.setFolderLinux(folderLinux);
			}

			// Only the exact strings true and false change messaging; any other value is ignored.
			// The compass refresh is not requested for this field.
			if (tDMessaging != null) {
				switch (tDMessaging) {
				case "true": {
					platform.set3DMessaging(true);
					break;
				}
				case "false": {
					platform.set3DMessaging(false);
					break;
				}
				}
			}

			// Handled only when the requested value differs from the current one as a string. For
			// example, current true with "true" sent is skipped, while "false" sets it and mirrors
			// it to a WU that belongs to this platform alone.
			if (roleRequest != null && !String.valueOf(platform.isRoleRequest()).equals(roleRequest)) {
				AuditLog auditlog = new AuditLog(httpRequest, id);
				auditlog.setContext(context);
				auditlog.addCasInfo(AppUserInfos);

				switch (roleRequest) {
				case "true": {
					platform.setRoleRequest(true);
					if (wu != null && linked == 1) { // simple platform + wu case, change
						wu.setRoleRequest(true);
					}
					auditlog.addInput("activated", true);
					compassUpdate = true;
					break;
				}
				case "false": {
					platform.setRoleRequest(false);
					if (wu != null && linked == 1) { // simple platform + wu case, change
						wu.setRoleRequest(false);
					}
					auditlog.addInput("activated", false);
					compassUpdate = true;
					break;
				}
				}

				auditLogs.put(AuditEventType.CONFIG_REQUEST_ROLE, auditlog);
			}

			// The platform type is already guaranteed at this point, so this applies whenever a WU
			// exists. A WU shared by several platforms gets its own flag; with a single-owner WU
			// the value is ignored with a warning. Without a WU, on-premise installs ignore the
			// field while other installs abort with a 500.
			if (roleRequestWU != null) {
				if (platform.isPlatform() && wu != null) {
					if (linked == 1) {
						logger.warn("Platform {} has only one linked wu {}, roleRequestWU cannot be set in this case since it is set using roleRequest", platform, wu);
					} else {
						switch (roleRequestWU) {
						case "true": {
							wu.setRoleRequest(true);
							compassUpdate = true;
							break;
						}
						case "false": {
							wu.setRoleRequest(false);
							compassUpdate = true;
							break;
						}
						}
					}
				} else if (!EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
					logger.error("Cannot set roleRequestWU because environment {} is not a platform or has no liked WU", platform.getName());
					matrix.abort();
					return RestResponse.serverError();
				}
			}

			if (selfExp != null) {
				switch (selfExp) {
				case "true": {
					platform.setSelfExperience(true);
					compassUpdate = true;
					break;
				}
				case "false": {
					platform.setSelfExperience(false);
					compassUpdate = true;
					break;
				}
				}
			}

			if (selfexpApproval != null) {
				switch (selfexpApproval) {
					case "true":
						platform.setSelfExperienceApproval(true);
						break;
					case "false":
						platform.setSelfExperienceApproval(false);
						break;
				}
			}

			// The comparison with the current state ignores case. Switching off (current true) is
			// refused when any cross-company user role is unlicensed or not restricted; that sets
			// errorCode 1 and the error message, and leaves the flag as it was.
			if (userDriven != null && !userDriven.isEmpty()) {
				logger.debug("crossCompany = {}", userDriven);
				UserRoleRepository repository = FactoryRepository.getInstance().getUserRoleRepository(matrix);

				if (!userDriven.equalsIgnoreCase(Boolean.toString(platform.isCrossCompany()))) {
					boolean crossCompanyDisabledError = false;
					if (platform.isCrossCompany()) {
						logger.debug("Disable Collaboration?");
						Set<UserRole> userRoles = repository.getUserRole(platform.getName(), repository.getCrossCompanyRoles());
						for (UserRole userRole : userRoles) {
							logger.debug("UserRole : {} -> licensed {} restricted {}", userRole, userRole.isLicensed(), userRole.isRestricted());
							if (!userRole.isLicensed() || !userRole.isRestricted()) {
								crossCompanyDisabledError = true;
								errorCode = 1;
								message = catalog.getMessage("platform.update.crosscompany.error");
								logger.debug("crossCompanyDisabled -> true");
								break;
							}
						}
					}
					if (!crossCompanyDisabledError) {
						AuditLog auditlog = new AuditLog(httpRequest, id);
						auditlog.setContext(context);
						auditlog.addCasInfo(AppUserInfos);

						// The switch is case-sensitive. A value that differs from the current
						// state and is not exactly true or false, such as TRUE while the flag is
						// false, takes the default branch and sets the flag to false.
						switch (userDriven) {
						case "true": {
							logger.debug("set true");
							platform.setCrossCompany(true);
							auditlog.addInput("activated", true);
							break;
						}
						case "false": {
							logger.debug("set false");
							platform.setCrossCompany(false);
							auditlog.addInput("activated", false);
							break;
						}
						default: {
							platform.setCrossCompany(false);
							auditlog.addInput("activated", false);
							break;
						}
						}
						auditLogs.put(AuditEventType.CONFIG_CROSS_COMPANY, auditlog);
					}
				}
			}

			// Share enablement is handled only when the value differs from the current one,
			// ignoring case. It marks last-modified and records an invite-external-user audit.
			if (shareEnabled != null && !shareEnabled.isEmpty() && !shareEnabled.equalsIgnoreCase(Boolean.toString(platform.isShareEnabled()))) {

				updateLastModified = true;

				AuditLog auditlog = new AuditLog(httpRequest, id);
				auditlog.setContext(context);
				auditlog.addCasInfo(AppUserInfos);

				logger.debug("shareEnabled = {}", shareEnabled);

				switch (shareEnabled) {
				case "true": {
					logger.debug("set true");
					platform.setShareEnabled(true);
					auditlog.addInput("activated", true);
					break;
				}
				case "false": {
					logger.debug("set false");
					platform.setShareEnabled(false);
					auditlog.addInput("activated", false);
					break;
				}
				}

				auditLogs.put(AuditEventType.CONFIG_INVITE_EXTERNAL_USER, auditlog);
			}

			// Share validation is set without an audit log or any refresh flag.
			if (shareValidation != null && !shareValidation.isEmpty()) {
				logger.debug("shareValidation = {}", shareValidation);
				switch (shareValidation) {
				case "true": {
					logger.debug("set true");
					platform.setShareValidation(true);
					break;
				}
				case "false": {
					logger.debug("set false");
					platform.setShareValidation(false);
					break;
				}
				}
			}

			// The comparison is exact, so an empty string replaces and clears a stored launcher
			// URL.
			if (launcherUrl != null && !platform.getLauncherUrl().equals(launcherUrl)) {
				platform.setLauncherUrl(launcherUrl);
				compassUpdate = true;
			}

			// Each boolean toggle below is applied only when it differs from the stored value.
			// Each one records its own audit type and requests a compass refresh.
			if (contentInstallation != null && platform.isContentInstallation() != contentInstallation) {
				platform.setContentInstallation(contentInstallation);
				AuditLog auditlog = new AuditLog(httpRequest, id);
				auditlog.setContext(context);
				auditlog.addCasInfo(AppUserInfos);
				auditlog.addInput("activated", !contentInstallation);
				auditLogs.put(AuditEventType.LOCK_OPTIONAL_CONTENT, auditlog);
				compassUpdate = true;
			}

			if (lockInstallation != null && platform.isLockInstallation() != lockInstallation) {
				platform.setLockInstallation(lockInstallation);
				AuditLog auditlog = new AuditLog(httpRequest, id);
				auditlog.setContext(context);
				auditlog.addCasInfo(AppUserInfos);
				auditlog.addInput("activated", lockInstallation);
				auditLogs.put(AuditEventType.LOCK_ONLINE_INSTALLATION, auditlog);
				compassUpdate = true;
			}

			if (lockInstallationUpdate != null && platform.isLockInstallationUpdate() != lockInstallationUpdate) {
				platform.setLockInstallationUpdate(lockInstallationUpdate);
				AuditLog auditlog = new AuditLog(httpRequest, id);
				auditlog.setContext(context);
				auditlog.addCasInfo(AppUserInfos);
				auditlog.addInput("activated", lockInstallationUpdate);
				auditLogs.put(AuditEventType.LOCK_ONLINE_INSTALLATION_UPDATE, auditlog);
				compassUpdate = true;
			}

			if (lockUninstallation != null && platform.isLockUninstallation() != lockUninstallation) {
				platform.setLockUninstallation(lockUninstallation);
				AuditLog auditlog = new AuditLog(httpRequest, id);
				auditlog.setContext(context);
				auditlog.addCasInfo(AppUserInfos);
				auditlog.addInput("activated", lockUninstallation);
				auditLogs.put(AuditEventType.LOCK_ONLINE_UNINSTALLATION, auditlog);
				compassUpdate = true;
			}

			if (autoRemoveExpiredRole != null && platform.isAutoRemoveExpiredRole() != autoRemoveExpiredRole) {
				platform.setAutoRemoveExpiredRole(autoRemoveExpiredRole);
				AuditLog auditlog = new AuditLog(httpRequest, id);
				auditlog.setContext(context);
				auditlog.addCasInfo(AppUserInfos);
				auditlog.addInput("activated", autoRemoveExpiredRole);
				auditLogs.put(AuditEventType.AUTO_REMOVE_EXPIRED_ROLE_TOGGLE, auditlog);
				compassUpdate = true;
			}

			if (administrateLocationListEnabled != null && platform.isAdministrateLocationListEnabled() != administrateLocationListEnabled) {
				platform.setAdministrateLocationListEnable(administrateLocationListEnabled);
				AuditLog auditlog = new AuditLog(httpRequest, id);
				auditlog.setContext(context);
				auditlog.addCasInfo(AppUserInfos);
				auditlog.addInput("activated", administrateLocationListEnabled);
				auditLogs.put(AuditEventType.ADMINISTRATE_LOCATION_LIST_TOGGLE, auditlog);
				compassUpdate = true;
			}

			// The location-list flag is mirrored to the WU only when the WU belongs to this
			// platform alone and its value differs.
			if (wu != null && linked == 1 && administrateLocationListEnabled != null && wu.isAdministrateLocationListEnabled() != administrateLocationListEnabled) {
				wu.setAdministrateLocationListEnable(administrateLocationListEnabled);
			}

			// Documentation goes into the platform's X3DHELP service. An existing service is
			// fetched first; a new one gets PnoSync "3". Both paths write through matrix.create,
			// and then the on-premise service URL cache is cleared so the new URL is picked up.
			if (documentationUrl != null) {
				Service service = new Service(platform, "X3DHELP");
				if (matrix.exists(service)) {
					matrix.fetch(service);
				} else {
					service.setPnoSync("3");
				}
				service.setUrl(documentationUrl);
				matrix.create(service);
				URLServices.clearOnPremiseServiceURLCache(matrix);
				updateLastModified = true;
			}

			// An invalid CatEnv list stops the request with a 400 before any attribute is written.
			// Earlier in-memory changes are not saved, because the update comes later.
			if (null != catEnv) {
				if (!CatEnvServices.isCatEnvListValid(catEnv)) {
					logger.debug("Update CatEnv List {} is not valid", catEnv);
					return RestResponse.badRequest(catalog.getMessage("user.catenv.error"));
				}
				logger.debug("Update CatEnv List from {} to {}", platform.getCatEnvList(), catEnv);
				platform.setCatEnvList(catEnv);
				compassUpdate = true;
			}
			
			if (null != catEnvLinux) {
				if (!CatEnvServices.isCatEnvListValid(catEnvLinux)) {
					logger.debug("Update CatEnv List {} is not valid", catEnv);
					return RestResponse.badRequest(catalog.getMessage("user.catenv.error"));
				}
				logger.debug("Update CatEnv List from {} to {}", platform.getCatEnvLinuxList(), catEnvLinux);
				platform.setCatEnvLinuxList(catEnvLinux);
				compassUpdate = true;
			}

			// Script paths are validated with isValidPath for Windows fields and isValidPathLinux
			// for Linux fields. An invalid path is ignored without error, and each valid one is
			// merged into the stored JSON by its addOrUpdate helper.
			if (null != beforeLaunchScript && NativeAppsServices.isValidPath(beforeLaunchScript)) {
				String currentNativeAppsScripts = platform.getNativeAppsScripts();
				String newNativeAppsScripts = NativeAppsServices.addOrUpdateBeforeLaunchScript(currentNativeAppsScripts, beforeLaunchScript);
				logger.debug("Update nativeAppsScriptBeforeLaunch from {} to {}", currentNativeAppsScripts, newNativeAppsScripts);
				platform.setNativeAppsScripts(newNativeAppsScripts);
				compassUpdate = true;
			}

			if (null != beforeInstallationScript && NativeAppsServices.isValidPath(beforeInstallationScript)) {
				String currentNativeAppsScripts = platform.getNativeAppsScripts();
				String newNativeAppsScripts = NativeAppsServices.addOrUpdateBeforeInstallationScript(currentNativeAppsScripts, beforeInstallationScript);
				logger.debug("Update nativeAppsScriptBeforeInstallation from {} to {}", currentNativeAppsScripts, newNativeAppsScripts);
				platform.setNativeAppsScripts(newNativeAppsScripts);
				compassUpdate = true;
			}

			if (null != afterInstallationScript && NativeAppsServices.isValidPath(afterInstallationScript)) {
				String currentNativeAppsScripts = platform.getNativeAppsScripts();
				String newNativeAppsScripts = NativeAppsServices.addOrUpdateAfterInstallationScript(currentNativeAppsScripts, afterInstallationScript);
				logger.debug("Update nativeAppsScriptBeforeLaunch from {} to {}", currentNativeAppsScripts, newNativeAppsScripts);
				platform.setNativeAppsScripts(newNativeAppsScripts);
				compassUpdate = true;
			}
			
			if (null != beforeLaunchScriptLinux && NativeAppsServices.isValidPathLinux(beforeLaunchScriptLinux)) {
				logger.debug("nativeAppsScriptBeforeLaunchLinux: {}", beforeLaunchScriptLinux);

				String currentNativeAppsScripts = platform.getNativeAppsScripts();
				String newNativeAppsScripts = NativeAppsServices.addOrUpdateBeforeLaunchScriptLinux(currentNativeAppsScripts, beforeLaunchScriptLinux);
				logger.debug("Update nativeAppsScriptBeforeLaunchLinux from {} to {}", currentNativeAppsScripts, newNativeAppsScripts);
				platform.setNativeAppsScripts(newNativeAppsScripts);
				compassUpdate = true;
			}

			if (null != beforeInstallationScriptLinux && NativeAppsServices.isValidPathLinux(beforeInstallationScriptLinux)) {
				String currentNativeAppsScripts = platform.getNativeAppsScripts();
				String newNativeAppsScripts = NativeAppsServices.addOrUpdateBeforeInstallationScriptLinux(currentNativeAppsScripts, beforeInstallationScriptLinux);
				logger.debug("Update nativeAppsScriptBeforeInstallationLinux from {} to {}", currentNativeAppsScripts, newNativeAppsScripts);
				platform.setNativeAppsScripts(newNativeAppsScripts);
				compassUpdate = true;
			}

			if (null != afterInstallationScriptLinux && NativeAppsServices.isValidPathLinux(afterInstallationScriptLinux)) {
				String currentNativeAppsScripts = platform.getNativeAppsScripts();
				String newNativeAppsScripts = NativeAppsServices.addOrUpdateAfterInstallationScriptLinux(currentNativeAppsScripts, afterInstallationScriptLinux);
				logger.debug("Update nativeAppsScriptBeforeLaunchLinux from {} to {}", currentNativeAppsScripts, newNativeAppsScripts);
				platform.setNativeAppsScripts(newNativeAppsScripts);
				compassUpdate = true;
			}

			pcs.lap("set");

			// Writes happen only for objects with changed attributes, so a request that changes
			// nothing issues no update.
			if (platform.hasUpdatedAttributes()) {
				matrix.update(platform);
			}

			if (wu != null && wu.hasUpdatedAttributes()) {
				matrix.update(wu);
			}

			pcs.lap("update");

			// Every collected audit entry is saved as successful before the commit.
			auditLogs.forEach((auditType, auditLog) -> {
				auditLog.saveLog(auditType, true);
			});

			matrix.commit();
			pcs.lap("commit").log();

			// The async tasks start after the commit, so they run against the saved values.
			if (compassUpdate) {
				RefreshCompassAsync task = new RefreshCompassAsync(matrix, platform);
				if (name != null && !name.isEmpty()) {
					task.setSendNotificationForPlatformNameChange(true);
				}

				task.start();
			}
			if (updateLastModified) {
				new RefreshLastModifiedAsync(matrix, platform).start();
			}
			// The status is 200 even when errorCode is 1. Clients must read the code and message
			// to learn that cross-company disabling was refused.
			return RestResponse.error(200, errorCode, message);
		} catch (SecurityError ex) {
			logger.error("Exception in PUT /platform", ex);
			return RestResponse.error(403, ex.getMessage(), "Access forbidden");
		} catch (MatrixException | MQLException e) {
			logger.error("Exception in PUT /platform", e);
			return RestResponse.serverError();
		}
	}

	/**
	 * Lists the platforms the caller manages, optionally limited to one platform id, together with
	 * the WU entries linked to the kept platforms. When PMP is true, PMP-pushed platforms are kept
	 * even when no license shows the user as managing them. The call answers 200 with an empty
	 * list when the user manages no environment at all, but 403 when environments exist and none
	 * survive the filters.
	 */
	@GET
	@Path("/list")
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response list(@Context HttpServletRequest httpRequest,
						 @DefaultValue("") @QueryParam("platform") String platform,
						 @DefaultValue("false") @QueryParam("PMP") String pmp) throws MatrixException, IOException, MQLException {
		// Any casing of true enables the PMP mode.
		boolean isPMPCall = pmp.equalsIgnoreCase("true");
		PCS pcs = new PCS("get-platform-list");

		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", httpRequest.getLocale());

		matrix.db.Context context = getAuthenticatedContext(httpRequest, false);
		Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");

		logger.info(RestUtil.dump(httpRequest, matrix));
		try {
			Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			ManagedPlatformList list = new ManagedPlatformList();
			list.setSuccess(true);
			list.setCode(0);

			matrix.beginTransactionReadOnly();
			pcs.lap("transaction");

			boolean OnCloud = EnvPropertyUtil.isCloud(matrix.getContext());

			UserRoleRepository repository = FactoryRepository.getInstance().getUserRoleRepository(matrix);

			// The optional platform argument narrows the managed environments. They are then split
			// by type into platforms and WUs.
			Map<String, ComputingEnvironment> environments = ComputingEnvironmentUtil.fetchManagedEnvironments(matrix, person, platform);

			if (environments.isEmpty()) {
				logger.warn("User {} loaded {} /platform/list for environment '{}' but has no managed environments", person, httpRequest.getMethod(), platform);
				matrix.commit();
				return Response.ok(list).cacheControl(RestUtil.noCache()).build();
			}

			Map<String, ComputingEnvironment> platforms = ComputingEnvironmentUtil.filter(environments, ComputingEnvironment.Type.Platform);
			Map<String, ComputingEnvironment> wus = ComputingEnvironmentUtil.filter(environments, ComputingEnvironment.Type.WU);

			pcs.lap("platforms");

			Map<String, Service> swymServices = new HashMap<>();
			// On cloud, the SWYM service is fetched for all managed platforms in one query and
			// keyed by platform name. On premise a single synthetic service, with the URL from the
			// environment properties, is stored under the key OnPremise.
			if (!platforms.isEmpty()) {
				if (OnCloud) {
					Set<String> selects = new HashSet<>();
					selects.add("Service CEnv");
					selects.add("Service Name");
					selects.add("Service URL");
					selects.add("Service Version");
					selects.add("Service Credentials");
					Set<String> swym = new HashSet<>();
					swym.add(AppsMngtConstants.ServiceName.SWYM.name());
					Set<Service> fetchedServices = ServiceUtil.fetchServices(matrix, platforms.keySet(), swym, selects);
					for (Service service : fetchedServices) {
						swymServices.put(platforms.get(service.getComputingEnvironment()).getName(), service);
					}
				} else {
					// On premise: dummy swym service
					Service dummySwym = new Service("OnPremise_Swym");
					dummySwym.setComputingEnvironment("OnPremise");
					dummySwym.setUrl(EnvPropertyUtil.getSwymURL(matrix.getContext()));
					swymServices.put("OnPremise", dummySwym);
				}

				pcs.lap("services");
			}

			AvailabilityEnvironments environments1;

			pcs.lap("AVAILABILITY BEGIN");
			// Cloud availability is asked per environment for one License per platform trigram. On
			// premise it is derived from the product assignation of the platform license set.
			if (OnCloud) {
				Set<License> licenses = new HashSet<>();
				Set<String> platformsTrigramsList = ProductUtil.platformLicenseSet();
				for (String licenseName : platformsTrigramsList) {
					licenses.add(new License(licenseName));
				}
				environments1 = AvailabilityServices.availabilityForEnvsForLicenses(matrix, platforms.keySet(), licenses);
				pcs.lap("NEW AVAILABILITY");
			} else {
				Assignation assignation = UserRoleUtil.getProducts(matrix, ProductUtil.platformLicenseSet(), platforms.keySet());
				environments1 = AvailabilityServices.availability(matrix, platforms.keySet(), assignation);
				pcs.lap("OLD AVAILABILITY");
			}

			List<Site> sites = SiteUtil.getSites(matrix);
			Map<String, Boolean> crossCompanyMap = new HashMap<>();
			for (Map.Entry<String, ComputingEnvironment> entry : platforms.entrySet()) {
				boolean managed = false;

				String id = entry.getKey();
				ComputingEnvironment environment = entry.getValue();

				ManagedPlatform platScanned = new ManagedPlatform();
				
				AvailabilityEnvironment availabilityEnvironment = environments1.get(id);
				// For cross-company platforms the user's role on the first platform license
				// decides. A licensed role continues to the general check. An unlicensed but
				// connected role is managed when DSLS shows availability on its online instance.
				// An unlicensed, unconnected role drops the platform entirely. With no such role
				// the platform also continues.
				if (environment.isCrossCompany()) { // crossCompany availability logic
					// check User Role
					UserRole userRole = repository.getUserRole(ProductUtil.firstPlatformLicense(), person.getName(), id);
					if (repository.exists(userRole)) {
						repository.fetch(userRole);
						if (userRole.isLicensed() || (!userRole.isLicensed() && userRole.isConnected())) {
							if (!userRole.isLicensed() && userRole.isConnected()) {
								logger.debug("User Role {} is not licensed and is connected -> check DSLS on onlineinstance {}", userRole.getName(), userRole.getOnlineinstance());
								boolean isAvailable = PlatformServices.isAvailable(matrix, userRole.getOnlineinstance(), environments1, ProductUtil.platformLicenseSet(), person.getLogin(matrix));
								if (isAvailable) {
									logger.debug("retrieve license isLicensed false and connected");
									managed = true;
								}
							}
						} else {//userRole is not licensed and is not connected
							logger.debug("User Role {} is not licensed and not connected -> continue", userRole.getName());
							continue; // next platform
						}
					}
					logger.debug("set crossCompanyExtended");
					// The CSV check only sets crossCompanyExtended; it does not decide whether the
					// platform is kept.
					for (Map.Entry<License, Availability> entry1 : availabilityEnvironment.get().entrySet()) {
						License l = entry1.getKey();
						Availability a = entry1.getValue();
						if (l.getTrigram().equals("CSV") && a != null) {
							platScanned.setCrossCompanyExtended(true);
							logger.debug("CSV availability is not null -> crossCompanyExtended = true");
							break;
						}
					}
				}
				
				//compute managed
				if (!managed) {
					for (Map.Entry<License, Availability> entry1 : availabilityEnvironment.get().entrySet()) {
						License l = entry1.getKey();
						for (String licenseName : ProductUtil.platformLicenseSet()) {
							if (l.getTrigram().equals(licenseName)) {
								logger.debug("license.getTrigram : {}, license platform : {} ", l.getTrigram(), licenseName);
								Availability a = entry1.getValue();
								if (l.getCasual() == 0 && AvailabilityServices.isLicenseAvailableByUserAndByPlatform(matrix, l, person.getName(), id, a)) {
									managed = true;
									break;
								}
							}
						}
					}
				}
				boolean isPMP = BusinessMngtServices.isPMPPushedPlatform(matrix, environment.getName());
				if (isPMPCall) {
					logger.debug("PMP CE NAME : {}", environment.getName());
				} else {
					logger.debug("CE NAME : {}", environment.getName());
				}
				// The entry is added now and filled below. Because the list holds the same object,
				// later setters still reach the response.
				if (managed || (isPMPCall && isPMP)) {
					list.getPlatforms().add(platScanned);
					// crossCompanyMap records each WU linked to a kept platform. replace with
					// expected value false only turns false into true. With platforms A (not
					// cross-company) and B (cross-company) on WU W, A stores false and B then
					// raises it to true; in the reverse order true stays.
					if (!environment.getLinkedEnvironment().isEmpty()) {
						if(!crossCompanyMap.containsKey(environment.getLinkedEnvironment())) {
							crossCompanyMap.put(environment.getLinkedEnvironment(), environment.isCrossCompany());
						} else {
							if(environment.isCrossCompany()) crossCompanyMap.replace(environment.getLinkedEnvironment(), false, environment.isCrossCompany());
						}
						logger.debug("add WU {}", environment.getLinkedEnvironment());
					} //add and check wu flag
				}

				// These fields are filled for every platform scanned, including those not added to
				// the list.
				platScanned.setId(environment.getName());
				platScanned.setDisplayName(environment.getDisplayName());
				platScanned.setPlatform(true);
				if (swymServices.containsKey(id)) {
					platScanned.setSwym(swymServices.get(id).getUrl());
				}

				// Unread counts include the linked WU only when that WU is also among the managed
				// environments.
				Set<String> environmentIds = new HashSet<>();
				environmentIds.add(id);
				if (environment.isPlatform() && !environment.getLinkedEnvironment().isEmpty()) {
					if (wus.containsKey(environment.getLinkedEnvironment())) {
						environmentIds.add(environment.getLinkedEnvironment());
					}
				}
				
				platScanned.setUnread(NotificationProductUtil.unread(matrix, environmentIds));
				platScanned.setSelfexp(environment.isSelfExperience());
				platScanned.setCrossCompany(environment.isCrossCompany());

				platScanned.getLocations().addAll(getLocationsWithAvailability(sites, catalog, environment));

				// The first call commits the read-only transaction opened at the start of this
				// method. Later calls each open and commit their own read-write transaction.
				platScanned.setExportInfos(fetchExportInfos(httpRequest, matrix, environment, ExportServices.Type.getUser(EnvPropertyUtil.isOnPremisse(matrix.getContext()))));
			}

			pcs.lap("platforms processed");

			// size counts every managed WU, not only those kept. With more than one, each label
			// gets a dash and the WU name appended so the entries can be told apart.
			int size = wus.size();
			for (Map.Entry<String, ComputingEnvironment> entry : wus.entrySet()) {
				ComputingEnvironment u = entry.getValue();
				// only wus linked to a listed platform are kept
				if(!crossCompanyMap.containsKey(u.getName())) {
					logger.debug("{} is not a managed WU -> continue", u.getName());
					continue;
				}
				
				// A WU is listed only when DSLS returns a non-empty list for its online instance,
				// or for its name when no online instance is set.
				if (!DSLSApi.getList(u.getOnlineInstance().isEmpty() ? u.getName() : u.getOnlineInstance(), null).isEmpty()) {

					ManagedPlatform wuPlatform = new ManagedPlatform();
					wuPlatform.setId(u.getName());
					if (size > 1) {
						wuPlatform.setDisplayName(catalog.getMessage("environment.processesonly") + " - " + u.getName());
					} else {
						wuPlatform.setDisplayName(catalog.getMessage("environment.processesonly"));
					}

					wuPlatform.setSwym("");
					wuPlatform.setPlatform(false);
					wuPlatform.setUnread(0);
					wuPlatform.getLocations().addAll(getLocationsWithAvailability(sites, catalog, u));
					wuPlatform.setCrossCompany(crossCompanyMap.get(u.getName()));
					list.getPlatforms().add(wuPlatform);

				}
			}

			pcs.lap("wus");
			matrix.abortIfActive();
			pcs.lap("abort").log();

			// An empty result is reported as forbidden rather than as an empty success.
			if (list.getPlatforms().isEmpty()) {
				return RestResponse.forbidden();
			}

			return RestResponse.success(list, httpRequest, pcs).build();
		} catch (MatrixException | MQLException | DSLSException ex) {
			logger.error("Exception in GET /platform/list", ex);
			matrix.abortIfActive();
			return RestResponse.serverError(ex.getMessage());
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Form-based invitation for a signed-in user. It passes allowProxyCredentials false, so an
	 * adminref value is recorded in the audit log but never used for authentication.
	 */
	@POST
	@Path("/invitemember")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response inviteMember(@Context HttpServletRequest httpRequest,
								 @DefaultValue("") @FormParam("platform") String platformId,
								 @DefaultValue("") @FormParam("emails") String emailsAsString,
								 @DefaultValue("") @FormParam("language") String language,
								 @DefaultValue("") @FormParam("text") String text,
								 @DefaultValue("") @FormParam("company") String companyId,
								 @DefaultValue("0") @FormParam("casual") int casual,
								 @DefaultValue("") @FormParam("location") String location,
								 @DefaultValue("") @FormParam("roles") String shareRoles,
								 @DefaultValue("") @FormParam("businessExperiences") String callbackExperiences,
								 @DefaultValue("") @FormParam("adminref") String proxyAdminUsername,
								 @DefaultValue("false") @FormParam("admin") String isAdmin) throws MatrixException {
		return inviteMember(httpRequest, platformId, emailsAsString, language, text, companyId, casual, location, shareRoles, callbackExperiences, proxyAdminUsername, isAdmin, false);
	}

	/**
	 * Invites each email on a platform and reports a status per email plus an overall message. It
	 * authenticates either the caller or, when allowed and adminref is set, a proxy admin found by
	 * login. It then checks share and public rules and works out which licenses to grant. Each
	 * email then either updates an existing membership or creates an invitation, after license
	 * availability checks. Every outcome is written to the INVITE_USER audit log.
	 */
	private Response inviteMember(HttpServletRequest httpRequest,
								  String platformId,
								  String emailsAsString,
								  String language,
								  String text,
								  String companyId,
								  int casual,
								  String location,
								  String shareRoles,
								  String callbackExperiences,
								  String proxyAdminUsername,
								  String isAdmin,
								  boolean allowProxyCredentials) throws MatrixException {

		// receives a list of emails and invites them on the platform

		PCS pcs = new PCS("invite wizard");

		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", httpRequest.getLocale());
		AuditLog auditlog = new AuditLog(httpRequest, platformId);
		auditlog.addInput("platform", platformId);
		auditlog.addInput("emails", emailsAsString);
		auditlog.addInput("language", language);
		auditlog.addInput("text", text);
		auditlog.addInput("company", companyId);
		auditlog.addInput("casual", "" + casual);
		auditlog.addInput("location", location);
		auditlog.addInput("roles", shareRoles);
		auditlog.addInput("businessExperiences", callbackExperiences);
		auditlog.addInput("adminref", proxyAdminUsername);
		auditlog.addInput("admin",isAdmin);

		// The audit log is saved as failed here. No context exists yet, so nothing needs closing.
		if (platformId.isEmpty() || emailsAsString.isEmpty()) {
			auditlog.saveLog(AuditEventType.INVITE_USER, false);
			return RestResponse.badRequest("arguments platform and emails are required");
		}

		Matrix matrix = null;

		try {

			ComputingEnvironment platform = new ComputingEnvironment(platformId);
			Person user;

			// Proxy credentials are used only when the caller allows them, which the public
			// endpoint does, and adminref is non-empty.
			boolean usingProxyCredentials = allowProxyCredentials && !proxyAdminUsername.isEmpty();        // use proxy admin context (for backend calls)
			if (!usingProxyCredentials) {
				matrix = new Matrix(getAuthenticatedContext(httpRequest, false));

				user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
				// When the caller's person cannot be fetched, abortSevere builds the error
				// response from the matrix and catalog.
				boolean fetchCredential = matrix.existsAndFetch(user);
				if (!fetchCredential) { // Could not fetch the user's credential
					auditlog.saveLog(AuditEventType.INVITE_USER, false);
					return RestResponse.abortSevere(matrix, catalog);
				}

				Map<CASUtil.Attribute, String> userFromCAS = RestCASUtil.getUserInfos(httpRequest);
				auditlog.addCasInfo(userFromCAS);
			} else {
				// The proxy path runs with a database admin context. The acting user is the person
				// whose login matches adminref on this platform; no match returns 400.
				matrix = new Matrix();
				matrix.authenticateAsDBAdmin();

				user = PersonServices.fetchByLoginAndByPlatform(matrix, proxyAdminUsername, platform);

				if (user == null) {
					auditlog.saveLog(AuditEventType.INVITE_USER, false);
					return RestResponse.badRequest("adminref");
				}
			}
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(httpRequest, matrix));
			auditlog.setContext(matrix.getContext());

			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");

			// check that platform is public
			matrix.fetch(platform);
			boolean isPMP = BusinessMngtServices.isPMPPushedPlatform(matrix, platform.getName());
			// PMP-pushed platforms count as public. asAdmin needs the exact string true and a
			// PMP-pushed platform, so admin=true is ignored elsewhere.
			boolean isPublicPlatform = ComputingEnvironmentUtil.isPublic(platform) || isPMP; // PMP pushed platforms count as public
			boolean asAdmin = (isAdmin.equals("true")) && isPMP; // admin creation only on PMP pushed platforms
			boolean crossCompanyPushThisWU = false; // set when the MPU role is granted on a public platform

			// Sharing rules: a non-public platform needs sharing enabled. A public platform needs
			// sharing enabled or an explicit roles list. A public platform with roles proceeds
			// even with sharing disabled.
			if (!isPublicPlatform && !platform.isShareEnabled()) {
				matrix.abort();
				auditlog.saveLog(AuditEventType.INVITE_USER, false);
				logger.debug("you do not have permission to invite (share : false)");
				return RestResponse.serverError("you do not have permission to invite (share : false)");
			} else if (isPublicPlatform && shareRoles.isEmpty() && !platform.isShareEnabled()) {
				matrix.abort();
				auditlog.saveLog(AuditEventType.INVITE_USER, false);
				logger.debug("you do not have permission to invite because (share : false)");
				return RestResponse.serverError("you do not have permission to invite because (share : false) or because you have not assigned any role");
			}

			// the inviting user must be granted on the platform
			if (!PersonUtil.isGranted(matrix, user, platform)) {
				matrix.abort();
				auditlog.saveLog(AuditEventType.INVITE_USER, false);
				logger.debug("member must be granted on environment");
				return RestResponse.forbidden();
			}

			pcs.lap("check");

			InvitationStatus result = new InvitationStatus();

			// Only platform-type environments accept invitations; a WU ends with a failed audit
			// and a bare 500.
			if (platform.isPlatform()) {
				Set<License> grantedLicenses = new HashSet<>();
				Set<String> grantedLicensesTrigrams = new HashSet<>();
				Set<String> platIds = new HashSet<>();
				platIds.add(platformId);
				// The linked WU is included so availability covers both environments the mapping
				// may grant on.
				if (!platform.getLinkedEnvironment().isEmpty()) {
					platIds.add(platform.getLinkedEnvironment()); // for availability
				}
				AvailabilityEnvironments availabilities;
				if (EnvPropertyUtil.isOnPremisse(matrix.getContext()))
					availabilities = AvailabilityServices.availability(matrix, platIds);
				else availabilities = AvailabilityServices.availabilityPerTenant(matrix, platIds);
				pcs.lap("availability");

				// Platform-share-role path, used for non-public platforms or public ones without
				// roles. It grants the platform's configured share roles, and MPU among them on a
				// public platform marks the invitation as a cross-company push.
				if (!isPublicPlatform || shareRoles.isEmpty()) { // grant the platform shared roles
					String platSharedRoles = platform.getShareRoles();
					pcs.lap("get-shareRoles");

					logger.debug("adding all shareRoles to grant");
					if (!platSharedRoles.isEmpty()) { //platform shared roles can be empty
						grantedLicenses = ShareServices.parseShareRoles(platSharedRoles, platform.isCrossCompany());
						grantedLicensesTrigrams = grantedLicenses.stream().map(License::getTrigram).collect(Collectors.toSet());
						crossCompanyPushThisWU = isPublicPlatform && grantedLicensesTrigrams.contains("MPU");
					}

					Set<String> platformLicenseSet = ProductUtil.platformLicenseSet();
					Boolean realLicense = false;
					for (String lic : grantedLicensesTrigrams) {
						if (platformLicenseSet.contains(lic)) {
							realLicense = true;
							break;
						}
					}

					// When none of the granted trigrams is a platform license, the first platform
					// license is added automatically, provided it is in the license set and has an
					// availability entry on this platform. Otherwise the request fails with a 500.
					if (!realLicense) {
						String platformLicense = ProductUtil.firstPlatformLicense();
						// Check availability of the first platform license before granting it automatically
						if (platformLicenseSet.contains(platformLicense) && null != availabilities.get(platformId).get(new License(platformLicense))) {
							grantedLicensesTrigrams.add(platformLicense);
							grantedLicenses.add(new License(platformLicense, !platform.getOnlineInstance().isEmpty() ? platform.getOnlineInstance() : platform.getName(), casual, true));
							logger.debug("Automatic grant the first platform license to the user");
						} else {
							auditlog.saveLog(AuditEventType.INVITE_USER, false);
							logger.debug("you do not have permission to invite without choosing a platform license");
							matrix.abort();
							return RestResponse.serverError("you do not have permission to invite without choosing a platform license");
						}
					}
				} else {	 // public platform with given roles
					// Explicit-roles path on a public platform. Traced cases: PMP with admin or
					// seller access passes. PMP without admin or seller access fails as not admin.
					// Non-PMP with seller access passes. Non-PMP without seller access fails as
					// not a seller.
					Optional<?> hasSellerAccess = PersonServices.isAllowedToInviteOnPublicPlatform(matrix, user, platform);
					if (!isPMP || !(PersonUtil.isAdmin(matrix, user, platform) || hasSellerAccess.isPresent())) {
						if (isPMP && !PersonUtil.isAdmin(matrix, user, platform)) {
							logger.debug("you do not have permission to invite because you aren't admin");
							matrix.abort();
							return RestResponse.serverError("you do not have permission to invite because you aren't admin of [" + platform.getName() + "]");
						} else if (!hasSellerAccess.isPresent()) {
							logger.debug("you do not have permission to invite you are not a Seller");
							matrix.abort();
							return RestResponse.serverError("you do not have permission to invite you are not a Seller");
						}
					}
					//User shareRoles. Create grantedLicenses set here.
					for (String role : shareRoles.split(",")) {
						grantedLicensesTrigrams.add(role);
						grantedLicenses.add(new License(role, !platform.getOnlineInstance().isEmpty() ? platform.getOnlineInstance() : platform.getName(), casual, true));
						if (role.equalsIgnoreCase("MPU")) {
							crossCompanyPushThisWU = true;
						}
					}
				}

				Locale locale = null;
				if (!language.isEmpty())
					locale = new Locale(language);

				// Products from the platform prerequisites hydrate the granted licenses, and
				// getMapping then groups them by the environment they are granted on. The commit
				// ends the shared transaction, so each email below runs in its own.
				Map<Product, Product> category = new PackagingServices().prerequisite(matrix, platform);
				ProductServices.hydrateNLSTitles(category.values(), locale);
				pcs.lap("products");

				LicenseUtil.hydrate(grantedLicenses, category);

				Map<String, Set<License>> mapping = LicensesServices.getMapping(grantedLicenses, platform);
				mapping.entrySet().stream().forEach(e -> {
					logger.debug("key {} -> value {}", e.getKey(), e.getValue());
				});
				matrix.commitWithCheck();
				pcs.lap("commit");

				List<String> emails = Util.csvToList(emailsAsString);
				int countInvited = 0;

				pcs.lap("emails");
				logger.debug("Invite emails");
				List<String> invitedEmails = new ArrayList<>();
				for (String email : emails) {
					InvitationStatusEmail invStatus = new InvitationStatusEmail();
					result.getEmails().add(invStatus);
					invStatus.setEmail(email);
					// Lookups and invitations use the lower-cased email. The status entry keeps
					// the address as sent.
					String lowerCaseEmail = email.toLowerCase();

					// Each email opens a read-write transaction. Every path ends it before the
					// next email: abort and continue, commit after a membership update, or abort
					// before the new-invitation checks.
					matrix.beginTransactionReadWrite();
					Person invited = PersonServices.fetchByEmailAndByPlatform(matrix, lowerCaseEmail, platform);
					Set<License> invite = new HashSet<>();
					if (invited != null) {
						if (!invited.getID(matrix).isEmpty())
							invStatus.setUid(invited.getID(matrix));
						HasMembers hasMembers = new HasMembers(platform, invited);
						if (matrix.exists(hasMembers)) {

							List<String> selects = new ArrayList<>();	//Selects added here for faster query
							selects.add("CEnv User State");
							selects.add("CEnv User Role");
							selects.add("User Casual");
							matrix.fetchHasMembersAttributes(hasMembers, selects);

							// Someone already granted and active or pending is updated only on a
							// public platform with explicit roles. Otherwise the email gets code
							// 1, already exists.
							if (hasMembers.isGranted() && (hasMembers.isActive() || hasMembers.isPending())) { // already in the platform

								if (!isPublicPlatform || shareRoles.isEmpty()) {
									// cannot invite
									logger.debug("Person {} is already on platform {}", invited, platform);
									matrix.abort();
									invStatus.setSuccess(false);
									invStatus.setMessage(catalog.getMessage("user.error.alreadyexists"));
									invStatus.setCode(1);
									continue;
								}

								// update membership
								Set<License> currentLicenses;
								// Licenses already owned are read on the platform alone, or on the
								// platform and its linked WU together.
								if (platform.getLinkedEnvironment().isEmpty())
									currentLicenses = UserRoleUtil.getUserProducts(matrix, invited.getName(), platform.getName());
								else
									currentLicenses = UserRoleUtil.getUserProducts(matrix, invited.getName(), new HashSet<String>(Arrays.asList(platformId, platform.getLinkedEnvironment()))).getLicenses();
									
								// pendingRoles starts as every requested trigram and loses those
								// already owned. When it ends up empty, no roles are pushed below.
								Set<String> pendingRoles = new HashSet<>();
								pendingRoles.addAll(grantedLicensesTrigrams);

								for (Map.Entry<String, Set<License>> entry : mapping.entrySet()) {
									String envName = entry.getKey();
									//create the wu membership for correct assignation of licenses
									if (asAdmin && !envName.equals(platform.getName())) {
										List<String> comSelects = new ArrayList<>();
										comSelects.add("Environment Type");
										comSelects.add("Linked Environment");

										ComputingEnvironment wu = new ComputingEnvironment(envName);
										matrix.fetch(wu, comSelects);
										if (wu.getEnvironmentType() == ComputingEnvironment.Type.WU && wu.getLinkedEnvironment().isEmpty()) {
											if (!matrix.exists(new HasMembers(wu, invited)))
												PlatformServices.setMembership(matrix, wu, invited, asAdmin ? HasMembers.Role.ADMIN : HasMembers.Role.MEMBRE, hasMembers.getUserState(), hasMembers.getVisibility(), hasMembers.getCasual(), null);
										}
									}

									Set<License> licenses = LicenseUtil.hydrated(entry.getValue());
									logger.debug("Check products availability on environment {}", envName);
									for (License l : licenses) {

										// A license not yet owned is granted when availability
										// allows it, or on PMP platforms, for custom apps, or for
										// unlicensed products. Otherwise the transaction is
										// aborted and the whole request returns error code 2,
										// leaving later emails unprocessed. Environments with no
										// availability entry are skipped.
										if (!currentLicenses.contains(l)) { //None of the access has this product

											if (availabilities.get(envName) != null) { //Check availability for this license and platform is not null
												Availability a = availabilities.get(envName).get(l);
												if ((a != null && a.licensesAvailable()) || isPMP || ProductUtil.isCustomApp(l.getProduct()) || !l.isLicensed()) {

													logger.debug("Granting license {} to {}", l.getTrigram(), invited.getName());
													ProductServices.grantProduct(matrix, invited, platform.getName(), l);
												} else {
													matrix.abort();
													logger.debug("public.license.not.available");
													return RestResponse.returnError(2, catalog, "public.license.not.available", l.getTrigram());
												}
											}
										} else {
											pendingRoles.remove(l.getTrigram());
										}
									}
								}

								Affinity affinity = AffinityUtil.fetch(matrix, invited);
								PersonServices.refreshCompassID(matrix, affinity);
								PersonServices.updateLastModified(matrix, affinity);
								pcs.lap("refresh-compass-lastmodified");
								// change membership role if needed
								if ((asAdmin && hasMembers.isMember()) || (!asAdmin && hasMembers.isAdmin())) {
									PlatformServices.setMembership(matrix, platform, invited, asAdmin ? HasMembers.Role.ADMIN : HasMembers.Role.MEMBRE, null, null, -1, null);
								}

								PlatformServices.createInvitation(matrix, user, invited, platform, text, locale != null ? locale.toString() : "");
								matrix.commit();

								//Send Push

								PushData data = new PushData(platformId);
								PushDataUser userData;
								if (!hasMembers.isPending()) {
									userData = new PushDataUser(matrix, invited, platformId);
									userData.setActive(1);
									userData.setState(1);
								} else {
									userData = new PushDataUser(matrix, invited, platformId, true);
									userData.setActive(0); //keep user pending
									userData.setState(0);
								}

								Set<License> existingProducts = UserRoleUtil.getUserProducts(matrix, invited.getName(), platform.getName());
								logger.debug("owns = {}", existingProducts);
								LicenseUtil.hydrate(existingProducts, category); //compute synchronizable

								// only push roles when there are roles to add
								if (mapping.containsKey(platformId) && mapping.get(platformId) != null && !mapping.get(platformId).isEmpty() && !pendingRoles.isEmpty()) {
									userData.addRoles(invited.getName(), platform, existingProducts);
									pcs.lap("synchronizable");
								}
								userData.setLoginAndUIDAndEmailAndFirstNameAndLastName(invited);
								userData.setRole(asAdmin ? 1 : 0);
								data.add(userData);

								UserPushRequestSender sender = new UserPushRequestSender(matrix, data, null);
								pcs.lap("prepare-synchro");
								// When another push holds the user's lock, the push is skipped
								// with a warning and the email is still reported as successful.
								boolean canpush = PushUtil.canPush(matrix, invited.getName(), platformId);
								if (!canpush)
									logger.warn("User {} is locked by another push request on platform {}", invited, platformId);
								else {
									logger.debug("User {} is ready for push request", invited);

									logger.debug("Begin PUSH");
									sender.start();
								}

								logger.debug("public.user.created.updated");
								invStatus.setSuccess(true);
								invStatus.setMessage(catalog.getMessage("public.user.created.updated", invited.getName()));
								invStatus.setCode(0);
								countInvited++;
								invitedEmails.add(lowerCaseEmail);
								continue;
							}
						}
					}

					// Check up product availability
					matrix.abort();
					boolean allLicenseAvailable = true;
					for (Map.Entry<String, Set<License>> entry : mapping.entrySet()) {
						String envName = entry.getKey();
						Set<License> licenses = LicenseUtil.hydrated(entry.getValue());
						logger.debug("Check products availability on environment {}", envName);

						for (License l : licenses) {
							if (!ProductUtil.isCustomApp(l.getProduct()) && availabilities.get(envName) != null) {
								if (l.isLicensed() && !isPMP) { // availability check except for PMP
									Availability a = availabilities.get(envName).get(l);
									if (a == null || !a.licensesAvailable()) {
										logger.info("There are no more {} licenses available for platform {}", l, envName);
										invStatus.setSuccess(false);
										invStatus.setMessage(catalog.getMessage("user.error.noprocessavailable") + "(" + l.getProduct().getTitle() + ")");
										invStatus.setCode(2);
										allLicenseAvailable = false;
										break;
									}
								}
							} else logger.debug("Product {} is a custom application, no availability check required", l);
						}
					}
					logger.debug("Done check product availability on environments");
					if (!allLicenseAvailable) {
						logger.error("No more licenses available for this user");
						matrix.abortIfActive();
						continue;
					}

					// By default the invitee is a contractor and gets an email. PMP platforms and
					// cross-company pushes create employees without an email.
					Boolean sendEmail = true;
					HasMembers.Visibility visibility = HasMembers.Visibility.CONTRACTOR;


					if(isPMP || crossCompanyPushThisWU) {
						sendEmail = false;
						visibility = HasMembers.Visibility.EMPLOYEE;
					}

					final boolean invite1 = PlatformServices.invite(matrix, lowerCaseEmail, platform, asAdmin ? HasMembers.Role.ADMIN : HasMembers.Role.MEMBRE, visibility, companyId, user, mapping, locale, text, invite, casual, location, sendEmail, new DSPassportServicesREST(matrix, platform), availabilities, callbackExperiences, null, isPMP);
					if (invite1) {
						logger.debug("Successfully invited email {} on platform {}", lowerCaseEmail, platform);

						// set the uid of a newly created user
						if (invited == null) {
							Person invitedPerson = PersonServices.fetchByEmailOnlyId(matrix, lowerCaseEmail, platform);
							if (invitedPerson != null && !invitedPerson.getID(matrix).isEmpty()) {
								invStatus.setUid(invitedPerson.getID(matrix));
							}
						}

						invStatus.setSuccess(true);
						invStatus.setMessage(catalog.getMessage("user.invitation.sent.singular"));
						invStatus.setCode(0);

						countInvited++;
						invitedEmails.add(lowerCaseEmail);
					} else {
						logger.error("Unable to invite email {} on platform {}", lowerCaseEmail, platform);
						invStatus.setSuccess(false);
						invStatus.setMessage(catalog.getMessage("error.severe"));
						invStatus.setCode(3);
					}
					logger.debug("Done email {}", lowerCaseEmail);

				}
				pcs.lap("emails done").log();
				boolean auditStatus = true;
				// With 0 invitations the overall result is code 1 and the audit is failed. With 1
				// it uses the singular message. With more it uses the plural message with the
				// count, for example 3.
				if (0 == countInvited) {
					result.setMessage(catalog.getMessage("error.severe"));
					result.setCode(1);
					auditStatus = false;
				} else if (1 == countInvited) {
					result.setMessage(catalog.getMessage("user.invitation.sent.singular"));
					result.setCode(0);
					auditlog.addInput("emailsSuccessful", invitedEmails);
				} else {
					result.setMessage(catalog.getMessage("user.invitation.sent.plural", Integer.toString(countInvited)));
					result.setCode(0);
					auditlog.addInput("emailsSuccessful", invitedEmails);
				}
				auditlog.saveLog(AuditEventType.INVITE_USER, auditStatus);

				return RestResponse.success(result, httpRequest, pcs).build();
			} else {
				auditlog.saveLog(AuditEventType.INVITE_USER, false);
				matrix.abort();
				return Response.serverError().build();
			}
		} catch (Exception ex) {
			logger.error("Exception in POST /platform/invitemember", ex);

			if (null != matrix) {
				matrix.abortIfActive();
			}
			return RestResponse.serverError(ex.getMessage());
		} finally {
			if (null != matrix) {
				matrix.getContext().shutdown();
			}
		}
	}

	/**
	 * Backend invitation endpoint. Most inputs come from the query string, and the raw body is
	 * used only for the integrity check against the X-3DCompass header. After that check it runs
	 * the shared invitation logic with proxy credentials allowed, so adminref selects the acting
	 * admin.
	 */
	@POST
	@Path("/publicinvitemember")
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response invitePublicMember(@Context HttpServletRequest httpRequest,
									   @DefaultValue("") @QueryParam("platform") String platformId,
									   @DefaultValue("") @QueryParam("emails") String emailsAsString,
									   @DefaultValue("") @QueryParam("language") String language,
									   @DefaultValue("") @QueryParam("text") String text,
									   @DefaultValue("") @QueryParam("company") String companyId,
									   @DefaultValue("0") @QueryParam("casual") int casual,
									   @DefaultValue("") @QueryParam("location") String location,
									   @DefaultValue("") @QueryParam("roles") String shareRoles,
									   @DefaultValue("") @FormParam("businessExperiences") String callbackExperiences,
									   @DefaultValue("") @QueryParam("adminref") String proxyAdminUsername,
									   @DefaultValue("false") @QueryParam("admin") String isAdmin,
									   @DefaultValue("") @HeaderParam("X-3DCompass") String securityToken,
									   String body) throws MatrixException, IOException {

		// A missing platform, a missing header, a hash mismatch or any failure while hashing all
		// give the same bare 400, revealing nothing about which check failed.
		try {
			// the security header must match the hash of the request body
			if (platformId.isEmpty() || securityToken.isEmpty()
					|| !HashUtil.synchroSecurity(body).equals(securityToken)) {
				return RestResponse.badRequest();
			}
		} catch (Exception ex) {
			logger.error("Error trying to decode security header", ex);
			return RestResponse.badRequest();
		}

		logger.debug("Call inviteMember");
		return inviteMember(httpRequest, platformId, emailsAsString, language, text, companyId, casual, location, shareRoles, callbackExperiences, proxyAdminUsername, isAdmin, true);
	}

	/**
	 * Sends a grant-platform invitation to one email on behalf of the caller after a CSRF check.
	 * Validation and delivery are done by PlatformServices, whose RestException kinds are mapped
	 * here to 400, 403 or 500. Every outcome is saved as a SEND_INVITATION audit entry.
	 */
	@POST
	@Path("/invitation")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response sendInvitation(@Context HttpServletRequest httpRequest,
								   @DefaultValue("") @FormParam("platform") String platformId,
								   @DefaultValue("") @FormParam("email") String email,
								   @DefaultValue("") @FormParam("language") String language,
								   @DefaultValue("0") @FormParam("casual") int casual) {

		PCS pcs = new PCS("Send Invitation");
		AuditLog auditlog = new AuditLog(httpRequest, platformId);
		auditlog.addInput("platform", platformId);
		auditlog.addInput("email", email);
		auditlog.addInput("language", language);
		auditlog.addInput("casual", "" + casual);

		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, false);) {
			Matrix matrix = new Matrix(context);


			Map<CASUtil.Attribute, String> AppUserInfos = RestCASUtil.getUserInfos(httpRequest);
			auditlog.addCasInfo(AppUserInfos);
			auditlog.setContext(context);
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(httpRequest, matrix));

			if (EnvPropertyUtil.isCsrfProtectionActivated(context)) {
				String tokenReceived = httpRequest.getHeader("X-DS-CSRFTOKEN");
				SecurityCSRF.checkTokenCSRF(httpRequest, tokenReceived);
			}
			pcs.lap("csrf");

			if (platformId.isEmpty() || email.isEmpty()) {
				auditlog.saveLog(AuditEventType.SEND_INVITATION, false);
				return RestResponse.badRequest("arguments platform and emails are required");
			}

			Locale locale = null;
			// Without a language the locale stays null and is passed on as such.
			if (!language.isEmpty())
				locale = new Locale(language);
			pcs.lap("check");

			NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", httpRequest.getLocale());
			PCSResponse res = PlatformServices.sendGrantPlatformInvitation(matrix, email, BusinessObjectFactory.getInstance().getPerson(matrix.getUser()), platformId, casual, locale, catalog);

			auditlog.saveLog(AuditEventType.SEND_INVITATION, true);
			pcs.lap("send invitation").log();
			return RestResponse.success(res.getResponse(), httpRequest, res.getPcs()).build();

		} catch (SecurityError ex) {
			logger.error("Exception in POST /platform/send/invitation", ex);
			auditlog.saveLog(AuditEventType.SEND_INVITATION, false);
			return RestResponse.error(403, ex.getMessage(), "Access forbidden");
		} catch (RestException rex) {
			logger.error("Exception in POST /platform/send/invitation", rex);
			auditlog.saveLog(AuditEventType.SEND_INVITATION, false);
			// For a bad request the client sees the text after the first colon and its following
			// space. For example, Error: bad email yields bad email; a message without a colon is
			// sent whole.
			if (rex.getErrorRest().equals(RestException.errorRest.BadRequest))
				return RestResponse.badRequest(rex.getMessage().indexOf(":") != -1 ? rex.getMessage().substring(rex.getMessage().indexOf(":") + 2) : rex.getMessage());
			if (rex.getErrorRest().equals(RestException.errorRest.Forbidden))
				return RestResponse.forbidden();
			return RestResponse.serverError(rex.getMessage());
		} catch (Exception ex) {
			logger.error("Exception in POST /platform/send/invitation", ex);
			auditlog.saveLog(AuditEventType.SEND_INVITATION, false);
			return RestResponse.serverError(ex.getMessage());
		}
	}

	/**
	 * Bulk invitation through PlatformServices.inviteUsers with explicit licenses, role and
	 * agreement. On-premise person triggers are switched off for the duration and switched back on
	 * in a finally block, so they return even when the invitation throws.
	 */
	@POST
	@Path("/invite")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response invite(@Context HttpServletRequest httpRequest,
						   @DefaultValue("") @FormParam("platform") String platformId,
						   @DefaultValue("") @FormParam("emails") String emails,
						   @DefaultValue("0") @FormParam("role") String role,
						   @DefaultValue("0") @FormParam("agreement") String agreement,
						   @DefaultValue("") @FormParam("language") String language,
						   @DefaultValue("") @FormParam("text") String text,
						   @DefaultValue("") @FormParam("company") String companyId,
						   @DefaultValue("") @FormParam("licenses") String licenses,
						   @DefaultValue("0") @FormParam("casual") int casual,
						   @DefaultValue("") @FormParam("businessExperiences") String callbackExperiences,
						   @FormParam("location") String location) {

		PCS p = new PCS("invite wizard");
		AuditLog auditlog = new AuditLog(httpRequest, platformId);

		auditlog.addInput("platform", platformId);
		auditlog.addInput("emails", emails);
		auditlog.addInput("role", role);
		auditlog.addInput("agreement", agreement);
		auditlog.addInput("language", language);
		auditlog.addInput("text", text);
		auditlog.addInput("company", companyId);
		auditlog.addInput("licenses", licenses);
		auditlog.addInput("businessExperiences", callbackExperiences);
		auditlog.addInput("casual", "" + casual);
		auditlog.addInput("location", null != location ? location : "null");

		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, false);) {
			auditlog.setContext(context);
			Matrix matrix = new Matrix(context);

			Map<CASUtil.Attribute, String> infos = RestCASUtil.getUserInfos(httpRequest);
			auditlog.addCasInfo(infos);
			p.lap("authenticate");
			logger.info(RestUtil.dump(httpRequest, matrix));

			if (EnvPropertyUtil.isCsrfProtectionActivated(context)) {
				String tokenReceived = httpRequest.getHeader("X-DS-CSRFTOKEN");
				SecurityCSRF.checkTokenCSRF(httpRequest, tokenReceived);
			}
			p.lap("csrf");

			// Platform, emails and licenses are all required; a missing one is audited as a failed
			// invitation.
			if (platformId.isEmpty() || emails.isEmpty() || licenses.isEmpty()) {
				auditlog.saveLog(AuditEventType.INVITE_USER, false);
				return RestResponse.badRequest("arguments platform, emails and licenses are required");
			}

			p.lap("check");

			deactivateTriggerOnPremise(context);
			p.lap("deactivateTriggerOnPremise");

			// The invitation locale is the requested language when given, else the request locale.
			// The request locale is also passed separately to inviteUsers.
			Locale locale = language.isEmpty() ? httpRequest.getLocale() : new Locale(language);

			PCSResponse res;
			try {
				res = PlatformServices.inviteUsers(matrix, platformId, emails, licenses, casual, httpRequest.getLocale(), locale, text, role, agreement, companyId, location, auditlog, callbackExperiences);
			} finally {
				activateTriggerOnPremise(context);
				p.lap("activateTriggerOnPremise");
			}

			auditlog.saveLog(AuditEventType.INVITE_USER, true);
			p.lap("invite").log();

			return RestResponse.success(res.getResponse(), httpRequest, res.getPcs()).build();

		} catch (SecurityError ex) {
			logger.error("Exception in POST /platform/invite", ex);
			auditlog.saveLog(AuditEventType.INVITE_USER, false);
			return RestResponse.error(403, ex.getMessage(), "Access forbidden");
		} catch (RestException rex) {
			logger.error("Exception in POST /platform/invite", rex);
			auditlog.saveLog(AuditEventType.INVITE_USER, false);
			if (rex.getErrorRest().equals(RestException.errorRest.BadRequest))
				return RestResponse.badRequest(rex.getMessage().indexOf(":") != -1 ? rex.getMessage().substring(rex.getMessage().indexOf(":") + 2) : rex.getMessage());
			if (rex.getErrorRest().equals(RestException.errorRest.Forbidden))
				return RestResponse.forbidden();
			return RestResponse.serverError(rex.getMessage());
		} catch (Exception ex) {
			logger.error("Exception in POST /platform/invite", ex);
			auditlog.saveLog(AuditEventType.INVITE_USER, false);
			return RestResponse.serverError(ex.getMessage());
		}
	}

	/**
	 * Re-enables the two on-premise person triggers that the demote variant disabled.
	 */
	private void activateTriggerOnPremise(matrix.db.Context context) throws MatrixException {
		manageTriggerOnPremise(context, "promote");
	}

	private void deactivateTriggerOnPremise(matrix.db.Context context) throws MatrixException {
		manageTriggerOnPremise(context, "demote");
	}

	/**
	 * Formats the verb, promote or demote, into a parameterised MQL command and runs it for two
	 * trigger parameter business objects. The three list values fill $1 to $3. Nothing runs unless
	 * the installation is on premise.
	 */
	private void manageTriggerOnPremise(matrix.db.Context context, String param) throws MatrixException {
		String mql = String.format("%s businessobject $1 $2 $3", param);

		if (EnvPropertyUtil.isOnPremisse(context)) {
			MQLCommand.execute(context, mql, Arrays.asList("eService Trigger Program Parameters", "TypePersonCreateAction", "PushPerson"));

			MQLCommand.execute(context, mql, Arrays.asList("eService Trigger Program Parameters", "TypePersonModifyAttributeAction", "UpdatePerson"));
		}
	}

	/**
	 * Returns a platform's legal and cookie settings to an admin of that platform. The environment
	 * must be a platform; a stored cookie validity of zero or less is reported as 12.
	 */
	@GET
	@Path("/legal")
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getlegal(@Context HttpServletRequest httpRequest,
							 @DefaultValue("") @QueryParam("platform") String platform) throws MatrixException, IOException {
		PCS pcs = new PCS("platform-get-legal");

		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, false)) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");

			logger.info(RestUtil.dump(httpRequest, matrix));

			if (platform.isEmpty()) {
				return RestResponse.badRequest("argument platform is required");
			}

			// The inner try turns Matrix and MQL failures into a non-cacheable 500. The outer
			// try-with-resources closes the context on every return.
			try {
				matrix.beginTransactionReadOnly();
				Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
				matrix.fetch(person);

				ComputingEnvironment envir = new ComputingEnvironment(platform);
				matrix.fetch(envir);
				pcs.lap("fetch");

				if (!envir.isPlatform()) {
					logger.error("Environment {} is not a platform", envir);
					matrix.abort();
					return RestResponse.badRequest("environment must be a platform");
				}

				if (!PersonUtil.isAdmin(matrix, person, envir))
					return RestResponse.forbidden();
				pcs.lap("credentials");

				LegalDataUI legalObj = new LegalDataUI();

				legalObj.setCookiesMessages(envir.getCookiesMessage());
				legalObj.setCookiesValidity(envir.getCookiesValidity() > 0 ? envir.getCookiesValidity() : 12);
				legalObj.setCookies(envir.getCookies());
				legalObj.setDefaultCookiesLanguage(envir.getCookiesLanguage());
				legalObj.setDefaultLegalLanguage(envir.getPrivacyLanguage());
				legalObj.setFooterDisplay(envir.isFooterDisplay());
				legalObj.setTos(envir.getTOS());
				legalObj.setDp(envir.getDP());
				legalObj.setLegalMessages(envir.getPrivacyMessage());
				legalObj.setNotifyCookies(envir.isCookiesNotify());
				legalObj.setLegalInfos(envir.getLegalInfos());

				pcs.lap("response").log();
				return RestResponse.success(legalObj, httpRequest, pcs, RestUtil.noCache()).build();
			} catch (MatrixException | MQLException e) {
				logger.error("Exception in GET /platform/legal", e);
				matrix.abort();
				return Response.serverError().cacheControl(RestUtil.noCache()).build();
			}
		}
	}

	/**
	 * Updates a platform's legal and cookie settings for an admin, after a CSRF check. Text fields
	 * are written only when non-empty, and message fields only when they are valid i18n JSON;
	 * other values are ignored. Footer and cookie-notification changes are audited. A changed
	 * cookie message starts an UnacceptAsync task, and a cache refresh task runs with every
	 * update.
	 */
	@PUT
	@Path("/legal")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response setlegal(@Context HttpServletRequest httpRequest,
							 @DefaultValue("") @FormParam("platform") String platform,
							 @DefaultValue("true") @FormParam("footerDisplay") String footerDisplay,
							 @DefaultValue("") @FormParam("defaultLegalLanguage") String defaultLegalLanguage,
							 @DefaultValue("") @FormParam("defaultCookiesLanguage") String defaultCookiesLanguage,
							 @DefaultValue("") @FormParam("cookiesMessages") String cookiesMessages,
							 @DefaultValue("") @FormParam("legalMessages") String legalMessages,
							 @DefaultValue("") @FormParam("notifyCookies") String notifyCookies,
							 @DefaultValue("0") @FormParam("cookiesValidity") int cookiesValidity) throws MatrixException, IOException {

		PCS pcs = new PCS("platform-post-legal");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", httpRequest.getLocale());

		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, false);) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");

			logger.info(RestUtil.dump(httpRequest, matrix));

			if (EnvPropertyUtil.isCsrfProtectionActivated(context)) {
				String tokenReceived = httpRequest.getHeader("X-DS-CSRFTOKEN");
				SecurityCSRF.checkTokenCSRF(httpRequest, tokenReceived);
			}

			if (platform.isEmpty()) {
				return RestResponse.badRequest("argument platform is required");
			}

			matrix.beginTransactionReadWrite();
			Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(person);
			ComputingEnvironment envir = new ComputingEnvironment(platform);
			matrix.fetch(envir);
			pcs.lap("fetch");

			if (!envir.isPlatform()) {
				logger.error("Environment {} is not a platform", envir);
				matrix.abort();
				return RestResponse.badRequest("environment must be a platform");
			}

			if (!PersonUtil.isAdmin(matrix, person, envir))
				return RestResponse.forbidden();
			pcs.lap("credentials");

			Map<CASUtil.Attribute, String> infos = RestCASUtil.getUserInfos(httpRequest);

			boolean addUnaccept_cookie = false;
			if (!defaultCookiesLanguage.isEmpty()) {
				envir.setCookiesLanguage(defaultCookiesLanguage);
			}
			// addUnaccept_cookie records whether the accepted cookie message actually changed, so
			// users are asked again only after a real change.
			if (!cookiesMessages.isEmpty() && JSONServices.isValidI18nMessage(cookiesMessages)) {
				addUnaccept_cookie = !cookiesMessages.equals(envir.getCookiesMessage());
				envir.setCookiesMessage(cookiesMessages);
			}
			if (!defaultLegalLanguage.isEmpty()) {
				envir.setPrivacyLanguage(defaultLegalLanguage);
			}
			if (!legalMessages.isEmpty() && JSONServices.isValidI18nMessage(legalMessages)) {
				envir.setPrivacyMessage(legalMessages);
			}

			// The footer flag is true for true in any casing or for 1, and false for anything
			// else. An audit entry is saved whenever the sent string differs from the current
			// boolean text.
			if (!footerDisplay.isEmpty()) {
				if (!String.valueOf(envir.isFooterDisplay()).equals(footerDisplay)) {
					AuditLog audit = new AuditLog(httpRequest, platform);
					audit.setContext(context);

					audit.addCasInfo(infos);

					envir.setFooterDisplay(footerDisplay.equalsIgnoreCase("true") || footerDisplay.equals("1"));
					audit.addInput("activated", envir.isFooterDisplay());

					audit.saveLog(AuditEventType.LEGAL_FOOTER_ACTIVATE, true);
				}
			}
			if (!notifyCookies.isEmpty()) {

				//updateCookies
				if (!String.valueOf(envir.isCookiesNotify()).equals(notifyCookies)) {
					AuditLog audit = new AuditLog(httpRequest, platform);
					audit.setContext(context);

					audit.addCasInfo(infos);

					envir.setCookiesNotify(notifyCookies.equalsIgnoreCase("true") || notifyCookies.equals("1"));
					audit.addInput("activated", envir.isCookiesNotify());

					audit.saveLog(AuditEventType.COOKIE_ACTIVATE, true);
				}
			}
			// Cookie validity is written on every call. When the field is omitted it becomes 0,
			// which the readers report as 12.
			envir.setCookiesValidity(cookiesValidity);
			matrix.update(envir);
			pcs.lap("update");
			// Both async tasks are started before the commit that follows.
			if (addUnaccept_cookie)
				new UnacceptAsync(matrix, UnacceptAsync.Type.COOKIES, envir).start();

			new RefreshCacheAsync(matrix, envir).flushStartup().start();

			matrix.commit();
			pcs.lap("commit").log();
			return RestResponse.success(catalog.getMessage("success"));

		} catch (SecurityError ex) {
			logger.error("Exception in PUT /platform/legal", ex);
			return RestResponse.error(403, ex.getMessage(), "Access forbidden");
		} catch (MatrixException | MQLException e) {
			logger.error("Exception in PUT /platform/legal", e);
			return Response.serverError().build();
		}
	}

	/**
	 * Returns an admin's self-experience settings and the platform's agreements as reported by the
	 * store service. The transaction is committed before the remote call, so no database
	 * transaction stays open during it. A failed store call gives a 500 carrying a catalog
	 * message.
	 */
	@GET
	@Path("/selfexp")
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getSelfExperience(@Context HttpServletRequest httpRequest,
									  @DefaultValue("") @QueryParam("platform") String platform) throws MatrixException, IOException {

		PCS pcs = new PCS("platform-get-selfexp");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", httpRequest.getLocale());

		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, false)) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");

			logger.info(RestUtil.dump(httpRequest, matrix));

			if (platform.isEmpty()) {
				return RestResponse.badRequest("argument platform is required");
			}

			try {
				matrix.beginTransactionReadOnly();
				Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
				matrix.fetch(person);

				ComputingEnvironment envir = new ComputingEnvironment(platform);
				matrix.fetch(envir);
				pcs.lap("fetch");

				if (!envir.isPlatform()) {
					logger.error("Environment {} is not a platform", envir);
					matrix.abort();
					return RestResponse.badRequest("environment must be a platform");
				}

				if (!PersonUtil.isAdmin(matrix, person, envir)) {
					matrix.abort();
					return RestResponse.forbidden();
				}
				pcs.lap("credentials");

				matrix.commit();
				pcs.lap("commit");

				SelfExpDataUI res = new SelfExpDataUI();
				res.setApproval(envir.isSelfExperienceApproval());

				res.setEnable(envir.isSelfExperience());
				// The request body is built from the request language and the platform id, then
				// sent through StoreRequest to the agreement list endpoint.
				String jsonString = JSONServices.selfExpAgreementBody(httpRequest.getLocale().getLanguage(), platform);
				StoreRequest proxy = new StoreRequest(matrix, "/integration/rest/agreement/list", jsonString);
				proxy.send(httpRequest);
				pcs.lap("store");

				if (proxy.isSuccess()) {
					List<Map<String, String>> list = JSONServices.handleSelfExpAgreementList(proxy.getResponseBody());
					for (Map<String, String> map : list) {
						SelfExpAgreement sAgreement = new SelfExpAgreement();
						res.getAgreements().add(sAgreement);
						sAgreement.setId(map.get("agreementId"));
						sAgreement.setType(map.get("agreementType"));
						// An agreement counts as approved when its status is active, ignoring
						// case.
						sAgreement.setApproved(map.get("agreementApprovalStatus").equalsIgnoreCase("active"));
						sAgreement.setDescription(map.get("agreementURL"));
						sAgreement.setClause(map.get("acceptationClause"));
					}
					pcs.lap("handled").log();
					return Response.ok(res).cacheControl(RestUtil.noCache()).build();
				}
				logger.error("Got status {}", proxy.getStatus());
				return RestResponse.serverError(catalog);
			} catch (Exception e) {
				logger.error("Exception in GET /platform/selfexp", e);
				matrix.abortIfActive();
				return Response.serverError().cacheControl(RestUtil.noCache()).build();
			}
		}
	}

	/**
	 * Approves one self-experience agreement through the store service for an admin of the
	 * platform, after a CSRF check. Permissions are read in a read-only transaction that is
	 * committed before the remote call.
	 */
	@PUT
	@Path("/selfexp/agreement")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response putSelfExperienceAgreement(@Context HttpServletRequest httpRequest,
											   @DefaultValue("") @FormParam("platform") String platform,
											   @DefaultValue("") @FormParam("id") String agreementId,
											   @DefaultValue("") @FormParam("approved") String approved) throws MatrixException, IOException {

		PCS pcs = new PCS("platform-put-selfexp-agreement");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", httpRequest.getLocale());

		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, false)) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(httpRequest, matrix));

			if (EnvPropertyUtil.isCsrfProtectionActivated(context)) {
				String tokenReceived = httpRequest.getHeader("X-DS-CSRFTOKEN");
				SecurityCSRF.checkTokenCSRF(httpRequest, tokenReceived);
			}

			if (platform.isEmpty()) {
				return RestResponse.badRequest("argument platform is required");
			}

			matrix.beginTransactionReadOnly();
			Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(person);

			ComputingEnvironment envir = new ComputingEnvironment(platform);
			matrix.fetch(envir);
			pcs.lap("fetch");
			if (!envir.isPlatform()) {
				logger.error("Environment {} is not a platform", envir);
				matrix.abort();
				return RestResponse.badRequest("environment must be a platform");
			}

			if (!PersonUtil.isAdmin(matrix, person, envir)) {
				matrix.abort();
				return RestResponse.forbidden();
			}
			pcs.lap("credentials");

			matrix.commit();
			pcs.lap("commit");

			String jsonString = JSONServices.getUpdateSelfExpAgreementBody(platform, agreementId);
			StoreRequest proxy = new StoreRequest(matrix, "/integration/rest/agreement/approve", jsonString);
			proxy.send(httpRequest);
			if (proxy.isSuccess()) {
				pcs.lap("response").log();
				return RestResponse.success(catalog.getMessage("success"));
			}
			logger.error("Got status {}", proxy.getStatus());
			return RestResponse.serverError(catalog);
		} catch (SecurityError ex) {
			logger.error("Exception in PUT /selfexp/agreement", ex);
			return RestResponse.error(403, ex.getMessage(), "Access forbidden");
		} catch (Exception e) {
			logger.error("Exception in PUT /selfexp/agreement", e);
			return Response.serverError().build();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	/// AUDIT EVENTS CALLS
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Get a page of audit Events, filtered and paginated and sorted
	 *
	 * @param httpRequest
	 * @param platform
	 * @param offset      the page offset
	 * @param limit       the page limit
	 * @param sortBy      the sort by column of AuditEvent
	 * @param sortDir     the sort direction of AuditEvent asc or desc
	 * @param query       the filter on keywords
	 * @param category    the filter on category
	 * @param dates       the filter on dates
	 * @return the outputAuditEvents object
	 */
	@GET
	@Path("/api/v1/audit")
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON})
	public Response getAuditEvent(@Context HttpServletRequest httpRequest,
								  @DefaultValue("") @QueryParam("platform") String platform,
								  @DefaultValue("0") @QueryParam("offset") int offset,
								  @DefaultValue("25") @QueryParam("limit") int limit,
								  @DefaultValue("datetime") @QueryParam("sort_log") String sortBy,
								  @DefaultValue("desc") @QueryParam("sort_direction_log") String sortDir,
								  @DefaultValue("") @QueryParam("query") String query,
								  @DefaultValue("") @QueryParam("category") String category,
								  @DefaultValue("") @QueryParam("date") String dates
	) {
		if (logger.isDebugEnabled())
			logger.debug("PlatformResource.getAuditEvent : {}", platform);

		PCS p = new PCS("get-Audit-Events");
		// check inputs
		if (platform.length() == 0) {
			return Response.status(Response.Status.BAD_REQUEST).entity("Mandatory parameter : platform id is missing").header("Content-Type", "application/json").build();
		}
		// The filter is built from the raw parameters before permissions are checked; its content
		// does not depend on the caller.
		Map<AuditEventUtil.AuditEventFilter, Object> filter = buildAuditEventFilter(platform, offset, limit, sortBy, sortDir, query, category, dates);
		p.lap("Set filter");
		// get the controls
		try (matrix.db.Context context = getAuthenticatedContext(httpRequest, false)) {
			p.lap("authenticate");
			Matrix matrix = new Matrix(context);
			Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			ComputingEnvironment plaformEnv = new ComputingEnvironment(platform);
			matrix.fetch(person);
			matrix.fetch(plaformEnv);
			// Only platform admins may read audit events. The denial log names the user by last
			// and first name when available, else by email.
			if (!PersonUtil.isAdmin(matrix, person, plaformEnv)) { // user must be administrator of the platform
				String userInfo = person.getEmailAddress();
				if (PersonUtil.hasName(person)) {
					userInfo = person.getLastName() + " " + person.getFirstName();
				}
				logger.debug("Get auditEvents : access denied, {} is not an administrator of the platform {}", userInfo,
						plaformEnv.getId());
				p.lap("Access denied").log();
				return Response.status(Response.Status.FORBIDDEN).build();
			}
			p.lap("permissions");
			DateFormatter dateFormatter = new DateFormatter(httpRequest.getLocale(), RestUtil.getUTCOffset(httpRequest));
			// Paging, sorting and filtering are handled by AuditEventServices, with dates
			// formatted for the request locale and UTC offset.
			AuditEventsV2 outputAuditEvents = new AuditEventServices().getAuditEvents(filter, context, dateFormatter);
			if (logger.isDebugEnabled()) {
				logger.debug("PlatformResource.getAuditEvent response count is {} and contain {} events for current page: ", outputAuditEvents.getCount(), outputAuditEvents.getEvents().size());
			}
			p.lap("done").log();
			return Response.status(Response.Status.OK).entity(outputAuditEvents).header("Content-Type", MediaType.APPLICATION_JSON).build();

		} catch (Exception e) {
			logger.error("PlatformResource.getAuditEvent failed : ", e);
			p.lap("failed").log();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	/**
	 * Returns statistics for an existing environment as a JSON object of integers, cacheable for
	 * one minute. An unknown environment gives 403.
	 */
	@GET
	@Path("/stat")
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getStat(@Context HttpServletRequest httpRequest,
							@DefaultValue("") @QueryParam("platform") String platform) throws MatrixException, IOException {
		matrix.db.Context context = getAuthenticatedContext(httpRequest, false);
		Matrix matrix = new Matrix(context);

		try {

			matrix.beginTransactionReadOnly();
			ComputingEnvironment environment = new ComputingEnvironment(platform);

			if (!matrix.exists(environment)) {
				matrix.abort();
				return RestResponse.forbidden();
			}

			JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
			// fetch platform data
			matrix.fetch(environment);
			// fill the stats
			Map<String, String> stats = StatsUtils.getStats(matrix, environment);
			// The transaction is aborted as soon as the stats are read; building the JSON needs no
			// database access.
			matrix.abort(); // quick
			for (Map.Entry<String, String> entry : stats.entrySet()) {
				// Each stat value is parsed as an int, so a value of 42 becomes the JSON number
				// 42.
				jsonBuilder.add(entry.getKey(), Integer.parseInt(entry.getValue()));
				logger.debug(" return Stat : {} / {} ", entry.getKey(), entry.getValue());
			}

			JsonObject jsonObject = jsonBuilder.build();
			return Response.ok(jsonObject.toString()).header("Content-Type", "application/json").cacheControl(RestUtil.oneMinuteCache()).build(); // 1 min of cache
		} catch (MQLException | DSLSException ex) {
			logger.error("Exception in GET /platform/stat", ex);
			matrix.abortIfActive();
			return RestResponse.serverError(ex.getMessage());
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Builds the location choices for an environment from the site list. Sites whose name prefix
	 * matches the environment's geo are skipped, because that geo is offered as the default entry.
	 * Each remaining site is marked available and selected according to the administered location
	 * list. When any site remains, a default entry with an empty id is put first.
	 */
	private List<CoupleIDNameAvailableString> getLocationsWithAvailability(List<Site> sites, NLSCatalog catalog, ComputingEnvironment platform) {
		List<CoupleIDNameAvailableString> list = new ArrayList<>();
		String geo = platform.getGeo();
		boolean administrateLocationListEnabled = platform.isAdministrateLocationListEnabled();
		// The administered list is stored as one string separated by #. Parts are trimmed and
		// blanks dropped, so a string holding eu_1, then a blank part, then us_2 gives the two ids
		// eu_1 and us_2.
		List<String> administrateLocationList = new ArrayList<>(Arrays.asList(platform.getAdministeredLocationList().split("#")))
				.stream()
				.map(String::trim)
				.filter(location -> !location.trim().isEmpty())
				.collect(Collectors.toList());
		for (Site s : sites) {
			// The part of the site name before the first underscore, lower-cased, is looked up in
			// SitesConfig for a catalog key. Without a key the raw site name is shown.
			String[] split = s.getName().split("_");
			String i18nkey = SitesConfig.get(split[0].toLowerCase());
			if (geo != null && geo.equalsIgnoreCase(split[0])) continue;
			CoupleIDNameAvailableString location = new CoupleIDNameAvailableString();
			location.setId(s.getName());
			location.setName(i18nkey != null ? catalog.getMessage(i18nkey) : s.getName());
			// Availability: with the administered-list feature off, or with an empty list, every
			// site is available. Otherwise only listed sites are, matched ignoring case.
			if (!administrateLocationListEnabled) {
				location.setAvailable(true);
			} else {
				if (!administrateLocationList.isEmpty()) {
					if (administrateLocationList.stream().anyMatch(s.getName()::equalsIgnoreCase)) {
						location.setAvailable(true);
					} else {
						location.setAvailable(false);
					}
				} else {
					location.setAvailable(true);
				}
			}
			// Selection depends only on the list, not on the feature flag: an empty list selects
			// every site, otherwise only listed ones are selected.
			if (!administrateLocationList.isEmpty()) {
				if (administrateLocationList.stream().anyMatch(s.getName()::equalsIgnoreCase)) {
					location.setSelected(true);
				} else {
					location.setSelected(false);
				}
			} else {
				location.setSelected(true);
			}
			list.add(location);
		}
		// The default entry is added only when at least one site remains. With a geo, its label
		// names the geo through SitesConfig and the catalog, or the raw geo when no key exists.
		if (!list.isEmpty()) {
			String id = "";
			String label = catalog.getMessage("location.default");
			if (geo != null) {
				String geoPrefix = SitesConfig.get(geo.toLowerCase());
				String geoLabel = geoPrefix != null ? catalog.getMessage(geoPrefix) : geo;
				label = catalog.getMessage("location.default.geo", geoLabel);
			}
			CoupleIDNameAvailableString location = new CoupleIDNameAvailableString();
			location.setId(id);
			location.setName(label);
			location.setAvailable(true);
			location.setSelected(true);
			list.add(0, location);
		}
		return list;
	}


	/**
	 * Builds the audit event query map. Platform, offset, limit, sort column and direction are
	 * always present; query, categories with their event types, and dates are added only when
	 * given.
	 */
	private Map<AuditEventUtil.AuditEventFilter, Object> buildAuditEventFilter(String platformId, int pageOffset, int pageLimit, String sort_by, String sort_dir, String query, String categories, String dates) {

		Map<AuditEventUtil.AuditEventFilter, Object> filter = new HashMap<>();
		//Mandatory
		filter.put(AuditEventUtil.AuditEventFilter.PLATFORM_ID, platformId);
		filter.put(AuditEventUtil.AuditEventFilter.OFFSET, pageOffset);
		filter.put(AuditEventUtil.AuditEventFilter.LIMIT, pageLimit);
		filter.put(AuditEventUtil.AuditEventFilter.SORT_BY, AuditEventUtil.sortByWhichColumn(sort_by));
		filter.put(AuditEventUtil.AuditEventFilter.SORT_DIRECTION, sort_dir);

		//Optional
		if (query.length() > 0) {
			filter.put(AuditEventUtil.AuditEventFilter.QUERY, query);
		}

		// Splitting an empty string yields one empty element, so checking the first element's
		// length is what detects a missing category filter.
		List<String> categoryList = Arrays.asList(categories.split(","));
		if (logger.isDebugEnabled()) {
			logger.debug("Input filter categories : {} after split is {} of size {}", categories, categoryList.toString(), categoryList.size());
		}
		if (!categoryList.isEmpty() && 0 != categoryList.get(0).length()) {
			// map the given categories to their associated event types
			final List<String> finalEventTypes = new ArrayList<>();
			// Each category is mapped through categoryValueOf to its associated audit event types,
			// and every type name is collected for the EVENT_TYPE filter.
			categoryList.forEach(category -> {
				category.toLowerCase().replaceAll("\\s+", "");
				List<AuditEventType> eventTypes = AuditEventType.getAssociatedEventType(AuditEventUtil.categoryValueOf(category));
				eventTypes.forEach(e -> finalEventTypes.add(e.name()));
			});
			filter.put(AuditEventUtil.AuditEventFilter.CATEGORIES, categoryList);
			logger.debug("Put categories filter : {} of size : {}", categoryList, categoryList.size());
			filter.put(AuditEventUtil.AuditEventFilter.EVENT_TYPE, finalEventTypes);
			logger.debug("Put associated event type filter : {} of size : {}", finalEventTypes, finalEventTypes.size());
		}

		// Dates follow the same empty-string rule; the split list is stored under DATE as split.
		List<String> dateList = Arrays.asList(dates.split(","));
		if (logger.isDebugEnabled()) {
			logger.debug("Input filter date : {} after split {} of size {}", dates, dateList.toString(), dateList.size());
		}
		if (!dateList.isEmpty() && 0 != dateList.get(0).length()) {
			dateList.forEach(date -> {
						date = date.toLowerCase();
						date = date.replaceAll("\\s+", "");
					}
			);
			filter.put(AuditEventUtil.AuditEventFilter.DATE, dateList);
			logger.debug("Put date filter : {} of size : {}", dateList, dateList.size());
		}

		return filter;
	}

}
