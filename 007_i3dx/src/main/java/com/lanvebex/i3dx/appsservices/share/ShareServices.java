/*
 * Merges role change requests into a role set and turns a JSON share payload into License objects.
 * updateRoles starts from the original roles and applies the "add", "update" and "remove" sets in
 * that order. Through updateXCompany, it copies a cross-company role's licensed flag onto every
 * cross-company role already in the map. It returns a map whose keys identify roles by tenant and
 * trigram and whose values carry the current flags. parseShareRoles reads the "share" array and
 * passes each element to parseJsonUidLicensedRestricted, which splits the uid and can also read
 * licensed and restricted flags.
 */
package com.lanvebex.i3dx.appsservices.share;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;
import com.lanvebex.i3dx.appsservices.util.JsonServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareServices 
{

	private static final Logger LOGGER = LoggerFactory.getLogger(ShareServices.class);

	/**
	 * Identity is tenant plus trigram only: equals and hashCode ignore licensed and restricted, so
	 * a set or map holds at most one entry per tenant/trigram pair, whatever its flags.
	 */
	public static class RoleDTO
	{

		private String trigram;
		private String tenant;
		private boolean licensed;
		private boolean restricted;

		public String getTrigram() {
			return trigram;
		}

		public String getTenant() {
			return tenant;
		}

		public boolean getLicensed() {
			return licensed;
		}

		/**
		 * licensed is the only mutable field; updateXCompany uses this setter to change roles in
		 * place.
		 */
		public void setLicensed(boolean licensed) {
			this.licensed = licensed;
		}

		public boolean getRestricted() {
			return restricted;
		}

		public RoleDTO(String trigram, String tenant, boolean licensed, boolean restricted)
		{
			this.trigram = trigram;
			this.tenant = tenant;
			this.licensed = licensed;
			this.restricted = restricted;
		}

		/**
		 * Both flags default to true.
		 */
		public RoleDTO(String trigram, String tenant)
		{
			this (trigram, tenant, true, true);
		}

		/**
		 * Expects uid as "tenant:trigram", so "T1:ABC" gives tenant "T1" and trigram "ABC"; a uid
		 * with no colon makes split return one element and index 1 throws
		 * ArrayIndexOutOfBoundsException. "licensed" and "restricted" must be JSON booleans.
		 */
		public RoleDTO(JsonObject jsonObject)
		{
			this(jsonObject.getString("uid").split(":")[1], jsonObject.getString("uid").split(":")[0],
					jsonObject.getBoolean("licensed"), jsonObject.getBoolean("restricted"));
		}

		public boolean equals(Object o)
		{
			return (o instanceof RoleDTO && 
					this.getTrigram().equals(((RoleDTO)o).getTrigram()) && 
					this.getTenant().equals(((RoleDTO)o).getTenant()));
		}

		/**
		 * Uses the same two fields as equals, so equal DTOs always get equal hash codes.
		 */
		public int hashCode()
		{
			return this.getTrigram().hashCode() * this.getTenant().hashCode();
		}

		public JsonObject toJson()
		{
			// Writes the uid in the same "tenant:trigram" form the JSON constructor reads, so its
			// output can be parsed back into an equal RoleDTO.
			return JsonServices.jsonFactory.createObjectBuilder().add("uid",this.getTenant() + ":" + this.getTrigram()).add("licensed", this.getLicensed()).add("restricted", this.getRestricted()).build();
		};
	}

	/*
	 * This will run following logic: After(add) = (toBeAdd - original) | original After(update) = After(add) & content:Same; replace Same with 
	 * toBeUpdate After(delete) = After(update) (- after(delete) & content:from toBeDelete) If a role is cross-company, its licensed flag is applied to all cross-company roles
	 */
	public Map<RoleDTO, RoleDTO> updateRoles(Set<RoleDTO> originalRoles, Map<String, Set<RoleDTO>> roles)
	{
		// Each key maps to the DTO carrying its current flags; the roles map must hold "add",
		// "update" and "remove" entries, or get returns null and stream() throws.
		Map<RoleDTO, RoleDTO> targetRoles = new HashMap<RoleDTO, RoleDTO>();

		//Keeping the same object ref instead of copying the originals
		originalRoles.stream().forEach(object -> targetRoles.put(object, object));

		// Only roles absent from the originals are added; updateXCompany runs before the put so
		// the flag reaches cross-company roles already in the map, while the new role already
		// carries its own flag.
		roles.get("add").stream().filter(r -> !originalRoles.contains(r))
		.forEach(r -> {
			updateXCompany(targetRoles, r);
			targetRoles.put(r, r);
		});
		LOGGER.trace("After [ADD]: {}", targetRoles);

		// An updated role matches an existing key, so HashMap keeps the original key object and
		// replaces only the value; original (T1,ABC,licensed=false) updated with
		// (T1,ABC,licensed=true) maps the old key to the new DTO. Roles not among the originals
		// are ignored here, including those just added.
		roles.get("update").stream().filter(r -> originalRoles.contains(r))
		.forEach(r -> {
			updateXCompany(targetRoles, r);
			targetRoles.put (r, r);
		});
		LOGGER.trace("After [UPDATE]: {}", targetRoles);

		// Removal is also limited to original roles, so a role listed in both "add" and "remove"
		// in one call stays in the result.
		roles.get("remove").stream().filter(r -> originalRoles.contains(r))
		.forEach(r -> targetRoles.remove(r));
		LOGGER.trace("After [REMOVE]: {}", targetRoles);

		return targetRoles;
	}

	/**
	 * Does nothing unless UserRoleServices classes test's trigram as cross-company; values for
	 * original roles are the caller's own objects, so their licensed flag changes outside this
	 * method too.
	 */
	private void updateXCompany(Map<RoleDTO, RoleDTO> situation, RoleDTO test)
	{
		if (UserRoleServices.isCrossCompany(test.getTrigram()))
		{
			situation.entrySet().stream().filter(t -> UserRoleServices.isCrossCompany(t.getKey().getTrigram()))
			.forEach(e -> {
				e.getValue().setLicensed(test.getLicensed());
			});
		}
	}

	/**
	 * symRoles must be a JSON object or readObject throws; a payload with no "share" array yields
	 * an empty set.
	 */
	public static Set<License> parseShareRoles(String symRoles, boolean restrictedLicensedFlag) throws Exception {
		LOGGER.debug("Begin-Parsing share role");
		PCS pcs = new PCS("parsing-shareRole"); 
		Set<License> rolesToShare = new HashSet<License>();

		LOGGER.debug("============ sr : {}", symRoles);
		JsonReader jsonReader = Json.createReader(new StringReader(symRoles));
		JsonObject jsonObject = jsonReader.readObject();
		jsonReader.close();
		LOGGER.debug("============ obj : {}", jsonObject);
		JsonArray jsonArray = jsonObject.getJsonArray("share");

		LOGGER.debug("============ share : {}", jsonArray);

		// getJsonArray returns null for a missing key, which is the case skipped here; a "share"
		// value that is not an array throws ClassCastException.
		if ( jsonArray != null ) {

			for ( int i=0 ; i<jsonArray.size(); i++ ){
				JsonObject jsonObject1 = jsonArray.getJsonObject(i);
				/*
				 * JSON object that contains uid, restricted and licensed parameters
				 */
				License roleToShare = parseJsonUidLicensedRestricted(jsonObject1,restrictedLicensedFlag);

				LOGGER.debug("INSIDE PARSING METHODE: License in question: {}", roleToShare.getTrigram());

				rolesToShare.add(roleToShare);
			}
		}

		LOGGER.debug("Finish-Parsing share role");
		pcs.lap("Finish-parse-shareRole");

		return rolesToShare;
	}

	private static License parseJsonUidLicensedRestricted(JsonObject jsonObject,boolean restrictedLicensedFlag) throws Exception {
		LOGGER.debug("Begin-ParsingJson-UID-restricted-licensed");	
		PCS pcs = new PCS("ParsingJson-UID-restricted-licensed");	
		String uid="";
		String matrixRole = "";
		int matrixRoleID = 0;
		String trigram = "";
		uid = jsonObject.getString("uid");
		String regex=":";
		// Counts the colons in uid to decide which layout applies.
		int counter=0;
		int index = uid.indexOf(regex);
		while(index >= 0) {
			counter++;
			index = uid.indexOf(regex, index+1);
		}
		// "ABC:Role" gives trigram "ABC", matrixRole "Role", ID 0; "ABC:Role:12" gives ID 12, and
		// a non-numeric third part makes parseInt throw NumberFormatException. Any other colon
		// count leaves trigram and matrixRole empty and ID 0.
		switch (counter) { 
		case 1: 
			trigram = uid.substring(0,uid.indexOf(":") );
			matrixRole = uid.substring(uid.indexOf(":")+1);
			break;
		case 2:
			trigram = uid.substring(0,uid.indexOf(":") );
			matrixRole = uid.substring(uid.indexOf(":")+1,uid.indexOf(":", uid.indexOf(":")+1));
			String matrixRoleIDStr = uid.substring(uid.indexOf(":", uid.indexOf(":")+1)+1);	
			matrixRoleID = Integer.parseInt(matrixRoleIDStr);
			break;
		default: 			
		}

		License role = new License(matrixRole,trigram,matrixRoleID,true);

		// Flags are read only when restrictedLicensedFlag is true; otherwise the License keeps
		// whatever its constructor set.
		if (restrictedLicensedFlag)
		{
			JsonValue jV1 = jsonObject.get("licensed");
			JsonValue jV2 = jsonObject.get("restricted");

			if (jV1 != null)
			{
				// A string value gives true only for "true", ignoring case, so "yes" sets false; a
				// value that is neither string nor boolean makes getBoolean throw
				// ClassCastException.
				if (jV1.getValueType().equals(JsonValue.ValueType.STRING))
					role.setLicensed(new Boolean(jsonObject.getString("licensed")).booleanValue());
				else
					role.setLicensed(jsonObject.getBoolean("licensed"));
			}
			if (jV2 != null)
			{
				if (jV2.getValueType().equals(JsonValue.ValueType.STRING))
					role.setRestricted(new Boolean(jsonObject.getString("restricted")).booleanValue());
				else
					role.setRestricted(jsonObject.getBoolean("restricted"));
			}
		}

		pcs.lap("finish-json-parsing");
		LOGGER.debug("finish parsing json");
		return role;
	}
}
