/*
 * Handles GET /selfexp/information by authenticating the caller into a Matrix session, asking
 * SelfExpServices for the user's platforms and products in the request's language, and returning
 * that text with caching disabled. A PCS timer records a lap after authentication and after the
 * service call. A service failure aborts any active transaction and returns a server error with
 * the exception message.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.SelfExpServices;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.Error;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path( "/selfexp" )
public class SelfExpResource extends RestService {
    private static final Logger logger = LoggerFactory.getLogger( SelfExpResource.class );

    @GET
    @Path( "/information" )
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response getUserPlatformsAndProducts( @Context HttpServletRequest request ) throws IOException, MatrixException
    {
        PCS pcs = new PCS( "get-selfexp-information" );
        Matrix matrix = new Matrix( authenticate( request ) );
        // This lap is taken after the Matrix is built, so the "authenticate" lap includes the
        // authenticate(request) call.
        pcs.lap( "authenticate" );
        logger.info( RestUtil.dump( request, matrix ) );
        
        String info;
        
        try {
            
            // Only the language part of the locale is passed, for example "fr" from fr_FR.
            info = SelfExpServices.getUserPlatformsAndProducts( matrix, request.getLocale().getLanguage() );
            pcs.lap( "platforms-and-products" );
            
        } 
        catch (MQLException | DSLSException | IOException | MatrixException e) {
            logger.error( "Exception in GET /selfexp/information", e );
            // Called before returning so that a transaction still open on this session is not left
            // behind by the failed call.
            matrix.abortIfActive();
            return RestResponse.serverError( e.getMessage() );
        }
        
        logger.debug( "information: " + info );
        // An empty result and the "SELFEXP_ENVS_EMPTY" marker are handled the same way. Both still
        // get HTTP 200, so clients must check the Error body's code 1.
        if( StringUtil.isEmpty( info ) || info.equals( "SELFEXP_ENVS_EMPTY" ) ) {
            logger.debug( "Self experience is disabled on all user's platforms" );
            Error error = new Error();
            error.setCode( 1 );
            error.setMessage("Self experience is disabled on all platforms" );
            return Response.ok( error ).cacheControl( RestUtil.noCache() ).build();
        }
        
        return Response.ok( info ).cacheControl( RestUtil.noCache() ).build();
    }
}
