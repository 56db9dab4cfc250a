/*
 * Answers a support request about one platform's synchronization lock, and lists failed tickets.
 * SynchronizationTicket accepts either an encrypted token or a platform name and resolves it to a
 * ComputingEnvironment. It then treats the existence of a Push object with the same name as the
 * lock. When the platform is locked, it gathers ticket data, the lock holder, the status and the
 * KO services through SynchroServices. Expected database failures come back as a numeric code in
 * the JSON builder rather than as an exception. RecoverAllTicketKo lists the KO tickets with a
 * count.
 */
package com.lanvebex.i3dx.supportservices.support;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.Ticket;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.FirstManagerServices;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.util.AESUtil;
import com.lanvebex.i3dx.supportservices.ServiceStatusByPlatform;
import com.lanvebex.i3dx.supportservices.TicketUtil2;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchroTicket {
	private final static Logger logger = LoggerFactory.getLogger(SynchroTicket.class);
	/**
	 * Key read from the pairs parsed out of the decrypted token to get the OTT value.
	 */
	private static final String TOKEN_OTT = "OTT";
	/**
	 * In this class it is used only in the debug log of the OTT branch.
	 */
	public static final String ATTR_NAME = "Environment Name";

	public SynchroTicket() {
		super();
	}

	/**
	 * Result codes: 0 is success, whether locked or not. 1 is empty or wildcard input, 2 an
	 * undecryptable token, 3 no OTT key, 4 no platform for the OTT, and 6 an unknown platform
	 * name. 5, 7, 8 and 9 are database errors during platform search, name check, display-name
	 * fetch and Push lookup. 10 and 11 are ticket-info and KO-service failures. Each failure adds
	 * message and code to the builder that already holds name, then returns at once. A null
	 * argument throws NullPointerException at isEmpty.
	 */
	public JsonObjectBuilder SynchronizationTicket(Matrix mx, String OttorPlatform) throws MatrixException {
		JsonObjectBuilder jsonoutput = Json.createObjectBuilder();
	    String OTTName = null;
		String InputPlatform;
		String InputPlatformDisplayName;
		jsonoutput.add("name", "serviceTicket");

		if (OttorPlatform.isEmpty()) {
			//Action when the field 3D platform or ott is none
			jsonoutput.add("message", "You should define ott value or platform name");
			jsonoutput.add("code", 1);
			return jsonoutput;

		}
		else if (OttorPlatform.contains("*")) {
			//Action when the field 3D platform or ott contains a wildcard
			jsonoutput.add("message", "Parameter should not contain *");
			jsonoutput.add("code", 1);
			return jsonoutput;

		}
		else if(OttorPlatform.length() >= 25)
		{
			Map<String, String> decodedAppParameters = null;

			try {

    			// 1) get encoded informations from input field OTT
				final AESUtil aesUtil = new AESUtil(FirstManagerServices.passPhrase());

				// Any exception here or in the parsing, whatever its type, is caught below and
				// becomes code 2.
				String decoded = aesUtil.decryptBase64URLEncoded(OttorPlatform);

				// The decrypted text is parsed with ',' and '=' as separators into a map, from
				// which only the OTT entry is read.
				decodedAppParameters = Util.parseTuples( decoded, ",", "=");
			}
			catch(Exception e)
			{
				logger.error("Impossible to decipher token {}",e);
				jsonoutput.add("message", "The global ott value is not correct");
				jsonoutput.add("code", 2);
				return jsonoutput;
			}

			// 2) get the ott value
			OTTName = decodedAppParameters.get(TOKEN_OTT);

			if(OTTName == null)
			{
				jsonoutput.add("message", "The ott value of service does not exist");
				jsonoutput.add("code", 3);
				return jsonoutput;
			}
			else
			{
				try {
					// recover ComputingEnvironment ojbect by OTT
					ComputingEnvironment LocalInputPlatform = ComputingEnvironmentUtil.fetchByOTT(mx, OTTName);

					// fetchByOTT returns null when no platform has this OTT: that ends with code 4.
					if(LocalInputPlatform != null && mx.exists(LocalInputPlatform)) {
						logger.debug("The ComputingEnvironment found is {}",LocalInputPlatform.getAttribute(ATTR_NAME ));

						// The platform's name, not the token or OTT, becomes InputPlatform, which
						// names the Push object looked up below.
						InputPlatform = LocalInputPlatform.getName();
						InputPlatformDisplayName = LocalInputPlatform.getDisplayName();

					} else {
						jsonoutput.add("message", "The platform does not exist with this ott value : " + OttorPlatform);
						jsonoutput.add("code", 4);
						return jsonoutput;
					}


				} catch (MQLException e) {
					logger.error("Error Recuperation of platform : {}",e);
					jsonoutput.add("message", "Database exception while the searching of the platform");
					jsonoutput.add("code", 5);
					return jsonoutput;
				}
			}

		} else {

			// Only the name is set on this object, so the fetch below is needed before the display
			// name can be read.
			ComputingEnvironment LocalInputPlatform = new ComputingEnvironment(OttorPlatform);

			//try to verify if the plateform exist
			try {
				if (!mx.exists(LocalInputPlatform)) {

					jsonoutput.add("message", "The platform " + OttorPlatform + " does not exist");
					jsonoutput.add("code", 6);
					return jsonoutput;
				}

			} catch (MQLException e) {
				logger.error("Error Recuperation of platform : {}",e);
				jsonoutput.add("message", "Database exception while the searching of the platform");
				jsonoutput.add("code", 7);
				return jsonoutput;
			}

			try {
				mx.fetch(LocalInputPlatform);
			} catch (MQLException e) {
				logger.error("Error Recuperation of platform display name : {}",e);
				jsonoutput.add("message", "Database exception while the searching display name of platform");
				jsonoutput.add("code", 8);
				return jsonoutput;
			}
			InputPlatform = OttorPlatform;
			InputPlatformDisplayName = LocalInputPlatform.getDisplayName();
		}
		// verify if he is already locked
		Push push = new Push(InputPlatform);

		// Both branches arrive here with InputPlatform and its display name set.
		try {
			// The unlocked answer carries code 0 with locked 0 and N/A placeholders, and has no
			// status or ticket keys.
			if (!mx.exists(push)) {
				// no push object exists so the platform is not locked
				// it sends a ok
				jsonoutput.add("code", 0);
				jsonoutput.add("platform", InputPlatform);
				jsonoutput.add("platformDisplayName", InputPlatformDisplayName );
				jsonoutput.add("locked", 0);
				jsonoutput.add("user", "N/A");
				jsonoutput.add("services", "N/A");
				return jsonoutput;

			}

			// The Push is loaded before its SynchroUser and SynchroStatus attributes are read and
			// before its KO services are derived.
			mx.fetch(push);

		} catch (MQLException e) {
			logger.error("MQL exception : {}", e);
			jsonoutput.add("message", "Database exception while the recuperation of push object");
			jsonoutput.add("code", 9);
			return jsonoutput;
		}
		// the push object exists so the platform is locked
		// so we will construct the json object
			JsonObjectBuilder TicketUpdateData  = null;
			try {
				// Ticket information is collected first, so a failure returns code 10 before any
				// lock data has been written.
				TicketUpdateData = SynchroServices.RecoveryTicketInfo(mx, InputPlatform);
			} catch (MQLException e) {
				logger.error("MQL exception : {}", e);
				jsonoutput.add("message", "Database exception while recovery of information about ticket consommation");
				jsonoutput.add("code", 10);
				return jsonoutput;
			}
			String SynchroUser = push.getAttribute("SynchroUser");
			SynchroServices SS = new SynchroServices();
			Set set_ServicesKo = SS.RecuperationSetKoServices(push);
			JsonArrayBuilder data = Json.createArrayBuilder();
			ServiceStatusByPlatform Ssbp = new ServiceStatusByPlatform();
			try {
				// The KO service set taken from the Push is resolved against the database into the
				// JSON array sent as services.
				data = SS.RecupInfoSetServiceKo(mx, set_ServicesKo, InputPlatform, Ssbp);
			} catch (MQLException e) {
				logger.error("MQL exception : {}", e);
				jsonoutput.add("message", "Database exception while fetching KO services");
				jsonoutput.add("code", 11);
				return jsonoutput;
			}
			// The locked answer adds status and ticket, and services is an array here instead of
			// the N/A string.
			jsonoutput.add("code", 0);
			jsonoutput.add("platform", InputPlatform);
			jsonoutput.add("platformDisplayName", InputPlatformDisplayName);
			jsonoutput.add("locked", 1);
			jsonoutput.add("user", SynchroUser);
			jsonoutput.add("status", push.getAttribute("SynchroStatus"));
			jsonoutput.add("services", data);
			jsonoutput.add("ticket", TicketUpdateData);
			return jsonoutput;

	}

	/**
	 * Throws RestException with Forbidden when the KO ticket set cannot be read. Otherwise it
	 * emits one entry per ticket, with the ticket's name as platform. count equals the number of
	 * entries, so an empty set gives count 0 and an empty data array.
	 */
	public JsonObjectBuilder RecoverAllTicketKo(final Matrix mx) throws RestException {

		JsonObjectBuilder jsonOutput = Json.createObjectBuilder();
		jsonOutput.add("name", "all ko ticket");
		int counter = 0;
		final TicketUtil2 TicketUtil = new TicketUtil2();
		Set<Ticket> KoTicket = null;
		try {
			KoTicket = TicketUtil.setKOTicket(mx);
		} catch (MQLException e1) {
			logger.error("Impossible to recover set of Ko Ticket");
			throw new RestException("Impossible to recover set of Ko Ticket",RestException.errorRest.Forbidden);
		}
		logger.debug("set of Ko ticket : {}",KoTicket);
		JsonArrayBuilder data = Json.createArrayBuilder();
		for(Ticket t : KoTicket) {
			logger.debug("Ko Ticket : {}",t);
			JsonObjectBuilder jo = Json.createObjectBuilder();
			jo.add("platform",t.getName());
			jo.add("message",t.getMessage());
			counter++;
			data.add(jo);
		}
		jsonOutput.add("count", counter);
		jsonOutput.add("data", data);
		return jsonOutput;
	}
}
