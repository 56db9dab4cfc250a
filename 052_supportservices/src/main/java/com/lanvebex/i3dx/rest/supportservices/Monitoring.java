/*
 * Serves read-only health checks over HTTP GET under /monitoring/v1/pingServices: the base path
 * runs every ping at once, and four sub-paths (mql, dsls, saas, paas) each ping one backend. Each
 * handler runs the same sequence: create a Matrix, authenticate it as the database admin, read the
 * caller's id from the request's CAS user infos, and check support access for that id. It then
 * calls a pingServices method and returns its JSON. Four of the five handlers wrap the ping in a
 * read-only transaction and abort it afterwards. Every handler shuts down the Matrix context in
 * its finally block, and every response carries RestUtil's no-cache control.
 */
package com.lanvebex.i3dx.rest.supportservices;

import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.i3dx.supportservices.support.pingServices;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/monitoring/v1/pingServices") 
public class Monitoring extends RestService { 



	 private static final Logger logger = LoggerFactory.getLogger(Monitoring.class);

	 
	 /**
	  * Returns 200 with the combined JSON from PingAllServices without inspecting any per-service
	  * result, unlike the sub-path handlers. Any exception after admin login becomes a 500 with a
	  * fixed message.
	  */
	 @GET
	 @Produces(MediaType.APPLICATION_JSON)
	 public  Response pingAllServices(@Context HttpServletRequest request ) throws MatrixException{  
		
		 // Built without the request's context, so the access check and the pings run with the
		 // admin session, while the identity being checked still comes from the caller's CAS
		 // infos.
		 Matrix matrix=new Matrix();
		 
	     try {
		     try {
		         logger.debug("Authenticate as DB admin");
		         // The access check below queries through this same matrix, so admin login has to
		         // succeed before it.
		         matrix.authenticateAsDBAdmin();
		     } catch (Exception ex) {
		         logger.error("Unable to authenticate as ENOVIA_CLOUD {}", ex);
			         // This return sits inside the outer try, so the finally block still shuts
			         // down the context.
			         return Response.status(Status.INTERNAL_SERVER_ERROR).
			               entity("Impossible to authenticate as DB admin").cacheControl(RestUtil.noCache()).build();
		           }
		      // The id used for the access check is the caller's CAS attribute, not the admin
		      // identity the matrix is logged in with.
		      String	UserName = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
		      logger.debug("name of user : {}", UserName);
		      
		         boolean correctAuth = AccessControls.hasAuthorizationSupportAccess(matrix, UserName);
		         if(!correctAuth){
		                  return Response.status(Status.UNAUTHORIZED).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
		              }
		          
		           // The ping only reads, so the transaction is aborted rather than committed once
		           // the JSON builder is returned.
		           matrix.beginTransactionReadOnly();
				    	
				    	JsonObjectBuilder json = new pingServices().PingAllServices(matrix);
				    
				    	// The success path ends the transaction explicitly. The catch uses
				    	// abortIfActive instead, because the failure may happen before the
				    	// transaction starts, for example in getUserInfos, or after this abort.
				    	matrix.abort(); 

				    	return Response.status(Status.OK).entity(json.build().toString()).cacheControl(RestUtil.noCache()).build();

	     } catch (Exception ex) {
		    	 logger.debug("Error during the call to webservice which ping all services {}",ex);
				    	 matrix.abortIfActive();
				    	 return Response.status(Status.INTERNAL_SERVER_ERROR).entity("Error during the call to webservice which ping all services").cacheControl(RestUtil.noCache()).build();
	     }finally{
	    	 // Runs on every exit, including the early 401 and admin-login 500 returns, so the
	    	 // context is released once per request.
	    	 matrix.getContext().shutdown();
	     }  	 
	 }
	 
	 
		/**
		 * Maps the ping result to a status: a "code" of "0" gives 200 and anything else gives 500.
		 * The JSON body is sent in both cases, so the caller sees the detail either way.
		 */
		@GET
		@Path(value="/mql")  
		@Produces(MediaType.APPLICATION_JSON)
		public  Response pingMQL(@Context HttpServletRequest request) throws MatrixException {
		     Matrix matrix=new Matrix();
		     // Declared outside the try so the catch can still return the ping result when the
		     // failure happens after it was built. For example, if "code" is absent, get returns
		     // null and toString throws, and the catch then answers 500 with this JSON.
		     JsonObject json =null;
		     
	       try {
		     try {
		         logger.debug("Authenticate as DB admin");
		         matrix.authenticateAsDBAdmin();
		     } catch (Exception ex) {
		         logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", ex);
		         return Response.status(Status.INTERNAL_SERVER_ERROR).
		               entity("Impossible to authenticate as DB admin").cacheControl(RestUtil.noCache()).build();
		           }
		     String	UserName = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
		      logger.debug("name of user : {}", UserName);
		      
		      
		         boolean correctAuth = AccessControls.hasAuthorizationSupportAccess(matrix, UserName);
		         if(!correctAuth){
		                  return Response.status(Status.UNAUTHORIZED).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
		              }
		          
		           matrix.beginTransactionReadOnly();
				    	// The transaction ends right after the ping, before the result is
				    	// inspected, because the code check only reads the in-memory JSON.
				    	json =pingServices.PingMQL(matrix).build();
				    	matrix.abort();
				    	 
				    	// The value's string form is compared with "0"; any other result, for
				    	// example 1, leads to the 500 branch below.
				    	String code =json.get("code").toString();
				    	logger.debug("code : {}", code);
				    
				    	 if (!code.equals("0")){
				    	    	 return Response.status(Status.INTERNAL_SERVER_ERROR).entity(json.toString()).cacheControl(RestUtil.noCache()).build();
				    	    }
				    	 return Response.status(Status.OK).entity(json.toString()).cacheControl(RestUtil.noCache()).build();
	       }catch (Exception ex) {
		    	 logger.debug("Error during the call to webservice which ping database {}",ex);
				    	 matrix.abortIfActive();
				    	 // Falls back to a fixed message only when the failure happened before the
				    	 // ping produced its JSON.
				    	 return Response.status(Status.INTERNAL_SERVER_ERROR).entity(json != null ? json.toString() : "Error during the call to webservice which ping database").cacheControl(RestUtil.noCache()).build();
	       }finally{
	    	   matrix.getContext().shutdown();
	 }  
	}
		

