/*
 * Adds license-server entries to a service map from the DSLS_URL environment property. The "DSLS"
 * entry holds the URL without trailing slashes. The "DSLSFailOver" entry joins that URL with two
 * variants where "lic" becomes "lic-1" and "lic-2". The two-argument form adds both entries, while
 * the three-argument form adds only those named in the request list. Both change and return the
 * map they receive, and leave it unchanged when the property is empty or cannot be read.
 */
package com.lanvebex.i3dx.rest.registryservices.util;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  RegistryExtraServiceUtil {

	private static final Logger logger = LoggerFactory.getLogger(RegistryExtraServiceUtil.class);

	public static Map<String, Object> handleDSLSFailOverService(Matrix matrix, Map<String, Object> mapServices) {
		// Introduce DSLSFailOver, extract DSLS URL and insert in the result
		try {
			String dslsUrl = PropertyUtil.getEnvironmentProperty(matrix.getContext(),  "DSLS_URL");
			
			// Remove trailing slash
			while (dslsUrl.endsWith("/")) {
			    dslsUrl = dslsUrl.substring(0, dslsUrl.lastIndexOf("/"));
			}
			
			if(!dslsUrl.trim().isEmpty()) {
				
				// Construct DSLSFailOver URL
				List<String> dslsList = new ArrayList<>();
				dslsList.add(dslsUrl);
				dslsList.add(dslsUrl.replace("lic", "lic-1"));
				dslsList.add(dslsUrl.replace("lic", "lic-2"));
				String urlFailover = String.join(",", dslsList);
				
				Map<String, String> dslsService = new HashMap<String, String>();
				dslsService.put("url", dslsUrl);
				mapServices.put("DSLS", dslsService);
				
				Map<String, String> dslsFOService = new HashMap<String, String>();
				dslsFOService.put("url", urlFailover);
				mapServices.put("DSLSFailOver", dslsFOService);
				
			}else {
				logger.debug("DSLS url is empty : please verify if it's correctly installed");
			}
		} catch (FrameworkException e) {
			// A failed property read is only logged, and the map comes back without DSLS entries.
			logger.error("Failed to retrieve DSLSUrl from environment property caused by : ", e);
		}
		return mapServices;
	}
	
	public static Map<String, Object> handleDSLSFailOverService(Matrix matrix, Map<String, Object> mapServices, List<String> serviceInputList) {
		// Requested names are matched after trimming and ignoring case, so " dsls " selects the
		// DSLS entry.
		boolean dsls = RegistryMappingUtil.containIgnoreCase(serviceInputList, "DSLS");
		boolean dslsFO = RegistryMappingUtil.containIgnoreCase(serviceInputList, "DSLSFailOver");
		if(dsls || dslsFO) {
			// Introduce DSLSFailOver, extract DSLS URL and insert in the result
			try {
				String dslsUrl = PropertyUtil.getEnvironmentProperty(matrix.getContext(),  "DSLS_URL");
				
				// Remove trailing slash
				while (dslsUrl.endsWith("/")) {
				    dslsUrl = dslsUrl.substring(0, dslsUrl.lastIndexOf("/"));
				}
				
				if(!dslsUrl.trim().isEmpty()) {
					
					if(dsls) {
						Map<String, String> dslsService = new HashMap<String, String>();
						dslsService.put("url", dslsUrl);
						mapServices.put("DSLS", dslsService);
					}
					if(dslsFO) {
						// Construct DSLSFailOver URL
						List<String> dslsList = new ArrayList<>();
						dslsList.add(dslsUrl);
						dslsList.add(dslsUrl.replace("lic", "lic-1"));
						dslsList.add(dslsUrl.replace("lic", "lic-2"));
						String urlFailover = String.join(",", dslsList);
						
						Map<String, String> dslsFOService = new HashMap<String, String>();
						dslsFOService.put("url", urlFailover);
						mapServices.put("DSLSFailOver", dslsFOService);
					}

					
				}else {
					logger.debug("DSLS url is empty : please verify if it's correctly installed");
				}
			} catch (FrameworkException e) {
				logger.error("Failed to retrieve DSLSUrl from environment property caused by : ", e);
			}
		}
		return mapServices;
	}
}
