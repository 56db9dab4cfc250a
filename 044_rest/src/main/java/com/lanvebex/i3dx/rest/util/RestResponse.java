/*
 * Builds JAX-RS responses for REST endpoints: error bodies with a code and a message, status
 * shortcuts, and success builders that can add Last-Modified, cache and Server-Timing headers.
 * Most shortcuts funnel into error(int, int, String), which wraps an Error entity with RestUtil's
 * no-cache policy. The returnError family sends HTTP 200 and reports the failure only through the
 * body's code, with the message taken from an NLS catalog. The success builders return an unbuilt
 * ResponseBuilder so callers can add more before build.
 */
package com.lanvebex.i3dx.rest.util;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.DateUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.rest.appsmngttypes.Error;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;

import java.util.Date;

import matrix.util.MatrixException;

public final class RestResponse {
	
	/**
	 * Success
	 */
	public static final String OK = "ok";

	/**
	 * Invalid input
	 */
	public static final String BAD_REQUEST = "Bad request";

	/**
	 * Not granted
	 */
	public static final String ACCESS_FORBIDDEN = "Access forbidden";

	/**
	 * Resource not found
	 */
	public static final String NOT_FOUND = "Not found";

	
	/**
	 * Throws even when called by reflection, so the class cannot be instantiated at all.
	 */
	private RestResponse() {
		throw new IllegalStateException("Utility class");
	}

	private final static String HEADER_SERVER_TIME = "Server-Timing";

	/**
	 * PCS timings are exported only when the request has a debug parameter, with any value
	 * including empty. Otherwise this returns an empty string, which success checks so it can skip
	 * the header.
	 */
	private static String getServerTimingHeaderInDebug(HttpServletRequest request, PCS pcs) {
		return request.getParameter("debug") != null ? pcs.toServerTimingHeaders() : "";
	}
	
	/**
	 * Rolls back an open transaction before answering, so work done before the failure is not
	 * committed. When no transaction is active, abort is skipped. A MatrixException from abort
	 * propagates instead of producing a response.
	 */
	public static Response abortSevere(Matrix matrix, NLSCatalog catalog) throws MatrixException {
		if (matrix.isTransactionActive()) {
			matrix.abort();	
		}
		return returnSevere(catalog);
	}

	public static Response returnSevere(NLSCatalog catalog) {
		return returnError(1, catalog, "error.severe");
	}

	public static Response returnError(int code, NLSCatalog catalog, String messageID) {
		return returnError(code, catalog, messageID, null);
	}

	/**
	 * A null args selects the one-argument catalog lookup; the three-argument overload passes null
	 * explicitly to reach that path. The status stays 200 whatever code is given: returnError(3,
	 * catalog, id) yields HTTP 200 with code 3 in the body.
	 */
	public static Response returnError(int code, NLSCatalog catalog, String messageID, Object... args) {
		Error error = new Error();
		error.setCode(code);
		if (args == null) {
			error.setMessage(catalog.getMessage(messageID));
		} else {
			error.setMessage(catalog.getMessage(messageID, args));
		}
		ResponseBuilder builder = Response.ok(error).cacheControl(RestUtil.noCache());
		return builder.build();
	}

	/**
	 * Unlike returnSevere, this sends HTTP 500, with the same code 1 and the error.severe message.
	 */
	public static Response serverError(NLSCatalog catalog) {
		Error error = new Error();
		error.setCode(1);
		error.setMessage(catalog.getMessage("error.severe"));
		return Response.serverError().entity(error).cacheControl(RestUtil.noCache()).build();
	}

	public static Response error(int status, int code, String message) {
		Error error = new Error();
		error.setCode(code);
		error.setMessage(message);
		return Response.status(status).entity(error).cacheControl(RestUtil.noCache()).build();
    }

	/**
	 * Uses the service-layer Error type, whose code is a string, instead of the REST Error with an
	 * int code.
	 */
	public static Response error(int status, String code, String message) {
		com.lanvebex.i3dx.appsservices.dto.Error error = new com.lanvebex.i3dx.appsservices.dto.Error();
		error.setCode(code);
		error.setMessage(message);
		return Response.status(status).entity(error).cacheControl(RestUtil.noCache()).build();
	}

    /**
     * Success reuses the error body with code 0 and HTTP 200; warningMessage differs only by using
     * code 1.
     */
    public static Response success() {
		return error(Status.OK.getStatusCode(), 0, OK);
    }

	public static Response success(String message) {
		return error(Status.OK.getStatusCode(), 0, message);
    }

	public static Response warningMessage(String message) {
		return error(Status.OK.getStatusCode(), 1, message);
	}

	public static Response badRequest() {
		return error(Status.BAD_REQUEST.getStatusCode(), 1, BAD_REQUEST);
	}

	public static Response badRequest(String message) {
		return error(Status.BAD_REQUEST.getStatusCode(), 1, message);
    }

	public static Response forbidden() {
		// Uses code 4, while the other failure shortcuts here use code 1.
		return error(Status.FORBIDDEN.getStatusCode(), 4, ACCESS_FORBIDDEN);
    }

	public static Response notFound() {
		return error(Status.NOT_FOUND.getStatusCode(), 1, NOT_FOUND);
    }

	public static Response serverError() {
		return error(Status.INTERNAL_SERVER_ERROR.getStatusCode(), 1, "The server encountered an unexpected error");
    }

	public static Response serverError(String message) {
		return error(Status.INTERNAL_SERVER_ERROR.getStatusCode(), 1, message);
	}

	public static Response.ResponseBuilder success(Object entity, HttpServletRequest request, PCS pcs) {
		return success(entity, request, pcs, null, null);
	}

	public static Response.ResponseBuilder success(Object entity, HttpServletRequest request, PCS pcs, CacheControl cc) {
		return success(entity, request, pcs, null, cc);
	}

	/**
	 * A null aDate skips Last-Modified, which is otherwise formatted as RFC 1123. A null cc sets
	 * no cache policy, which leaves it to the caller's later builder calls.
	 */
	public static Response.ResponseBuilder success(Object entity, HttpServletRequest request, PCS pcs, Date aDate, CacheControl cc) {
		String serverTimings = getServerTimingHeaderInDebug(request, pcs);
		ResponseBuilder builder = Response.ok(entity);
		if (aDate != null) {
			builder.header(HttpHeaders.LAST_MODIFIED, DateUtil.getRFC1123DateFormat().format(aDate));
		}
		if (cc != null) {
			builder.cacheControl(cc);
		}
		if (!serverTimings.isEmpty()) {
			builder.header(HEADER_SERVER_TIME, serverTimings);
		}
		return builder;
	}
}
