/*
 * Serves the REST endpoints under /api/v1, returning JSON for platform, service, tenant and ticket
 * data, XML for first-access entries, PNG bytes for icons, and redirects that consume tickets.
 * Each handler that needs data opens its own Matrix connection and shuts the context down in a
 * finally block or try-with-resources. getCollection and getApplications use the caller's
 * authenticated context; the public handlers authenticate as DB admin instead. Most public
 * handlers first check the X-3DCOMPASS header, usually against HashUtil.synchroSecurity of a
 * request value. getCollection and getPlatform answer 304 when If-Modified-Since equals a stored
 * modification date, and getPublicCollection keeps its first successful response in a static map
 * and replays copies of it.
 */
package com.lanvebex.i3dx.rest.appservices.api;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.Ticket;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ServiceUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.FirstManagerServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.ticket.TicketServices;
import com.lanvebex.i3dx.appsservices.util.APIServiceUtil;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.DateUtil;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.rest.appservices.BusinessMngt;
import com.lanvebex.i3dx.rest.appservices.PullResource;
import com.lanvebex.i3dx.rest.appsmngttypes.FirstAccess;
import com.lanvebex.i3dx.rest.appsmngttypes.Tenant;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.i3dx.rest.util.Util;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource class mounted at /api/v1 with no instance state; its only fields are the static logger,
 * the public-services response map and the requesterID constant, so every request depends only on
 * its parameters and the database.
 */
@Path("/api/v1")
public class APIServices extends RestService {

	public APIServices() {
	}

	private static final Logger logger = LoggerFactory.getLogger(APIServices.class);

	/*
	 * ---------------------------------------------------------------------------------------------------------
	 * /api/v1/services
	 * ---------------------------------------------------------------------------------------------------------
	 *
	 * In addition to image server URL, the service returns all platforms
	 * on which user can connect.
	 *
	 */

