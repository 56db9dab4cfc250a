/*
 * Exposes two POST endpoints that log in as database admin on a named platform and create users,
 * each guarded by an X-3DCOMPASS header that must equal HashUtil.synchroSecurity of the request
 * body. /ticket takes form fields, checks id and platform, authenticates, checks the header, then
 * creates one user in a single read/write transaction. /synchro reads a JSON push body, checks the
 * same header before parsing it, then runs a separate transaction for each user to create it and
 * update its licenses, reporting one result per user. Both methods time their stages with a PCS
 * object through named lap calls.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.TaggerServices;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataParser;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.platform.restServices.RestService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state: each request builds its own Matrix session and its own timing object.
 */
public class TaggerWebServices extends RestService {
    private static final Logger logger = LoggerFactory.getLogger( TaggerWebServices.class );

    /**
     * Reports failures in the JSON body with HTTP 200: code 2 for bad input or a bad header, code
     * 1 for database errors, code 0 for success. Only a failed login uses a real HTTP status
     * (401).
     */
    @POST
    @Path( "/ticket" )
    @Produces({ "application/ds-json", "application/json" })
    public Response ticket(
            @Context HttpServletRequest request,
            @DefaultValue("") @FormParam( "id" ) String id,
            @DefaultValue("") @FormParam( "firstname" ) String firstName,
            @DefaultValue("") @FormParam( "lastname" ) String lastName,
            @DefaultValue("") @FormParam( "email" ) String email,
            @DefaultValue("") @FormParam( "platform" ) String platform,
            @DefaultValue("") @FormParam( "swymott" ) String swymott,
            @DefaultValue("") @FormParam( "ev6ott" ) String ev6ott,
            @DefaultValue("") @FormParam( "licenses" ) String licenses,
            String body )
    {
        PCS pcs = new PCS( "ticket" );
        
        // Check parameters
        if( id.isEmpty() ) {
            return Response.ok( Json
                    .createObjectBuilder()
                    .add( "code", 2 )
                    .add( "message", "ERROR: id is empty" )
                    .build().toString() ).build();
        }
        if( platform.isEmpty() ) {
            logger.error( "Platform is missing in data" );
            return Response.ok( Json
                    .createObjectBuilder()
                    .add( "code", 2 )
                    .add( "message", "ERROR: platform is empty" )
                    .build().toString() ).build();
        }
        pcs.lap( "check" );
        
        // Login happens before the header check here, so a request with a wrong hash still costs
        // one authentication.
        Matrix matrix = new Matrix();
        
        // Authenticate
        try {
            matrix.authenticateAsDBAdmin( platform );
        } catch( MatrixException e ) {
            logger.error( "Authentication exception", e );
            // Returns 401 with no body, unlike every other failure in this method.
            return Response.status( Response.Status.UNAUTHORIZED ).build();
        }
        pcs.lap( "authentication" );
        
        try {
            
            // Check hash
            String hash = request.getHeader( "X-3DCOMPASS" );
            if( hash == null || hash.isEmpty() ) {
                logger.error( "Request security hash in missing" );
                return Response.ok( Json
                        .createObjectBuilder()
                        .add( "code", 2 )
                        .add( "message", "ERROR: security header is missing" )
                        .build().toString() ).build();
            }
            logger.debug( "Request security hash is {}", hash );
            // Plain string equality, so any difference between the header and the computed value,
            // including letter case, rejects the request.
            if( !HashUtil.synchroSecurity( body ).equals( hash ) ) {
                logger.error( "Security hash could not be verified (received {})", hash );
                return Response.ok( Json
                        .createObjectBuilder()
                        .add( "code", 2 )
                        .add( "message", "ERROR: security header is wrong" )
                        .build().toString() ).build();
            }
            pcs.lap( "security" );
            
            // Begin read/write transaction
            matrix.beginTransactionReadWrite();
               
            pcs.lap( "transaction" );
            
            TaggerServices.createUser( matrix, id );
            pcs.lap( "create-user" );
            
            // A false result from commitWithCheck yields code 1; timings are logged on both the
            // failure and the success path.
            if( !matrix.commitWithCheck() ) {
                pcs.lap( "commit" ).log();
                return Response.ok( Json
                        .createObjectBuilder()
                        .add( "code", 1 )
                        .add( "message" , "ERROR: Matrix error" )
                        .build().toString() ).build();
            }
            
            pcs.lap( "commit" ).log();
            
            return Response.ok( Json
                    .createObjectBuilder()
                    .add( "code", 0 )
                    .add( "message" , "SUCCESS" )
                    .build().toString() ).build();
        }
        catch( Exception e ) {
            logger.error( "Exception in /platformticket", e );
            // The abort sits in its own try so that a failing abort is only logged and the
            // original exception's message still reaches the client as code 1.
            try {
                matrix.abortIfActive();
            } catch( Exception ae ) {
                logger.error( "Unable to abort transaction", ae );
            }
            return Response.ok( Json
                    .createObjectBuilder()
                    .add( "code", 1 )
                    .add( "message", "EXCEPTION: " + e.getMessage() )
                    .build().toString() ).build();
        }
    }
    
