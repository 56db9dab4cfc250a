/*
 * Per-request journal: getLogger hands out a fresh instance, the caller fills its fields through
 * the setters, then calls begin and later end. begin stamps the start time, asks
 * I3DXSnooperManager whether this request may be captured and, if so, opens a trace file, then
 * fills the MDC for the monitoring logger and writes a header line. end computes the elapsed time,
 * writes a tail line, closes the trace file, sends the audit event and clears the MDC. Header and
 * tail lines go to the class logger and, when a trace file is open, are also copied into it.
 */
package com.lanvebex.i3dx.engineadapter.trace;

import com.lanvebex.i3dx.engineadapter.base.I3DXRequestHeader;
import com.lanvebex.i3dx.engineadapter.resources.I3DXClientClassNameExtractor;
import com.lanvebex.i3dx.engineadapter.resources.I3DXClientInfoExtractor;
import com.lanvebex.i3dx.engineadapter.resources.I3DXClientUserAgentExtractor;
import com.lanvebex.i3dx.engineadapter.resources.I3DXSnooperManager;
import com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent;
import com.lanvebex.i3dx.log.I3DXAuditLog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * This class help to journalize important point during request treatment
 */
public final class I3DXLogger {
    /**
     * MDC keys filled by monitoringBegin and removed again by monitoringEnd, read by the
     * "i3DXMonitoringServer" logger.
     */
    public static final String SERVER_KEY = "serverProcess";
    public static final String REQUESTID_KEY = "requestId";
    public static final String STARTTIME_KEY = "startTime";
    public static final String FRAMECONTEXTID_KEY = "frameContextId";
    public static final String SESSION_KEY = "sessionId";
    public static final String USER_KEY = "userName";
    public static final String ROLE_KEY = "role";
    public static final String ENDTIME_KEY = "endTime";
    public static final String URL_KEY = "url";
    public static final String HTTPMETHOD_KEY = "httpMethod";
    public static final String SERVICENAME_KEY = "serviceName";
    public static final String REQUESTSIZE_KEY = "requestSize";
    public static final String RESPONSESIZE_KEY = "responseSize";
    public static final String CLIENTSTEPNAME_KEY = "clientStepName";
    public static final String TENANT_KEY = "tenant";
    public static final String STATUSCODE_KEY = "statusCode";
    public static final String ODTNAME_KEY = "odtName";
    public static final String CLIENTSTACK_KEY = "clientStack";
    private I3DXClientInfoExtractor _cie=null;
	private  I3DXClientClassNameExtractor _maSource = null;
	private I3DXClientUserAgentExtractor _userAgent=null;
	private String SEPARATOR=";";

	
	private final String TAG_CLIENT_USER="user=";
	private final String TAG_CLIENT_SESSIONID="session=";
	private final String TAG_SERVER_THREAD_ID="tid=";
	private final String TAG_NAME="name=";
	private final String TAG_VALUE="=";
	/**
	 * -1 means "not started": begin only sets the time while it is still -1, so an earlier
	 * startTime() call is kept.
	 */
	private long _startTime=-1;
	private long _estimatedTime=0;
	private String _probeName=null;
	private String _user=null;
	private String _role=null;
	private String _sessionid=null;
	private String _frameSessionId=null;
	/**
	 * Thread id is taken in the constructor, so the header and tail show the thread that created
	 * the logger, not the one calling begin or end.
	 */
	private long _currentThreadId=0;
	private String _requestID="";
	private String _requestName="";
	private String _tenant="";
	private String _odtName=null;
	private String _clientStack=null;
	private Object _engine = null;
	private boolean _auditLogStatus=true;
	
