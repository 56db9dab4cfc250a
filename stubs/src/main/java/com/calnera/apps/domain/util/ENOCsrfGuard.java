/*
 * Stand-in for the platform's CSRF guard (com.calnera.apps.domain.util.ENOCsrfGuard): CSRF is
 * enabled; each HTTP session holds one token, made on first use, that a request must send in the
 * header "ENO_CSRF_TOKEN" (see README: stubs/).
 */
package com.calnera.apps.domain.util;

import java.util.Map;
import java.util.UUID;

import jakarta.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ENOCsrfGuard {

    public static final String TOKEN_NAME = "ENO_CSRF_TOKEN";

    public static boolean isCSRFEnabled(Context ctx) {
        return true;
    }

    /** The token of each session, by session id (the platform hands it to its client). */
    private static final Map<String, String> TOKENS = new java.util.concurrent.ConcurrentHashMap<>();

    /** "csrfTokenName" (the header) and "csrfTokenValue" (the session's token). */
    public static Map<String, String> getCSRFTokenMap(Context ctx, HttpSession session) {
        String token = TOKENS.computeIfAbsent(session.getId(), id -> UUID.randomUUID().toString());
        return Map.of("csrfTokenName", TOKEN_NAME, "csrfTokenValue", token);
    }

    public static void validateRequest(Context ctx, HttpSession session, String name, String value)
            throws MatrixException {
        if (value == null || !value.equals(getCSRFTokenMap(ctx, session).get("csrfTokenValue"))) {
            throw new MatrixException("Invalid CSRF token");
        }
    }
}
