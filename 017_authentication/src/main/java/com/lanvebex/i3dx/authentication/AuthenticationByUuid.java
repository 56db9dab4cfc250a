/*
 * Resolves the authenticated user's identifier, with an optional tenant, from a context's
 * credentials. authenticate checks and logs the inputs, and doAuthenticate then compiles the
 * expression on first use and evaluates it into a new handler. From the handler it reads the
 * tenant and the user_uuid field of the user value's JSON. When no identifier results, it tries
 * the Passport lookup, and it returns either uuid or uuid@@tenant.
 */
package com.lanvebex.i3dx.authentication;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.util.CASUtil;

import java.io.StringReader;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationByUuid {

	private static final String EXCEPTION_NO_USER_UUID = "MISSING USER_UUID";

	private static final String EXCEPTION_NO_CREDENTIALS = "NO CREDENTIALS";

	private static final String DEFAULT_GENERIC_CONFIGURATION = "remote_user";

	private static final Logger _trace = LoggerFactory.getLogger(AuthenticationByUuid.class);

	private final AuthClassConfigExpression _authClassConfigExpr;

	/**
	 * The context and args are not used here; the expression is compiled later, from the first
	 * call's args.
	 */
	public AuthenticationByUuid(Context context, String[] args) {
		this._authClassConfigExpr = new AuthClassConfigExpression();
	}

	/**
	 * Used when no argument is given; being protected, a subclass can supply another default.
	 */
	protected String getDefaultConfiguration() {
		return DEFAULT_GENERIC_CONFIGURATION;
	}

	public String authenticate(Context context, String[] args) throws Exception {
		String result = null;

		try {

			Map<String, String> credentials = context.getCredentials();

			if (credentials == null) {
				throw new Exception(EXCEPTION_NO_CREDENTIALS);
			}

			if (_trace.isDebugEnabled()) {
				if (args != null && args.length > 0) {
					_trace.debug("Arguments: {}", args.length);
					for (int i = 0; i < args.length; ++i) {
						_trace.debug(" > arg[{}] = {}", i, args[i]);
					}
				}

				// Copied into a TreeMap only so the keys log in sorted order; values are not
				// logged here.
				Set<String> keys = new TreeMap<String, String>(credentials).keySet();
				_trace.debug("Credentials: {}", keys.size());
				for (String key : keys) {
					_trace.debug(" > credential[{}]", key);
				}
			}

			result = doAuthenticate(args, credentials);

		} catch (Exception e) {
			// Logs the exception and rethrows it unchanged.
			_trace.error("authenticate() failed", e);
			throw e;
		}

		_trace.info("authenticate() ok, returns [{}]", result);
		return result;
	}

	protected String doAuthenticate(String[] args, Map<String, String> credentials) throws Exception {

		_trace.debug("doAuthenticate()");

		// The lock lets only the first caller compile; later calls reuse that tree even if they
		// pass different args.
		synchronized (_authClassConfigExpr) {
			if (_authClassConfigExpr.isNull()) {
				String config = (args != null && args.length > 0) ? args[0] : getDefaultConfiguration();
				_authClassConfigExpr.parseExpression(config);
			}
		}

		// A new handler per call, so values from one evaluation never appear in another.
		AuthClassConfigHandler handler = new AuthClassConfigHandler();

		String user_uuid = "";
		String tenant = "";

		if (_authClassConfigExpr.evaluate(credentials, handler)) {
			handler.getAll().forEach((key, value) -> {
				_trace.debug(key + " " + value);
			});

			if (handler.has("tenant")) {
				tenant = handler.get("tenant");
			}

			if (handler.has("user")) {
				String CAS_USER_ATTRIBUTES = handler.get("user");
				_trace.debug("CAS_USER_ATTRIBUTES: \n{}", CAS_USER_ATTRIBUTES);
				// The user value must be a JSON object; other text makes readObject throw, which
				// fails the whole call.
				JsonReader jsonReader = Json.createReader(new StringReader(CAS_USER_ATTRIBUTES));

				JsonObject jsonObject = jsonReader.readObject();
				jsonReader.close();

				// A JSON object without user_uuid leaves the identifier empty, which leads to the
				// fallback below.
				if (jsonObject != null && jsonObject.containsKey("user_uuid")) {
					user_uuid = jsonObject.getString("user_uuid");
				}
			}
		}

		if (user_uuid.isEmpty()) {
			// Fall back on the Passport lookup and the forwarded tenant header
			user_uuid = getUuidFromPassportLegacy(credentials);
			// Overwrites any tenant collected by the expression with the forwarded header, or with
			// an empty string.
			tenant = credentials.getOrDefault("x-forwarded-tenant", "");
		}

		if (user_uuid.isEmpty()) {
			throw new Exception(EXCEPTION_NO_USER_UUID);
		}

		_trace.debug("=> tenant: {}", tenant);
		_trace.debug("=> user: {}", user_uuid);

		// Example: uuid abc with tenant t1 returns abc@@t1; with no tenant the result is just abc.
		return tenant.isEmpty() ? user_uuid : user_uuid + "@@" + tenant;
	}

	private String getUuidFromPassportLegacy(Map<String, String> credentials) throws MatrixException {

		// Only allowed for "whereused" and "pull/self" request URIs
		String user_uuid = "";
		String where = "whereused";
		String targetTool = "pull/self";
		// The request URI is matched by substring, so any URI containing whereused or pull/self
		// qualifies.
		String name = credentials.get("HttpServletRequest.URI");
		String userPrincipal = credentials.get("HttpServletRequest.userPrincipal");
		String platform = credentials.get("platform");
		if (name != null) {
			if (name.contains(where) || name.contains(targetTool)) {
				_trace.debug("is allowed to used getUuidFromPassportLegacy");
				// Principal and platform must both be present and non-empty; otherwise the empty
				// identifier is returned and doAuthenticate throws.
				if (userPrincipal != null && platform != null && !userPrincipal.isEmpty() && !platform.isEmpty()) {
					_trace.debug(userPrincipal);
					_trace.debug(platform);

					Matrix mx = new Matrix();
					mx.authenticateAsDBAdmin();

					ComputingEnvironment computingEnvironment = new ComputingEnvironment(platform);
					DSPassportServicesREST dsPassportServicesREST = new DSPassportServicesREST(mx,
							computingEnvironment);
					Map userDetails = dsPassportServicesREST.getUserDetails(userPrincipal);
					// A missing uuid entry gives an empty string, which doAuthenticate treats as
					// failure.
					user_uuid = (String) userDetails.getOrDefault(CASUtil.Attribute.uuid, "");
				} else {
					_trace.debug("is allowed to used getUuidFromPassportLegacy but missing params");
				}
			}
		}
		return user_uuid;
	}

}
