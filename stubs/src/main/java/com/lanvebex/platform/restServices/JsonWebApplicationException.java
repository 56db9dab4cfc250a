/*
 * Stand-in for the platform's JSON error answer of a REST service (see README: stubs/).
 */
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

public class JsonWebApplicationException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    public JsonWebApplicationException(Response.Status status, String message) {
        super(message, Response.status(status).type(MediaType.APPLICATION_JSON)
                .entity(jakarta.json.Json.createObjectBuilder().add("error", String.valueOf(message)).build().toString())
                .build());
    }

    /** A JSON error {"error": code, "message": message} with the given status. */
    public JsonWebApplicationException(Response.Status status, String code, String message) {
        super(message, Response.status(status).type(MediaType.APPLICATION_JSON)
                .entity(jakarta.json.Json.createObjectBuilder().add("error", String.valueOf(code))
                        .add("message", String.valueOf(message)).build().toString())
                .build());
    }
}
