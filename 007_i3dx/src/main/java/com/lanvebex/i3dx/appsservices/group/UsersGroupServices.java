/*
 * Manages user groups that live in an external users-group service, seen from one administered
 * tenant. It fetches group listings and member lists over HTTP, adding a proxy ticket when a
 * servlet request is supplied, and parses the JSON replies into GroupList, UserList or
 * comma-separated user names. Alongside, it keeps a local UsersGroup record whose role JSON lists
 * the granted licenses per tenant. grantRole and unGrantRole change that record inside a Matrix
 * transaction, commit it, and then hand the per-user license work to a background job started on a
 * cloned Matrix context. Where an admin check is made and fails, the open transaction is aborted
 * before throwing.
 */
package com.lanvebex.i3dx.appsservices.group;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.IsRemoved;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.UsersGroup;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.UsersGroupUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.ProxyTicketServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.GrantLicense;
import com.lanvebex.i3dx.appsservices.dto.GrantLicenseEnv;
import com.lanvebex.i3dx.appsservices.dto.Group;
import com.lanvebex.i3dx.appsservices.dto.GroupList;
import com.lanvebex.i3dx.appsservices.dto.PCSResponse;
import com.lanvebex.i3dx.appsservices.dto.ProcessList;
import com.lanvebex.i3dx.appsservices.dto.User;
import com.lanvebex.i3dx.appsservices.dto.UserList;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.roles.RoleServices;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.requester.core.HTTPRequester;
import com.lanvebex.i3dx.requester.core.HTTPResponseCallback;
import com.lanvebex.i3dx.requester.core.HTTPResponseHandlerReader;
import com.lanvebex.i3dx.requester.core.HTTPResponseWithBody;
import com.lanvebex.i3dx.requester.example.HTTPResponseObserver;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.stream.JsonGenerator;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Services to manage UsersGroup
 */
public class UsersGroupServices {

	private static final Logger logger = LoggerFactory.getLogger(UsersGroupServices.class);
	/**
	 * Appended to the tenant name to form the Service whose URL hosts the users-group REST calls
	 * made by getUsersGroupAPI and getUsersGroupJson.
	 */
	private static final String SERVICE_USERSGROUP_SUFFIX = "_UsersGroup";
	/**
	 * Appended to the tenant name to form the search Service that getGroupsForTenant queries when
	 * it lists all groups rather than only granted ones.
	 */
	private static final String SERVICE_3DSEARCH_SUFFIX = "_3DSEARCH";

	/**
	 * Parse json and convert to users list
	 * 
	 * @param matrix
	 * @param json
	 *            json data
	 * @return
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public static String parseJsonToMembers(Matrix matrix, String json) throws MatrixException, MQLException {
		// Walks groupMembers.member[].@id and builds a comma-separated list. An id starting with
		// "iam:" contributes its remainder in lowercase. An id starting with "uuid:" contributes
		// its remainder unchanged, but only when the feature repository reports user UID synchro
		// as activated. For example, members iam:Alpha and uuid:b7 with synchro off give "alpha".
		// The result is an empty string when groupMembers, totalItems or member is absent, or when
		// totalItems is not positive.
		logger.trace("parseJsonToMembers with: \n{}", json);

		// readObject fails with a JSON exception unless the text is a single JSON object. The
		// reader can be closed at once because the whole tree is already in memory.
		JsonReader jsonReader = Json.createReader(new StringReader(json));
		JsonObject jobjInput = jsonReader.readObject();
		jsonReader.close();

		StringBuilder sbUsers = new StringBuilder();

		JsonObject jobjGroupMembers = jobjInput.containsKey("groupMembers") ? jobjInput.getJsonObject("groupMembers")
				: null;
		// totalItems only gates the loop; its value is never compared with the length of the
		// member array.
		if (jobjGroupMembers != null && jobjGroupMembers.containsKey("totalItems")
				&& jobjGroupMembers.getInt("totalItems") > 0) {
			JsonArray jarrayMemberList = jobjGroupMembers.containsKey("member") ? jobjGroupMembers.getJsonArray("member")
					: null;
			if (jarrayMemberList != null) {
				for (JsonObject jobjMember : jarrayMemberList.getValuesAs(JsonObject.class)) {
					// Only members carrying an @id are read; the prefix of that id decides which
					// part of it is kept.
					if (jobjMember.containsKey("@id") && jobjMember.getString("@id") != null) {
						logger.debug(jobjMember.getString("@id"));
						if (jobjMember.getString("@id").startsWith("iam:")) { // "iam:" prefix --> 4 first chars

							sbUsers.append(jobjMember.getString("@id").substring(4).toLowerCase()).append(",");

						} else if (jobjMember.getString("@id").startsWith("uuid:")) {
							// Checked once per uuid member. When synchro is off, uuid members are
							// dropped just like ids with any other prefix.
							if (FactoryRepository.getInstance().getFeatureRepository(matrix)
									.isUserUIDSynchroActivated()) {
								sbUsers.append(jobjMember.getString("@id").substring(5)).append(",");
							}
						}
						// other member types are ignored
					}
				}

				// Strips the trailing comma: for "a,b," the last comma is at index 3, so setting
				// length 3 leaves "a,b". The greater-than-zero test leaves the builder untouched
				// when nothing was appended, since lastIndexOf then returns -1.
				if (sbUsers.lastIndexOf(",") > 0) {
					sbUsers.setLength(sbUsers.lastIndexOf(","));
				}
				logger.debug("user(s) of the group is/are {}", sbUsers);
			}
		}

		return sbUsers.toString();
	}

	/**
	 * Parse json to get the number of users inside the group
	 * 
	 * @param json
	 * @return users number
	 * @throws Exception
	 */
	public static int parseJsonToMembersCount(String json) throws Exception {
		// Returns groupMembers.totalItems when it is positive and a member array is present, and 0
		// otherwise. The array is never counted itself, so a paged reply holding 3 entries with
		// totalItems 40 yields 40.
		logger.trace("parseJsonToMembersCount with: \n{}", json);

		JsonReader jsonReader = Json.createReader(new StringReader(json));
		JsonObject jobjInput = jsonReader.readObject();
		jsonReader.close();

		int count = 0;
		JsonObject jobjGroupMembers = jobjInput.containsKey("groupMembers") ? jobjInput.getJsonObject("groupMembers")
				: null;
		if (jobjGroupMembers != null && jobjGroupMembers.containsKey("totalItems")
				&& jobjGroupMembers.getInt("totalItems") > 0) {
			JsonArray jarrayMemberList = jobjGroupMembers.containsKey("member") ? jobjGroupMembers.getJsonArray("member")
					: null;
			if (jarrayMemberList != null) {
				// The count comes from totalItems, not from the size of jarrayMemberList.
				count = jobjGroupMembers.getInt("totalItems");
			}
		}

		return count;
	}

