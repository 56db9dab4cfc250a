package com.lanvebex.i3dx.supportservices.support;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.Ticket;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.supportservices.PersonUtilBis;
import com.lanvebex.i3dx.supportservices.PushUtil;
import com.lanvebex.i3dx.supportservices.ServiceStatusByPlatform;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists failed synchronizations ("ko" pushes) either for one platform, for one user, or for one
 * platform/user pair.
 */
public class SynchroServices {
	
	/** Logger obtained from SLF4J .*/
	private static final Logger logger = LoggerFactory.getLogger (SynchroServices.class);
	
	public SynchroServices () {
		
	}
	
	/**
	 * Either field may be empty, but not both. An empty field becomes "*", meaning all platforms
	 * or all users. Errors are returned through JsonUtil with a nonzero "code". Success returns
	 * "code" 0 and a "data" array with one element per group of pushes.
	 */
	public JsonObjectBuilder SynchroUsers(Matrix matrix, String pform, String user) throws MatrixException {
		ServiceStatusByPlatform sp = new ServiceStatusByPlatform ();
		ComputingEnvironment computingEnv = new ComputingEnvironment (pform);
		Person personTrigram = BusinessObjectFactory.getInstance().getPerson (user);
		
		//map used for the json builder
		Map<String, Object> jsonMap = new HashMap<>();
		boolean hasUser = false;
		boolean hasPlatform = false;
		
		//c1
		//user and platform field are empty
		if(pform.isEmpty() && user.isEmpty()) {
			jsonMap.put("message", "You should define platform or user");
			jsonMap.put("code", 1);
			jsonMap.put("name", "synchroUsers");
			return JsonUtil.JsonSynchroUsers(jsonMap);
		}
		
		//c2
		//pform or user field contains *
		if(pform.contains("*") || user.contains("*")) {
			jsonMap.put("message", "Parameter should not contain *");
			jsonMap.put("code", 1);
			jsonMap.put("name", "synchroUsers");
			return JsonUtil.JsonSynchroUsers(jsonMap);
		}
		
		String name_pform ="";
		String name_user = "";
		
		//pform field selected
		if (!pform.isEmpty()) {
			hasPlatform = true;
			//verif existence of a platform
			try {
				if (!matrix.exists(computingEnv)) {
					jsonMap.put("message", "The platform " + pform + " does not exist");
					jsonMap.put("code", 2);
					jsonMap.put("name", "synchroUsers");
					return JsonUtil.JsonSynchroUsers(jsonMap);
				}
			} catch(MQLException | MatrixException e) {
				logger.error("Error Recuperation of platform : {}", e);
				jsonMap.put("message", "Database exception while recuperation of platform");
				jsonMap.put("code", 3);
				jsonMap.put("name", "synchroUsers");
				return JsonUtil.JsonSynchroUsers(jsonMap);
			}
			name_pform = pform;
		}else {
			//recuperation of all the platforms
			name_pform = "*";
		}
		
		//user field selected
		if (!user.isEmpty()) {
			hasUser = true;
			//verif existence of the user (trigram) into the tenant
			try {
				// A user that is not found by name is retried as an email address. The email must
				// resolve to exactly one person, and user is then replaced by that person's name.
				if(!matrix.exists(personTrigram)) {
					//verif existence if user is an email address
					logger.debug("Fetch by email after");
					List<Person> personUserList = new ArrayList<>();
					try {
						personUserList.addAll(PersonUtil.fetchAllByEmail(matrix, user));
						if(personUserList.size()>=2) {
							jsonMap.put("message", "Several users found for this entry");
							jsonMap.put("code", 4);
							logger.debug("number users found with email : {}", personUserList.size());
							return JsonUtil.JsonSynchroUsers(jsonMap);
						}else if(personUserList.isEmpty()) {
							jsonMap.put("message", "The user " + user + " does not exist");
							jsonMap.put("code", 5);
							jsonMap.put("name", "synchroUsers");
							return JsonUtil.JsonSynchroUsers(jsonMap);
						}else {
							user = personUserList.get(0).getName();
							personTrigram = BusinessObjectFactory.getInstance ().getPerson (user);
							logger.debug(" name of user found with email address : {}", user);
						}
					} catch (MatrixException | MQLException e) {
						logger.error("Matrix/MQL exception : {}", e);
						jsonMap.put("message", "Database exception while searching for user with email");
						jsonMap.put("code", 6);
						jsonMap.put("name", "synchroUsers");
						return JsonUtil.JsonSynchroUsers(jsonMap);
					}						
				}
			} catch (MQLException e) {
				logger.error("MQL exception : {}", e);
				jsonMap.put("message", "Database exception while searching existence of user");
				jsonMap.put("code", 7);
				jsonMap.put("name", "synchroUsers");
				return JsonUtil.JsonSynchroUsers(jsonMap);
			}
			name_user = user;
			
		}else {
			//recuperation of all the users
			name_user = "*";
		}
		
		// The relation is checked up front only when both fields are given. With a single field,
		// filtering happens later, push by push, in RecupHasMembersRelation.
		if (hasUser && hasPlatform) {
			//verif existence of the relation has Members
			List<HasMembers> listHasMembersWithAllinformation;
			try {
				listHasMembersWithAllinformation = PersonUtilBis.HasMembersRelations(matrix, personTrigram, computingEnv);
				logger.debug("listHasMembersWithAllinformation : {}", listHasMembersWithAllinformation);
			}catch(MQLException e){
				logger.error("MQL exception : {}", e);
				jsonMap.put("message", "Database exception while recuperation relation Has Members");
				jsonMap.put("code", 8);
				jsonMap.put("name", "synchroUsers");
				return JsonUtil.JsonSynchroUsers(jsonMap);
			}
			
			if(listHasMembersWithAllinformation.isEmpty()) {
				jsonMap.put("message", "The relation beetween this user and this platform does not exist");
				jsonMap.put("code", 9);
				jsonMap.put("name", "synchroUsers");
				return JsonUtil.JsonSynchroUsers(jsonMap);
			}
		}
		
		//at this moment the variables name_pform and name_user are initialized and strings
		logger.debug("Name of platform selected : {}", name_pform);
		logger.debug("Name of user selected : {}", name_user);	
		
		//return all the platforms for one specific users
		//return all the users for one specific platform
		//return the information for specific platform/user couple
		JsonObjectBuilder finalJsonObject = Json.createObjectBuilder();
		JsonArrayBuilder data = Json.createArrayBuilder();//the main array under data

		Map<String, Set<Push>> map_final = new HashMap<>();
		//recuperation and separation KO push
		//Case 1 : user & platform field
		//Case 2 : user field
		//Case 3 : platform field
		//see RecupAndOrganisePushKo for details
		try {
			// The map key depends on which fields are set. Pushes are keyed by SynchroPlatform
			// when a platform is given, and by SynchroUser otherwise.
			map_final = RecupAndOrganisePushKo(matrix, name_user, hasUser, name_pform, hasPlatform);
		}catch(MQLException e) {
			logger.error("MQL exception : {}", e);
			jsonMap.put("message", "Database exception while recuperation of failed status synchronization");
			jsonMap.put("code", 10);
			jsonMap.put("name", "synchroUsers");
			return JsonUtil.JsonSynchroUsers(jsonMap);
		}		
		logger.debug("list of ko Push found : {}", map_final);
		
		//if the founded kopush are not empty
		if(!map_final.isEmpty()) {
			//parcours map with code
			for (Map.Entry<String, Set<Push>> entry : map_final.entrySet()) {
				//system json and syteme json array
				JsonObjectBuilder jsonEachObject = Json.createObjectBuilder();
				JsonArrayBuilder USERSET = Json.createArrayBuilder();
				Set<Push> pushSet = entry.getValue();
				Set<Push> finalPushSet = new HashSet<>();

				try {
					// Only pushes backed by a Has Members relation are kept. A group with no such
					// push adds nothing to "data".
					finalPushSet = RecupHasMembersRelation(matrix, computingEnv , personTrigram, hasPlatform, pushSet);
				}catch(MQLException e) {
					logger.error("MQL exception : {}", e);
					jsonMap.put("message", "Database exception while recuperation of Has Members relation");
					jsonMap.put("code", 11);
					jsonMap.put("name", "synchroUsers");
					return JsonUtil.JsonSynchroUsers(jsonMap);
				}

				//parcours push data array
				if (!finalPushSet.isEmpty()) {

					for(Push push: finalPushSet) {
						logger.debug("Push : {}", push);
						JsonObjectBuilder userObject = Json.createObjectBuilder();
						Set<String> setInformationIncidence = new HashSet<>();
						setInformationIncidence = RecuperationSetKoServices(push);					
						//recuperation of json array of service fetch on the push
						JsonArrayBuilder services = Json.createArrayBuilder();

						try {
							services = RecupInfoSetServiceKo(matrix, setInformationIncidence, push.getPlatform(), sp);
						}catch(MQLException e) {
							logger.error("MQL exception : {}", e);
							jsonMap.put("message", "Database exception while recuperation information failed service");
							jsonMap.put("code", 12);
							jsonMap.put("name", "synchroUsers");
							return JsonUtil.JsonSynchroUsers(jsonMap);
						}

						userObject.add("services", services);

						//case where user field is empty (and name_user = "*"), so the user name on the push is different the user name on the final object
						//platform name on the final object is equal to pform field
						if(!hasUser) {
							String userByPush = push.getUser();
							logger.debug("userByPush : {}", userByPush);
							Person find = BusinessObjectFactory.getInstance ().getPerson(userByPush);
							try {								
								matrix.fetch(find);
							}catch(MQLException e) {
								logger.error("MQL exception : {}", e);
								jsonMap.put("message", "Database exception while recuperation of user information");
								jsonMap.put("code", 13);
								jsonMap.put("name", "synchroUsers");
								return JsonUtil.JsonSynchroUsers(jsonMap);
							}

							// A person with an empty last name is identified by email address
							// rather than by name.
							if(find.getAttribute("Last Name").isEmpty()) {
								//direct user case
								userObject.add("id", find.getEmailAddress());
							}else {
								userObject.add("id", userByPush);
							}

						}else {
							//case in which user field not empty (user relevant on final object)
							//user name on the final object is equal to the user field, and platform name on the final object is equal to the push platform
							String platformNameOfPush = push.getPlatform();
							userObject.add("id", platformNameOfPush);
							ComputingEnvironment computingEnv2 = new ComputingEnvironment (platformNameOfPush);
							try {
								logger.debug("Value of computingEnv2 : {}", computingEnv2);
								matrix.fetch(computingEnv2);
							}catch(MQLException e) {
								logger.error("MQL exception : {}", e);
								jsonMap.put("message", "Database exception while recuperation of platform information");
								jsonMap.put("code", 14);
								jsonMap.put("name", "synchroUsers");
								return JsonUtil.JsonSynchroUsers(jsonMap);
							}
							userObject.add("platformDisplayName", computingEnv2.getDisplayName());
						}
						
						USERSET.add(userObject);
					}
					
					// Reaching this branch with no user implies a platform was given, because both
					// fields empty was rejected earlier. So name_pform is the real platform name
					// here, never "*".
					if(!hasUser) {
						//case user field is equal to "*"
						logger.debug("Key of the map when user is not completed : {}", map_final.keySet());
						try {
							matrix.fetch(computingEnv);
						}catch(MQLException e) {
							logger.error("MQL exception : {}", e);
							jsonMap.put("message", "Database exception while recuperation of platform information");
							jsonMap.put("code", 15);
							jsonMap.put("name", "synchroUsers");
							return JsonUtil.JsonSynchroUsers(jsonMap);
						}
						jsonEachObject.add("platforms", name_pform);
						jsonEachObject.add("platformDisplayName", computingEnv.getDisplayName() );
						jsonEachObject.add("users", USERSET);
					}else {
						//default case
						logger.debug("Key of the map when user is completed : {}", map_final.keySet());
						try {
							matrix.fetch(personTrigram);
						}catch(MQLException e) {
							logger.error("MQL exception : {}", e);
							jsonMap.put("message", "Database exception while recuperation of user information");
							jsonMap.put("code", 16);
							jsonMap.put("name", "synchroUsers");
							return JsonUtil.JsonSynchroUsers(jsonMap);
						}
						//user completed on the user field
						if(personTrigram.getAttribute("Last Name").isEmpty()) {
							//direct user case
							jsonEachObject.add("users", personTrigram.getEmailAddress());
						}else {
							//default case
							jsonEachObject.add("users", name_user);
						}		
						// In user mode the roles swap: "users" holds the single user, and
						// "platforms" holds the array of entries.
						jsonEachObject.add("platforms", USERSET);
					}
					
					data.add(jsonEachObject);
				}
			}
		}
		finalJsonObject.add("code", 0);
		finalJsonObject.add("data", data);
		finalJsonObject.add("name", "synchroUsers");
		
		return finalJsonObject;
	}
	/**
	 * Collecteur of ko services of a push
	 * @param push  the push
	 * @return  the set of ko services
	 */
	public Set<String> RecuperationSetKoServices(Push push) throws MatrixException {
		//set ko for one single push
		Set<String> setServiceWithKoStatus = new HashSet<>();
		
		// SynchroServices is a multivalue attribute with one entry per service. Only entries
		// containing "=ko" are kept.
		Set<String> setKo = new HashSet<> (push.getAttributeMultivalue("SynchroServices"));
		logger.debug("set ko services : {}", setKo);
		
		for(String service : setKo) {
			if(ServiceKoOrNot(service)) {
				setServiceWithKoStatus.add(service);
			}
		}
		return setServiceWithKoStatus;
	}
	
