/*
 * Connects public marketplace platforms with private platforms and manages the application that a
 * marketplace role gets on a platform. getRedirectURL gets the marketplace service URLs from
 * getMarketPlaceURLs and puts the platform, role, marketplace URL and tenant ID into a token
 * encrypted with PASS_PHRASE. createService decrypts that token with the same phrase and calls
 * FirstManagerServices.addFirstPrivateManager with its fields. isPMPPushedPlatform checks a
 * platform's ticket or push data for such a role. createPMPApp, updatePMPApp and the getPMPApp
 * methods write and read the matching application through Matrix, and the two writers clear the
 * application cache and refresh Compass after a change.
 */
package com.lanvebex.i3dx.appsservices.business;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.Ticket;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.AppsServices;
import com.lanvebex.i3dx.appsservices.FirstManagerServices;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.compassServices.CompassServices;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.Security;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.util.MatrixException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessMngtServices
{
	private static final Logger logger = LoggerFactory.getLogger(BusinessMngtServices.class);
	/**
	 * Key for both Security.encrypt and Security.decrypt: tokens built by getRedirectURL are read
	 * by createService with this same value, so changing it makes tokens issued before the change
	 * unreadable.
	 */
	private final static String PASS_PHRASE = "REPLACE_WITH_PASS_PHRASE";

	public static String getPassPhrase() 
	{
		return PASS_PHRASE;
	}

	/**
	 * Returns a map from public tenant ID to that platform's full service-name-to-URL map, holding
	 * only platforms whose services include MARKETPLACE; returns null if any step fails.
	 */
	public static Map<String, Map<String, String>> getMarketPlaceURLs (Matrix matrix)
	{
		PCS pcs = new PCS("getMarketPlaceURL");
		Map<String, Map<String, String>> tenantIdTopmarketPlaceURL = new HashMap<>();
		try
		{
			// Only reads are done, so the finally block aborts rather than commits.
			matrix.beginTransactionReadOnly();
			Map<String, ComputingEnvironment> platforms = ComputingEnvironmentUtil.fetchPublicPlatforms(matrix);
			pcs.lap("fetch-marketplace-platform");
			
			for (Entry<String, ComputingEnvironment> platform : platforms.entrySet())
			{
				Map<String, String> urls  = URLServices.getServiceURL(matrix, platform.getKey(), true);
				if (urls.containsKey(AppsMngtConstants.ServiceName.MARKETPLACE.name()))
				{
					logger.debug("fetch services for public tenant ID : {}", platform.getKey());
					tenantIdTopmarketPlaceURL.put(platform.getKey(), urls);
					pcs.lap("fetch-marketplace-service-url");
				}
			}
		} 
		catch (Exception e) 
		{
			logger.error("An error as occured when trying to get MarketPlace Service URL : {}", e.getMessage());
			return null;
		}
		finally
		{
			try 
			{
				matrix.abort();
			} 
			catch (MatrixException e) 
			{
				logger.error("An error as occured when trying to close MQL transaction : {}", e.getMessage());
				// A return inside finally replaces the normal result, so a failed abort yields
				// null even after a successful fetch.
				return null;
			}
		}
		logger.debug("MarketPlace URLs : {}", tenantIdTopmarketPlaceURL);
		pcs.log();
		return tenantIdTopmarketPlaceURL;
	}

	/**
	 * Returns one redirect URL per public tenant, keyed by tenant ID, or null when
	 * getMarketPlaceURLs failed; an empty map means no platform offers MARKETPLACE.
	 */
	public static Map<String, String> getRedirectURL(Matrix matrix, String role, String platformId) throws SecurityError 
	{
		PCS pcs = new PCS("getRedirectURL");
		Map<String, Map<String, String>> marketPlaceURLs = getMarketPlaceURLs(matrix);
		Map<String, String> urls = null;
		if (marketPlaceURLs == null)
		{
			return null;
		}
		urls = new HashMap<>();
		for (Entry<String, Map<String, String>> marketPlaceURL : marketPlaceURLs.entrySet()) 
		{
			String tenantId = marketPlaceURL.getKey();
			// These four fields are exactly the ones createService reads back after decrypting the
			// token.
			JsonObjectBuilder jsonInfo = Json.createObjectBuilder()
					.add("platform",platformId)
					.add("role", role);
			Map<String, String> marketPlaceUrl = marketPlaceURL.getValue();
			jsonInfo.add("url", marketPlaceUrl.get(AppsMngtConstants.ServiceName.MARKETPLACE.name()));
			jsonInfo.add("publicTenantID", tenantId);
			String serviceName = getService(role);
			// getService returns "MPPresentation", so the URL is looked up under "MPPRESENTATION";
			// the platform ID is encrypted again inside this URL before the whole URL is Base64
			// URL-safe encoded.
			String serviceURLencoded = Base64.encodeBase64URLSafeString((marketPlaceUrl.get(serviceName.toUpperCase())+"/enterprise-marketplace-creation?platform="+Security.encrypt(platformId, PASS_PHRASE)).getBytes());
			String token = Security.encrypt(jsonInfo.build().toString(), PASS_PHRASE);
			
			pcs.lap("encrypt-token");
			
			// The result has the form <3DCOMPASS
			// URL>/resources/AppsMngtSynchro/api/v1/?token=...&url=...&service=MPPresentation&platform=<tenantId>.
			urls.put(tenantId,
					marketPlaceUrl.get("3DCOMPASS")+"/resources/AppsMngtSynchro/api/v1/?token="+token
					+"&url="+serviceURLencoded
					+"&service="+serviceName
					+"&platform="+tenantId);

		}
		pcs.log();
		return urls;
	}

	/**
	 * Every role falls to the default branch, so the result is always "MPPresentation".
	 */
	private static String getService(String role) 
	{
		String serviceUrl = "";
		switch (role)
		{
		default :
			serviceUrl = "MPPresentation";
		}
		return serviceUrl;
	}

	/**
	 * Decrypts a token made by getRedirectURL; a missing field reads as an empty string. On
	 * success nothing is added to responseJson, and on failure "error" and "error_type" are set,
	 * with "br" for an unsupported role and "sr" for a failed manager creation.
	 */
	public static void createService (JsonObjectBuilder responseJson, Matrix matrix, String token, Map<CASUtil.Attribute, String> personInfo) throws Exception 
	{
		try (JsonReader jsonReader = Json.createReader(new StringReader(Security.decrypt(token, PASS_PHRASE, 0))))
		{
			JsonObject tokenInfo = jsonReader.readObject();
			String role = tokenInfo.getString("role", "");
			
			// The role is checked before any write, so an unsupported role changes no data.
			if (!MarketPlaceServiceConfig.isEMP(role))
			{
				// check role
				responseJson.add("error", "Bad Request : role " + role + " isn't supported");
				responseJson.add("error_type", "br");
			}
			else if (FirstManagerServices.FIRST_MANAGER_STATUS.SUCCESS.equals(FirstManagerServices.addFirstPrivateManager(matrix, tokenInfo.getString("publicTenantID", ""), tokenInfo.getString("platform", ""), role, tokenInfo.getString("url", ""), personInfo)))
			{
				// Both the startup timestamp and the person's last-modified value are updated for
				// the CAS user's id, and only after the manager was added.
				PersonUtil.updateStartupLastModified(matrix, personInfo.get(CASUtil.Attribute.id));
				PersonServices.updateLastModified(matrix, BusinessObjectFactory.getInstance().getPerson(personInfo.get(CASUtil.Attribute.id)));
				logger.debug("Everything is OK");
			}
			else
			{
				responseJson.add("error", "Server Error : AddFirtManager Failed");
				responseJson.add("error_type", "sr");
			}
		}
	}

	public static boolean isPMPPushedPlatform(Matrix matrix, String platform) throws MQLException
	{
		return isPMPPushedPlatform(matrix, platform, null);
	}

	/**
	 * A non-null role that is not an EMP role gives false without reading anything. If a ticket
	 * named after the platform exists, its type decides; otherwise the push's SynchroData is
	 * searched.
	 */
	public static boolean isPMPPushedPlatform(Matrix matrix, String platform, String role) throws MQLException
	{
		logger.debug("Is platform {} have been pushed with PMP role [{}]", platform, role);
		if (role != null &&  !MarketPlaceServiceConfig.isEMP(role)){
			return false;
		}
		Ticket ticket = new Ticket(platform);
		if (matrix.exists(ticket))
		{
			List<String> attributeNames = new ArrayList<>();
			attributeNames.add("Ticket Type");
			matrix.fetch(ticket, attributeNames);
			// Any ticket type other than PLATFORM counts as pushed.
			return !Ticket.Type.PLATFORM.equals(ticket.getTicketType());
		}
		else
		{
			Push push = new Push(platform);
			List<String> attributeNames = new ArrayList<>();
			attributeNames.add("SynchroData");
			if (PushUtil.fetchPushAttributes(matrix, push, attributeNames))
			{
				logger.debug("push data : [{}]", push.getData());
				Map<String, String> pushAttribute = null;
				if (role != null) {
					// Matches the text "id":"<role>" including the closing quote, so role R1
					// matches "id":"R1" but not "id":"R10".
					StringBuilder roleId = new StringBuilder("\"id\"").append(":\"").append(role).append("\"");
					return push.getData().contains(roleId.toString());
				}
				// With no role given, any configured EMP role found in the push data is enough.
				for (String pmpRole : MarketPlaceServiceConfig.getEMPRole()) 
				{
					StringBuilder roleId = new StringBuilder("\"id\"").append(":\"").append(pmpRole).append("\"");
					if (push.getData().contains(roleId.toString()))
					{
						logger.debug("Platform {} have been pushed with PMP role {}", platform, pmpRole);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Creates an application named with a random product name prefixed by the role and a dash, and
	 * links it privately to the platform. Failures are logged, not thrown, so callers cannot tell
	 * whether the app was created.
	 */
	public static void createPMPApp(Matrix matrix, String appName, ComputingEnvironment platform, String role, String url, String icon, Person person) 
	{
		PCS pcs = new PCS("createPMPApp");
		final String suffix = "";
		String appDisplayName = "";

		String platformName;
		try 
		{
			String productName = role+"-";
			// If no name can be generated, the method returns before any transaction starts.
			platformName = com.lanvebex.i3dx.appsmodel.model.util.ProductUtil.randomProductName(matrix, productName);
		} 
		catch (Exception e) 
		{
			logger.error("Name generation failed : {}", e.getMessage());
			return;
		}
		
		pcs.lap("random");
		logger.debug("Generated random product id {}", platformName);
		Application app = new Application(platformName + suffix);
		app.setBrand("PMP");
		app.setDisplayName(appName);
		app.setAppName(appName);
		app.setIcon(icon);
		app.setTags(role);
		app.setQuadrant(Application.Quadrant.Search);
		app.setAppType("service");

		switch (role)
		{
		default :
			app.setService("MPPresentation");
			app.setUrl(url);
			// Marks whether commit succeeded, so that a failure in cache clearing or Compass
			// refresh does not abort a transaction that is already closed.
			boolean committed = false;
			try 
			{
				matrix.beginTransactionReadWrite();
				pcs.lap("transaction");
				matrix.create(app);
				pcs.lap("app");
				
				AuthorizedAppOn rel = new AuthorizedAppOn(app,platform);
				// An existing relationship is fetched first so its stored values are loaded before
				// visibility is set to Private.
				if (matrix.exists(rel)) matrix.fetch(rel);
				rel.setVisibility(AuthorizedAppOn.Visibility.Private.toString());
				matrix.connect(rel);
				
				PersonServices.refreshCompassID(matrix, person);
				pcs.lap("refresh-id");
				matrix.commit();
				committed = true;
				pcs.lap("commit");
				AppsServices.clearApplicationCache(matrix);
				pcs.lap("clear-cache");
				CompassServices.refresh(matrix, platform);
				pcs.lap("compass-refresh").log();
			}
			catch (Exception e) 
			{
				logger.error("App creation failed : {}", e.getMessage());
				if (!committed)
				{
					try
					{
						matrix.abort();
					}
					catch (MatrixException ae)
					{
						logger.error("An error as occured when trying to close MQL transaction : {}", ae.getMessage());
					}
				}
			}
		}
		pcs.log();
	}

	/**
	 * Changes only the first application that ApplicationUtil.getPMPApp returns; an empty result
	 * makes get(0) throw IndexOutOfBoundsException. Both appDisplayName and appIcon must be
	 * non-null.
	 */
	public static void updatePMPApp (Matrix matrix, String appDisplayName, ComputingEnvironment environment, String appIcon, String role) throws MatrixException, IOException, MQLException
	{
		PCS pcs = new PCS("updatePMPApp");
		Map<String, String> pmpAppInfo = ApplicationUtil.getPMPApp(matrix, environment.getName(), role).get(0);
		pcs.lap("get-app");
		String appName = pmpAppInfo.get("name");
		Application prodApp = new Application(appName,false);

		String dispName = pmpAppInfo.get("App Display Name");
		// An empty argument or one equal to the stored value leaves that attribute unset on
		// prodApp, so only real changes are passed to matrix.update.
		if(!appDisplayName.isEmpty() && !appDisplayName.equals(dispName))
		{
			prodApp.setDisplayName(appDisplayName);
		}
		String icon = pmpAppInfo.get("App Icon");
		if(!appIcon.isEmpty() && !appIcon.equals(icon))
		{
			prodApp.setIcon(appIcon);
		}
		matrix.update(prodApp);
		pcs.lap("update-app");
		AppsServices.clearApplicationCache(matrix);
		pcs.lap("clear-cache");
		CompassServices.refresh(matrix, environment);
		pcs.log();
	}

	/**
	 * Only the first matching application is used; with no match the result is an empty JSON
	 * object.
	 */
	public static JsonObject getPMPApp (Matrix matrix, String platformId, String role) throws MatrixException, IOException
	{
		List<Map<String, String>> pmpApp = ApplicationUtil.getPMPApp(matrix, platformId, role);
		JsonObjectBuilder jobBuilder = Json.createObjectBuilder();
		Iterator<Map<String, String>> iterator = pmpApp.iterator();
		if(iterator.hasNext())
		{
			Map<String, String> pmpInfo = iterator.next();
			jobBuilder.add("icon", pmpInfo.get("App Icon"));
			jobBuilder.add("displayName", pmpInfo.get("App Display Name"));
		}
		return jobBuilder.build();
	}

	
	/**
	 * Gathers the applications for each platform where the person holds a PMP role.
	 */
	public static List<Map<String, String>> getPMPApp (Matrix matrix, String personId) throws MatrixException, IOException, MQLException
	{
		List<Map<String, String>> pmpApps = new ArrayList<>();
		Map<String, Set<String>> platformsAndRoles = FactoryRepository.getInstance().getUserRoleRepository(matrix).getUserPMPRole(personId);
		for (Entry<String, Set<String>> platformAndRole : platformsAndRoles.entrySet())
		{
			// The platform's roles are joined into one comma-separated argument, for example roles
			// A and B on platform P1 are passed as "A,B" in the set's iteration order.
			pmpApps.addAll(ApplicationUtil.getPMPApp(matrix, platformAndRole.getKey(), String.join(",", platformAndRole.getValue()) ));
		}
		return pmpApps;
	}
}
