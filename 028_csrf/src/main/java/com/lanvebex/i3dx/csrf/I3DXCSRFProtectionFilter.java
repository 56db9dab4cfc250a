/*
 * Rejects cross-site state-changing HTTP requests: a request passes only if its method is ignored,
 * or it carries an X-Requested-With header with an allowed value and either has no Origin header
 * or an allowed one. init reads three comma-separated init parameters into Config sets. doFilter
 * checks them in a fixed order, answering 403 at the first failed check and otherwise passing the
 * request down the chain. Origins are lowercased, and default ports are stripped by normalizeUrl
 * before matching.
 */
package com.lanvebex.i3dx.csrf;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I3DXCSRFProtectionFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger("filter.csrf");

	private static final String X_REQUESTED_WITH = "X-Requested-With";
	private static final String ORIGIN = "Origin";

	private static final String ALLOWED_ORIGINS = "csrf.allowed.origins";
	private static final String ALLOWED_VALUES = "csrf.allowed.headervalues";
	private static final String IGNORED_METHODS = "csrf.ignored.methods";

	/**
	 * Defaults apply when a parameter is absent. With no origins configured, every checked request
	 * that has an Origin header is denied. The "*" for header values accepts any value, and no
	 * method skips the checks.
	 */
	private Config allowedOrigins = new Config();
	private Config allowedValues = new Config("*");
	private Config ignoredMethods = new Config();

	/**
	 * Unknown parameter names are skipped, so a misspelled name silently leaves its default in
	 * place.
	 */
	public void init(FilterConfig filterConfig) {
		Enumeration<String> e = filterConfig.getInitParameterNames();

		while (e.hasMoreElements()) {
			switch (e.nextElement()) {
			case ALLOWED_ORIGINS:
				allowedOrigins = new Config(filterConfig.getInitParameter(ALLOWED_ORIGINS));
				break;
			case ALLOWED_VALUES:
				allowedValues = new Config(filterConfig.getInitParameter(ALLOWED_VALUES));
				break;
			case IGNORED_METHODS:
				ignoredMethods = new Config(filterConfig.getInitParameter(IGNORED_METHODS));
				break;
			default: // Ignore unknown parameter
				break;
			}
		}
		if (log.isInfoEnabled()) {
			log.info("CSRF protection filter initialized with parameters (case insensitive):" + System.lineSeparator()
					+ "  " + ALLOWED_ORIGINS + "=" + allowedOrigins.toString() + System.lineSeparator() + "  "
					+ ALLOWED_VALUES + "=" + allowedValues.toString() + System.lineSeparator() + "  " + IGNORED_METHODS
					+ "=" + ignoredMethods.toString());
		}
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		if (log.isDebugEnabled()) {
			log.debug(
					"CSRF protection filter received request " + request.getMethod() + " " + request.getRequestURI());
		}

		// This check comes first, so a request with an ignored method (for example GET, if
		// configured) never needs the header or an allowed origin.
		if (ignoredMethods.isValid(request.getMethod())) {
			if (log.isDebugEnabled()) {
				log.debug("CSRF protection filter allowed request " + request.getMethod() + " " + request.getRequestURI()
						+ System.lineSeparator() + "  Reason: Method " + request.getMethod()
						+ " is in csrf.ignored.methods=" + ignoredMethods.toString());
			}
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}

		// The header value is trimmed before matching, so "  XMLHttpRequest " is tested as
		// "xmlhttprequest".
		String headerValue = request.getHeader(X_REQUESTED_WITH);
		// checking that X-Requested-With header is present. If it's missing,
		// we'll just deny the request.

		if (headerValue == null) {
			if (log.isErrorEnabled()) {
				log.error("CSRF protection filter denied request " + request.getMethod() + " " + request.getRequestURI()
						+ System.lineSeparator() + "  Reason: Missing header " + X_REQUESTED_WITH + " in request");
			}
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// We got a header, but does it match the expected value?

		if (!allowedValues.isValid(headerValue.trim())) {
			if (log.isErrorEnabled()) {
				log.error("CSRF protection filter denied request " + request.getMethod() + " " + request.getRequestURI()
						+ System.lineSeparator() + "  Reason: Header value " + headerValue + " is not in "
						+ ALLOWED_VALUES + "=" + allowedValues.toString());
			}
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// A missing Origin header yields null here and is treated as a same-origin request that
		// passes. An Origin without a colon, such as "null", is only lowercased.
		String origin = normalizeUrl(request.getHeader(ORIGIN));

		if (origin == null) {
			if (log.isDebugEnabled()) {
				log.debug("CSRF protection filter allowed request " + request.getMethod() + " " + request.getRequestURI()
						+ System.lineSeparator() + "  Reason: Request is from same origin");
			}
			filterChain.doFilter(servletRequest, servletResponse);
			return;
		}

		// An origin reaching this check has already passed the header checks, and it must still
		// match one allowed pattern.
		if (!allowedOrigins.isValid(origin)) {
			if (log.isErrorEnabled()) {
				log.error("CSRF protection filter denied request " + request.getMethod() + " " + request.getRequestURI()
						+ System.lineSeparator() + "  Reason: Request origin " + origin + " is not in " + ALLOWED_ORIGINS
						+ "=" + allowedOrigins.toString());
			}
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		if (log.isDebugEnabled()) {

			log.debug("CSRF protection filter allowed request " + request.getMethod() + " " + request.getRequestURI()
					+ System.lineSeparator() + "  Reasons:" + System.lineSeparator() + "    Request origin " + origin
					+ " is in " + ALLOWED_ORIGINS + "=" + allowedOrigins.toString() + System.lineSeparator()
					+ "    Header value " + headerValue + " is in " + ALLOWED_VALUES + "=" + allowedValues.toString());
		}
		filterChain.doFilter(servletRequest, servletResponse);
	}

	public void destroy() {
		// Nothing to do here
	}

	/**
	 * Holds a case-insensitive set of wildcard patterns built from one init parameter.
	 */
	private static class Config {
		private final Set<String> configs;

		Config() {
			configs = Collections.emptySet();
		}

		/**
		 * Splits on commas, trims, drops empty items and lowercases. For example " GET, head ,,"
		 * becomes {get, head}, and duplicates collapse in the set.
		 */
		Config(String value) {
			configs = Stream.of(value.split(",")).map(String::trim).filter(item -> !item.isEmpty())
					.map(String::toLowerCase).collect(Collectors.toSet());
		}

		/**
		 * Lowercases the tested value and returns true if any pattern matches under
		 * FilenameUtils.wildcardMatch, where "*" and "?" are wildcards. An empty set never
		 * matches.
		 */
		boolean isValid(String value) {
			// check if value matches any of the configs
			String testedValue = value.toLowerCase();
			return (configs.stream().anyMatch(config -> FilenameUtils.wildcardMatch(testedValue, config)));
		}

		/**
		 * Joins the patterns in the set's iteration order, for logging.
		 */
		public String toString() {
			return String.join(",", configs);
		}
	}

	/**
	 * Lowercases the URL and removes an explicit default port so it compares equal to the portless
	 * form.
	 */
	private String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		String lowerUrl = url.toLowerCase();
		// With no colon there is neither a scheme nor a port to inspect.
		int index = lowerUrl.indexOf(':');
		if (index == -1) {
			return lowerUrl;
		}
		String scheme = lowerUrl.substring(0, index);
		index = lowerUrl.lastIndexOf(':');
		if (index == lowerUrl.indexOf(':')) {
			return lowerUrl;
		}
		String port = lowerUrl.substring(index + 1);
		if (scheme.equals("http") && port.equals("80")) {
			return lowerUrl.substring(0, index);
		} else if (scheme.equals("https") && port.equals("443")) {
			return lowerUrl.substring(0, index);
		} else {
			return lowerUrl;
		}
	}
}
