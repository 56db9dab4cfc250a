/*
 * Fetches all group data for a tenant through ClientManager. initialize validates the
 * configuration and fills in defaults. In sync mode it replaces the SERVICE name with a resolved
 * base URL, then builds the single request URL from SERVICE_PATH and sets up the ClientManager.
 * execute sends that request. The configuration map passed in is changed in place.
 */
package com.lanvebex.i3dx.common.pno.clientService;

import com.lanvebex.i3dx.common.pno.client.ClientConstants;
import com.lanvebex.i3dx.common.pno.client.ClientManager;

import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupProxyClient extends CASClient {
	
	//Final Variables
	public static final String SERVICE_PATH				= "{%1}/3drdfindex/resources/group/getAllGroupData?tenant={%2}";
	
	
	//Properties
	public String _baseURL;
	private ClientManager _clientManager;
	
	
	
	@Override
	public void initialize(HttpSession session, List<String> groupURI, boolean sync, HashMap<String, String> clientConfig,
			boolean async) throws Exception {
		
		// Created first, because prepareConfiguration reads its default timeout and cookie.
		_clientManager = new ClientManager();
		
		try {
			
			//Prepare Configuration 
			HashMap<String, String> preparedConfig = prepareConfiguration(clientConfig, sync);
			
			// Without sync, SERVICE keeps the raw service name, and that name goes into the URL
			// unchanged.
			if(sync) {
				//Resolve the base URL of the service
				String baseURL = _clientManager.getServiceBaseURL(preparedConfig.get(ClientConstants.SERVICE), preparedConfig.get(ClientConstants.TENANT_ID));
				
				if(baseURL != null && !baseURL.isEmpty()) {
					preparedConfig.put(ClientConstants.SERVICE, baseURL);
				}
				else {
					throw new Exception("##Error:: GroupProxyClient: Failed to prepare absolute URL");
				}
			}
			
			//Prepare Service URL list to call
			List<String> serviceURLList = prepareServiceURLs(preparedConfig);
			
			
			// The order matters: init creates the header store and the joined URI list that
			// setHeaderConfiguration needs for the X-USERGROUP hash.
			_clientManager.init(session, groupURI, serviceURLList, sync, async);
			_clientManager.configureClientManager(preparedConfig);
			_clientManager.setHeaderConfiguration(preparedConfig);
			
		}catch (Exception e) {
			throw e;
		}
		
	}
	
	
	/**
	 * Fills TIMEOUT and Cookie when they are missing or empty, then requires non-empty SERVICE and
	 * TENANT_ID, and returns the same map object.
	 */
	private HashMap<String, String> prepareConfiguration (HashMap<String, String> clientConfig, boolean sync) throws Exception {
		
		String configValue = clientConfig.get(ClientConstants.CONNECTION_TIMEOUT);
		if(configValue == null || configValue.isEmpty()) {
			//Setting default TIMEOUT
			clientConfig.put(ClientConstants.CONNECTION_TIMEOUT, Integer.toString(_clientManager.getDefaultTimeout()));
		}
		
		configValue = clientConfig.get(ClientConstants.HEADER_COOKIE_DATA);
		if(configValue == null || configValue.isEmpty()) {
			//Setting default Cookie Data
			clientConfig.put(ClientConstants.HEADER_COOKIE_DATA, _clientManager.getDefaultCookie());
		}
		
		
		
		//Check for SERVICE Name
		configValue = clientConfig.get(ClientConstants.SERVICE);
		if(configValue == null || configValue.isEmpty()) {
			throw new Exception("##GroupProxyClient:: Error: No service param provided");
		}
		
		//Check for TENANT-ID
		configValue = clientConfig.get(ClientConstants.TENANT_ID);
		if(configValue == null || configValue.isEmpty()) {
			throw new Exception("##GroupProxyClient:: Error: No tenant param provided");
		}
		
		return clientConfig;
	}
	
	
	/**
	 * Always returns a one-element list, and ClientManager sends only its first entry.
	 */
	private List<String> prepareServiceURLs(HashMap<String, String> preparedConfig) throws Exception {
		
		List<String> result = new ArrayList<>();

		//Prepare service URI for Group proxy
		String serviceName = preparedConfig.get(ClientConstants.SERVICE);
		String tenantID  = preparedConfig.get(ClientConstants.TENANT_ID);
		
		String proxyGPURN = SERVICE_PATH.replace("{%1}", serviceName);
		proxyGPURN = proxyGPURN.replace("{%2}", tenantID);
		result.add(proxyGPURN);
		
		
		return result;
	}
	


	@Override
	public List<JsonReader> execute() throws Exception {
		
		// Throws NullPointerException if initialize was never called.
		return _clientManager.executeRequest();
	}
	

}
