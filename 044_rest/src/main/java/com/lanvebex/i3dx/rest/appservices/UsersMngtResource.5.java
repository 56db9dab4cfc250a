package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.collections.UserApplications;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.InvitationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.ProductComparator;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestRetryHandler;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestServiceUnavailableRetryStrategy;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.config.CompassConfig;
import com.lanvebex.i3dx.rest.appsmngttypes.ProfileRole;
import com.lanvebex.i3dx.rest.appsmngttypes.ProfileRoleList;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import jakarta.servlet.http.HttpServletRequest;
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
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST user and platform resource: /user
 **/

@Path("/user")
public class UsersMngtResource extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(UsersMngtResource.class);

	@DELETE
	@Path("/{userid}/{platformid}")
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response ungrantPlatformList0(@Context HttpServletRequest request,
										 @DefaultValue("") @PathParam("userid") String userIDDelete,
				@DefaultValue("") @PathParam("platformid") String platformDelete) throws MatrixException {
		logger.info("-----------First delete method userid ------------" + userIDDelete);
		logger.info("-----------First delete method platform------------" + platformDelete);
		// The path form has no UID list, so an empty userUid makes the delegate look users up by
		// e-mail.
		return ungrantPlatformList(request, userIDDelete,"",platformDelete);
	}

	/**
	 * REST API to ungrant a platform from the selected Persons
	 *
	 * <pre>
	 * Request: DELETE /REST/user
	 *   with parameters
	 *   - user            String    "" a list of email adresses separated by a ','
	 *   - platform        String    "" the platform name
	 *   - userUid         String    optional   "" a list of User Ids separated by a ','
	 *
	 *  Response code 400 when user or platform is missing, or the platform is not valid
	 *  Response code 403 on a CSRF security error
	 * </pre>
	 **/

	@DELETE
	@Path("/")
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response ungrantPlatformList(@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("user") String userInfoParam,
			@DefaultValue("") @FormParam("userUid") String useruid,
			@DefaultValue("") @FormParam("platform") String platformParam) throws MatrixException {

		final PCS pcs = new PCS("delete-user");
		final AuditLog auditLog = new AuditLog(request, platformParam);
		auditLog.addInput("user", userInfoParam);
		auditLog.addInput("platform", platformParam);
		final NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		final matrix.db.Context context = this.getAuthenticatedContext(request, false);
		final Matrix em = new Matrix(context);
		auditLog.setContext(context);
		logger.info(RestUtil.dump(request, em));
		try {
			// The CSRF check runs before anything is read or changed. A failure raises
			// SecurityError, which maps to 403 and writes no audit entry.
			if (EnvPropertyUtil.isCsrfProtectionActivated(em.getContext())) {
				String csrfToken = request.getHeader("X-DS-CSRFTOKEN");
				SecurityCSRF.checkTokenCSRF(request, csrfToken);
			}
			auditLog.addCasInfo(RestCASUtil.getUserInfos(request));
			
			final Person requestor = BusinessObjectFactory.getInstance().getPerson(em.getUser());
			pcs.lap("authenticateAsUser");
			// The requestor is resolved before this check, so even a bad request has an
			// authenticated user.
			if (userInfoParam.isEmpty() || platformParam.isEmpty()) {
				logger.warn("{} /user called with invalid arguments: {user='{}', platform='{}'}",request.getMethod(),userInfoParam,platformParam);
				auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);			
				return RestResponse.badRequest("argument platform and user are required");
			}
			// Elevation comes only after the argument check, so an empty request never runs with
			// admin rights.
			em.authenticateAsDBAdmin();
			pcs.lap("authenticateAsAdmin");
			em.beginTransactionReadOnly();
			pcs.lap("transaction");
			final ComputingEnvironment platform = new ComputingEnvironment(platformParam);
			if (!em.exists(platform)) {
				em.abort();
				auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);
				return RestResponse.badRequest("environment does not exist");
			}
			em.fetch(platform);
			if (!platform.isPlatform()) {
				em.abort();
				auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);
				return RestResponse.badRequest("environment is not a platform");
			}
			// The admin check runs as DB admin on behalf of the requestor, who was resolved before
			// elevation. A non-admin gets a server error rather than 403.
			if (!PersonUtil.isAdmin(em, requestor, platform)) {
				em.abort();
				auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);
				return RestResponse.serverError(nls.getMessage("user.removeplatform.admin.error", requestor.getFirstName() + " " + requestor.getLastName(), platform.getDisplayName() ));
			}
			// The read-only validation transaction ends here, because each user below opens its
			// own read-write transaction.
			em.abort();
			Map<Person, UserPushRequestSender.RESULT> errorList = new HashMap<Person, UserPushRequestSender.RESULT>();
			int nbDeny = 0;
			int nbRemove = 0;
			int nbError = 0;
			boolean ownAdmin = false;

			String[] userInfoToken = userInfoParam.split(",");

			// When userUid is non-empty it replaces the e-mail list entirely, and each token is
			// then looked up as a UID first and as a login second. The user parameter must still
			// be non-empty to pass the check above, even though its values go unused.
			if(useruid.length() > 0)
				userInfoToken = useruid.split(",");

			boolean IsWarningUser = false;
			Person user = null;
			// Each token gets its own read-write transaction, so a failure on one user aborts only
			// that user's changes; the skip paths abort before continuing so no transaction stays
			// open into the next pass.
			for (String userInfo : userInfoToken) {
				em.beginTransactionReadWrite();
				if(useruid.length() > 0) 
					user = PersonServices.fetchByUidIfPresentElseByLoginAndByPlatform(em, userInfo, userInfo, platform);
				else
					user = PersonServices.fetchByEmailAndByPlatform(em, userInfo, platform);

				if (user == null) {
					logger.warn("Ungrant platform action denied: user {} does not exist ", userInfo);
					nbError++;
					em.abort();
					continue;
				}

				// A requestor cannot remove their own access. Alone in the list, this returns a
				// warning at once; in a longer list the token is skipped and ownAdmin makes the
				// final reply use the "own" message.
				if (requestor.equals(user)) {
					logger.warn("Ungrant platform action denied: user {} tries to remove himself from platform {}", requestor, platform);
					if( userInfoToken.length == 1)
					{
						em.abort();
						return RestResponse.warningMessage(nls.getMessage("user.list.removeplatform.own.alone"));
					}
					ownAdmin = true;
					em.abort();
					continue;
				}

				HasMembers hasMembers = new HasMembers(platform, user);
				if (!em.exists(hasMembers)) {
					logger.warn("Ungrant platform action denied: user {} does not have relations with {}", user, platform);
					nbError++;
					em.abort();
					continue;
				}
				em.fetch(hasMembers);
				pcs.lap("fetch");

				if (!PushUtil.canPush(em, user.getName(), platform.getName())) {
					logger.warn("User {} is locked by another push request on platform {}", user, platform);
					nbError++;
					em.abort();
					continue;
				}

				logger.debug("User {} is ready for push request", user);
				logger.debug("Ungrant {} from platform {} synchronize MyApps before services", user, platform);

				// The ungrant call fills this set. It has to be created per user, because each
				// user's ungrant yields its own push targets.
				Set services = new HashSet<>(); // Filled by ungrantPlatform, then used as the push targets.
				int result = PlatformServices.ungrantPlatform(em, user, requestor.getName(), platform, services, true);
				logger.debug("User {} ungranted from platform {}", userInfo, platform);

				// The count rule for the ungrant result: 2 counts as a deny, and every other value
				// counts as a removal. A 4 also marks the run as having a warning user, so the
				// final reply is a warning even when everything succeeded.
				if (result == 2) {
					nbDeny++;
				} else {
					nbRemove++;
					if (result == 4) {
						IsWarningUser = true;
					}
				}
				pcs.lap("update");


				Affinity userAffinity = AffinityUtil.fetch(em, user);
	
				PersonServices.refreshCompassID(em, userAffinity);
				PersonServices.updateLastModified(em, userAffinity);
				PersonUtil.updateStartupLastModified(em, userInfo);
				pcs.lap("updateStartupLastModified");

				// A failed commit counts as an error and skips the audit entry, the e-mail and the
				// push for this user, so services are told only about committed ungrants.
				if (em.isTransactionActive() && !em.commitWithCheck()) {
					nbError++;
					continue;
				}
				
				pcs.lap("commit");
				
				// The audit log is shared across the loop, so each success adds one more
				// userUngranted input and saves again. Later entries also carry the names recorded
				// earlier.
				auditLog.addInput("userUngranted", user.getName());
				auditLog.saveLog(AuditEventType.DEACTIVATE_USER, true);

				PlatformServices.sendUngrantPlatform(em, InvitationUtil.getLocaleFromConsumedInvitation(em, user, platform), user, platform);
				pcs.lap("send");
				logger.debug("Ungrant platform email sent");

				// Data to be push in N services.
				PushData pushData = new PushData(platform.getName());

				// new data of the person updated
				PushDataUser userData = new PushDataUser(em, user, platform.getName(), hasMembers.isPending());
				userData.setLoginAndUIDAndEmailAndFirstNameAndLastName(user);
				userData.setActive(0);  // Inactive.
				// A result of 4 is pushed to services as state 3; every other result is passed
				// through unchanged.
				userData.setState(result == 4 ? 3 : result);
				pushData.add(userData);

				// The sender gets a cloned context, so the push runs in its own transaction apart
				// from this request's. It retries 3 times, 3000 ms apart.
				UserPushRequestSender thread = new UserPushRequestSender(
						new Matrix(em.cloneContext()),											// context new transaction
						pushData, 																// data to be push
						services,																// services to be push in
						null,
						new UserPushRequestRetryHandler(),
						new UserPushRequestServiceUnavailableRetryStrategy(),
						3,																		// max retries
						3000,																	// how many ms between retries
						true,
						false,
						false
				);
				// Joining at once makes the push synchronous. Each user's result is known before
				// the next token, at the cost of up to the retry delays per user.
				thread.start();
				thread.join();
				pcs.lap("synchro");
				// A missing entry for the user is ignored. Only a non-SUCCESS result is recorded,
				// and errorList is only logged, so it never changes the reply.
				UserPushRequestSender.RESULT r = (UserPushRequestSender.RESULT) thread.getResult().get(user.getName());
				if (r != null) {
					if (r == UserPushRequestSender.RESULT.SUCCESS) {
						logger.debug("User has been pushed successfully to services");
					} else {
						logger.error("Unable to push user {} to services ({})", user, r);
						errorList.put(user, r);
					}
				}

			}

			logger.debug("userError size = {}, nbRemove = {}, nbDeny = {}, nbError = {}, ownAdmin = {}", errorList.size(), nbRemove, nbDeny, nbError, ownAdmin);

			// Any deny, any lookup, membership, lock or commit error, or a self-removal attempt
			// selects the partial-result warning. The reply reports how many users were removed
			// and denied.
			if (nbDeny == 0 && nbError == 0 && !ownAdmin) {
				// For a single token, user holds the only person processed. A null user in a
				// single-token call already counted an error, so it cannot reach this branch.
				if(userInfoToken.length == 1 && user != null )
				{					
					if(IsWarningUser)
					{
						if(PersonUtil.hasName(user))
							return RestResponse.warningMessage(nls.getMessage("user.removeplatform.wu.warning", user.getFirstName() + " " + user.getLastName(), platform.getDisplayName() ));
						else
							return RestResponse.warningMessage(nls.getMessage("user.removeplatform.wu.warning", user.getEmailAddress(), platform.getDisplayName() ));
					}
					else
					{
						if(PersonUtil.hasName(user))
							return RestResponse.success(nls.getMessage("user.removeplatform.success", user.getFirstName() + " " + user.getLastName(), platform.getDisplayName() ));
						else
							return RestResponse.success(nls.getMessage("user.removeplatform.success", user.getEmailAddress(), platform.getDisplayName() ));
					}
				}
				else{
					if(IsWarningUser){
						logger.debug(nls.getMessage("user.list.removeplatform.wu.warning", platform.getDisplayName()));
						return RestResponse.warningMessage(nls.getMessage("user.list.removeplatform.wu.warning",platform.getDisplayName()));
					}
					else
					{
						logger.debug(nls.getMessage("user.list.removeplatform.success",platform.getDisplayName()));
						return RestResponse.success(nls.getMessage("user.list.removeplatform.success", platform.getDisplayName()));
					}				
				}
				
			} else {				
				logger.debug(nls.getMessage("user.list.removeplatform.warning", nbRemove,nbDeny,platform.getDisplayName()));
				if (!ownAdmin) {
					return RestResponse.warningMessage(nls.getMessage("user.list.removeplatform.warning", nbRemove,nbDeny,platform.getDisplayName()));
				} else {
					return RestResponse.warningMessage(nls.getMessage("user.list.removeplatform.own", nbRemove,nbDeny,platform.getDisplayName()));
				}
			}	

			
		} catch (SecurityError e) {
			logger.error("Exception in DELETE /user", e);
			return RestResponse.error(HttpURLConnection.HTTP_FORBIDDEN,e.getMessage(),"Access forbidden");
		} catch (Exception e) {
			logger.error("Exception in DELETE /user", e);
			em.abortIfActive();
			auditLog.saveLog(AuditEventType.DEACTIVATE_USER, false);
			return RestResponse.serverError(e.getMessage());
		} finally {
			// The context is shut down on every path, including the early returns inside the try.
			em.getContext().shutdown();
		}
	}

	/**
	 * REST API to get all process values (roles) of the current user
	 *
	 * <pre>
	 * Request: GET /REST/user/process
	 *
	 * Response: the structure ProfileRoleList, or a server error with the error message
	 * </pre>
	 **/

	@GET
	@Path("/process")
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response getProcesses(@Context HttpServletRequest request
			, @DefaultValue("") @QueryParam("platform") String platform
			) throws MatrixException {


		final PCS pcs = new PCS("get-user-process");
		final NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		final matrix.db.Context context = this.getAuthenticatedContext(request, false);
		final Matrix em = new Matrix(context);
		pcs.lap("authenticate");
		logger.info(RestUtil.dump(request, em));
		try {
			em.beginTransactionReadOnly();
			pcs.lap("transaction");
			final Person me = BusinessObjectFactory.getInstance().getPerson(em.getUser());
			final Affinity affinity = AffinityUtil.fetch(em, me);
			final Set<String> activeroles = Util.csvToSet(affinity.getAffinity("active_roles"));
			pcs.lap("active-roles");

			Map<String, ComputingEnvironment> platformNameMap = new HashMap<String, ComputingEnvironment>();
			// On premises the granted-environment map stays empty, so applications are fetched
			// with no platform filter.
			if (!EnvPropertyUtil.isOnPremisse(em.getContext())) {
				platformNameMap = ComputingEnvironmentUtil.fetchGrantedEnvironments(em, me);
			}
			pcs.lap("environments");

			final UserApplications userApps = PersonServices.getApplications(em, me.getName(), platformNameMap.keySet());
			pcs.lap("user-applications");

			// The TreeSet orders roles by locale-aware product title. Products that compare equal
			// collapse into one entry.
			final SortedSet<Product> productList = new TreeSet<Product>(new ProductComparator(request.getLocale(), true));
			final Map<Product, Product> pMap = new PackagingServices().prerequisite();
			ProductServices.hydrateNLSTitles(pMap.values(), request.getLocale());
			pcs.lap("fetch");
			// Any title missing from the packaging prerequisites fails the whole request, rather
			// than just leaving that product out.
			for (final String title : userApps.getProducts()) {
				final Product p = pMap.get(new Product(title));
				if (p == null) {
					logger.error("Unable to find product {}", title);
					em.abortIfActive();
					return RestResponse.serverError(nls);
				}
				productList.add(p);
			}
			pcs.lap("loop");
			final AppsServices servicesAccess = new AppsServices(request, em);
			final Set<String> sectionAppRegular = new HashSet<String>();
			sectionAppRegular.add("App Section");
			Map<String, Application> appMap = ApplicationUtil.toMap(AppsServices.getFilteredApplicationsWithSelect(em, servicesAccess.isOnPremises(), false, servicesAccess.getIfweURL(), "", sectionAppRegular));
			pcs.lap("applications");

			final ProfileRoleList processList = new ProfileRoleList();
			for (final Product p : productList) {
				// IFW gets no role of its own; its applications are folded into CSV below.
				if (p.getName().equals("IFW"))
					continue;
				Set<String> allApps = new HashSet<String>();
				for (final String s : userApps.getApplicationsByProduct(p.getName())){
					Application app = appMap.get(s);
					// Applications that are unknown to the filtered map, or whose section is
					// "lma", never make a product visible.
					if (app != null && !app.getSection().equalsIgnoreCase("lma"))
						allApps.add(s);
				}
				if (p.getName().equals("CSV")) { // Merge IFW with CSV
					for (final String s : userApps.getApplicationsByProduct("IFW")){
						Application app = appMap.get(s);					
						if (app != null && !app.getSection().equalsIgnoreCase("lma"))
							allApps.add(s);
					}
				}
				if (allApps.isEmpty())
					logger.debug("Product {} does not grant any apps (menu me)", p);
				// Option products, and products with no visible applications, get no role. Active
				// is true only when the product name is listed in the user's active_roles
				// preference.
				if (!ProductUtil.isOption(p) && !allApps.isEmpty() ) {
					final ProfileRole role = new ProfileRole();
					processList.getRole().add(role);
					role.setId(p.getName());
					role.setTitle(p.getTitle());
					role.setTooltip(p.getTooltip());
					if (activeroles.contains(p.getName()))
						role.setActive(true);
					else
						role.setActive(false);
				}
			}

			// Commit closes the read-only transaction; nothing was written.
			em.commit();
			pcs.lap("commit").log();
			return Response.ok(processList).cacheControl(RestUtil.noCache()).build();

		} catch (Exception e) {
			logger.error("Exception in GET /user/process", e);
			em.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		} finally {
			context.shutdown();
		}
	}

	/**
	 * REST API to get a user "compass" preference
	 * <pre>
	 *
	 * Request: GET /REST/user/preference
	 *     with parameters
	 *   - name        String    Compass preference name
	 *   
	 * Response: the value of the preference as plain text, or a server error with the error message
	 * </pre>
	 * @param request
	 * @param name The key of compass preference
	 * @throws MatrixException 
	 **/
	@GET
	@Path("/preference")
	@Produces(MediaType.TEXT_PLAIN)
	public Response getPreference(@Context HttpServletRequest request
			, @DefaultValue("") @QueryParam("name") String name) throws MatrixException {

		final PCS pcs = new PCS("get-user-preference");
		// The name is checked before authentication, so an empty name costs no context.
		if (name.isEmpty()) {
			return RestResponse.badRequest("argument name is required");
		}
		// Try-with-resources closes the context even when an error escapes as an exception other
		// than MatrixException or MQLException.
		try (final matrix.db.Context context = this.getAuthenticatedContext(request, false)) {
			final Matrix em = new Matrix(context);
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(request, em));
			try {
				em.beginTransactionReadOnly();
				pcs.lap("transaction");
				final Person me = BusinessObjectFactory.getInstance().getPerson(em.getUser());
				final String preference = AffinityUtil.fetch(em, me).getAffinity(name);
				pcs.lap("fetch");
				em.commit();
				pcs.lap("commit").log();
				return Response.ok(preference).cacheControl(RestUtil.noCache()).build();
			} catch (MatrixException | MQLException e) {
				logger.error("Exception in GET /user/preference", e);
				em.abortIfActive();
				return RestResponse.serverError(e.getMessage());
			}
		}
	}

	/**
	 * REST API to update a Compass preference value
	 * <pre>
	 *
	 * Request: PUT /REST/user/preference
	 *   with parameters
	 *   - name       String    optional    ""  preference name
	 *   - value      String    optional    ""
	 *   - platform   String    optional    ""  platform to store under the app preference
	 *   		Used only together with app
	 *   - app        String    optional    ""  application to update in Compass preference
	 *   		Used only together with platform
	 *   - install    String    optional    ""  preferred install to update in Compass preference
	 *   
	 * Response: success, a bad request when the value is too long, or a server error with the error message
	 * </pre>
	 * @param request
	 **/

	@PUT
	@Path("/preference")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response setPreference(@Context HttpServletRequest request
			, @DefaultValue("") @FormParam("name") String name
			, @DefaultValue("") @FormParam("value") String value
			, @DefaultValue("") @FormParam("platform") String platform
			, @DefaultValue("") @FormParam("app") String app
			, @DefaultValue("") @FormParam("install") String install
			) throws MatrixException {

		final PCS pcs = new PCS("put-user-preference");
		final NLSCatalog nls = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		final matrix.db.Context context = this.getAuthenticatedContext(request, false);
		final Matrix em = new Matrix(context);
		pcs.lap("authenticate");
		logger.info(RestUtil.dump(request, em));
		try {
			// Values over 1024 characters are refused unless the name is listed as a Compass-call
			// preference. Nothing is written in that case.
			if(value.length() > 1024 && ! CompassConfig.isCallCompassPreferences(name)) {
				logger.error("Length of value : {}" , value.length());
				return RestResponse.badRequest("Bad input, the value is too long");
			}
			
			em.beginTransactionReadWrite();
			pcs.lap("transaction");
			final Person me = BusinessObjectFactory.getInstance().getPerson(em.getUser());
			final Affinity ap = AffinityUtil.fetch(em, me);
			pcs.lap("fetch");

			// The three updates are independent, and any combination may run in one call. App and
			// platform take effect only together, storing the platform under the app name.
			if (!install.isEmpty()) {
				ap.setAffinity("preferred_Install", install);
				PersonServices.refreshCompassID(em, ap, false);
			}
			if (!platform.isEmpty() && !app.isEmpty()) {
				ap.setAffinity(app, platform);
				PersonServices.refreshCompassID(em, ap, false);
			}
			if (!name.isEmpty()) {
				ap.setAffinity(name, value);
				// The Compass ID is refreshed after every change here except a plain name/value
				// pair. For a plain name, only active_roles triggers the refresh.
				if (name.equals("active_roles"))
					PersonServices.refreshCompassID(em, ap, false);
			}
			// The affinity is written only when something changed, so an empty call commits
			// without an update.
			if (ap.hasUpdatedAttributes()) {
				AffinityUtil.update(em, ap);
				pcs.lap("update");
			}
			// Changing "dnsa" also bumps the startup last-modified mark for the current user.
			if ("dnsa".equals(name)) {
				PersonUtil.updateStartupLastModified(em, em.getUser());
			}
			em.commit();
			pcs.lap("commit").log();
			return RestResponse.success(nls.getMessage("success"));

		} catch (MatrixException | MQLException e) {
			logger.error("Exception in PUT /user/preference", e);
			return RestResponse.serverError(e.getMessage());
		} finally {
			context.shutdown();
		}
	}
}
