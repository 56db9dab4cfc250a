package com.lanvebex.i3dx.rest.service.pno.admin;

import com.lanvebex.i3dx.rest.service.pno.util.AuthenticateService;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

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