	/**
	 * Parse json and convert to groups list
	 * 
	 * @param json
	 *            json data
	 * @return
	 * @throws RestException
	 */
	public static GroupList parseJsonToGroups(String json) throws RestException {

		// Parses a federated-search reply. When infos.nresults is positive, nhits becomes the
		// total count, and each result with an attributes array yields one Group built from its
		// ds6w:label, resourceid and dsaccess:groupMemberCount entries. When nresults is zero or
		// absent, a single source carrying an error object becomes a RestException; otherwise an
		// empty list is returned. A reply without infos also yields an empty list, whose count is
		// not set here.
		JsonReader jsonReader = Json.createReader(new StringReader(json));
		JsonObject jobjInput = jsonReader.readObject();
		jsonReader.close();

		GroupList groups = new GroupList();
		JsonObject jobjInfos = jobjInput.containsKey("infos") ? jobjInput.getJsonObject("infos") : null;

		if (jobjInfos != null) {
			if (jobjInfos.containsKey("nresults") && jobjInfos.getInt("nresults") > 0) {
				logger.debug("nresults = {}", jobjInfos.getInt("nresults"));

				// nhits is required once results are announced, since it supplies the total for
				// paging; a reply without it is reported as a search failure.
				if (!jobjInfos.containsKey("nhits")) {
					logger.error("Federated Search error -> nhits node does not exist");
					throw new RestException("Federated Search error", RestException.errorRest.Error);
				} else {
					// The count is the total number of hits, which can exceed the number of
					// results in this page.
					groups.setCount(jobjInfos.getInt("nhits"));
					logger.debug("nhits = {}", jobjInfos.getInt("nhits"));
				}

				JsonArray jarrayResults = jobjInput.containsKey("results") ? jobjInput.getJsonArray("results") : null;
				if (jarrayResults != null) {
					for (JsonObject jobjResults : jarrayResults.getValuesAs(JsonObject.class)) {
						JsonArray jArrayAttributes = jobjResults.containsKey("attributes")
								? jobjResults.getJsonArray("attributes")
								: null;
						if (jArrayAttributes != null) {
							Group group = new Group();
							// Attributes are matched by name and unknown names are ignored. A
							// Group is added even when none of the three names appears, so its
							// fields then keep their defaults.
							for (JsonObject jObjAttributes : jArrayAttributes.getValuesAs(JsonObject.class)) {
								if (jObjAttributes.containsKey("name")
										&& "ds6w:label".equals(jObjAttributes.getString("name"))) {

									group.setLabel(jObjAttributes.containsKey("value")
											? jObjAttributes.getString("value")
											: "");
									logger.debug("Group name = {}", group.getLabel());

								} else if (jObjAttributes.containsKey("name")
										&& "resourceid".equals(jObjAttributes.getString("name"))) {

									// A resourceid wrapped in angle brackets is unwrapped: "<g1>"
									// has length 4, so substring(1, 3) gives "g1". Other values
									// are stored as they are, and an absent value becomes an empty
									// uuid.
									if (jObjAttributes.containsKey("value") && jObjAttributes.getString("value") != null
											&& jObjAttributes.getString("value").startsWith("<")
											&& jObjAttributes.getString("value").endsWith(">")) {
										group.setUuid(jObjAttributes.getString("value").substring(1,
												jObjAttributes.getString("value").length() - 1));
									} else {
										group.setUuid(jObjAttributes.containsKey("value")
												? jObjAttributes.getString("value")
												: "");
									}
									logger.debug("Group uuid = {}", group.getUuid());

								} else if (jObjAttributes.containsKey("name")
										&& "dsaccess:groupMemberCount".equals(jObjAttributes.getString("name"))) {

									// The member count arrives as a string and is parsed here;
									// non-numeric text throws NumberFormatException out of this
									// method.
									group.setCountUsers(jObjAttributes.containsKey("value")
											? Integer.parseInt(jObjAttributes.getString("value"))
											: 0);
									logger.debug("Count user = {}", group.getCountUsers());
								}
							}

							groups.getData().add(group);
						}
					}
				}
			} else {

				// A reply is inspected for an error only when it has exactly one source. With zero
				// or several sources no error is raised, and the empty list is returned.
				JsonArray jarraySources = jobjInput.containsKey("sources") ? jobjInput.getJsonArray("sources") : null;
				if (jarraySources != null && jarraySources.size() == 1) {
					for (JsonObject jobjSources : jarraySources.getValuesAs(JsonObject.class)) {
						JsonObject jobjError = jobjSources.containsKey("error") ? jobjSources.getJsonObject("error")
								: null;
						if (jobjError != null && jobjError.containsKey("errorCode")
								&& jobjError.containsKey("errorMessage")) {
							logger.error("Federated Search error -> errorCode:{}, errorMessage:{}",
									jobjError.getString("errorCode"), jobjError.getString("errorMessage"));
							throw new RestException("Federated Search error", RestException.errorRest.Error);
						}
					}
				}
			}
		}

		return groups;
	}

	public static GroupList parseJsonToGroupsV2(String json) throws IOException {

		JsonReader jsonReader = Json.createReader(new StringReader(json));
		JsonObject jobjInput = jsonReader.readObject();
		jsonReader.close();

		GroupList groups = new GroupList();

		JsonArray jArrayMembers = jobjInput.containsKey("member") ? jobjInput.getJsonArray("member") : null;
		if (jArrayMembers != null) {

			for (JsonObject jObjMember : jArrayMembers.getValuesAs(JsonObject.class)) {
				Group group = new Group();
				if (jObjMember.containsKey("name") && jObjMember.containsKey("@id")) {
					group.setLabel(jObjMember.getString("name"));
					group.setUuid(jObjMember.getString("@id").substring(1, 42));
					if (jObjMember.containsKey("groupMembers")) {
						group.setCountUsers(jObjMember.getInt("groupMembers"));
					}
					groups.getData().add(group);
				}
			}

		}

		return groups;
	}

