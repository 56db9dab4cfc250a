/*
 * Stand-in for the platform's SecurityTokenManagement.SecurityTokenManager (see README: stubs/): completes
 * a request's kernel context with the security context (role) the client sends in its SecurityContext
 * header when the context has none yet.
 */
package com.lanvebex.SecurityTokenManagement;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import matrix.db.Context;

public class SecurityTokenManager {

    public void completeContextIfNecessary(Context context, boolean ownsContext, HttpSession session,
            HttpServletRequest request) {
        String securityContext = request.getHeader("SecurityContext");
        if (context.getRole() == null && securityContext != null && !securityContext.isEmpty()) {
            context.setRole(securityContext.startsWith("ctx::") ? securityContext.substring(5) : securityContext);
        }
    }
}
