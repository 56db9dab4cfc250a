/*
 * Gathers static REST helpers: one-line request dumps for logging, parsing a UTC offset header,
 * ready-made CacheControl policies and a JSON error response. Each dump shows the user, method,
 * URI and every parameter as key=v1;v2, joined by ' | '. Without a user, the Matrix overloads read
 * it from a Matrix (a new one if none is passed); the Context overload leaves the user out when
 * the context is null. RestResponse uses noCache for its error bodies.
 */
package com.lanvebex.i3dx.rest.util;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.Map;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUtil {

	public static String dump(HttpServletRequest request) {
		return RestUtil.dump(request, new Matrix(), null);
	}

	public static String dump(HttpServletRequest request, Matrix context) {
		return RestUtil.dump(request, context, null);
	}

	public static String dump(HttpServletRequest request, String user) {
		return RestUtil.dump(request, new Matrix(), user);
	}

	/**
	 * Traced example: user bob, GET /x, parameter a with values 1 and 2 gives "bob GET /x | a=1;2
	 * " with one trailing space, and no parameters gives "bob GET /x ". Parameters appear in the
	 * map's iteration order.
	 */
	public static String dump(HttpServletRequest request, Matrix context, String user) {
		StringBuilder builder = new StringBuilder();
		if (user == null) {
			builder.append(context.getUser()).append(" ");
		} else {
			builder.append(user).append(" ");
		}
		builder.append(request.getMethod()).append(" ");
		builder.append(request.getRequestURI()).append(" | ");

		if (request.getParameterMap() != null) {
			for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
				final String key = entry.getKey();
				final String[] values = entry.getValue();
				builder.append(key).append("=");
				for (final String value : values) {
					builder.append(value).append(";");
				}
				// The length check keeps an empty value array from losing the '=' that was just
				// written.
				if (values.length > 0) {
					// delete last ;
					builder.setLength(builder.length() - 1);
				}
				builder.append(" | ");
			}
		}
		// delete trailing "| "
		builder.setLength(builder.length() - 2);
		return builder.toString();
	}

	/**
	 * Same format as the Matrix overload, except that a null context drops the user part instead
	 * of creating one.
	 */
	public static String dump(HttpServletRequest request, Context context) {
		StringBuilder builder = new StringBuilder();
		if (context != null) {
			builder.append(context.getUser()).append(" ");
		}
		builder.append(request.getMethod()).append(" ");
		builder.append(request.getRequestURI()).append(" | ");

		if (request.getParameterMap() != null) {
			for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
				final String key = entry.getKey();
				final String[] values = entry.getValue();
				builder.append(key).append("=");
				for (final String value : values) {
					builder.append(value).append(";");
				}
				if (values.length > 0) {
					// delete last ;
					builder.setLength(builder.length() - 1);
				}
				builder.append(" | ");
			}
		}
		// delete trailing "| "
		builder.setLength(builder.length() - 2);
		return builder.toString();
	}

	/**
	 * Reads X-Utc-Offset as a plain integer, so '-120' gives -120. A missing, empty or non-numeric
	 * header yields 0, and a parse failure is logged, not thrown. No unit or range is checked.
	 */
	public static int getUTCOffset(HttpServletRequest request) {
		Logger logger = LoggerFactory.getLogger(RestUtil.class);
		int offset = 0;
		logger.debug("Read UTC Offset from request header");
		String offsetStr = request.getHeader("X-Utc-Offset");
		try {
			logger.debug("Header X-Utc-Offset is '{}'", offsetStr);
			if (offsetStr != null && !offsetStr.isEmpty()) {
				offset = Integer.parseInt(offsetStr);
			}
		} catch (NumberFormatException nfe) {
			logger.error("Unable to parse header X-Utc-Offset", nfe);
		}
		return offset;
	}

	/**
	 * Get CacheControl with cache disabled
	 * @return the CacheControl
	 */
	public static CacheControl noCache() {
		CacheControl cc = new CacheControl();
		// max-age 0 combined with no-cache, no-store and must-revalidate keeps clients and proxies
		// from reusing the response.
		cc.setMaxAge(0);
		cc.setNoCache(true);
		cc.setNoStore(true);
		cc.setMustRevalidate(true);
		return cc;
	}

	/**
	 * Get CacheControl with a 24h cache
	 * @return the CacheControl
	 */
	public static CacheControl longCache() {
		CacheControl cc = new CacheControl();
		cc.setMaxAge(86400);
		return cc;
	}

	/**
	 * Get CacheControl with a one year cache
	 * @return the CacheControl
	 */
	public static CacheControl oneYearCache() {
		CacheControl cc = new CacheControl();
		// 86400 × 30 × 12 = 31,104,000 seconds, which is 360 days.
		cc.setMaxAge(86400 * 30 * 12);
		return cc;
	}

	/**
	 * Get CacheControl with an 1 hour cache
	 * @return the CacheControl
	 */
	public static CacheControl oneHourCache() {
		CacheControl cc = new CacheControl();
		cc.setMaxAge(60 * 60);
		return cc;
	}

	/**
	 * Get CacheControl with a one minute cache
	 * @return the CacheControl
	 */
	public static CacheControl oneMinuteCache() {
		CacheControl cc = new CacheControl();
		cc.setMaxAge(60);
		return cc;
	}

	/**
	 * Builds the body as {"error": message} with jakarta.json and sends it as a string with an
	 * explicit JSON content type and the noCache policy. A null errorMessage makes the builder's
	 * add throw NullPointerException.
	 */
	public static Response errorResponse(Status status, String errorMessage) {
		JsonBuilderFactory factory = Json.createBuilderFactory(null);
		JsonObject jsonError = factory.createObjectBuilder().add("error", errorMessage).build();
		return Response
			.status(status)
			.entity(jsonError.toString())
			.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
			.cacheControl(noCache())
			.build();
	}
}