	/**
	 * A missing ticket does not raise an error. It returns the status "Not Found" together with a
	 * fixed message.
	 */
	public static JsonObjectBuilder RecoveryTicketInfo(Matrix matrix,  String idTicket) throws MQLException {
		
		JsonObjectBuilder jsonOB = Json.createObjectBuilder();
		
		Ticket ticket = new Ticket(idTicket);
		
		if (matrix.exists(ticket)) {
			matrix.fetch(ticket);
			String messageTicket = ticket.getAttribute("Ticket Message");
			logger.debug("messageTicket : {}", messageTicket);
			String statusTicket = ticket.getAttribute("Ticket Status");
			logger.debug("statusTicket : {}", statusTicket);
			jsonOB.add("message", messageTicket);
			jsonOB.add("status", statusTicket);
		}else {
			jsonOB.add("message", "The ticket does not exist");
			jsonOB.add("status", "Not Found");
		}
		return jsonOB;
	}
	
	/**
	 * This is a plain substring test, so "=ko" counts wherever it appears in the entry.
	 */
	public boolean ServiceKoOrNot(String service) {
		//a ko service contains "=ko" between the name of the service and its message
		if (!service.contains("=ko")) {
			return false;
		}
		
		return true;
	}
	
	public Map<String, Set<Push>> RecupAndOrganisePushKo(Matrix matrix, String name_user, boolean hasUser, String name_pform, boolean hasPlatform) throws MQLException {
		PushUtil push = new PushUtil ();
		//all the ko push matching the user and platform names
		Set<Push> list = push.setPushKO(matrix, name_user, name_pform);
		logger.debug("list  Ko push object : {}", list);
		
		//ko pushes grouped by platform or by user
		Map<String, Set<Push>> map = new HashMap<>();
		
		//if complete field is platform or user & platform
		//Case 1 : user & platform field
		//Case 3 : platform field
		if((( hasPlatform && !(hasUser) ) || (hasPlatform && hasUser))) {
			logger.debug("The case 1 : platform or user&platform field");
			for(Push aPush: list) {
				String key = aPush.getAttribute("SynchroPlatform");
				if(map.containsKey(key)) {
					Set<Push> set = map.get(key);
					set.add(aPush);
				}else{
					Set<Push> set = new HashSet<>();
					map.put(key, set);
					set.add(aPush);
				}
			}
			
		}else {
			//Case 2 : user field
			logger.debug("The case 2 : user field");
			for(Push aPush: list) {
				//adding in the set
				String key = aPush.getAttribute("SynchroUser");
				if(map.containsKey(key)) {
					Set<Push> set = map.get(key);
					set.add(aPush);
				}else{
					Set<Push> set = new HashSet<>();
					map.put(key, set);
					set.add(aPush);
				}
			}
		}
		return map;
	}
	
