/*
 * Stand-in for the PLM web framework's servlet helper: keeps the file server (MCS) URL in the
 * HTTP session (see README: stubs/).
 */
package com.calnera.servlet;

import jakarta.servlet.http.HttpSession;

public final class Framework {

    private Framework() {
    }

    public static void setMCSUrl(HttpSession session, String url) {
        session.setAttribute("MCSURL", url);
    }
}
