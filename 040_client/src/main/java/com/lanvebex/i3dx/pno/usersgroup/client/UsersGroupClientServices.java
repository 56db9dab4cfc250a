/*
 * Wraps the HTTP API of a user-group service for a tenant: lookups of users' groups, group members
 * and group details, plus a JSON search for visible groups. Each public method builds a URL and a
 * request body, posts it through invoke or authenticatedInvoke, and hands the parsed JSON object
 * to a matching build*Results method. That method turns the object into arrays or maps, or throws
 * when the reply's code is not zero. Requests sent by invoke carry a hash of the body in the
 * X-USERGROUP header. Single-group information and single-user groups can be served from shared
 * caches, controlled by environment variables read at run time.
 */
package com.lanvebex.i3dx.pno.usersgroup.client;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UsersGroupClientServices {

	/**
	 * Keys of the per-group maps returned to callers; buildGroupsInformation and buildResults also
	 * use the same names to read fields of the service's JSON replies.
	 */
	public static final String GROUP_SYNC = "syncStatus";
	public static final String GROUP_TITLE = "title";
	public static final String GROUP_DESCRIPTION = "description";
	public static final String GROUP_VISIBILITY = "visibility";
	public static final String GROUP_NUMBER_OF_MEMBERS = "members";

	/**
	 * Prefix hashed with each body when the system property usersgroup.secret is not set.
	 */
	private static final String KEY = "<USERGROUP_HASH_KEY>";
	private static final String ALGO = "SHA1";
	private static final String ERR_MSG = "Unable to retrieve information from User Group Service: ";
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout of every request.
	 */
	private static final int TIMEOUT = 3000;
	
	/**
	 * Read once, when the class is initialised, so changing the environment afterwards has no
	 * effect on getGroupInformation.
	 */
	private static boolean cacheActivated = true;
	
	static {
		String cacheActivation = System.getenv("UseUGCacheForGroupInformation");
		// Only the value "false", in any letter case, turns the cache off; a missing variable or
		// any other value leaves it on.
		if ((cacheActivation != null) && cacheActivation.equalsIgnoreCase("false")) {
			cacheActivated = false;
		}
	}

	/**
	 * Unlike the other lookups, baseURL here is the full endpoint address, because
	 * authenticatedInvoke posts to it without calling buildURL.
	 */
	public static Map<String, Map<String, String>> getVisibleGroupInformation(String baseURL, String tenant, List<String> groupIds, Locale locale) throws Exception {
		JsonObject json = authenticatedInvoke(baseURL, buildSearchBody(tenant, groupIds, locale));
		return buildSearchResults(json);
	}

	public static Map<String, List<String>> getUsersGroups(String baseURL, String tenant, List<String> userIds) throws Exception {
		// The reply is expected to hold a "users" array of objects, each with a "user" id and a
		// "groups" array.
		JsonObject json = invoke(buildURL(baseURL, tenant, "getUsersGroups"), buildUsersBody(userIds));
		return buildGroupsResults(json);
	}

	public static Map<String, List<String>> getGroupsMembers(String baseURL, String tenant, List<String> groupIds) throws Exception {
		JsonObject json = invoke(buildURL(baseURL, tenant, "getGroupsMembers"), buildGroupsBody(groupIds));
		return buildMembersResults(json);
	}

	public static Map<String, Map<String, String>> getGroupsInformation(String baseURL, String tenant, List<String> groupIds) throws Exception {
		JsonObject json = invoke(buildURL(baseURL, tenant, "getGroupsInformation"), buildGroupsBody(groupIds));
		return buildGroupsInformation(json);
	}

	/**
	 * The returned map is empty when the service reply does not yield four values, and in that
	 * case nothing is cached.
	 */
	public static Map<String, String> getGroupInformation(String baseURL, String tenant, String groupId) throws Exception {
		if (cacheActivated) {
			// Check if the information for this group is in cache
			Map<String,String> cacheResponse = UsersGroupInfoRequester.get(tenant, groupId);
			if (cacheResponse != null) {
				return cacheResponse;
			}	
		}
		
		Map<String, String> data = new HashMap<>();
		// The groupId is posted as the whole plain-text body.
		String[] info = execute(baseURL, tenant, "getGroupInformation", groupId);
		if (info != null && info.length == 4) {
			data.put(GROUP_TITLE, info[0]);
			data.put(GROUP_DESCRIPTION, info[1]);
			data.put(GROUP_NUMBER_OF_MEMBERS, info[2]);
			data.put(GROUP_VISIBILITY, info[3]);
			// Only complete results are cached, so a later call for the same tenant and group may
			// return this same map.
			if (cacheActivated) {	
				// Put group cache information shared by all threads. 
				UsersGroupInfoRequester.put(tenant, groupId, data);
			}
		}
		return data;
	}

	public static String[] getUserGroups(String baseURL, String tenant, String userId) throws Exception {
		// The cached requester is used whenever the variable is absent, whatever its value would
		// have been; setting it to anything forces a direct call to the service.
		if (System.getenv("DontUseUGCacheAndCircuitBreaker") == null) {
			return UsersGroupRequester.getInstance().getUserGroups(baseURL, tenant, userId).toArray(new String[0]);
		}
		return execute(baseURL, tenant, "getUserGroups", userId);
	}

	public static String[] getUserUIDGroups(String baseURL, String tenant, String uid) throws Exception {
		return execute(baseURL, tenant, "getUserUIDGroups", uid);
	}

	public static String[] getGroupMembers(String baseURL, String tenant, String groupId) throws Exception {
		return execute(baseURL, tenant, "getGroupMembers", groupId);
	}

	/**
	 * Sends one id as the body and converts the reply using the api name, so the api string must
	 * match a case in buildResults.
	 */
	private static String[] execute(String baseURL, String tenant, String api, String body) throws Exception {
		JsonObject json = invoke(buildURL(baseURL, tenant, api), body);
		return buildResults(json, api);
	}

	/**
	 * Produces baseURL + "/3drdfindex/resources/group/" + api + "?tenant=...&reqid=..."; only the
	 * tenant is URL-encoded.
	 */
	private static String buildURL(String baseURL, String tenant, String api) throws UnsupportedEncodingException {
		StringBuilder buf = new StringBuilder(baseURL);
		buf.append("/3drdfindex/resources/group/").append(api);
		buf.append("?tenant=").append(URLEncoder.encode(tenant, StandardCharsets.UTF_8.name()));
		// reqid is the thread id and the current time in hex; for thread 17 at 1000 ms it reads
		// "17-3e8".
		buf.append("&reqid=").append(Thread.currentThread().getId()).append("-").append(Long.toHexString(System.currentTimeMillis()));
		return buf.toString();
	}

	/**
	 * Joins ids with "|" in reverse order: [u1, u2, u3] gives "u3|u2|u1", and an empty list gives
	 * an empty body.
	 */
	private static String buildUsersBody(List<String> userIds) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = userIds.size() - 1; i >= 0; --i) {
			body.append(userIds.get(i));
			if (i != 0) {
				body.append("|");
			}
		}
		return body.toString();
	}

	/**
	 * Same reverse "|" join as buildUsersBody, applied to group ids.
	 */
	private static String buildGroupsBody(List<String> groupIds) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = groupIds.size() - 1; i >= 0; --i) {
			body.append(groupIds.get(i));
			if (i != 0) {
				body.append("|");
			}
		}
		return body.toString();
	}

	/**
	 * Builds the JSON search request; nresults equals the number of ids, so at most one result per
	 * group is asked for.
	 */
	private static String buildSearchBody(String tenant, List<String> userGroups, Locale locale) throws Exception {
		String uidStatement = "[ds6w:resourceUid]:";
		StringBuilder requestQuery = new StringBuilder();
		for (int i = userGroups.size() - 1; i >= 0; --i) {
			String currentGroup = userGroups.get(i);
			// Drops the first six characters and the last one of each id, so each id must be at
			// least seven characters long or substring throws; ids [A, B] become "B' OR A'" after
			// trimming, in reverse order.
			requestQuery.append(currentGroup.substring(6, currentGroup.length() - 1));
			if (i != 0) {
				requestQuery.append(" OR ");
			}
		}

		JsonObjectBuilder builder = Json.createObjectBuilder();
		// The query wraps the joined ids as "[ds6w:resourceUid]:(...)", and the label embeds the
		// current time so each request is labelled differently.
		builder.add("source", Json.createArrayBuilder().add("usersgroup"))
		.add("order_by", "desc")
		.add("order_field", "relevance")
		.add("nresults", userGroups.size())
		.add("start", 0)
		.add("tenant", tenant)
		.add("select_predicate", Json.createArrayBuilder().add("ds6w:label").add("ds6w:description").add("dsaccess:groupMemberCount").add("dslc:isMaturityState"))
		.add("label", "getgroupinfo-swymsdk-" + (new Date()).getTime())
		.add("query", uidStatement + "(" + requestQuery + ")")
		.add("with_synthesis", false)
		.add("with_synthesis_attribute", false)
		.add("locale", locale.getLanguage());

		return builder.build().toString();
	}

	/**
	 * Maps each result's "resourceid" value to its attributes, renamed to the public keys; results
	 * without attributes, or with no resourceid attribute, are left out.
	 */
	private static Map<String, Map<String, String>> buildSearchResults(JsonObject json) throws Exception {
		Map<String, Map<String, String>> res = new HashMap<>();
		JsonArray results = json.getJsonArray("results");
		if (results != null) {
			for (Iterator<JsonValue> resultIterator = results.iterator(); resultIterator.hasNext();) {
				JsonObject result = (JsonObject) resultIterator.next();
				JsonArray attributeArray = result.getJsonArray("attributes");
				if (attributeArray != null) {
					Map<String, String> values = new HashMap<>();
					for (Iterator<JsonValue> attributeIterator = attributeArray.iterator(); attributeIterator.hasNext();) {
						// Every attribute must be a JSON object; any other value makes the cast
						// throw.
						JsonObject attribute = (JsonObject) attributeIterator.next();
						String name = attribute.getString("name");
						if (null != name) {
							switch (name) {
							case "dsaccess:groupMemberCount":
								values.put("members", attribute.getString("value"));
								break;
							case "dslc:isMaturityState":
								values.put("visibility", attribute.getString("value"));
								break;
							case "ds6w:description":
								// Only the description falls back to an empty string; the other
								// attributes make getString throw when "value" is missing or not a
								// string.
								values.put("description", attribute.getString("value", ""));
								break;
							case "ds6w:label":
								values.put("title", attribute.getString("value"));
								break;
							case "resourceid":
								// The map is stored by reference, so attributes read after
								// resourceid still end up in it.
								res.put(attribute.getString("value"), values);
								break;
							default:
								break;
							}
						}
					}
				}
			}

		}
		return res;
	}

	/**
	 * Returns null when the function matches no case; on a reply code other than zero it throws
	 * with the code and the "msg" text.
	 */
	private static String[] buildResults(JsonObject json, String function) throws Exception {
		String[] ret = null;
		// getInt throws when "code" is missing, so every reply must carry it.
		int code = json.getInt("code");
		if (code == 0) {
			int i;
			switch (function) {
			case "getUserGroups":
			case "getUserUIDGroups":
				// Each entry of "groups" must be a JSON string, else getString throws.
				JsonArray groups = json.getJsonArray("groups");
				int groupSize = groups.size();
				ret = new String[groupSize];
				for (i = 0; i < groupSize; ++i) {
					ret[i] = groups.getString(i);
				}
				break;
			case "getGroupMembers":
				JsonArray members = json.getJsonArray("members");
				int memberSize = members.size();
				ret = new String[memberSize];
				for (i = 0; i < memberSize; ++i) {
					ret[i] = members.getString(i);
				}
				break;
			case "getGroupInformation":
				// Fixed order title, description, member count, visibility; getGroupInformation
				// depends on these four positions.
				ret = new String[4];
				JsonString title = json.getJsonString(GROUP_TITLE);
				if (title != null) {
					ret[0] = title.getString();
				} else {
					ret[0] = "";
				}
				JsonString description = json.getJsonString(GROUP_DESCRIPTION);
				if (description != null) {
					ret[1] = description.getString();
				} else {
					ret[1] = "";
				}
				JsonString numberOfMembers = json.getJsonString(GROUP_NUMBER_OF_MEMBERS);
				if (numberOfMembers != null) {
					ret[2] = numberOfMembers.getString();
				} else {
					ret[2] = "";
				}
				// Visibility is read from the reply's "maturity" field, not from "visibility".
				JsonString visibility = json.getJsonString("maturity");
				if (visibility != null) {
					ret[3] = visibility.getString();
				} else {
					ret[3] = "";
				}
				break;
			}
			return ret;
		} else {
			throw new Exception(ERR_MSG + code + "/" + json.getString("msg"));
		}
	}

	/**
	 * Each user listed in the reply gets a list, empty when its "groups" array is missing, so
	 * callers can tell listed users from absent ones.
	 */
	private static Map<String, List<String>> buildGroupsResults(JsonObject json) throws Exception {
		Map<String, List<String>> map = new HashMap<>();
		int code = json.getInt("code");
		if (code == 0) {
			JsonArray users = json.getJsonArray("users");
			if (users != null) {
				JsonObject user;
				JsonArray groups;
				String userId;
				List<String> list;
				for (Iterator<JsonValue> it = users.iterator(); it.hasNext();) {
					user = (JsonObject) it.next();
					userId = user.getString("user");
					list = new ArrayList<>();
					// A user id that appears twice keeps only the list built last.
					map.put(userId, list);
					groups = user.getJsonArray("groups");
					if (groups != null) {
						JsonString value;
						for (Iterator<JsonValue> it2 = groups.iterator(); it2.hasNext();) {
							value = (JsonString) it2.next();
							list.add(value.getString());
						}
					}
				}
			}
			return map;
		} else {
			throw new Exception(ERR_MSG + code + "/" + json.getString("msg"));
		}
	}

	/**
	 * Same shape as buildGroupsResults, keyed by the "group" field with "members" arrays.
	 */
	private static Map<String, List<String>> buildMembersResults(JsonObject json) throws Exception {
		Map<String, List<String>> map = new HashMap<>();
		int code = json.getInt("code");
		if (code == 0) {
			JsonArray groups = json.getJsonArray("groups");
			if (groups != null) {
				JsonObject group;
				JsonArray members;
				String groupUri;
				List<String> list;
				for (Iterator<JsonValue> it = groups.iterator(); it.hasNext();) {
					group = (JsonObject) it.next();
					groupUri = group.getString("group");
					list = new ArrayList<>();
					map.put(groupUri, list);
					members = group.getJsonArray("members");
					if (members != null) {
						JsonString value;
						for (Iterator<JsonValue> it2 = members.iterator(); it2.hasNext();) {
							value = (JsonString) it2.next();
							list.add(value.getString());
						}
					}
				}
			}
			return map;
		} else {
			throw new Exception(ERR_MSG + code + "/" + json.getString("msg"));
		}
	}

	/**
	 * Copies only the fields present in each group, so callers must allow for missing keys in the
	 * inner maps.
	 */
	private static Map<String, Map<String, String>> buildGroupsInformation(JsonObject json) throws Exception {
		Map<String, Map<String, String>> map = new HashMap<>();
		int code = json.getInt("code");
		if (code == 0) {
			JsonArray groups = json.getJsonArray("groups");
			if (groups != null) {
				JsonObject group = null;
				Map<String, String> groupInfo;
				JsonString groupUri;
				JsonString groupName;
				JsonString description;
				JsonString visibility;
				JsonString numberOfMembers;
				JsonString syncStatus;
				for (Iterator<JsonValue> it = groups.iterator(); it.hasNext();) {
					groupInfo = new HashMap<>();
					group = (JsonObject) it.next();
					syncStatus = group.getJsonString(GROUP_SYNC);
					if (syncStatus != null) {
						groupInfo.put(GROUP_SYNC, syncStatus.getString());
					}
					groupName = group.getJsonString(GROUP_TITLE);
					if (groupName != null) {
						groupInfo.put(GROUP_TITLE, groupName.getString());
					}
					description = group.getJsonString(GROUP_DESCRIPTION);
					if (description != null) {
						groupInfo.put(GROUP_DESCRIPTION, description.getString());
					}
					// Stored under the visibility key though read from "maturity".
					visibility = group.getJsonString("maturity");
					if (visibility != null) {
						groupInfo.put(GROUP_VISIBILITY, visibility.getString());
					}
					numberOfMembers = group.getJsonString(GROUP_NUMBER_OF_MEMBERS);
					if (numberOfMembers != null) {
						groupInfo.put(GROUP_NUMBER_OF_MEMBERS, numberOfMembers.getString());
					}
					groupUri = group.getJsonString("group");
					// Every group object must have a "group" string, otherwise getString is called
					// on null and throws.
					map.put(groupUri.getString(), groupInfo);
				}
			}
			return map;
		} else {
			throw new Exception(ERR_MSG + code + "/" + json.getString("msg"));
		}
	}

	//
	// HTTP Conenction Management
	//
	private static JsonObject authenticatedInvoke(String baseURL, String body) throws Exception {
		// Posts JSON with no hash header, unlike invoke.
		HttpURLConnection conn = (HttpURLConnection) new URL(baseURL).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// Redirects are not followed, so a 3xx reply is handled as an error.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-type", "application/json");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		try (OutputStream out = conn.getOutputStream()) {
			// getBytes uses the platform default charset.
			out.write(body.getBytes());
			out.flush();
		} catch (UnknownHostException | ConnectException | SocketTimeoutException ex) {
			// Connection failures while sending are rewrapped as IOException naming the cause's
			// class.
			throw new IOException(ERR_MSG + ex.getClass().getName(), ex);
		}

		JsonObject json = null;
		try {
			int code = conn.getResponseCode();
			// Any 2xx status counts as success; 204 / 100 is 2, for example.
			if ((code / 100) == 2) {
				try (InputStream in = conn.getInputStream(); JsonReader reader = Json.createReader(in)) {
					json = reader.readObject();
				}
			} else {
				// The error body must be JSON with "code" and "msg"; reading it, or the
				// IOException thrown just below, is rewrapped by the catch with the HTTP status
				// and exception class.
				try (InputStream in = conn.getErrorStream(); JsonReader reader = Json.createReader(in)) {
					json = reader.readObject();
					throw new IOException(ERR_MSG + json.getInt("code") + "/" + json.getString("msg"));
				} catch (IOException ex) {
					throw new IOException(ERR_MSG + code + "/" + ex.getClass().getName(), ex);
				}
			}
		} catch (SocketTimeoutException ex) {
			// A timeout while waiting for the status or body is rewrapped as IOException naming
			// the cause's class.
			throw new IOException(ERR_MSG + ex.getClass().getName(), ex);
		} finally {
			// The connection is released on every path, including the exception paths.
			conn.disconnect();
		}
		return json;
	}

	private static JsonObject invoke(String baseURL, String body) throws MalformedURLException, ProtocolException, IOException, NoSuchAlgorithmException, GroupDoesNotExistException {
		HttpURLConnection conn = (HttpURLConnection) new URL(baseURL).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/plain");
		// The header is the hash of this exact body, so the bytes written below must not be
		// altered after hashing.
		conn.setRequestProperty("X-USERGROUP", hash(body));
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes());
			out.flush();
		} catch (UnknownHostException | ConnectException | SocketTimeoutException ex) {
			throw new IOException(ERR_MSG + ex.getClass().getName(), ex);
		}

		JsonObject json = null;
		try {
			int code = conn.getResponseCode();
			// Statuses up to 200 are read as a normal JSON reply.
			if (code <= HttpURLConnection.HTTP_OK) {
				try (InputStream in = conn.getInputStream(); JsonReader reader = Json.createReader(in)) {
					json = reader.readObject();
				}
			} else {
				try (InputStream in = conn.getErrorStream(); JsonReader reader = Json.createReader(in)) {
					json = reader.readObject();
					// HTTP 410 is reported as GroupDoesNotExistException; other error statuses
					// become IOException with the reply's code and message.
					if (code == HttpURLConnection.HTTP_GONE) {
						throw new GroupDoesNotExistException(ERR_MSG + json.getInt("code") + "/" + json.getString("msg"));
					} else {
						throw new IOException(ERR_MSG + json.getInt("code") + "/" + json.getString("msg"));
					}
				} catch (IOException ex) {
					// Any IOException from reading the error body, or thrown above, is reported
					// again with the HTTP status and exception class.
					throw new IOException(ERR_MSG + code + "/" + ex.getClass().getName(), ex);
				}
			}
		} catch (SocketTimeoutException ex) {
			throw new IOException(ERR_MSG + ex.getClass().getName(), ex);
		} finally {
			conn.disconnect();
		}
		return json;
	}

	/**
	 * Returns the lowercase hex SHA-1 digest of the prefix followed by the value, always 40
	 * characters, since SHA-1 yields 20 bytes.
	 */
	static String hash(String value) throws NoSuchAlgorithmException {
		// The usersgroup.secret system property, when set, replaces the default prefix; both sides
		// must use the same prefix for the header to match.
		value = System.getProperty("usersgroup.secret", KEY) + value;
		MessageDigest md = MessageDigest.getInstance(ALGO);
		byte[] digest = md.digest(value.getBytes());
		StringBuilder epw = new StringBuilder();
		int i, k;
		for (i = 0; i < digest.length; ++i) {
			k = digest[i] & 0xFF;
			// Adding 0x100 forces three hex digits so that dropping the first keeps a leading
			// zero: byte 0x0A gives 266, "10a", then "0a".
			epw.append(Integer.toString(k + 0x100, 16).substring(1));
		}
		return epw.toString();
	}
}