	public JsonArrayBuilder RecupInfoSetServiceKo(Matrix matrix, Set<String> setKoSer, String platform, ServiceStatusByPlatform sp) throws MatrixException, MQLException {
		JsonArrayBuilder jsonServiceObjectArray = Json.createArrayBuilder();

		ServiceStatusByPlatform ssbp = new ServiceStatusByPlatform();
		
		//data (Json Array) --> Json systeme object
		for (String service: setKoSer) {
			JsonObjectBuilder jsonOB = Json.createObjectBuilder();
			
			// Entries from RecuperationSetKoServices always contain "=ko", so this index is never
			// -1. The first occurrence splits the entry. For example, "svcA=koTimeout" gives id
			// "svcA" and message "Timeout".
			int indexEquals = service.indexOf("=ko");
			//recuperation name of service 
			String nameService = service.substring(0, indexEquals);
			logger.debug("name service : {}", nameService);
			//recuperation of the message
			String messageService = service.substring(indexEquals + "=ko".length());
			logger.debug("error message service : {}", messageService);
			
			//fixed timing value
			String durationWithoutSecondeText;
			// Every service reports the same timing, "10", whatever its actual duration.
			durationWithoutSecondeText = "10";

			jsonOB.add("id", nameService);
			jsonOB.add("message", messageService);
			jsonOB.add("timing", durationWithoutSecondeText);
			
			// syncBlocking is looked up per platform and service name, using the platform of the
			// push, not the requested field.
			boolean syncBlocking = "2".equals(ssbp.getStatus(matrix, platform, nameService));
			
			jsonOB.add("syncBlocking", syncBlocking);
			jsonOB.add("status", "ko");
			
			//adding in the array
			jsonServiceObjectArray.add(jsonOB);
		}
		
		return jsonServiceObjectArray;
	}
	
