package com.lanvebex.i3dx.engineadapter.resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This class provide a facility to snoop (capture incoming and outgoing request)
 * TODO : Add an api to update the _snooperRootPath if the value is null
 */
public class  I3DXSnooperManager {
	private static final XLogger _log = XLoggerFactory.getXLogger(I3DXSnooperManager.class.getName());
	/**
	 * Global capture switch: true when the I3DXSnooperActivation variable is set at class load,
	 * and it can be changed later through Activated and Deactivated.
	 */
	private static boolean _snooperStatus = false;
	/**
	 * Root directory for capture files. It defaults to an I3DXCapture folder under java.io.tmpdir
	 * when I3DXSnooperRoot is not set.
	 */
	private static String  _snooperRootPath=null;
	private static I3DXSnooperManager _snoopManager = null;
	// Contain information of a sniffer (status and I3DXSniffer object itself)
	private class SnifferElt{
		private I3DXSniffer _sniffer=null;
		private boolean	   _status=false;

		public void setStatus(boolean status){ _status=status;}
		public boolean getStatus(){ return _status;}
		public SnifferElt(I3DXSniffer sniffer,boolean status){
			_sniffer=sniffer;
			_status=status;
			
		}
	}
	private OutputStream _os=System.out;
	private static AtomicLong id = new AtomicLong(0);


	/**
	 * Maps a sniffer class name to its subscription. A new subscription starts inactive.
	 */
	private Hashtable<String,SnifferElt> _sniffer = new Hashtable<String,SnifferElt>();

	static{
		try{
			// Initialize the I3DXSnooper Manager 
			if(System.getenv("I3DXSnooperActivation")==null){
				_snooperStatus=false;
				_log.info("I3DXSnooperManager: Snooper not activated");
			}else{
				_snooperStatus=true;
				_log.info("I3DXSnooperManager: Snooper activated");
			}

			String path=System.getenv("I3DXSnooperRoot");
			if(path==null){
				_snooperRootPath=null;
				_log.info("I3DXSnooperManager: snooper root path not declared by environment variable I3DXSnooperRoot");
				String tmpDir = System.getProperty("java.io.tmpdir");
				_log.info("I3DXSnooperManager: default temp directory:{}",tmpDir);
				Path dirPath= Paths.get(tmpDir, "I3DXCapture");
				File f = new File(dirPath.toString());
				// mkdirs returns false when the directory already exists, so the result is ignored
				// and the path is used either way.
				if(f.mkdirs()){
				}
				_snooperRootPath=f.getAbsolutePath();
				_log.info("I3DXSnooperManager: Current capture directory is: {}",f);
			}
			else{
				_snooperRootPath=path;
				_log.info("I3DXSnooperManager: snooper root path declared by the environment variable I3DXSnooperRoot:{}",_snooperRootPath);		
			}
		}catch(Exception e){
			_log.info("I3DXSnooperManager: Error in static initialization");
			_log.catching(e);

		}
	}


	/**
	 * Allow to retrieve I3DXSnooperManager
	 * @return I3DXSnooperManager
	 */
	public static I3DXSnooperManager getFilterManager(){
		// Lazily creates the single shared instance on the first call.
		if(_snoopManager==null)
			_snoopManager = new I3DXSnooperManager();
		return(_snoopManager);
	}


	// Private constructor in order to enforce a singleton pattern

	private I3DXSnooperManager(){
	}

	/**
	 * @return the OutputStream to capture
	 */
	public OutputStream getOS(){
		return(_os);
	}

	/**
	 * @return the snooper root path
	 */
	public String getSnooperRootPath(){
		return(_snooperRootPath);
	}

	/**
	 * @return the snooper status
	 */
	public boolean isActivated(){
		return(_snooperStatus);
	}

	/**
	 * Activated the Snooper
	 */
	public void Activated(){
		_snooperStatus=true;
	}

	/**
	 * Deactivated the Snooper
	 */
	public void Deactivated(){
		_snooperStatus=false;

	}


