/*
 * Tracks cancelable requests per HTTP session in a concurrent map stored as the session attribute
 * i3dxrequestlst, keyed by request id. A long-running request calls registerRequest to put its
 * runner in the map and return the id in a response header, and calls releaseCancel when done to
 * remove it. A separate cancel request, whose parameters carry the id under cancel, calls
 * executeCancel, which finds the runner in the same session map and invokes its cancel. Since the
 * map lives in the session, a cancel request only finds requests registered in that same session.
 */
package com.lanvebex.i3dx.engineadapter.base;

import com.lanvebex.i3dx.engineadapter.exception.I3DXExceptionCancel;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIMultiValuedMap;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIRequestRunner;
import com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXRequestCancelMgt {

	private I3DXRequestParam _paramRequest = null;
	private I3DXResponseHeader _headerResponse = null;
	private String _requestid = null;
	/**
	 * Shared by every instance built for the same session; stays null when no HttpServletRequest
	 * is given, so nothing is stored and every lookup fails.
	 */
	private ConcurrentHashMap<String, I3DXIRequestRunner> _requestidHT = null;
	private final XLogger _log = XLoggerFactory.getXLogger( this.getClass().getName() );
	
	public I3DXRequestCancelMgt(I3DXRequestParam paramrequest, I3DXResponseHeader httpheader, HttpServletRequest httprequest)
	{
		_paramRequest = paramrequest;
		_headerResponse = httpheader;
		if (httprequest != null)
		{
			 HttpSession s = httprequest.getSession();
			 if (s != null)
			 {
				
				@SuppressWarnings("unchecked")
				ConcurrentHashMap<String, I3DXIRequestRunner> requestidx = (ConcurrentHashMap<String, I3DXIRequestRunner>)s.getAttribute("i3dxrequestlst");
				_requestidHT = requestidx;
				// The first request of a session creates the map and stores it so later requests
				// of that session reuse it.
				if (_requestidHT == null) {
					_requestidHT = new ConcurrentHashMap<String, I3DXIRequestRunner>();
					s.setAttribute("i3dxrequestlst", _requestidHT);
				}
			}
		}
	}

	public String registerRequest(String requestid, I3DXIRequestRunner requestrunner) throws I3DXExceptionCancel
	{
		// A response header is needed to send the id back to the client, and a runner is needed to
		// cancel; without either the request cannot be canceled.
		if ((_headerResponse == null ) || (requestrunner == null)) throw( new I3DXExceptionCancel("I3DXRequestCancelMgt: Engine not cancalable"));
		if (requestid == null) throw( new I3DXExceptionCancel("I3DXRequestCancelMgt: requestid is null. Engine not cancalable"));
		// Remembered so that releaseCancel later removes this same entry.
		_requestid = requestid;
		addRequestContext(_requestid, requestrunner);
		// Sends the id to the client, which must pass it back as the cancel parameter of a later
		// request.
		_headerResponse.add(I3DXHttpHeadderContent.RES_HEADER_RequestID, _requestid);
		_log.debug("registerRequest: Request number:{} set on HTTPResponse", _requestid);
		return _requestid;
	}
	public void executeCancel() throws I3DXExceptionCancel
	{
		// The id is the first value of the cancel parameter, e.g. cancel=abc gives abc.
		String rid = getRequestIDFromRequestArg();
		_log.debug("executeCancel: The Cancel of Request:{} required", rid);
		if (rid == null) throw( new I3DXExceptionCancel("I3DXRequestCancelMgt: request identificator not found on cancel request"));
		// Each failure gets its own message: no id in the request, id not registered in this
		// session, or a null runner.
		if (!isACancelRequest(rid)) throw( new I3DXExceptionCancel("I3DXRequestCancelMgt: request identificator not found in the request table."));
		
		I3DXIRequestRunner request = getRequestContext(rid);
		if (request == null) throw( new I3DXExceptionCancel("I3DXRequestCancelMgt: request identificator found but request implementation is null"));
		try
		{	
			request.cancel();
		}
		catch (Exception e)
		{
			// Any exception from the runner's cancel is rewrapped keeping only its message.
			throw( new I3DXExceptionCancel("I3DXRequestCancelMgt: implementation error:"+e.getMessage()));
		}
		_log.debug("executeCancel: Request number:{} canceled", _requestid);
	}
	/**
	 * Meant to follow registerRequest; before it, _requestid is null and nothing is removed.
	 */
	public void releaseCancel()
	{
		_log.debug("releaseCancel: Request number:{}", _requestid);
		removeRequest(_requestid);
	}
	
	private void addRequestContext(String requestid,I3DXIRequestRunner requestrunner)
	{
		if ((_requestidHT == null) || (requestid == null) || (requestrunner == null)) return;
		_requestidHT.put(requestid, requestrunner);
	}
	
	private I3DXIRequestRunner getRequestContext(String requestid)
	{
		if ((_requestidHT == null) || (requestid == null)) return null;
		return _requestidHT.get(requestid);
	}
	
	private void removeRequest(String requestid)
	{
		if ((_requestidHT == null) || (requestid == null)) return;
		_requestidHT.remove(requestid);
	}
	
	
	private boolean isACancelRequest(String requestid)
	{
		if ((_requestidHT == null) || (requestid == null)) return false;
		return _requestidHT.containsKey(requestid);
	}
	
	/**
	 * Any failure while reading the parameters gives null, which executeCancel reports as id not
	 * found; values after the first are ignored.
	 */
	private String getRequestIDFromRequestArg() {
		if (_paramRequest == null) return null;
		String rid = null;
		try
		{
			I3DXIMultiValuedMap<String, String> param = _paramRequest.getList();
			List<String> region = param.get("cancel");
			if (region != null)
			{
				@SuppressWarnings("unchecked")
				Iterator<String> rit =  region.iterator();
				if (rit.hasNext()) rid = rit.next();
			}
		}
		catch (Exception e)
		{
			//nothing to do
			return null;
		}
		return rid;
	}

	/**
	 * Uses the same first-value rule for the operation parameter, but logs failures before
	 * returning null.
	 */
	public String getOperationRequired() {
		if (_paramRequest == null) return null;
		String rid = null;
		try
		{
			I3DXIMultiValuedMap<String, String> param = _paramRequest.getList();
			List<String> region = param .get("operation");
			if (region != null)
			{
				@SuppressWarnings("unchecked")
				Iterator<String> rit =  region.iterator();
				if (rit.hasNext()) rid = rit.next();
			}
			
		}
		catch (Exception e)
		{
			_log.catching(e);
		}
		return rid;
	}

	/**
	 * Lists the registered ids of the session, e.g. ids a and b give "[ a ,b]"; returns null when
	 * there is no session map.
	 */
	public String toString() {
		if (_requestidHT == null) return null;
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		sb.append("[ ");
		Iterator<Map.Entry<String, I3DXIRequestRunner>> it =  _requestidHT.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, I3DXIRequestRunner> mapentry = it.next();
			if (first) first = false; else sb.append(" ,");
			sb.append(mapentry.getKey());
		}
		sb.append("]");
		return sb.toString();
	}


}
