/*
 * Answers a health check on GET /api/ping with two handlers on the same path, chosen by the
 * client's Accept header: one returns plain text, the other returns JSON or the API's vendor media
 * type. Neither handler reads the request or opens a model context, so a ping succeeds without
 * touching the database.
 */
package com.lanvebex.i3dx.rest.appservices.api;

import com.lanvebex.i3dx.rest.appservices.api.core.APIAttributes;
import com.lanvebex.i3dx.rest.appservices.api.core.APIDocument;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResource;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api")
public class API extends RestService {

    private static final Logger logger = LoggerFactory.getLogger(API.class);

    @GET
    @Path("/ping")
    @Produces(MediaType.TEXT_PLAIN)
    public Response pingplain(@Context HttpServletRequest request) throws MatrixException, IOException {
        logger.debug("ping request received");
        // The plain-text variant returns status 200 with the bare body "pong".
        return Response.ok().entity("pong").build();
    }

    @GET
    @Path("/ping")
    @Produces({MediaType.APPLICATION_JSON, APIConstants.API_MIME_TYPE})
    public Response pingjson(@Context HttpServletRequest request) throws MatrixException, IOException {
        logger.debug("ping request received");
        // Wraps the answer in the API document format: one resource of type "message" with id
        // "ping", whose attributes hold response = "pong", serialized to a JSON string by toJson.
        return Response.ok()
                       .entity(APIDocument.builder()
                                          .data(APIResource.builder("message", "ping")
                                                           .attributes(APIAttributes.builder().add("response", "pong").build())
                                                           .build())
                                          .build()
                                          .toJson())
                       .build();
    }

}
