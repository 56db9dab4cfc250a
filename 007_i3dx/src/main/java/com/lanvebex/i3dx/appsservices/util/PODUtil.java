/*
 * Reads key=value lines from a fixed file into a static map on first use and serves later calls
 * from that map. getBuildTransactionID picks one key from it and gives "" when that key is absent.
 */
package com.lanvebex.i3dx.appsservices.util;

import com.lanvebex.i3dx.appsmodel.util.Util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PODUtil {
		
	public static final Logger logger = LoggerFactory.getLogger(PODUtil.class);
	public static final String BUILD="BuildTransactionID";
	public static final String DEPLOY="DeployID";
	
	private final static String ABOUT_FILE = "/etc/aboutpod.txt";
	
	/**
	 * Shared by every caller for the life of the class, and filled only by about().
	 */
	private static Map<String,String> aboutCache = new HashMap<>();

	/**
	 * Parse information from POD into a map
	 * 
	 * @return
	 */
	public static Map<String,String> about() {

		// The file is read only while the map is empty, so a missing file or one that yields no
		// pairs is read again on each call.
		if(aboutCache.size()==0) {
			// An IOException is ignored, which leaves whatever pairs were read before it in the
			// cache.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(ABOUT_FILE)));){
				String line;
				while( (line = br.readLine()) != null) {				
					Map<String,String> data = Util.parseCouple(line.trim(),"=");
					aboutCache.putAll(data);
				}
				
			} catch (IOException e) {
				
			}
		}

		return aboutCache;
	}
	
	/**
	 * Get build transaction id if available (only on POD)
	 * 
	 * @return
	 */
	public static String getBuildTransactionID() {
		String buildTransactionID = "";
		
		Map<String,String> info = about();
		if(info.containsKey(BUILD)) {
			buildTransactionID = info.get(BUILD);
		}

		return buildTransactionID;
	}
	

}