	/**
	 * In platform mode, a push is kept when some member of the platform has the push's SynchroUser
	 * as name. Otherwise, a push is kept when one of the user's relations points to the push's
	 * SynchroPlatform. An empty relation list yields an empty set.
	 */
	public Set<Push> RecupHasMembersRelation(Matrix matrix, ComputingEnvironment computingEnv, Person personTrigram, boolean hasPlatform, Set<Push> setSortie) throws MatrixException, MQLException{
		
		//Case: 1) platform selected -> we fetch all the relations has Members of the platform
		// ----- 2) otherwise -> we fetch all the relations has Members of the user
		Set<Push> setFinal = new HashSet<Push>();
		
		//single relation object
		List<HasMembers> listHasMembers = new ArrayList<>();
		if (hasPlatform) {
			listHasMembers = ComputingEnvironmentUtil.getHasMembersRelations(matrix, computingEnv);
			logger.debug("list of HasMembers relation on this tenant : {}", listHasMembers);
			if(!listHasMembers.isEmpty()) {
				for(Push iter: setSortie) {
					for(HasMembers hasMembers: listHasMembers) {
						// The person name is compared with the attribute string exactly, including
						// case.
						if(hasMembers.getPerson().getName().equals(iter.getAttribute("SynchroUser"))) {
							logger.debug("Add this Push in the final set : {}", iter);
							setFinal.add(iter);
						}
					}
				}
			}
		}else {
			listHasMembers = PersonUtil.getHasMembersRelations(matrix, personTrigram);
			logger.debug("list 2 of HasMembers relation on this tenant : {}", listHasMembers);
			if(!listHasMembers.isEmpty()) {
				for(Push iter: setSortie) {
					for(HasMembers hasMembers: listHasMembers) {
						if(hasMembers.getComputingEnvironment().getName().equals(iter.getAttribute("SynchroPlatform"))) {
							logger.debug("Add this Push in the final set : {}", iter);
							setFinal.add(iter);
						}
					}
				}
			}
		}
		
		return setFinal;
	}
}
