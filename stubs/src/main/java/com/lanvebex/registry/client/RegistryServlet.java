/*
 * Stand-in for the platform registry service that REGISTRY_URL names (see README: stubs/), answering what the
 * registry client stand-in (RegistryClient) asks: GET <registry>/api/v1/platforms/{id}[?service=name] answers
 * {"platforms":[{"id":..,"services":[{"name":..,"url":..}]}]} with the kernel's CEnv Service objects of the
 * Computing Environment {id} (attribute Service CEnv), their Service Name and Service URL (only the named
 * service, names compared ignoring case, when service is given); 404 when the kernel has no such environment.
 */
package com.lanvebex.registry.client;

import java.io.IOException;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import matrix.db.Kernel;
import matrix.util.MatrixException;

public class RegistryServlet extends HttpServlet {

    private static final String PLATFORMS = "/api/v1/platforms/";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = String.valueOf(request.getPathInfo());
        String id = path.startsWith(PLATFORMS) ? path.substring(PLATFORMS.length()) : "";
        String service = request.getParameter("service");
        JsonArrayBuilder services = Json.createArrayBuilder();
        boolean found = false;
        try {
            for (Kernel.Bus b : Kernel.get().find("Computing Environment", "*", "*", null)) {
                found |= b.name.equals(id);
            }
            for (Kernel.Bus s : Kernel.get().find("CEnv Service", "*", "*", null)) {
                String name = s.attributes.getOrDefault("Service Name", "");
                if (id.equals(s.attributes.get("Service CEnv")) && (service == null || service.equalsIgnoreCase(name))) {
                    services.add(Json.createObjectBuilder().add("name", name).add("url", s.attributes.getOrDefault("Service URL", "")));
                }
            }
        } catch (MatrixException e) { // find without where clause: nothing to fail
        }
        if (!found) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no platform " + id);
            return;
        }
        response.setContentType("application/json");
        response.getWriter().write(Json.createObjectBuilder().add("platforms", Json.createArrayBuilder()
                .add(Json.createObjectBuilder().add("id", id).add("services", services))).build().toString());
    }
}
