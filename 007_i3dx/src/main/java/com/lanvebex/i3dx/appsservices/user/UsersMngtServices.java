/*
 * Provides user-management operations for platforms (computing environments). These cover paged
 * listing of members or removed users, anonymisation pushed to services, cleanup of anonymised
 * removals, a stored report of user inconsistencies, and building search clauses. Listing uses one
 * of two routes: a named DB set that is built, sorted and reused until the platform's
 * last-updated-user time moves past a cached time, or repository queries; listHasMembersByUser
 * picks the route by member count. Search text is split into tokens, each turned into an OR of
 * match clauses over name and contact fields, and the groups are joined with AND. The
 * inconsistency report is kept in a cache-manager BO, and deleteBOUI refuses to remove it while
 * its value is the "Refresh in progress" marker written by createBOUIInProgress.
 */
package com.lanvebex.i3dx.appsservices.user;

import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.IsRemoved;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackData;
import com.lanvebex.i3dx.appsservices.push.data.PushCallbackDataUser;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.config.ApplicationsConfig;
import com.calnera.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersMngtServices {
	private static final Logger logger = LoggerFactory.getLogger(UsersMngtServices.class);
	
	/**
	 * When getUserFromSet receives this key, it expands the platform along "IsRemoved"; any other
	 * key uses "Has Members".
	 */
	public static final String DELETED_USERS_SET_KEY = "deleted_users"; 
	public static final String MEMEBERS_USERS_SET_KEY = "members_users"; 
	
	/**
	 * Pagination bounds used by getUserFromSet: start is the offset unchanged, and end is capped
	 * by the total, so offset 20, limit 10, total 25 gives the range 20 to 25.
	 */
	public static class SetUtils {
		
		public int getStart(int start) {
			return start;
		}
		
		public int getEnd(int start, int limit, int total) {
			return Math.min(limit + start, total);
		}
	}

	/**
	 * Fields a search token is matched against in searchQueryClause; cloud contexts add
	 * PersonUniqueID, giving five fields instead of four.
	 */
	private String [] expectedFields(Matrix matrix) { 
		String [] expectedFields = new String [] {
			MatrixUtil.attribute("First Name"),
			MatrixUtil.attribute("Last Name"),
			MatrixUtil.attribute("Email Address"),
			"name"
		};
		
		// If the cloud check throws, the error is logged and the four-field list is kept, so
		// search still works without the unique ID field.
		try {
			if (EnvPropertyUtil.isCloud(matrix.getContext())) {
				expectedFields = new String [] {
					MatrixUtil.attribute("First Name"),
					MatrixUtil.attribute("Last Name"),
					MatrixUtil.attribute("Email Address"),
					MatrixUtil.attribute("PersonUniqueID"),
					"name"
				};
			}
		} catch (FrameworkException e) {
			logger.error(e.getMessage());
		}
		return expectedFields;
	}
	
	/**
	 * The same fields as expectedFields but selected through the connection's "to" end, for
	 * clauses evaluated on Has Members connections rather than on persons; this list has no cloud
	 * variant.
	 */
	private final String [] expectedFieldsForQueryConnection = new String [] {
			"to.attribute[First Name]",
			"to.attribute[Last Name]",
			"to.attribute[Email Address]",
			"to.name"
	};

	/**
	 * Builds a Person from the given id and a platform from the given id, then delegates to
	 * PersonUtil.isAdmin; the PCS lap only records timing.
	 */
	public static boolean isManagedPlatform(Matrix matrix, String platformID, String personID) throws MatrixException, MQLException {
		PCS pcs = new PCS("is_managed_platform");
		Person person = BusinessObjectFactory.getInstance().getPerson(personID);
		ComputingEnvironment platform = new ComputingEnvironment(platformID);
		pcs.lap("fetch_managed_environment").log();
		return PersonUtil.isAdmin(matrix, person, platform);
	}

	/**
	 * Fills jsonFinal with "count" and a "data" array of user rows for one page, and returns a map
	 * holding only "count". The set it reads is named from setKey, sort column, direction and
	 * platform, and is rebuilt only when the platform's last-updated-user time is later than the
	 * time cached for that name. optionSort and orderSort must not be null, because the switch and
	 * isEmpty dereference them.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Map<String, Object> getUserFromSet(Matrix matrix, String setKey, JsonObjectBuilder jsonFinal, 
			String optionSort, String orderSort, String filter, int limit, int offset, String searchQuery, DateFormatter dateFormatter) throws MQLException, MatrixException, IOException {
		PCS pcs = new PCS("get_user_from_set");
		// DB admin rights are taken before any set is expanded, sorted or modified below.
		matrix.authenticateAsDBAdmin();
		pcs.lap("authenticateAsAdmin");
		ComputingEnvironment mm = new ComputingEnvironment(filter);
		Map<String, Object> dataJson = new HashMap<String, Object>();
		String relName = "Has Members"; 
		
		if(DELETED_USERS_SET_KEY.equals(setKey)) {
			relName = "IsRemoved";
		}
		
		String nameDelete = "";
		// Each sort column gets its own suffix so differently sorted sets never share a name; any
		// unknown column falls back to "Last Name" with suffix "_ln", and optionSort is rewritten
		// so the later sort uses that attribute.
		switch (optionSort) {
		case "First Name" :
			nameDelete = setKey + "_fn";
			break;
		case "Email Address" :
			nameDelete = setKey + "_em";
			break;
		case "DeletedOn" :
			nameDelete = setKey + "_do";
			break;
		default :
			nameDelete = setKey + "_ln";
			optionSort = "Last Name";
			break;
		}
		
		// Only an empty order or "asc" in any case sorts ascending; any other value, for example
		// "desc", gives "-".
		String sort = "+";
		if (!orderSort.isEmpty() && !"asc".equalsIgnoreCase(orderSort)) {
			sort = "-";
		}
		
		// Example: setKey "deleted_users", optionSort "Email Address", orderSort "desc", filter
		// "P1" gives the set and cache key "deleted_users_em-_P1".
		nameDelete = nameDelete +sort+"_"+filter;
		
		logger.debug("deleted user key : {}", nameDelete);
		
		// Cache.spread holds, per set name, the time the set was last considered up to date.
		Date deletedUserTimestamp = (Date) Cache.spread.get(nameDelete, matrix);
		Date lastUserTimestamp = ComputingEnvironmentUtil.getLastUpdatedUser(matrix, filter);
		matrix.beginTransactionReadWrite();
		pcs.lap("transaction");
		
		// A platform with no last-updated-user time gets the current time, so the comparison below
		// always has a value to test.
		if(lastUserTimestamp == null) {
			lastUserTimestamp = new Date();
			ComputingEnvironmentUtil.setLastUpdatedUser(matrix, mm, lastUserTimestamp);
			logger.debug("lastUpdatedUser is updated with : {}", lastUserTimestamp);
		}
		
		// check if the cache is valid by comparing with the last time the platform was updated
		if(deletedUserTimestamp == null || lastUserTimestamp.after(deletedUserTimestamp)) {
			logger.debug("Platform has been updated, set [{}] need to be re-calculated ", nameDelete);
			
			// For a first build the cached time is set one second in the future, so a last-updated
			// time just written above with new Date() is not after it and the next call reuses the
			// set.
			if(deletedUserTimestamp == null) {
				Calendar c = Calendar.getInstance();
				c.add (Calendar.SECOND, 1);
				deletedUserTimestamp = c.getTime();
			}
			
			// The cache entry is written before the MQL steps, so a failure in expand or sort
			// still leaves the timestamp stored.
			Cache.spread.put(nameDelete, deletedUserTimestamp);
			
			// Build the set by expanding the platform along the "Has Members" or "IsRemoved" rel
			MQLFactory mqlFactory = new MQLFactory();
			// The set is named after the cache key, so each sort, order and platform combination
			// owns a separate DB set.
			MQLStatement mQLStatementExpand = mqlFactory.expand().businessobject(mqlFactory.businessobject(mm)).relationship(relName).into(nameDelete).build();
			MQLCommand.executeBool(matrix.getContext(), mQLStatementExpand);
			pcs.lap("set-creation");
			
			// Sort the set in the DB on the selected attribute
			MQLStatement mqlStatementSort = mqlFactory.sort(nameDelete).select(mqlFactory.select().add(sort+MatrixUtil.attribute(optionSort))).build();
			MQLCommand.executeBool(matrix.getContext(), mqlStatementSort);
			pcs.lap("set-sorting");
			
			// Mark the set as hidden
			MQLStatement mqlStatementDestivate = mqlFactory.modify().set(nameDelete).hidden().build();
			MQLCommand.executeBool(matrix.getContext(), mqlStatementDestivate);
		}
		
		// Commits the timestamp update and the set rebuild before the rows are read.
		matrix.commit();
		
		MQLFactory mqlFactory = new MQLFactory();
		Integer nbJson = 0;
		SetUtils pagination = new SetUtils();
		int from = pagination.getStart(offset);
		List resultlist = null;
	
		// Without a search term, the total comes from counting the set, and only rows from..end
		// are fetched; for example offset 20, limit 10, count 25 fetches rows 20 to 24.
		if (searchQuery.isEmpty()) {
			nbJson = (int) MQLCommand.executeCount(matrix.getContext(),mqlFactory.evaluate().expression("count TRUE").on().criteria().set(nameDelete).build()).iterator().next();
			resultlist = PersonUtil.getUsers(matrix,relName, filter, nameDelete, from, pagination.getEnd(from, limit, nbJson));
		} else {
			// With a search term, up to offset+limit matching rows are fetched and the page is cut
			// locally, so "count" is the number of rows fetched, which is capped at offset+limit,
			// not the full match count.
			resultlist = PersonUtil.getUsers(matrix,relName, filter, nameDelete, offset + limit, searchQuery);
			nbJson = resultlist.size();
			resultlist = resultlist.subList(pagination.getStart(offset), pagination.getEnd(from, limit, nbJson));
		}
		
		jsonFinal.add("count", nbJson);
		dataJson.put("count", nbJson);
		pcs.lap("count-total");
		JsonArrayBuilder arrayJson = Json.createArrayBuilder();
		JsonObjectBuilder jsonBuilder;
		
		// Each row map becomes one JSON object, with values copied as strings except the two keys
		// handled below.
		for(Map<String, String> result : (List<Map>) resultlist) {
			jsonBuilder = Json.createObjectBuilder();
			
			for (Map.Entry<String, String> entry : result.entrySet()) {
				switch (entry.getKey()) {
				case "anonymised" :
					// "anonymised" is turned into a JSON boolean, true only for the text "true" in
					// any case.
					jsonBuilder.add(entry.getKey(), entry.getValue().equalsIgnoreCase("true"));
					break;
				case "deletedOn":
					// An empty "deletedOn" stays an empty string; otherwise the stored date is
					// parsed and rendered in the formatter's short form.
					jsonBuilder.add(entry.getKey(), entry.getValue().isEmpty() ? "" : dateFormatter.getShort(DateFormatUtil.parseGeneric(entry.getValue())));
					break;
				default:
					jsonBuilder.add(entry.getKey(), entry.getValue());
				}
			}
			arrayJson.add(jsonBuilder);
		}
		 jsonFinal.add("data", arrayJson.build());
		 pcs.lap("fetch-deleted").log();
	        
	    return dataJson;
	}
	
	/**
	 * Anonymises each login found by email on the platform and pushes the change to services,
	 * waiting for each push in turn. Returns true only if every login was found, allowed to push
	 * and pushed with SUCCESS; an empty collection returns true.
	 */
	public static boolean anonymize(Matrix matrix, String loginPlatform, Collection<String> logins) throws Exception {
		PCS pcs = new PCS("anonymize");
		boolean global = true;
		for(String login : logins) {
			Person person = PersonServices.fetchByEmailAndByPlatform(matrix, login, new ComputingEnvironment(loginPlatform));
			// A login with no matching person, or one for which PushUtil.canPush is false, makes
			// the overall result false but does not stop the loop.
			if (person != null){
				if (PushUtil.canPush(matrix, person.getName(), loginPlatform)) {
			    	person.anonymise();
			    	logger.trace("YGD1 JSON TEST userID : [{}]", login);
					PushData pushData = new PushData(loginPlatform);
			    	PushDataUser pushDataUser = new PushDataUser(matrix, person, loginPlatform);
			    	pushData.add(pushDataUser);
			    	pushDataUser.setAnonymized(1);
			    	try {
			    		// A failure while copying login, UID, email and names into the push
			    		// payload is logged, and the push still goes ahead.
			    		pushDataUser.setLoginAndUIDAndEmailAndFirstNameAndLastName(person);
			    	} catch (Exception e) {
			    		logger.error("Passport Error");
			    	}
			    	
			    	PushCallbackDataUser pushCallbackDataUser = new PushCallbackDataUser(person);
			    	pushCallbackDataUser.setAnonymized();
			    	PushCallbackData pcd = new PushCallbackData(loginPlatform);
			    	pcd.add(pushCallbackDataUser);
					
					UserPushRequestSender userPushRequestSender = new UserPushRequestSender(matrix, pushData, pcd, true);
			    	pcs.lap("prepare");
			    	logger.debug("Begin PUSH");
					// start followed at once by join runs the sender on its own thread but blocks
					// here until it ends, so getResult is read only after the push is complete.
					userPushRequestSender.start();
			    	userPushRequestSender.join();
			    	pcs.lap("push");
					logger.debug("Done PUSH");
					// Results are keyed by person name; a missing entry yields null, which is not
					// SUCCESS and so counts as a failure.
					UserPushRequestSender.RESULT res = userPushRequestSender.getResult().get(person.getName());
					if (res == UserPushRequestSender.RESULT.SUCCESS) 	{
						logger.debug("User {} has been pushed successfully to services", person.getName());
					} else {
						logger.error("Unable to push user {} to services ({})", person.getName(), res);
						global = false;
					}	    
					pcs.lap("set-anonymized").log();
				}else {
					global = false;
				}
			}
			else{
				global = false;
				logger.debug("User {} does not exist", login);
			}
		}
		return global;
	}
	   
	/**
	 * Marks the IsRemoved connection between the person and the platform as anonymised, inside a
	 * pushed context; nothing happens if the connection does not exist or is already anonymised.
	 */
	public static void setAnonimized(Matrix matrix, Person person, ComputingEnvironment platform) throws MQLException, FrameworkException {
		matrix.pushContext();
		IsRemoved isRemoved = new IsRemoved(person, platform);
		if(matrix.exists(isRemoved)) {
			matrix.fetch(isRemoved);
			if(!isRemoved.isAnonymized()) {
				isRemoved.setAnonymized(true);
				matrix.update(isRemoved);
			}
		}
		matrix.popContext();
	}
	
	/**
	 * For each login found on the platform, disconnects its IsRemoved connection when it is
	 * anonymised, then cleans its push data and clears the platform's last-updated-user time.
	 * Returns false when some existing IsRemoved connection was not anonymised; logins with no
	 * person, and exceptions, leave the flag unchanged, so an empty list returns true.
	 */
	public static boolean deleteAnonimized(Matrix matrix, List<String> logins, String loginPlatform) throws MQLException, MatrixException {
		ComputingEnvironment platform = new ComputingEnvironment(loginPlatform);
		boolean flag = true;
		for(String login : logins) {
			Person person = PersonServices.fetchByLoginAndByPlatform(matrix, login, platform);
			if (person != null){
			    logger.trace("trying to delete {}",person.getName());
				IsRemoved rel = new IsRemoved(person, platform);
				
				try {
					if(matrix.exists(rel)) {
						matrix.fetch(rel);
						logger.debug("Person {} is removed from {} and isAnonymyzed ? {}", login, platform.getName(), rel.isAnonymized());
						// A removed but not yet anonymised user keeps its connection and makes the
						// result false.
						if(rel.isAnonymized()) {
							logger.trace("disconnect rel {}",rel.getId());
							
							//remove the connection
							matrix.disconnect(rel);
						}else {
							flag = false;
						}
					}
				    // Push cleanup and the timestamp reset run for every found person, even one
				    // that had no IsRemoved connection.
				    PlatformServices.cleanUserPush(matrix, platform, person);
				    logger.trace("clean push");
				    // Setting the time to null makes the next getUserFromSet call stamp a fresh
				    // time, which is later than earlier cached times, so stale sets are rebuilt.
				    ComputingEnvironmentUtil.setLastUpdatedUser(matrix, platform, null);
				} catch (Exception e) {
					logger.error("delete failed for {} :", login, e);
				}
			}
		}
		if (flag){
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Builds the response for the inconsistency probe and stores a report JSON into the
	 * "BoProbeUsersInconsistencies" cache manager through fillAndUpdateBOUI. On a DB error it adds
	 * "message" and code 9 and aborts the transaction.
	 */
	public JsonObjectBuilder detectInconsistencies(Matrix matrix, boolean isRest, boolean multiQueryDetection) throws MatrixException {
		JsonObjectBuilder jsonInconsistenciesUsers = Json.createObjectBuilder(); 
		String textFinal = "";
		
		CacheManager cacheManagerUsersInconsistencies = FactoryRepository.getInstance().getCacheManagerRepository(matrix).getCacheManager("BoProbeUsersInconsistencies");
		
		jsonInconsistenciesUsers.add("name", "Probe Inconsistencies Users");
		JsonArrayBuilder dataArray = Json.createArrayBuilder();
		
		// The REST form carries code 0 and the array; the other form carries the textFinal string
		// under "data".
		if (isRest) {
			jsonInconsistenciesUsers.add("code", 0);
			jsonInconsistenciesUsers.add("data", dataArray);
			logger.debug("Value of jsonFinalInconsistenciesUsers : {}",jsonInconsistenciesUsers);
		} else  {
			logger.debug(" text final : {}", textFinal);
			jsonInconsistenciesUsers.add("data", textFinal);
		}
		
		try {
			fillAndUpdateBOUI(matrix, cacheManagerUsersInconsistencies, dataArray);
			return jsonInconsistenciesUsers;
		} catch (MQLException | MatrixException e) {
			logger.error("Error while the update of BO Probe User Inconsistencies : {}",e);
			jsonInconsistenciesUsers.add("message", "Error : Database Exception during the update of BO Probe User Inconsistencies.");
			jsonInconsistenciesUsers.add("code", 9);
			// Code 9 is added after code 0 on the REST path; a JsonObjectBuilder replaces the
			// value of a repeated name, so the response shows 9.
			matrix.abort();
			return jsonInconsistenciesUsers;
		}
	}

	/**
	 * Reports a group of persons that share one email address and adds to membersToDelete the Has
	 * Members connections of those without a last name. Persons with a last name count as
	 * "trigram" users and those without as "email" users. reportedUsers receives the name the
	 * report is filed under.
	 */
	public JsonObjectBuilder problemManyUsersOneAddress(Matrix matrix, ComputingEnvironment platform, Set<String> reportedUsers, String emailAddress, List<Person> persons, List<HasMembers> membersQuery, Set<HasMembers> membersToDelete) throws MatrixException, MQLException {
		String trigram = null;
		String existence = null;
		// set to 1 when a person without last name (known only by email) is found
		int withoutLastName = 0;
		Set<Boolean> iterationRoles = new HashSet<Boolean>();
		JsonObjectBuilder jsonUser = Json.createObjectBuilder();
		Set<String> duplicateRoles = new HashSet<String>();
		HashSet<UserRole> userRoles = new HashSet<UserRole>();
		Set<String> allRoles = new HashSet<String>();
		Set<String> namesWithoutLastName = new HashSet<String>();
		
		for (Person person : persons) {
			logger.debug(" name person : {}", person);
			// The first person with a last name supplies the report name; a second one switches
			// existence to "several existences".
			if (!person.getLastName().isEmpty()) {
				logger.debug("value of trigram : {}", trigram);
				if (trigram == null) {
					trigram = person.getName();
					existence = "existence";
				} else {
					existence = "several existences";
				}
			} else {
				// Persons without a last name are only recorded here; their connections are
				// selected for deletion after the loop.
				withoutLastName = 1;
				namesWithoutLastName.add(person.getName());
			}
			// allRoles builds up across persons, so a role is flagged as duplicate when a later
			// person holds a role value already seen.
			allRoles = inconsistenciesUsersRole(matrix, platform, person, iterationRoles, duplicateRoles, userRoles, allRoles);
		}
		hasMembersPendingToDelete(existence, namesWithoutLastName, membersQuery, membersToDelete);
		
		JsonObjectBuilder informations = Json.createObjectBuilder();
		// Role details appear only when at least one duplicate role was found.
		if (!iterationRoles.isEmpty()) {
			informations.add("inconsistenciesRoles", "yes");
			informations.add("rolesForThisEmailAddress", Util.dump(allRoles));
			logger.debug("duplicate User role : {}", duplicateRoles);
			if (!duplicateRoles.isEmpty()) {
				informations.add("duplicateUserRole", Util.dump(duplicateRoles));
			} else {
				informations.add("duplicateUserRole", "No");
			}
		}
		
		// Two or more persons with a last name and none without: the report is filed under the
		// email address.
		if (existence != null && existence.equals("several existences") && withoutLastName == 0) {
			jsonUser.add("nameUser", emailAddress);
			reportedUsers.add(emailAddress);
			informations.add("message", "Several users as trigram with this email address");
			jsonUser.add("informations", informations);
			return jsonUser;
		}
		// Only persons without a last name: the report is also filed under the email address.
		if (existence == null && withoutLastName != 0) {
			jsonUser.add("nameUser", emailAddress);
			reportedUsers.add(emailAddress);
			informations.add("message", "Several users as email with this email address");
			jsonUser.add("informations", informations);
			return jsonUser;
		}
		// Every other mix, for example one person with a last name plus some without, is filed
		// under that person's name.
		jsonUser.add("nameUser", trigram);
		reportedUsers.add(trigram);
		informations.add("message", "Several users with this email address");
		jsonUser.add("informations", informations);
		return jsonUser;
	}

	/**
	 * Adds the person's role values on the tenant to allRoles, and for roles already present
	 * records them in duplicateRoles and puts true into iterationRoles, which acts as a flag. It
	 * mutates and returns the same allRoles set.
	 */
	public Set<String> inconsistenciesUsersRole(Matrix matrix, ComputingEnvironment platform, Person person, Set<Boolean> iterationRoles, Set<String> duplicateRoles, Set<UserRole> userRoles, Set<String> allRoles) throws MatrixException, MQLException {
		Set<UserRole> uRuseRoles = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserRolesOnTenant(platform.getName(), person.getName(), null);
		
		logger.debug("set of user Role : {}", uRuseRoles);
		if (!uRuseRoles.isEmpty()) {
			// When allRoles is still empty, the roles are added without checks, so a repeated role
			// value within this first batch is not reported as a duplicate.
			if(allRoles.isEmpty()) {
				for(UserRole uUserRole2 : uRuseRoles) {
					logger.debug("user Role : {}", uUserRole2);
					allRoles.add(uUserRole2.getAttribute(uUserRole2.getAttrRole()));
				}
			}
			else {
				for(UserRole uUserRole3 : uRuseRoles) {
					logger.debug("user Role : {}", uUserRole3);
					if (allRoles.contains(uUserRole3.getAttribute(uUserRole3.getAttrRole()))) {
						duplicateRoles.add(uUserRole3.getAttribute(uUserRole3.getAttrRole()));
						iterationRoles.add(true);
					} else {
						allRoles.add(uUserRole3.getAttribute(uUserRole3.getAttrRole()));
					}
				}
			}
		}
		return allRoles;
	}

		/**
		 * Adds to membersToDelete every connection in membersQuery whose person name is in the
		 * given name set, then returns the same set; each name is checked against all connections.
		 */
		public Set<HasMembers> hasMembersPendingToDelete(String individualDeleteUserError, Set<String> listUSerPendingDelete, List<HasMembers> membersQuery, Set<HasMembers> membersToDelete) throws MatrixException, MQLException {
        	
			for(Iterator<String> itHasMembers = listUSerPendingDelete.iterator(); itHasMembers.hasNext();) {
				String userHasMember = itHasMembers.next();
            	logger.debug("name of person to delete : {}", userHasMember);

            	for(Iterator<HasMembers> itMemebersQuery = membersQuery.iterator(); itMemebersQuery.hasNext();) {
                	HasMembers mb = itMemebersQuery.next();
                	logger.debug("relation Has Members Pending : {}", mb);
                	
	        		if(mb.getPerson().getName().equals(userHasMember)) {
	        			membersToDelete.add(mb);
	                	logger.debug("set to relation to remove : {}", membersToDelete);
	                
	        		}
	        	}
				
			} 
			return membersToDelete;
		}


		/**
		 * Deletes the named cache-manager BO and reports the outcome in "code": 0 if it was absent
		 * or was deleted, 2 if the existence check failed, 3 if the fetch failed, 4 while a
		 * refresh is in progress, and 5 if the delete failed.
		 */
		public JsonObjectBuilder deleteBOUI(String boUIName, Matrix matrix) {
			JsonObjectBuilder jsonFinal = Json.createObjectBuilder();
			PCS pcs = new PCS("DELETE /{BOusersInconsistencies}");

			CacheManagerRepository cacheManagerRepository = FactoryRepository.getInstance().getCacheManagerRepository(matrix);
			CacheManager cacheManagerUsersInconsistencies = cacheManagerRepository.getCacheManager(boUIName);

	        try {
	        	if(!cacheManagerRepository.exists(cacheManagerUsersInconsistencies)) {
	        		logger.error("Unable to delete BO {} because it does not exist", boUIName);
	        		jsonFinal.add("message", "The BO does not exist.");					 					
	        		jsonFinal.add("code", 0);        

	        		return jsonFinal;
	        	}
	        } catch (MQLException e) {
	            logger.error("Error while check if BO exists : {}",e);
	            jsonFinal.add("message", "Error : Database Exception during the check of BOUI existence.");					 					
	            jsonFinal.add("code", 2);        

	            return jsonFinal;
		    }
        try {
        	cacheManagerRepository.fetch(cacheManagerUsersInconsistencies);
        } catch (MQLException e) {
	            logger.error("Error, the fetch of BO");
	            jsonFinal.add("message", "Error : the fetch of BO");					 					
	            jsonFinal.add("code", 3);        

	            return jsonFinal;
        }
        logger.debug("Value of cacheManager" + cacheManagerUsersInconsistencies.getValue().equals("Refresh in progress"));

        // The stored value "Refresh in progress", written by createBOUIInProgress, blocks deletion
        // until fillAndUpdateBOUI replaces it.
        if(cacheManagerUsersInconsistencies.getValue().equals("Refresh in progress")) {
	            logger.error("Error, the recuperation of BO is in progress");
	            jsonFinal.add("message", "Error : the recuperation of BO is in progress");					 					
	            jsonFinal.add("code", 4);        

	            return jsonFinal;
        }

			pcs.lap("exists");
 		        logger.debug("BO {} exists", cacheManagerUsersInconsistencies);

		    try {
				cacheManagerRepository.delete(cacheManagerUsersInconsistencies);
			} catch (MQLException | MatrixException e) {
	            logger.error("Error while delete of BO Probe User Inconsistencies : {}",e);
	            jsonFinal.add("message", "Error : Database Exception during the removal of BO Probe User Inconsistencies.");					 					
	            jsonFinal.add("code", 5);        

	            return jsonFinal;
			}
			pcs.lap("delete - BOUI");
 		        logger.debug("BOUI {} deleted", cacheManagerUsersInconsistencies);

		    jsonFinal.add("name", "Delete BO Users Inconsistencies");					 					
		    jsonFinal.add("code", 0);
		    jsonFinal.add("message", "The BO " + cacheManagerUsersInconsistencies.getName() + " has been deleted.");        

	        return jsonFinal;
		}

		/**
		 * Returns the stored inconsistency report as "message" with code 0, code 1 when the BO
		 * does not exist, 2 when the existence check fails, and 3 when the fetch fails; the BO
		 * name is fixed.
		 */
		public JsonObjectBuilder fetchBOUI(Matrix matrix) {
			JsonObjectBuilder jsonFinal = Json.createObjectBuilder();
			PCS pcs = new PCS("FETCH /fetchBOUI");

			CacheManagerRepository cacheManagerRepository = FactoryRepository.getInstance().getCacheManagerRepository(matrix);
			CacheManager cacheManagerUsersInconsistencies = cacheManagerRepository.getCacheManager("BoProbeUsersInconsistencies");

	        try {
	        	if(!cacheManagerRepository.exists(cacheManagerUsersInconsistencies)) {
	        		logger.error("Unable to fetch BO because it does not exist");
	        		jsonFinal.add("message", "Error : Unable to fetch BO, it does not exist.");					 					
	        		jsonFinal.add("code", 1);        
		            return jsonFinal;
	            }
	        } catch (MQLException e) {
	            logger.error("Error while check if BO exists : {}",e);
	            jsonFinal.add("message", "Error : Database Exception during the check of BOUI existence.");					 					
	            jsonFinal.add("code", 2);        
		        return jsonFinal;
		    }
        try {
        	cacheManagerRepository.fetch(cacheManagerUsersInconsistencies);
        } catch (MQLException e) {
	            logger.error("Error, the fetch of BO");
	            jsonFinal.add("message", "Error : the fetch of BO");					 					
	            jsonFinal.add("code", 3);        
	            return jsonFinal;
        }

			pcs.lap("fetch - BOUI");
 		        logger.debug("BOUI {} deleted", cacheManagerUsersInconsistencies);

		    jsonFinal.add("name", "Fetch BO Users Inconsistencies");					 					
		    jsonFinal.add("code", 0);

		    jsonFinal.add("message", cacheManagerUsersInconsistencies.getValue());        

	        return jsonFinal;
		}

		/**
		 * Creates the cache-manager BO with the in-progress marker and commits it in its own
		 * read/write transaction.
		 */
		public void createBOUIInProgress(Matrix matrix, CacheManager cacheManager) throws MatrixException, MQLException {
			CacheManagerRepository cacheManagerRepository = FactoryRepository.getInstance().getCacheManagerRepository(matrix);
			matrix.beginTransactionReadWrite();

			cacheManager.setKey("BoProbeUI");
			cacheManager.setValue("Refresh in progress");
		    logger.debug("BO UI in progress : {}", cacheManager.getValue());

	        cacheManagerRepository.create(cacheManager);
	        matrix.commit();
			

		}

		/**
		 * Serialises a report with code 0 and the given array into the cache manager's value and
		 * updates it. The method commits but opens no transaction, so the caller's transaction is
		 * the one that ends here.
		 */
		public void fillAndUpdateBOUI(Matrix matrix, CacheManager cacheManagerUsersInconsistencies, JsonArrayBuilder dataArray) throws MQLException, MatrixException {
			CacheManagerRepository cacheManagerRepository = FactoryRepository.getInstance().getCacheManagerRepository(matrix);

			JsonObjectBuilder jsonInconsistenciesUsers = Json.createObjectBuilder(); 
			jsonInconsistenciesUsers.add("name", "Probe Inconsistencies Users");
			jsonInconsistenciesUsers.add("code", 0);
			jsonInconsistenciesUsers.add("data", dataArray);
			
			String value = jsonInconsistenciesUsers.build().toString(); // a builder builds once: it is empty afterwards
	        logger.debug("Value BO probe Users Inconsistenciessss : {}", value);
			cacheManagerUsersInconsistencies.setValue(value);
		    logger.debug("Value of cacheManager : {}", cacheManagerUsersInconsistencies.getValue());

	        cacheManagerRepository.update(cacheManagerUsersInconsistencies);
	        matrix.commit();
		}

		
		/**
		 * Counts the tenant's members through the repository; listHasMembersByUser uses this count
		 * to choose the retrieval route.
		 */
		public int countOnTenant(String currentTenant, UserRepository userRepository){
			return userRepository.countOn(currentTenant);
		}
		
		/**
		 * Set-based retrieval: the repository builds a named set of the tenant's members filtered
		 * by search clause and parameters, counts it when filtered, sorts it, and reads one page.
		 * The page is returned in set order, and the set is then deleted on a separate thread.
		 */
		public Map<Person, HasMembers> retrieveMembersOnTenant(Matrix matrix, String currentTenant, String setInstanceName, boolean ascending, String tag, UserRepository userRepository, String term, int offset, int pageSize, int count, Map<String, String> parameterMap, String geoCode, boolean isSearchOnDb) throws MatrixException, IOException {
			// Missing filters default to empty strings, which the checks below treat as "not
			// filtered".
			String roles = parameterMap.getOrDefault("roles", "");
			String status = parameterMap.getOrDefault("status", "");
			String agreement = parameterMap.getOrDefault("agreement", "");
			String casual = parameterMap.getOrDefault("casual", "");
			String locations = parameterMap.getOrDefault("locations", "");

			PCS pcs = new PCS("User-retrieveMembersOnTenant");
			pcs.comment("tenant-"+currentTenant);
			pcs.comment("query-"+term);
			pcs.comment("offset-"+offset);
			pcs.comment("limit-"+pageSize);
			pcs.comment("casual-"+casual);

			userRepository.prepareMembersSetForTenant(currentTenant, setInstanceName, searchQueryClause(matrix, term, isSearchOnDb) , roles, status, agreement, casual, locations, geoCode);
			pcs.lap("prepare-members");
			
			// && binds tighter than ||, so casual counts as a filter only when it parses to a
			// value of 0 or more; a non-numeric casual throws NumberFormatException. The filtered
			// count is written back into parameterMap for the caller.
			if (!term.isEmpty() || !status.isEmpty() || !locations.isEmpty() || !agreement.isEmpty() || !roles.isEmpty()
					|| !casual.isEmpty() && Integer.parseInt(casual) >= 0) {
				parameterMap.put("count", String.valueOf(userRepository.countOn(currentTenant, setInstanceName)));
				pcs.lap("count-filtered-members");
			}

			// Sorting is skipped when the tag is "None", leaving the set in the order the
			// repository built it.
			if (!tag.equals("None")) {
				userRepository.sortSet(currentTenant, setInstanceName, ascending, tag);
				pcs.lap("sort-members");
			}
			
			// A LinkedHashMap keeps the page order; rows mapping to equal Person keys keep the
			// first one.
			Map<Person, HasMembers> result = userRepository.getUsersFromSet(currentTenant, setInstanceName, offset, pageSize, count, isSearchOnDb)
					.stream()
					.map(item -> {
						return personDTO(matrix, item);
					}).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (m1, m2) -> m1, LinkedHashMap::new));

			pcs.lap("get-members");

			// The set is deleted on a new thread, so this method returns without waiting; the page
			// has already been copied into result.
			new Thread(() -> userRepository.delSet(currentTenant, setInstanceName)).start();
			pcs.lap("delete-members").log();
			return result;
		}
		
		/**
		 * Query-based retrieval: rows come from a repository query ordered by the tag attribute,
		 * then email, then name, all in one direction, and are skipped locally by offset before
		 * being mapped.
		 */
		public Map<Person, HasMembers> retrieveMembersOnTenantV1BIS(Matrix matrix, UserRepository userRepository, Map<String, String> parameterMap, String tag, boolean ascending, String firstPerson, String lastPerson, String term, int offset, int limit, int total, String tenant, String geoCode, boolean isSearchOnDb) throws IOException, MatrixException { 		
			PCS pcs = new PCS("User-retrieveMembersOnTenantV1Bis");

			String calcAsc = ascending?"+":"-";

			List<String> orderBys = new ArrayList<>();
			orderBys.add(calcAsc+MatrixUtil.attribute(tag));
			orderBys.add(calcAsc+MatrixUtil.attribute("Email Address"));
			orderBys.add(calcAsc+"name");

			logger.debug("value of orderbys : {}", orderBys);

			List<Map<String, String>> queryResult  = userRepository.getPersonsWithRelHasMembers(parameterMap, searchQueryClause(matrix, term, isSearchOnDb), orderBys, firstPerson, lastPerson, offset, limit, total, tenant, geoCode, isSearchOnDb);
			pcs.lap("get-members-temp-query");
			logger.trace("list of persons size found  : {}", queryResult.size());
 			// Rows are skipped when the result is longer than the limit or an offset is set; for
 			// example 30 rows with offset 20 leaves 10. Nothing here trims the list down to the
 			// limit.
 			if ((limit > 0 && queryResult.size() > limit) || (offset > 0)) {
				queryResult = queryResult.stream().skip(offset).collect(Collectors.toList());
				
			}
			
			pcs.lap("page-members");
			logger.trace("list of persons size found after offset  : {}", queryResult.size());

			Map<Person, HasMembers> members = queryResult.stream()
					.map(item -> {
						return personDTO(matrix, item);
					}).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (m1, m2) -> m1, LinkedHashMap::new));
			logger.debug("Members size : {}", members.size());


			pcs.lap("map-members").log();

		     return members;
		}
		
		/**
		 * Translates a query result row into a DTO used in the front
		 * @param queryResult the selected values of one person and its Has Members rel
		 * @return an Entry with Person as the key and HasMembers as the value
		 */
		private Map.Entry<Person, HasMembers> personDTO(Matrix matrix, Map<String, String> queryResult) {
			Person person = BusinessObjectFactory.getInstance().getPerson(queryResult.get("id"));
			person.setFirstName(queryResult.get("First Name"));
			person.setLastName(queryResult.get("Last Name"));
			person.setEmailAddress(queryResult.get("Email Address"));
			person.setCountry(queryResult.get("Country"));
			person.setCity(queryResult.get("City"));
			person.setUID(queryResult.get("PersonUniqueID"));

			HasMembers rel = new HasMembers();
			// "User Casual" must be present and numeric, because Integer.parseInt throws
			// NumberFormatException on null or non-numeric text.
			rel.setCasual(Integer.parseInt(queryResult.get("User Casual")));
			rel.setVisibility(queryResult.get("CEnv User Visibility"));
			rel.setRole(queryResult.get("CEnv User Role"));
			rel.setUserState(queryResult.get("CEnv User State"));

			return new AbstractMap.SimpleEntry<>(person, rel);
		}
		
		/**
		 * Make a MQL query from a list of strings
		 * @param search a list of words spaced by white characters
		 * @return the query statement
		 */
		public String searchQueryClause(Matrix matrix, String search, boolean isSearchOnDb) {
			// An empty search gives an empty clause, which the repository receives as "no text
			// filter".
			if(search.isEmpty()) {
				return "";
			} else {
				Stream<String> tokens = null;
				// DB search puts a star on both sides of each token (starBis), while the other
				// mode puts it only at the end (star).
				if(isSearchOnDb) {
						tokens = tokenizeBis(search).get();
				} else {
						tokens = tokenize(search).get();
				}
				
				// Example, non-DB search "jo sm": tokens "jo*" and "sm*" each become "(field ~~
				// "jo*" or …)" over every expected field, and the two groups are joined with " and
				// ".
				return tokens
						.map(operand -> or(matrix, operand))
						.collect(Collectors.joining(" and "));
					}
		}
		
		/**
		 * Make a MQL query from a list of strings
		 * @param search a list of words spaced by white characters
		 * @return the query statement
		 */
		public String searchQueryClause(Matrix matrix, String search) {
			
			// Defaults to the trailing-star form.
			return searchQueryClause(matrix, search, false);
	}
		
		/**
		 * Make a MQL query from a list of strings
		 * @param search a list of words spaced by white characters
		 * @return the query statement
		 */
		public String searchQueryClauseForQueryConnection(String search) {
			// Same shape as searchQueryClause, but always uses trailing stars and the
			// connection-side "to." fields.
			if(search.isEmpty()) {
				return "";
			} else {
				return tokenize(search).get()
						.map(operand -> orForQueryConnection(operand))
						.collect(Collectors.joining(" and "));
			}
		}
	
		/**
		 * Wraps the OR of one match clause per expected field in parentheses, so the groups joined
		 * with " and " keep their precedence.
		 */
		private String or(Matrix matrix, String criteria) {
			return "(" + Stream.of(expectedFields(matrix))
					.map(key -> like(key, criteria))
					.collect(Collectors.joining(" or ")) + ")";
		}
		
		private String orForQueryConnection(String criteria) {
			return "(" + Stream.of(expectedFieldsForQueryConnection)
					.map(key -> like(key, criteria))
					.collect(Collectors.joining(" or ")) + ")";
		}
		
		/**
		 * Places the value inside double quotes, which is why star and starBis strip quotes and
		 * backslashes from tokens.
		 */
		private String like(String attribute, String value) {
			return attribute + " ~~ \"" + value + "\"";
		}
		
		/**
		 * Split a String in several tokens
		 * @param search
		 * @return tokenized String (star after each token)
		 */
		public Supplier<Stream<String>> tokenize(String search) {
			// Splits on runs of whitespace; a leading space gives an empty first token, which
			// becomes "*" alone. A Supplier is returned so a fresh stream can be built on each
			// get().
			return () -> Stream.of(search.split("\\s\\s*")).map(this::star);
		}
		
		private String star(String token) {
			// avoid duplication in case the token already contains '*'; quotes would end the MQL string literal
			return token.replace("*", "").replace("\"", "").replaceAll("\\\\","") + "*";
		}
		
		/**
		 * Same split as tokenize, but each token is wrapped in stars on both sides, for example
		 * "jo" becomes "*jo*".
		 */
		public Supplier<Stream<String>> tokenizeBis(String search) {
			return () -> Stream.of(search.split("\\s\\s*")).map(this::starBis);
		}
		
		private String starBis(String token) {
			// avoid duplication in case the token already contains '*'; quotes would end the MQL string literal
			return "*" + token.replace("*", "").replace("\"", "").replaceAll("\\\\","") + "*";
		}
		
		/**
		 * Chooses how to list the platform's members from its member count: below
		 * GET_USER_THRESHOLD the set-based route is used, otherwise the query-based route is used
		 * if the request is not filterable or the count is at most 200000. Any other case returns
		 * an empty map.
		 */
		public Map<Person, HasMembers> listHasMembersByUser(Matrix matrix, ComputingEnvironment platform, String setInstanceName, boolean ascending, String columnSort, UserRepository userRepository, String searchQuery, int fromIndex, int pageSize, Map<String, String> filters, boolean isFilterable, String firstPerson, String lastPerson, boolean isSearchOnDb) throws MatrixException, IOException {
			Map<Person, HasMembers> responseData = new HashMap<>();
			
			// the number of members decides between the set based and the query based retrieval
			int count = countOnTenant(platform.getName(), userRepository);
			
			// A filterable request fetches from index 0 with page size equal to the full count, so
			// the whole member list is returned instead of one page.
			if (count < ApplicationsConfig.GET_USER_THRESHOLD) {
				responseData = retrieveMembersOnTenant(matrix, platform.getName(), setInstanceName, ascending, columnSort, userRepository, searchQuery, isFilterable ? 0 : fromIndex, isFilterable ? count : pageSize, count, filters, platform.getGeo(), isSearchOnDb);
			} else if (!isFilterable || count <= 200000) {
				responseData = retrieveMembersOnTenantV1BIS(matrix, userRepository, filters, columnSort, ascending, firstPerson, lastPerson, searchQuery, isFilterable ? 0 : fromIndex, isFilterable ? count : pageSize, count, platform.getName(), platform.getGeo(), isSearchOnDb);

			}
			
			return responseData;
		}
		
}
