/*
 * Caches the Service PnOSync attribute per service and platform, reading it from Matrix only on
 * the first request for each pair.
 */
package com.lanvebex.i3dx.supportservices;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceStatusByPlatform {
	
	private Map<String, Map<String, String>> mapServicePlatform;

	public Map<String, Map<String, String>> getMapServicePlatform() {
		// An empty map is replaced by a fresh one, so this getter never returns null.
		if(mapServicePlatform == null || mapServicePlatform.isEmpty()) {
			this.setMapServicePlatform(new HashMap<>());
		}
		return mapServicePlatform;
	}

	public void setMapServicePlatform(Map<String, Map<String, String>> mapServicePlatform) {
		this.mapServicePlatform = mapServicePlatform;
	}
	
	public String getStatus(Matrix matrix, String servicePnOSync, String platformName) throws MQLException {
		// Only the outer map is copied; the inner maps stay shared with the stored one, and the
		// copy replaces the field afterwards.
		Map<String, Map<String, String>> statusByService = new HashMap<>(this.getMapServicePlatform());
		if(!statusByService.containsKey(servicePnOSync)) {
			statusByService.put(servicePnOSync, new HashMap<>());
		}
		if(!statusByService.get(servicePnOSync).containsKey(platformName)) {
			// The Service object name joins both keys, so service A on platform P is looked up as
			// A_P.
			String keyService = servicePnOSync + "_" + platformName;
			Service service = new Service(keyService);
			//get the names of the attributes we would like to get specifically
			List<String> names = new ArrayList<>();
			names.add("Service PnOSync");
			//fetch the attributes
		    matrix.fetch(service);
		    statusByService.get(servicePnOSync).put(platformName, service.getAttribute("Service PnOSync"));
		}
		this.setMapServicePlatform(statusByService);
		return this.getMapServicePlatform().get(servicePnOSync).get(platformName);
	}
}
