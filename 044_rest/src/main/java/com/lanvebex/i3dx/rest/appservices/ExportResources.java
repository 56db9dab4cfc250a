/*
 * Provides admin-only REST endpoints under /export that run an export of users or roles, reset
 * that export, or return role rows as plain text, each for the computing environment named by the
 * "platform" parameter. Each public method opens an authenticated context in try-with-resources,
 * so the context is closed when the request ends. It picks a Type from the context's on-premise
 * flag and hands off to export, reset or ExportServices directly. Writes happen only after the
 * caller passes PersonUtil.isAdmin for that environment, inside a read-write transaction that is
 * committed only after the service call returns normally.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.user.ExportServices;
import com.lanvebex.i3dx.appsservices.user.ExportServices.Type;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rest services : export.
 *
 */
@Path("/export")
public class ExportResources extends RestService {
	
	private static final Logger logger = LoggerFactory.getLogger(ExportResources.class);
	
	@POST
	@Path("/users")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response exportUsers(@Context HttpServletRequest iRequest, @DefaultValue("")@FormParam("platform") String pServer){
		// Any exception, including a failed authentication, is logged and answered with a 500.
		try (matrix.db.Context ctx=getAuthenticatedContext(iRequest, false);) {
			// The Type factory takes the on-premise flag, and the PUT endpoints use the same Type
			// for reset.
			return export(iRequest, pServer, Type.getUser(EnvPropertyUtil.isOnPremisse(ctx)),ctx);
		} catch(Exception e){
			logger.error("Update status failed : ", e);
			return RestResponse.serverError();
		}
	}
	
	@POST
	@Path("/roles")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response exportRoles(@Context HttpServletRequest iRequest, @DefaultValue("")@FormParam("platform") String pServer){
		try (matrix.db.Context ctx=getAuthenticatedContext(iRequest, false);) {
			return export(iRequest, pServer, Type.getRole(EnvPropertyUtil.isOnPremisse(ctx)),ctx);
		} catch(Exception e){
			logger.error("Update status failed : ", e);
			return RestResponse.serverError();
		}
	}
	
	
	
	@GET
	@Path("/roles")
	@Produces(MediaType.TEXT_PLAIN)
	public Response exportRolesJson(@Context HttpServletRequest iRequest, @DefaultValue("")@QueryParam("platform") String pServer) {
	
		// The PCS is created before authentication and is passed to the success response at the
		// end.
		PCS pcs=new PCS("exportRolesJson");
		String result="";
		try (matrix.db.Context ctx=getAuthenticatedContext(iRequest, false);) {
			Matrix matrix=new Matrix(ctx);
			Person person=BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			// The empty default for "platform" still builds a ComputingEnvironment and is checked
			// like any other value.
			if (!PersonUtil.isAdmin(matrix, person, new ComputingEnvironment(pServer))) {
				return RestResponse.forbidden();
			}
			   List<String[]> values= new ExportServices(ctx, Type.getRole(EnvPropertyUtil.isOnPremisse(ctx))).
					   exportValue(ctx, pServer, iRequest.getLocale(),new PackagingServices());
				// Each row becomes one line through Arrays.toString, for example rows {"a","b"}
				// and {"c"} give "[a, b]\n[c]".
				result=values.stream().map(Arrays::toString).collect(Collectors.joining("\n"));
		} catch (Exception e1) {
			logger.error("Export roles failed : ", e1);
			return RestResponse.serverError();
		}
		// This runs after the try block has closed the context, and it uses only the text already
		// built.
		return RestResponse.success(result, iRequest, pcs,RestUtil.noCache()).build();
	}
	
	
	
