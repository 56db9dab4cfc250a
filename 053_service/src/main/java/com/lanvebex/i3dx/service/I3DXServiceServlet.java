package com.lanvebex.i3dx.service;

import com.lanvebex.i3dx.engineadapter.base.I3DXRequestManager;
import com.lanvebex.i3dx.engineadapter.exception.I3DXException;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIEngine;
import com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent;
import com.lanvebex.i3dx.service.engine.I3DXServiceEngine;

import java.io.IOException;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet that hands every GET and POST request to the engine named by the init parameter
 * engine.class (an I3DXServiceEngine when it is absent) through the request manager.
 * The init parameter engine.class.type set to "noContext" makes the
 * engine run without a server context.
 */
public class I3DXServiceServlet extends HttpServlet implements Servlet {


	protected String _engineClassName = null;
	
	/**
	 * engine type from the init parameter engine.class.type;
	 * "noContext" runs the engine without a server context
	 */
	protected String _engineType = null;

	private I3DXRequestManager _requestManager = null;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// engine class name from the servlet configuration
		_engineClassName = config.getInitParameter("engine.class");
		// Built after super.init so the manager receives a fully initialised servlet.
		_requestManager = new I3DXRequestManager(this);

		_engineType = config.getInitParameter("engine.class.type");
		// The match ignores case and a missing parameter leaves the default environment, so any
		// value other than "noContext" has no effect.
		if (_engineType!= null && _engineType.equalsIgnoreCase("noContext")) {
			_requestManager.setEnv(I3DXRequestManager.EnvType.ODTWithoutContext, "usertst");
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET is handled exactly like POST.
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {

			// A new engine per request keeps engine state from being shared between concurrent
			// requests; only the request manager is shared.
			I3DXIEngine engine  = _engineClassName == null ? new I3DXServiceEngine()
					: (I3DXIEngine) Class.forName(_engineClassName).getDeclaredConstructor().newInstance();
			_requestManager.doPostExecute( engine, request, response, false);
			
		} catch (I3DXException ie) {
			System.out.println("I3DXServiceServlet: I3DXException exception was raised:"+ ie.getMessage());
			ie.printStackTrace();
			
			// The error header is set before sendError because headers added after the response is
			// committed are dropped; a null message from getMessage is passed on as is.
			sendError(response, ie.getHttpReturnCode(), ie.getMessage());
			
		} catch (Exception e) {
			System.out.println("I3DXServiceServlet: Exception exception was raised:"+ e.getMessage());
			e.printStackTrace();
			
			// Any other exception, checked or runtime, is reported as 400 with its message.
			sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			
		} catch (Throwable e) {
			System.out.println("I3DXServiceServlet: Throwable exception was raised:"+ e.getMessage());
			e.printStackTrace();
	
			// Errors such as OutOfMemoryError are also caught here and answered with 400 instead
			// of reaching the container.
			sendError(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
	}
	
	/**
	 * Report error and code to the response. Additionally add an HTTP response header with the same information.
	 * @param response the response where to add information (usually this is the original response object)
	 * @param code the error code 
	 * @param message the string message describing the error
	 * @throws IOException
	 */
	public static void sendError(HttpServletResponse response, int code, String message) throws IOException {
		response.setHeader(I3DXHttpHeadderContent.RES_HEADER_ERROR, message);
		response.sendError(code, message);
	}
	

}
