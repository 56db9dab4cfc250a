/*
 * Checks a platform name and a user against the database, resolving the user by email address when
 * no person has that name. It requires exactly one Has Members relation between the two, then runs
 * a Broadcast thread to completion and reports the resulting Push synchronization status. Every
 * result goes into one JSON builder. "name" is set before any check, and a numeric "code" is 0 on
 * success; any other value marks which check or database call stopped the run.
 */
package com.lanvebex.i3dx.supportservices.support;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsservices.broadcast.Broadcast;
import com.lanvebex.i3dx.supportservices.PersonUtilBis;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportBroadcast {
	/** Logger obtained from SLF4J .*/
	private static final Logger logger = LoggerFactory.getLogger (SupportBroadcast.class);

	public SupportBroadcast() {
		
	}
	
	/**
	 * Returns on the first failed check, so a response carries one "message" and "code" pair. Only
	 * the success path adds "user", "platform", "status", "date" and "userPending".
	 */
	public JsonObjectBuilder LaunchBroadcast(Matrix matrix, String pform, String user) 
			throws MatrixException, IOException{
		
		JsonObjectBuilder json = Json.createObjectBuilder();
		ComputingEnvironment computingEnv = new ComputingEnvironment (pform);
		// Built from the raw input before any validation. It is replaced at 93 when the input
		// turns out to be an email address.
		Person personTrigram = BusinessObjectFactory.getInstance().getPerson (user);
		Person personMail = null;
		json.add("name", "supportBroadcast");
		
		//c1
		if (pform.isEmpty() || user.isEmpty()) {
			json.add("message", "You should define platform and user field");
			json.add("code", 1);
			return json;
		}
		
		//c2
		if (pform.contains("*") || user.contains("*")) {
			json.add("message", "Fields can not contain specials characters");
			json.add("code", 1);
			return json;
		}
		
		//c3
		//existence of platform
		try {
			if (!matrix.exists(computingEnv)) {
				json.add("message", "The platform " + pform + " does not exist");
				json.add("code", 2);
				return json;
			}
		}catch(MQLException e) {
			logger.error("Error Recuperation of platform : {}", e);
			json.add("message", "Database exception while recuperation of platform");
			json.add("code", 11);
			return json;
		}
		
		//existence of user
		try {
			if (!matrix.exists(personTrigram)) {
				logger.debug("User does not exist as trigram");
				List<Person> personUserList = new ArrayList<>();
				try {
					personUserList.addAll(PersonUtil.fetchAllByEmail(matrix, user));
					// The email lookup must match exactly one person: two or more give code 3,
					// none give code 4. With one match, user is overwritten with that person's
					// name, so the Broadcast and the Push lookup below use the name rather than
					// the email.
					if (personUserList.size()>=2) {
						json.add("message", "Several users found for this entry");
						json.add("code", 3);
						return json;
					}else if(personUserList.isEmpty()) {
						json.add("message", "The user " + user + " does not exist");
						json.add("code", 4);
						return json;
					}else {
						user = personUserList.get(0).getName();
						personTrigram = BusinessObjectFactory.getInstance ().getPerson (user);
						logger.debug("name of user after transformation : {}", personTrigram.getName());
					}
				} catch (MQLException | MatrixException e) {
					logger.error("Matrix/MQL exception : {}", e);
					json.add("message", "Database exception while searching for user with email");
					json.add("code", 5);
					return json;
				}
			}
			
			//verif existence relation Has Members
			List<HasMembers> listHasMember = PersonUtilBis.HasMembersRelations(matrix, personTrigram, computingEnv);
			logger.debug("list of relation Has Members founded : {}", listHasMember);
			// Exactly one relation is accepted. For example, a user linked twice to the same
			// platform gets code 7, and an unlinked user gets code 6.
			if (listHasMember.isEmpty()) {
				json.add("message", "Any relation found beetween this user and this platform");
				json.add("code", 6);
				return json;
			}else if(listHasMember.size()>1) {
				json.add("message", "Many relations found for one specific user");
				json.add("code", 7);
				return json;
			}
			
			//creation object Person with the information recuperated previously
			matrix.fetch(personTrigram);
			//user without last name: the email address is returned as well
			if(personTrigram.getAttribute("Last Name").isEmpty()) {
				json.add("email", personTrigram.getEmailAddress());
			}
		}catch(MQLException e) {
			logger.error("Error Recuperation of platform : {}", e);
			json.add("message", "Database exception while recuperation of user");
			json.add("code", 8);
			return json;
		}
		
		try {
			//begin broadcast
			String storagePath = "/mnt/logSupport/broadcast";
			//create a repertoire where the files will be sotored, if not already existe
			File folder = new File(storagePath);
			// Creates the folder and any missing parent folders when absent. If it already exists,
			// the run simply continues.
			folder.mkdirs();
			
			// Each set holds a single entry, so the broadcast targets only this one platform and
			// this one resolved user.
			Set<String> set1= new HashSet<String>();
			Set<String> set2= new HashSet<String>();
			set1.add(pform);
			set2.add(user);
			//creation thread and launch
			try {
				Broadcast brodcast;
				try {
					brodcast = new Broadcast(set1, set2, folder.getCanonicalPath ());
				}catch (IOException e) {
					logger.error("Error creation Broadcast : {}", e);
					json.add("message", "The broadcast has not succeeded in establishing itself");
					json.add("code", 9);
					return json;
				}
				// join blocks until the broadcast thread ends, so the Push attributes read below
				// reflect that run. An interruption while waiting returns code 10.
				brodcast.start();
				brodcast.join();
			} catch (InterruptedException e) {
				logger.error("Error Task shutdown (thread) did not work : {}", e);
				json.add("message", "Task shutdown (thread) did not work");
				json.add("code", 10);
				return json;
			}
			
			//recuperation of information after launch broadcast
			Push push = new Push (user,pform);
			// The Push is keyed by the resolved user and the platform. The platform is also
			// fetched here so that its display name is available for the response.
			matrix.fetch (push);
			matrix.fetch(computingEnv);
			String status = push.getAttribute ("SynchroStatus");
			String date= push.getAttribute ("SynchroEnd");
			boolean userPending = PersonUtil.isPending(matrix, personTrigram, computingEnv);
			
			//construction json
			json.add("code", 0);
			json.add("user",user);
			json.add("platform",pform);
			json.add("platformDisplayName", computingEnv.getDisplayName());
			json.add("status", status);
			json.add("date", date);
			json.add("userPending", userPending);
			
			return json;
		}catch(MQLException e) {
			logger.error("Error Recuperation of platform : {}", e);
			json.add("message", "Database exception while recuperation of platform");
			json.add("code", 11);
			return json;
		}
	}
}