	@GET
	@Path("/services")
	@Produces({ "application/json", "application/ds-json" })
	public Response getCollection(
			@Context HttpServletRequest request,
			@DefaultValue("false") @QueryParam("cors") boolean cors,
			@DefaultValue("") @HeaderParam("Last-Modified") String requested) throws IOException, MatrixException {

		// The PCS is created with a label and given a named lap after each stage; in this handler
		// log() is called only on the successful 200 path.
		PCS pcs = new PCS("api-service");

		// Legacy drive user agents get 403 before any authentication or database work happens.
		if (Util.isLegacyDriveUserAgent(request))
			return RestResponse.forbidden();

		// Authenticate user
		matrix.db.Context ctx = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(ctx);
		pcs.lap("authenticate");

		// The isInfoEnabled guard keeps the request dump string from being built when INFO logging
		// is off.
		if (logger.isInfoEnabled())
			logger.info(RestUtil.dump(request, matrix));

		try {

			// A read-write transaction is opened; it is committed on the 304/204 path and on the
			// 200 path.
			matrix.beginTransactionReadWrite();

			pcs.lap("transaction");

			//
			// 1) Person Object
			//
			Person user = BusinessObjectFactory.getInstance()
					.getPerson(matrix.getUser());

			if(matrix.getUser().equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
				// this user always gets 304 Not Modified
				return Response.status(Response.Status.NOT_MODIFIED).build();
			}

			// The user's stored last-modified value is parsed as an RFC 1123 date; a
			// ParseException here is not caught locally, so it reaches the outer catch and
			// produces a 500, unlike a bad request header, which is only logged.
			Date lastModifiedDate = DateUtil.getRFC1123DateFormat()
					.parse(PersonServices.getLastModified(matrix, user));
			// If-Modified-Since, when present and non-empty, replaces the Last-Modified request
			// header value; if a client sends both, only If-Modified-Since is compared.
			String modified = request.getHeader("If-Modified-Since");
			if (null != modified && !modified.isEmpty())
				requested = modified;

			// An empty value skips the check. RFC 1123 dates carry whole seconds, so the header
			// must name exactly the stored second to match; an equal date commits and returns 204
			// when cors=true, otherwise 304, and any other date falls through to the full
			// response.
			if (!requested.isEmpty()) {
				try {
					Date requestedDate = DateUtil.getRFC1123DateFormat().parse(requested);

					// Return 304 or NO_CONTENT if LastModified match with If-modified-since header
					if (requestedDate.equals(lastModifiedDate)) {
						matrix.commit();
						return cors ? Response.status(Response.Status.NO_CONTENT).build()
								: Response.status(Response.Status.NOT_MODIFIED).build();
					}
				} catch (ParseException e) {
					logger.warn("Cannot parse client Last-Modified header, ignore value", e);
				}
			}

			// The Person is fully fetched only after the not-modified check, so unchanged requests
			// skip this load.
			matrix.fetch(user);
			pcs.lap("user");

			//
			// 2) Get list of available platforms
			//

			Map<String, Object> json = new LinkedHashMap<>();

			// The platform views collect in a HashSet, so the order of the "platforms" array in
			// the response is not fixed.
			Set<Object> platforms = new HashSet<>();

			// Attribute names selected for each granted platform and, through selectRole, for the
			// user-role side of the fetch.
			Set<String> selectEnv = new HashSet<>();
			selectEnv.add("3DMessaging");
			selectEnv.add("Share Enabled");
			selectEnv.add("Environment Name");
			selectEnv.add("CrossCompany");
			selectEnv.add("Environment Public");
			selectEnv.add("ENVIRONMENT_PARENT");
			Set<String> selectRole = new HashSet<>();
			selectRole.add("CEnv User Role");

			// The map is keyed by platform id; its key set drives the service fetch, the license
			// availability lookup and the loop below.
			Map<String, ComputingEnvironment> grantedPlatforms = ComputingEnvironmentUtil
					.fetchGrantedPlatformsWithSelect(matrix, user, selectEnv, selectRole);

			pcs.lap("platforms");

			// A user with no granted platforms gets 403 from the else branch instead of an empty
			// list.
			if (!grantedPlatforms.isEmpty()) {
				// Get list of services (URLs)
				Set<String> serviceAttrs = APIServiceUtil.getFetchAttributes();

				Set<Service> services = ServiceUtil.fetchServices(matrix, grantedPlatforms.keySet(), serviceAttrs);
				pcs.lap("services");

				// Get list of DSLS
				final Set<License> dslsSet = new HashSet<>();
				// The first-manager license names are wrapped as License objects so availability
				// can be computed once for all granted platforms; the resulting
				// AvailabilityEnvironments is reused for every platform in the loop.
				final Set<String> firstManagerLicenseSet = ProductUtil.platformLicenseSetFirstManager();
				for (final String licenseName : firstManagerLicenseSet) {
					dslsSet.add(new License(licenseName));
				}
				// Get environment (platforms) sharing those DSLS
				AvailabilityEnvironments envWithFirstManagerLicense = AvailabilityServices
						.availabilityForEnvsForLicenses(matrix, grantedPlatforms.keySet(), dslsSet);

				pcs.lap("availability-dsls");

				// Create complete list of platforms

				for (Map.Entry<String, ComputingEnvironment> ce : grantedPlatforms.entrySet()) {
					final String mid = ce.getKey();

					// The user role is identified by the first platform license, the user's name
					// and the platform id; it is used only when the platform is cross-company or
					// staging.
					UserRole ur = FactoryRepository.getInstance().getUserRoleRepository(matrix)
							.getUserRole(ProductUtil.firstPlatformLicense(), user.getName(), mid);

					// Cross-company or staging platforms whose user role already exists take the
					// branch below; all other platforms are checked directly against their own id
					// with firstManagerLicenseSet in the else branch.
					if ((ce.getValue().isCrossCompany() || ce.getValue().isStaging())
							&& FactoryRepository.getInstance().getUserRoleRepository(matrix).exists(ur)) {

						// 2.1) Existing cross-company or staging user role:
						// check licence availability depending on its online instance

						boolean crossCompanyAvailability = false;

						// refresh UserRole in Matrix object - DO NOT DELETE
						FactoryRepository.getInstance().getUserRoleRepository(matrix).fetch(ur);

						// Licensed with the online instance equal to its own environment:
						// availability is checked on this platform with platformLicenseSet.
						// Unlicensed but connected, or online on another instance: the check runs
						// on the online instance instead. Unlicensed, not connected and online
						// here: no check runs, and the platform is left out.
						if (ur.isLicensed() && ur.getOnlineinstance().equals(ur.getComputingEnvironment())) {
							if (PlatformServices.isAvailable(matrix, mid, envWithFirstManagerLicense,
									ProductUtil.platformLicenseSet(), user.getLogin(matrix))) {
								crossCompanyAvailability = true;
							}
						} else if ((!ur.isLicensed() && ur.isConnected())
								|| (!ur.getOnlineinstance().equals(ur.getComputingEnvironment()))) {
							logger.debug("User Role {} is not licensed and is connected -> check DSLS on onlineinstance {}", ur.getName(), ur.getOnlineinstance());
							if (PlatformServices.isAvailable(matrix, ur.getOnlineinstance(),
									envWithFirstManagerLicense, ProductUtil.platformLicenseSet(),
									user.getLogin(matrix))) {
								crossCompanyAvailability = true;
							}

						}
						if (crossCompanyAvailability) {
							// fetch user's single-user products
							Set userProducts = UserRoleUtil.getSingleUserProducts(matrix, user.getName(),
									mid);
							platforms.add(APIServiceUtil.createPlatformAPIView(matrix, services, ce.getValue(),
									userProducts));
						}

					} else {
						// Unlike the cross-company branch, this check uses the first-manager
						// license set rather than platformLicenseSet.
						if (PlatformServices.isAvailable(matrix, mid, envWithFirstManagerLicense,
								firstManagerLicenseSet, user.getLogin(matrix))) {
							// fetch user's single-user products
							Set userProducts = UserRoleUtil.getSingleUserProducts(matrix, user.getName(),
									mid);
							platforms.add(APIServiceUtil.createPlatformAPIView(matrix, services, ce.getValue(),
									userProducts));
						}
					}
				}

				// For makers, also add the public platforms (3DSwym service only)

				if (EnvPropertyUtil.isMakers(matrix.getContext())) {
					Map<String, ComputingEnvironment> publicPlatforms = ComputingEnvironmentUtil
							.fetchPublicPlatforms(matrix);
					pcs.lap("public-platforms");
					for (Map.Entry<String, ComputingEnvironment> plat : publicPlatforms.entrySet()) {
						if (!grantedPlatforms.containsKey(plat.getKey())) {
							ComputingEnvironment ce = plat.getValue();

							Set<String> serviceSelects = new HashSet<>();
							serviceSelects.add("Service CEnv");
							serviceSelects.add("Service URL");
							serviceSelects.add("Service Name");

							// The filter compares each service name with the SWYM enum constant's
							// name, so any other service on a public platform is dropped.
							Set<Service> publicServices = ServiceUtil.fetchServices(matrix, ce.getName(),
									serviceSelects).stream().filter(service -> service.getServiceName()
											.equals(AppsMngtConstants.ServiceName.SWYM.name()))
									.collect(Collectors.toSet());

							pcs.lap("services");
							platforms.add(APIServiceUtil.createPlatformAPIView(matrix, publicServices, ce));
							pcs.lap("services-create");
						}
					}
				}

				// It is always 0 when successful
				matrix.commit();

				pcs.lap("commit").log();

				// The body is {"code":0,"platforms":[...]}; lastModifiedDate and a no-cache
				// directive are passed to RestResponse.success along with it.
				json.put("code", 0);
				json.put("platforms", platforms);

				return RestResponse.success(json, request, pcs, lastModifiedDate, RestUtil.noCache())
						.header("Content-Type", "application/json")
						.build();
			} else {
				logger.error("User loaded GET /api/v1/services but has no granted platforms.");
				return RestResponse.forbidden();
			}
		} catch (MQLException | MatrixException | DSLSException | ParseException e) {
			logger.error("Exception in GET /api/service", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(Json.createObjectBuilder().add("error", "Server error: " + e.getMessage()).build()
							.toString())
					.header("Content-Type", "application/json")
					.cacheControl(RestUtil.noCache())
					.build();
		} finally {

			// Close connection
			ctx.shutdown();
		}
	}

	/**
	 * Returns the number of tenants of a user
	 */
	@GET
	@Path("/public/ownTenant")
	@Produces({ "application/ds-json", "application/json" })
	public Response getOwnTenant(
			@Context HttpServletRequest request, @DefaultValue("") @QueryParam("user") String user,
			@DefaultValue("") @HeaderParam("X-3DCOMPASS") String token
			) throws Exception {

		// The user query value must be non-empty, and X-3DCOMPASS must be non-empty and equal
		// synchroSecurity(user); any other combination, including an empty user, returns 400 from
		// the else branch.
		PCS pcs = new PCS("get-pull-self");
		pcs.lap("user-infos");

		if (!user.isEmpty()
				&& ((user.isEmpty()) || (!token.isEmpty()))
				&& ((user.isEmpty()) || (HashUtil.synchroSecurity(user).equals(token)))) {
			Matrix matrix = new Matrix();

			try {

				matrix.authenticateAsDBAdmin();
				pcs.lap("authenticate");

				logger.info(RestUtil.dump(request, matrix));

				matrix.beginTransactionReadOnly();

				pcs.lap("transaction");

				// count tenant for User
				JsonObjectBuilder result = Json.createObjectBuilder();
				// count starts at 0, and a failing countTenant is only logged, so an error is
				// reported to the client as {"count":0} with status 200.
				Integer count = 0;
				logger.debug("count-before : {}",count);
				try {


					count = PersonServices.countTenant(matrix.getContext(), user);
					logger.debug("count-after : {}",count);

				}catch(Exception e) {
					logger.error("fetch count on tenant failed : {}",e.getMessage());
				}
				result.add("count", count.intValue());

				// Close read transaction.
				matrix.abortIfActive();

				pcs.lap("abort").log();

				return Response.ok(result.build().toString()).header("Content-Type", "application/json").build();

			} catch (Exception e) {
				logger.error("Exception in GET /api/v1/public/ownTenant", e);
				matrix.abortIfActive();
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
						.entity(Json.createObjectBuilder().add("error", "Server error: " + e.getMessage()).build()
								.toString())
						.header("Content-Type", "application/json")
						.cacheControl(RestUtil.noCache())
						.build();
			} finally {
				// Close connection
				matrix.getContext().shutdown();
			}
		}else{
			return RestResponse.badRequest();
		}
	}

	/*
	 * ---------------------------------------------------------------------------------------------------------
	 * /api/v1/public/services/platform
	 * ---------------------------------------------------------------------------------------------------------
	 *
	 * Returns service information for a given platform
	 *
	 */
	@GET
	@Path("/public/services/platform")
	@Produces({ "application/json", "application/ds-json" })
	public Response getPlatformServiceCollection(@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("platform") String platform,
			@DefaultValue("") @HeaderParam("X-3DCOMPASS") String token)
					throws IOException, MatrixException {

		// The platform and token are validated before DB admin authentication, so rejected
		// requests do no database work; the finally block still shuts down the context created on
		// the next line.
		PCS pcs = new PCS("api-public-service-platform");

		Matrix matrix = new Matrix();

		try {
			if ((platform.isEmpty()) || (token.isEmpty())
					|| !HashUtil.synchroSecurity(platform).equals(token)) {
				return RestResponse.badRequest();
			}

			matrix.authenticateAsDBAdmin();
			pcs.lap("authenticate");

			// A read-write transaction is opened; it is committed only when the platform exists,
			// and the badRequest branch returns without committing.
			matrix.beginTransactionReadWrite();

			pcs.lap("transaction");

			//
			// 1) Get the requested platform
			//

			Map<String, Object> json = new LinkedHashMap<>();

			ComputingEnvironment platformEnv = new ComputingEnvironment(platform);

			if (matrix.exists(platformEnv)) {

				// The same platform attributes as getCollection's selection, except
				// ENVIRONMENT_PARENT.
				List<String> fetch = new ArrayList<>();
				fetch.add("3DMessaging");
				fetch.add("Share Enabled");
				fetch.add("Environment Name");
				fetch.add("CrossCompany");
				fetch.add("Environment Public");

				matrix.fetch(platformEnv, fetch);
				pcs.lap("platforms");

				Set<String> serviceAttrs = APIServiceUtil.getFetchAttributes();

				// All services of this single platform are fetched with the shared attribute set
				// from APIServiceUtil.
				Set<Service> services = ServiceUtil.fetchServices(matrix, platformEnv.getName(), serviceAttrs);
				pcs.lap("services");

				// It is always 0 when successful
				matrix.commit();
				pcs.lap("commit").log();

				json.put("code", 0);

				Set<Object> platforms = new HashSet<>();
				platforms.add(APIServiceUtil.createPlatformAPIView(matrix, services, platformEnv));

				json.put("platforms", platforms);

				// Unlike the per-user listing, this response carries a one-hour cache directive,
				// and it always holds exactly one platform view.
				return Response.ok(json).header("Content-Type", "application/json").cacheControl(RestUtil.oneHourCache()).build();
				
			} else {
				return RestResponse.badRequest();
			}

		} catch (MQLException | MatrixException | DSLSException e) {
			logger.error("Exception in GET /public/services/platform", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(Json.createObjectBuilder().add("error", "Server error: " + e.getMessage()).build()
							.toString())
					.header("Content-Type", "application/json")
					.cacheControl(RestUtil.noCache())
					.build();
		} catch (Exception e) {
			logger.error("error in /public/services/platform", e);
			return RestResponse.badRequest();
		} finally {

			// Close connection
			matrix.getContext().shutdown();
		}
	}


	@GET
	@Path("/public/ott/{tenantID}")
	@Produces("application/xml")
	public Response getMultiOTT(
			@Context HttpServletRequest request,
			@PathParam("tenantID") String tenantID,
			@DefaultValue("") @HeaderParam("X-3DCOMPASS") String token) throws MatrixException, MQLException {


		// The PCS label includes the tenant id; this handler adds no laps and never logs the PCS.
		PCS pcs = new PCS("[GET] /api/v1/ott/" + tenantID);

		if(tenantID.isEmpty()) {
			return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : [tenant] parameter is mandatory !");
		}

		String securityToken = "";

		try {
			// A failure while computing the expected token returns 500, while a missing or
			// mismatched token returns 400.
			securityToken = HashUtil.synchroSecurity(tenantID);
		}catch(Exception e) {
			return RestUtil.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Server Error : Security failed for tenant " + tenantID + " - " + e.getMessage());
		}

		if(token.isEmpty() || !securityToken.equals(token)) {
			return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : security failed !");
		}

		Tenant ownerTenant = new Tenant();

		Matrix matrix = new Matrix();

		try {
		// This matrix context is shut down in the finally block on every path, like the other
		// handlers.
		matrix.authenticateAsDBAdmin();

		ComputingEnvironment ce = new ComputingEnvironment(tenantID);

		// existsAndFetch loads the environment, so its display name is populated before it is
		// copied into the Tenant; an unknown tenant returns 400.
		if(matrix.existsAndFetch(ce)) {

			ownerTenant.setId(tenantID);
			ownerTenant.setName(ce.getDisplayName());
			// The tickets fetched for this tenant are converted one by one to FirstAccess entries
			// and appended, in list order, to the tenant's first-access list.
			List<Ticket> onPremiseTickets = TicketServices.fetchTickets(matrix.getContext(),null, null, tenantID);

			onPremiseTickets
			.stream()
			.map(ticket -> this.convert(matrix, ticket, ce))
			.forEach(ownerTenant.getFirstAccess()::add);


		}else {
			return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : [tenant] does not exist !");
		}

		return RestResponse.success(ownerTenant,request,pcs, RestUtil.noCache()).build();
		} finally {
			// Close connection
			matrix.getContext().shutdown();
		}


	}

	/**
	 * Builds one first-access entry: a PLATFORM ticket gets the platform first-access URL, and
	 * every other ticket type gets the dynamic all-first-access URL; type and status are stored as
	 * their enum names.
	 */
	private FirstAccess convert(Matrix matrix, Ticket ticket, ComputingEnvironment ce) {
		FirstAccess result = new FirstAccess();

		String url = null;

		if(ticket.getTicketType().equals(Ticket.Type.PLATFORM)) {
			url = FirstManagerServices.platformFirstAccesURL(matrix,ce);
		}
		else {
			url = FirstManagerServices.platformAllFirstAccesDynURL(matrix, ce);

		}

		result.setUrl(url);
		result.setType(ticket.getTicketType().name());
		result.setStatus(ticket.getStatus().name());

		return result;

	}

	@GET
	@Path("/public/token")
	@Produces({ "application/ds-json", "application/json" })
	public Response getPlatformToken(
			@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@DefaultValue("") @QueryParam("platform") String platform,
			@DefaultValue("") @QueryParam("publicPlatform") String publicPlatform,
			@DefaultValue("") @HeaderParam("X-3DCOMPASS") String token

			) throws URISyntaxException, MatrixException{

		// The same X-3DCOMPASS check as the tenant endpoint: the token must equal
		// synchroSecurity(platform), or a 400 is returned before any connection is opened.
		PCS pcs = new PCS("[GET] /api/v1/public/token");

		if(platform.isEmpty()) {
			return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : [tenant] parameter is mandatory !");
		}

		String securityToken = "";

		try {
			securityToken = HashUtil.synchroSecurity(platform);
		}catch(Exception e) {
			return RestUtil.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Server Error : Security failed for tenant " + platform + " - " + e.getMessage());
		}

		if(token.isEmpty() || !securityToken.equals(token)) {
			return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : security failed !");
		}

		Matrix matrix = new Matrix();
		try{

			try {
				// An authentication failure is turned into a 500 response here; the outer finally
				// still shuts the context down.
				matrix.authenticateAsDBAdmin();
			} catch (Exception e) {
				return RestUtil.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Server Error : Authentication failed - " + e.getMessage());
			}

			pcs.lap("authenticateAsAdmin");

			logger.info(RestUtil.dump(request, matrix));

			ComputingEnvironment ce = new ComputingEnvironment(platform);

			// Platforms that FirstManagerServices does not report as new are refused with 400
			// before any tickets are read.
			if(!FirstManagerServices.isNewPlatform(matrix, ce))
				return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : platform can't be consumed!");

			List<Ticket> newTickets = TicketServices.fetchNewTickets(matrix.getContext(), ce.getName());

			JsonObjectBuilder result = Json.createObjectBuilder();

			// The ticket count selects the URL. Two or more new tickets, or a single non-PLATFORM
			// ticket, give the dynamic first-access URL; exactly one PLATFORM ticket gives the
			// platform URL; zero tickets give an empty string. For example, two PLATFORM tickets
			// still take the dynamic URL, because the size check comes first.
			if(newTickets.size() > 1 || (newTickets.size() == 1 && !Ticket.Type.PLATFORM.equals(newTickets.get(0).getTicketType()))) {

				String redirecURL = FirstManagerServices.platformFirstAccesDynURL(matrix,ce);

				result.add("ticket", redirecURL);

			}
			else if(newTickets.size() == 1  && Ticket.Type.PLATFORM.equals(newTickets.get(0).getTicketType())) {
				result.add("ticket",FirstManagerServices.platformFirstAccesURL(matrix,ce));
			}
			else if(newTickets.size() == 0) {
				result.add("ticket","");
			}


			pcs.log();
			// The response is {"ticket": url}; no Content-Type header is added here, so it comes
			// from the @Produces declaration.
			return Response.ok(result.build().toString()).build();
		}finally {
			matrix.getContext().shutdown();
		}


	}

	@GET
	@Path("/token/{id}")
	public Response consumeToken(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("id") String ticket, @DefaultValue("") @QueryParam("publicPlatform") String publicPlatform) throws MatrixException{

		PCS pcs = new PCS("[GET] /api/v1/token/" + ticket);
		// The catalog uses the request locale and is passed to the ticket consumption step.
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt",request.getLocale());

		Map<CASUtil.Attribute, String> userInfos = RestCASUtil.getUserInfos(request);
		pcs.lap("user-infos");

		// The caller is identified by the CAS id attribute from the request, not by a database
		// login; that id is what ownership is checked against.
		String userId = userInfos.get(CASUtil.Attribute.id);
		logger.info(RestUtil.dump(request, userId));
		pcs.lap("dump");

		Matrix matrix = new Matrix();

		try {

			try {
				matrix.authenticateAsDBAdmin();
			} catch (Exception e) {
				return RestUtil.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Server Error : Authentication failed - " + e.getMessage());
			}

			pcs.lap("authenticateAsAdmin");

			// Checks run in order: an unknown ticket returns 400, a ticket the CAS user cannot own
			// returns 403, and only then is it consumed.
			if (!TicketServices.exists(matrix.getContext(),ticket))
				return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : Ticket[" + ticket + "] does not exist !");

			pcs.lap("ticket-exists");

			if(!TicketServices.ownableBy(matrix.getContext(), ticket, userId))
				return RestUtil.errorResponse(Response.Status.FORBIDDEN, "Forbidden : Ticket[" + ticket + "] can't be consumed by user [" + userId + "]");

			pcs.lap("ticket-owned");

			URI redirectURI = APIServiceUtil.consumeToken(ticket, userInfos, catalog);

			pcs.lap("ticket-consumption");

			if(redirectURI != null)
				pcs.log();

			// A null URI from consumption is answered with 500; otherwise the client gets a 303
			// See Other to the returned location, and the PCS is logged only in that case.
			return redirectURI == null ? RestUtil.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Server Error : redirect URI creation failed")
					: Response.status(Response.Status.SEE_OTHER).location(redirectURI).build();

		}finally {
			matrix.getContext().shutdown();
		}


	}

	@GET
	@Path("/public/emptoken")
	@Produces({ "application/ds-json", "application/json" })
	public Response getEmpToken(
			@DefaultValue("") @QueryParam("empPlatform") String empPlatform,
			@DefaultValue("") @QueryParam("role") String userRole,
			@DefaultValue("") @QueryParam("platform") String platform,
			@DefaultValue("") @HeaderParam("X-3DCOMPASS") String homePageTenantId,
			@Context HttpServletRequest request) throws MatrixException{

		// No connection is opened here; the X-3DCOMPASS header value is passed on as the home-page
		// tenant id, and the PCS is logged before BusinessMngt.getToken runs, so its timing
		// excludes that call.
		PCS pcs = new PCS("[GET] /environment/public/emptoken");

		BusinessMngt business = new BusinessMngt();

		pcs.log();
		return business.getToken(empPlatform, userRole, platform, homePageTenantId, request);

	}



	/*
	 * ---------------------------------------------------------------------------------------------------------
	 * /api/v1/public/services
	 * ---------------------------------------------------------------------------------------------------------
	 *
	 * In addition to image server URL, the service returns all public platforms
	 *
	 */





	private static HashMap<String,Response> LOCAL_CACHE = new HashMap<>();

	@GET
	@Path("/public/services")
	@Produces({ "application/json", "application/ds-json" })
	public Response getPublicCollection(@Context HttpServletRequest request) throws IOException, MatrixException {

		// LOCAL_CACHE is static, so after one successful build every later request in the process
		// is answered from it without authenticating or reading the database; failures are never
		// stored, so they are retried.
		if(LOCAL_CACHE.containsKey("public/services"))
			return Response.fromResponse(LOCAL_CACHE.get("public/services")).build(); // a sent response cannot be sent again

		PCS pcs = new PCS("api-public-service");

		Matrix matrix = new Matrix();

		try {
			matrix.authenticateAsDBAdmin();

			matrix.beginTransactionReadOnly();

			pcs.lap("transaction");

			//
			// 2) Get list of available platforms
			//

			Map<String, Object> json = new LinkedHashMap<>();

			// It is always 0 when successful
			json.put("code", 0);
			// The platform list comes from getPublicPlatform, which includes every service of each
			// public platform.
			json.put("platforms", getPublicPlatform(matrix));


			// The map is checked again after the database work, so a response stored by another
			// request in the meantime is returned instead of being replaced.
			if(LOCAL_CACHE.containsKey("public/services"))
				return Response.fromResponse(LOCAL_CACHE.get("public/services")).build();

			// The stored response carries a long cache directive, and the cache entry is never
			// replaced or cleared within the process.
			Response response = Response.ok(json)
					.header("Content-Type", "application/json")
					.cacheControl(RestUtil.longCache()).build();

			LOCAL_CACHE.put("public/services", response);

			return Response.fromResponse(response).build();

		} catch (MQLException | MatrixException e) {
			logger.error("Exception in GET /api/public/service", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(Json.createObjectBuilder().add("error", "Server error: " + e.getMessage()).build()
							.toString())
					.header("Content-Type", "application/json")
					.cacheControl(RestUtil.noCache())
					.build();
		} finally {

			// Close connection
			matrix.getContext().shutdown();
		}
	}

	@GET
	@Path("/public/registry/info")
	@Produces({ "application/json", "application/ds-json" })
	public Response getRegistryInfo(@Context HttpServletRequest request) throws MatrixException {

		PCS pcs = new PCS("registry-info");

		Matrix matrix = new Matrix();

		try {

			matrix.authenticateAsDBAdmin();

			// Outside cloud mode the tenant id stays "OnPremise".
			String tenant = "OnPremise"; //default value

			if ( EnvPropertyUtil.isCloud(matrix.getContext()) ) {

				// In cloud mode the platform id is the part of the x-forwarded-host header before
				// its first hyphen, upper-cased; it must name an existing computing environment,
				// or a RestException with BadRequest leads to a 400 response.
				String host = request.getHeader("x-forwarded-host");
				String platformId = host.substring(0, host.indexOf("-")).toUpperCase();

				// check ce
				ComputingEnvironment ce = new ComputingEnvironment(platformId);
				boolean exists = matrix.existsAndFetch(ce);
				if (!exists) {
					// manage exception
					logger.error("Exception in GET /api/public/registry/info : None CE found with platformId {} : ",
								 platformId);
					throw new RestException("Please make sure to use tenant aware service url",
											RestException.errorRest.BadRequest);
				} else {
					tenant = ce.getName();
				}
				pcs.lap("fetch-platform");
			}

			// An empty REGISTRY_URL, or an empty tenant name, returns 500 with the message "Value
			// undefined".
			String registryUrl = EnvPropertyUtil.getProperty(matrix.getContext(), "REGISTRY_URL");

			if( ! registryUrl.isEmpty() && ! tenant.isEmpty() ) {

				Map<String, Object> json = new LinkedHashMap<>();

				json.put("id", tenant);

				// The response lists a single service whose id is 3DREGISTRY and whose URL is the
				// configured registry URL.
				List<Map<String, String>> services = new ArrayList<>();
				Map<String, String> registry = new HashMap<>();
				registry.put("id", "3DREGISTRY");
				registry.put("url", registryUrl);
				services.add(registry);

				json.put("services", services);

				return Response.ok(json).header("Content-Type", "application/json").cacheControl(RestUtil.noCache()).build();
			} else {

				logger.error("Exception in GET /api/public/registry/info : registryUrl is empty {}, or tenant from req is empty {}",
							 registryUrl,
							 tenant
				);
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
						.entity(Json.createObjectBuilder().add("error", "Server error: Value undefined").build()
								.toString())
						.header("Content-Type", "application/json")
						.cacheControl(RestUtil.noCache())
						.build();
			}

		} catch (MatrixException | MQLException e) {
			logger.error("Exception in GET /api/public/registry/info", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(Json.createObjectBuilder().add("error", "Server error: " + e.getMessage()).build()
							.toString())
					.header("Content-Type", "application/json")
					.cacheControl(RestUtil.noCache())
					.build();
		} catch (RestException e) {
			// Bad request
			logger.error("Exception in GET /api/public/registry/info", e);
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(Json.createObjectBuilder().add("error", ": " + e.getMessage()).build()
							.toString())
					.header("Content-Type", "application/json")
					.cacheControl(RestUtil.noCache())
					.build();
		} finally {

			// Close connection
			matrix.getContext().shutdown();
		}
	}


	/**
	 * Builds a view for each public platform, fetching only the CEnv, URL and Name selects of its
	 * services; unlike the makers branch of getCollection, no service is filtered out, and this
	 * makes one service fetch per platform.
	 */
	private Set<Object> getPublicPlatform(Matrix matrix) throws MatrixException, MQLException{
		PCS pcs = new PCS("get-public");


		Set<Object> platforms = new HashSet<>();

		Map<String, ComputingEnvironment> publicPlatforms = ComputingEnvironmentUtil.fetchPublicPlatforms(matrix);
		pcs.lap("platforms");


		for (Map.Entry<String, ComputingEnvironment> plat : publicPlatforms.entrySet()) {

			ComputingEnvironment ce = plat.getValue();

			Set<String> serviceSelects = new HashSet<>();
			serviceSelects.add("Service CEnv");
			serviceSelects.add("Service URL");
			serviceSelects.add("Service Name");

			Set<Service> services = ServiceUtil.fetchServices(matrix, ce.getName(), serviceSelects);

			pcs.lap("services");
			platforms.add(APIServiceUtil.createPlatformAPIView(matrix, services, ce));
			pcs.lap("services-create");
		}

		pcs.lap("end").log();

		return platforms;


	}



	/*
	 * ---------------------------------------------------------------------------------------------------------
	 * /api/v1/public/self
	 * ---------------------------------------------------------------------------------------------------------
	 *
	 * Delegates to PullResource.getSelf
	 *
	 */

	@GET
	@Path("/public/self")
	@Produces({"application/ds-json", "application/json"})
	public Response getSelf(
			@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("platform") String platform,
			@DefaultValue("false") @QueryParam("roles") boolean roles,
			@DefaultValue("false") @QueryParam("legal") boolean legal,
			@DefaultValue("") @QueryParam("user") String user,
			@DefaultValue("") @QueryParam("uuid") String uuid,
			@DefaultValue("false") @QueryParam("custom") boolean custom,
			@DefaultValue("") @HeaderParam("X-3DCOMPASS") String token,
			@DefaultValue("") @HeaderParam("Last-Modified") String requested) throws Exception {

		// Delegates to PullResource.getSelf with the same parameters plus a final false flag; no
		// connection is opened in this class.
		PullResource pullService = new PullResource();
		return pullService.getSelf(request, platform, roles, legal, user, uuid, custom, token, requested, false);
	}

	/*
	 * ---------------------------------------------------------------------------------------------------------
	 * /api/v1/applications/platform/PLATFORMNAME
	 * ---------------------------------------------------------------------------------------------------------
	 *
	 * Returns application details for a given platform.
	 *
	 */
	@GET
	@Path("/applications/platform/{platformid}")
	@Produces({ "application/ds-json", "application/json" })
	public Response getApplications(@Context HttpServletRequest request, //NOSONAR
			@DefaultValue("") @PathParam("platformid") String platformid) {
		// Try-with-resources closes the authenticated context on every path, including the early
		// badRequest.
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(ctx);

			if (logger.isInfoEnabled())
				logger.info(RestUtil.dump(request, matrix));

			// The empty-id check runs after authentication, so an unauthenticated caller fails in
			// getAuthenticatedContext before reaching the 400.
			if (platformid.isEmpty()) {
				logger.error("platform attribute is required");
				return RestResponse.badRequest("platform attribute is required");
			}

			return Response.ok(APIServiceUtil.getPlatformApplications(matrix, request, platformid)).build();

		} catch (RestException e) {
			logger.error("Exception in GET api/v1/applications/platform/{platformid}", e);
			// RestException kinds are mapped to statuses: BadRequest returns 400 with its message,
			// Forbidden returns 403, and any other kind returns 500.
			if (e.getErrorRest().equals(RestException.errorRest.BadRequest))
				return RestResponse.badRequest(e.getMessage());
			else if (e.getErrorRest().equals(RestException.errorRest.Forbidden))
				return RestResponse.forbidden();

			return RestResponse.serverError(e.getMessage());
		} catch (Exception e) { // NOSONAR
			logger.error("Exception in GET api/v1/applications/platform/{platformid}", e);
			return RestResponse.serverError(e.getMessage());
		}
	}

	/*
	 * ---------------------------------------------------------------------------------------------------------
	 * /api/v1/public/custom/application/icon
	 * ---------------------------------------------------------------------------------------------------------
	 *
	 * Returns application icon
	 *
	 */
	@GET
	@Path("/public/custom/application/icon/{id}")
	@Produces("image/png")
	public Response getApplicationIcon(@Context HttpServletRequest request, //NOSONAR
			@DefaultValue("") @PathParam("id") String id) throws MatrixException {

		PCS pcs = new PCS("get-app-icon");

		Matrix matrix = new Matrix();

		try {
			matrix.authenticateAsDBAdmin();

			// Connect
			matrix.beginTransactionReadOnly();

			logger.info(RestUtil.dump(request, matrix));
			pcs.lap("authenticate");

			// The application is looked up by id in the cached list of all applications turned
			// into a map.
			Application app = ApplicationUtil.toMap(ApplicationUtil.fetchAllCached(matrix, false)).get(id);

			pcs.lap("get-application");

			if (matrix.exists(app)) {
				matrix.fetch(app);

				// icon is a data URL: "<header>,<base64 data>"
				final String[] parts = app.getIcon().split(",");

				// The icon value is split on commas and the second part is decoded as base64 into
				// the PNG body, with a one-year cache; a value with no comma yields one part and a
				// 400.
				if (parts.length > 1)
					return Response.ok(DatatypeConverter.parseBase64Binary(parts[1]))
							.cacheControl(RestUtil.oneYearCache()).build();

				logger.error("Not a base64:", app.getIcon());
				return Response.status(Response.Status.BAD_REQUEST).build();

			}

			return Response.status(Response.Status.NOT_FOUND).build();

		} catch (MatrixException | MQLException e) {
			matrix.abortIfActive();

			logger.error("Exception: ", e);
			return Response.serverError().cacheControl(RestUtil.noCache()).build();
		} finally {

			// Close connection
			matrix.getContext().shutdown();
			// A final "done" lap is recorded after shutdown, but this PCS is never logged.
			pcs.lap("done");
		}
	}

	/*
	 * ---------------------------------------------------------------------------------------------------------
	 * /api/v1/public/custom/role/icon
	 * ---------------------------------------------------------------------------------------------------------
	 *
	 * Returns role icon
	 *
	 */
	@GET
	@Path("/public/custom/role/icon/{id}")
	@Produces("image/png")
	public Response getRoleIcon(@Context HttpServletRequest request, //NOSONAR
			@DefaultValue("") @PathParam("id") String id, @DefaultValue("true") @QueryParam("g") boolean g)
					throws MatrixException {

		PCS pcs = new PCS("get-role-icon");

		Matrix matrix = new Matrix();

		try {
			matrix.authenticateAsDBAdmin();

			// Connect
			matrix.beginTransactionReadOnly();

			logger.info(RestUtil.dump(request, matrix));
			pcs.lap("authenticate");

			Role role = new Role(id);

			pcs.lap("get-role");

			if (matrix.exists(role)) {
				matrix.fetch(role);

				// g=true (the default) selects the enabled role icon and g=false the disabled one;
				// unlike the application icon, a value with no comma returns 404 rather than 400.
				final String[] parts = (g ? role.getRoleIcon() : role.getRoleIconDisabled()).split(",");

				if (parts.length > 1)
					return Response.ok(DatatypeConverter.parseBase64Binary(parts[1]))
							.cacheControl(RestUtil.oneYearCache()).build();

				return Response.status(Response.Status.NOT_FOUND).build();

			}

			return Response.status(Response.Status.NOT_FOUND).build();

		} catch (MatrixException | MQLException e) {
			matrix.abortIfActive();

			logger.error("Exception: ", e);
			return Response.serverError().cacheControl(RestUtil.noCache()).build();
		} finally {

			// Close connection
			matrix.getContext().shutdown();
			pcs.lap("done");
		}
	}

	/*
	 * ---------------------------------------------------------------------------------------------------------
	 * /api/v1/public/platform/{platformID}/legal
	 * ---------------------------------------------------------------------------------------------------------
	 *
	 * Cookies, DP, legal infos, TOS
	 *
	 */

	private static final String requesterID = "REQUESTER_ID_PLACEHOLDER";
	
	@GET
	@Path("/public/platform/{platformID}/legal")
	@Produces({ "application/json", "application/ds-json" })
	public Response getPlatform(@Context HttpServletRequest request,
			@PathParam("platformID") String platform,
			@DefaultValue("") @HeaderParam("X-3DCOMPASS") String token) throws MatrixException {

		// The X-3DCOMPASS header must equal the requesterID constant exactly; anything else,
		// including a missing header, gets 403 before any connection is opened.
		if(!token.equals(requesterID)) {
			return RestResponse.forbidden();
		}
		
		PCS pcs = new PCS("api-public-platform");

		Matrix matrix = new Matrix();
		// Authentication happens before the try, so the finally shutdown covers only what follows
		// it.
		matrix.authenticateAsDBAdmin();
		pcs.lap("authenticate");

		if (logger.isInfoEnabled())
			logger.info(RestUtil.dump(request, matrix));

		try {
			matrix.beginTransactionReadWrite();

			pcs.lap("transaction");
			
			String modified = request.getHeader("If-Modified-Since");
			
			ComputingEnvironment target = new ComputingEnvironment(platform);
			
			JsonObjectBuilder result = Json.createObjectBuilder();
			
			if(matrix.exists(target)) {
				
				List<String> fetch = new ArrayList<>();
				
				fetch.add("Environment Type");
				fetch.add("Environment Cookies");
				fetch.add("Environment DP");
				fetch.add("Environment TOS");
				fetch.add("Legal Infos");
				// modified.generic is fetched so that getModified supplies the date compared with
				// If-Modified-Since and passed to the success response.
				fetch.add("modified.generic");
				
				matrix.fetch(target, fetch);
				
				// A computing environment that is not a platform aborts the transaction and
				// returns 400.
				if(!target.isPlatform()) {
					logger.error("Environment {} is not a platform", target);
					matrix.abort();
					return RestResponse.badRequest("environment must be a platform");
				}
				
			    Date lastModifiedDate = target.getModified();

				// An equal If-Modified-Since date commits and returns 304; an unparseable header
				// is logged and the full body is returned.
				if (null != modified && !modified.isEmpty()) {
					try {
						Date requestedDate = DateUtil.getRFC1123DateFormat().parse(modified);

						// Return 304 if LastModified match with If-modified-since header
						if (requestedDate.equals(lastModifiedDate)) {
							matrix.commit();
							
							return Response.status(Response.Status.NOT_MODIFIED).build();
						}
					} catch (ParseException e) {
						logger.warn("Cannot parse client Last-Modified header, ignore value", e);
					}
				}
				
				// The body holds the cookies, dp, legalInfos and tos values of the platform.
				result.add("cookies", target.getCookies());
				
				result.add("dp", target.getDP());
				result.add("legalInfos", target.getLegalInfos());
				result.add("tos", target.getTOS());
				
				matrix.commit();
				
				pcs.lap("commit").log();

				return RestResponse.success(result.build(), request, pcs, lastModifiedDate, RestUtil.noCache()).header("Content-Type", "application/json").build();
			}else {
				// An unknown platform id aborts the transaction and returns 404 with no body.
				matrix.abort();
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			

		} catch (MQLException | MatrixException e) {
			logger.error("Exception in GET /api/service", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity(Json.createObjectBuilder().add("error", "Server error: " + e.getMessage()).build()
							.toString())
					.header("Content-Type", "application/json")
					.cacheControl(RestUtil.noCache())
					.build();
		} finally {

			// Close connection
			matrix.getContext().shutdown();
		}
	}
}
