/*
 * Serves one engine request over HTTP. It reads the request headers to pick the body encoding
 * (chunked binary SIDL, gzip or none), keep-alive and logging metadata. It classifies the request
 * as ping, cancel or ordinary, then obtains a database Context, or runs without one in ODT mode.
 * It runs the engine's request runner, with optional request/response capture and a background
 * keep-alive or ping thread. The public doPostExecute and execute overloads all funnel into the
 * private execute. setEnv changes how every later call of the same instance gets its context.
 * Cleanup of threads, streams, context, cancel registration and log state happens in nested
 * finally blocks.
 */
package com.lanvebex.i3dx.engineadapter.base;

import com.lanvebex.SecurityTokenManagement.SecurityTokenManager;
import com.lanvebex.i3dx.engineadapter.exception.I3DXException;
import com.lanvebex.i3dx.engineadapter.exception.I3DXExceptionCancel;
import com.lanvebex.i3dx.engineadapter.exception.I3DXExceptionCompression;
import com.lanvebex.i3dx.engineadapter.exception.I3DXExceptionLogging;
import com.lanvebex.i3dx.engineadapter.exception.I3DXExceptionPing;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIEngine;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIMultiValuedMap;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIRequestRunner;
import com.lanvebex.i3dx.engineadapter.resources.I3DXClientClassNameExtractor;
import com.lanvebex.i3dx.engineadapter.resources.I3DXClientInfoExtractor;
import com.lanvebex.i3dx.engineadapter.resources.I3DXClientUserAgentExtractor;
import com.lanvebex.i3dx.engineadapter.resources.I3DXRequestSnooper;
import com.lanvebex.i3dx.engineadapter.resources.I3DXResponseSnooper;
import com.lanvebex.i3dx.engineadapter.resources.I3DXSnooperManager;
import com.lanvebex.i3dx.engineadapter.trace.I3DXLogger;
import com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent;
import com.lanvebex.m1sidlserver.m1sidlservlet.SidlChunkedSharedData;
import com.lanvebex.m1sidlserver.m1sidlservlet.i3DXSidlChunkedPingThread;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;
import com.calnera.servlet.Framework;
import com.calnera.servlet.MatrixServletException;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class I3DXRequestManager {

	/**
	 * Mutable holder so the private execute can report SIDL detection back to its caller through a
	 * parameter. It is a non-static inner class, so instances need an enclosing manager.
	 */
	public class booleanRef {

		public boolean value;
	}

	public static final String sContextSessionKey = "ematrix.context";
	/**
	 * Handed to every SIDL processor as its compress mutex. Because it is static, compression of
	 * chunked SIDL output is serialized across all instances and all concurrent requests.
	 */
	protected static final Object _Mutex = new Object();

	/**
	 * Static cached pool shared by all instances: idle threads are reused and new ones are created
	 * on demand to host SIDL ping threads. Nothing here shuts it down.
	 */
	protected static final ExecutorService _MyExecutors = Executors.newCachedThreadPool();

	/**
	 * Chooses how execute gets a Context: SERVLET authenticates through Framework,
	 * ODTWithoutContext skips authentication entirely and logs under _user.
	 */
	public enum EnvType{
		/** ODT running without a context */
		ODTWithoutContext,
		SERVLET};

	private Servlet _servlet;
	private EnvType _envType;
	private String _user;

	private final Logger _log = LoggerFactory.getLogger(getClass().getName());

	/**
	 * Defaults to SERVLET mode with no fixed user, so requests must be logged in unless setEnv is
	 * called first.
	 */
	public I3DXRequestManager(Servlet iServlet) {
		this._servlet = iServlet;
		this._envType=EnvType.SERVLET;
		_user=null;
	}

	/**
	 * Set environment request setup
	 * @param iEnv
	 * @param iUser
	 */
	public void setEnv(EnvType iEnv,String iUser) {
		// Both fields are read by every later execute on this instance. iUser is only used as the
		// logged user name in ODTWithoutContext mode; when it is null that mode logs "unknown".
		_envType=iEnv;
		_user=iUser;		
	}

	/**
	 * Without a SIDL processor the error can only be logged. Otherwise it is logged and serialized
	 * onto the chunked stream, which is then closed. A failure while sending is logged rather than
	 * thrown, so the caller's catch block completes.
	 */
	private void sendErrorOrPrint(CATSidlException iException, SidlChunkedSharedData iSDataProcessor)
	{
		if(iSDataProcessor==null){
			_log.error("",iException);
		}else{
			try {
				_log.error("",iException);
				iSDataProcessor._os.sendError(iException);
				iSDataProcessor._os.close();
				iSDataProcessor._os.Sidlclose();
			} catch (Exception iE) {
				_log.error("",iE);
			}
		}
	}

	/**
	 * Check header value null or empty
	 *
	 * @param strHeaderValue
	 * @return
	 */
	private boolean isNullOrEmpty(String strHeaderValue) {
		return strHeaderValue == null || strHeaderValue.isEmpty();
	}

	/**
	 * Retrieve getHeader.getHeaders(s) values joined with commas
	 *
	 * @param iReq
	 * @param s
	 * @return
	 */
	private String getHeaderValues(HttpServletRequest iReq, final String s) {
		// Joins repeated header values in arrival order, e.g. "gzip" and "br" give "gzip,br". A
		// null or empty enumeration gives "". Used only to quote the rejected value in the
		// compression error message.
		StringBuilder concatValues = new StringBuilder();
		Enumeration<String> headerValues = iReq.getHeaders(s);
		if (headerValues != null) {
			boolean b = true;
			final boolean omittingCommaOnce = true;
			while (headerValues.hasMoreElements()) {
				final String value = headerValues.nextElement();
				// b starts true, so the first value is appended without a leading comma and every
				// later one gets one.
				if (b == omittingCommaOnce) {
					b = !omittingCommaOnce;
				} else {
					concatValues.append(",");
				}
				concatValues.append(value);
			}
		}
		return concatValues.toString();
	}

	/**
	 * Builds the header and parameter wrappers from the servlet request and starts without a SIDL
	 * processor. iWithConnexion is only forwarded to I3DXRequestParam. The SIDL flag holder is
	 * discarded after the call.
	 */
	public void doPostExecute(I3DXIEngine engine,HttpServletRequest request,HttpServletResponse response, boolean iWithConnexion) throws I3DXException, IOException, Exception{
		booleanRef  lisSIDLPresent=  new booleanRef();
		lisSIDLPresent.value = false;
		SidlChunkedSharedData lSDataProcessor=null;
		I3DXRequestHeader  lI3DXRequestHeader = new I3DXRequestHeader(request);
		I3DXRequestParam  lI3DXRequestParam = new I3DXRequestParam( request.getQueryString(), iWithConnexion);

		execute(engine,lI3DXRequestHeader ,new I3DXResponseHeader(), lI3DXRequestParam, request,response, lSDataProcessor, lisSIDLPresent);
	}

	/**
	 * Same as the four-argument form with iWithConnexion false.
	 */
	public void doPostExecute(I3DXIEngine engine,HttpServletRequest request,HttpServletResponse response) throws I3DXException, IOException, Exception{
		doPostExecute(engine, request, response, false);
	}


	/**
	 * Entry point for callers that already built headers, parameters and a response header. SIDL
	 * detection starts from false and no processor.
	 */
	public void execute(I3DXIEngine engine,I3DXRequestHeader iRequestHeader,I3DXResponseHeader iResponseHeader, I3DXRequestParam iReqPram,HttpServletRequest request,HttpServletResponse response) throws I3DXException, IOException, Exception{
		booleanRef  lisSIDLPresent=  new booleanRef();
		lisSIDLPresent.value = false;

		execute(engine,iRequestHeader ,iResponseHeader, iReqPram, request,response, null, lisSIDLPresent);
	}

	/**
	 * iSDataProcessor is reassigned locally when SIDL is detected, so a caller never sees the new
	 * object; only ioisSIDLPresent.value carries that fact out. In SIDL mode, failures are sent on
	 * the chunked stream instead of thrown. Otherwise they propagate after logging.
	 */
	private void execute(I3DXIEngine engine,I3DXRequestHeader iRequestHeader,I3DXResponseHeader iResponseHeader, I3DXRequestParam iReqPram,HttpServletRequest request,HttpServletResponse response, SidlChunkedSharedData iSDataProcessor, booleanRef  ioisSIDLPresent) throws I3DXException, IOException, Exception{
		I3DXHttpHeadderContent.I3DXCompressionType
		lResponseCompressionType = I3DXHttpHeadderContent.I3DXCompressionType.catianozip;//Default value, no compressed response
		I3DXHttpHeadderContent.I3DXCompressionType
		lRequestCompressionType = I3DXHttpHeadderContent.I3DXCompressionType.catianozip;//Default value no compressed request

		I3DXHttpHeadderContent.I3DXResponseContentType
		lResponseContentType = I3DXHttpHeadderContent.I3DXResponseContentType.none;
		I3DXResponse lI3DXResponse = null;
		// Created before the try so the finally block can always release whatever registration it
		// holds.
		I3DXRequestCancelMgt cancelMgt=new I3DXRequestCancelMgt(iReqPram,iResponseHeader ,request);
		I3DXLogger lILogger = I3DXLogger.getLogger();
		// Timing starts before header parsing, so the logged duration covers the whole request
		// including authentication.
		lILogger.startTime();
		lILogger.setEngine(engine);

		boolean ownsContext = true;
		Context context = null;
		// Passed to lILogger.end in the final block. It stays 0 unless an authentication or
		// compression failure copies the exception's HTTP code into it.
		int lHtppReturnCode =0;
		boolean lVerbose = false;
		boolean lWithKeepAlive = false;
		Thread lKeepAliveThread = null;
		// -1 is kept when no keep-alive timeout header is given or it cannot be parsed.
		long lConnexionKeepAliveTimeOut = -1;

		I3DXClientClassNameExtractor lIDEnvload = null;

		I3DXSnooperManager lFilterManager = I3DXSnooperManager.getFilterManager(); 
		I3DXResponseSnooper lResponseFileManager = null;
		I3DXRequestSnooper lRequestFileManager = null;

		String lServiceName = null;
		String lNextRequestID = "" ;
		String lSessionId =null;


		/**
		 * Retrieve session informations and set it on the log
		 */
		HttpSession lITFSession = request.getSession(false);
		SecurityTokenManager securityTokenManager = new SecurityTokenManager();
		Context lRequeteiContext = null;
		if (lITFSession != null) {
			lRequeteiContext = (Context) (lITFSession.getAttribute(sContextSessionKey));
			lSessionId = lITFSession.getId();
		}else {
			_log.info("INFO: No HTTP session");
		}

		if (lSessionId != null) {
			// Tags every log line of this thread with the session id. It is removed in the final
			// block so pooled servlet threads do not carry it into the next request.
			MDC.put("session",lSessionId);
		}else {
			_log.info("INFO: sessionid is null");
		}
		if (lRequeteiContext == null)_log.info("INFO: No main Context yet => reconnection");

		try{
			I3DXClientInfoExtractor lClientInfo = null;
			String lODTName = null;

			if (iRequestHeader != null)
			{
				//Manage supported compression mode (see I3DXRequest for more details)
				I3DXIMultiValuedMap<String, String> lIRequestHeader = iRequestHeader.getList();
				// Header names are looked up in lower case, so the multi-valued map must be keyed
				// in lower case.
				List<String> listCompress =  lIRequestHeader.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_AcceptEncoding.toLowerCase());
				if (listCompress != null)
				{
					// SIDL is tested before gzip, so an Accept-Encoding listing both selects SIDL
					// for both directions and commits the response to an octet-stream with status
					// 200 before any engine work.
					if (listCompress.contains(I3DXHttpHeadderContent.I3DXCompressionType.SIDL.toString())) {
						_log.debug("Detection of application/octet-stream (SIDL) in {} ",I3DXHttpHeadderContent.REQ_HEADER_NAME_AcceptEncoding);
						lResponseCompressionType = I3DXHttpHeadderContent.I3DXCompressionType.SIDL;
						lRequestCompressionType = I3DXHttpHeadderContent.I3DXCompressionType.SIDL;
						ioisSIDLPresent.value = true;
						response.setContentType("application/octet-stream");
						response.addHeader("X-SIDL", "true");
						response.setStatus(HttpServletResponse.SC_OK);
						iSDataProcessor = new SidlChunkedSharedData();
						// The shared static mutex guards compression, while the ping mutex created
						// below is private to this request.
						iSDataProcessor.SetCompressMutex(_Mutex);
						iSDataProcessor.SetResponse(response);
						String TExt = request.getQueryString();  // check if the client requires big endian
						// Simple substring test on the raw query, e.g. "a=1&SBE=True" enables big
						// endian; "SBE=true" does not match.
						if ((TExt != null) && (TExt.indexOf("SBE=True") >= 0)) 
						{												
							iSDataProcessor.SetBigEndian(true);								
						}	
						iSDataProcessor.SetPingMutex(new Object());
						iSDataProcessor.SetSessionId(lSessionId); 
					}else if(listCompress.contains(I3DXHttpHeadderContent.I3DXCompressionType.gzip.toString())) {
						_log.debug("Detection of gzip in Accept-Encoding header sent by the client");
						lResponseCompressionType = I3DXHttpHeadderContent.I3DXCompressionType.gzip;
						_log.debug("Response will be send with :{} = {}",I3DXHttpHeadderContent.RES_HEADER_ContentEncoding,I3DXHttpHeadderContent.I3DXCompressionType.gzip.toString());
					}else{
						_log.debug("Detection of not supported compress mode in {} header",I3DXHttpHeadderContent.REQ_HEADER_NAME_AcceptEncoding);
					}
				}

				// In SIDL mode the request body encoding and keep-alive headers are ignored
				// entirely.
				if (ioisSIDLPresent.value == false) {
					//check gzip capability
					listCompress = lIRequestHeader.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_ContentEncoding.toLowerCase());
					if (listCompress != null)
					{
						// Any Content-Encoding header that does not list gzip rejects the request.
						// The throw is caught by the generic handler below and rethrown, since
						// SIDL is off here.
						if (listCompress.contains(I3DXHttpHeadderContent.I3DXCompressionType.gzip.toString()) == false)
						{
							_log.error("Unsupported compression - Request headers: ["+iRequestHeader.toString()+"\n]");
							I3DXExceptionCompression lExceptionCompression= new I3DXExceptionCompression("Unsupported "+I3DXHttpHeadderContent.REQ_HEADER_NAME_ContentEncoding+" ["+ getHeaderValues(request, I3DXHttpHeadderContent.REQ_HEADER_NAME_ContentEncoding)+"] - I3DX request requires a valid compression mode (gzip)");
							lHtppReturnCode = lExceptionCompression.getHttpReturnCode();
							throw lExceptionCompression;
						}else {
							_log.debug("Detection of {} mode in:{}",I3DXHttpHeadderContent.I3DXCompressionType.gzip.toString(), I3DXHttpHeadderContent.REQ_HEADER_NAME_ContentEncoding);
							lRequestCompressionType = I3DXHttpHeadderContent.I3DXCompressionType.gzip;
						}
					}
					/** management of keepalive for multipart */
					listCompress = lIRequestHeader.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIAConnection.toLowerCase());
					if (listCompress != null)
					{					
						boolean lWithKeepAlivePresent = listCompress.contains(I3DXHttpHeadderContent.I3DXConnectionType.keepalive.toString());
						if(lWithKeepAlivePresent)
						{
							_log.debug("Detection of {} mode in:{}",I3DXHttpHeadderContent.I3DXConnectionType.keepalive.toString(), I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIAConnection);
							lWithKeepAlive = true;
							lResponseContentType = I3DXHttpHeadderContent.I3DXResponseContentType.multipart;
						}else {
							// The exception is only built to produce the log message; an
							// unsupported connection type is not rejected, and keep-alive simply
							// stays off.
							I3DXExceptionCompression lExceptionCompression= new I3DXExceptionCompression("Not supported connection type required in "+I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIAConnection+" header");
							_log.error(lExceptionCompression.getMessage());

						}
						listCompress = lIRequestHeader.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIAConnection_Info.toLowerCase());
						String lDelayValueInSec = null;
						try {
							if (lWithKeepAlivePresent){
								// The last value wins, e.g. ["30","60"] gives 60. An empty list
								// gives -1. If the info header is absent or unparsable, the catch
								// logs it and the timeout stays -1.
								lDelayValueInSec = (listCompress.isEmpty()?"-1":listCompress.get(listCompress.size()-1)) ; //Note: retrieve last value of the list
								lConnexionKeepAliveTimeOut = Long.parseLong(lDelayValueInSec);
							}
						}catch (Exception iExce) {
							_log.error("Could not parse "+I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIAConnection_Info+" value ["+lDelayValueInSec+"] as a long value",iExce);
						}

					}
				}
				//End Keepalive
				I3DXIMultiValuedMap<String, String> lIRequestHeader2 = iRequestHeader.getList();
				//Management of source information
				listCompress = lIRequestHeader2.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIAInformation.toLowerCase());
				if (listCompress != null)
				{
					// Client info is kept for two uses: the logger now, and the Context's IP, host
					// and MAC once a Context exists.
					lClientInfo = new I3DXClientInfoExtractor(iRequestHeader);
					lILogger.setClientInfo(lClientInfo);
				}
				listCompress = lIRequestHeader2.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIARequestInformation.toLowerCase());
				if (listCompress != null)
				{
					lIDEnvload = new I3DXClientClassNameExtractor(iRequestHeader);
					lILogger.setSource(lIDEnvload);
				}

				//Management of user agent information
				listCompress = lIRequestHeader2.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_UserAgent.toLowerCase());
				if (listCompress != null)
				{
					lILogger.setUserAgent(new I3DXClientUserAgentExtractor(iRequestHeader));
				}

				//Management of verbose request
				listCompress = lIRequestHeader2.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_CATIAVerbose.toLowerCase());
				if (listCompress != null)
				{
					lVerbose = true;
					lILogger.serialize(lVerbose);
				}

				listCompress = lIRequestHeader2.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_ClientStack.toLowerCase());
				if (listCompress != null)
				{
					if (listCompress.size()<1)
					{
						//nothing to do    	 
					}else{
						// Expects exactly two space-separated fields with "zip" first, e.g. "zip
						// H4sI..." stores "H4sI..."; only the first header value is examined.
						String[] fields = (listCompress.get(0)).split(" ");
						if (fields.length!=2)
						{
							_log.warn("Unknown header format for " + I3DXHttpHeadderContent.REQ_HEADER_NAME_ClientStack + ": "+
									listCompress.get(0));
						}else if (fields[0].equals("zip")){
							lILogger.setZippedClientStack(fields[1]);
						}else{
							_log.warn("Unknown stack format: " + fields[0]);
						}
					}
				}
				listCompress = lIRequestHeader2.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_ODTName.toLowerCase());
				if (listCompress != null)
				{
					if (listCompress.size()<1)
					{
						//nothing to do    	 
					}else{
						String lODTShortName = listCompress.get(0);
						// The prefixed name is passed to Framework.getFrameContext, while the
						// logger receives the short name.
						lODTName = "ODT_" + lODTShortName;
						lILogger.setOdtName(lODTShortName);
					}
				}
			}

			int lTypeRequest = I3DXHttpHeadderContent.REQUEST_TYPE_NOT_SERVICE;
			//Retrieve request allowed to be logged is they are serviced as request
			String lRequestURI =request.getRequestURI();
			String lContextPath = request.getContextPath();
			if ((lRequestURI != null) && (lContextPath != null))
			{	
				// Example: context path "/app" and URI "/app/svc/ping" give "/svc/ping", where
				// "ping" is found at index 5. A match at index 0 is not counted, and ping is
				// tested before cancel.
				String lRequestPath = lRequestURI.substring(lContextPath.length());
				if (lRequestPath.indexOf("ping")>0) {
					lTypeRequest = I3DXHttpHeadderContent.REQUEST_TYPE_PING_SERVICE;
					lServiceName = I3DXHttpHeadderContent.REQUEST_TYPE_PING_SERVICE_LABEL;
					_log.debug("ping request detected");
					lILogger.serialize(false);
				}else if (lRequestPath.indexOf("cancel")>0) {
					lTypeRequest = I3DXHttpHeadderContent.REQUEST_TYPE_CANCEL_SERVICE;
					lServiceName = I3DXHttpHeadderContent.REQUEST_TYPE_CANCEL_SERVICE_LABEL;
					_log.debug("cancel request detected");
				}
			}
			// One id ties together the log entry, the capture file names and the cancel
			// registration for this request.
			lNextRequestID = I3DXSnooperManager.getNextRequestID();
			lILogger.setSessionId(lSessionId);
			lILogger.setRequestID(lNextRequestID);
			lILogger.setRequestName(lServiceName);

			lI3DXResponse = new I3DXResponse(response, lResponseCompressionType ,lResponseContentType , iResponseHeader, iSDataProcessor);  
			I3DXRequest lI3DXRequest = new I3DXRequest(request.getInputStream(), iRequestHeader, iReqPram,lRequestCompressionType, request.getMethod(), iSDataProcessor);
			String lUserName = null;
			I3DXContext lI3DXContext = null;
			// No authentication: the engine gets a null Context, audit logging is switched off,
			// and the Context-derived log fields below are skipped.
			if (_envType==EnvType.ODTWithoutContext)
			{	
				_log.info("ODT without Context detected");
				lI3DXContext = new I3DXContext(null, context); 
				lUserName = "unknown";	
				if (_user!=null)
				{
					lUserName = _user;
					_log.info("ODT user={}",lUserName);
				}
				lILogger.setAuditLogDeactivation();
			}else {		
				// A request that is not logged in leaves context null and falls into the rejection
				// below.
				if (Framework.isLoggedIn(request))
				{
					context = Framework.getFrameContext( request, null,lODTName);
					_log.debug("execute(): Cloning context [@"+(context == null ? "null" : Integer.toHexString(context.hashCode()))+"] to [@"+(context == null ? "null" : Integer.toHexString(context.hashCode()))+"]");
					ownsContext = true;
				}

				if (context == null)
				{
					// The provisional code is replaced by the exception's own HTTP code before the
					// throw. The catch for I3DXExceptionLogging then decides between rethrowing
					// and a SIDL error.
					lHtppReturnCode = 1;
					MatrixServletException lExceptionMessaage = Framework.getError(request);
					I3DXExceptionLogging   lExceptionLogging= new I3DXExceptionLogging("Unauthorized request - I3DX request requires a valid Context",lExceptionMessaage);
					lHtppReturnCode = lExceptionLogging.getHttpReturnCode();
					_log.error("Context is null", lExceptionLogging);
					throw lExceptionLogging;
				}
				// Runs before any field of the Context is read or changed.
				securityTokenManager.completeContextIfNecessary(context, ownsContext,lITFSession, request);
				//set the client information 	
				if (lClientInfo != null)
				{
					_log.debug("Set client information");
					String lIP = lClientInfo.getIP();
					String lHost = lClientInfo.getHost();
					String lMac = lClientInfo.getMac();
					//Check the null or empty values
					if(!isNullOrEmpty(lIP)) {
						context.setIPAddress(lIP);
					}
					if(!isNullOrEmpty(lHost)) {
						context.setClientHost(lHost);
					}
					if(!isNullOrEmpty(lMac)) {
						context.setMACAddress(lMac);
					}
				}
				lUserName = context.getUser();
				if(lUserName == null) {
					lUserName= "unknown";
				}
				// With a servlet the engine gets the web application's real root directory;
				// without one it gets null.
				if(_servlet!=null)
				{
					String lAppPath = _servlet.getServletConfig().getServletContext().getRealPath("/");
					lI3DXContext = new I3DXContext(new File(lAppPath), context);
				}else
				{
					lI3DXContext = new I3DXContext(null, context);
				}	
			}
			if(context != null) {
				lILogger.setFrameSessionId(context.getSession().getSessionId());
				lILogger.setTenant(context.getSession().getTenant());
				lILogger.setRole(context.getRole());
			}
			lILogger.setUser(lUserName);
			// begin is called only after user, session, tenant and role are set, so the opening
			// log record carries them.
			lILogger.begin();   	  

			PrintWriter lPrintWriter = null;
			// Ping is answered directly without building a request runner, capture or cancel
			// registration.
			if (lTypeRequest == I3DXHttpHeadderContent.REQUEST_TYPE_PING_SERVICE)
			{
				//Execute ping and build response that content returned code 200 if all is ok
				try{
					_log.debug("Ping execution");
					lPrintWriter = new PrintWriter(response.getOutputStream());

					//retrieve the accept string to forward the right content
					String lContentType = "text/plain";
					I3DXIMultiValuedMap<String, String> lIRequestHeader2 = iRequestHeader.getList();
					// The first Accept value is echoed as the response content type, e.g.
					// "application/json"; a missing header or null value keeps "text/plain".
					List<String> acceptList = lIRequestHeader2.get(I3DXHttpHeadderContent.REQ_HEADER_NAME_Accept.toLowerCase());

					if(acceptList != null) {
						Iterator it = acceptList.iterator();
						if (it.hasNext()) {
							String accept = (String)it.next();
							if(accept != null) {
								lContentType = accept;
							}
						}
					}

					//Copy the Accept header of the request to the Content-Type header of the response
					response.setContentType(lContentType);
					if (engine.ping(lI3DXContext) == true)
					{
						response.setStatus(HttpServletResponse.SC_OK); //Note Could that be a problem if response flush all ine one shoot before the http code
					}else{
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR ); //Note Could that be a problem if response flush all ine one shoot before the http code
					}
				}catch (Throwable t) {
					// Any failure, including errors, is wrapped so the outer generic handler
					// treats it like other exceptions.
					throw new I3DXExceptionPing(t);
				}finally{
					if (lPrintWriter != null)
					{
						lPrintWriter.flush();
						lPrintWriter.close();
					}
				}
				// Returning still runs the finally blocks, which flush and close the response and
				// shut the Context down.
				return;
			} 

			I3DXIRequestRunner lI3DXRequestRunner = engine.buildRequestRunner(lI3DXContext, lI3DXRequest, lI3DXResponse);

			//verbose required to activate request response snooper
			if (lFilterManager.isCapturable(lVerbose,lUserName))
			{  
				_log.debug("capture current request");
				String lR_URI = request.getRequestURI();
				StringBuilder lR_URI_SB = new StringBuilder(lR_URI);   
				StringBuilder lR_URI_SB2 = new StringBuilder();      	 
				lR_URI_SB2.append(lR_URI_SB.append('?').append(request.getQueryString()));
				String lProtocol = request.getProtocol();
				String lMethod = request.getMethod();
				OutputStream lOS = lFilterManager.getOSForRequestFile(lIDEnvload,lSessionId, lNextRequestID, lServiceName, lUserName);
				lRequestFileManager = new I3DXRequestSnooper(lOS);
				lRequestFileManager.writeMethod(lMethod);
				lRequestFileManager.writeServletPath(lR_URI_SB2.toString());//servlet path + query string
				lRequestFileManager.writeProtocol(lProtocol);
				lRequestFileManager.writeHeader(iRequestHeader);
				//write content
				lI3DXRequest.setRequestFilter(lRequestFileManager);

				OutputStream lResponseOS = lFilterManager.getOSForResponseFile(lIDEnvload,lSessionId, lNextRequestID, lServiceName, lUserName);
				lResponseFileManager = new I3DXResponseSnooper(lResponseOS);
				lI3DXResponse.setRequestFilter(lResponseFileManager);  		
			}

			try{
				// A cancel request writes plain text and returns, so it is never registered
				// itself.
				if (lTypeRequest == I3DXHttpHeadderContent.REQUEST_TYPE_CANCEL_SERVICE)
				{    			 
					_log.debug("cancel request required");
					iResponseHeader.add(I3DXHttpHeadderContent.RES_HEADER_ContentType, "text/plain");

					// "trace" (any case) returns the manager's textual state instead of cancelling
					// anything.
					if ((cancelMgt.getOperationRequired()!= null)&&(cancelMgt.getOperationRequired().equalsIgnoreCase("trace"))){
						String lTrace = cancelMgt.toString();
						if (lTrace != null)
						{
							lI3DXResponse.write(lTrace.getBytes());
						}

					}else{
						cancelMgt.executeCancel();
						lI3DXResponse.write("request cancel executed".getBytes());
					}
					return;
				}

				// Registering under the request id lets a later cancel request reach this runner;
				// releaseCancel in the finally block undoes it.
				cancelMgt.registerRequest(lNextRequestID,lI3DXRequestRunner);

			}catch (I3DXExceptionCancel iExceptionCancel) {
				// A cancel failure is reported in the body with an "ERROR:" prefix and the request
				// ends normally.
				lI3DXResponse.write(("ERROR:" +iExceptionCancel.getMessage()).getBytes());
				return;
			}

			// SIDL and keep-alive are exclusive: the keep-alive branch runs only when no SIDL
			// processor exists, and the keep-alive header is never parsed in SIDL mode.
			if ( iSDataProcessor != null )
			{
				boolean lIsPingMode = iSDataProcessor.GetCATComSidlNoPreAnswer();
				if ( true == lIsPingMode )
				{
					// mutlithreaded server
					iSDataProcessor.SetCATComSidlNoPreAnswer(lIsPingMode);
				}

				iSDataProcessor.SetPingThreadMode(true);
				if ( iSDataProcessor.IsPingThreadOn() )
				{
					// Headers are pushed before the ping thread starts, because that thread writes
					// to the same chunked stream while the runner executes.
					lI3DXResponse.setHeaderToResponse();
					_MyExecutors.execute( new i3DXSidlChunkedPingThread(143L,iSDataProcessor,lI3DXRequestRunner) );
				}
			}
			else if (lWithKeepAlive == true)
			{
				// The keep-alive thread writes to the response for the configured timeout while
				// the runner runs on this thread.
				I3DXKeepAliveThread lKeepAliveThread2  = new I3DXKeepAliveThread(lConnexionKeepAliveTimeOut,lI3DXResponse);
				lKeepAliveThread = new Thread(lKeepAliveThread2);
				lKeepAliveThread.start();
			}
			// Runs on the calling thread; the finally block stops the keep-alive thread only after
			// this returns or throws.
			lI3DXRequestRunner.execute();    		  
		}catch(I3DXExceptionLogging iException){
			lILogger.setException(iException);
			if ( ioisSIDLPresent.value == false )
			{
				_log.error("Exception raised during connexion",iException);
				lI3DXResponse = null; // not flushed below, so the servlet can still answer 401
				throw iException;
			}
			// In SIDL mode the status and content type were already committed, so the failure
			// becomes a SIDL error on the stream and is not rethrown.
			CATSidlException sidlexp = new CATSidlException(iException, "PLMProcessorLogon", "PLMProcessorMatrixAuth_00001");
			sendErrorOrPrint(sidlexp,iSDataProcessor);
		}catch(CATSidlException sidlexp){
			lILogger.setException(sidlexp);
			if ( ioisSIDLPresent.value == false )
			{
				_log.error("",sidlexp);
				throw sidlexp;
			}
			sendErrorOrPrint(sidlexp,iSDataProcessor);
		}catch(Exception iException){
			lILogger.setException(iException);
			if ( ioisSIDLPresent.value == false )
			{
				_log.error("",iException);
				throw iException;
			}
			CATSidlException sidlexp = new CATSidlException(iException, "CATComSidlError", "CATComSidl_155003");
			sendErrorOrPrint(sidlexp,iSDataProcessor);
		}finally{
			// Cleanup order matters: stop the writer thread, flush and close the response and SIDL
			// stream, shut the Context down, release the cancel registration, then close the
			// capture files. Each step has its own catch so one failure does not skip the rest.
			try{
				// The keep-alive thread writes to lI3DXResponse, so it is interrupted and joined
				// before the response is flushed and closed below.
				if (lKeepAliveThread!= null)
				{
					lKeepAliveThread.interrupt();
					try {
						lKeepAliveThread.join();
						lKeepAliveThread = null;
					}catch (Exception iE) {
						_log.error("Could not interrupt KeepAlive Thread",iE);
					}
				}

				// The response is flushed and closed once the keep-alive thread has stopped.
				// Errors here are logged so the rest of the cleanup still runs.
				if (lI3DXResponse != null)
				{
					try{
						lI3DXResponse.flush();
						lI3DXResponse.flushBuffer();
						lI3DXResponse.close();
						if(iSDataProcessor!=null)
						{
							// The SIDL stream is closed after the response, so all buffered chunks
							// reach it first.
							iSDataProcessor._os.Sidlclose();
						}
					}catch(Throwable t) {
						_log.error("",t);
					}
					lI3DXResponse = null;
				}
				try {
					// ownsContext is only ever set true in this method, so any non-null Context is
					// shut down here.
					if (context != null && ownsContext)
					{
						_log.debug("execute(): Shutdown context [@"+(context == null ? "null" : Integer.toHexString(context.hashCode()))+"]");
						context.shutdown();
					}
				}catch(Exception iE){
				}
				// cancelMgt is always non-null here because it is created before the try, so
				// releaseCancel is attempted on every path.
				if (cancelMgt != null) {
					try {
						cancelMgt.releaseCancel();
					}catch(Exception iE) {
					}
				}

				try {
					if (lResponseFileManager!=null){
						lResponseFileManager.flush();
						lResponseFileManager.close();
						lResponseFileManager = null;
					}
				}catch(Exception iE) {
				}
				try {
					if (lRequestFileManager!=null){
						lRequestFileManager.flush();
						lRequestFileManager.close();
						lRequestFileManager = null;
					}
				}catch(Exception iE) {
				}

			}

			finally 
			{
				// The nested finally guarantees the log entry is closed with the final return code
				// and the MDC key removed, even if cleanup above throws.
				if (lILogger != null)
				{
					lILogger.end(lHtppReturnCode);
					lILogger = null;
				}
				if(lSessionId != null) {
					MDC.remove("session");
				}
			}
		}  
	}
}
