/*
 * Client for a Passport REST service that resolves a base URL when constructed, checks once
 * whether the service answers, and then looks up users or registers notification URLs. The URL
 * comes from the service configuration or the PASSPORT_URL property, with every endpoint path
 * appended to it directly. isUp pings the base URL and then fetches an skey, which is cached per
 * base URL and kept in ssocas. User lookups send either a decrypted client id and secret from the
 * feature repository or that skey, and the JSON reply is flattened into strings and handed to
 * CASUtil.read. The two-factor check builds on those attributes, and the public calls return empty
 * or false results when isUp fails.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.repository.FeatureRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.passport.PassportSecret;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.util.AESUtil;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.CASUtil.Attribute;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import matrix.db.Context;

import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DSPassportServicesREST {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DSPassportServicesREST.class);

	private static final String SKEY = "<PASSPORT_SKEY>";

	/**
	 * Passed as the TTL to Cache.put, so 12 * 60 * 60 gives 43200.
	 */
	private static final int SKEY_CACHE_TTL = 12 * 60 * 60; // 12h

	private static final String SKEY_URL = "api/public/skey";
	private static final String USER_INFO_URL = "api/private/user/v2/get";

	private static final String NOTIFICATION_URL = "api/private/services/updateNotifUrls";

	private static final String NOTIFICATION_SERVICE = "3dexperience";

	private static final String USER_NOT_FOUND = "user.not.found";
	private static final String USER_EXISTS_NO_DETAILS = "user.exists.with.no.details.available";

	private static final String SECRET_KEY = "secretKey";
	private static final String CLIENT_ID = "clientId";

	private static final String USER_DETAILS = "userDetails";

	private static final String MESSAGES = "messages";

	private String passportUrl;
	/**
	 * Tri-state flag: null means not yet checked; isUp and init set it, and nothing resets it, so
	 * the first outcome holds for this instance's lifetime.
	 */
	private Boolean up;
	/**
	 * Holds the last skey read from or written to the shared cache; it becomes null when a fetch
	 * fails.
	 */
	private String ssocas = "";
	/**
	 * Kept so that getUserDetails can build a fresh Matrix for each repository lookup of the
	 * stored client secret.
	 */
	private Context context;

	public enum SearchType {
		username, email
	}

	@Deprecated
	public DSPassportServicesREST(Matrix matrix) {
		this.context = matrix.getContext();
		this.passportUrl = initPassportUrl(matrix, "deprecated");
	}

	public DSPassportServicesREST(Matrix matrix, ComputingEnvironment env) {
		this.context = matrix.getContext();
		// A null environment or one with an empty name falls back to the "deprecated" environment.
		String envName = env != null && !env.getName().isEmpty() ? env.getName() : "deprecated";
		this.passportUrl = initPassportUrl(matrix, envName);
	}

	@Deprecated
	public DSPassportServicesREST(Matrix matrix, String passportUrl) {
		this.context = matrix.getContext();
		this.passportUrl = passportUrl;
	}

	/**
	 * Memoized: the first call pings and, on success, fetches the skey through init; later calls
	 * return the stored result without any network call.
	 */
	public boolean isUp() {
		if (up == null) {
			up = ping();
			if (up) {
				init();
			} else {
				up = false;
			}
		}
		return up;
	}

	/**
	 * Only reached after a successful ping; a missing skey still marks the service as down,
	 * because authenticated calls would fail without it.
	 */
	private void init() {
		ssocas = getSkeyCached();
		if(ssocas == null) {
			LOGGER.error("Call to DSPassport getSkey failed");
			up = false ;
		}
		else up = true ;
	}

	/**
	 * Assigns this.passportUrl as a side effect and also returns it; the constructors store the
	 * same value again. If neither source yields a URL, the result stays null or empty.
	 */
	private String initPassportUrl(Matrix matrix, String environment) {
		// Get URL from the service configuration
		Map<String, String> urlMap = URLServices.getServiceURL(matrix, environment);
		if (urlMap != null && urlMap.containsKey("3DPASSPORT")) {
			this.passportUrl = URLServices.getServiceURL(matrix, environment)
					.get("3DPASSPORT");
		}

		// If not configured, fall back to the PASSPORT_URL environment property
		if (this.passportUrl == null || this.passportUrl.isEmpty()) {
			LOGGER.debug("No input passport url, fetch passport url from conf");
			try {
				this.passportUrl = getPassportUrlFromEnvironmentProperty(matrix.getContext());
			} catch (FrameworkException e) {
				LOGGER.error("No passport URL found in conf");
			}
		}

		// Strip the /cas context root
		if (!(passportUrl == null || passportUrl.isEmpty())) {
			this.passportUrl = URLUtil.addSlashIfNeeded(this.passportUrl);
			this.passportUrl = this.passportUrl.replace("/cas", "");
		}

		LOGGER.debug("init passport url {}", this.passportUrl);
		return this.passportUrl;
	}

	/**
	 * Sends an empty POST to the base URL with the default client; only status 200 counts as up,
	 * and any other status or exception yields false.
	 */
	private boolean ping() {
		try (CloseableHttpClient httpclient = createHttpClient()) {
			HttpPost httpPost = new HttpPost(this.passportUrl);
			LOGGER.debug("Ping Passport url {} {}", this.passportUrl, httpPost);
			try (CloseableHttpResponse response = httpclient.execute(httpPost)) {
				LOGGER.debug("Passport ping response is {}", response.getStatusLine());
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					LOGGER.debug("Passport ping successful");
					return true;
				} else {
					LOGGER.error("Passport ping: return code is {}", response.getStatusLine().getStatusCode());
					return false;
				}
			}
		} catch (Exception e) {
			LOGGER.error("Exception during Passport ping", e);
		}
		return false;
	}

	private String getSkey() {
		PCS pcs = new PCS("Passport getSkey");
		String url = (passportUrl + SKEY_URL);
		String skey = null;
		try (CloseableHttpClient httpclient = createHttpClient()) {
			HttpPost httpPost = new HttpPost(url);
			// The request body is the fixed SKEY constant.
			httpPost.setEntity(new StringEntity(SKEY));
			LOGGER.debug("Passport getSkey url {} {}", this.passportUrl, httpPost);
			try (CloseableHttpResponse response = httpclient.execute(httpPost)) {
				LOGGER.debug("Passport ping response is {}", response.getStatusLine());
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					ResponseHandler<String> rh = new BasicResponseHandler();
					// BasicResponseHandler returns the body text, and every double quote is then
					// stripped, so a JSON string reply "abc" becomes abc.
					skey = rh.handleResponse(response).replace("\"", "");
					LOGGER.debug("Passport getSkey successful");
				} else {
					LOGGER.error("Passport getSkey: return code is {}", response.getStatusLine().getStatusCode());
				}
			}
		} catch (Exception e) {
			LOGGER.error("Exception during Passport getSkey", e);
		}
		pcs.log();

		// Null when the status is not 200 or an exception occurred; callers treat null as a failed
		// fetch.
		return skey;
	}

	/**
	 * Call Cache to check if skey for Passport is filled, refresh cache if
	 * necessary
	 *
	 * @return the skey, or null if it could not be fetched
	 */
	private String getSkeyCached() {
		PCS pcs = new PCS("getlogin-cached");

		this.ssocas = (String) Cache.cache.get(getSkeyCacheKey());
		pcs.lap("get-cached");

		// A missing or empty cached value is a miss; the fetched value is then cached whatever it
		// is, and an empty value will count as a miss again on the next call.
		if (null == this.ssocas || this.ssocas.isEmpty()) {
			// Not here ? compute it
			this.ssocas = getSkey();
			pcs.lap("compute");

			// Put in cache
			Cache.cache.put(getSkeyCacheKey(), this.ssocas, SKEY_CACHE_TTL);
			pcs.lap("put-cache");
		}

		pcs.lap("done").log();
		return this.ssocas;
	}

	private String getSkeyCacheKey() {
		// Cache.cache is static and shared, so including the base URL keeps instances that point
		// at different Passport hosts from reusing each other's skey.
		return "ssocas-" + this.passportUrl;
	}

	/**
	 * Envelope encryption: the JSON {clientId, secretKey} is encrypted with a fresh per-call key,
	 * and that key is encrypted with the master key. The result {"data": ..., "key": ...} is the
	 * shape that findAndDecryptPassportSecretKey hands whole to the master-key AESUtil.decrypt.
	 */
	public JsonObject encryptPassportSecretKey(String clientId, String secretKey) throws Exception {
		JsonObject secret = Json.createObjectBuilder()
				.add(CLIENT_ID, clientId)
				.add(SECRET_KEY, secretKey)
				.build();
		// Data is encrypted with a fresh key, which is itself encrypted with the master key
		String ranomNewAESKey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		JsonObject res;
		AESUtil aesUtilMaster = new AESUtil("<AES_MASTER_KEY>");
		AESUtil aesUtilNew = new AESUtil(ranomNewAESKey);

		// The fresh key is the first 16 of the 32 hex characters of a random UUID with its dashes
		// removed.
		String dataEnc = aesUtilNew.encryptAndBase64URLEncode(secret.toString());
		String aesKeyEnc = aesUtilMaster.encryptAndBase64URLEncode(ranomNewAESKey);
		res = Json.createObjectBuilder().add("data", dataEnc).add("key", aesKeyEnc).build();

		return res;
	}

	/**
	 * Returns empty when the repository yields an empty string, when decryption or parsing fails
	 * (logged only), or when the decrypted object lacks either clientId or secretKey.
	 */
	public Optional<PassportSecret> findAndDecryptPassportSecretKey(FeatureRepository repository) {
		String json = repository.findPassportSecretKey();

		Optional<PassportSecret> res = Optional.empty();
		String data = "";
		if (!json.isEmpty()) {
			try (JsonReader reader = Json.createReader(new StringReader(json))) {
				JsonObject jsonObject = reader.readObject();
				// Decrypt with the master key
				AESUtil aesUtil = new AESUtil("<AES_MASTER_KEY>");
				// data stays "" if decryption throws, which skips the second parse below.
				data = aesUtil.decrypt(jsonObject);
			} catch (Exception e1) {
				LOGGER.error("fetchAndDecryptSecuredPassportSkey", e1);
			}

			if (!data.isEmpty()) {
				try (JsonReader reader = Json.createReader(new StringReader(data))) {
					JsonObject dataJO = reader.readObject();
					if (dataJO.containsKey(CLIENT_ID) && dataJO.containsKey(SECRET_KEY)) {
						PassportSecret iSecret = new PassportSecret();
						iSecret.setClientId(dataJO.getString(CLIENT_ID));
						iSecret.setSecret(dataJO.getString(SECRET_KEY));
						res = Optional.of(iSecret);
					}
				} catch (Exception e1) {
					LOGGER.error("fetchAndDecryptSecuredPassportSkey", e1);
				}
			}
		}

		return res;
	}

	public Map<Attribute, String> getUserDetails(String login) {
		return getUserDetails(login, StringUtil.isValidEmail(login) ? SearchType.email : SearchType.username);
	}

	/**
	 * Never returns null: when the service is down, isUp gives an empty map; HTTP errors and
	 * exceptions leave handledResult empty, and CASUtil.read is then given an empty map.
	 */
	public Map<Attribute, String> getUserDetails(String input, SearchType searchType) {
		if (!isUp()) {
			LOGGER.error("Passport is down or getSkey failed, cannot call getUserDetails_3ds at {}", this.passportUrl);
			return new HashMap<>();
		}

		PCS pcs = new PCS("DSPassport getUserDetails");
		Map<String, Object> handledResult = new HashMap<>();

		String url = (passportUrl + USER_INFO_URL);
		// Uses the lax-redirect client, the only call here that follows redirects on POST.
		try (CloseableHttpClient httpclient = createHttpClientWithRedirectStrategy()) {
			HttpPost httpPost = new HttpPost(url);
			JsonObject object = Json.createObjectBuilder().add(searchType.name(), input).build();
			String json = object.toString();
			LOGGER.debug("Passport url is {}", url);
			LOGGER.debug("Passport getUserDetails json is {}", json);
			httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("Accept", "application/json");

			// The secret is read and decrypted again on every lookup rather than kept on the
			// instance.
			FeatureRepository repository = new FeatureRepositoryImpl(new Matrix(this.context));
			Optional<PassportSecret> secret = findAndDecryptPassportSecretKey(repository);
			// A stored client id and secret take precedence over the skey; the two are never sent
			// together.
			if (secret.isPresent()) {
				// Use client id and secret when available
				httpPost.setHeader("DS-Client-Id", secret.get().getClientId());
				httpPost.setHeader("DS-Client-Secret", secret.get().getSecret());
				LOGGER.debug("Passport will be call with DS-Client-Id :{}", secret.get().getClientId());
			} else {
				// Goes through the cache again rather than using ssocas, so an skey that has
				// expired since isUp is fetched anew.
				httpPost.setHeader("skey", getSkeyCached());
				LOGGER.debug("Passport will be call with skey");
			}

			try (CloseableHttpResponse response = httpclient.execute(httpPost)) {
				// Statuses below 400 reach the handler, but BasicResponseHandler throws for any
				// status of 300 or above, so an unfollowed redirect ends in the catch with an
				// empty result.
				if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) { //>= 400
					LOGGER.error("Passport getUserDetails: return code is {} for {}", response.getStatusLine().getStatusCode(), url);
				} else {
					ResponseHandler<String> rh = new BasicResponseHandler();
					String body = rh.handleResponse(response);
					LOGGER.debug("Passport return code ({}) getUserDetails: body is {}", response.getStatusLine().getStatusCode(), body);
					handledResult = parseUserDetails(body);
				}
			}

		} catch (Exception e) {
			LOGGER.error("Exception during Passport ping", e);
		}

		pcs.lap("handled").log();
		return CASUtil.read(handledResult);
	}

	/**
	 * Return a Map of parsed attributes
	 *
	 * @param body JSON response body from Passport
	 * @return attribute names mapped to their values without quotes
	 */
	public static Map<String, Object> parseUserDetails(String body) {
		try (JsonReader jsonReader = Json.createReader(new StringReader(body))) {
			Map<String, Object> res = new HashMap<>();

			JsonObject jsonObject = jsonReader.readObject();
			// 0 -> found
			// -1 or 1 -> details only read when a known message is present
			// other -> error
			if (jsonObject.containsKey("code")) {
				if (jsonObject.getInt("code") == 0) {
					// Attributes for 0
					//userDetails->fields => user attributes found
					JsonObject dataNode = jsonObject.getJsonObject(USER_DETAILS).getJsonObject("fields");
					if (dataNode != null && !dataNode.isEmpty()) {
						dataNode.forEach((String key, JsonValue value) -> {
							res.put(key, value.toString().replace("\"", ""));
						});
					}
					JsonObject tenantNode = jsonObject.getJsonObject("tenant");
					if (tenantNode != null && !tenantNode.isEmpty()) {
						tenantNode.forEach((String key, JsonValue value) -> {
							res.put(key, value.toString().replace("\"", ""));
						});
					}
					LOGGER.debug("Passport getUserDetails successful (code 0)");
				} else if (jsonObject.getInt("code") == -1 || jsonObject.getInt("code") == 1) {
					// Attributes are only read when messages and userDetails are both present
					if (!jsonObject.containsKey(MESSAGES)
							|| !jsonObject.containsKey(USER_DETAILS)) {
						LOGGER.error("Passport getUserDetails code is -1 or 1");
					} else {
						// JSON null is checked first because getJsonArray on a JSON null value
						// throws a ClassCastException rather than returning null.
						if (!JsonValue.NULL.equals(jsonObject.get(MESSAGES))) {
							JsonArray arr = jsonObject.getJsonArray(MESSAGES);
							if (arr != null && !arr.isEmpty()) {
								// Walks indices 0 to size-1, and only whether one of the two known
								// messages exists matters. For example
								// {"code":-1,"messages":["user.not.found"],"userDetails":{"fields":{"x":"y"}}}
								// yields {x=y}.
								Optional<String> found = IntStream.iterate(0, e -> e + 1)
										.limit(arr.size())
										.mapToObj(arr::getString)
										.filter((message) -> (message.equals(USER_NOT_FOUND) || message.equals(USER_EXISTS_NO_DETAILS)))
										.findFirst();
								if (found.isPresent()) {
									if (!JsonValue.NULL.equals(jsonObject.get(USER_DETAILS))) {
										JsonObject userDetails = jsonObject.getJsonObject(USER_DETAILS);
										if (userDetails != null && !userDetails.isEmpty()) {
											if (!JsonValue.NULL.equals(userDetails.get("fields"))) {
												JsonObject dataNode = userDetails.getJsonObject("fields");
												if (dataNode != null && !dataNode.isEmpty()) {
													dataNode.forEach((String key, JsonValue value) -> {
														res.put(key, value.toString().replace("\"", ""));
													});
													LOGGER.debug("Passport getUserDetails successful (code -1)");
												} else {
													LOGGER.error("Passport getUserDetails code is -1 or 1 with no fields node");
												}
											} else {
												LOGGER.error("Passport getUserDetails code is -1 or 1 with fields = null");
											}
										} else {
											LOGGER.error("Passport getUserDetails code is -1 or 1 with no userDetails node");
										}
										// Tenant entries are still merged when the fields node is
										// missing or empty, as long as a known message and a
										// non-null userDetails are present.
										JsonObject tenantNode = jsonObject.getJsonObject("tenant");
										if (tenantNode != null && !tenantNode.isEmpty()) {
											tenantNode.forEach((String key, JsonValue value) -> {
												res.put(key, value.toString().replace("\"", ""));
											});
										}
									} else {
										LOGGER.error("Passport getUserDetails code is -1 or 1 with userDetails = null");
										return res;
									}
								} else {
									LOGGER.error("Passport getUserDetails code is -1 or 1 and message {} is not present", USER_NOT_FOUND);
									return res;
								}
							} else {
								LOGGER.error("Passport getUserDetails code is -1 or 1 with no messages node");
								return res;
							}
						} else {
							LOGGER.error("Passport getUserDetails code is -1 or 1 with message = null");
							return res;
						}
					}
				} else {
					LOGGER.error("Passport getUserDetails post is not 0 or -1");
					return res;
				}
			} else {
				LOGGER.error("Passport getUserDetails error");
				return res;
			}
			return res;
		}
	}

	/**
	 * LaxRedirectStrategy also follows redirects for POST requests. A new client is built on each
	 * call, and callers close it with try-with-resources.
	 */
	public CloseableHttpClient createHttpClientWithRedirectStrategy() {
		return HttpClientBuilder.create()
				.setRedirectStrategy(new LaxRedirectStrategy())
				.build();
	}

	public Map<String, Boolean> isTwoFAByEmail(Collection<Person> members) {
		// One HTTP lookup is made per member; Collectors.toMap throws IllegalStateException if two
		// members share an email address.
		return isTwoFA(members.stream().map(Person::getEmailAddress), SearchType.email);
	}

	private Map<String, Boolean> isTwoFA(Stream<String> members, SearchType type) {
		return members
				.map(id -> new AbstractMap.SimpleEntry<>(id, isTwoFA(id, type)))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	public boolean isTwoFA(String emailAddress, SearchType type) {
		// The type decides the search field, so the first argument may also be a username.
		Map<Attribute, String> props = getUserDetails(emailAddress, type);
		// True only for a case-insensitive "true"; a down service, failed lookup or missing
		// attribute all give false.
		return props.containsKey(Attribute.twoFaActive) && "true".equalsIgnoreCase(props.get(Attribute.twoFaActive));
	}

	/**
	 * Reads a map already returned by getUserDetails and makes no network call.
	 */
	public boolean usingDelegatedAuthentication(Map<Attribute, String> props) {
		return props.containsKey(Attribute.usingDelegatedAuthentication)
				&& "true".equalsIgnoreCase(props.get(Attribute.usingDelegatedAuthentication));
	}

	/**
	 * Sends {"serviceName":"3dexperience","urlsToAdd":[notifurl]} and always authenticates with
	 * the cached skey, never with the client secret.
	 */
	public boolean registerUserUpdateTrigger(String notifurl) {
		if (!isUp()) {
			LOGGER.error("Passport is down or getSkey failed, cannot call registerUserUpdateTrigger at {}",
					this.passportUrl);
			return false;
		}
		PCS pcs = new PCS("Passport registerUserUpdateTrigger");
		boolean done = false;
		String url = (passportUrl + NOTIFICATION_URL);

		try (CloseableHttpClient httpclient = createHttpClient()) {
			HttpPost httpPost = new HttpPost(url);

			JsonObject object = Json.createObjectBuilder()
					.add("serviceName", NOTIFICATION_SERVICE)
					.add("urlsToAdd", Json.createArrayBuilder().add(notifurl))
					.build();

			String json = object.toString();
			httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("Accept", "application/json");
			String skey = getSkeyCached();

			httpPost.setHeader("skey", skey);

			LOGGER.debug("Passport registerUserUpdateTrigger url {} {}", url, httpPost);
			try (CloseableHttpResponse response = httpclient.execute(httpPost)) {
				if (response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
					ResponseHandler<String> rh = new BasicResponseHandler();
					String body = rh.handleResponse(response);
					LOGGER.debug("Passport registerUserUpdateTrigger: body is {}", body);
					try (JsonReader jsonReader = Json.createReader(new StringReader(body))) {
						JsonObject jsonObject = jsonReader.readObject();
						// The check compares the JSON text of code: the number 0 passes, but the
						// string "0" renders with its quotes and fails. A reply without code
						// throws, and the outer catch then leaves done false.
						if (jsonObject.get("code").toString().equals("0")) {
							LOGGER.debug("Passport registerUserUpdateTrigger successful");
							done = true;
						} else {
							LOGGER.error("Passport registerUserUpdateTrigger: return url is {}", url);
							LOGGER.error("Passport registerUserUpdateTrigger: return json is {}", json);
							LOGGER.error("Passport registerUserUpdateTrigger: return body is {}", body);
							LOGGER.error("Passport registerUserUpdateTrigger: return code is {}",
									response.getStatusLine().getStatusCode());
						}

					}

				} else {
					LOGGER.error("Passport registerUserUpdateTrigger: return url is {}", url);
					LOGGER.error("Passport registerUserUpdateTrigger: return json is {}", json);
					LOGGER.error("Passport registerUserUpdateTrigger: return code is {}",
							response.getStatusLine().getStatusCode());
				}
			}

		} catch (Exception e) {
			LOGGER.error("Exception during Passport registerUserUpdateTrigger", e);
		}
		pcs.log();

		return done;
	}

	/**
	 * FrameworkException propagates; initPassportUrl catches it and logs that no URL was found.
	 */
	public String getPassportUrlFromEnvironmentProperty(Context context) throws FrameworkException {
		return PropertyUtil.getEnvironmentProperty(context, "PASSPORT_URL");

	}

	public CloseableHttpClient createHttpClient() {
		// Default client: unlike createHttpClientWithRedirectStrategy, it is not set up to follow
		// redirects on POST, and ping, getSkey and registerUserUpdateTrigger use it.
		return HttpClients.createDefault();
	}

}