	/**
	 * Grant users group
	 * 
	 * @param matrix
	 * @param request
	 * @param tenant
	 *            name of tenant
	 * @param groupUuid
	 *            uuid of group to apply
	 * @return PCS response
	 * @throws Exception
	 */
	public static PCSResponse grantRole(Matrix matrix, HttpServletRequest request, String users, String tenant,
			String groupUuid, String groupName, String licenses, String appType, Locale locale) throws Exception {
		// Grants the licenses in the licenses JSON through the group record identified by tenant
		// and groupUuid. With users empty, it creates the record or merges the new licenses into
		// its role, commits, then grants every eligible member of the group in a background job.
		// With users holding one person name, the record must already exist and the person must be
		// a current member. That person is then granted synchronously, and the per-tenant grant
		// status is returned.
		PCS pcs = new PCS("UsersGroup-grantRole");
		matrix.beginTransactionReadWrite();

		NLSCatalog catalogMngt = new NLSCatalog("i3DXAppsMngt", locale);
		// The tenant must exist. existsAndFetch also loads it for the admin check, the
		// prerequisite lookup and switch-to-full later on.
		ComputingEnvironment ce = new ComputingEnvironment(tenant);
		if (!matrix.existsAndFetch(ce)) {
			matrix.abort();
			throw new RestException("argument tenant has wrong value", RestException.errorRest.BadRequest);
		}
		// The caller is fetched with a null field list, which is all the admin check is given to
		// work with.
		Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
		matrix.fetch(person, (List<String>) null);
		if (!PersonUtil.isAdmin(matrix, person, ce)) {
			matrix.abort();
			throw new RestException(RestException.errorRest.Forbidden);
		}

		// The record name is derived only from tenant and groupUuid, so the same pair always maps
		// to the same UsersGroup. unGrantRole builds the name the same way, and the two must stay
		// in step.
		UsersGroup usersGroup = new UsersGroup(tenant + "-" + HashUtil.sha1(tenant + "-" + groupUuid));
		boolean usersGroupExist = false;
		if (matrix.existsAndFetch(usersGroup)) {
			usersGroupExist = true;
		}

		// Granting a single user needs an existing record, because that user is granted the role
		// stored on it.
		if (!usersGroupExist && !users.isEmpty()) {
			logger.error("Argument users has wrong value");
			matrix.abort();
			throw new RestException("argument users has wrong value", RestException.errorRest.BadRequest);
		}

		// Parses the requested licenses into a map keyed by tenant, each key holding a set of
		// License objects. The stored role is parsed into the same shape below so the two can be
		// compared key by key.
		Map<String, Set<License>> mapLicenses = LicenseUtil.parseLicensesJson(matrix, licenses);

		// test argument users

		Person userGroupGranted = BusinessObjectFactory.getInstance().getPerson(users);
		List<String> fields = new ArrayList<String>();
		fields.add("Email Address");
		fields.add("First Name");
		fields.add("Last Name");
		fields.add("PersonUniqueID");

		if (users.isEmpty()) {

			// Creating or updating a group without any license is rejected, but unlike the other
			// early exits this throw leaves the transaction open.
			if (mapLicenses.isEmpty()) {
				logger.error("Argument licenses has wrong value");
				throw new RestException("argument licenses has wrong value", RestException.errorRest.BadRequest);
			}

			// Merges into the existing role. For tenants already in the stored role, only licenses
			// not yet present are added; for tenants it lacks, every requested license is added.
			// Each addition is a fragment {"id":"tenant:trigram"}, so tenant T1 with trigram ABC
			// adds {"id":"T1:ABC"}.
			if (usersGroupExist) {
				// Update existing group
				Map<String, Set<License>> mapNewLicenses = LicenseUtil.parseLicensesJson(matrix, usersGroup.getRole());

				// check already granted licenses
				for (Map.Entry<String, Set<License>> existingRoles : mapNewLicenses.entrySet()) {
					// Only tenants present in both maps are compared here, and contains relies on
					// License equality.
					if (mapLicenses.containsKey(existingRoles.getKey())) {
						for (License lic : mapLicenses.get(existingRoles.getKey())) {
							if (!existingRoles.getValue().contains(lic)) {
								usersGroup.addRole("{\"id\":\"" + existingRoles.getKey() + ":" + lic.getTrigram()
										+ "\"}");
							}
						}
					}
				}

				// check if tenant add in granted role
				for (Map.Entry<String, Set<License>> parseLicense : mapLicenses.entrySet()) {
					// A tenant the stored role does not mention receives all of its requested
					// licenses.
					if (!mapNewLicenses.containsKey(parseLicense.getKey())) {
						for (License lic : parseLicense.getValue()) {
							usersGroup.addRole("{\"id\":\"" + parseLicense.getKey() + ":" + lic.getTrigram() + "\"}");
						}
					}
				}

			} else {
				// The transaction in which no record was found is aborted. A fresh read-write
				// transaction is then opened after the new record is filled in.
				matrix.abort();
				// create new group
				usersGroup.setComputingEnvironment(tenant);
				usersGroup.setUuid(groupUuid);

				// A new record stores the licenses JSON exactly as received as its role.
				usersGroup.setRole(licenses);
				matrix.beginTransactionReadWrite();
			}
			// Runs for both the merge and the new-record branch, so create is also called on an
			// existing record after its roles were merged. The commit then ends the read-write
			// transaction.
			matrix.create(usersGroup);
			matrix.commit();

			pcs.lap("create-group");

			// no user to grant only group creation
		} else if (!matrix.existsAndFetch(userGroupGranted, fields)) {
			// Reached only when users is non-empty and that person could not be fetched with the
			// four fields above; the request is rejected.
			logger.error("User {} does not exist", users);
			matrix.abort();
			throw new RestException("User " + users + " does not exist", RestException.errorRest.BadRequest);
		}

		// grant group roles to users
		String actualUsers = getUsersGroupMembers(matrix, request, tenant, groupUuid);
		pcs.lap("check-members");

		// actualUsers is the comma-separated member list from getUsersGroupMembers, which opens
		// and aborts its own read-only transaction. A named user cannot be granted through a group
		// the service reports as having no members.
		if (!users.isEmpty() && actualUsers.isEmpty()) {
			logger.error("There is no user in {} group however users attribute is not empty", groupUuid);
			throw new RestException("users attribute would be empty", RestException.errorRest.BadRequest);
		}

		PackagingServices packServices = new PackagingServices();
		// isAllCustom is computed from the requested licenses and the tenant's prerequisite
		// products. When it is true, the named user is not switched to full, and group members are
		// not filtered by casual status.
		boolean isAllCustom = ProductUtil.isAllCustom(LicenseUtil.getParseLicenses(matrix, mapLicenses),
				packServices.prerequisite(matrix, ce));

		logger.debug("isAllCustom = {}", isAllCustom);
		String messageCode = "";

		if (!users.isEmpty()) { // only one user
			// The named user must appear in the member list. The comparison is an exact string
			// match, and iam member ids were lowercased by parseJsonToMembers.
			if (Util.csvToSet(actualUsers).contains(users)) {

				if (!isAllCustom) {
					try {
						logger.debug("SwitchToFull for user {}", users);
						// A zero result from switchToFull selects the success note appended to the
						// final message. Any exception from it becomes a RestException naming the
						// user.
						if (PlatformServices.switchToFull(matrix, ce, userGroupGranted) == 0) {
							messageCode = "group.switch.to.full.success";
						}

					} catch (Exception e) {
						logger.error("SwitchToFull error for user {}", users);
						throw new RestException("Switch to full error for user " + users,
								RestException.errorRest.Error);
					}
				} else {
					messageCode = "group.process.grant.custom.success";
				}

				logger.debug("User to grant is {}", users);
				// Grants the whole stored group role, not only the requested licenses, to this one
				// user, tagged with the group uuid.
				GrantLicense gl = LicensesServices.grantLicenses(matrix, Arrays.asList(userGroupGranted),
						usersGroup.getRole(), ce.getName(), usersGroup.getUuid(), locale);

				logger.debug("Result for user : message => {} -> code {}", gl.getMessage(), gl.getCode());
				gl.getStatus()
						.stream()
						.forEach(
								e -> logger.debug("Tenant {} - User {} : {}", e.getId(),
										e.getUsers().get(0).getId(), e.getUsers().get(0)));

				// Code 1 is turned into 0 when the granted trigrams, united across all tenants,
				// cover every requested trigram. For example, requested {ABC, DEF} against granted
				// {ABC, DEF, IFW} succeeds. The singular message is used only when exactly one
				// trigram was granted.
				if (gl.getCode() == 1) {
					Set<String> roles = gl.getStatus().stream()
							.map(e -> e.getUsers().get(0).getOk()).flatMap(Collection::stream)
							.collect(Collectors.toSet());
					if (!roles.isEmpty()) {
						Set<String> licensesTrigram = mapLicenses.values().stream().flatMap(Set::stream).map(l -> l.getTrigram())
								.collect(Collectors.toSet());
						if (roles.containsAll(licensesTrigram)) {
							logger.debug("All licenses to be granted have been assigned -> code = 0");
							gl.setCode(0);
							if (roles.size() == 1) {
								gl.setMessage(catalogMngt.getMessage("user.process.grant.success.singular"));
							} else {
								gl.setMessage(catalogMngt.getMessage("user.process.grant.success.plural"));
							}
						}
					}
				}

				// The switch-to-full or custom note is appended to whatever message the grant
				// produced.
				if (!messageCode.isEmpty()) {
					gl.setMessage(gl.getMessage().concat(catalogMngt.getMessage(messageCode)));
				}

				return new PCSResponse(pcs, gl);

			} else {
				// The person exists but is not in the group's member list, so the single-user
				// grant is refused.
				logger.error("User {} does not exist in {} group", users, groupName);
				throw new RestException("User " + users + " does not exist in " + groupName + " group",
						RestException.errorRest.BadRequest);
			}
		} else { // grant all users of the group

			logger.debug("Grant User(s) {} to group {} with licenses {}", actualUsers, groupUuid, licenses);
			GrantLicense gl = new GrantLicense();
			// Records whether any member was skipped as casual. That turns the response code into
			// 2 and appends .warn to the message key.
			boolean isCasual = false;
			if (!actualUsers.isEmpty()) {
				List<Person> userProceed = new ArrayList<Person>();

				// Custom-only licenses: all members are fetched in one call with the four listed
				// attributes, and none is filtered out.
				if (isAllCustom) {
					// No Casual User for custom app environment
					Set<String> selectSet = new HashSet<String>();
					selectSet.add("PersonUniqueID");
					selectSet.add("Email Address");
					selectSet.add("First Name");
					selectSet.add("Last Name");
					userProceed = PersonUtil.fetchUsers(matrix, actualUsers, selectSet);

				} else {
					List<Person> nonCasualUsers = new ArrayList<Person>();

					// A member is kept only if the person exists, has a Has Members relation to
					// the tenant, and has User Casual equal to 0. Missing persons or relations are
					// logged and skipped without failing the request.
					for (String user : Util.csvToList(actualUsers)) {
						// Reuses the variable that held the caller, which is no longer needed
						// after the admin check.
						person = BusinessObjectFactory.getInstance().getPerson(user);
						if (matrix.existsAndFetch(person)) {
							HasMembers hasMembers = new HasMembers(person, ce);
							if (matrix.exists(hasMembers)) {
								List<String> fieldsHasMember = new ArrayList<String>();
								fieldsHasMember.add("User Casual");
								matrix.fetchHasMembersAttributes(hasMembers, fieldsHasMember);
								if (hasMembers.getCasual() == 0) { // dont grant casual users
									nonCasualUsers.add(person);
								} else {
									isCasual = true;
									logger.debug("User {} is a casual user -> don't grant roles", user);
								}
							} else {
								logger.error("relation Has Members does not exist beetween {} and {}", user,
										ce.getName());
							}
						} else {
							logger.error("User {} does not exist", user);
						}
					}
					userProceed.addAll(nonCasualUsers);
				}
				pcs.lap("users");

				// Granting runs in a GrantRoleUsersGroupJob on a Matrix built from a cloned
				// context, so this method returns before the grants finish. The response therefore
				// carries no per-user outcome, and the job receives the record as it stood after
				// the merge or creation.
				if (!userProceed.isEmpty()) {
					GrantRoleUsersGroupJob grantRoleUsersGroupJob = new GrantRoleUsersGroupJob(new Matrix(
							matrix.cloneContext()), usersGroup, ce, userProceed, locale);
					grantRoleUsersGroupJob.start();
				}
				// appType "apps" selects the custom-app message keys; any other value, including
				// null, uses the generic ones.
				if ("apps".equals(appType)) {
					messageCode = "group.process.grant.custom.success";
				} else {
					messageCode = "group.process.grant.success";
				}
				if (isCasual) {
					messageCode = messageCode.concat(".warn");
				}

			} else {
				if ("apps".equals(appType)) {
					messageCode = "group.process.grant.no.user.custom.success";
				} else {
					messageCode = "group.process.grant.no.user.success";
				}
			}

			// The group name fills the message placeholder. For example, a skipped casual member
			// gives key group.process.grant.success.warn with code 2.
			gl.setCode(isCasual ? 2 : 0);
			gl.setMessage(catalogMngt.getMessage(messageCode, new Object[] { groupName }));
			logger.trace("nls tag is {} for message", messageCode);

			return new PCSResponse(pcs, gl);

		}

	}