	public boolean isSnifferActivated(String sniffer){
		if(_sniffer==null)
			return(false);
		if(sniffer==null)
			return(false);
		SnifferElt se = _sniffer.get(sniffer);
		if(se==null)
			return(false);
		return(se.getStatus());
	}
	/**
	 * Subscribe a sniffer
	 * Default status is false for a new sniffer
	 * @param className String
	 * @param sniffer I3DXSniffer
	 */
	public void  snifferSubscribe(final String className, I3DXSniffer sniffer){
		if((_sniffer==null) || (className==null))
			return;
		SnifferElt se = new SnifferElt(sniffer,false);
		// Subscribing again under the same class name replaces the earlier entry and resets its
		// status to inactive.
		_sniffer.put(className,se);
	}


	/**
	 * Unsubscribe a sniffer
	 * @param className
	 */
	public void snifferUnsubscribe(final String className, I3DXSniffer sniffer){
		if((_sniffer==null) || (className==null))
			return;
		_sniffer.remove(className);
	}

	public void activatedAllSniffer(){
		snifferUpdateAllStatus(true);
	}
	public void deactivatedAllSniffer(){
		snifferUpdateAllStatus(false);
	}



	/**
	 * Return the list of subscribing sniffer
	 * @return
	 */
	public String[] getSniffferList(){
		// Copies the table first, so a concurrent subscribe or unsubscribe does not change the set
		// of keys while it is being read.
		Map<String,SnifferElt> m = new HashMap<String,SnifferElt>(_sniffer);
		String[] values=new String[m.size()];
		int i=0;
		for(Map.Entry<String,SnifferElt> entry:m.entrySet()){
			values[i++]=entry.getKey();
		}
		return values;
	}

	/*******************************************************************/

	/**
	 * Update the internal status of all registered sniffer
	 */
	// TODO make it lamba compliance
	private void snifferUpdateAllStatus(boolean status){
		if(_sniffer==null)
			return;
		Enumeration enumeration = _sniffer.keys();
		while(enumeration.hasMoreElements()){
			String key=null; 
			key=(String) enumeration.nextElement();
			SnifferElt se = _sniffer.get(key);
			if(se!=null){
				se.setStatus(status);
				_sniffer.put(key, se);
			}
		}
	}

	/**
	 * Return a Incremental id
	 * @return String a sniff request id
	 */
	public static String getNextRequestID(){
		// Ids start at "1" and are unique within the JVM because the AtomicLong is shared across
		// all instances.
		return(String.valueOf(id.incrementAndGet()));
	}


	/**
	 * used by I3DXLogger
	 *
	 */
	public OutputStream getOSForLoggerFile(I3DXClientClassNameExtractor maName,String sessionID,String requestID,String requestName, String user){
		String maClassName=null;
		String maId=null;
		if(maName!=null){
			maClassName=maName.getClassName();
			maId=maName.getRequestId();
		}
		// "trace", "request" and "response" become the file extension, so the three captures of
		// one request differ only by suffix.
		return(getOS(maId, maClassName,"trace", sessionID, requestID, requestName, user));
	}

	/**
	 * Create the OutputStream used to capture the request input
	 *
	 */
	public OutputStream getOSForRequestFile(I3DXClientClassNameExtractor maName,String sessionID,String requestID,String requestName, String user){
		String maClassName=null;
		String maId=null;
		if(maName!=null){
			maClassName=maName.getClassName();
			maId=maName.getRequestId();
		}
		return(getOS(maId,maClassName,"request",sessionID,requestID,requestName,user));
	}


	/**
	 * Create the OutputStream used to capture the request output
	 *
	 */
	public OutputStream getOSForResponseFile(I3DXClientClassNameExtractor maName,String sessionID,String requestID,String requestName,String user){
		String maClassName=null;
		String maId=null;
		if(maName!=null){
			maClassName=maName.getClassName();
			maId=maName.getRequestId();
		}
		return(getOS(maId,maClassName,"response",sessionID,requestID,requestName,user));
	}


