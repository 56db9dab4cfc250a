/*
 * Serves GET /companies, returning as a JSON list the companies that match an optional query
 * string. The handler opens a context authenticated from the request, runs the lookup inside a
 * read-only transaction and aborts it afterwards, and try-with-resources closes the context on
 * every path. Any exception, including a failure to authenticate, becomes a 500 whose body is the
 * exception message.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.util.CompanyUtil;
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
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/companies")
public class CompaniesController extends RestService{
	
	private static final Logger logger = LoggerFactory.getLogger(CompaniesController.class);

	@GET
	@Produces({"application/json"})
	public Response getPlatforms(@Context HttpServletRequest request, @DefaultValue("")@QueryParam("query") String query) throws MatrixException
	{
		
		List<?> listCompagnies = new ArrayList<>();

		try (matrix.db.Context ctx = getAuthenticatedContext(request, false);) {
			
			logger.debug("TRY");
			Matrix matrix = new Matrix(ctx);
			// The transaction only reads, so it is aborted rather than committed; if the fetch
			// throws, abort is skipped and control goes straight to the catch.
			matrix.beginTransactionReadOnly();
			
			CompanyUtil companieUtil = new CompanyUtil();
			listCompagnies = companieUtil.fetchCompaniesWithQuery(matrix, query);	
			
			matrix.abort();
			
			return Response.status(Status.OK)
					.entity(listCompagnies)
					.cacheControl(RestUtil.noCache())
					.build();

		} catch (Exception e) {
			logger.error("Exception in GET /platforms: {}", e);
			return Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getMessage())
					.cacheControl(RestUtil.noCache())
					.build();
		}
	}
}
