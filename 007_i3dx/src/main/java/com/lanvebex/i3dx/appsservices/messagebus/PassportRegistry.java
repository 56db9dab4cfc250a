/*
 * Holds this pod's identity in an eagerly created singleton, read once from the pod supervision
 * file. If the file is missing or unreadable the fields stay null, because the exception is only
 * printed.
 */
package com.lanvebex.i3dx.appsservices.messagebus;

import java.io.FileInputStream;
import java.util.Properties;

public class PassportRegistry {

	private static final PassportRegistry _registry = new PassportRegistry();
	private String podId;
	private String podDefname;
	private String passportFQDN;

	
	public static PassportRegistry getInstance() {
		return _registry;
	}
	
	private PassportRegistry() {
		readConfiguration();
	}

	private void readConfiguration(){
		try(FileInputStream prop= new FileInputStream("/etc/pod/supervision.yaml")) {
			Properties properties= new Properties();
		    // Uses Properties key/value parsing, which also accepts a colon as separator, so lines
		    // of the form "pod_id: x" are read.
		    properties.load(prop);

	    	podId = properties.getProperty("pod_id");
	    	podDefname = properties.getProperty("service_def_name");	   
			
	    	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getPodId() {
		return podId;
	}

	public String getPodDefname() {
		return podDefname;
	}

	public String getPassportFQDN() {
		return passportFQDN;
	}
	
}
