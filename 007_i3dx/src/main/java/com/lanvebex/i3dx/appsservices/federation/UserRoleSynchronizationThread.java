/*
 * Pushes one user's roles on a tenant to a federation service from a background thread. Either
 * constructor fixes the Matrix connection, the platform id and the person. The login-based
 * constructor resolves the person at once, so a lookup failure reaches the caller as a
 * RuntimeException before the thread starts. run calls sendUserRoles, which fetches the tenant,
 * resolves the target tenant id, checks membership, and POSTs the JSON from buildBody with a
 * bearer token from buildJwtHeader and hmacSha256. A non-200 reply stores the body through
 * addToFailureTable, while database and I/O errors escape run as RuntimeException and end the
 * thread.
 */
package com.lanvebex.i3dx.appsservices.federation;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.url.URLServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import matrix.util.MatrixException;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.CharsetUtils;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread called for synchronization on portal exchanges
 */

public class UserRoleSynchronizationThread extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(UserRoleSynchronizationThread.class);
	private final Matrix m;
	private final String platformId;
	private final Person user;

	/**
	 * @param m Matrix Connection
	 * @param platformId Platform to synchronize 
	 * @param user AppsPerson to synchronize
	 */
	public UserRoleSynchronizationThread(Matrix m, String platformId, Person user) {
		super();
		// Every instance gets the same thread name, so concurrent synchronizations cannot be told
		// apart by thread name in logs.
		this.setName("user-role-synchronization-thread");
		this.m = m;
		this.platformId = platformId;
		this.user = user;
		logger.debug("UserRoleSynchronizationThread: {}, {}", platformId, user);
	}

	/**
	 * constructor to sync by login
	 * 
	 * @param m          Matrix Connection
	 * @param platformId Platform to synchronize
	 * @param login      Login of the user to synchronize
	 */
	public UserRoleSynchronizationThread(Matrix m, String platformId, String login) {
		super();
		this.setName("user-role-synchronization-thread");
		this.m = m;
		this.platformId = platformId;
		try {
			// The person is looked up on the tenant built from platformId; the checked
			// MQLException is wrapped because this runs inside a constructor that declares no
			// exceptions.
			this.user = PersonServices.fetchByLoginAndByPlatform(m, login, new ComputingEnvironment(platformId));
		} catch (MQLException e) {
			throw new RuntimeException(e);
		}
		logger.debug("UserRoleSynchronizationThread: {}, {}", platformId, user);
	}


	/**
	 * Start Synchronization
	 */
	@Override
	public void run() {
		// The boolean result is discarded, so success or failure shows only in the logs and in the
		// failure cache.
		sendUserRoles();
	}

	/**
	 * Build the synchronization body with the user, the tenant and the user roles.
	 * 
	 * @param floatingTenant tenant to synchronize
	 * @param members        membership of the user on the tenant
	 * @return builder of the body
	 * @throws MatrixException
	 * @throws MQLException
	 */
	private JsonObjectBuilder buildBody(ComputingEnvironment floatingTenant, HasMembers members)
			throws MatrixException, MQLException {
		// Body
		JsonObjectBuilder bodyB = Json.createObjectBuilder();
		// User
		JsonObjectBuilder userB = Json.createObjectBuilder().add("id", this.user.getName());
		
		// The id is the person's name, but the login needs a read through m.
		userB.add("login", user.getLogin(m));

		bodyB.add("user", userB);
		// Tenant
		JsonObjectBuilder tenantB = Json.createObjectBuilder().add("id", floatingTenant.getName())
				.add("onlineInstance", floatingTenant.getOnlineInstance()).add("denied", members.isDenied());
		// The tenant object describes floatingTenant as given, not the tenant id resolved in
		// sendUserRoles for WU tenants, and carries the denied flag from that membership.
		bodyB.add("tenant", tenantB);
		// Roles
		JsonArrayBuilder rolesB = Json.createArrayBuilder();
		UserRoleRepository userRoleRepository=FactoryRepository.getInstance().getUserRoleRepository(m);
		// Roles are filtered by tenant name, user name and the cross-company role set, and each
		// becomes an object with four fields; with no matching roles, "roles" is sent as an empty
		// array.
		userRoleRepository.getUserRolesOnTenant(floatingTenant.getName(), this.user.getName(),userRoleRepository.getCrossCompanyRoles()).forEach(ur -> {
			rolesB.add(Json.createObjectBuilder().add("id", ur.getRoleID()).add("restricted", ur.isRestricted())
					.add("licensed", ur.isLicensed()).add("casualHour", ur.getCasualhour()));
		});
		bodyB.add("roles", rolesB);
		return bodyB;
	}

	/**
	 * Add object to result cache table.
	 * 
	 * @param userLogin id of the user to synchronize 
	 * @param body      body of the sycnhronization
	 */
	private void addToFailureTable(final String userLogin, final String body) {
		CacheManagerRepository cacheManagerRepository=FactoryRepository.getInstance().getCacheManagerRepository(m);
		// There is one entry per platform and user, for example
		// "federation-synchronization_P1_u1"; sendUserRoles passes the person's name here, not the
		// login.
		CacheManager cache = cacheManagerRepository.getCacheManager("federation-synchronization_" + platformId + "_" + userLogin);
		try {
			// Create-or-update: a later failure for the same key overwrites the stored value, so
			// only the latest failed body is kept, stored as "P1|{...}" with the platform id
			// before the first "|".
			if (cacheManagerRepository.exists(cache)) {
				cache.setValue(platformId + "|" + body);
				cacheManagerRepository.update(cache);
			} else {
				cache.setValue(platformId + "|" + body);
				cacheManagerRepository.create(cache);
			}
		} catch (MQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sync the user role
	 * once
	 * 
	 * @return result of the sync
	 */
	private boolean sendUserRoles() {
		PCS pcs = new PCS("UserRoleSynchronization.sendUserRoles");
		// PlatformID
		ComputingEnvironment floatingTenant = new ComputingEnvironment(platformId);
		try {
			m.fetch(floatingTenant);
			//Check if SaaS WU on-premise
			String pid = platformId;
			// For a WU tenant, the name of the first tenant returned by fetchByWuTenant replaces
			// the platform id for the membership check and the service URL; if that list is empty,
			// the platform id is kept.
			if (floatingTenant.isWU()) {
				List<ComputingEnvironment> uf = ComputingEnvironmentUtil.fetchByWuTenant(m,floatingTenant.getName());
				if (!uf.isEmpty()) {
					pid = uf.get(0).getName();
				}
			}
			
			ComputingEnvironment tenant = new ComputingEnvironment(pid);
			HasMembers members = new HasMembers(user, tenant);
			m.fetch(members);

			// A pending membership skips the request and returns false without writing to the
			// failure table.
			if (!members.isPending()) {
				URI uri = URI.create(URLServices.getURLForService(m, pid, "COMPASSFEDERATION")
						+ "/api/v1/synchronization/role");
				JsonObjectBuilder bodyB = this.buildBody(floatingTenant, members);
				JsonObject body = bodyB.build();
				String sbody = body.toString();
				try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
					HttpPost httpPost = new HttpPost(uri);
					httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
					httpPost.setHeader("Accept", "application/json");
					httpPost.setHeader("X-Request-ID", UUID.randomUUID().toString());
					// The token is built from a new builder seeded with the body, so the iat claim
					// added in buildJwtHeader is signed but does not appear in sbody, which is
					// sent as the entity; the signing key comes from the system property
					// federation.secret.
					httpPost.setHeader("Authorization",
							buildJwtHeader(Json.createObjectBuilder(body), System.getProperty("federation.secret", "JWT_SIGNING_KEY_PLACEHOLDER")));
					logger.debug("HttpPost is {}", uri);
					logger.debug("BODY is {}", sbody);
					StringEntity stringEntity = new StringEntity(sbody, CharsetUtils.get("UTF-8"));

					httpPost.setEntity(stringEntity);
					pcs.lap("before-request");
					try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
						pcs.lap("request");
						StatusLine statuLine = response.getStatusLine();
						logger.debug("Got response {}", statuLine);
						HttpEntity entity = response.getEntity();
						// sjson stays empty when the reply has no entity, so the error log then
						// shows an empty string.
						String sjson = "";
						if (entity != null) {
							sjson = EntityUtils.toString(entity);
							logger.debug("Response body is\n{}", sjson);
						}

						// Any status other than 200 records the sent body and returns false; the
						// response body is only logged, never parsed.
						if (statuLine.getStatusCode() != 200) {
							logger.error("Error message is not a valid JSON object: {}", sjson);
							addToFailureTable(user.getName(), sbody);
							pcs.log();
							return false;
						}
						pcs.log();
						return true;
					}

				} catch (IOException e) {
					logger.error("IOException", e);
					// I/O failures are not recorded in the failure table; they leave run as a
					// RuntimeException.
					throw new RuntimeException(e);
				}
			}
			return false;
		} catch (MQLException | MatrixException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Generate Jwt
	 * @param bodyB body to hash
	 * @param key key for hash algortihm
	 * @return jwt string
	 */
	private String buildJwtHeader(JsonObjectBuilder bodyB, String key) {
		// Jwt
		Base64.Encoder b64 = Base64.getEncoder();
		// The token has the form header.payload.signature; each segment is Base64-encoded, and the
		// signature covers the first two encoded segments joined by a dot.
		String headerJwt = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes());
		// iat is the current time in epoch milliseconds, added to the copied builder just before
		// it is built.
		bodyB.add("iat", Instant.now().toEpochMilli());
		String bodyJwt = b64.encodeToString(bodyB.build().toString().getBytes());
		String sig = b64.encodeToString(hmacSha256(headerJwt + "." + bodyJwt, key));

		return "Bearer " + headerJwt + "." + bodyJwt + "." + sig;
	}

	/**
	 * Generate hash
	 * @param stringToSign string to sign
	 * @param secret secret to use
	 * @return the byte array
	 */
	private byte[] hmacSha256(String stringToSign, String secret) {
		try {
			byte[] keyBytes = secret.getBytes(StandardCharsets.UTF_8);
			Mac hmacSha256 = Mac.getInstance("HmacSHA256");
			hmacSha256.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
			return hmacSha256.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));

		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			// The checked crypto exceptions are rethrown unchecked with an empty message, so
			// callers see only the cause.
			throw new RuntimeException("", e);
		}
	}
}