    /**
     * Uses a different error style from /ticket: failures return HTTP 500 with an "error" key, and
     * success returns 200 with a "users" array holding one {id, code, msg} object per pushed user.
     */
    @POST
    @Path( "/synchro" )
    @Consumes( "application/json" )
    @Produces({ "application/ds-json", "application/json" })
    public Response synchro( 
            @Context HttpServletRequest request )
    {
        PCS pcs = new PCS( "synchro" );
        
        logger.info( "Handle synchro push request" );
        logger.debug( "Content-type is {}", request.getContentType() );
        logger.debug( "Content-length is {}", request.getContentLength() );
        
        try {
            // Servlet input stream
            logger.debug( "Get servlet input stream" );
            ServletInputStream in = request.getInputStream();
            logger.debug( "Read servlet input stream" );
            StringBuilder b = new StringBuilder();
            try {
                // readLine drops line terminators, so the joined body, and therefore the hash
                // checked below, contains no line breaks. Bytes are decoded with the platform
                // default charset.
                BufferedReader r = new BufferedReader( new InputStreamReader( in ) );
                String l = null;
                while( ( l = r.readLine() ) != null ) {
                    b.append( l );
                }
            }
            catch( Exception e ) {
                logger.error( "Unable to read request body", e );
                return Response.status( 500 ).entity( Json
                        .createObjectBuilder()
                        .add( "error", "READ_BODY_ERROR: " + e.getMessage() )
                        .build().toString() ).build();
            }
            String body = b.toString();
            
            pcs.lap( "read-body" );
            
            // b.toString() never returns null, so in practice this branch catches an empty or
            // blank-line-only body.
            if( body == null || body.isEmpty() ) {
                logger.error( "Request body is empty" );
                return Response.status( 500 ).entity( Json
                        .createObjectBuilder()
                        .add( "error", "BODY_EMPTY" )
                        .build().toString() ).build();
            }
            
            // Check hash
            String hash = request.getHeader( "X-3DCOMPASS" );
            if( hash == null || hash.isEmpty() ) {
                logger.error( "Request security hash in missing" );
                return Response.status( 500 ).entity( Json
                        .createObjectBuilder()
                        .add( "error", "SECURITY_MISSING" )
                        .build().toString() ).build();
            }
            logger.debug( "Request security hash is {}", hash );
            // Get local hash
            String local_hash = HashUtil.synchroSecurity( body );
            logger.debug( "Computed security hash is {}", local_hash );
            if( !local_hash.equals( hash ) ) {
                logger.error( "Security hash could not be verified (computed {} against {})", local_hash, hash );
                return Response.status( 500 ).entity( Json
                        .createObjectBuilder()
                        .add( "error", "SECURITY_ERROR" )
                        .build().toString() ).build();
            }

            pcs.lap( "security" );
            
            // Parse data
            PushData data = PushDataParser.parse( body );
            
            // The platform here comes from inside the parsed payload, not from a form field as in
            // /ticket.
            String platform = data.getPlatform();
            if( platform == null || platform.isEmpty() ) {
                logger.error( "Platform is missing in data" );
                return Response.status( 500 ).entity( Json
                        .createObjectBuilder()
                        .add( "error", "DATA_MISSING_PLATFORM" )
                        .build().toString() ).build();
            }
            
            pcs.lap( "parse" );
            
            // One Matrix session is shared by every user in the loop; each user still gets its own
            // begin/commit pair.
            Matrix matrix = new Matrix();
            
            // Authenticate
            try {
                matrix.authenticateAsDBAdmin( platform );
            } catch( MatrixException e ) {
                logger.error( "Authentication exception", e );
                return Response.status( Response.Status.UNAUTHORIZED ).build();
            }
            pcs.lap( "authentication" );
            
            // Start transaction for each user
            JsonArrayBuilder usersBuilder = Json.createArrayBuilder();
            // Results are added in the iteration order of the map returned by data.get().
            for( Map.Entry<String, PushDataUser> entry : data.get().entrySet() ) {
                String user_id = entry.getKey();
                PushDataUser user = entry.getValue();

                JsonObjectBuilder  userBuilder = Json.createObjectBuilder();
                userBuilder.add( "id", user_id );
                
                // Ids that pass isValidEmail are skipped without touching the database, yet are
                // still reported as code 0 SUCCESS.
                if( !StringUtil.isValidEmail( user_id ) ) {
                    
                    PCS pcsUser = new PCS( "synchro-user" );
                    
                    // Begin transaction for user
                    matrix.beginTransactionReadWrite();
                    pcsUser.lap( "transaction" );
                    
                    try {
                        
                        // Create user
                        TaggerServices.createUser( matrix, user_id );
                        pcsUser.lap( "create-user" );
                        logger.debug( "User {} created", user_id );
                        
                        // Runs in the same transaction as createUser, so the user and its licenses
                        // commit together or not at all.
                        TaggerServices.updateLicenses( matrix, user );
                        pcsUser.lap( "update-licenses" );
                        logger.debug( "Licenses of user {} updated", user_id );
                        
                        // Commit
                        if( !matrix.commitWithCheck() ) {
                            logger.error( "Impossible to handle user {}", user_id );
                            userBuilder.add( "code", 1 ).add( "msg", "MATRIX_ERROR" );
                        }
                        else {
                            userBuilder.add( "code", 0 ).add( "msg", "SUCCESS" );
                        }
                        
                        pcsUser.lap( "commit" ).log();
                        
                    } catch( MQLException | MatrixException e ) {
                        logger.error( "Impossible to handle user {}", user_id );
                        matrix.abortIfActive();
                        userBuilder.add( "code", 1 ).add( "msg", "MATRIX_ERROR " +  e.getMessage() );
                    }
                }
                else {
                    userBuilder.add( "code", 0 ).add( "msg", "SUCCESS" );
                }
                
                // Example: with users a, b and c where b's commit fails, the array holds a → 0, b
                // → 1, c → 0. a stays committed because each user commits separately.
                usersBuilder.add( userBuilder );
            }
            pcs.lap( "users" ).log();
            
            return Response.ok( Json
                    .createObjectBuilder()
                    .add( "users", usersBuilder )
                    .build().toString() ).build();
        }
        catch( Exception e ) {
            
            // Users committed before the exception stay committed; the caller receives only a 500
            // with the message, with no per-user results.
            logger.error( "Exception in POST /synchro", e );
            return Response.status( 500 ).entity( Json
                    .createObjectBuilder()
                    .add( "error", "ERROR: " +  e.getMessage() )
                    .build().toString() ).build();
        }
    }
}