	/**
	 * Trace file stream, set by begin only when capture is allowed and the file could be created;
	 * end closes it and sets it back to null.
	 */
	OutputStream _snooperReqOS=null;
	Throwable _exception=null;
	/**
	 * Lets end() run begin() itself when it was skipped, so every tail line has a header and a
	 * start time.
	 */
	private boolean _beginDone=false;

	
	/**
	 * @return I3DXLogger instance
	 */
	public static I3DXLogger getLogger(){
		// A new instance per call; apart from the static loggers and the thread's MDC, nothing is
		// shared between loggers.
		return(new I3DXLogger());
	} 

	
	private final Logger _log = LoggerFactory.getLogger(getClass().getName());
	private static final Logger _i3DXMonitoringLogger = LoggerFactory.getLogger("i3DXMonitoringServer");
	/**
	 * Passed to isCapturable: when true, capture happens for any user as long as the snooper
	 * itself is activated.
	 */
	private boolean _requestSerializationRequired=false;
	private I3DXLogger(){
		// Default client info, so writeHeader has a value to print when setClientInfo is never
		// called.
		_cie= new I3DXClientInfoExtractor((I3DXRequestHeader)null);
		_user="unknown";
		_role="unknown";
		_sessionid="unknown";
		_probeName="unknown";
		_currentThreadId=Thread.currentThread().getId();
	}
	public void serialize(boolean isSerializationRequested){
		_requestSerializationRequired=isSerializationRequested;
	}
	
	public void startTime(){
		_startTime=System.currentTimeMillis();
	}
	/**
	 * @param cie
	 */
	public void setClientInfo(I3DXClientInfoExtractor cie){

		_cie=cie;
	}
	public void setAuditLogDeactivation(){
		_auditLogStatus=false;
	}
	public void setSource(I3DXClientClassNameExtractor maName){
		// A null source is ignored, keeping the one already set.
		if(maName!=null)
			_maSource=maName;
	}
	
	public void setFrameSessionId(String frameContextId){
		_frameSessionId=frameContextId;
	}
	public void setRequestID(String requestID){
		_requestID=requestID;
	}
	public void setTenant(String tenant){
		_tenant=tenant;
	}
	public void setRequestName(String requestName){
		_requestName=requestName;
	}
	public void setUserAgent(I3DXClientUserAgentExtractor cuae){
		_userAgent=cuae;
	}
	private void setProbeName(String probeName){
		_probeName=probeName;
	}
	public void setSessionId(String sessionId){
		_sessionid=sessionId;
	}
	public void setUser(String user){
		_user=user;
	}
	public void setRole(String role){
		_role=role;
	}
	public void setException(Throwable thr){
		_exception=thr;
	}

	public void setOdtName(String odtName){
		_odtName = odtName;
	}

	public void setZippedClientStack(String clientStack){
		_clientStack = clientStack;
	}

	public void setEngine(Object engine){
		_engine = engine;
	}
	
	/**
	 * Log the beginning of an execution
	 */
	public void begin(){
		_beginDone=true;
		setProbeName("begin");
		if(_startTime==-1) _startTime=System.currentTimeMillis();
		// Following test is done a single time per logger
		// TODO : One test for all logger Optimization

		I3DXSnooperManager filterManager=I3DXSnooperManager.getFilterManager();
		if(filterManager!=null){
			// Capture needs the snooper activated and either serialization requested, the user
			// filter off, or the user listed in it; getOSForLoggerFile returns null when it cannot
			// create a new file, and every write below is then skipped.
			if(filterManager.isCapturable(_requestSerializationRequired,_user))
				_snooperReqOS = filterManager.getOSForLoggerFile(_maSource, _sessionid, _requestID,_requestName, _user);
		}
		// The MDC is filled before the header is written, and begin must run before end so the
		// trace file exists when the tail is written.
		monitoringBegin();
		writeHeader();
	}

	/**
	 * Log the end of an execution
	 */
	public void end(){
		end(0);
	}

	/**
	 * Log the end of an execution with Http code
	 */
	public void end(int httpCode){
		// Calling end without begin still opens capture, fills the MDC and writes the header
		// first.
		if(!_beginDone) begin();

		setProbeName("end");
		// Example: start 1000 ms and now 1250 ms gives "elapsed=250ms" in the tail.
		_estimatedTime=System.currentTimeMillis()-_startTime;
		writeTailer(httpCode);
		// Closed only after writeTailer, so the tail line reaches the file.
		if(_snooperReqOS!=null){
			try{
				_snooperReqOS.flush();
				_snooperReqOS.close();
			}catch(IOException e){}
			finally{
				// Set to null in finally so a second end call neither writes nor closes the stream
				// again.
				_snooperReqOS=null;
			}
		}

		monitoringEnd(httpCode);

	}
	

