/*
 * Returns the signed-in user's preferred UI solution at /admin/solution as JSON of the form
 * {"value": ...}, or 401 when auth returns null. Here auth is not wrapped in a try block, so an
 * exception from it leaves the method instead of becoming a 401.
 */
package com.lanvebex.i3dx.rest.service.pno.admin;

import com.lanvebex.i3dx.rest.service.pno.util.AuthenticateService;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

@Path("/admin/solution")
public class SolutionService extends  AuthenticateService{
	
	@GET
    public Response getSolution(@Context HttpServletRequest httpRequest)throws Exception{
        Response resp = null;
        matrix.db.Context ctx = null;

        ctx = auth(httpRequest);
        if(ctx != null){
            JsonObjectBuilder out = Json.createObjectBuilder();
            out.add("value",  com.lanvebex.i3dx.rest.service.pno.util.SolutionService.getUserPreferredUISolution(ctx));
            resp = Response.ok(out.build().toString()).build();
        }else{
            resp = Response.status(401).build();
        }
        return resp;
    }
}
