/*
 * Reads allowed support user names from a text file and checks whether a request comes from an
 * older native drive app. Each line is trimmed. Blank lines and lines starting with # are skipped,
 * and the entries that csvToSet returns for each remaining line are merged into one set. A missing
 * file or a read error gives an empty or partial set instead of an exception.
 */
package com.lanvebex.i3dx.rest.util;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util {
	/**
	 * Delegates to the overload with a fixed default path.
	 */
	public static Set<String> getAllowedSupportUsers(){
		return getAllowedSupportUsers("/etc/support3dcompass.txt");
	}
	
	public static Set<String> getAllowedSupportUsers(String path){
		Logger logger = LoggerFactory.getLogger(Util.class);
		Set<String> result = new HashSet<>();
		
		File f = new File(path);
		// A missing file gives an empty set and is logged only at debug level.
		if (!f.exists()) {
			logger.debug("File {} does not exist",path);
			return result ;	
		}
		 
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))){
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
		  String strLine;
		    //Read File Line By Line
		    while ((strLine = br.readLine()) != null)   {
		      // Trimming before the # check means indented comment lines are skipped too.
		      strLine = strLine.trim();
		      if (!strLine.isEmpty() && !strLine.startsWith("#")) {
		    	  result.addAll(com.lanvebex.i3dx.appsmodel.util.Util.csvToSet(strLine));
		      }
		    }
			
		}catch (Exception e) {
			// Errors are logged and not rethrown, so lines read before the failure stay in the
			// returned set.
			logger.error("Exception while reading file "+path, e);
		}
		
		return result;
	}
	
	/**
	 * 
	 * @return true if the user agent is 3DDrive Native App 6.41 or 6.420
	 */
	public static boolean isLegacyDriveUserAgent(HttpServletRequest r) {
		final String ua = r.getHeader("User-Agent");
		// Because this is substring matching, any version string starting with 6.41, such as
		// 6.415, also matches; a missing header returns false.
		return ua != null && ( ua.contains("3DDrive Native App;6.41") || ua.contains("3DDrive Native App;6.420"));
	}
}