	/**
	 * List the tenant's group with idp unmapped(unlinked group id)
	 * 
	 * @param matrix,
	 *            request, tenant name, role
	 * @return PCS response
	 * @throws Exception
	 */
	public static PCSResponse getGroupsForTenant(Matrix matrix, HttpServletRequest request, String tenant, String role,
			boolean granted, String nameFilter, String count, String start, String orderBy) throws Exception {

		// Lists groups for the tenant in one of two ways. With granted true, it takes only groups
		// whose local record holds role and fetches them by uuid from the users-group service.
		// Otherwise it searches all groups with the search service and flags the granted ones. In
		// both branches, each granted group also gets the number of its members holding role in
		// the tenant, plus the linked environment when the tenant is a platform.
		PCS pcs = new PCS("get-groups-services");
		matrix.beginTransactionReadOnly();

		Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
		// The caller must exist as a person, otherwise the request is a BadRequest rather than
		// Forbidden.
		if (!matrix.exists(person)) {
			matrix.abort();
			throw new RestException(RestException.errorRest.BadRequest);
		}

		matrix.fetch(person, (List<String>) null);

		ComputingEnvironment ce = new ComputingEnvironment(tenant);

		if (!matrix.exists(ce)) {
			matrix.abort();
			throw new RestException(RestException.errorRest.BadRequest);
		}

		if (!PersonUtil.isAdmin(matrix, person, ce)) {
			matrix.abort();
			throw new RestException(RestException.errorRest.Forbidden);
		}

		Locale locale = request.getLocale();

		if (granted) {
			List<UsersGroup> ulGrantedUsersGroup = UsersGroupUtil.getUsersGroupForRole(matrix, tenant, role);

			// The read-only transaction ends here, before the remote lookup of the granted groups.
			matrix.abort();
			pcs.lap("get-usersgroup-for-role");

			GroupList groupList = new GroupList();
			// With no granted record, the result is an empty list with count 0 and no remote call.
			// getUsersGroupJson would reject an empty uuid set.
			if (ulGrantedUsersGroup.isEmpty()) {
				logger.debug("There is no granted group");
				groupList.setCount(0);
				groupList.getData();
			} else {
				groupList = getUsersGroupForTenant(
						matrix,
						request,
						tenant,
						ulGrantedUsersGroup.stream().map(gr -> gr.getUuid()).collect(Collectors.toSet()),
						nameFilter,
						count,
						start,
						orderBy);
				pcs.lap("get-usersgroup-for-tenant");

				// Environment Type and Linked Environment are fetched so that a platform tenant
				// also counts grants held through its linked environment, for example over tenants
				// {T1, L1}.
				List<String> sel = new ArrayList<>();
				sel.add("Environment Type");
				sel.add("Linked Environment");
				matrix.fetch(ce, sel);
				Set<String> tenants = new HashSet<>();
				tenants.add(ce.getName());
				if (ce.isPlatform() && !ce.getLinkedEnvironment().isEmpty()) {
					tenants.add(ce.getLinkedEnvironment());
				}

				for (Group group : groupList.getData()) {
					group.setGranted(true);
					group.setGrantedUsers(FactoryRepository.getInstance().getUserRoleRepository(matrix)
							.getGrantedGroupMembersCount(group.getUuid(), role, tenants));
				}
			}

			pcs.lap("granted-end").log();

			return new PCSResponse(pcs, groupList);
		} else {
			Service service = new Service(tenant + SERVICE_3DSEARCH_SUFFIX);
			if (!matrix.exists(service)) {
				matrix.abort();
				logger.debug("Service {} does not exist", service.getName());
				throw new RestException("Service " + service.getName() + " does not exist",
						RestException.errorRest.Error);
			}

			NLSCatalog catalogMngt = new NLSCatalog("i3DXAppsMngt", locale);

			List<String> fields = new ArrayList<String>();
			fields.add("Service URL");
			matrix.fetch(service, fields);
			matrix.abort();

			logger.debug("Service URL is {}", service.getUrl());
			pcs.lap("fetch-search-service");

			// The request goes to /federated/search on the service URL. A proxy ticket for that
			// URL is added only when a servlet request is present, and a null ticket ends with the
			// catalog's service-failed message.
			URIBuilder uriBuilder = new URIBuilder(service.getUrl()).setPath("/federated/search");
			logger.debug("Service called is {}", uriBuilder);

			if (request != null) {
				// create proxy ticket
				String proxy = new ProxyTicketServices().getProxyTicket(request, uriBuilder.toString());
				uriBuilder.addParameter("ticket", proxy);
				logger.debug("ProxyTicket is {}", proxy);
				pcs.lap("proxy_ticket");

				if (proxy == null) {
					logger.error("proxyTicket is null");
					throw new RestException(catalogMngt.getMessage("error.get.service.failed"),
							RestException.errorRest.Error);
				}
			}

			URI uri = uriBuilder.build();
			HttpPost post = new HttpPost(uri);
			post.addHeader("content-type", "application/json");

			HTTPRequester requester = new HTTPRequester();

			// Results are restricted to foaf:Group. A non-empty nameFilter adds a prefix match on
			// the label: "eng " is trimmed and becomes [ds6w:label]:(eng*).
			String query = "[ds6w:type]:\"foaf:Group\"";
			if (!nameFilter.isEmpty()) {
				query = query.concat(" AND ").concat("[ds6w:label]:(" + nameFilter.trim() + "*)");
			}

			Map<String, Object> config = new HashMap<String, Object>();
			config.put(JsonGenerator.PRETTY_PRINTING, true);
			JsonBuilderFactory bFactory = Json.createBuilderFactory(config);

			// count and start must be integer text here, since Integer.parseInt throws
			// NumberFormatException otherwise. The label joins the caller's name with the current
			// time in milliseconds.
			JsonObject jObjBuilder = bFactory.createObjectBuilder()
					.add("locale", locale.toString())
					.add("nresults", Integer.parseInt(count))
					.add("start", Integer.parseInt(start))
					.add("query", query)
					.add("tenant", tenant)
					.add("order_by", orderBy)
					.add("order_field", "ds6w:label")
					.add("select_predicate",
							bFactory.createArrayBuilder().add("ds6w:label").add("dsaccess:groupMemberCount")
									.add("resourceid"))
					.add("label",
							"3DCompass-" + person.getName() + "-" + System.currentTimeMillis())
					.add("source", bFactory.createArrayBuilder().add("usersgroup"))
					.build();

			// The body is the built JSON object encoded as UTF-8; the pretty-printing setting
			// applies only to generators, not to toString.
			StringEntity body = new StringEntity(jObjBuilder.toString(), "UTF-8");
			logger.debug("params = \n{}", jObjBuilder);
			post.setEntity(body);

			HTTPResponseObserver observer = new HTTPResponseObserver();
			HTTPResponseCallback callback = new HTTPResponseCallback();
			callback.addObserver(observer);
			HTTPResponseHandlerReader responseHandler = new HTTPResponseHandlerReader(callback);

			pcs.lap("before-request-search");
			HTTPResponseWithBody resBody = requester.request(post, responseHandler);
			pcs.lap("after-request-search");

			logger.debug("Request response received");

			// Only status 200 is parsed. Any other status is logged with its body and reported
			// with the catalog's service-failed message.
			if (resBody.getStatusline().getStatusCode() == 200) {
				logger.debug(resBody.getStatusline().toString());
				logger.trace(resBody.getBody());

				GroupList groupList = parseJsonToGroups(resBody.getBody());
				pcs.lap("parseJsonToGroups");

				// Granted flags come from local records that carry only uuids. Marking a search
				// result therefore depends on Group equality when grantedGroup.contains is
				// evaluated.
				if (!groupList.getData().isEmpty()) {
					GroupList grantedGroup = getUsersGroupForRole(matrix, tenant, role, locale);

					pcs.lap("getUsersGroupForRole");

					if (!grantedGroup.getData().isEmpty()) {
						List<String> sel = new ArrayList<>();
						sel.add("Environment Type");
						sel.add("Linked Environment");
						matrix.fetch(ce, sel);
						Set<String> tenants = new HashSet<>();
						tenants.add(ce.getName());
						if (ce.isPlatform() && !ce.getLinkedEnvironment().isEmpty()) {
							tenants.add(ce.getLinkedEnvironment());
						}

						pcs.lap("before-count-loop");
						for (Group group : groupList.getData()) {
							if (grantedGroup.getData().contains(group)) {
								group.setGranted(true);
								group.setGrantedUsers(FactoryRepository.getInstance().getUserRoleRepository(matrix)
										.getGrantedGroupMembersCount(group.getUuid(), role, tenants));
								pcs.lap("count-" + group.getUuid());
							}
						}

					}
				}
				
				pcs.log();

				return new PCSResponse(pcs, groupList);

			} else {
				logger.error("HttpRequest error {} :\n{}", resBody.getStatusline().getStatusCode(), resBody.getBody());
				throw new RestException(catalogMngt.getMessage("error.get.service.failed"),
						RestException.errorRest.Error);
			}

		}

	}

