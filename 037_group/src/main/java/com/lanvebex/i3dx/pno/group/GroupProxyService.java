package com.lanvebex.i3dx.pno.group;

import com.lanvebex.i3dx.common.pno.clientService.GroupProxyClient;

import jakarta.servlet.http.HttpSession;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Fetches each group definition from GroupProxyClient and hands it to GroupProxy, one URI at a
 * time.
 */
public final class GroupProxyService {

	// Clients Services
	private GroupProxyClient _gpClientService;

	// Connection Params
	private final HashMap<String, String> _clientParams = new HashMap<String, String>();

	// UG
	private final String _UG_SERVICE_IDENTIFIER_ = "USERSGROUP_URL";
	// default is null, this is initialized only when user wants to configure special
	// UG endpoint
	private String _UG_SERVICE_URL_ = null;

	/**
	 * <p>
	 * Additional configuration to client service i.e. Specify Tenant ID if needed.
	 * </p>
	 * 
	 * @param sTenantId (A String) is the x3ds-tenant id of the User's requesting
	 *                  the service
	 */
	public void setTenantID(String sTenantId) { this._clientParams.put("TENANT_ID", sTenantId); }
	
	/**
	 * <p> 
	 * This method is internally used in order to retrieve the value of the Tenant ID
	 * used for establishing the connection to appropriate endpoint of the Client
	 * Services.
	 * </p>
	 * 
	 * @param context (A Context) is the User's context
	 * @return (A String) is the Tenant ID Context of the User
	 * @throws Exception when operation fails
	 */
	private String getTenantID(Context context) throws Exception {
		// A non-tenant context and an empty tenant id both end as the same "Failed to retrive
		// Tenant ID" exception.
		String sTenantIdExt = null;
		
		try {
			if (context.isTenant()) sTenantIdExt = context.getTenant();
			
			// Check if Tenant ID found to establish the Client Connection
			if (sTenantIdExt == null || sTenantIdExt.isEmpty()) throw new MatrixException();
		} catch (MatrixException ex) {
			throw new Exception("Error:: GroupProxyService: Failed to retrive Tenant ID");
		}
		
		return sTenantIdExt;
	}

	/**
	 * <p>
	 * Additional configuration to client service i.e. Specify Timeout, Service
	 * Version & Cookie if needed.
	 * </p>
	 * 
	 * @param nTimeOut        (integer) is the Timeout value
	 * @param sVersion        (String) is the version of Client Service
	 * @param sCookieContents (String) is the cookie value to be sent to all of the client services.
	 */
	public void prepareClientParams(int nTimeOut, String sVersion, String sCookieContents) {

		// Time out to be set for the client interface
		if (nTimeOut != 0) {
			// Zero leaves TIMEOUT unset. Entries are only ever added or overwritten, so a later
			// call with empty values keeps the earlier ones.
			this._clientParams.put("TIMEOUT", Integer.toString(nTimeOut));
		}

		// Service Version and Cookie Contents
		if (sVersion != null && !sVersion.isEmpty())
			this._clientParams.put("SERVICE_VERSION", sVersion);
		if (sCookieContents != null && !sCookieContents.isEmpty())
			this._clientParams.put("Cookie", sCookieContents);
	}

	/**
	 * <p>
	 * Optionally if user wants to configure a specific Group Service for UG, leverage
	 * this method before invocation of {@link #createGroupProxies(Context, String[], HttpSession)}.
	 * </p>
	 * 
	 * @param sUGServiceURL (String) is the URL to initialize the UG Services
	 */
	public void setUGServiceUrl(String sUGServiceURL) { this._UG_SERVICE_URL_ = sUGServiceURL; }

