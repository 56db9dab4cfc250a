/*
 * Stand-in for the platform's application services that hand a signed-in client the CSRF token of
 * its HTTP session (see README: stubs/): GET /resources/csrf answers
 * {"name":"ENO_CSRF_TOKEN","value":token} from the CSRF guard stand-in (ENOCsrfGuard).
 */
package com.lanvebex.platform.restServices;

import java.util.Map;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import com.calnera.apps.domain.util.ENOCsrfGuard;

import matrix.db.Context;

@ApplicationPath("/resources/csrf")
public class ApplicationModeler extends ModelerBase {

    @Override
    public Class<?>[] getServices() {
        return new Class[] { CSRF.class };
    }

    @Path("/")
    public static class CSRF extends RestService {

        /** Signs the user in (which opens the session) and answers the session's token. */
        @GET
        @Produces(MediaType.APPLICATION_JSON)
        public String token(@jakarta.ws.rs.core.Context HttpServletRequest request) {
            Context ctx = getAuthenticatedContext(request, false);
            Map<String, String> token = ENOCsrfGuard.getCSRFTokenMap(ctx, request.getSession());
            return Json.createObjectBuilder().add("name", token.get("csrfTokenName")).add("value", token.get("csrfTokenValue"))
                    .build().toString();
        }
    }
}
