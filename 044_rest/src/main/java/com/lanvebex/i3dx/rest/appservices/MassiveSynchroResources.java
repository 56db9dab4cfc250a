/*
 * Handles the REST endpoints under /massivesynchro, which bulk-synchronize users onto a platform
 * environment. The main flow runs in several calls. create stores a MassiveSynchro record and
 * returns a pre-check-in ticket. The upload service then posts back to upload/process, which
 * attaches the csv, marks the synchro pending and hands it to startOrRestoreStatus. That method
 * calls startMassiveSynchro, which downloads and parses the csv, builds a SynchroData and launches
 * a SynchroMassive thread. Other endpoints list, start, delete, push one user, run a synchronous
 * base64 csv import, or print a plain-text status. The only shared state is the static logger;
 * each request builds its own Matrix and context and brackets each phase in its own transaction.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.collections.AccessControls;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.FCSFile;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.IsRemoved;
import com.lanvebex.i3dx.appsmodel.model.MassiveSynchro;
import com.lanvebex.i3dx.appsmodel.model.MassiveSynchroPush;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.util.BusinessObjectUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.MassiveSynchroUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.synchro.MassiveSynchroParserCSV;
import com.lanvebex.i3dx.appsservices.synchro.MassiveSynchroReaderFCS;
import com.lanvebex.i3dx.appsservices.synchro.MassiveSynchroServices;
import com.lanvebex.i3dx.appsservices.synchro.MassiveSynchroUser;
import com.lanvebex.i3dx.appsservices.synchro.Synchro;
import com.lanvebex.i3dx.appsservices.synchro.SynchroData;
import com.lanvebex.i3dx.appsservices.synchro.SynchroMassive;
import com.lanvebex.i3dx.appsservices.synchro.SynchroStatus;
import com.lanvebex.i3dx.appsservices.synchro.SynchroUserData;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.DateUtil;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.rest.appsmngttypes.CoupleIDName;
import com.lanvebex.i3dx.rest.appsmngttypes.MassiveSynchroCreate;
import com.lanvebex.i3dx.rest.appsmngttypes.MassiveSynchroList;
import com.lanvebex.i3dx.rest.appsmngttypes.MassiveSynchroListEntry;
import com.lanvebex.i3dx.rest.appsmngttypes.TicketWrap;
import com.lanvebex.i3dx.rest.appsmngttypes.User;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;
import com.calnera.fcs.http.HttpCheckout;
import com.calnera.fcs.http.HttpPreCheckin;
import com.calnera.fcs.mcs.Checkin;
import com.calnera.servlet.Framework;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.BusinessObjectProxy;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All methods of this resource require credentials except few that requires DB
 * credentials...
 */

@Path("/massivesynchro")
public class MassiveSynchroResources extends RestService {