	/**
	 * List the members of the unmapped group
	 * 
	 * @param matrix,
	 *            request, tenant name, groupUuid
	 * @return users name list separate by comma
	 * @throws Exception
	 */
	public static String getUsersGroupMembers(Matrix matrix, HttpServletRequest request, String tenant, String groupUuid)
			throws Exception {

		// Fetches the member JSON and reduces it to comma-separated names. grantRole relies on
		// this list both to validate a named user and to pick the members to grant.
		String json = getUsersGroupMembersJson(matrix, request, tenant, groupUuid);

		return parseJsonToMembers(matrix, json);

	}

	/**
	 * List the members of the unmapped group
	 * 
	 * @param matrix,
	 *            request, tenant name, groupUuid, productName
	 * @return list of users
	 * @throws Exception
	 */
	public static UserList getUsersGroupMembers(Matrix matrix, HttpServletRequest request, String tenant,
			String groupUuid, String productName) throws Exception {

		// Same member lookup as the overload above; each name then becomes a User carrying its
		// grant state for productName, via convertUsersGroupToUser.
		String json = getUsersGroupMembersJson(matrix, request, tenant, groupUuid);

		String members = parseJsonToMembers(matrix, json);

		return convertUsersGroupToUser(matrix, members, productName, tenant);

	}

	/**
	 * Call the UsersGroup REST API to get the members of a group
	 * 
	 * @param matrix,
	 *            request, groupUuid
	 * @return response body
	 * @throws Exception
	 */
	private static String getUsersGroupMembersJson(Matrix matrix, HttpServletRequest request, String tenant,
			String groupUuid) throws Exception {

		// Asks for the group resource with the members mask, scoped to the tenant with the
		// dstenant prefix and ordered by family name, without the Accept-Language header. Only a
		// 200 body is returned; any other status becomes a RestException.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("$mask", "dsaccess:Mask.Group.Members"));
		params.add(new BasicNameValuePair("platform", "dstenant:" + tenant));
		params.add(new BasicNameValuePair("orderby", "familyName"));

		HTTPResponseWithBody resBody = getUsersGroupAPI(matrix, request, tenant, groupUuid, params, Boolean.FALSE);

		if (resBody.getStatusline().getStatusCode() == 200) {
			logger.debug(resBody.getStatusline().toString());
			logger.trace(resBody.getBody());

			return resBody.getBody();

		} else {
			logger.error("HttpRequest error {} :\n{}", resBody.getStatusline().getStatusCode(), resBody.getBody());
			// The error message is localized from the request, which must therefore be non-null
			// here.
			NLSCatalog catalogMngt = new NLSCatalog("i3DXAppsMngt", request.getLocale());
			throw new RestException(catalogMngt.getMessage("error.get.service.failed"), RestException.errorRest.Error);
		}

	}

	/**
	 * Get the list of role for a specific usersGroup
	 * 
	 * @param matrix
	 * @param tenant
	 * @param groupUuid
	 * @return
	 * @throws Exception
	 */
	public static ProcessList getRolesForGroup(Matrix matrix, String tenant, String groupUuid) throws Exception {
		// Returns the processes for the licenses stored on the group record, with prerequisites
		// resolved by RoleServices. The result is an empty ProcessList when no record exists or
		// its role is empty. An unknown tenant gives BadRequest, and a non-admin caller gives
		// Forbidden.
		PCS pcs = new PCS("get-roles-group");
		ProcessList pl = null;
		matrix.beginTransactionReadOnly();

		ComputingEnvironment ce = new ComputingEnvironment(tenant);

		if (matrix.exists(ce)) {
			Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(person, (List<String>) null);
			pcs.lap("fetch-user");
			// The admin check uses a freshly built ComputingEnvironment rather than ce, so it does
			// not depend on ce having been fetched.
			if (!PersonUtil.isAdmin(matrix, person, new ComputingEnvironment(tenant))) {
				matrix.abort();
				throw new RestException(RestException.errorRest.Forbidden);
			}
			pcs.lap("is-admin");

			UsersGroup ulGrantedUsersGroup = UsersGroupUtil.getUsersGroup(matrix, tenant, groupUuid);

			if (ulGrantedUsersGroup != null && !ulGrantedUsersGroup.getRole().isEmpty()) {
				matrix.fetch(ce);
				pcs.lap("fetch-ce");

				// The read-only transaction is aborted before RoleServices is called, so the role
				// map is parsed and resolved outside it.
				matrix.abort();
				pcs.log();
				pl = RoleServices.getRolesWithPrereqs(matrix, ce,
						LicenseUtil.parseLicensesJson(matrix, ulGrantedUsersGroup.getRole()));
			} else {
				matrix.abort();
				pcs.log();
				pl = new ProcessList();
			}
		} else {
			logger.debug("Platform {} does not exist", tenant);
			matrix.abort();
			pcs.log();
			throw new RestException(RestException.errorRest.BadRequest);
		}
		return pl;
	}

