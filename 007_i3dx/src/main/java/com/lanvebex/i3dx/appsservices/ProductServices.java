/*
 * Runs the REST calls tied to roles and licenses, and fills in product display texts. RoleDTO
 * loads the cached role.json document and maps a role name to an array of URL templates.
 * getActions fills the [[...]] placeholders of each template through replaceHolder.
 * sendRestRequestFromRole turns each template of a role into a RestCall thread that POSTs to the
 * filled URL, either for one user or for every admin or member of an environment. grantProduct
 * grants through UserRoleServices, then starts an AsynchMet thread that runs on its own cloned
 * context rather than the caller's.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import matrix.util.MatrixException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductServices {
	static private final Logger logger = LoggerFactory.getLogger(ProductServices.class);

	/**
	 * Holds the "roles" object of the role.json cache entry, read once during construction; when
	 * that read fails, roleJson stays null and every lookup returns null.
	 */
	public static class RoleDTO {
		public static final String ROLE_JSON = "role.json";
		private CacheManagerRepository cacheManagerRepository;
		private CacheManager roleCached;
		private JsonObject roleJson;
		
		public JsonObject getRoleJson() {
			return roleJson;
		}

		public RoleDTO(Matrix context) {
			this(context, null);
		}

		/**
		 * A supplied cache entry is used as given; otherwise the entry named role.json is taken
		 * from the repository for this context. Either way the JSON is read straight away.
		 */
		public RoleDTO(Matrix context, CacheManager roleCached) {
			if (roleCached != null) {
				this.roleCached = roleCached;
			} else {
				this.cacheManagerRepository = FactoryRepository.getInstance().getCacheManagerRepository(context);
				this.roleCached = this.cacheManagerRepository.getCacheManager(ROLE_JSON);
			}
			readRoleJson(context);
		}

		private void readRoleJson(Matrix context) {
			boolean exists = false;
			try {
				// A missing entry becomes "{}", which parses but has no "roles" member, so
				// roleJson ends up null and no role has any actions.
				exists = cacheManagerRepository.exists(roleCached);
				if (exists) {
					cacheManagerRepository.fetch(roleCached);
				} else {
					roleCached.setValue("{}");
				}
			} catch (Exception e) {
				// A failure while checking or fetching the entry is logged and leaves roleJson
				// null.
				logger.error("read BO {} failed : ", ROLE_JSON, e);
				return;
			}
			
			roleJson = null;
			try (JsonReader reader = Json.createReader(new StringReader(roleCached.getValue()));) {
				// Expects a top-level object such as {"roles":{"R1":["u/[[username]]"]}}; if the
				// value is not a JSON object, readObject throws out of the constructor.
				roleJson = reader.readObject().getJsonObject("roles");
			}
		}
		
		/**
		 * Returns the array stored under roleName, or null when the role is absent or role.json
		 * could not be read; a value under that key that is not an array makes getJsonArray throw
		 * ClassCastException.
		 */
		public JsonArray getRestAction(String roleName) {
			if (roleJson != null) {
				return roleJson.getJsonArray(roleName);
			}
			return null;
		}

		/**
		 * When user equals Util.hexMD5 of the lower-cased email, the email itself fills
		 * [[username]]. A failure here is logged and rethrown, so sendRestRequestFromRole skips
		 * that template.
		 */
		public String getActions(String license, String user, String email, String platform, String action) throws Exception {
			// a user given as the MD5 hash of the mail is replaced by the mail itself
			try {
				if (user.equals(Util.hexMD5(email.toLowerCase()))) {
					user = email;
				}
			} catch (Exception e) {
				logger.error("mail {} encryption failed : ", email.toLowerCase(), e);
				throw e;
			}
			// Example: action "u/[[platform]]/[[username]]" with platform "P1" and user "a@x"
			// gives "u/P1/a@x".
			String newAction = replaceHolder(action, license, user, email, platform);
			logger.debug("IN BEFORE :\naction = {}", newAction);
			return newAction;
		}

	}

	/**
	 * Sets each product's title and tooltip from the catalog keys <name>.displayName and
	 * <name>.longName, in English when locale is null. A message that is empty or starts with
	 * UNKNOWN_KEY( or NO_CATALOG( counts as missing and leaves that field unchanged. Setting a
	 * title also calls bypassDashTrimTitle. PCS records the catalog load and the loop as two laps.
	 */
	public static void hydrateNLSTitles(Collection<Product> products, Locale locale) {
		PCS pcs = new PCS("hydrate-nls-titles");
		NLSCatalog catalog = new NLSCatalog("AppsMngt_Data_Install", locale != null ? locale : Locale.ENGLISH);
		pcs.lap("catalog");
		for (Product product : products) {
			String displayName = catalog != null ? catalog.getMessage(product.getName() + ".displayName")
					: "none.displayName";
			String longName = catalog != null ? catalog.getMessage(product.getName() + ".longName") : "none.displayName";
			if (displayName != null && ! displayName.isEmpty() && ! displayName.matches("^(UNKNOWN_KEY|NO_CATALOG)\\(.*")) {
				product.setTitle(displayName);
				product.bypassDashTrimTitle();
			}
			if (longName != null && ! longName.isEmpty() && ! longName.matches("^(UNKNOWN_KEY|NO_CATALOG)\\(.*")) {
				product.setTooltip(longName);
			}
		}
		pcs.lap("products").log();
	}
	
	/**
	 * Same as the five-argument form, with an empty platform string.
	 */
	public static void grantProduct(final Matrix context, Person individual, String role, License license) throws Exception {
		grantProduct(context,individual, role, license, "");
	}
	
	/**
	 * This method will handle granting a license to a platform.
	 * 
	 * @param context
	 * @param individual
	 * @param role
	 * @param license
	 * @param platform
	 * @throws Exception
	 */
	public static void grantProduct(final Matrix context, Person individual, String role, License license, String platform) throws Exception {
		// The grant runs first and synchronously, so if it throws, no REST calls are started.
		UserRoleServices.grantProduct(context,individual, role, license, platform);
		// Run the REST calls of the license asynchronously
		Thread asynchMet = new AsynchMet(context, license.getTrigram(),individual.getLogin(context),individual.getEmailAddress(), role);
		// The license trigram is passed as the thread's role name, so role.json is looked up by
		// trigram and the trigram also fills [[license]]. The login fills [[username]], and the
		// role argument takes the slot that fills [[platform]].
		asynchMet.start();
	}
	
	/**
	 * Sends the role's REST calls once per admin or member of the environment whose state is
	 * active or pending. Each per-user call builds a new RoleDTO, so role.json is read again for
	 * every person. The raw cast treats every value of the fetched map as a Person.
	 */
	public static void sendRestRequestFromRole(Matrix context, String roleName, ComputingEnvironment platform)
			throws MatrixException, MQLException {
		for (Person person : (Collection<Person>) (Collection) ComputingEnvironmentUtil.fetchMembers(context, platform,
				HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetActiveAndPending(), null).values()) {
			sendRestRequestFromRole(context, roleName, person.getLogin(context), person.getEmailAddress(), platform.getName());
		}
	}

	/**
	 * Starts one RestCall thread per template under roleName and returns without waiting; all of
	 * these threads share one HTTP client. Nothing is sent when the role has no entry. The role
	 * name also fills [[license]].
	 */
	public static void sendRestRequestFromRole(Matrix context, String roleName, String userID, String userMail,
			String platform) {
		logger.trace("IN sendRestRequestFromRole");

		RoleDTO dto = new RoleDTO(context);
		JsonArray restActions = dto.getRestAction(roleName);
		if (restActions != null) {
			CloseableHttpClient client = HttpClients.createDefault();
			List<JsonString> action = restActions.getValuesAs(JsonString.class);
			for (JsonString x : action) {
				String template = x.getString();
				String actions = null;
				try {
					actions = dto.getActions(roleName, userID, userMail, platform, template);
				} catch (Exception e) {
					logger.error("getActions failed : ", e);
					// A template whose placeholders cannot be filled is skipped, and the remaining
					// templates still run.
					continue;
				}
				RestCall restCall = new RestCall(client, actions);
				restCall.start();
			}
		}
		logger.trace("sendRestRequestFromRole OUT");
	}

	/**
	 * Replaces [[<entity>]] by its value
	 * 
	 * @param line     line to replace holder in
	 * @param license  entity value
	 * @param userID   entity value
	 * @param userMail entity value
	 * @param platform entity value
	 * @return line where holders (format [[<entity>]]) have been replaced
	 */
	private static String replaceHolder(String line, String license, String userID, String userMail, String platform) {
		// String.replace swaps every occurrence and throws NullPointerException for a null value;
		// the caller of getActions then skips that template.
		line = line.replace("[[license]]", license);
		line = line.replace("[[username]]", userID);
		line = line.replace("[[email]]", userMail);
		return line.replace("[[platform]]", platform);
	}

	/**
	 * A single fire-and-forget POST; failures and status codes go only to the log.
	 */
	public static class RestCall extends Thread {
		HttpClient client;
		String action;

		public RestCall(HttpClient client, String action) {
			super();
			this.client = client;
			this.action = action;
		}

		@Override
		public void run() {
			// The filled template is used directly as the request URI and must be a valid absolute
			// URL. Otherwise the HttpPost constructor throws IllegalArgumentException outside the
			// try, which ends the thread.
			HttpPost request = new HttpPost(action);
			try {
				logger.debug("======this.action : {}", action);

				JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
				jsonBuilder.add("url", action);
				JsonObject jsonObj = jsonBuilder.build();
				request.setEntity(new StringEntity(jsonObj.toString()));
				// The header value is computed by HashUtil.synchroSecurity from the exact body
				// text read back from the entity, so any later change to the body would no longer
				// match the header.
				String hexxedBody = HashUtil
						.synchroSecurity(EntityUtils.toString(request.getEntity(), StandardCharsets.UTF_8));

				request.addHeader("Content-type", "application/json");
				request.setHeader("X-3DCompass", hexxedBody);
				HttpResponse response = client.execute(request);

				// getHeaders matches header names ignoring case, so "X-3DCOMPASS" finds the header
				// that was set.
				logger.debug(
						"============================ \nrequest.getHeader : {} \nrequest.body : {}response Code : {}",
						request.getHeaders("X-3DCOMPASS"), request.getEntity(), response.getStatusLine().getStatusCode());
			} catch (Exception ex) {
				logger.error("Exception in RestCall", ex);
			} finally {
				// Runs after both success and failure, and releases the connection held by this
				// request.
				request.releaseConnection();
			}
		}

	}

	/**
	 * Sends the REST calls of a role in a separate thread.
	 */
	public static class AsynchMet extends Thread {
		Matrix context;
		String roleName;
		String userID;
		String userMail;
		String platform;
		ComputingEnvironment cenv;
		/**
		 * 0 means the context clone failed and run does nothing; 1 selects the single-user path
		 * and 2 the whole-environment path.
		 */
		int action = 0;

		public AsynchMet(Matrix inContext, String inRoleName, String inUserID, String inuserMail, String inPlatform) {
			try {
				// The thread works on a clone of the caller's context; if cloning fails, the
				// constructor returns with action still 0.
				this.context = new Matrix(inContext.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run AsynchMet", e);
				return;
			}
			roleName = inRoleName;
			userID = inUserID;
			userMail = inuserMail;
			platform = inPlatform;
			this.action = 1;
		}

		public AsynchMet(Matrix inContext, String inRoleName, ComputingEnvironment inCenv) {
			try {
				this.context = new Matrix(inContext.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run AsynchMet", e);
				return;
			}
			roleName = inRoleName;
			cenv = inCenv;
			this.action = 2;
		}

		@Override
		public void run() {
			switch (action) {
			case 1: // single user
				sendRestRequestFromRole(this.context, roleName, userID, userMail, platform);
				break;
			case 2: // all members of the environment
				try {
					sendRestRequestFromRole(this.context, roleName, cenv);
				} catch (MatrixException | MQLException e) {
					logger.error("Error during sendRestRequestFromRole ", e);
				}
				break;
			default:
				break;
			}
		}
	}
}