	/**
	 * Write the header of the log
	 */
	private void writeHeader(){
		String maInformation="unknown";
		if(_maSource!=null){
			maInformation=_maSource.getHeaderValue();
		}
		String userAgent="unknown";
		if (_userAgent!=null){
			String ua=_userAgent.toStringForLogger();
			if(ua!=null)
				userAgent=ua;
		}
		StringBuilder sb=new StringBuilder();

		// The hash field ties header and tail together: both compute (int)_startTime % hashCode()
		// on the same instance. Example: an int value of 1000 with a hash code of 300 gives 100,
		// printed as "64"; a negative remainder prints as eight hex digits.
		sb.append( TAG_NAME+"XMQL"+ SEPARATOR+
				TAG_SERVER_THREAD_ID+_currentThreadId+SEPARATOR+
				"hash="+ Integer.toHexString((int)_startTime % hashCode() )+SEPARATOR+
				"probe="+_probeName+SEPARATOR+
				I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIARequestInformation+TAG_VALUE +maInformation
				);
		
		sb.append(SEPARATOR+TAG_CLIENT_USER+_user);
		sb.append(SEPARATOR+TAG_CLIENT_SESSIONID+_sessionid);
		sb.append(SEPARATOR+I3DXHttpHeadderContent.REQ_HEADER_NAME_UserAgent+TAG_VALUE+userAgent);
		sb.append(SEPARATOR+I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIAInformation+TAG_VALUE+_cie.getHeaderValue());
		
		_log.info(sb.toString());
		if(_snooperReqOS!=null){
			try{
				// The newline is added after the log call, so only the file copy gets it.
				sb.append("\n");
				_snooperReqOS.write(sb.toString().getBytes());
			}catch(IOException e){}
		}

	}

	/**
	 * write the Footer of the log
	 * @param httpCode the status code
	 */
	private void  writeTailer(int httpCode){
		StringBuilder sb=new StringBuilder();
		sb.append(TAG_NAME+"XMQL"+ SEPARATOR+TAG_SERVER_THREAD_ID+_currentThreadId+SEPARATOR+"hash="+ Integer.toHexString((int)_startTime % hashCode() ));
		sb.append(SEPARATOR+"probe="+_probeName);
		sb.append(SEPARATOR+"rc="+httpCode+ SEPARATOR+"elapsed="+_estimatedTime+"ms");
		// With an exception set, the tail is marked as an error, gets the message and is logged at
		// error level instead of info.
		if(_exception!=null){
			sb.append(SEPARATOR+"status=error");
		}


		
		if(_exception!=null){
			sb.append(SEPARATOR+"msg="+_exception.getMessage());
			_log.error(sb.toString());
		}
		else{
			_log.info(sb.toString());
		}

		if(_snooperReqOS!=null){
			try{
				sb.append("\n");
				_snooperReqOS.write(sb.toString().getBytes());
			}catch(IOException e){}
		}

	}
	
	
	// debug entry
	public void debug(String msg){
		// Null messages are dropped.
		if(msg==null) return;
		_log.debug(msg);
	}

