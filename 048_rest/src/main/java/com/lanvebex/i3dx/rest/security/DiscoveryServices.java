package com.lanvebex.i3dx.rest.security;

public class DiscoveryServices {
	
  /**
   * Returns the URL of the requested service, read from the environment.
   * Falls back to the standalone ENOVIA URL when the service is unknown
   * or its URL is not set.
   */
  public static String retrieveURL( 
    String baseURL,
    String requestedSecurityToken,
    String service) {
    String url=null;
    
    // Any value of PodDefinitionName, even an empty one, counts as running inside a pod.
    boolean inPod = (System.getenv("PodDefinitionName")!=null);
    
    if ("swym".equals(service)) {
    	if (inPod == true) {
            // Inside a pod the SWYM_URL value is treated as a path appended to baseURL, while
            // outside it is used as a full URL.
            url = "http://" +baseURL +System.getenv("SWYM_URL");          		
    	} else {
    		url = System.getenv("SWYM_URL");
    	}
    }

    if ("dashboard".equals(service))
      url = System.getenv("DASHBOARD_URL");
    
    if ("myapps".equals(service))
      url = System.getenv("MYAPPS_URL");
    
    if ("collab".equals(service)) {
    	if (inPod == true) {
            url = "http://" + baseURL +System.getenv("EV6MT_URL");
    	} else {
    		// Outside a pod collab resolves to the MYAPPS_URL value, not EV6MT_URL.
    		url = System.getenv("MYAPPS_URL");
    	}
    }
    
    /* standalone case */
    if (url == null)
      url = "http://"+System.getenv("SRV_ENOVIA") +":" + System.getenv("M1_TomcatPort")+ "/" +  System.getenv("WEBAPP_NAME");
    
    // If SRV_ENOVIA or another variable is unset, the fallback URL contains the text "null"
    // instead of failing.
    return url;
  }
  
}