	/**
	 * Logger for the current class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(MassiveSynchroResources.class);

	/**
	 * Creates a synchro for a platform the caller administers, in two transactions. The first
	 * creates and commits the record. The second obtains an FCS pre-check-in ticket whose process,
	 * target and error pages all carry the new synchro name. The response has code 0, the ticket
	 * export string and its action URL, which the client uses to upload the csv. The upload then
	 * triggers uploadProcess through the process page.
	 */
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	@Consumes("application/x-www-form-urlencoded")
	@POST
	public Response create(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@DefaultValue("") @FormParam("platform") String platformName, @DefaultValue("") @FormParam("text") String text,
			@DefaultValue("") @FormParam("language") String language,
			@DefaultValue("") @FormParam("company") String company,
			@DefaultValue("") @FormParam("licenses") String licenses,
			@DefaultValue("0") @FormParam("casual") int casual,
			@DefaultValue("") @FormParam("businessExperiences") String businessExperiences,
			@FormParam("location") String location) throws MatrixException {
		// Every form input is recorded before any check, so failed calls are saved with the same
		// inputs as successful ones. A null location is recorded as the text "null", because null
		// and empty are handled differently below.
		AuditLog auditLog = new AuditLog(request, platformName);
		auditLog.addInput("platform", platformName);
		auditLog.addInput("text", text);
		auditLog.addInput("language", language);
		auditLog.addInput("company", company);
		auditLog.addInput("licenses", licenses);
		auditLog.addInput("businessExperiences", businessExperiences);
		auditLog.addInput("casual", casual + "");
		auditLog.addInput("location", (null != location ? location : "null"));
		// pcs records named laps at each step and writes them out through log() only on the
		// success path.
		PCS pcs = new PCS("post-massivesynchro");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		auditLog.addCasInfo(RestCASUtil.getUserInfos(request));
		// Authenticate as user
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(request, matrix));
			auditLog.setContext(context);
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			// Fetch environment
			ComputingEnvironment environment = new ComputingEnvironment(platformName);
			matrix.fetch(environment);
			pcs.lap("fetch");
			// Ensure environment is a platform
			if (!environment.isPlatform()) {
				matrix.abort();
				auditLog.saveLog(AuditEventType.INVITE_USER_MASSIVE, false);
				return RestResponse.badRequest("environment is not a platform");
			}
			// Fetch person
			Person manager = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			// Ensure user is an admin
			if (!PersonUtil.isAdmin(matrix, manager, environment)) {
				matrix.abort();
				auditLog.saveLog(AuditEventType.INVITE_USER_MASSIVE, false);
				return RestResponse.forbidden();
			}
			pcs.lap("credentials");
			// Find an unused synchro name
			String id = HashUtil.sha1Timestamp();
			MassiveSynchro synchro = new MassiveSynchro(id);
			while (matrix.exists(synchro)) {
				id = HashUtil.sha1Timestamp(id);
				synchro = new MassiveSynchro(id);
			}
			synchro.setPlatform(environment.getName());
			synchro.setUser(manager.getName());
			// Status "na" marks a synchro that has not run yet. Once a file is attached, the list
			// endpoint shows it as code 1 (not started).
			synchro.setStatus("na");
			if (!text.isEmpty()) {
				// Line separators in the message are stored as <br>. startMassiveSynchro reverses
				// this replacement before the text reaches the users.
				synchro.setText(text.replaceAll(System.getProperty("line.separator"), "<br>"));
			}
			if (!language.isEmpty()) {
				// Only the language is kept: new Locale("fr").toString() gives "fr". An empty
				// value falls back to English, stored as "en".
				Locale locale = new Locale(language);
				synchro.setLanguage(locale.toString());
			} else {
				synchro.setLanguage(Locale.ENGLISH.toString());
			}
			// A positive casual count wraps the licenses as "casual=N,licenses=…". For example,
			// casual 2 with licenses L is stored as "casual=2,licenses=L". The UI_LICENSES pattern
			// in startMassiveSynchro splits it back. A count of 0 or less stores the raw licenses.
			if (casual > 0) {
				synchro.setLicenses("casual=" + casual + ",licenses=" + licenses);
			} else {
				synchro.setLicenses(licenses);
			}
			if (!businessExperiences.isEmpty()) {
				synchro.setBusinessExperiences(businessExperiences);
			}
			if (!company.isEmpty()) {
				synchro.setCompany(company);
			}
			// A missing location field (null) leaves the synchro location unset. An empty value is
			// stored as "default". startMassiveSynchro maps "default" to an empty-string location
			// and an unset location to null.
			if (null != location) {
				if (location.isEmpty()) {
					synchro.setLocation("default");
				} else {
					synchro.setLocation(location);
				}
				logger.debug("Set location {}", synchro.getLocation());
			}
			// The record is committed before the ticket is requested, so the synchro named in the
			// callback URLs already exists when the upload posts back.
			matrix.create(synchro);
			pcs.lap("create");
			matrix.commit();
			pcs.lap("commit");
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			// The process page receives the uploaded file in uploadProcess. The target and error
			// pages lead to uploadResult with success=true or success=false, and both carry the
			// platform name.
			String INVITE_PAGE_PREFIX = "/resources/AppsMngt/massivesynchro";
			String PROCESS_PAGE_PATH = "/upload/process?synchro=";
			String TARGET_PAGE_PATH = "/upload/result?success=true&synchro=";
			String ERROR_PAGE_PATH = "/upload/result?success=false&synchro=";
			String processPage = INVITE_PAGE_PREFIX + PROCESS_PAGE_PATH + synchro.getName();
			String targetPage = INVITE_PAGE_PREFIX + TARGET_PAGE_PATH + synchro.getName() + "&platform="
					+ environment.getName();
			String errorPage = INVITE_PAGE_PREFIX + ERROR_PAGE_PATH + synchro.getName() + "&platform="
					+ environment.getName();
			logger.debug("process page is {}", processPage);
			logger.debug("target page is {}", targetPage);
			logger.debug("error page is {}", errorPage);
			logger.debug("FCS check in");
			pcs.lap("checkin ready");
			// The MyApps URL is cut just before its last slash, so a value ending in "/x" loses
			// that last segment. The result is stored in the session through Framework.setMCSUrl
			// before the pre-check-in call.
			String ipaddr = EnvPropertyUtil.getMyAppsURL(matrix.getContext());
			ipaddr = ipaddr.substring(0, ipaddr.lastIndexOf("/"));
			Framework.setMCSUrl(request.getSession(), ipaddr);
			// Builds the upload ticket from the current context, passing the three callback pages
			// and the servlet request and response.
			TicketWrapper ticket = HttpPreCheckin.doIt(matrix.getContext(), "STORE", 1, processPage, targetPage,
					errorPage, request, response);
			pcs.lap("after checkin");
			// Ends the second transaction once the ticket has been obtained.
			matrix.commit();
			pcs.lap("commit");
			logger.debug("Got FCS Job Ticket {}", ticket.getExportString());
			logger.debug("Got FCS URL {}", ticket.getActionURL());
			MassiveSynchroCreate massiveCreate = new MassiveSynchroCreate();
			massiveCreate.setCode(0);
			massiveCreate.setMessage(catalog.getMessage("success"));
			massiveCreate.setFcsJobTicket(ticket.getExportString());
			massiveCreate.setFcsUrl(ticket.getActionURL());
			pcs.lap("response").log();
			return Response.ok(massiveCreate).build();
		} catch (MatrixException | MQLException | NoSuchAlgorithmException e) {
			logger.error("Exception in POST /massivesynchro", e);
			auditLog.saveLog(AuditEventType.INVITE_USER_MASSIVE, false);
			return RestResponse.serverError(e.getMessage());
		}
	}

	/**
	 * EndPoint to get File of Synchro object in order to get the ticket.
	 * 
	 * @param request
	 *            httpRequest.
	 * @param response
	 *            httpResponse.
	 * @param synchroId
	 *            name of the file object.
	 * @return Response JSON Object containing ticket informations.
	 * @throws MatrixException
	 * @throws IOException
	 **/
	@GET
	@Path("/file")
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response getFile(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@DefaultValue("") @QueryParam("synchro") String synchroId)
			throws MatrixException, IOException {
		PCS pcs = new PCS("get-massivesynchro-file");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		// The context here is managed by hand and is shut down in the finally block, whatever the
		// outcome.
		matrix.db.Context context = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");
		logger.info(RestUtil.dump(request, matrix));
		try {
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			// Fetch synchro
			MassiveSynchro synchro = new MassiveSynchro(synchroId);
			// fetchWithFile loads the synchro together with its attached files. The platform used
			// for the admin check is the one stored on the synchro, so the caller must administer
			// the platform that owns it.
			MassiveSynchroUtil.fetchWithFile(matrix, synchro);
			if (!PersonUtil.isAdmin(matrix,
					BusinessObjectFactory.getInstance().getPerson(matrix.getUser()),
					new ComputingEnvironment(synchro.getPlatform()))) {
				logger.error("User [{}] is not admin of platform [{}]", matrix.getUser(), synchro.getPlatform());
				return RestResponse.forbidden();
			}
			// A synchro without a file cannot be checked out. The caller gets the severe error
			// built by RestResponse.abortSevere.
			if (synchro.getFiles().isEmpty()) {
				logger.error("There are no files linked to massive synchro {}", synchro);
				return RestResponse.abortSevere(matrix, catalog);
			}
			// Only the first attached file is read. uploadProcess attaches exactly one csv per
			// check-in.
			FCSFile csvfile = synchro.getFiles().get(0);
			pcs.lap("fetch");
			// The transaction is committed before the checkout ticket is requested.
			matrix.commit();
			pcs.lap("commit");
			// Build a call back URL
			String INVITE_PAGE_PREFIX = "/resources/AppsMngt/massivesynchro";
			// Only a failure page is passed to the checkout. It leads to uploadResult with
			// success=false, which reports the upload error message.
			String TARGET_PAGE_PATH = "/upload/result?success=false&synchro=";
			String targetPage = INVITE_PAGE_PREFIX + TARGET_PAGE_PATH + synchro.getName() + "&platform="
					+ synchro.getPlatform();
			pcs.lap("ticket ready");
			// Call Checkout Method
			// @formatter:off
			TicketWrapper tw = HttpCheckout.doIt(matrix.getContext(), new String[] { synchro.getId() },
					new String[] { csvfile.getName() }, new String[] { csvfile.getFormat() },
					new String[] { "false" }, new String[] { "" }, // we download
					// only one file
					// per call, no
					// need access
					// key
					false, null, targetPage, null, request, response);
			// @formatter:on
			pcs.lap("ticket");
			// The response carries the checkout ticket and URL, with a no-cache header so each
			// call returns a fresh ticket.
			TicketWrap ret = new TicketWrap();
			ret.setFcsJobTicket(tw.getExportString());
			ret.setFcsUrl(tw.getActionURL());
			pcs.lap("response").log();
			return Response.ok(ret).cacheControl(RestUtil.noCache()).build();
		} catch (MatrixException | MQLException e) {
			logger.error("Exception in GET /massivesynchro/file", e);
			matrix.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Used to manage FCS Callback, and uses an existing massive synchro object
	 *
	 */
	@Produces({ "text/plain", "text/html" })
	@POST
	@Path("/upload/process")
	public Response uploadProcess(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@DefaultValue("") @FormParam("file_0_name") String fileName,
			@DefaultValue("") @FormParam("__fcs__jobReceipt") String jobReceipt,
			@DefaultValue("") @QueryParam("synchro") String synchroId)
			throws MatrixException, IOException {
		// This is the callback posted after the csv upload. It authenticates as DB admin rather
		// than as the caller, and finds the synchro only through the synchro query parameter that
		// create put into the process page.
		PCS pcs = new PCS("post-massivesynchro-upload-process");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		// Params checking
		if (synchroId.isEmpty()) {
			logger.error("{} /massivesynchro/upload/process called with invalid arguments: synchro is EMPTY",
					request.getMethod());
			return Response.ok(catalog.getMessage("error.severe")).build();
		}
		Matrix matrix = new Matrix();
		logger.info("POST /upload/process");
		logger.info("file_0_name = {}", fileName);
		logger.info("__fcs__jobReceipt = {}", jobReceipt);
		logger.info("synchro = {}", synchroId);
		// Check if filename is a csv
		String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		Set<String> extentions = new HashSet<String>();
		extentions.add("csv");
		if (!extentions.contains(fileExtension)) {
			logger.error("{} /massivesynchro/upload/process called with invalid extension '{}'", request.getMethod(),
					fileExtension);
			return Response.ok(catalog.getMessage("fcs.upload.wronginfo")).build();
		}
		pcs.lap("check");
		try {
			// Runs under the DB admin account. The only link to the original caller is the manager
			// stored on the synchro.
			matrix.authenticateAsDBAdmin();
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(request, matrix));
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			// Fetch stuffs
			MassiveSynchro synchro = new MassiveSynchro(synchroId);
			matrix.fetch(synchro);
			ComputingEnvironment env = new ComputingEnvironment(synchro.getPlatform());
			matrix.fetch(env);
			// The manager is the person who created the synchro, read from its stored user. If
			// that person no longer exists, this is only logged and the upload continues.
			Person manager = BusinessObjectFactory.getInstance().getPerson(synchro.getUser());
			if (!matrix.existsAndFetch(manager)) {
				logger.warn("User {} does not exist", synchro.getUser());
			}
			logger.debug("manager is {} : {}", manager.getName(), manager.getLogin(matrix));
			pcs.lap("fetch");
			// Perform the check in
			ArrayList<BusinessObjectProxy> arrlProxies = new ArrayList<BusinessObjectProxy>();
			BusinessObjectProxy boProxy = new BusinessObjectProxy(synchro.getId(), "generic", fileName, true, false);
			arrlProxies.add(boProxy);
			pcs.lap("checkin ready");
			Checkin.doIt(matrix.getContext(), jobReceipt, arrlProxies);
			pcs.lap("checkin");
			logger.debug("FCS check in");
			// The check-in is committed first, so the fetchWithFile in the next transaction sees
			// the new file.
			matrix.commit();
			pcs.lap("commit");
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			// Fetch synchro with file
			MassiveSynchroUtil.fetchWithFile(matrix, synchro);
			// Consume massive synchro
			String previousStatus = synchro.getStatus();
			synchro.setStart(new Date());
			synchro.setStatus("pending");
			matrix.update(synchro);
			matrix.commit();
			pcs.lap("commit");
			// A null login means every user in the csv is processed.
			startOrRestoreStatus(request, response, matrix, synchro, null, env, manager, previousStatus);
			pcs.lap("start").log();
			return Response.ok(catalog.getMessage("fcs.upload.success")).build();
		} catch (Exception e) {
			logger.error("Exception in POST /massivesynchro/upload/process", e);
			matrix.abortIfActive();
			return Response.serverError().entity(e.getMessage()).build();
		} finally {
			matrix.getContext().shutdown();
		}
	}

	/**
	 * FCS callback reporting the result of an upload.
	 */
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	@POST
	@Path("/upload/result")
	public Response uploadResult(@Context HttpServletRequest request,
			@DefaultValue("") @QueryParam("success") String success,
			@DefaultValue("") @QueryParam("synchro") String synchroId,
			@DefaultValue("") @QueryParam("platform") String platform) throws MatrixException {
		// Reports the result of an upload, authenticated as DB admin. success counts as true only
		// for "true" or "1", compared case-insensitively. Any other value, including the empty
		// default, takes the error branch. Both branches return a success response; only the
		// catalog message and the log level differ.
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		Matrix matrix = new Matrix();
		try {
			matrix.authenticateAsDBAdmin();
			logger.info(RestUtil.dump(request, matrix));
			boolean successMode = (success.equalsIgnoreCase("true") || success.equalsIgnoreCase("1"));
			if (successMode) {
				logger.debug("POST /massivesynchro/upload/result success for platform {} and massive synchro {}",
						platform, synchroId);
				return RestResponse.success(catalog.getMessage("fcs.upload.success"));
			} else {
				logger.error("POST /massivesynchro/upload/result error for platform {} and massive synchro {}", platform,
						synchroId);
				return RestResponse.success(catalog.getMessage("fcs.upload.error"));
			}
		} finally {
			matrix.getContext().shutdown();
		}
	}

	/**
	 * List massive synchro.
	 *
	 * With a platform, lists the massive synchros of the platform (the caller
	 * must be an admin of it). Otherwise returns the detail of the given
	 * synchro.
	 * 
	 * @param request
	 * @param platformName
	 *            - platform name
	 * @param massiveSynchroName
	 *            - synchronization name
	 * @return
	 */
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	@GET
	public Response getMassiveSynchro(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@DefaultValue("") @QueryParam("platform") String platformName,
			@DefaultValue("") @QueryParam("synchro") String massiveSynchroName,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("10") @QueryParam("limit") int limit,
			@DefaultValue("") @QueryParam("query") String query) throws MatrixException {
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		// At least one of platform or synchro is required. When both are given, the platform
		// listing wins and synchro is ignored.
		if (platformName.isEmpty() && massiveSynchroName.isEmpty()) {
			return RestResponse.badRequest("arguments platform and synchro are required");
		}
		matrix.db.Context context = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(context);
		logger.info(RestUtil.dump(request, matrix));
		DateFormatter formatter = new DateFormatter(request.getLocale(), RestUtil.getUTCOffset(request));
		// The filter text is read directly from the request parameter and passed through
		// sanitizeQuery. It filters push relations in both the list and detail branches.
		String query2 = StringUtil.sanitizeQuery(request.getParameter("query"));
		try {
			if (!platformName.isEmpty()) {
				PCS pcs = new PCS("get-massivesynchro-list");
				matrix.beginTransactionReadWrite();
				pcs.lap("transaction");
				ComputingEnvironment platform = new ComputingEnvironment(platformName);
				matrix.fetch(platform);
				pcs.lap("fetch");
				if (!platform.isPlatform()) {
					matrix.abort();
					return RestResponse.badRequest("environment is not a platform");
				}
				Person admin = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
				// Only an admin of the platform may list its synchros. The transaction is aborted
				// before the 403.
				if (!PersonUtil.isAdmin(matrix, admin, platform)) {
					matrix.abort();
					return RestResponse.forbidden();
				}
				pcs.lap("credentials");
				MQLFactory mql = new MQLFactory();
				// The query results go into a temporary set named after the caller plus
				// "_massivesynchro", for example "u1_massivesynchro". The count and the paged
				// print both read this set, and it is deleted at the end of the success path.
				String prefix = matrix.getUser() + "_massivesynchro";
				// Selects every MassiveSynchro whose SynchroPlatform attribute equals the platform
				// name, newest first through "-originated".
				MQLStatement mqlText = mql.tempQuery(mql.businessobject("MassiveSynchro", "*"))
						.where(mql.where().where("attribute[SynchroPlatform] == '" + platform.getName() + "'"))
						.orderby("-originated").into(prefix).build();
				MQLCommand.executeBool(matrix.getContext(), mqlText);
				// Count filtered massiveSynchros for pagination
				List<Integer> resultsCount = MQLCommand.executeCount(matrix.getContext(),
						mql.evaluate().expression("count TRUE").on().criteria().set(prefix).build());
				int total = resultsCount.iterator().next();
				pcs.lap("count-total");
				// Prints the id, every MassiveSynchro attribute, the creation date and the file
				// details for rows offset to offset+limit. The defaults 0 and 10 give rows 0–10.
				// Offset 20 with limit 10 gives rows 20–30.
				mqlText = mql.print().set(prefix).select(mql.select().add("id")
						.addAllAttributes(new MassiveSynchro("").getAttributes().keySet())
						.add("originated.generic").add("format.file.*")).start(offset).end(offset + limit).build();
				Reader reader = MQLCommand.executeStreamed(matrix.getContext(), mqlText);
				MQLParserBus parser = new MQLParserBus();
				// The streamed output is parsed after skipping its first line. Each parsed object
				// is wrapped as a MassiveSynchro.
				parser.skipFirstLine();
				parser.parse(reader);
				List<IBusinessObject> csvs = parser.getResult();
				List<MassiveSynchro> massives = new ArrayList<MassiveSynchro>();
				for (IBusinessObject obj : csvs) {
					MassiveSynchro t = new MassiveSynchro(obj);
					massives.add(t);
				}
				pcs.lap("fetch-synchros");
				// The cache is keyed by person name, so a manager shared by several synchros is
				// fetched only once. Names that do not exist are not cached and are looked up
				// again for each synchro.
				Map<String, Person> userCache = new HashMap<String, Person>();
				MassiveSynchroList list = new MassiveSynchroList();
				list.setCount(total);
				// i only numbers the per-synchro timing laps.
				int i = 1;
				for (MassiveSynchro synchro : massives) {
					MassiveSynchroListEntry entry = new MassiveSynchroListEntry();
					entry.setId(synchro.getName());
					// The display name is a catalog message built from the creation date,
					// formatted in the caller's locale and UTC offset.
					entry.setName(catalog.getMessage("massive.name",
							new Object[] { formatter.getLong(synchro.getCreated()) }));
					entry.setManager(synchro.getUser());
					Person manager = userCache.get(synchro.getUser());
					if (manager == null) {
						manager = BusinessObjectFactory.getInstance().getPerson(synchro.getUser());
						if (matrix.existsAndFetch(manager)) {
							userCache.put(manager.getName(), manager);
						} else {
							logger.debug("User {} does not exist", synchro.getUser());
							manager = null;
						}
					}
					if (manager != null) {
						User user = new User();
						user.setId(manager.getLogin(matrix));
						user.setFirstname(manager.getFirstName());
						user.setLastname(manager.getLastName());
						user.setEmail(manager.getEmailAddress());
						entry.setAdmin(user);
					}
					// Status codes apply only when a file is attached. OK gives 6 if the status
					// starts with "okw" in any case, otherwise 0. NA gives 1. KO gives 5 for
					// exactly "kop", otherwise 2. Pending gives 3, and anything else gives 2. With
					// no file the code is always 4, so a fresh "na" synchro without its csv shows
					// 4, not 1.
					if (!synchro.getFiles().isEmpty()) {
						FCSFile csvfile = synchro.getFiles().get(0);
						entry.setFilename(csvfile.getName());
						if (MassiveSynchroUtil.isOk(synchro)) {
							if (synchro.getStatus().toLowerCase().startsWith("okw")) {
								entry.setStatus(6);
							} else {
								entry.setStatus(0);
							}
						} else if (MassiveSynchroUtil.isNA(synchro)) {
							entry.setStatus(1);
						} else if (MassiveSynchroUtil.isKo(synchro)) {
							if (synchro.getStatus().equals("kop")) {
								entry.setStatus(5);
							} else {
								entry.setStatus(2);
							}
						} else if (MassiveSynchroUtil.isPending(synchro)) {
							entry.setStatus(3);
						} else {
							entry.setStatus(2);
						}
					} else {
						entry.setFilename("");
						entry.setStatus(4);
					}
					// The success count is the number of filtered push relations whose status
					// PushUtil.isOk accepts.
					entry.setCount(synchro.getCount());
					List<MassiveSynchroPush> pushes = MassiveSynchroUtil.getMassiveSynchroPushRelations(matrix, synchro,
							query2);
					pcs.lap("fetch-synchro-" + i);
					i++;
					entry.setSuccesscount(
							(int) pushes.stream().filter(push -> PushUtil.isOk(push.getStatus())).count());
					list.getData().add(entry);
				}
				matrix.commit();
				pcs.lap("commit");
				// statuslist sends the client the localized label for each code 0–6 used above.
				CoupleIDName noStart = new CoupleIDName();
				noStart.setId(1);
				noStart.setName(catalog.getMessage("massive.status.notstarted"));
				CoupleIDName ok = new CoupleIDName();
				ok.setId(0);
				ok.setName(catalog.getMessage("massive.status.ok"));
				CoupleIDName ko = new CoupleIDName();
				ko.setId(2);
				ko.setName(catalog.getMessage("massive.status.ko"));
				CoupleIDName inProgress = new CoupleIDName();
				inProgress.setId(3);
				inProgress.setName(catalog.getMessage("massive.status.inprogress"));
				CoupleIDName noFile = new CoupleIDName();
				noFile.setId(4);
				noFile.setName(catalog.getMessage("massive.status.nofile"));
				CoupleIDName partial = new CoupleIDName();
				partial.setId(5);
				partial.setName(catalog.getMessage("massive.status.partial"));
				CoupleIDName warning = new CoupleIDName();
				warning.setId(6);
				warning.setName(catalog.getMessage("massive.status.warning"));
				list.getStatuslist().add(noStart);
				list.getStatuslist().add(ok);
				list.getStatuslist().add(ko);
				list.getStatuslist().add(inProgress);
				list.getStatuslist().add(noFile);
				list.getStatuslist().add(partial);
				list.getStatuslist().add(warning);
				pcs.lap("processed").log();
				// Drops the temporary set before the response is returned.
				mqlText = mql.delete().set(prefix).build();
				MQLCommand.executeBool(matrix.getContext(), mqlText);
				return Response.ok(list).cacheControl(RestUtil.noCache()).build();
			} else {
				// Without a platform, the detail of one synchro is built by
				// MassiveSynchroServices, using the same locale, formatter, paging and filter.
				return Response.ok(MassiveSynchroServices.getMassiveSynchroDetail(matrix, massiveSynchroName,
						request.getLocale(), formatter, offset, limit, query2, false)).cacheControl(RestUtil.noCache())
						.build();
			}
		} catch (RestException e) {
			// A RestException is mapped by its kind: BadRequest gives 400, Forbidden gives 403,
			// and every other kind gives a catalog server error.
			logger.error("Exception in GET /massivesynchro", e);
			if (e.getErrorRest().equals(RestException.errorRest.BadRequest)) {
				return RestResponse.badRequest(e.getMessage());
			} else if (e.getErrorRest().equals(RestException.errorRest.Forbidden)) {
				return RestResponse.forbidden();
			}
			return RestResponse.serverError(catalog);
		} catch (MatrixException | MQLException e) {
			// A Matrix or MQL failure aborts the transaction and answers HTTP 200 with the severe
			// message text.
			logger.error("Exception in GET /massivesynchro", e);
			matrix.abort();
			return Response.ok(catalog.getMessage("error.severe")).cacheControl(RestUtil.noCache()).build();
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Delete a massiveSynchro entirely, with its file and its pushes.
	 * 
	 * Do not delete synchro if it is running.
	 * 
	 * @param request
	 * @param synchroId
	 * @return
	 */
	@DELETE
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response delete(@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("synchro") String synchroId) {
		PCS pcs = new PCS("delete-massivesynchro");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		// An empty synchro id is rejected with 400 before any authentication.
		if (synchroId.isEmpty()) {
			logger.error("{} /massivesynchro called with invalid arguments: synchro is EMPTY", request.getMethod());
			return RestResponse.badRequest("argument synchro is required");
		}
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(request, matrix));
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			// Get objects
			MassiveSynchro synchro = new MassiveSynchro(synchroId);
			// The platform is read from the stored synchro, and the caller must administer it.
			MassiveSynchroUtil.fetchWithFile(matrix, synchro);
			ComputingEnvironment platform = new ComputingEnvironment(synchro.getPlatform());
			matrix.fetch(platform);
			pcs.lap("fetch");
			if (!platform.isPlatform()) {
				matrix.abort();
				return RestResponse.badRequest("environment is not a platform");
			}
			Person manager = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			if (!PersonUtil.isAdmin(matrix, manager, platform)) {
				matrix.abort();
				return RestResponse.forbidden();
			}
			pcs.lap("credentials");
			// A pending synchro is refused with 403. uploadProcess and start set "pending" before
			// they launch the pushes.
			if (MassiveSynchroUtil.isPending(synchro)) {
				logger.warn("MassiveSynchro {} is still pending", synchro);
				matrix.abort();
				return RestResponse.forbidden();
			}
			pcs.lap("pending");
			// Deletion order: the attached file first, then every push relation, then the synchro
			// itself, all in one transaction committed at the end.
			if (!synchro.getFiles().isEmpty()) {
				FCSFile file = synchro.getFiles().get(0);
				logger.debug("Need to remove file named '{}' from synchro object {}", file.getName(), synchro);
				BusinessObjectUtil.deleteBusFile(matrix, synchro, file.getName());
			}
			pcs.lap("file");
			List<MassiveSynchroPush> relations = MassiveSynchroUtil.getMassiveSynchroPushRelations(matrix, synchro);
			// Each relation is disconnected before its Push object is deleted.
			for (MassiveSynchroPush relation : relations) {
				Push push = relation.getPush();
				matrix.disconnect(relation);
				matrix.delete(push);
			}
			pcs.lap("relations");
			matrix.delete(synchro);
			pcs.lap("delete");
			matrix.commit();
			pcs.lap("commit").log();
			return RestResponse.success(catalog.getMessage("success"));
		} catch (MatrixException | MQLException e) {
			logger.error("Exception in DELETE /massivesynchro", e);
			return RestResponse.serverError(e.getMessage());
		}
	}

	/**
	 * Push specific user
	 * 
	 * Only admin can push user to 3DCompass, optionally with an update from
	 * passport
	 * 
	 * @param request
	 * @param usr
	 *            - user we want to push to 3DCompass
	 * @param platform
	 * @param readFromPassport
	 * @return
	 * @throws MatrixException
	 * @throws IOException
	 */
	@GET
	@Path("/user")
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response user(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("user") String usr,
			@DefaultValue("") @QueryParam("platform") String platform,
			@DefaultValue("0") @QueryParam("passport") String readFromPassport)
			throws MatrixException, IOException {
		// Pushes one person's current membership of a platform to all of its services. With
		// passport=true, the person's names, email and uid are first refreshed from the passport
		// service.
		PCS pcs = new PCS("get-massivesynchro-user");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		matrix.db.Context context = getAuthenticatedContext(request, false);
		Matrix matrix = new Matrix(context);
		pcs.lap("authenticate");
		logger.info(RestUtil.dump(request, matrix));
		logger.info("Push user {} in 3DCompass to all services of platform {}", usr, platform);
		// Refresh user details from passport when requested
		boolean passport = (readFromPassport.equalsIgnoreCase("true") || readFromPassport.equals("1"));
		try {
			if (passport) {
				matrix.beginTransactionReadWrite();
			} else {
				matrix.beginTransactionReadOnly();
			}
			pcs.lap("transaction");
			ComputingEnvironment environment = new ComputingEnvironment(platform);
			matrix.fetch(environment);
			if (!environment.isPlatform()) {
				matrix.abort();
				return RestResponse.badRequest("environment is not a platform");
			}
			Person admin = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(admin);
			// Only an admin of the platform may push another user.
			if (!PersonUtil.isAdmin(matrix, admin, environment)) {
				return RestResponse.forbidden();
			}
			Person user = BusinessObjectFactory.getInstance().getPerson(usr);
			matrix.fetch(user);
			pcs.lap("fetch");
			// The push data starts from the person and platform, then takes its fields from the
			// HasMembers relation.
			PushDataUser data = new PushDataUser(matrix, user, environment.getName());
			HasMembers hm = new HasMembers(environment, user);
			boolean synchronizable = false;
			// There are three cases. An active relation makes the user synchronizable, with fields
			// taken from role and visibility. An inactive relation leaves the user
			// unsynchronizable, which gives the "nothing to synchronize" reply. No relation at all
			// is still pushed, with active 0 and state 3.
			if (matrix.exists(hm)) {
				matrix.fetch(hm);
				pcs.lap("fetch-relation");
				if (hm.isActive()) {
					synchronizable = true;
					// The role sets active, state and role. MEMBRE gives 1,1,0. ADMIN gives 1,1,1.
					// DENIED gives active 0 and state 2 and leaves role unchanged. Other roles
					// leave the defaults.
					switch (hm.getRole()) {
					case MEMBRE:
						data.setActive(1);
						data.setState(1);
						data.setRole(0);
						break;
					case ADMIN:
						data.setActive(1);
						data.setState(1);
						data.setRole(1);
						break;
					case DENIED:
						data.setActive(0);
						data.setState(2);
						break;
					default:
						break;
					}
					// Visibility maps EMPLOYEE to "employee" and CONTRACTOR to "contractor". Other
					// values leave the status unset.
					switch (hm.getVisibility()) {
					case EMPLOYEE:
						data.setStatus("employee");
						break;
					case CONTRACTOR:
						data.setStatus("contractor");
						break;
					default:
						break;
					}
					// The passport record must return an id equal to the person's name, and
					// non-empty first name, last name, email and uuid. Otherwise the request ends
					// through abortSevere. Names and email are always overwritten. The uid is set
					// only when it is empty, so an existing uid is kept.
					if (passport) {
						pcs.lap("before-passport");
						DSPassportServicesREST passportService = new DSPassportServicesREST(matrix, environment);
						Map<CASUtil.Attribute, String> userAttributes = passportService.getUserDetails(user.getName(),
								DSPassportServicesREST.SearchType.username);
						pcs.lap("passport");
						String cmpId = userAttributes.get(CASUtil.Attribute.id);
						if ((cmpId == null) || (!cmpId.equals(user.getName()))) {
							logger.error("Unable to fetch user {} from DSPassport", user);
							return RestResponse.abortSevere(matrix, catalog);
						}
						String firstName = userAttributes.get(CASUtil.Attribute.firstname);
						String lastName = userAttributes.get(CASUtil.Attribute.lastname);
						String email = PersonServices.getEmailFromPassportWithGoodCase(matrix, userAttributes);
						String uuid = userAttributes.get(CASUtil.Attribute.uuid);
						if ((firstName == null) || (firstName.isEmpty()) || (lastName == null) || (lastName.isEmpty())
								|| (email == null) || (email.isEmpty()) || (uuid == null) || (uuid.isEmpty())) {
							logger.error("Data fetched from passport for user {} has missing uuid, firstname, lastname or email",
									user);
							return RestResponse.abortSevere(matrix, catalog);
						}
						user.setFirstName(firstName);
						user.setLastName(lastName);
						user.setEmailAddress(email);
						if ((null == user.getUID()) || (user.getUID().isEmpty())) {
							user.setUID(uuid);
						}
						matrix.update(user);
						logger.trace("update user {}", user);
						pcs.lap("update");
					}
					logger.trace("user {}", user);
					// Identity fields are copied after the optional refresh, so the push carries
					// the updated values.
					data.setLoginAndUIDAndEmailAndFirstNameAndLastName(user);
					// Need people licenses
					Set<License> licenses = UserRoleUtil.getUserProducts(matrix, user.getName(), environment.getName());
					Map<Product, Product> map = new PackagingServices().prerequisite();
					LicenseUtil.hydrate(licenses, map);
					data.addRoles(user.getName(), environment, licenses);
					pcs.lap("synchronizable");
				}
			} else {
				synchronizable = true;
				data.setActive(0);
				data.setState(3);
			}
			pcs.lap("relation");
			// The transaction is committed before the push starts, so a refreshed person is
			// already stored.
			matrix.commit();
			pcs.lap("commit");
			Response ret;
			if (synchronizable) {
				// A one-user PushData is sent. join() makes the request wait until the sender
				// thread ends.
				PushData dataTicket = new PushData(environment.getName());
				dataTicket.add(data);
				logger.trace("949 data {}", dataTicket);
				UserPushRequestSender sender = new UserPushRequestSender(matrix, dataTicket, null);
				logger.debug("Begin PUSH");
				sender.start();
				sender.join();
				logger.debug("Done PUSH");
				pcs.lap("synchro");
				// The result is read by user name. Every failure gives code 1 with a specific
				// message; SUCCESS and unknown values give code 0. If the user is missing from the
				// result map, the switch on a null enum throws NullPointerException, which the
				// catch turns into a server error.
				UserPushRequestSender.RESULT result = sender.getResult()
						.get(user.getName());
				logger.debug("958 - sender.getResult() - {}", sender.getResult());
				com.lanvebex.i3dx.rest.appsmngttypes.Error error = new com.lanvebex.i3dx.rest.appsmngttypes.Error();
				switch (result) {
				case NOT_STARTED:
					error.setCode(1);
					error.setMessage("Error synchro not started");
					break;
				case FAILED_MYAPPS:
					error.setCode(1);
					error.setMessage("3DCompass error synchro failed");
					break;
				case FAILED_CALLBACK:
					error.setCode(1);
					error.setMessage("3DCompass error synchro callback failed");
					break;
				case FAILED_SERVICES:
					error.setCode(1);
					error.setMessage("3DCompass error synchro service failed");
					break;
				case LOCKED:
					error.setCode(1);
					error.setMessage("3DCompass error user is locked");
					break;
				case SUCCESS:
					error.setCode(0);
					error.setMessage("Success");
					break;
				default:
					error.setCode(0);
					error.setMessage("3DCompass error synchro unknown");
					break;
				}
				ret = Response.ok(error).cacheControl(RestUtil.noCache()).build();
			} else {
				com.lanvebex.i3dx.rest.appsmngttypes.Error error = new com.lanvebex.i3dx.rest.appsmngttypes.Error();
				error.setCode(0);
				error.setMessage("3DCompass nothing to synchronize");
				ret = Response.ok(error).cacheControl(RestUtil.noCache()).build();
			}
			pcs.lap("response").log();
			return ret;
		} catch (Exception e) {
			logger.error("Exception in GET /massivesynchro/user", e);
			matrix.abortIfActive();
			return RestResponse.serverError(e.getMessage());
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Synchronous service
	 * 
	 * Manager must be an administrator of platform
	 * 
	 * data is a base64 code of a csv based on the following format
	 * login;role[admin=1,member=0];visibility[employee=0,contractor=1];licenses,comma
	 * separated, with '#' as deletion sign;isMail;remove;passport;force;location
	 * ['null' for none];businessExperiences
	 * 
	 * forbidden=403
	 * 
	 * @param request
	 * @param platform
	 * @param data
	 * @param passwordTries
	 * @param passwordDelay
	 * @param waveSize
	 * @return
	 * @throws MatrixException
	 */
	@POST
	@Path("/massive")
	@Consumes("application/x-www-form-urlencoded")
	@Produces({ "text/plain" })
	public Response massivesynchro(@Context HttpServletRequest request,
			@DefaultValue("") @FormParam("platform") String platform,
			@DefaultValue("") @FormParam("data") String data,
			@DefaultValue("3") @FormParam("tries") int passwordTries,
			@DefaultValue("3000") @FormParam("delay") int passwordDelay,
			@DefaultValue("1") @FormParam("wave") int waveSize,
			@DefaultValue("") @FormParam("invitationCustomMessage") String invitationCustomText)
			throws MatrixException {
		// Synchronous import. The whole csv arrives base64-encoded in one form field, a Synchro
		// thread runs it, and the request waits. The reply is plain text with one line per user:
		// OK or KO, then the user, the code and the message.
		PCS pcs = new PCS("post-massivesynchro-massive");
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		Matrix matrix = new Matrix();
		try {
			// Runs as DB admin. The caller is identified from the CAS user infos through
			// PassportServices.getPassportId.
			matrix.authenticateAsDBAdmin();
			pcs.lap("authenticate");
			try {
				logger.info(RestUtil.dump(request, matrix));
				Map<CASUtil.Attribute, String> userInfos = RestCASUtil.getUserInfos(request);
				String login = PassportServices.getPassportId(matrix, userInfos);
				logger.debug("Massive synchronization request for platform {}", platform);
				// Data should be a base64 string
				if (data.isEmpty() || !Base64.isBase64(data)) {
					logger.error("Expecting base64 data");
					return Response.serverError().entity(catalog.getMessage("error.severe")).build();
				}
				logger.debug("Data is base64 {}", data);
				byte[] decoded = Base64.decodeBase64(data);
				// The decoded bytes are read as UTF-8.
				String plainData = new String(decoded, StandardCharsets.UTF_8);
				logger.debug("Got plain data\n{}", plainData);
				matrix.beginTransactionReadOnly();
				pcs.lap("transaction");
				ComputingEnvironment env = new ComputingEnvironment(platform);
				// Only the online instance and type attributes are fetched, which is all
				// isPlatform and the license lookup below need.
				List<String> f = Arrays.asList("Environment Onlineinstance", "Environment Type");
				if (!matrix.existsAndFetch(env, f)) {
					logger.error("Environment {} does not exist", platform);
					matrix.abort();
					return Response.serverError().entity("Environment " + env.getName() + " does not exist").build();
				}
				if (!env.isPlatform()) {
					logger.error("Environment {} is not a platform", env);
					matrix.abort();
					return Response.serverError().entity("Environment " + env.getName() + " is not a platform").build();
				}
				logger.debug("Environment {} is a platform", env);
				// Support-access users skip the checks. Anyone else must exist as a Person and
				// administer the platform, or receives 500 or a 403 "forbidden" text.
				if (!AccessControls.hasAuthorizationSupportAccess(matrix, userInfos.get(CASUtil.Attribute.id))) {
					Person manager = BusinessObjectFactory.getInstance().getPerson(login);
					if (!matrix.existsAndFetch(manager)) {
						logger.error("Manager {} does not exist", login);
						matrix.abort();
						return Response.serverError().entity(catalog.getMessage("error.severe")).build();
					}
					// Check manager is admin
					if (!PersonUtil.isAdmin(matrix, manager, env)) {
						matrix.abort();
						return Response.status(Response.Status.FORBIDDEN.getStatusCode()).entity("forbidden").build();
					}
				} else {
					logger.debug("Credentials are not checked because we are on bypass for user {}", login);
				}
				pcs.lap("fetch");
				// The read-only transaction is aborted once the checks pass. Parsing and the
				// Synchro run outside it.
				matrix.abort();
				pcs.lap("abort");
				// Synchronized push
				SynchroData data2 = new SynchroData(env.getName());
				data2.setText(invitationCustomText);
				data2.setManager(login);
				data2.setPlatform(env.getName());
				// The text is split on "\n", then each line on ";". The fields are login, role,
				// visibility, licenses, mail, remove, passport, force, location and business
				// experiences. Missing trailing fields keep the SynchroUserData defaults.
				for (String line : plainData.split("\\n")) {
					logger.debug("Processing line {}", line);
					String[] parts = line.split(";");
					// String.split drops trailing empty fields, so only a line made of separators,
					// such as ";;", gives zero parts and is skipped. An empty line gives one empty
					// part and is added as a user with an empty id.
					if (parts.length > 0) {
						String id = parts[0];
						// Email logins are lowercased; other ids are kept as written.
						if (StringUtil.isValidEmail(id)) {
							id = id.toLowerCase();
						}
						SynchroUserData userData = new SynchroUserData(id);
						if (parts.length > 1) {
							HasMembers.Role role = HasMembers.Role.MEMBRE;
							// Role "1" gives ADMIN and "0" gives MEMBRE. Any other value is logged
							// and falls back to MEMBRE.
							switch (parts[1]) {
							case "0":
								role = HasMembers.Role.MEMBRE;
								break;
							case "1":
								role = HasMembers.Role.ADMIN;
								break;
							default:
								logger.warn("Invalid value {} for role", parts[1]);
								break;
							}
							userData.setRole(role);
						}
						if (parts.length > 2) {
							HasMembers.Visibility status = HasMembers.Visibility.EMPLOYEE;
							// Visibility "1" gives CONTRACTOR and "0" gives EMPLOYEE. Any other
							// value is logged and falls back to EMPLOYEE.
							switch (parts[2]) {
							case "0":
								status = HasMembers.Visibility.EMPLOYEE;
								break;
							case "1":
								status = HasMembers.Visibility.CONTRACTOR;
								break;
							default:
								logger.warn("Invalid value {} for status", parts[2]);
								break;
							}
							userData.setVisibility(status);
						}
						if (parts.length > 3) {
							if (parts[3] != null) {
								// On cloud, when the platform has no online instance, the platform
								// name is used to resolve license uids.
								String onlineInstance = env.getOnlineInstance();
								if (EnvPropertyUtil.isCloud(matrix.getContext()) && onlineInstance.isEmpty()) {
									onlineInstance = platform;
								}
								// Licenses to remove are preceeded by '#'
								for (String trigram : parts[3].split(",")) {
									if ((trigram != null) && (!trigram.isEmpty())) {
										if (trigram.startsWith("#")) {
											userData.addLicenseToRemove(
													License.fromUid(trigram.substring(1), onlineInstance, true, true));
										} else {
											userData.addLicenseToAdd(
													License.fromUid(trigram, onlineInstance, true, true));
										}
									}
								}
								// The casual value comes from the first added license whose
								// trigram starts with neither "RAP-" nor "MAP-". When nothing is
								// added, it comes from the first such removed license. It stays 0
								// when none qualifies.
								int casual = 0;
								if (!userData.getLicensesToAdd().isEmpty()) {
									for (License license : userData.getLicensesToAdd()) {
										if (!license.getTrigram().startsWith("RAP-")
												&& !license.getTrigram().startsWith("MAP-")) {
											casual = license.getCasual();
											break;
										}
									}
								} else {
									for (License license : userData.getLicensesToRemove()) {
										if (!license.getTrigram().startsWith("RAP-")
												&& !license.getTrigram().startsWith("MAP-")) {
											casual = license.getCasual();
											break;
										}
									}
								}
								logger.debug("User {} is casual {}", id, casual);
								userData.setCasual(casual);
							}
						}
						if (parts.length > 4) {
							logger.trace("isMail = parts[4] = {}", parts[4]);
							// The mail, passport and force flags are true only for exactly "true",
							// so "TRUE" or "1" give false. The remove field is passed as raw text.
							userData.setMail(parts[4].equals("true"));
						}
						if (parts.length > 5) {
							userData.setRemove(parts[5]);
						}
						if (parts.length > 6) {
							userData.setPassport(parts[6].equals("true"));
						}
						if (parts.length > 7) {
							userData.setForce(parts[7].equals("true"));
						}
						if (parts.length > 8) {
							// The text "null" gives no location. Any other value, including empty,
							// is kept as is.
							userData.setLocation(parts[8].equals("null") ? null : parts[8]);
						}
						if (parts.length > 9) {
							userData.setBusinessExperiencesToAdd(parts[9]);
						}
						userData.setText(invitationCustomText);
						// Add this user to data
						data2.addUser(userData);
					} else {
						logger.warn("Invalid line '{}'", line);
					}
				}
				pcs.lap("parse");
				// Start synchro without TICKET and wait for its end
				Synchro synchro = new Synchro(matrix, data2, passwordTries, passwordDelay, 1);
				pcs.lap("synchro ready");
				synchro.start();
				synchro.join();
				pcs.lap("synchro");
				StringBuilder result = new StringBuilder();
				// Produces one result line per user. For example, a successful user u1 with code 0
				// gives "OK u1 0 <message>".
				for (Map.Entry<String, SynchroStatus> entry : synchro.getResult().entrySet()) {
					SynchroStatus status = entry.getValue();
					result.append(status.isSuccess() ? "OK" : "KO").append(" ").append(status.getUser()).append(" ")
							.append(status.getCode()).append(" ").append(status.getMessage()).append("\n");
				}
				pcs.lap("response").log();
				return Response.ok(result.toString()).build();
			} catch (Exception e) {
				logger.error("Exception in POST /massivesynchro/massive", e);
				matrix.abortIfActive();
				return Response.serverError().entity(e.getMessage()).build();
			}
		} finally {
			matrix.getContext().shutdown();
		}
	}

	/**
	 * Start a massive synchro for a given list of users
	 * 
	 * If user is empty, will be executed on the entire list
	 * 
	 * @param request
	 * @param response
	 * @param massiveSynchroName
	 * @param login
	 *            - targeted user
	 * @return
	 * @throws MatrixException
	 * @throws IOException
	 */
	@POST
	@Path("/start")
	@Consumes("application/x-www-form-urlencoded")
	@Produces({ "application/ds-json", "application/json", "application/xml" })
	public Response start(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@DefaultValue("") @FormParam("synchro") String massiveSynchroName,
			@DefaultValue("") @FormParam("user") String login) throws MatrixException, IOException {
		// Re-runs a synchro that already has its csv, optionally for one user only, as the caller,
		// who must administer the synchro's platform.
		PCS pcs = new PCS("post-massivesynchro-start").start();
		NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			Matrix matrix = new Matrix(context);
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(request, matrix));
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
			// Fetch massive synchro object and admin
			MassiveSynchro synchro = new MassiveSynchro(massiveSynchroName);
			// The synchro and its files are loaded, the platform is read from the synchro, and the
			// manager is the caller.
			MassiveSynchroUtil.fetchWithFile(matrix, synchro);
			ComputingEnvironment env = new ComputingEnvironment(synchro.getPlatform());
			matrix.fetch(env);
			Person manager = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			matrix.fetch(manager);
			// Check manager is admin
			if (!PersonUtil.isAdmin(matrix, manager, env)) {
				matrix.abort();
				return RestResponse.forbidden();
			}
			if (synchro.getFiles().isEmpty()) {
				logger.error("There is no file linked to this massive synchro {}", synchro);
				return RestResponse.abortSevere(matrix, catalog);
			}
			pcs.lap("fetch");
			// Ok already started with success
			if (MassiveSynchroUtil.isOk(synchro)) {
				logger.debug("MassiveSynchro {} is already OK", synchro);
				matrix.abort();
				return RestResponse.success(catalog.getMessage("success"));
			}
			// Pending synchro => error
			else if (MassiveSynchroUtil.isPending(synchro)) {
				logger.warn("MassiveSynchro {} is still pending", synchro);
				return RestResponse.forbidden();
			}
			pcs.lap("check");
			// Consume massive synchro
			String previousStatus = synchro.getStatus();
			synchro.setStart(new Date());
			synchro.setStatus("pending");
			matrix.update(synchro);
			pcs.lap("update");
			matrix.commit();
			pcs.lap("commit");
			// Download csv to perform synchronized push
			startOrRestoreStatus(request, response, matrix, synchro, login, env, manager, previousStatus);
			pcs.lap("start").log();
			return RestResponse.success(catalog.getMessage("success"));
		} catch (Exception e) {
			logger.error("Exception in POST /massivesynchro/start", e);
			return RestResponse.serverError(e.getMessage());
		}
	}

	/**
	 * Plain text status of the members, orphans and pushes of a platform, or
	 * of its ticket when the platform has no members.
	 * 
	 * @param request
	 * @param platform
	 * @param showDetails
	 * @param showOrphans
	 * @param fetchPassportAtRuntime
	 *            - resolve the login of legacy orphans at runtime
	 * @return
	 * @throws MatrixException
	 * @throws IOException
	 */
	@GET
	@Path("/status")
	@Produces({ "text/plain" })
	public Response status(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@DefaultValue("") @QueryParam("platform") String platform,
			@DefaultValue("1") @QueryParam("showDetails") int showDetails,
			@DefaultValue("false") @QueryParam("showOrphans") boolean showOrphans,
			@DefaultValue("false") @QueryParam("fetch") boolean fetchPassportAtRuntime)
					throws MatrixException, IOException {
		// Detailed mode (default) with all push
		boolean detailed = (showDetails == 1);
		// Plain-text report of the platform's members, removed persons and, optionally, leftover
		// pushes. When the platform has no members or does not exist, the report describes its
		// ticket push instead. showDetails=1 (the default) asks PushUtil.fetch for detailed
		// pushes.
		PCS pcs = new PCS("get-massivesynchro-status").start();
		Matrix matrix = new Matrix();
		// The user context is tried first. If setContext throws, the code falls back to DB admin,
		// and if that also fails the original exception is rethrown.
		try (matrix.db.Context context = getAuthenticatedContext(request, false)) {
			// Retrieve user login
			String login = RestCASUtil.getUserInfos(request).get(CASUtil.Attribute.id);
			// If user not found => Authenticate as DB admin and continue the process
			try {
				matrix.setContext(context);
			} catch (Exception e) {
				logger.warn("User {} not known in 3DCompass loads /massivesynchro/massive", login);
				try {
					logger.debug("Authenticate as DB admin");
					matrix.authenticateAsDBAdmin();
				} catch (Exception ex) {
					logger.error("Unable to authenticate as ENOVIA_CLOUD", ex);
					throw e;
				}
			}
			pcs.lap("authenticate");
			logger.info(RestUtil.dump(request, matrix));
			try {
				// Support access bypasses the admin check
				boolean bypass2Passport = AccessControls.hasAuthorizationSupportAccess(matrix, login);
				StringBuilder statusText = new StringBuilder();
				matrix.beginTransactionReadOnly();
				pcs.lap("transaction");
				// Fetch environment and check for admins rights
				ComputingEnvironment environment = new ComputingEnvironment(platform);
				boolean not = false;
				if (matrix.existsAndFetch(environment)) {
					if (!environment.isPlatform()) {
						logger.error("Environment {} is not a platform environment", environment);
						matrix.abort();
						return Response.serverError()
								.entity("ERROR: Environment " + environment.getName() + " is not a platform environment")
								.cacheControl(RestUtil.noCache()).build();
					} else if (environment.isDSTenant() && !environment.getName().toLowerCase().startsWith("devops")) {
						logger.error("Environment {} is a public tenant", environment);
						matrix.abort();
						return Response
								.status(Response.Status.BAD_REQUEST.getStatusCode()).entity(environment
										+ " is a public tenant. You can not use this API for public tenants.")
								.cacheControl(RestUtil.noCache()).build();
					}
					Person person = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
					matrix.fetch(person);
					pcs.lap("fetch");
					// A feature flag chooses whether membership relations are fetched with the
					// person UID. Both forms are keyed by person name, which matches the keys of
					// the push map.
					boolean useUUID = FeatureRepositoryImpl.isPassportUuidActivated(matrix);
					Map<String, HasMembers> map = new HashMap<String, HasMembers>();
					if (useUUID) {
						map = HasMembersUtil.mapByPersonName(ComputingEnvironmentUtil.getHasMembersRelationsWithPersonUID(matrix, environment));
					} else {
						map = HasMembersUtil.mapByPersonName(ComputingEnvironmentUtil.getHasMembersRelations(matrix, environment));
					}
					pcs.lap("relations-hm");
					// An empty membership map switches to the ticket report, exactly as a missing
					// environment does.
					if (map.isEmpty()) {
						not = true;
					} else {
						if (!bypass2Passport) {
							if (!PersonUtil.isAdmin(matrix, person, environment)) {
								matrix.abort();
								return Response.ok("ERROR: Access forbidden").cacheControl(RestUtil.noCache()).build();
							}
						} else {
							logger.debug("Credentials are not checked because we are on bypass for user {}", login);
						}
						// Fetch all push objects related to this environment
						Map<String, List<Push>> allPushs = PushUtil.mapByUser(PushUtil.fetch(matrix, environment, detailed, showOrphans));
						pcs.lap("push");
						logger.debug("1 - pushs size = {}", allPushs.size());
						// Build results
						statusText.append("SUCCESS: Status of platform ").append(environment.getName())
								.append(" (connected as ").append(person.getLogin(matrix)).append(" [").append(login)
								.append("]").append(")\n");
						DateFormat df = DateUtil.getISO8601DateFormat();
						for (Map.Entry<String, HasMembers> hmEntry : map.entrySet()) {
							String key = hmEntry.getKey();
							HasMembers hm = hmEntry.getValue();
							// A member line reads login, role, visibility and user state, followed
							// by one entry per matching push, or " ok[void]" when there is none.
							statusText.append(hm.getPerson().getLogin(matrix));
							statusText.append(" ").append(hm.getRole().toString());
							statusText.append(" ").append(hm.getVisibility().toString());
							statusText.append(" ").append(hm.getUserState().toString());
							List<Push> pushs = allPushs.get(key);
							if ((pushs != null) && (!pushs.isEmpty())) {
								// Describe each push of the user
								for (Push push : pushs) {
									String ticket = "";
									// Push names decide the suffix. A name ending in "_" plus 40
									// letters or digits gets "_massive". A name starting with the
									// user key and "_" gets no suffix. A name equal to the
									// platform gets "_ticket". Any other push is skipped. For key
									// "u1", a push named "u1_x" is shown with no suffix.
									if (push.getName().matches("^.*_[a-zA-Z0-9]{40}")) {
										ticket = "_massive";
									} else if (push.getName().startsWith(key + "_")) {
										// User belongs to the ticket
									} else if (push.getName().equals(environment.getName())) {
										// Push named after the platform is its ticket
										ticket = "_ticket";
									} else {
										continue;
									}
									// An OK push shows its end date and koDump. A pending push
									// shows its start date, with "NA" when a date is missing. KO
									// and any other state show only koDump.
									if (PushUtil.isOk(push)) {
										statusText.append(" ok").append(ticket).append(" [done ")
												.append((push.getEnd() != null ? df.format(push.getEnd()) : "NA")).append("]")
												.append(" (").append(push.koDump()).append(")");
									} else if (PushUtil.isPending(push)) {
										statusText.append(" pending").append(ticket).append(" [since ").append(
												(push.getStart() != null ? df.format(push.getStart()) : "NA"))
												.append("]");
									} else if (PushUtil.isKo(push)) {
										statusText.append(" ko").append(ticket).append(" [").append(push.koDump())
												.append("]");
									} else {
										statusText.append(" error").append(ticket).append(" [").append(push.koDump())
												.append("]");
									}
								}
							} else {
								// No push for this user
								statusText.append(" ok[void]");
							}
							statusText.append("\n");
							// Clear map to clean orphans
							allPushs.remove(key);
						}
						pcs.lap("users");
						// Deal with ORPHANS
						Map<String, IsRemoved> removeds = new HashMap<String, IsRemoved>();
						if (useUUID) {
							removeds = ComputingEnvironmentUtil.getIsRemovedRelationsWithPersonUID(matrix, environment);
						} else {
							removeds = ComputingEnvironmentUtil.getIsRemovedRelationsWithPerson(matrix, environment);
						}
						pcs.lap("relations-ir");
						logger.debug("2 - pushs size = {}", allPushs.size());
						for (Map.Entry<String, IsRemoved> isRemovedEntry : removeds.entrySet()) {
							String key = isRemovedEntry.getKey();
							IsRemoved ir = isRemovedEntry.getValue();
							statusText.append(ir.getPerson().getLogin(matrix));
							statusText.append(" ORPHAN");
							if (ir.isAnonymized()) {
								statusText.append(" (anonymized)");
							}
							List<Push> pushs = allPushs.get(key);
							if ((pushs != null) && (!pushs.isEmpty())) {
								for (Push push : pushs) {
									String ticket = "";
									if (push.getName().matches("^.*_[a-zA-Z0-9]{40}")) {
										ticket = "_massive";
									}
									if (PushUtil.isOk(push)) {
										statusText.append(" ok").append(ticket).append(" [done ")
												.append((push.getEnd() != null ? df.format(push.getEnd()) : "NA")).append("]")
												.append(" (").append(push.koDump()).append(")");
									} else if (PushUtil.isPending(push)) {
										statusText.append(" pending").append(ticket).append(" [since ").append(
												(push.getStart() != null ? df.format(push.getStart()) : "NA"))
												.append("]");
									} else if (PushUtil.isKo(push)) {
										statusText.append(" ko").append(ticket).append(" [").append(push.koDump())
												.append("]");
									} else {
										statusText.append(" error").append(ticket).append(" [").append(push.koDump())
												.append("]");
									}
								}
							} else {
								// No push for this user
								statusText.append(" ok[void]");
							}
							statusText.append("\n");
							// Clear the map
							allPushs.remove(key);
						}
						pcs.lap("deleted-users");
						logger.debug("3 - pushs size = {}", allPushs.size());
						// The pushes left at this point have no membership and no removal
						// relation. They are printed only with showOrphans. The name shown is the
						// push data id when set. Otherwise, with fetch and UUID mode, it is the
						// login of a still-existing person with that key. Failing both, it is the
						// key itself.
						if (showOrphans) {
							for (Map.Entry<String, List<Push>> entry : allPushs.entrySet()) {
								String master = entry.getKey();
								for (Push push : entry.getValue()) {
									String dsid = push.getDataIDPcs(); 
									// Try to find the login of the push owner
									if (!dsid.isEmpty()) {
										master = dsid;
									} else if (fetchPassportAtRuntime && useUUID) {
										Person stillPresent = BusinessObjectFactory.getInstance().getPerson(master);
										List<String> selects = new ArrayList<String>();
										selects.add("PersonUniqueID");
										if (matrix.existsAndFetch(stillPresent, selects)) {
											master = stillPresent.getLogin(matrix);
										}
									}
									statusText.append(master);
									statusText.append(" LEGACY-ORPHAN");
									String ticket = "";
									if (push.getName().matches("^.*_[a-zA-Z0-9]{40}")) {
										ticket = "_massive";
									}
									if (PushUtil.isOk(push)) {
										statusText.append(" ok").append(ticket).append(" [done ")
												.append((push.getEnd() != null ? df.format(push.getEnd()) : "NA")).append("]")
												.append(" (").append(push.koDump()).append(")"); 
									} else if (PushUtil.isPending(push)) {
										statusText.append(" pending").append(ticket).append(" [since ").append(
												(push.getStart() != null ? df.format(push.getStart()) : "NA"))
												.append("]");
									} else if (PushUtil.isKo(push)) {
										statusText.append(" ko").append(ticket).append(" [").append(push.koDump())
												.append("]");
									} else {
										statusText.append(" error").append(ticket).append(" [").append(push.koDump())
												.append("]");
									}
									statusText.append("\n");
								}
							}
							pcs.lap("orphans");
						}
						matrix.commit();
						pcs.lap("commit").stop().log();
					}
				} else {
					not = true;
				}
				// Maybe a ticket is present
				if (not) {
					statusText.append("ERROR: ");
					Push ticket = new Push(platform);
					if (matrix.exists(ticket)) {
						// Ticket present
						matrix.fetch(ticket);
						if (!ticket.getUser().equals(login) && !bypass2Passport) {
							statusText.append("Ticket is locked by user ").append(ticket.getUser());
						} else if (PushUtil.isPending(ticket)) {
							statusText.append("Ticket is being consumed by ").append(ticket.getUser());
						} else if (PushUtil.isKo(ticket)) {
							statusText.append("Ticket consumption by user ").append(ticket.getUser()).append(" failed ")
									.append(ticket.koDump());
						} else {
							statusText.append("Please retry ticket consumption with user ").append(ticket.getUser());
						}
					} else {
						statusText.append("Ticket has not been consumed");
					}
					// Ends the read-only transaction opened for the report.
					matrix.commit();
				}
				return Response.ok(statusText.toString()).cacheControl(RestUtil.noCache()).build();
			} catch (MatrixException | MQLException e) {
				logger.error("Exception in GET /massivesynchro/status", e);
				matrix.abortIfActive();
				return Response.serverError().entity(e.getMessage()).cacheControl(RestUtil.noCache()).build();
			}
		}
	}

	/** Starts the synchro; when the start fails, restores the status so the synchro can be started or deleted again. */
	private void startOrRestoreStatus(HttpServletRequest request, HttpServletResponse response, Matrix matrix, MassiveSynchro synchro,
			String login, ComputingEnvironment environment, Person manager, String previousStatus) throws Exception {
		// If the start fails, any open transaction is aborted and the saved status is written back
		// in a new transaction before the exception is rethrown. For example, "ko" becomes
		// "pending", the start fails, and the status returns to "ko", so start and delete no
		// longer refuse the synchro.
		try {
			startMassiveSynchro(request, response, matrix, synchro, login, environment, manager);
		} catch (Exception e) {
			matrix.abortIfActive();
			matrix.beginTransactionReadWrite();
			synchro.setStatus(previousStatus);
			matrix.update(synchro);
			matrix.commit();
			throw e;
		}
	}

	/**
	 * Download the csv file of the synchro, parse it and start the
	 * synchronized pushes in a new thread.
	 * 
	 * @param request
	 * @param response
	 * @param matrix
	 * @param synchro
	 * @param login
	 *            - only this user when set
	 * @param environment
	 * @param manager
	 */
	private void startMassiveSynchro(HttpServletRequest request, HttpServletResponse response, Matrix matrix, MassiveSynchro synchro,
			String login, ComputingEnvironment environment, Person manager) throws Exception {
		// Needs at least one attached file; both callers ensure this beforehand. The pushes run in
		// a SynchroMassive thread that is started but not joined, so this method returns while the
		// pushes continue.
		PCS pcs = new PCS("private-start-massivesynchro");
		FCSFile csvfile = synchro.getFiles().get(0);
		logger.debug("Found file {} linked to massive synchro {}", csvfile.getName(), synchro);
		logger.debug("Get checkout ticket");
		// Error callback page of the checkout
		String INVITE_PAGE_PREFIX = "/resources/AppsMngt/massivesynchro";
		// The checkout gets only a failure page, which leads to uploadResult with success=false.
		String TARGET_PAGE_PATH = "/upload/result?success=false&synchro=";
		String targetPage = INVITE_PAGE_PREFIX + TARGET_PAGE_PATH + synchro.getName() + "&platform="
				+ synchro.getPlatform();
		// The audit entry records the manager and file name, and later the user count. It is saved
		// as successful once the thread has started.
		AuditLog auditlog = new AuditLog(request, synchro.getPlatform(), matrix.getContext());
		auditlog.setAdminTrigram(manager.getName());
		auditlog.addInput("fileName", csvfile.getName());
		// Call Checkout Method
		// @formatter:off
		matrix.beginTransactionReadOnly();
		pcs.lap("transaction");
		TicketWrapper tw = HttpCheckout.doIt(matrix.getContext(), new String[] { synchro.getId() }, //
				new String[] { csvfile.getName() }, new String[] { csvfile.getFormat() }, //
				new String[] { "false" }, new String[] { "" }, // we download one csv
				false, null, targetPage, null, request, response);
		// @formatter:on
		pcs.lap("checkin");
		logger.debug("Got ticket {}", tw.getExportString());
		logger.debug("Got fcs url {}", tw.getActionURL());
		// Download a csv file
		MassiveSynchroParserCSV parser = new MassiveSynchroParserCSV(
				new MassiveSynchroReaderFCS(tw.getActionURL(), tw.getExportString()));
		parser.setCloud(EnvPropertyUtil.isCloud(matrix.getContext()));
		parser.setComputingEnvironment(environment);
		// When the platform has a linked environment that exists, its online instance is passed to
		// the parser.
		if (!environment.getLinkedEnvironment().isEmpty()) {
			ComputingEnvironment work = new ComputingEnvironment(environment.getLinkedEnvironment());
			List<String> f = Arrays.asList("Environment Onlineinstance");
			if (matrix.existsAndFetch(work, f)) {
				parser.setLinkedWu(work);
			}
		}
		// Parse
		List<MassiveSynchroUser> users = parser.parse().getUsers();
		auditlog.addInput("userCount", users.size());
		pcs.lap("parse");
		matrix.abort();
		pcs.lap("abort");
		// Get message and sanitize it
		String text = synchro.getText().replaceAll("<br>", System.getProperty("line.separator"));
		Locale locale = (synchro.getLanguage() != null) ? new Locale(synchro.getLanguage()) : Locale.ENGLISH;
		SynchroData data = new SynchroData(environment.getName());
		data.setManager(manager.getName());
		data.setLocale(locale);
		data.setText(text);
		String l;
		// The stored location maps back as follows: empty (never set) becomes null, "default"
		// becomes an empty string, and any other value is used as is.
		if (synchro.getLocation().isEmpty()) {
			l = null;
		} else if (synchro.getLocation().equals("default")) {
			l = "";
		} else {
			l = synchro.getLocation();
		}
		data.setLocation(l);
		// A value such as "casual=3,licenses=J" gives casual 3 and parses J as license JSON. A
		// value without the prefix is parsed whole, and the SynchroData casual keeps its default.
		final Pattern UI_LICENSES = Pattern.compile("^casual=(?<casual>[0-9]+),licenses=(?<licenses>.*)$");
		Matcher licensesmatcher = UI_LICENSES.matcher(synchro.getLicenses());
		Map<String, Set<License>> licenses;
		if (licensesmatcher.matches()) {
			int casual = Integer.parseInt(licensesmatcher.group("casual"));
			data.setCasual(casual);
			licenses = LicenseUtil.parseLicensesJson(matrix, licensesmatcher.group("licenses"));
		} else {
			licenses = LicenseUtil.parseLicensesJson(matrix, synchro.getLicenses());
		}
		// Start massive synchro push
		// Manage per user
		for (MassiveSynchroUser user : users) {
			// With a login, only the csv user whose id matches it case-insensitively is kept. A
			// null or empty login keeps every user.
			if ((login == null) || (login.isEmpty()) || (user.getId().equalsIgnoreCase(login))) {
			} else {
				continue;
			}
			String userId = user.getId();
			if (StringUtil.isValidEmail(userId)) {
				userId = userId.toLowerCase();
			}
			SynchroUserData userData = new SynchroUserData(userId);
			userData.setRole(user.getRole());
			userData.setVisibility(user.getVisibility());
			// Licenses from the csv take precedence, and their casual value is chosen as in the
			// synchronous import. Otherwise each user gets the licenses and casual value chosen in
			// the UI when the synchro was created.
			if (((user.getLicensesToAdd() != null) && (!user.getLicensesToAdd().isEmpty())) //
					|| (user.getLicensesToRemove() != null && (!user.getLicensesToRemove().isEmpty()))) {
				logger.debug("csv file contains licenses --> consider licenses for csv");
				userData.addLicensesToAdd(user.getLicensesToAdd());
				userData.addLicensesToRemove(user.getLicensesToRemove());
				int casual = 0;
				if (!user.getLicensesToAdd().isEmpty()) {
					for (License license : userData.getLicensesToAdd()) {
						if (!license.getTrigram().startsWith("RAP-") && !license.getTrigram().startsWith("MAP-")) {
							casual = license.getCasual();
							break;
						}
					}
				} else {
					for (License license : userData.getLicensesToRemove()) {
						if (!license.getTrigram().startsWith("RAP-") && !license.getTrigram().startsWith("MAP-")) {
							casual = license.getCasual();
							break;
						}
					}
				}
				logger.debug("User {} is casual {}", userId, casual);
				userData.setCasual(casual);
			} else {
				logger.debug("csv file does not contain license --> consider licenses for UI");
				userData.setWizardLicenses(licenses);
				userData.setCasual(data.getCasual());
			}
			// Business experiences from the csv take precedence. An empty csv value falls back to
			// the ones stored on the synchro.
			if (user.getBusinessExperienceToAdd().isEmpty()) {
				logger.debug(
						"csv file does not contain Business Experiences --> consider Business Experiences for UI");
				userData.setBusinessExperiencesToAdd(synchro.getBusinessExperiences());
			} else {
				logger.debug("csv file contains Business Experiences --> consider Business Experiences csv");
				userData.setBusinessExperiencesToAdd(user.getBusinessExperienceToAdd());
			}
			userData.setMail(user.isMail());
			userData.setRemove(String.valueOf(user.getRemove()));
			userData.setPassport(user.isPassport());
			userData.setForce(user.isForce());
			userData.setLocale(locale);
			userData.setText(text);
			userData.setCompany(synchro.getCompany());
			userData.setLocation(user.getLocation());
			// Add warning / error if any
			if (!user.isValid()) {
				userData.invalidate(user.getError());
			}
			data.addUser(userData);
		}
		pcs.lap("users");
		// Start the massive synchro in its own thread
		SynchroMassive synchro2 = new SynchroMassive(matrix, data, synchro);
		pcs.lap("synchro-ready");
		synchro2.start();
		auditlog.saveLog(AuditEventType.INVITE_USER_MASSIVE, true);
		pcs.lap("synchro-started").log();
	}
}