	private void monitoringBegin() {
		// All MDC work is skipped unless the monitoring logger has debug enabled; monitoringEnd
		// checks the same flag before its cleanup.
		if(!_i3DXMonitoringLogger.isDebugEnabled())
		    return;
		
		// remove values from previous queries
		MDC.remove(FRAMECONTEXTID_KEY);
		MDC.remove(ENDTIME_KEY);
		MDC.remove(SERVICENAME_KEY);
		MDC.remove(REQUESTSIZE_KEY);
		MDC.remove(RESPONSESIZE_KEY);

		MDC.remove(URL_KEY);
		MDC.remove(HTTPMETHOD_KEY);

		MDC.remove(SESSION_KEY);
		MDC.remove(USER_KEY);
		MDC.remove(ROLE_KEY);
		MDC.remove(TENANT_KEY);
		MDC.remove(REQUESTID_KEY);

		MDC.remove(CLIENTSTEPNAME_KEY);
		MDC.remove(STATUSCODE_KEY);
		MDC.remove(ODTNAME_KEY);
		MDC.remove(CLIENTSTACK_KEY);

		MDC.put(SERVER_KEY, ManagementFactory.getRuntimeMXBean().getName());

		MDC.put(STARTTIME_KEY, Instant.ofEpochMilli(_startTime).toString());
		   
		//MDC will be filled with values retrieved from the Engine or request
		MDC.put(FRAMECONTEXTID_KEY, _frameSessionId);
		
		MDC.put(SESSION_KEY, _sessionid);
		MDC.put(TENANT_KEY, _tenant);

		if(null != _maSource){

			if(null!=_maSource.getClassName())
			  {
                String serviceName = _maSource.getClassName();
                // Example: "dir\ABC_Service" becomes "ABC_Service" after the last backslash, then
                // "Service" after the first underscore.
                if(serviceName.contains("\\")){
                    serviceName = serviceName.substring(serviceName.lastIndexOf("\\") + 1);
                }
                if(serviceName.contains("_")){
                    serviceName = serviceName.substring(serviceName.indexOf("_")+1);
                }
                MDC.put(SERVICENAME_KEY,serviceName);
            }
		    MDC.put(CLIENTSTEPNAME_KEY,_maSource.getClassName());
			MDC.put(REQUESTID_KEY, _maSource.getClassNameId()+":"+_maSource.getRequestId());
		}

		MDC.put(USER_KEY, _user); 
		MDC.put(ROLE_KEY, _role); 

		if(null != _clientStack){
			MDC.put(CLIENTSTACK_KEY, _clientStack);
		}

		if(null != _odtName){
			MDC.put(ODTNAME_KEY, _odtName);
		}

		_i3DXMonitoringLogger.debug("BEGIN");

	}

	private void monitoringEnd(final int httpCode) {
		Map<String,String> attributes=new HashMap<>();
		try {
			// Audit attributes are gathered only when setAuditLogDeactivation was not called; null
			// user, tenant and role are left out.
			if(_auditLogStatus){
				attributes.put("servlet_type", "XMQL");
				
				attributes.put("framecontext_id", _frameSessionId);
				if (this._user != null){
					attributes.put("kernel_user", this._user);
				}
				if (this._tenant != null){
					attributes.put("kernel_tenant", this._tenant);
				}
	
				if(_engine != null && _engine.getClass() != null && _engine.getClass().getName() != null){
					attributes.put("service_name",_engine.getClass().getName());
				}
	
				if(this._role != null){
					attributes.put("role", this._role);
				}
			}
		} catch (Throwable thr) {
			// The return does not skip the finally block, so the audit event and the MDC cleanup
			// still run.
			thr.printStackTrace();
			return;
		} finally {
			if(_auditLogStatus)
              I3DXAuditLog.logEvent("ER_CONTEXT_BUILT", attributes);
           // Cleanup removes every key set in monitoringBegin, so the thread's next request starts
           // without them.
           if(_i3DXMonitoringLogger.isDebugEnabled()){
			MDC.put(ENDTIME_KEY, Instant.now().toString());
			MDC.put(STATUSCODE_KEY, Integer.toString(httpCode));
			_i3DXMonitoringLogger.debug("END");
				
			MDC.remove(SERVER_KEY);
			MDC.remove(REQUESTID_KEY);

			MDC.remove(STARTTIME_KEY);
			MDC.remove(FRAMECONTEXTID_KEY);

			MDC.remove(SESSION_KEY);
			MDC.remove(USER_KEY);
			MDC.remove(ROLE_KEY);

			MDC.remove(ENDTIME_KEY);

			MDC.remove(URL_KEY);
			MDC.remove(HTTPMETHOD_KEY);
			MDC.remove(SERVICENAME_KEY);
			MDC.remove(REQUESTSIZE_KEY);
			MDC.remove(RESPONSESIZE_KEY);

			MDC.remove(CLIENTSTEPNAME_KEY);
			MDC.remove(TENANT_KEY);
			MDC.remove(STATUSCODE_KEY);

			MDC.remove(ODTNAME_KEY);
			MDC.remove(CLIENTSTACK_KEY);
			}
		}
	}
}
