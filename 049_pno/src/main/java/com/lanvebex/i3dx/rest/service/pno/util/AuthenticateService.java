/*
 * Adds a stricter authentication step for admin-only endpoints: after the inherited
 * authentication, it reads the role family of the session's security context and answers 401
 * unless it is exactly Admin or LocalAdmin.
 */
package com.lanvebex.i3dx.rest.service.pno.util;

import com.lanvebex.platform.restServices.RestService;
import com.calnera.vplm.posbusinessmodel.SecurityContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;

public class AuthenticateService extends RestService{
	
    private static final Logger LOGGER = Logger.getLogger(AuthenticateService.class.getName());
    
	
	
	public Context auth(HttpServletRequest request) throws IOException{
		Context context = null;

		
		context = super.getAuthenticatedContext(request,true);
		
	

		//check if role family is Admin or LocalAdmin
		try{
			// The session role carries a "ctx::" prefix; removing that many characters leaves the
			// security context name used for the lookup.
			SecurityContext logged_SC = SecurityContext.getSecurityContext(context,context.getRole().substring("ctx::".length()));


			String roleFamily = logged_SC.getRole(context).getFamily(context);

			// The match is exact and case-sensitive, and a null family also fails it.
			if (!("Admin".equals(roleFamily) || "LocalAdmin".equals(roleFamily)) )
			{
				LOGGER.log(Level.WARNING, "Invalid role family : "+ roleFamily +" for user : "+context.getUser());
				throw new WebApplicationException(Response.Status.UNAUTHORIZED);
			}
		}
		catch(MatrixException me){
			// A platform error while resolving the role is treated as unauthorized too, not as a
			// server error.
			me.printStackTrace();
			LOGGER.log(Level.SEVERE, me.getMessage() );
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}
		
		return context;
		
	}

}