		/**
		 * Same flow as the MQL check, but PingDSLS takes no matrix, so no transaction is opened.
		 * Here the matrix serves only admin login and the access check.
		 */
		@GET
		@Path(value="/dsls")  
		@Produces(MediaType.APPLICATION_JSON)
		public  Response pingDSLS(@Context HttpServletRequest request) throws MatrixException {
		     Matrix matrix=new Matrix();
		     JsonObject json =null;
		     
	       try {
		     try {
		         logger.debug("Authenticate as DB admin");
		         matrix.authenticateAsDBAdmin();
		     } catch (Exception ex) {
		         logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", ex);
		         return Response.status(Status.INTERNAL_SERVER_ERROR).
		               entity("Impossible to authenticate as DB admin").cacheControl(RestUtil.noCache()).build();
		           }
		     String	UserName = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
		      logger.debug("name of user : {}", UserName);
		      
		      
		         boolean correctAuth = AccessControls.hasAuthorizationSupportAccess(matrix, UserName);
		         if(!correctAuth){
		                  return Response.status(Status.UNAUTHORIZED).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
		              }
		           
				    	 // Static call with no arguments, so the ping's outcome does not depend on
				    	 // the database session.
				    	 json = pingServices.PingDSLS().build();


				    	 String code =json.get("code").toString();
				    	logger.debug("code : {}", code);
				    
				    	 // The same rule as the other sub-paths applies: only "0" gives 200.
				    	 if (!code.equals("0")){
				    	    	
				    		 return Response.status(Status.INTERNAL_SERVER_ERROR).entity(json.toString()).cacheControl(RestUtil.noCache()).build();
				    	    }
				    return Response.status(Status.OK).entity(json.toString()).cacheControl(RestUtil.noCache()).build();
	       }catch (Exception ex) {
		    	 logger.debug("Error during the call of method which ping Licensing service {}",ex);
				    	 matrix.abortIfActive();
				    	 return Response.status(Status.INTERNAL_SERVER_ERROR).entity(json != null ? json.toString() : "Error during the call of method which ping Licensing service").cacheControl(RestUtil.noCache()).build();
	       }finally{
	    	   matrix.getContext().shutdown();
	     }  	 
	}
		
		
		/**
		 * Same flow and status mapping as the MQL check, using PingSAAS with the transaction-bound
		 * matrix.
		 */
		@GET
		@Path(value="/saas")  
		@Produces(MediaType.APPLICATION_JSON)
		public  Response pingSAAS(@Context HttpServletRequest request) throws MatrixException {
		     Matrix matrix=new Matrix();
		     JsonObject json =null;
		     
	       try {
		     try {
		         logger.debug("Authenticate as DB admin");
		         matrix.authenticateAsDBAdmin();
		     } catch (Exception ex) {
		         logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", ex);
		         return Response.status(Status.INTERNAL_SERVER_ERROR).
		               entity("Impossible to authenticate as DB admin").cacheControl(RestUtil.noCache()).build();
		           }
		     String	UserName = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
		      logger.debug("name of user : {}", UserName);
		      
		         boolean correctAuth = AccessControls.hasAuthorizationSupportAccess(matrix, UserName);
		         if(!correctAuth){
		                  return Response.status(Status.UNAUTHORIZED).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
		              }
		          
		           matrix.beginTransactionReadOnly();
				    	// The builder is finished at once so the catch below can fall back to this
				    	// JSON if reading "code" fails.
				    	json = pingServices.PingSAAS(matrix).build();
				    	matrix.abort();
				    	String code =json.get("code").toString();
				    	logger.debug("code : {}", code);
				    	 if (!code.equals("0")){
				    			 
				    		 return Response.status(Status.INTERNAL_SERVER_ERROR).entity(json.toString()).cacheControl(RestUtil.noCache()).build();
				    	    }
				    	 return Response.status(Status.OK).entity(json.toString()).cacheControl(RestUtil.noCache()).build();
	       }catch (Exception ex) {
		    	 logger.debug("Error during the call of method which ping Messaging Service Pipe {}",ex);
				    	 matrix.abortIfActive();
				    	 return Response.status(Status.INTERNAL_SERVER_ERROR).entity(json != null ? json.toString() : "Error during the call of method which ping Messaging Service Pipe").cacheControl(RestUtil.noCache()).build();
	       }finally{
	    	   matrix.getContext().shutdown();
	     }  
		}
		
		
		/**
		 * Same status mapping as the other sub-paths, but pingPAAS is an instance method called on
		 * a new pingServices and receives no matrix, even though a transaction is open around it.
		 */
		@GET
		@Path(value="/paas")  
		@Produces(MediaType.APPLICATION_JSON)
		public  Response pingPAAS(@Context HttpServletRequest request) throws MatrixException {
		     Matrix matrix=new Matrix();
		     JsonObject json =null;
		     
	       try {
		     try {
		         logger.debug("Authenticate as DB admin");
		         matrix.authenticateAsDBAdmin();
		     } catch (Exception ex) {
		         logger.error("Unable to authenticate as ENOVIA_CLOUD : {}", ex);
		         return Response.status(Status.INTERNAL_SERVER_ERROR).
		               entity("Impossible to authenticate as DB admin ").cacheControl(RestUtil.noCache()).build();
		           }
		     String	UserName = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
		      logger.debug("name of user : {}", UserName);
		      
		         boolean correctAuth = AccessControls.hasAuthorizationSupportAccess(matrix, UserName);
		         if(!correctAuth){
		                  return Response.status(Status.UNAUTHORIZED).entity("Bad authentification").cacheControl(RestUtil.noCache()).build();
		              }
		          
		           matrix.beginTransactionReadOnly();
				    	 // The transaction opened above is not passed to this call; it is only
				    	 // begun and then aborted.
				    	 json =  new pingServices().pingPAAS().build();
				    	  matrix.abort();
			    	   String code =json.get("code").toString();
				    	logger.debug("code : {}", code);
				    	
				    	 if (!code.equals("0")){
				    	    	
				    		 return Response.status(Status.INTERNAL_SERVER_ERROR).entity(json.toString()).cacheControl(RestUtil.noCache()).build();
				    	    }
				    	 return Response.status(Status.OK).entity(json.toString()).cacheControl(RestUtil.noCache()).build();

	       }catch (Exception ex) {
		    	 logger.debug("Error during the call of method which ping  Messaging Platform Pipe {}",ex);
				    	 matrix.abortIfActive();
				    	 return Response.status(Status.INTERNAL_SERVER_ERROR).entity(json != null ? json.toString() : "Error during the call of method which ping  Messaging Platform Pipe").cacheControl(RestUtil.noCache()).build();
	       }finally{
	    	   matrix.getContext().shutdown();
	     }  	 
	}

}