	/**
	 * Steps run in a fixed order: admin check, platform check, transaction, process, commit. An
	 * MQLException in any step becomes a 500 here. Other MatrixExceptions propagate to the caller,
	 * which also answers 500.
	 */
	private Response export(HttpServletRequest iRequest, String pServer, Type iType, matrix.db.Context iCtx) throws MatrixException{
		Matrix matrix=new Matrix(iCtx);
		logger.info(RestUtil.dump(iRequest, matrix));
		Person person=BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
		ComputingEnvironment ce=new ComputingEnvironment(pServer);
		try {
			if (!PersonUtil.isAdmin(matrix, person, ce)) {
				return RestResponse.forbidden();
			}
		} catch (MQLException e) {
			logger.error("Check for admin failed : ", e);
			return RestResponse.serverError();
		}
		
		
		// check if is platform 
		List<String> attList=new ArrayList<>();
		// isPlatform on ce depends on this attribute, which existsAndFetch loads into ce just
		// below.
		attList.add("Environment Type");
		try {
			matrix.existsAndFetch(ce, attList);
			if (!ce.isPlatform()) {
				// An environment that exists but is not of platform type gets a 400, and no
				// transaction is opened yet.
				return RestResponse.badRequest("Use a WA platform");
			}
		} catch (MQLException e) {
			logger.error("Check for platform failed : ", e);
			return RestResponse.serverError();
		}
		
		
		matrix.beginTransactionReadWrite();
		ExportServices export=new ExportServices(matrix.getContext(), iType);
		// The caller's UTC offset and locale come from the request and are passed on to process.
		int offset=RestUtil.getUTCOffset(iRequest);
		try {
			// A null result from process counts as failure and returns 500 before commitWithCheck
			// is reached.
			if (export.process(pServer, iRequest.getLocale(),offset)==null) {
				return RestResponse.serverError();
			}
		} catch (MQLException e) {
			logger.error("reset status failed : ", e);
			return RestResponse.serverError();
		}
		// The commit is reached only when process returned a non-null result.
		matrix.commitWithCheck();
		return RestResponse.success();	
	}
	
	@PUT
	@Path("/users")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response resetUsers(@Context HttpServletRequest iRequest, @DefaultValue("")@FormParam("platform") String pServer){
		try (matrix.db.Context ctx=getAuthenticatedContext(iRequest, false);) {
			// Unlike the POST endpoints, only MatrixException is caught here.
			return reset(iRequest, pServer,ctx, Type.getUser(EnvPropertyUtil.isOnPremisse(ctx)));
		} catch(MatrixException e){
			logger.error("Update status failed : ", e);
			return RestResponse.serverError();
		}
	}
	
	@PUT
	@Path("/roles")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response resetRoles(@Context HttpServletRequest iRequest, @DefaultValue("")@FormParam("platform") String pServer){
		try (matrix.db.Context ctx=getAuthenticatedContext(iRequest, false);) {
			return reset(iRequest, pServer, ctx, Type.getRole(EnvPropertyUtil.isOnPremisse(ctx)));
		} catch (MatrixException e) {
			logger.error("Update status failed : ", e);
			return RestResponse.serverError();
		}
	}
	
	/**
	 * Reset checks admin rights but, unlike export, does not require the environment to be of
	 * platform type. The environment is not fetched before ExportServices.reset runs.
	 */
	private Response reset(HttpServletRequest iRequest, String pServer, matrix.db.Context iCtx, Type iType) throws MatrixException, FrameworkException {
		Matrix matrix=new Matrix(iCtx);
		logger.info(RestUtil.dump(iRequest, matrix));
		Person person=BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
		try {
			if (!PersonUtil.isAdmin(matrix, person, new ComputingEnvironment(pServer))) {
				return RestResponse.forbidden();
			}
		} catch (MQLException e) {
			logger.error("Check for admin failed : ", e);
			return RestResponse.serverError();
		}
		matrix.beginTransactionReadWrite();
		ExportServices export=new ExportServices(iCtx, iType);
		try {
			export.reset(pServer);
		} catch (MQLException e) {
			logger.error("reset status failed : ", e);
			return RestResponse.serverError();
		}
		matrix.commitWithCheck();
		return RestResponse.success();
	}
	
	

}
