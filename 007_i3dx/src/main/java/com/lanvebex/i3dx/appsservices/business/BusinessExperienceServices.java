/*
 * Static service methods that list, create, grant and revoke business experiences per platform,
 * modelled as a ComputingEnvironment, and return JSON strings or PCSResponse objects. Write
 * operations follow one pattern: open a read-write transaction on the Matrix, validate the
 * platform and the users, call abort and throw RestException on bad input, apply repository
 * connect or disconnect calls, then call commitWithCheck. Reads go through the
 * BusinessExperienceRepository obtained from FactoryRepository and are turned into JSON through
 * jsonFactory builders. The user listing joins a local member query with a remote HTTP call that
 * reports which logins are authorized on a business experience. The class holds no state between
 * calls except its logger.
 */
package com.lanvebex.i3dx.appsservices.business;

import static com.lanvebex.i3dx.appsservices.util.JsonServices.jsonFactory;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.SessionUtil;
import com.lanvebex.i3dx.appsmodel.repository.BusinessExperience;
import com.lanvebex.i3dx.appsmodel.repository.BusinessExperienceRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.IsGrantedBusinessExperience;
import com.lanvebex.i3dx.appsmodel.repository.UserRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProxyTicketServices;
import com.lanvebex.i3dx.appsservices.dto.BusinessExperiencesPager;
import com.lanvebex.i3dx.appsservices.dto.Error;
import com.lanvebex.i3dx.appsservices.dto.PCSResponse;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.user.UsersMngtServices;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.config.ApplicationsConfig;
import com.lanvebex.i3dx.requester.client.HTTPResponseObserver;
import com.lanvebex.i3dx.requester.core.HTTPRequester;
import com.lanvebex.i3dx.requester.core.HTTPResponseCallback;
import com.lanvebex.i3dx.requester.core.HTTPResponseHandlerReader;
import com.lanvebex.i3dx.requester.core.HTTPResponseWithBody;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.stream.JsonParsingException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.util.MatrixException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessExperienceServices {
	
	private static final Logger logger = LoggerFactory.getLogger(BusinessExperienceServices.class);
	
	/**
	 * The answer depends only on the tenant name; the repository decides how it is computed.
	 */
	public static boolean platformHasBusinessExperience(Matrix matrix, String tenant) { 
		return FactoryRepository.getInstance().getBusinessExperienceRepository(matrix)
				.platformHasBusinessExperience(tenant);
	}
	
	/**
	 * Platform-wide listing: passes a null user and isAdmin false, so the count comes from
	 * countByPlatform and the pager is built without a user.
	 */
	public static BusinessExperiencesPager getBusinessExperienceOnPlatform(Matrix matrix, 
			ComputingEnvironment computingEnvironment,
			String filter, int page, int limit) throws Exception {
		return getBusinessExperienceForUserOnPlatform(matrix, computingEnvironment, null, filter, page, limit, false);
	}
	
	/**
	 * The count and the page are fetched separately. The per-user count is used only when user is
	 * non-null and isAdmin is true. For example, user "u" with isAdmin false gets countByPlatform,
	 * while the page is still fetched with "u" and false.
	 */
	public static BusinessExperiencesPager getBusinessExperienceForUserOnPlatform(Matrix matrix, 
			ComputingEnvironment computingEnvironment,
			String user,
			String filter, int page, int limit, boolean isAdmin) throws MatrixException {
		var repository = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
		int beCount = 0;
		if (user != null && isAdmin) {
			beCount = repository.countByPlatformAndByUser(computingEnvironment, user, filter); 
		} else {
			beCount = repository.countByPlatform(computingEnvironment, filter); 
		}
		var cockpits = 
				repository.getByPlatformAndByUser(computingEnvironment.getName(), user, filter, page, limit, isAdmin);
		// A non-null user selects the pager constructor that also carries the user name.
		if (user != null) {
			return new BusinessExperiencesPager(beCount, cockpits, user);
		} else
			return new BusinessExperiencesPager(beCount, cockpits);
	}
	
	/**
	 * Returns a JSON string {"count":n,"data":[...]} in which each data row has a "granted" flag.
	 * When authorizedUsersOnly is false, it pages through tenant members locally and asks the
	 * remote service which of them are authorized. When it is true, the rows are the authorized
	 * logins themselves and "count" is left out. Any failure in the local member query returns "".
	 */
	public static String getUserForBusinessExperienceOnPlatform(Matrix matrix, HttpServletRequest request, 
			String platform, String beId, String filter, int page, int limit, boolean authorizedUsersOnly, 
			String sortBy, String sortOrder) {
		// Starts as an empty supplier, so "data" is an empty array unless a branch below replaces
		// it.
		Supplier<Stream<Person>> r = 
				() -> {
					return Stream.empty();
				};
		String usersList = "";
		JsonObjectBuilder result = jsonFactory.createObjectBuilder();
		if( !authorizedUsersOnly ) {
			Map<Person, ?> listHasMembersByUser;
			try {
				var computingEnvironment = new ComputingEnvironment(platform);

				// An unknown platform throws RestException, but the catch below also catches it,
				// so the caller receives "" rather than the exception.
				if(!matrix.existsAndFetch(computingEnvironment)) {
					throw new RestException("argument platform has wrong value", RestException.errorRest.BadRequest);
				}

				var utilities = new UsersMngtServices();
				matrix.authenticateAsDBAdmin();
				var myRepo = new UserRepository(matrix.getContext());

				// awaited is the tenant member count. It fills the "count" field and chooses the
				// retrieval strategy below.
				int awaited = utilities.countOnTenant(computingEnvironment.getName(), myRepo);		
				result.add("count",  awaited);
				HashMap<String, String> users = new HashMap<String, String>();
				var filterString = "from.id";
				var platformId = computingEnvironment.getId();
				var sessionId = SessionUtil.nextSessionId();

				// Any value other than "desc" means ascending. A null sortOrder throws here and
				// ends in the catch, which returns "".
				boolean sortOrderAsc = !sortOrder.equals("desc");
				// Below GET_USER_THRESHOLD, retrieveMembersOnTenant is used. Otherwise the V1BIS
				// variant receives the "from.id" filter string and the platform id. Both get the
				// same page, limit, awaited count and users map.
				if (awaited < ApplicationsConfig.GET_USER_THRESHOLD) {
					listHasMembersByUser = 
							utilities.retrieveMembersOnTenant(matrix, computingEnvironment.getName(), sessionId, 
									sortOrderAsc, sortBy, myRepo, filter, page, limit, awaited, users, 
									computingEnvironment.getGeo(), false);
				} else {
					listHasMembersByUser =
							utilities.retrieveMembersOnTenantV1BIS(matrix, myRepo, users, sortBy, sortOrderAsc,
									filterString, platformId, filter, page, limit, awaited,
									computingEnvironment.getName(), computingEnvironment.getGeo(), false);
				}
				logger.debug("listHasMembersByUser is set with {} users!", listHasMembersByUser.size());
			} catch (Exception e) {
				logger.error("Get users failed : ", e);
				return "";
			}
			// Logins are collected only when the map has at most limit entries. For example, with
			// limit 20 and 35 entries, r stays empty, usersList stays "", and "data" is [].
			if (listHasMembersByUser.size() <= limit) {
				r = () -> {
					return listHasMembersByUser.keySet().stream();
				};
				// The comma-joined logins, for example "a,b,c", become the users query parameter
				// of the remote call.
				usersList = r.get().map(p -> p.getLogin(matrix))
						.collect(Collectors.joining(","));
				logger.debug("usersList : {}", usersList);
			}
			// The local query has already applied paging. Setting both values to -1 makes the
			// remote call omit offset and limit, so every listed login is checked.
			page = -1;
			limit = -1;
		}
		
		// The set of logins the remote service reports as authorized. In authorizedUsersOnly mode,
		// usersList is "" and page and limit are forwarded unchanged, so the remote side does the
		// paging.
		Set<String> authorizedUsersOnBC = getAuthorizedUsersOnBEOnPlatform(matrix, request, platform, beId, usersList, page, limit)
				.collect(Collectors.toSet());
		// In this mode each row is a Person fetched from the authorized logins with four
		// attributes. A fetch failure yields an empty "data" array instead of an error.
		if( authorizedUsersOnly) {
			String users = authorizedUsersOnBC.stream()
					.collect(Collectors.joining(","));
			Set<String> names = new HashSet<String>();
			names.add("PersonUniqueID");
			names.add("Email Address");
			names.add("Last Name");
			names.add("First Name");
			r = () -> {
				try {
					return PersonUtil.fetchUsers(matrix, users, names).stream();
				} catch (MatrixException | MQLException e) {
					return Stream.empty();
				}
			};
		}
		// The supplier is evaluated once here. A row is granted only when its login appears in the
		// remote set.
		result.add("data", r.get()
				.map(i -> userDTO(matrix, i, authorizedUsersOnBC.contains(i.getLogin(matrix))))
				.collect(() -> jsonFactory.createArrayBuilder(), JsonArrayBuilder::add, JsonArrayBuilder::add));
		
		return result.build().toString();
	}
	
	/**
	 * Builds one user row. "uuid" is added only for a non-empty id. JsonObjectBuilder.add throws
	 * NullPointerException on a null value, so the name and email getters must return non-null
	 * strings.
	 */
	private static JsonObjectBuilder userDTO(Matrix matrix, Person i, boolean authorized) {
		logger.debug("add perspon {}", i.getLogin(matrix));
		JsonObjectBuilder result = jsonFactory.createObjectBuilder();
		result.add("id", i.getLogin(matrix));
		String id = i.getID(matrix);
		if (!id.isEmpty()) {
			result.add("uuid", id);
		}
		result.add("firstName", i.getFirstName());
		result.add("lastName", i.getLastName());
		result.add("email", i.getEmailAddress());
		result.add("granted", authorized);
		return result;
	}
	
	/**
	 * Lists the business experiences of the session user. Each one carries its platforms in the
	 * shape produced by toCompassDTO.
	 */
	public static String getBusinessExperienceForUser(Matrix matrix) { 
		var repository  = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
		var cockpits = repository.getForUser(matrix.getUser());
				
		return cockpits.stream()
				.map(BusinessExperienceServices::toCompassDTO)
				.collect(() -> jsonFactory.createArrayBuilder(), JsonArrayBuilder::add, JsonArrayBuilder::add)
				.build()
				.toString();
	}
	
	/**
	 * Same output shape as getBusinessExperienceForUser, limited to the experiences the repository
	 * returns for the given platform name.
	 */
	public static String getBusinessExperienceForUserAndPlatform(Matrix matrix, ComputingEnvironment platform) { 
		var repository  = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
		List<BusinessExperience> cockpits = repository.fetchAllByUserAndByPlatform(matrix.getUser(), platform.getName());
				
		return cockpits.stream()
				.map(BusinessExperienceServices::toCompassDTO)
				.collect(() -> jsonFactory.createArrayBuilder(), JsonArrayBuilder::add, JsonArrayBuilder::add)
				.build()
				.toString();
	}
	
	/**
	 * The "uuid" key takes the object name and "id" takes the attribute id. Each platform entry is
	 * built from the same business experience data, so every entry re-parses that data.
	 */
	private static JsonObjectBuilder toCompassDTO(BusinessExperience be) {
		JsonObjectBuilder result = jsonFactory.createObjectBuilder();
			result.add("uuid", be.getName());
			result.add("id", be.getAttrId());
			result.add("title", be.getTitle());
			result.add("version", be.getVersion());
			result.add("platforms",
					be.getPlatforms()
					.stream()
					.map(i -> toCompassPlatformDTO(i, be))
					.collect(() -> jsonFactory.createArrayBuilder(), JsonArrayBuilder::add, JsonArrayBuilder::add));
		return result;
	}
	/**
	 * Copies the "cockpits" and "bms" arrays from the business experience data into the platform
	 * entry. Because the data belongs to the business experience, every platform entry of one
	 * experience gets the same arrays.
	 */
	private static JsonObjectBuilder toCompassPlatformDTO(ComputingEnvironment computingEnvironment, BusinessExperience be) {
		JsonObjectBuilder result = jsonFactory.createObjectBuilder();
		// Replaces each two-character sequence backslash-brace with a plain brace before parsing.
		// For example, \{"bms":[]\} becomes {"bms":[]}.
		String data = be.getData().replace("\\{", "{").replace("\\}", "}");
		// "id" and "name" are added only after a successful readObject. Empty data, or data that
		// fails to parse, therefore yields an empty object for that platform.
		if(!data.isEmpty()) {
			try (JsonReader reader = Json.createReader(new StringReader(data))) {
				JsonObject dataObject = reader.readObject();
				result.add("id", computingEnvironment.getName());
				result.add("name", computingEnvironment.getDisplayName());
				if(dataObject.containsKey("cockpits") ) {
					result.add("cockpits", dataObject.getJsonArray("cockpits"));
				}
				if(dataObject.containsKey("bms") ) {
					result.add("bms", dataObject.getJsonArray("bms"));
				}
			} catch(JsonParsingException e)	{
				logger.error("toCompassPlatformDTO parsing error id:{} for: {}",
						be.getName(), data, e);
			}
		}else {
			logger.warn("toCompassPlatformDTO: empty data");
		}
		return result;
	}
	
	/**
	 * Full representation: the raw data string is included unparsed, and platforms carry only an
	 * id and a display name.
	 */
	private static JsonObjectBuilder toBeDTO(BusinessExperience be) {
		JsonObjectBuilder result = jsonFactory.createObjectBuilder();
		result.add("uuid", be.getName());
		result.add("id", be.getAttrId());
		result.add("title", be.getTitle());
		result.add("version", be.getVersion());
		result.add("data", be.getData()); 
		result.add("platforms",
				be.getPlatforms()
				.stream()
				.map(BusinessExperienceServices::platformDTO)
				.collect(() -> jsonFactory.createArrayBuilder(), JsonArrayBuilder::add, JsonArrayBuilder::add));
		return result;
	}
	
	private static JsonObjectBuilder platformDTO(ComputingEnvironment computingEnvironment) {
		JsonObjectBuilder result = jsonFactory.createObjectBuilder();
		
		result.add("id", computingEnvironment.getName());
		result.add("name", computingEnvironment.getDisplayName());
		
		return result;
	}
	 
	
	/**
	 * Creates a business experience on one platform in this order: begin transaction, check the
	 * platform, reject an existing id/version pair, set attributes, create, connect to the
	 * platform, commit. Each rejection aborts before throwing, so no transaction is left open on
	 * bad input.
	 */
	public static PCSResponse createBusinessExperienceOnPlatform(Matrix matrix, String platform, 
			String beId, String title, String version, String data,
			Locale locale) throws MQLException, MatrixException, RestException {
		var pcs = new PCS("[POST] /api/v1/business-experience");
		matrix.beginTransactionReadWrite();
		pcs.lap("getAuthenticatedContext");
		var computingEnvironment = new ComputingEnvironment(platform);

		if(!matrix.exists(computingEnvironment)) {
			matrix.abort();
			throw new RestException("argument platform has wrong value", RestException.errorRest.BadRequest);
		}
		pcs.lap("platform-exists");
		var repository = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
		
		// The id and version identify the object. If that pair already exists, the request is
		// rejected with BadRequest.
		var businessExperience = repository.getBusinessExperience(beId, version);
		if(repository.exists(businessExperience)) {
			matrix.abort();
			throw new RestException("argument id/version has wrong value", RestException.errorRest.BadRequest);
		}
		pcs.lap("businessExperience-exists");

		// The attributes are set on the same object that was checked for existence, and only after
		// that check passes.
		businessExperience.setAttrId(beId);
		businessExperience.setVersion(version);
		businessExperience.setTitle(title);
		businessExperience.setData(data);
		
		repository.create(businessExperience);
		
		// The object must be created before it can be connected to the platform.
		repository.connectComputingEnvironment(businessExperience, computingEnvironment);

		matrix.commitWithCheck();
		pcs.lap("commit").log();
		// A null locale falls back to English for the success message.
		var catalog = new NLSCatalog("i3DXAppsMngt", locale != null ? locale : Locale.ENGLISH);
		var error = new Error();
		error.setCode("0");
		error.setMessage(catalog.getMessage("business.experience.create.success"));
		return new PCSResponse(pcs, error);
	}
	
	/**
	 * Convenience overload that passes a null audit log.
	 */
	public static void grantBE(Matrix matrix, ComputingEnvironment platform, List<Person> users, String beList) 
			throws MQLException, IOException, MatrixException {
		grantBE(matrix, platform, users, beList, null);
	}
	
	/**
	 * Does nothing when users or beList is empty. Otherwise the listed experiences are fetched
	 * once, then each user and experience pair is checked; 2 users and 3 experiences give 6
	 * checks. No transaction is opened or committed here, so the caller owns the commit, and
	 * repository exceptions propagate to the caller.
	 */
	public static void grantBE(Matrix matrix, ComputingEnvironment platform, List<Person> users, String beList, AuditLog audit) 
			throws MQLException, IOException, MatrixException {
		if(!users.isEmpty() && !beList.isEmpty()) {
			var myRepo = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
			
			Set<String> beAttributes = new HashSet<>();
			beAttributes.add("Business Experience Id");
			beAttributes.add("Business Experience Title");
			beAttributes.add("Business Experience Version");
			
			List<BusinessExperience> businessExperiences = myRepo.fetchBusinessExperiences(matrix, beList, beAttributes);
			for (Person user : users) {
				Set<BusinessExperience> grantedBusinessExperiences = new HashSet<>();
				for(var beObject: businessExperiences) {
					// The grant relation is identified by the experience, the user and the
					// platform name.
					var isGrantedBusinessExperience = myRepo
							.getIsGrantedBusinessExperience(beObject, user, platform.getName());
					if(!myRepo.existsIsGrantedBusinessExperience(isGrantedBusinessExperience)) {
						// A Business Experience can only be granted if it is authorized on the platform
						var isAuthorizedBusinesseExperienceOn = 
								myRepo.getAuthorizedBusinessExperienceOn(beObject, platform);
						// A pair that is not authorized on the platform is logged and skipped. The
						// loop continues with the next experience.
						if(myRepo.existsAuthorizedBusinessExperienceOn(isAuthorizedBusinesseExperienceOn)) {
							myRepo.connectIsGrantedBusinessExperience(isGrantedBusinessExperience);
							logger.debug("Connect relation IsGrantedBusinessExperience:\n{}", isGrantedBusinessExperience);
							
							beObject.addAllPlatforms(Arrays.asList(platform));
							grantedBusinessExperiences.add(beObject);
						} else {
							logger.error("The business experience {} is not authorized on {}",beObject, platform);
						}
					} else {
						logger.debug("The business experience {} is already granted to {} on {}",beObject, user, platform);	
					}
				}
			}
		}
	}
	
	/**
	 * The authorization relation is built from the platform, the user and the whole beList string
	 * without splitting it. A user who already holds it is only logged. The compass id is
	 * refreshed only for newly connected users.
	 */
	public static void grantBEAuthorization(Matrix matrix, ComputingEnvironment platform, List<Person> users, String beList, AuditLog audit) 
			throws MQLException, IOException, MatrixException {
		if(!users.isEmpty() && !beList.isEmpty()) {
			var myRepo = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
			
			for (Person user : users) {
				var isAuthorizedBusinessExperience = myRepo
						.getIsAuthorizedBusinessExperience(platform, user, beList);
				if(!myRepo.existsIsAuthorizedBusinessExperience(isAuthorizedBusinessExperience)) {
					// pushContext and popContext bracket only the connect call. The existence
					// check and the refresh run outside that bracket.
					matrix.pushContext();
					myRepo.connectIsAuthorizedBusinessExperience(isAuthorizedBusinessExperience);
					matrix.popContext();
					logger.debug("Connect relation IsGrantedBusinessExperience:\n{}", isAuthorizedBusinessExperience);
					PersonServices.refreshCompassID(matrix, user);
					logger.debug("Refresh compassId form the user : {}",user.getName());
				} else {
					logger.debug("The business experience {} has already authorization to {} on {}",beList, user, platform);	
				}
			}
		}
	}
	
	/**
	 * Grants experiences to users resolved by PersonUtil.fetchUsers, then commits. The plural
	 * message is chosen from the size of the requested CSV. For example, "a,b" gives the plural
	 * form even if only one grant was made.
	 */
	public static PCSResponse grantBusinessExperience(Matrix matrix, String platform, String users, String beList, 
			Locale locale, AuditLog log) throws Exception {
		var pcs = new PCS("[POST] /api/v1/business-experience/user");
		logger.debug("Grant Business Experience list [{}] for users [{}] on {}",beList, users, platform);
		
		matrix.beginTransactionReadWrite();
		pcs.lap("authenticated-context");
		var computingEnvironment = new ComputingEnvironment(platform);

		if(!matrix.existsAndFetch(computingEnvironment)) {
			matrix.abort();
			throw new RestException("argument platform has wrong value", RestException.errorRest.BadRequest);
		}
		pcs.lap("fetch-platform");
		
		Set<String> userAttributes = new HashSet<>();
		userAttributes.add("PersonUniqueID");
		userAttributes.add("Email Address");
		userAttributes.add("Last Name");
		userAttributes.add("First Name");
		
		// The users string goes to fetchUsers unchanged. Only resolved persons are processed, and
		// zero resolved persons is a BadRequest.
		List<Person> user = PersonUtil.fetchUsers(matrix, users, userAttributes);
		if(user.isEmpty()) {
			matrix.abort();
			throw new RestException("argument users has wrong value", RestException.errorRest.BadRequest);
		}
		pcs.lap("fetch-users");
		
		// Runs inside the transaction opened above, and the commit follows only if grantBE returns
		// without throwing.
		grantBE(matrix, computingEnvironment, user, beList, log);
		pcs.lap("grant-business-experience");
		
		matrix.commitWithCheck();
		pcs.lap("commit").log();
		var catalog = new NLSCatalog("i3DXAppsMngt", locale != null ? locale : Locale.ENGLISH);
		var error = new Error();
		error.setCode("0");
		error.setMessage(catalog.getMessage(Util.csvToList(beList).size() > 1?"user.business.experience.grant.success.plural":
			"user.business.experience.grant.success.singular"));
		return new PCSResponse(pcs, error);
	}
	
	/**
	 * Mirrors grantBusinessExperience but disconnects existing grant relations. A pair with no
	 * grant is logged and does not fail the request. The message form depends on how many
	 * experiences were fetched, not on the CSV. For example, "a,b" where only "a" resolves gives
	 * the singular form.
	 */
	public static PCSResponse ungrantBusinessExperience(Matrix matrix, String platform, String users, String beList, 
			Locale locale, AuditLog log) throws Exception {
		var pcs = new PCS("[DELETE] /api/v1/business-experience/user");
		logger.debug("Unrant Business Experience list [{}] for users [{}] on {}",beList, users, platform);
		
		matrix.beginTransactionReadWrite();
		pcs.lap("authenticated-context");
		var computingEnvironment = new ComputingEnvironment(platform);

		if(!matrix.existsAndFetch(computingEnvironment)) {
			matrix.abort();
			throw new RestException("argument platform has wrong value", RestException.errorRest.BadRequest);
		}
		pcs.lap("fetch-platform");
		
		Set<String> userAttributes = new HashSet<>();
		userAttributes.add("PersonUniqueID");
		userAttributes.add("Email Address");
		userAttributes.add("Last Name");
		userAttributes.add("First Name");
		
		List<Person> user = PersonUtil.fetchUsers(matrix, users, userAttributes);
		if(user.isEmpty()) {
			matrix.abort();
			throw new RestException("argument users has wrong value", RestException.errorRest.BadRequest);
		}
		pcs.lap("fetch-users");
		
		var myRepo = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
		
		Set<String> beAttributes = new HashSet<>();
		beAttributes.add("Business Experience Id");
		beAttributes.add("Business Experience Title");
		beAttributes.add("Business Experience Version");
		
		// The same three attributes that grantBE fetches.
		List<BusinessExperience> businessExperiences = myRepo.fetchBusinessExperiences(matrix, beList, beAttributes);
		
		for (Person userObject : user) {
			Set<BusinessExperience> unGrantedBusinessExperience = new HashSet<>();
			for(var beObject: businessExperiences) {
				var isGrantedBusinessExperience = myRepo
						.getIsGrantedBusinessExperience(beObject, userObject, computingEnvironment.getName());
				if(myRepo.existsIsGrantedBusinessExperience(isGrantedBusinessExperience)) {
					myRepo.disconnectIsGrantedBusinessExperience(isGrantedBusinessExperience);
					logger.debug("Disconnect relation IsGrantedBusinessExperience:\n{}", isGrantedBusinessExperience);
					
					beObject.addAllPlatforms(Arrays.asList(computingEnvironment));
					unGrantedBusinessExperience.add(beObject);
					
					
				} else {
					logger.error("The business experience {} is not granted to {} on {}",beObject, userObject, computingEnvironment);	
				}
			}
		} 
		pcs.lap("ungrant-business-experience");
		
		matrix.commitWithCheck();
		pcs.lap("commit").log();
		var catalog = new NLSCatalog("i3DXAppsMngt", locale != null ? locale : Locale.ENGLISH);
		var error = new Error();
		error.setCode("0");
		error.setMessage(catalog.getMessage(businessExperiences.size() > 1?"user.business.experience.remove.success.plural":
			"user.business.experience.remove.success.singular"));
		return new PCSResponse(pcs, error);
	}
	
	/**
	 * Removes every grant the user holds on the platform, using the caller's transaction. A failed
	 * disconnect is logged and the remaining relations are still processed. An empty set does
	 * nothing.
	 */
	public static void ungrantAllBusinessExperienceForUserOnPlatform(Matrix matrix, 
			String userName, 
			String platformName) throws IOException, MatrixException, MQLException {
		
			var myRepo = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
			
			Set<IsGrantedBusinessExperience> igbes = 
					myRepo.getGrantedBusinessExperienceOnPlatform(matrix, platformName, userName);
			
			igbes.stream()
				.forEach(igbe -> {
					try {
						myRepo.disconnectIsGrantedBusinessExperience(igbe);
						logger.debug("Disconnect relation IsGrantedBusinessExperience:\n{}", igbe);
					} catch (MQLException e) {
						logger.error("Disconnect relation error: {}", igbe);
						logger.error(e.getMessage());
					}
				});
	}

	/**
	 * Loads the business experience by id and version, changes only its title and updates it
	 * without committing. Returns false when fetch or update raises MQLException.
	 */
	public static boolean updateBusinessExperience(Matrix matrix, String id, String version, String title, String data, String licenseId) { 
		BusinessExperienceRepository repository = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
		BusinessExperience cockpit = repository.getBusinessExperience(id, version); 
		try {
			repository.fetch(cockpit);
			cockpit.setTitle(title);
			repository.update(cockpit);
			return true;
		} catch (MQLException e) {
			logger.error("{} update failed : ", cockpit.getName(), e);
			return false;
		}
	}

	/**
	 * Connects an existing business experience to another platform and commits here. The result is
	 * the value of commitWithCheck, or false when any step throws MQLException or MatrixException.
	 */
	public static boolean addToPlatform(Matrix matrix, String id, String version,
			ComputingEnvironment newComputingEnvironment) { 
		BusinessExperienceRepository repository = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
		var cockpit = repository.getBusinessExperience(id, version); 
		try {
			repository.fetch(cockpit);
			repository.connectComputingEnvironment(cockpit, newComputingEnvironment);
			return matrix.commitWithCheck();
		} catch (MQLException | MatrixException e) {
			logger.error("{} update failed : ", cockpit.getName(), e);
			return false;
		}
	}
	
	/**
	 * Asks the remote service at the platform's BUSINESSEXPERIENCE URL which users are authorized
	 * on beName and returns their ids. A missing URL, a request exception or a non-200 status all
	 * yield an empty stream, so callers see these cases as "nobody authorized".
	 */
	private static Stream<String> getAuthorizedUsersOnBEOnPlatform(Matrix matrix, 
			HttpServletRequest r, 
			String platform, 
			String beName,
			String users,
			int page,
			int limit) {
		var urls = URLServices.getServiceURL(matrix, platform);
		String be_url = urls.getOrDefault("BUSINESSEXPERIENCE", "");
		if(be_url.isEmpty()) {
			return Stream.empty();
		}
		HTTPResponseWithBody res;
		try {
			// setPath replaces any path in the configured URL. For example, beName "BE1" gives
			// .../BusinessExperienceDefinition/BE1/users.
			var lURL = new URIBuilder(be_url)
					.setPath(String.format("/enovia/resources/BusinessExperienceAccess/admin/v1/model/BusinessExperienceDefinition/%s/users", beName));
							
			lURL.addParameter("tenant", platform);
			if(!users.isEmpty()) {
				lURL.addParameter("users", users);
			}
			// A negative page or limit omits the parameter. page is sent as "offset" unchanged.
			if(page >= 0) {
				lURL.addParameter("offset",String.valueOf(page));
			}
			if(limit >= 0) {
				lURL.addParameter("limit", String.valueOf(limit));
			}
			if(r != null) {
				ProxyTicketServices pts = new ProxyTicketServices();
				// The ticket is requested for the URL as it stands before the ticket parameter is
				// appended.
				String serviceUrl = lURL.toString();
				lURL.addParameter("ticket", pts.getProxyTicket(r, serviceUrl));
				// the proxy ticket is kept out of the log
				logger.debug("new URL is {}", serviceUrl);
			}
			HTTPRequester requester = new HTTPRequester();
			HTTPResponseCallback rspcallback = new HTTPResponseCallback();
			rspcallback.addObserver(new HTTPResponseObserver());
			// The URL, including any ticket, is built only now, after all parameters are added.
			res = requester.request(new HttpGet(lURL.build()), new HTTPResponseHandlerReader(
					rspcallback));
		} catch (Exception e) {
			logger.error("Request failed : ", e);
			return Stream.empty();
		}
		if(res.getStatusline().getStatusCode() != 200) {
			logger.error("Got a code {}", res.getStatusline().getStatusCode());
			logger.error("Response is\n{}", res.getBody());
			return Stream.empty();
		}
		
		
		// The body must be an object with an "items" array of objects that each have a string
		// "id". Otherwise getJsonArray returns null or getString throws, and that exception is not
		// caught here. getValuesAs builds a list before the reader closes, so the returned stream
		// does not read from the closed reader.
		try (JsonReader r2 = Json.createReader(new StringReader(res.getBody()))) {
			return r2.readObject().getJsonArray("items").getValuesAs(JsonObject.class).stream()
					.map(o -> o.getString("id"));
		}
	}
	
	/**
	 * Like grantBusinessExperience, but the caller must exist as a Person and be an admin of the
	 * platform, or the request is Forbidden. Users are resolved by unique id through
	 * fetchUsersByUid. The success message is a fixed English string.
	 */
	public static PCSResponse grantBusinessExperienceAuthorization(Matrix matrix, 
			String platform, 
			String users,
			String beList,
			Locale locale, AuditLog log) throws MatrixException, MQLException, RestException, IOException {
		var pcs = new PCS("[POST] /api/v1/business-experience/authorization");
		logger.debug("Grant Authorization Business Experience list [{}] for users [{}] on {}",beList, users, platform);
		
		matrix.beginTransactionReadWrite();
		pcs.lap("authenticated-context");
		var computingEnvironment = new ComputingEnvironment(platform);

		if(!matrix.existsAndFetch(computingEnvironment)) {
			matrix.abort();
			throw new RestException("argument platform has wrong value", RestException.errorRest.BadRequest);
		}
		pcs.lap("fetch-platform");
		// The admin is the session user of the Matrix, not one of the users being granted.
		Person admin = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
		if(!matrix.exists(admin)) {
			matrix.abort();
			throw new RestException(RestException.errorRest.Forbidden);
		}

		if(!PersonUtil.isAdmin(matrix, admin, computingEnvironment)) {
			matrix.abort();
			throw new RestException(RestException.errorRest.Forbidden);
		}
		pcs.lap("check-admin");
		Set<String> userAttributes = new HashSet<>();
		userAttributes.add("PersonUniqueID");
		userAttributes.add("Email Address");
		userAttributes.add("Last Name");
		userAttributes.add("First Name");
		
		List<Person> user = PersonUtil.fetchUsersByUid(matrix, users, userAttributes);
		if(user.isEmpty()) {
			matrix.abort();
			throw new RestException("argument users has wrong value", RestException.errorRest.BadRequest);
		}
		pcs.lap("fetch-users");
		
		grantBEAuthorization(matrix, computingEnvironment, user, beList, log);
		pcs.lap("grant-authorized-business-experience");
		
		matrix.commitWithCheck();
		pcs.lap("commit").log();
		
		var error = new Error();
		error.setCode("0");
		error.setMessage("New Business Experience Authorization has been granted");
		return new PCSResponse(pcs, error);
	}
	
	/**
	 * Mirrors grantBusinessExperienceAuthorization with disconnects. Users without the relation
	 * are logged and skipped. Each successful disconnect is followed by a compass id refresh for
	 * that user.
	 */
	public static PCSResponse ungrantBusinessExperienceAuthorization(Matrix matrix, 
			String platform, 
			String users,
			String beList,
			Locale locale, AuditLog log) throws Exception {
		var pcs = new PCS("[DELETE] /api/v1/business-experience/authorization");
		logger.debug("Unrant Authorization Business Experience list [{}] for users [{}] on {}",beList, users, platform);
		
		matrix.beginTransactionReadWrite();
		pcs.lap("authenticated-context");
		var computingEnvironment = new ComputingEnvironment(platform);

		if(!matrix.existsAndFetch(computingEnvironment)) {
			matrix.abort();
			throw new RestException("argument platform has wrong value", RestException.errorRest.BadRequest);
		}
		pcs.lap("fetch-platform");
		Person admin = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
		if(!matrix.exists(admin)) {
			matrix.abort();
			throw new RestException(RestException.errorRest.Forbidden);
		}

		if(!PersonUtil.isAdmin(matrix, admin, computingEnvironment)) {
			matrix.abort();
			throw new RestException(RestException.errorRest.Forbidden);
		}
		pcs.lap("check-admin");
		Set<String> userAttributes = new HashSet<>();
		userAttributes.add("PersonUniqueID");
		userAttributes.add("Email Address");
		userAttributes.add("Last Name");
		userAttributes.add("First Name");
		
		List<Person> user = PersonUtil.fetchUsersByUid(matrix, users, userAttributes);
		if(user.isEmpty()) {
			matrix.abort();
			throw new RestException("argument users has wrong value", RestException.errorRest.BadRequest);
		}
		pcs.lap("fetch-users");
		
		var myRepo = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
		
		
		for (Person userObject : user) {
			var isAuthorizedBusinessExperience = myRepo
					.getIsAuthorizedBusinessExperience(computingEnvironment, userObject, beList);
			if(myRepo.existsIsAuthorizedBusinessExperience(isAuthorizedBusinessExperience)) {
				// As in grantBEAuthorization, only the disconnect call runs between pushContext
				// and popContext.
				matrix.pushContext();
				myRepo.disconnectIsAuthorizedBusinessExperience(isAuthorizedBusinessExperience);
				matrix.popContext();
				logger.debug("Disconnect relation IsAuthorizedBusinessExperience:\n{}", isAuthorizedBusinessExperience);
				PersonServices.refreshCompassID(matrix, userObject);
				logger.debug("Refresh compassId form the user : {}",userObject.getName());
			} else {
				logger.error("The Authorized business experience {} is not granted to {} on {}", 
						beList, userObject, computingEnvironment);	
			}
		}
		pcs.lap("ungrant-authorized-business-experience");
		
		matrix.commitWithCheck();
		pcs.lap("commit").log();
		var error = new Error();
		error.setCode("0");
		error.setMessage("Business Experience Authorization has been ungranted");
		return new PCSResponse(pcs, error);
	}
	
	/**
	 * Returns true if the user has at least one IsAuthorizedBusinessExperience relation on the platform.
	 * @param user the user to check
	 * @param platform the platform name
	 * @param matrix the matrix connection
	 * @return a boolean
	 * @throws MatrixException
	 * @throws MQLException
	 * @throws IOException
	 */
	public static boolean displayBEControlCenterApp(Person user, String platform, Matrix matrix) throws MatrixException, MQLException, IOException {
		// fetch is called without an existence check first. The relation is built with "" as the
		// business experience list and passed to atLeastOneIsAuthorizedBusinessExperience.
		var pcs = new PCS("displayBEControlCenterApp");
		logger.debug("Check if need to disply BEControlCenterApp for user {} on platform {}", user.getName(), platform);
		var computingEnvironment = new ComputingEnvironment(platform);

		matrix.fetch(computingEnvironment);
		pcs.lap("fetch-platform");
		var myRepo = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
		
		
		var isAuthorizedBusinessExperience = myRepo
				.getIsAuthorizedBusinessExperience(computingEnvironment, user, "");
		if(myRepo.atLeastOneIsAuthorizedBusinessExperience(isAuthorizedBusinessExperience)) {
			logger.debug("At least one related relation IsAuthorizedBusinessExperience found : display BE control center app");
			pcs.lap("found").log();
			return true;
		} else {
			logger.debug("None related relation IsAuthorizedBusinessExperience found : do not display BE control center app");
			pcs.lap("none").log();
			return false;
		}
	}
	/**
	 * Makes one repository query over all the given platform names, copied into a list. Unlike the
	 * single-platform variant, no platform is fetched first.
	 */
	public static boolean displayBEControlCenterAppAllPlatforms(Person user, Set<String> grantedPlatforms, Matrix matrix) throws MatrixException, MQLException, IOException {
		var pcs = new PCS("displayBEControlCenterAppAllPlatforms");
		logger.debug("Check if need to disply BEControlCenterApp for user {} on grantedPlatforms {}", user.getName(), grantedPlatforms.toString());
		pcs.comment("Check for user "+ user.getName()+ " for count "+ grantedPlatforms.size()+ " plaforms.");
		var myRepo = FactoryRepository.getInstance().getBusinessExperienceRepository(matrix);
		
		
		if(myRepo.atLeastOneIsAuthorizedBusinessExperience(user, new ArrayList<>(grantedPlatforms))) {
			logger.debug("At least one related relation IsAuthorizedBusinessExperience found : display BE control center app");
			pcs.lap("found").log();
			return true;
		} else {
			logger.debug("None related relation IsAuthorizedBusinessExperience found : do not display BE control center app");
			pcs.lap("none").log();
			return false;
		}
	}
}