	/**
	 * Ungrant role to users
	 * 
	 * @param matrix
	 * @param users
	 * @param tenant
	 * @param groupUuid
	 * @param licenses
	 * @param locale
	 * @return GrantLicense response
	 * @throws Exception
	 */
	public static GrantLicense unGrantRole(Matrix matrix, String users, String tenant, String groupUuid,
			String groupName, String licenses, String appType, Locale locale) throws Exception {

		// Removes one license from the group record, then revokes it from users in a background
		// UngrantRoleUsersGroupJob. Only the first tenant key of licenses, and the first License
		// its set yields, are used. For example, {T1: [ABC, DEF]} removes a single license from
		// T1. The returned status holds one entry for that tenant with no per-user results, and
		// code 0.
		PCS pcs = new PCS("UsersGroup-unGrantRole");

		NLSCatalog catalogMngt = new NLSCatalog("i3DXAppsMngt", locale);

		GrantLicense usersResponse = new GrantLicense();
		usersResponse.setCode(0);

		GrantLicenseEnv licenseEnv = new GrantLicenseEnv();

		Map<String, Set<License>> mapLicenses = LicenseUtil.parseLicensesJson(matrix, licenses);
		// An empty license map would leave no tenant or license to take, so it is rejected before
		// any transaction starts.
		if (mapLicenses.isEmpty()) {
			throw new RestException("wrong licenses argument value", RestException.errorRest.BadRequest);
		}
		String tenantName = mapLicenses.keySet().iterator().next();
		licenseEnv.setId(tenantName);
		usersResponse.getStatus().add(licenseEnv);

		License license = mapLicenses.values().iterator().next().iterator().next();

		// The record name is built exactly as in grantRole, so both methods reach the same
		// UsersGroup.
		UsersGroup ulGrantedUsersGroup = new UsersGroup(tenant + "-"
				+ HashUtil.sha1(tenant + "-" + groupUuid));

		matrix.beginTransactionReadWrite();
		String message = "";

		if (matrix.existsAndFetch(ulGrantedUsersGroup)) {

			// removeRole updates or deletes the record within this transaction. The commit happens
			// only on success, and the job gets a cloned context so it can keep running after this
			// method returns.
			if (removeRole(matrix, ulGrantedUsersGroup, tenantName, license)) {

				pcs.lap("remove-role");
				matrix.commit();

				UngrantRoleUsersGroupJob ungrantRoleUsersGroupJob = new UngrantRoleUsersGroupJob(new Matrix(
						matrix.cloneContext()), users, license, licenses, tenantName, groupUuid, appType, locale);
				ungrantRoleUsersGroupJob.start();

				logger.debug("Role {} has been removed from {} group", license.getTrigram(), groupName);
				// appType "apps" selects the custom-app removal message; the group name fills its
				// placeholder.
				message = "apps".equals(appType) ? "group.process.remove.custom.success" : "group.process.remove.success";
				usersResponse.setMessage(catalogMngt.getMessage(message,
						new Object[] { groupName }));
				return usersResponse;
			} else {
				logger.error("Group {} does not contain the role {}", groupUuid, license.getTrigram());
				matrix.abort();
				throw new RestException("Group " + groupUuid + " does not contain the role "
						+ license.getTrigram(), RestException.errorRest.Error);
			}

		} else {
			logger.error("Group {} does not exist", groupUuid);
			matrix.abort();
			throw new RestException("Group " + groupUuid + " does not exist", RestException.errorRest.Error);
		}
	}

	/**
	 * Convert a list of usersGroup into GroupList
	 * 
	 * @param usersGroup
	 * @param locale
	 * @return
	 */
	public static GroupList convertUsersGroupsToGroupList(List<UsersGroup> usersGroup, Locale locale) {
		// Only the uuid is copied into each Group. Labels, member counts and granted flags keep
		// their defaults, and locale is not used. getGroupsForTenant compares these uuid-only
		// groups with full search results.
		GroupList groupList = new GroupList();

		for (UsersGroup ug : usersGroup) {
			Group group = new Group();
			group.setUuid(ug.getUuid());
			groupList.getData().add(group);
		}

		return groupList;

	}

	/**
	 * Convert csv of usersGroup into UserList
	 * 
	 * @param matrix
	 * @param users
	 * @param productName
	 *            product name
	 * @param tenant
	 * @return
	 * @throws Exception
	 */
	private static UserList convertUsersGroupToUser(Matrix matrix, String users, String productName, String tenant)
			throws Exception {
		// Builds one User per comma-separated name, with its grant state for productName. Names
		// that do not exist, or that have neither a Has Members nor an Is Removed relation to the
		// tenant, are skipped. Because count is set from the names given, it can exceed the number
		// of users returned.
		logger.debug("convertUsersGroupToUser with: \n{}", users);

		UserList userList = new UserList();

		if (!users.isEmpty()) {

			ComputingEnvironment ce = new ComputingEnvironment(tenant);
			List<String> attributesSelect = new ArrayList<String>();
			attributesSelect.add("Linked Environment");
			if (!matrix.existsAndFetch(ce, attributesSelect)) {
				logger.error("Tenant {} does not exist", tenant);
				throw new RestException("Platform " + tenant + "does not exist.", RestException.errorRest.Error);
			}

			PackagingServices packServices = new PackagingServices();

			// The product must be among the tenant's prerequisite products. The lookup is keyed by
			// a Product built from the name, so it relies on Product equality.
			Product licenseProduct = packServices.prerequisite(matrix, ce).get(new Product(productName));

			if (licenseProduct == null) {
				logger.error("Product {} does not exist", productName);
				throw new RestException("Product " + productName + " does not exist.", RestException.errorRest.Error);
			}

			// Custom apps never switch to the linked environment, even when they are rich clients.
			boolean isCustomProduct = ProductUtil.isCustomApp(licenseProduct);

			if (licenseProduct.isRichClient() && !isCustomProduct && !ce.getLinkedEnvironment().isEmpty()) {
				// For example, a rich-client product on tenant T1 linked to L1 looks up user roles
				// in L1, while the relation checks below still use T1's environment object.
				tenant = ce.getLinkedEnvironment();
			}

			Person person = null;
			List<String> usersList = Util.csvToList(users);
			for (String u : usersList) {
				logger.debug("Handle user {}", u);
				person = BusinessObjectFactory.getInstance().getPerson(u);

				if (!matrix.existsAndFetch(person)) {
					logger.error("User {} does not exist -> continue", u);
					continue;
				}

				User user = new User();
				user.setId(person.getName());
				// When both names are empty, the email address goes in firstname and "." in
				// lastname, so the displayed name is never blank.
				if (person.getFirstName().isEmpty() && person.getLastName().isEmpty()) {
					user.setFirstname(person.getEmailAddress());
					user.setLastname(".");
				} else {
					user.setFirstname(person.getFirstName());
					user.setLastname(person.getLastName());
				}

				user.setGranted(false);
				user.setDisabled(false);
				// A user counts as granted when a user role exists for productName, this person
				// and the chosen tenant.
				UserRole userRole = FactoryRepository.getInstance().getUserRoleRepository(matrix)
						.getUserRole(productName, person.getName(), tenant);
				if (FactoryRepository.getInstance().getUserRoleRepository(matrix).exists(userRole)) {
					user.setGranted(true);
				}

				// With a Has Members relation, the casual flag is copied, and a denied member is
				// disabled and given the DENIED role code.
				HasMembers hasMembers = new HasMembers(ce, person);
				if (matrix.exists(hasMembers)) {
					List<String> fieldsHasMember = new ArrayList<String>();
					fieldsHasMember.add("User Casual");
					fieldsHasMember.add("CEnv User Role");
					matrix.fetchHasMembersAttributes(hasMembers, fieldsHasMember);
					user.setCasual(hasMembers.getCasual());
					logger.trace("User {} is casual {}", person.getName(), user.getCasual());

					if (hasMembers.isDenied()) {
						user.setDisabled(true);
						user.setRole(HasMembersUtil.getRoleInteger(HasMembers.Role.DENIED));
					}
				} else {
					// Without a Has Members relation, the user is listed only if an Is Removed
					// relation exists, and is then always disabled. When that relation marks the
					// person as anonymized, the anonymized names replace the fetched ones.
					logger.warn("User {} is not granted on platform {} -> UsersGroup error", u, tenant);
					IsRemoved isRemoved = new IsRemoved(person, ce);
					if (!matrix.exists(isRemoved)) {
						logger.error(
								"User {} is not granted on platform {} and Isremoved relation does not exist -> continue",
								u, tenant);
						continue;
					} else {
						matrix.fetch(isRemoved);
						if (isRemoved.isAnonymized()) {
							logger.warn("-> Display disabled Anonymous User");
							person.anonymise();
							user.setFirstname(person.getFirstName());
							user.setLastname(person.getLastName());
						} else {
							logger.warn("-> Display disabled User");
						}
						user.setDisabled(true);
					}
				}

				userList.getData().add(user);

			}

			// Set from the input names, not from the data list, so skipped users still count.
			userList.setCount(usersList.size());
		}

		return userList;

	}