	/**
	 * <p>
	 * This method initializes the Client Proxy service to GroupProxy and performs
	 * the business operations as follows:
	 * </p>
	 * <ul>
	 * <li><b>Service Invocation</b> - Invoke the service to fetch the Group Definition
	 * corresponding to the Group URI</li>
	 * <li><b>Group Proxy Creation</b> - Based on the definition, create the Group
	 * Proxy Object as well as establish relation between members</li>
	 * </ul>
	 * 
	 * @param context  (A Context) is the User's Context
	 * @param sGpURIs (Group URIs) are the RDF Compatible URIs of the User Groups
	 * @param cServletSession  (A Servlet Session) clientSession uses for Credentials
	 *                 Validation
	 * @throws Exception if the operation fails
	 */
	public void createGroupProxies(Context context, String[] sGpURIs, HttpSession cServletSession) throws Exception {
		// Assumption is <sGroupUri> is <uuid:*******>with wrapped with extra char <>

		// Create the client service to invoke the service to call Cloud APIs to fetch Details of Group.
		try {

			// Each URI gets a fresh client but all share _clientParams. A failure stops the loop,
			// and proxies already created for earlier URIs stay.
			for (String sGroupUri : sGpURIs) {
				// Intialize the service
				_gpClientService = new GroupProxyClient();

				boolean bIsListOfGroups = false, bUseExternalClient = false;

				// Without a configured URL the "USERSGROUP_URL" identifier is sent with the
				// external-client flag set. SERVICE is rewritten on every iteration, so
				// setUGServiceUrl between calls takes effect.
				if (_UG_SERVICE_URL_ == null) {

					this._clientParams.put("SERVICE", _UG_SERVICE_IDENTIFIER_);
					bUseExternalClient = true;

				} else {
					this._clientParams.put("SERVICE", _UG_SERVICE_URL_);
				}

				// Set Tenant ID if not already configured
				if (!_clientParams.containsKey("TENANT_ID"))
					this.setTenantID(this.getTenantID(context));

				// Initialize the Client Service and invoke its execute which will return the
				// Group Definition
				this._gpClientService.initialize(cServletSession, Arrays.asList(sGroupUri), bUseExternalClient,
						_clientParams, bIsListOfGroups);
				// The raw list is passed on as List<JsonReader>, so a wrong element type fails
				// only when GroupProxy reads it.
				List tmpList = this._gpClientService.execute();

				// Instantiate the Service Implementation
				GroupProxy newGroupProxy = new GroupProxy();

				// Initialize Service Impl
				newGroupProxy.init(context, sGroupUri, tmpList);

				// Call the business operation
				newGroupProxy.populateGroupProxies();
			}
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * <p>Returns the Group Proxy object identified by the given Group URI, with the
	 * requested selectables. In a pod context, a missing Group Proxy is created first.</p>
	 * 
	 * @param cContext (A Context) is the request context
	 * @param sGroupUri (A String) is the Group URI in the form &lt;uuid:...&gt;
	 * @param slSelectable (A StringList) are the selectables to retrieve
	 * @return (A BusinessObjectWithSelect) the Group Proxy, or null if none is found
	 * @throws Exception when operation fails
	 */
	public static BusinessObjectWithSelect getGroupByURI(Context cContext, String sGroupUri, StringList slSelectable) throws Exception {
		
		BusinessObjectWithSelect boReturn = null;
		
		try {
			
			if (slSelectable == null || slSelectable.isEmpty()) throw new Exception("Invalid list of selectables");
			if (sGroupUri == null) throw new Exception("Invalid Group URI");
			else if (!sGroupUri.startsWith("<uuid:") || !sGroupUri.endsWith(">") || sGroupUri.indexOf('\'') >= 0) throw new Exception("Invalid Group URI");
			
			// A missing proxy is created only when PodDefinitionName is non-empty. Otherwise the
			// lookup just returns null when absent.
			String sPodName = Environment.getValue(cContext, "PodDefinitionName");
			if (sPodName != null && !sPodName.isEmpty()) {
				// i.e this is a Service Context. If Group Proxy is not available then just create it
				
				UUID cUUID = UUID.fromString(sGroupUri.substring(6, sGroupUri.length()-1));
				
				if (cUUID.version() != 4) throw new Exception("Invalid Group URI");
				
				// A null servlet session is passed to the client for this creation.
				if (!GroupProxyUtil.doesGroupProxyExists(cContext, sGroupUri))
					new GroupProxyService().createGroupProxies(cContext, new String[] {sGroupUri}, null);
			}
			
			Query query = new Query();
			query.open(cContext);
			query.setBusinessObjectType(GroupProxyUtil.TYPE_GROUP);
			query.setVaultPattern(GroupProxyUtil.VAULT_DEFAULT);
			query.setWhereExpression("attribute[" + GroupProxyUtil.ATTRIBUTE_GROUP_URI + "] == '" + sGroupUri +"'"); 
		    
			// The first match is returned opened. With no match the method returns null.
			try (QueryIterator cIt = query.getIterator(cContext, slSelectable, (short)1);) {
		    	
				while (cIt.hasNext()) {
					boReturn = (BusinessObjectWithSelect) cIt.next();
					boReturn.open(cContext);
					break; // there's going to be one and only one in the collection
				}
		    }
			
		} catch (Exception e) {
			throw e;
		}
		
		return boReturn;
	}

}
