/*
 * Serves GET /disk, reporting a platform's disk consumption and quota as JSON. After checking the
 * platform parameter, it opens a context authenticated from the request, reads the cluster id, and
 * asks DiskServices for a result map whose status, diskConsumption, diskQuota and errorMessage
 * entries drive the reply. Outcomes are signalled by a code field with HTTP 200: 0 for success and
 * 1 when the lookup fails, while a missing platform yields an ErrorList with code 3. Only the
 * success reply is cached, for an hour; any exception gives a generic server error.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.disk.DiskServices;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.ErrorList;
import com.lanvebex.i3dx.rest.appsmngttypes.ErrorType;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the disk consumption and quota of a platform.
 */

@Path("/disk")
public class DiskStorage extends RestService {
	
	private static final Logger logger = LoggerFactory.getLogger(DiskStorage.class);

    @GET
    @Produces({"application/ds-json", "application/json", "application/xml" })
	public Response getDiskStorage(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("platform") String platform)
			throws MatrixException, IOException {
        final PCS pcs = new PCS("get-diskStorage");

        // The request locale selects the language of error messages drawn from the i3DXAppsMngt
        // catalog.
        Locale locale = request.getLocale();
        logger.debug("-----------------disk storage IN local : {}", locale);
        
        NLSCatalog nlsCataLog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
    
    	
		// A missing or empty platform is rejected before authentication, as a 200 carrying an
		// ErrorList with code 3 rather than an error status.
		if(StringUtil.isEmpty(platform)) {
			ErrorList errors = new ErrorList();	
			logger.error("tenantID is missing in data");
			ErrorType errorId = new ErrorType();
			errorId.setCode(3);
			errorId.setMessage("DATA_MISSING_TENANT_OID");
			errors.getErrors().add(errorId);
			return Response
					.ok(errors)
					.build();
		}	
				
		try(matrix.db.Context ctx = getAuthenticatedContext(request, false);) {
			Matrix matrix = new Matrix(ctx);
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(request, matrix));
		
			// The cluster id is read from the authenticated context's environment and passed to
			// the disk lookup along with the platform.
			String clusterId = EnvPropertyUtil.getClusterID(matrix.getContext());

			logger.debug("-----------------getDiskInfo IN");
			Map<String,?>  mapResult = DiskServices.getDiskInfo(matrix, clusterId, platform);
			pcs.lap("get Disk informations");
			logger.debug("-----------------getDiskInfo OUT");
			// A null result means no answer at all: DiskServices.clearCommunication is called, and
			// only {"code":1} is returned, with no message or sizes.
			if(mapResult == null) {
                logger.debug("error retrieving disk storage : no result---{}",platform);
                DiskServices.clearCommunication();
                JsonObjectBuilder result = Json.createObjectBuilder();
                result.add("code", 1);
                return Response
                        .ok(result.build().toString())
                        .header("Content-Type", "application/json")
                        .build();
			}
			// mapResult is non-null here, so only status decides; any status other than OK is a
			// failure, and the errorMessage entry serves as a catalog key whose message is filled
			// with the cluster id, platform and quota.
			if(mapResult == null || !((String)mapResult.get("status")).equals("OK")) {
    			Object [] args = new Object[] {clusterId,platform,mapResult.get("diskQuota")};	
    			String errorMessage = nlsCataLog.getMessage((String)mapResult.get("errorMessage"), args);
                logger.debug("error retrieving disk storage : {}---{}",mapResult.get("errorMessage"),platform);
                logger.debug("------error {}",mapResult.get("exception"));
                DiskServices.clearCommunication();
                JsonObjectBuilder result = Json.createObjectBuilder(); 
        		result.add("code", 1);
                result.add("message", errorMessage);
                // consumption and quota must be strings; any other type fails the cast and ends in
                // the generic server error.
                result.add("consumption", (String)mapResult.get("diskConsumption"));
                result.add("quota", (String)mapResult.get("diskQuota"));
        	    return Response
        		        .ok(result.build().toString())
        		        .header("Content-Type", "application/json")
        		        .build();
   		        
			}else {
		        JsonObjectBuilder result = Json.createObjectBuilder(); 
				result.add("code", 0);
				result.add("consumption", (String)mapResult.get("diskConsumption"));
				result.add("quota", (String)mapResult.get("diskQuota"));
	            pcs.stop().log();
			    // Success replies are cached for one hour, while the failure replies above set no
			    // cache header here.
			    return RestResponse.success(result.build().toString(), request, pcs)
				        .cacheControl(RestUtil.oneHourCache())
					    .header("Content-Type", "application/json")
			    		.build(); 
			}
		}
		catch(Exception e) {
			logger.error("Exception in GET /disk", e);
			return RestResponse.serverError();		}
	}
    
}