	/**
	 * Create the OutputStream according to the parameter
	 * @param maId : null except for enginadapter1 request. It store the string sequence number which is provided in some case by the client
	 * @param maClass : key/value server side added
	 */
	private OutputStream getOS(String maId,String maClass,String type,String sessionId,String sniffRequestId,String requestName,String user){
		FileOutputStream ret=null;
		try{
			// Without a root path or a session there is nowhere to place the file, so null is
			// returned and the caller skips the capture.
			if(_snooperRootPath==null || sessionId==null) {
				//for debug puspose
				_log.debug("I3DXSnooperManager:getOS Error: Invalid input");
				return(ret);
			}
			// A missing user is stored under an "undefined" directory instead of failing.
			if(user==null)
				user="undefined";
			String fileName="";
			if((maId!=null)&&(maClass!=null)){
				// Example: request id 7, client id "12" and class "Foo" give "7_12_Foo.request";
				// without a client id and class the name is "7_x_<requestName>.<type>", or
				// "7_xxxxx.<type>".
				fileName=sniffRequestId+"_"+maId+"_"+maClass+"."+type;	
			}
			else
			{
				if((requestName!=null) )
					fileName=sniffRequestId+"_x_"+requestName+"."+type;	
				else
					fileName=sniffRequestId+"_xxxxx."+type;	

			}

			Path rootPath= Paths.get(_snooperRootPath).toAbsolutePath().normalize();
			Path dirPath= Paths.get(_snooperRootPath,user,sessionId);
			Path filePath= Paths.get(_snooperRootPath,user,sessionId,fileName);
			// User, session and name come from the request, so a value containing ".." or
			// separators could resolve outside the root. Such paths are rejected here, before any
			// directory is created.
			if(!isWithinCaptureDir(rootPath, dirPath, filePath)){
				_log.debug("I3DXSnooperManager:getOS Error: file:{} outside capture directory",filePath.toString());
				return(ret);
			}
			File f = new File(dirPath.toString());
			if(f.mkdirs()){
				// here creation is OK
			}
			// Test file existence
			if(Files.exists(filePath)){
				_log.debug("I3DXSnooperManager:getOS Error: file:{} already exist!!!",filePath.toString());
				return(ret);
			}
			File file = filePath.toFile();
			if(file.createNewFile()){
			}
			else
				_log.debug("I3DXSnooperManager:getOS Error, create file impossible:{}",file.toString());
			ret = new FileOutputStream(filePath.toFile());
		}catch(Exception e){
			_log.catching(e);
		}
		return(ret);
	}


	private static boolean isWithinCaptureDir(Path rootPath, Path dirPath, Path filePath){
		// Both paths are normalized before comparison, so "root/u/../../x" is checked as it really
		// resolves.
		Path dir = dirPath.toAbsolutePath().normalize();
		Path file = filePath.toAbsolutePath().normalize();
		if(!dir.startsWith(rootPath))
			return(false);
		Path parent = file.getParent();
		// The file must sit directly in the session directory. A file name containing a separator
		// would place it deeper and is refused.
		return(parent!=null && parent.equals(dir));
	}


	/**
	 * check if the capture is possible according to the serialization parameter of current request
	 * @param serializationRequested
	 * @return true if captured is  possible, false else.
	 */
	public boolean isCapturable(boolean serializationRequested,String user){
		// The global snooper switch is checked first. While it is off, nothing is captured, even
		// when serialization is requested.
		if(getFilterManager().isActivated()==false )
			return(false);
		// A request that asks for serialization is captured regardless of the user filter.
		if(serializationRequested==true)
			return(true);
		// With the user filter active, only users in the list are captured. With it inactive,
		// every user is.
		if( I3DXSnooperFilterUser.isActivated()){
			if(I3DXSnooperFilterUser.check(user))
				return(true);
			else
				return(false);
		}			
		
		
		return(true);

	}
}