	/**
	 * Fetch usersGroup having the specified role
	 * 
	 * @param matrix
	 * @param tenant
	 * @param role
	 * @param locale
	 * @return group list
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public static GroupList getUsersGroupForRole(Matrix matrix, String tenant, String role, Locale locale)
			throws MQLException, MatrixException {

		// Local records holding role for the tenant, reduced to uuid-only groups.
		List<UsersGroup> ulGrantedUsersGroup = UsersGroupUtil.getUsersGroupForRole(matrix, tenant, role);

		GroupList groupList = convertUsersGroupsToGroupList(ulGrantedUsersGroup, locale);

		return groupList;
	}

	/**
	 * Remove role from group
	 * 
	 * @param matrix
	 * @param ulGrantedUsersGroup
	 *            UsersGroup to edit
	 * @param tenantName
	 * @param license
	 *            the role to be removed
	 * @return false if the group does not contain the role
	 * @throws Exception
	 */
	private static boolean removeRole(Matrix matrix, UsersGroup ulGrantedUsersGroup, String tenantName, License license)
			throws Exception {

		// Removes license from tenantName's set in the group's role JSON and writes the result
		// back with update. When no tenant is left, the whole record is deleted instead. A tenant
		// whose set becomes empty, or holds only IFW, is dropped: role {T1:[ABC, IFW]} minus ABC
		// leaves only IFW, so T1 is dropped and the record deleted. The method returns false,
		// changing nothing, when the tenant or license is absent. The caller commits.
		logger.info("Remove role {} from group {}", license.getTrigram(), ulGrantedUsersGroup.getUuid());
		logger.debug("Group role(s) is/are {}", ulGrantedUsersGroup.getRole());

		Map<String, Set<License>> mapLicenses = LicenseUtil.parseLicensesJson(matrix, ulGrantedUsersGroup.getRole());
		boolean mustDeleteUsersGroup = false;

		Set<License> envLicenses = mapLicenses.get(tenantName);

		// contains and remove rely on License equality with the License passed in.
		if (envLicenses != null && envLicenses.contains(license)) { // contains roles
			envLicenses.remove(license);
			logger.debug("Remove role {}", license.getTrigram());

			if (envLicenses.isEmpty()
					|| (envLicenses.size() == 1 && "IFW".equals(envLicenses.iterator().next().getTrigram()))) {
				mapLicenses.keySet().remove(tenantName);
				logger.debug("Remove tenant {}", tenantName);

				if (mapLicenses.keySet().isEmpty()) {
					matrix.delete(ulGrantedUsersGroup);
					logger.debug("Remove group {}", ulGrantedUsersGroup.getUuid());
					mustDeleteUsersGroup = true;
				}
			}

			// The remaining map is serialized back with parseLicensesMap only when the record
			// survives.
			if (!mustDeleteUsersGroup) {
				ulGrantedUsersGroup.setRole(LicenseUtil.parseLicensesMap(mapLicenses));
				logger.debug("New group role(s) is/are {}", ulGrantedUsersGroup.getRole());
				matrix.update(ulGrantedUsersGroup);
			}

		} else {
			logger.warn("Group {} does not contain the role {}", ulGrantedUsersGroup.getUuid(), license.getTrigram());
			return false;
		}

		return true;
	}

	/**
	 * remove role and remove usersgroup when role is empty
	 * 
	 * @param matrix
	 * @param tenant
	 * @param role
	 * @throws MQLException
	 * @throws MatrixException
	 */
	public static void removeUsersGroupRole(Matrix matrix, String tenant, String role) throws MQLException,
			MatrixException {
		// Removes role from every group record of the tenant that holds it, using a License built
		// from the role string. A failure on one group is logged and the others still run. No
		// transaction is opened or committed here, so that is left to the caller.
		UsersGroupUtil.getUsersGroupForRole(matrix, tenant, role).stream()
				.forEach(ug -> {
					try {
						removeRole(matrix, ug, tenant, new License(role));
					} catch (Exception e) {
						logger.error("Exception when trying to remove role {} from group {}", role, ug.getUuid());
					}
				});

	}

	/**
	 * Call the UsersGroup REST API
	 * 
	 * @param matrix,
	 *            request, groupUuid
	 * @return response
	 * @throws Exception
	 */
	private static HTTPResponseWithBody getUsersGroupAPI(Matrix matrix, HttpServletRequest request, String tenant,
			String groupUuid, List<NameValuePair> params, boolean acceptLanguage) throws Exception {

		// Shared GET helper. It checks that the caller is an admin of tenant inside a short
		// read-only transaction, reads the users-group Service URL, then calls
		// /3drdfindex/v0/resources/{groupUuid} with the given parameters. The response is returned
		// whatever its status, leaving status handling to the caller. acceptLanguage true adds
		// Accept-Language: *.
		PCS pcs = new PCS("get-members-services");

		// The locale is read from request before the later null test, so this helper needs a
		// non-null request.
		NLSCatalog catalogMngt = new NLSCatalog("i3DXAppsMngt", request.getLocale());

		matrix.beginTransactionReadOnly();

		Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
		matrix.fetch(person, (List<String>) null);
		if (!PersonUtil.isAdmin(matrix, person, new ComputingEnvironment(tenant))) {
			matrix.abort();
			throw new RestException(RestException.errorRest.Forbidden);
		}

		Service service = new Service(tenant + SERVICE_USERSGROUP_SUFFIX);

		if (!matrix.exists(service)) {
			matrix.abort();
			logger.debug("Service {} does not exist", service.getName());
			throw new RestException("Service " + service.getName() + " does not exist", RestException.errorRest.Error);
		}

		List<String> fields = new ArrayList<String>();
		fields.add("Service URL");
		matrix.fetch(service, fields);
		// The transaction ends before the HTTP request, so none stays open during the remote call.
		matrix.abort();

		logger.debug("Service URL is {}", service.getUrl());
		pcs.lap("fetch-usersgroup-service");

		URIBuilder uriBuilder = new URIBuilder(service.getUrl())
				.setPath("/3drdfindex/v0/resources/" + groupUuid);
		// setParameters replaces any query in the service URL with params. The ticket is then
		// requested for the URL including them and appended afterwards.
		uriBuilder.setParameters(params);

		if (request != null) {
			// create proxy ticket
			String proxy = new ProxyTicketServices().getProxyTicket(request, uriBuilder.toString());
			uriBuilder.addParameter("ticket", proxy);
			logger.debug("ProxyTicket is {}", proxy);
			pcs.lap("proxy_ticket");

			if (proxy == null) {
				logger.error("proxyTicket is null");
				throw new RestException(catalogMngt.getMessage("error.get.service.failed"),
						RestException.errorRest.Error);
			}
		}

		logger.debug("Service called is {}", uriBuilder);

		URI uri = uriBuilder.build();
		HttpGet get = new HttpGet(uri);
		get.addHeader("Accept", "application/json");
		if(acceptLanguage){
			get.addHeader("Accept-Language", "*");
		}

		HTTPRequester requester = new HTTPRequester();

		HTTPResponseObserver observer = new HTTPResponseObserver();
		HTTPResponseCallback callback = new HTTPResponseCallback();
		callback.addObserver(observer);
		HTTPResponseHandlerReader responseHandler = new HTTPResponseHandlerReader(callback);

		pcs.lap("before-request-usersgroup");
		HTTPResponseWithBody resBody = requester.request(get, responseHandler);
		pcs.lap("after-request-usersgroup");
		logger.debug("Request response received");
		pcs.stop().log();

		return resBody;
	}

