package com.lanvebex.i3dx.engineadapter.resources;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This class define filter for user capture purpose
 */
public class I3DXSnooperFilterUser {
	/**
	 * Holds the filtered users as ";user1;user2;", with a separator before and after each name;
	 * null means no list has been loaded or built.
	 */
	private static StringBuffer filterBuffer = null;
	private static String FILTER_SEPARATOR=";";
	private static boolean filterActivated=false;
	private static final XLogger _log = XLoggerFactory.getXLogger(I3DXSnooperFilterUser.class.getName());
	static{
		try{
			// Initialize the I3DXSnooper filter
			if(System.getenv("I3DXSnooperFilterActivation")!=null){
				_log.info("I3DXSnooperRootFilter: Snooper filter activated");
				filterActivated=true;
			}
			String path=System.getenv("I3DXSnooperRootFilter");
			if(path!=null){
				_log.info("I3DXSnooperRootFilter: Snooper root filter declared:{}",path);
				try{					
					FileInputStream fis = new FileInputStream(path);
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader reader = new BufferedReader(isr);
					String line;
					// Starting with the separator gives every name a leading ';', so a file with
					// lines "a" and "b" yields ";a;b;".
					filterBuffer = new StringBuffer(FILTER_SEPARATOR);
					while((line=reader.readLine())!=null){
						_log.info("I3DXSnooperRootFilter:{}",line);
						filterBuffer.append(line);
						filterBuffer.append(FILTER_SEPARATOR);
					}
					_log.info("I3DXSnooperRootFilter: content:{} ",filterBuffer);
					reader.close();
				}catch(Exception e){
					// A missing or unreadable filter file is only logged and leaves the filter
					// list as it stood; class loading still completes.
					_log.info("I3DXSnooperRootFilter: Error:{}",e.toString());
				}
			}
			else
				_log.info("I3DXSnooperRootFilter: Snooper filter not activated");
		}catch(Exception e){
			_log.error("I3DXSnooperRootFilter: Error in static initialization");
			_log.catching(e);
		}
	}

	/**
	 * @return true if the filter is activated, false else
	 */
	public static boolean isActivated(){
		return(filterActivated);
	}
	/**
	 * Deactivate the filter engine
	 */
	public static void deactivated(){
		filterActivated=false;
	}
	/**
	 * Activate the filter engine
	 */
	public static void activated(){
		filterActivated=true;
	}
	/**
	 * Ajout d'un utilisateur 
	 * @param user
	 */
	public static void add(String user){
		// A null user is ignored, and a user already found by check is not appended a second time.
		if(user==null) 
			return;
		// user already added
		if(check(user)) return;
		// user not added, add it
		if(filterBuffer==null)
			filterBuffer = new StringBuffer(FILTER_SEPARATOR);
		filterBuffer.append(user);	
		filterBuffer.append(FILTER_SEPARATOR);
	}
	public static void remove(String user){
		if(user==null || filterBuffer==null) return;
		// remove the user
		
		String res=filterBuffer.toString().replaceAll(FILTER_SEPARATOR + Pattern.quote(user) + FILTER_SEPARATOR,";");
		if(res!=null)
			filterBuffer= new StringBuffer(res);
		else
			filterBuffer=null;
	}
	public static void removeall(){
		if(filterBuffer==null) return;
		filterBuffer=null;
	}
	/**
	 * @return true in case user is in the list
	 */
	public static boolean check(String user){
		// Returns false both for a null user and when no list exists, so an unset filter never
		// matches anyone.
		if(user==null|| filterBuffer==null) return false;
		String userEntry = FILTER_SEPARATOR + user + FILTER_SEPARATOR;
		// The quoted name is searched together with its surrounding separators, so "bob" is
		// not found in ";bobby;".
		Pattern p = Pattern.compile(Pattern.quote(userEntry));
		Matcher m = p.matcher(filterBuffer);
		boolean b = m.find();
		return(b);
	}
	
	public static String getContent(){
		if(filterBuffer==null) return null;
		return filterBuffer.toString();
	}
	
	public static List<String> getUsers(){
		if(filterBuffer==null ) return null;
		if(filterBuffer==null) return null;
		// Because the buffer begins with ';', the first element of the split is an empty string,
		// e.g. ";a;b;" gives ["", "a", "b"].
		return Arrays.asList(filterBuffer.toString().split(FILTER_SEPARATOR));
	}
}
