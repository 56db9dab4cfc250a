/*
 * Exposes tenant disk quotas from DiskServices.DiskQuotasServices as one plain text line of
 * key=value pairs joined by semicolons. Both GET endpoints time their work with PCS, log a dump of
 * the request, and build the line from the map returned by getAllDiskQuotasV2. They send it with
 * an explicit text/plain Content-Type header and no-cache control, whatever the @Produces list
 * offers. They differ only in the boolean handed to the DiskQuotasServices constructor.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.disk.DiskServices;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/platformQuotas")
public class PlatformQuotas extends RestService {

    private static final Logger logger = LoggerFactory.getLogger(PlatformQuotas.class);

    @GET
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response getAllQuotas(@Context HttpServletRequest request, @DefaultValue("true") @QueryParam("change") String getFromCache) {
        PCS pcs = new PCS("get-getAllQuotas");

        logger.debug("-----getAllQuotas IN--------");
        logger.info(RestUtil.dump(request, new Matrix(), "admin"));
        DiskServices.DiskQuotasServices diskQuotasServices = new DiskServices.DiskQuotasServices("true".equals(getFromCache));
        Map<String, ?> quotas = diskQuotasServices.getAllDiskQuotasV2();

        pcs.lap("getAllTenantDiskQuotas");
        StringBuilder res = new StringBuilder();

        // Pairs follow the iteration order of the returned map, and each value is written with its
        // toString.
        for (Map.Entry<String, ?> entry : quotas.entrySet()) {
            res.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
        }
        pcs.stop().log();
        logger.debug("-----getAllQuotas OUT--------");
        // The regex ;$ strips only the final separator, so a map {a=1, b=2} builds a=1;b=2; and is
        // sent as a=1;b=2, while an empty map gives an empty body.
        return Response.ok(res.toString().replaceAll(";$", "")).header("Content-Type", "text/plain").cacheControl(RestUtil.noCache()).build();
    }

    @GET
    @Path("/v2")
    @Produces({ "application/ds-json", "application/json", "application/xml" })
    public Response getAllQuotasV2(@Context HttpServletRequest request) throws DSLSException {
        PCS pcs = new PCS("get-getAllQuotas");

        logger.debug("-----getAllQuotasV2 IN--------");
        logger.info(RestUtil.dump(request, new Matrix(), "admin"));
        // Always passes false, which matches getAllQuotas called with any change value other than
        // true.
        DiskServices.DiskQuotasServices diskQuotasServices = new DiskServices.DiskQuotasServices(false);
        Map<String, ?> quotas = diskQuotasServices.getAllDiskQuotasV2();

        pcs.lap("getAllTenantDiskQuotasV2");
        StringBuilder res = new StringBuilder();
        for (Map.Entry<String, ?> entry : quotas.entrySet()) {
            res.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
        }
        pcs.stop().log();
        logger.debug("-----getAllQuotasV2 OUT--------");
        return Response.ok(res.toString().replaceAll(";$", "")).header("Content-Type", "text/plain").cacheControl(RestUtil.noCache()).build();
    }

}