	/**
	 * Call the UsersGroup REST API to get the groups matching the given uuids
	 * 
	 * @param matrix
	 * @param request
	 * @param tenant
	 * @param groupUuids
	 *            group's uuid list to search
	 * @return response body
	 * @throws Exception
	 */
	private static String getUsersGroupJson(Matrix matrix, HttpServletRequest request, String tenant,
			Set<String> groupUuids, String nameFilter, String count, String start, String orderBy) throws Exception {

		// Posts the uuid set to dsaccess:getGroupsByURIs and returns the body on status 200. It
		// opens no transaction and uses abortIfActive, so it works whether or not the caller left
		// one open. An empty set is rejected first, because the body built below needs at least
		// one uuid.
		if (groupUuids.isEmpty()) {
			logger.error("Groups list is empty");
			throw new RestException("Groups list is empty", RestException.errorRest.BadRequest);
		}

		PCS pcs = new PCS("get-members-services");

		// English is the fallback locale for messages and for Accept-Language when no servlet
		// request is given.
		Locale locale = Locale.ENGLISH;

		if (request != null) {
			locale = request.getLocale();
		}

		NLSCatalog catalogMngt = new NLSCatalog("i3DXAppsMngt", locale);

		Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
		matrix.fetch(person, (List<String>) null);
		if (!PersonUtil.isAdmin(matrix, person, new ComputingEnvironment(tenant))) {
			matrix.abortIfActive();
			throw new RestException(RestException.errorRest.Forbidden);
		}

		Service service = new Service(tenant + SERVICE_USERSGROUP_SUFFIX);

		if (!matrix.exists(service)) {
			matrix.abortIfActive();
			logger.debug("Service {} does not exist", service.getName());
			throw new RestException("Service " + service.getName() + " does not exist", RestException.errorRest.Error);
		}

		List<String> fields = new ArrayList<String>();
		fields.add("Service URL");
		matrix.fetch(service, fields);

		logger.debug("Service URL is {}", service.getUrl());
		pcs.lap("fetch-usersgroup-service");

		URIBuilder uriBuilder = new URIBuilder(service.getUrl())
				.setPath("/3drdfindex/v1/invoke/dsaccess:getGroupsByURIs");

		if (request != null) {
			// create proxy ticket
			String proxy = new ProxyTicketServices().getProxyTicket(request, uriBuilder.toString());
			uriBuilder.addParameter("ticket", proxy);
			logger.debug("ProxyTicket is {}", proxy);
			pcs.lap("proxy_ticket");

			if (proxy == null) {
				logger.error("proxyTicket is null");
				throw new RestException(catalogMngt.getMessage("error.get.service.failed"),
						RestException.errorRest.Error);
			}
		}

		logger.debug("Service called is {}", uriBuilder);

		URI uri = uriBuilder.build();
		HttpPost post = new HttpPost(uri);
		// Only the language part of the locale is sent, for example "fr" for fr_FR.
		post.addHeader("Accept-Language", locale.getLanguage());
		post.addHeader("content-type", "application/json");

		// The body is a JSON array of positional arguments: [[uuids], count, start, nameFilter,
		// orderBy]. With uuids g1 and g2, count 10, start 0, no filter and asc, it reads
		// [["<g1>","<g2>"],10,0,"","asc"].
		StringBuilder jsonBuilder = new StringBuilder();
		jsonBuilder.append("[[");
		for (String groupUuid : groupUuids) {
			jsonBuilder.append("\"<").append(groupUuid).append(">\"").append(",");
		}
		// Drops the comma after the last uuid; thanks to the empty-set check, the builder always
		// ends with one here.
		jsonBuilder.setLength(jsonBuilder.length() - 1);
		jsonBuilder.append("]");
		// With a name filter, every uuid is requested from position 0 and paging happens in
		// getUsersGroupForTenant. Without one, count and start are inserted unquoted as received,
		// so they must be numeric text for the body to be valid JSON.
		if (nameFilter.isEmpty()) {
			jsonBuilder.append(",").append(count);
			jsonBuilder.append(",").append(start);
		} else {
			jsonBuilder.append(",").append(groupUuids.size());
			jsonBuilder.append(",").append(0);
		}
		// string values are written as escaped JSON strings
		jsonBuilder.append(",").append(Json.createValue(nameFilter).toString());
		jsonBuilder.append(",").append(Json.createValue(orderBy).toString());
		jsonBuilder.append("]");
		logger.debug("body: \n{}", jsonBuilder.toString());

		StringEntity body = new StringEntity(jsonBuilder.toString(), "UTF-8");
		post.setEntity(body);

		HTTPRequester requester = new HTTPRequester();

		HTTPResponseObserver observer = new HTTPResponseObserver();
		HTTPResponseCallback callback = new HTTPResponseCallback();
		callback.addObserver(observer);
		HTTPResponseHandlerReader responseHandler = new HTTPResponseHandlerReader(callback);

		pcs.lap("before-request-usersgroup");
		HTTPResponseWithBody resBody = requester.request(post, responseHandler);
		pcs.lap("after-request-usersgroup");
		logger.debug("Request response received");
		pcs.stop().log();

		if (resBody.getStatusline().getStatusCode() == 200) {
			logger.debug(resBody.getStatusline().toString());
			logger.debug("\n" + resBody.getBody());
			return resBody.getBody();

		} else {
			logger.error("HttpRequest error {} :\n{}", resBody.getStatusline().getStatusCode(), resBody.getBody());
			throw new RestException(catalogMngt.getMessage("error.get.service.failed"),
					RestException.errorRest.Error);
		}
	}

	/**
	 * Fetches and parses the groups for the uuid set. Without a name filter, the remote call
	 * already paged the results, and count is the size of the uuid set. With a filter, every match
	 * came back, count becomes the number of matches, and the page is cut locally. For example,
	 * start 10 and count 10 over 25 matches keep entries 10 to 19, while a start beyond the match
	 * count makes subList throw.
	 */
	private static GroupList getUsersGroupForTenant(
			Matrix matrix,
			HttpServletRequest request,
			String tenant,
			Set<String> groupUuids,
			String nameFilter,
			String count,
			String start,
			String orderBy) throws Exception {

		String json = getUsersGroupJson(matrix, request, tenant, groupUuids, nameFilter, count, start, orderBy);

		GroupList parsedJson = parseJsonToGroupsV2(json);

		if (nameFilter.isEmpty()) {
			parsedJson.setCount(groupUuids.size());
		} else {

			parsedJson.setCount(parsedJson.getData().size());

			// The slice is copied into a new list before clear, because a subList view would be
			// invalidated by clearing its backing list.
			List<Group> groupsList = new ArrayList<Group>(parsedJson.getData().subList(Integer.parseInt(start), Math
					.min(Integer.parseInt(count) + Integer.parseInt(start), parsedJson.getData().size())));

			parsedJson.getData().clear();
			parsedJson.getData().addAll(groupsList);
		}
		return parsedJson;
	}

	/**
	 * Looks up every given uuid in one unfiltered page (count equal to the set size, start 0,
	 * ascending) and maps each uuid to its group name. An empty set throws BadRequest from
	 * getUsersGroupJson.
	 */
	public static Map<String, String> getUsersGroupNameMap(Matrix matrix, HttpServletRequest request, String tenant,
			Set<String> usersGroup) throws Exception {

		String usersGroupJson = getUsersGroupJson(matrix, request, tenant, usersGroup, "", Integer.toString(usersGroup.size()),
				"0", "asc");

		return parseJsonToMap(usersGroupJson);

	}

	/*
	 * Expected format: {"member": [ { "@id": "<uuid>", "name": "group name", ... }, ... ] }
	 */
	private static Map<String, String> parseJsonToMap(String json) {

		// Keys drop the leading bracket of @id and keep the next 41 characters, the same cut
		// parseJsonToGroupsV2 makes. A repeated key keeps the name seen last.
		JsonReader jsonReader = Json.createReader(new StringReader(json));
		JsonObject jobjInput = jsonReader.readObject();
		jsonReader.close();

		Map<String, String> groupMaps = new HashMap<String, String>();

		JsonArray jArrayMembers = jobjInput.containsKey("member") ? jobjInput.getJsonArray("member") : null;
		if (jArrayMembers != null) {

			for (JsonObject jObjMember : jArrayMembers.getValuesAs(JsonObject.class)) {
				if (jObjMember.containsKey("name") && jObjMember.containsKey("@id")) {
					groupMaps.put(jObjMember.getString("@id").substring(1, 42), jObjMember.getString("name")); // format
																												// of
																												// JsonObject:
																												// "<uuid>"
				}

			}

		}

		return groupMaps;

	}


	/**
	 * Get the comma separated list of the names of a set of UsersGroup uuids
	 * 
	 * @param usersGroupMembers
	 * @param allTeams
	 * @return
	 */
	public static String getUsersGroupNameList(Set<String> usersGroupMembers, Map<String, String> allTeams) {
		// Joins the names of the uuids found in allTeams with ", " in the set's iteration order,
		// skipping unknown uuids. For example, {g1, g2, g9} with g9 absent gives "Name1, Name2".
		StringBuilder csvUsersGroup = new StringBuilder();
		for (String group : usersGroupMembers) {
			if (allTeams.containsKey(group)) {
				csvUsersGroup.append(allTeams.get(group)).append(", ");
			}
		}
		// The length test leaves an empty builder untouched, so no known group yields an empty
		// string.
		if (csvUsersGroup.length() > 2) {
			csvUsersGroup.setLength(csvUsersGroup.length() - 2); // remove last separator ", "
		}
		return csvUsersGroup.toString();
	}

}
