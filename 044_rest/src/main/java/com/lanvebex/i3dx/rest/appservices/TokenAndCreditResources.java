package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.roles.TokenAndCreditsServices;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource to provide informations about Tokens and Credits
 *
 */
@Path("/credits")
public class TokenAndCreditResources extends RestService {
	private final static Logger logger = LoggerFactory.getLogger(TokenAndCreditResources.class);

	/**
	 * Rest service to get tokens and credits associated to a platform.
	 * 
	 * @param request    the incoming HTTP request
	 * @param platform   the platform name (mandatory)
	 * @param offset     the position of the first element to return
	 * @param query      filter on the elements (optional)
	 * @param pageSize   the max number of elements to return
	 * @param sortOrder  ascending if "asc", descending otherwise
	 * @return an HTTP Response containing the tokens and credits of the
	 *         platform.
	 * @throws MatrixException
	 * @throws MQLException
	 */
	@GET
	@Produces({ "application/ds-json", MediaType.APPLICATION_JSON })
	public Response getCreditsAndTokens(@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("platform") String platform, 
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("") @QueryParam("query") String query,
			@DefaultValue("10") @QueryParam("limit") int pageSize,
			@DefaultValue("asc") @QueryParam("sort_direction") String sortOrder) throws MatrixException, MQLException {
		// This is checked before authentication, so a missing platform gets 400 without opening a
		// context.
		if (platform.isEmpty()) {
			return RestUtil.errorResponse(Response.Status.BAD_REQUEST, "Bad request : [platform] parameter is mandatory !");
		}
		PCS pcs = new PCS("[GET] /credits");
		// This context is closed by the try block, which has no catch, so MatrixException
		// and MQLException go up to the caller.
		try (matrix.db.Context ctx = getAuthenticatedContext(request, false)) {
		Matrix matrix = new Matrix(ctx);
		logger.info(RestUtil.dump(request, matrix));
		// Each lap records the time of one step in the PCS, and the whole set is logged once at
		// the end.
		pcs.lap("authenticate");

		// verify if the user is Admin
		Person user = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());

		ComputingEnvironment oe = new ComputingEnvironment(platform);
		// Only platform administrators may read credits; anyone else gets 403 before any data is
		// fetched.
		if (!PersonUtil.isAdmin(matrix, user, oe)) {
			logger.warn("User {} is not manager of platform {}", user, oe);
			return RestResponse.forbidden();
		}
		pcs.lap("isAdmin");

		// Retrieving information for online instance
		List<String> names = new ArrayList<>();
		names.add("Environment Onlineinstance");
		names.add("Linked Environment");
		// Both attributes must be fetched before getOnlineInstance and getLinkedEnvironment are
		// read below.
		matrix.fetch(oe, names);
		pcs.lap("fetch");
		ComputingEnvironment slinkedInstance = null;
		// A null or empty linked environment leaves slinkedInstance null, and then null is passed
		// as the second online instance.
		if (oe.getLinkedEnvironment()!=null && !oe.getLinkedEnvironment().isEmpty()) {
		  slinkedInstance = ComputingEnvironmentUtil.instanceOFSCE(matrix, oe.getLinkedEnvironment());
		}
		pcs.lap("fetch-wu");
		
		DateFormatter df = new DateFormatter(request.getLocale(),RestUtil.getUTCOffset(request));
		TokenAndCreditsServices service = new TokenAndCreditsServices(matrix,df);
		// The query is sanitized and then lower-cased, so the service receives a case-insensitive
		// filter.
		query = StringUtil.sanitizeQuery(query);
		query = query.toLowerCase();
		// Any value other than "asc", in any case, means descending order.
		boolean isAsc = sortOrder.equalsIgnoreCase("asc");
		JsonObject json = service.getCreditsOrTokens(oe.getOnlineInstance(),
				slinkedInstance==null?null:slinkedInstance.getOnlineInstance(), offset, pageSize, query, isAsc);
		pcs.lap("getCreditsOrTokens");
		pcs.log();
		return RestResponse.success(json.toString(),request, pcs, RestUtil.noCache()).build();
		}
	}

}
