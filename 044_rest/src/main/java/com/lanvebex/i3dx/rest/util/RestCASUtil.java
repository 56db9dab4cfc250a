/*
 * Reads the user attributes that the CAS client stored in the HTTP session and converts them with
 * CASUtil.read. Then it adds the principal name under the id key and logs a few of the values at
 * debug level.
 */
package com.lanvebex.i3dx.rest.util;

import com.lanvebex.i3dx.appsservices.util.CASUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Map;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access CAS information
 *
 */
public class RestCASUtil {
	private static final Logger logger = LoggerFactory.getLogger(RestCASUtil.class);

	public static Map<CASUtil.Attribute, String> getUserInfos(HttpServletRequest request) {
		// Passing false means no session is created, so the method needs an existing session that
		// holds the CAS assertion: the next lines use both without null checks.
		HttpSession session = request.getSession(false);
		Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_");
		AttributePrincipal principal = assertion.getPrincipal();
		Map<CASUtil.Attribute, String> informations = CASUtil.read(principal.getAttributes());
		// The principal name replaces any id value that read may have produced.
		informations.put(CASUtil.Attribute.id, principal.getName());
		logger.debug("===== CAS INFO : email :{} | ssoID:{} | username:{} | uuid: {}",
				informations.get(CASUtil.Attribute.email), informations.get(CASUtil.Attribute.ssoId),
				informations.get(CASUtil.Attribute.username), informations.get(CASUtil.Attribute.uuid));
		return informations;
	}
}
