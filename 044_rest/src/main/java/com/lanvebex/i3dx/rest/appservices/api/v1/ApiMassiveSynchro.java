/*
 * Exposes REST endpoints for importing many users at once onto a platform and for reading back the
 * progress of such an import. The POST handler runs under a DB admin session and checks the CSRF
 * token when protection is on. It identifies the calling manager from CAS attributes and checks
 * that the target environment is a platform the manager administers. It then parses base64 CSV
 * data into users and stores a MassiveSynchro record plus the raw CSV in two successive
 * transactions, then starts a SynchroMassive with per-user data and returns the new synchro id.
 * The GET handler uses the caller's own authenticated context and returns the details of one
 * synchro, paged by offset and limit and filtered by a sanitized query.
 */
package com.lanvebex.i3dx.rest.appservices.api.v1;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.MassiveSynchro;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.IFCSRepository;
import com.lanvebex.i3dx.appsmodel.repository.flattable.FCSRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.synchro.MassiveSynchroParserCSV;
import com.lanvebex.i3dx.appsservices.synchro.MassiveSynchroReaderBase64;
import com.lanvebex.i3dx.appsservices.synchro.MassiveSynchroServices;
import com.lanvebex.i3dx.appsservices.synchro.MassiveSynchroUser;
import com.lanvebex.i3dx.appsservices.synchro.MassiveSynchroUserListWithStatus;
import com.lanvebex.i3dx.appsservices.synchro.SynchroData;
import com.lanvebex.i3dx.appsservices.synchro.SynchroMassive;
import com.lanvebex.i3dx.appsservices.synchro.SynchroUserData;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.SecurityCSRF;
import com.lanvebex.i3dx.appsservices.util.SecurityError;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.rest.appservices.api.APIUtil;
import com.lanvebex.i3dx.rest.appservices.api.dto.MassiveSynchroIdDto;
import com.lanvebex.i3dx.rest.appservices.api.dto.MassiveSynchroStatusDto;
import com.lanvebex.i3dx.rest.util.RestCASUtil;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST to import massive user
 */
@Path("/api/v1/massive/synchro/")
public class ApiMassiveSynchro extends RestService
{
    /**
     * Shared by both endpoints; every caught exception is logged with its endpoint path before
     * being turned into an error response.
     */
    private static final Logger logger = LoggerFactory.getLogger(ApiMassiveSynchro.class);

    /**
     * REST method to import massive user
     * 
     * @param request  servlet request
     * @param platform platform trigram
     * @param data     user details in base64
     * @return whether it works
     * @throws MatrixException on Matrix error
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({ "application/ds-json", "application/json", MediaType.APPLICATION_XML })
    public Response massivesynchro(@Context HttpServletRequest request,
            @DefaultValue("") @FormParam("platform") String platform,
            @DefaultValue("") @FormParam("data") String data,
            @DefaultValue("") @FormParam("invitationCustomMessage") String customMessage) throws MatrixException
    {
        PCS pcs = new PCS("caa-massive-synchro");
        Matrix matrix = new Matrix();
        try
        {
            // The whole request runs under the DB admin session rather than the caller's, so the
            // caller is identified separately from CAS attributes and checked as platform admin
            // before anything is written.
            matrix.authenticateAsDBAdmin();
            pcs.lap("authenticate");
            try
            {
                logger.info(RestUtil.dump(request, matrix));

                // security
                if (EnvPropertyUtil.isCsrfProtectionActivated(matrix.getContext()))
                {
                    // The token comes from the X-DS-CSRFTOKEN header; a failed check throws
                    // SecurityError, which the first catch turns into 403 without aborting, since
                    // no transaction has been opened yet at this point.
                    String headerCSRT = request.getHeader("X-DS-CSRFTOKEN");
                    SecurityCSRF.checkTokenCSRF(request, headerCSRT);
                }

                // Used only at the very end, to localize the in-progress message on the success
                // reply.
                NLSCatalog catalog = new NLSCatalog("i3DXAppsMngt", request.getLocale());

                // get invitation manager
                logger.debug("Massive synchronization request for platform {}", platform);
                // These CAS attributes are kept for the audit log built after the commits.
                Map<CASUtil.Attribute, String> casAttributes = RestCASUtil.getUserInfos(request);
                String managerId = PassportServices.getPassportId(matrix, casAttributes);
                logger.debug("manager is {} ({})", managerId, casAttributes.get(CASUtil.Attribute.id));
                // From here on every early return calls abort first, so the read-write transaction
                // is never left open on a rejected request.
                matrix.beginTransactionReadWrite();
                pcs.lap("transaction");

                boolean isOnPremise = EnvPropertyUtil.isOnPremisse(matrix.getContext());
                // An empty platform falls back to the environment named OnPremise only on premise;
                // on cloud the empty name is looked up as is.
                if (platform.isEmpty() && isOnPremise)
                    platform = "OnPremise";
                ComputingEnvironment env = new ComputingEnvironment(platform);
                // Existence check and attribute fetch happen in one call; Linked Environment is
                // read below to find an optional linked environment.
                if (!matrix.existsAndFetch(env, Arrays.asList("Environment Onlineinstance", 
                		"Environment Type", "Linked Environment")))
                {
                    logger.error("Environment {} does not exist", platform);
                    matrix.abort();
                    return APIUtil.badRequestSingleError("Platform " + env.getName() + " does not exist");
                }
                // Environment problems answer 400, while the manager checks below answer 403.
                if (!env.isPlatform())
                {
                    logger.error("Environment {} is not a platform", env);
                    matrix.abort();
                    return APIUtil.badRequestSingleError(
                            "Environment " + env.getName() + " is not a platform");
                }
                // user must be admin on "env", check it
                Person invitationManager = BusinessObjectFactory.getInstance().getPerson(managerId);
                if (!matrix.existsAndFetch(invitationManager))
                {
                    logger.error("Manager {} does not exist", managerId);
                    matrix.abort();
                    return APIUtil.forbiddenSingleError("User " + invitationManager.getName() + " does not exist");
                }
                // Admin rights are checked against this specific environment, so being admin
                // elsewhere is not enough.
                if (!PersonUtil.isAdmin(matrix, invitationManager, env))
                {
                    logger.error("Manager {} is not admin on {}", managerId, env);
                    matrix.abort();
                    return APIUtil.forbiddenSingleError(
                            "User " + invitationManager.getName() + " cannot manage platform " + env.getName());
                }
        		pcs.lap("fetch");

                // Both empty and non-base64 data are rejected with 400 before any parsing is
                // attempted.
                if (data.isEmpty() || !Base64.isBase64(data))
                {
                    logger.error("Expecting base64 data");
                    matrix.abort();
                    return APIUtil.badRequestSingleError("data is empty or not base 64");
                }

                // parse parameters
                MassiveSynchroReaderBase64 reader = new MassiveSynchroReaderBase64(data);
                // The reader is kept after parsing because its decoded bytes are also what gets
                // stored as the CSV file, so the input is decoded once and used twice.
                MassiveSynchroParserCSV parser = new MassiveSynchroParserCSV(reader);
                // Cloud mode is simply the inverse of the on-premise flag read earlier.
                parser.setCloud(!isOnPremise);
                parser.setComputingEnvironment(env);
                if (!env.getLinkedEnvironment().isEmpty())
                {
                	ComputingEnvironment linkedEnv = new ComputingEnvironment(env.getLinkedEnvironment());
                	// A linked environment that does not exist is skipped silently and the parser
                	// is left without one.
                	if (matrix.existsAndFetch(linkedEnv, Arrays.asList("Environment Onlineinstance")))
                		parser.setLinkedWu(linkedEnv);
                }
                // The result carries both the accepted users and an overall ok flag, and the two
                // are judged separately below.
                MassiveSynchroUserListWithStatus parsingResult = parser.parse();
        		pcs.lap("parse");

                List<MassiveSynchroUser> users = parsingResult.getUsers();
                // Three outcomes: no users with ok answers 400; no users without ok answers 200
                // with status 1 and no synchro created; one or more users continues, with status 1
                // on the final reply when ok is false.
                if (users.isEmpty())
                {
                    matrix.abort();
                    if (parsingResult.isOk())
                    {
                        logger.warn("No correctly defined user found in data");
                        return APIUtil.badRequestSingleError("No correctly defined user found in data");
                    }
                    MassiveSynchroStatusDto statusDto = new MassiveSynchroStatusDto();
                    statusDto.setStatus(1);
                    statusDto.getResult();
                    return Response.ok(statusDto).build();
                }

                // Only the exact lowercase "<br>" is converted to the platform line separator,
                // before the message is copied onto the synchro record, the SynchroData and each
                // user.
                if (!customMessage.isEmpty())
                {
                    // plain text custom message
                    customMessage = customMessage.replaceAll("<br>", System.getProperty("line.separator"));
                }

                // save synchro data file
                String id = HashUtil.sha1Timestamp();
                // On a name collision the next id is hashed from the previous one, repeating until
                // a name unused by any existing MassiveSynchro is found.
                MassiveSynchro synchro = new MassiveSynchro(id);
                while (matrix.exists(synchro))
                {
                    id = HashUtil.sha1Timestamp(id);
                    synchro = new MassiveSynchro(id);
                }

                synchro.setPlatform(env.getName());
                synchro.setUser(invitationManager.getName());
                // The record starts with status "na" and the current time as its start.
                synchro.setStatus("na");
                synchro.setText(customMessage);
                synchro.setStart(new Date());
                matrix.create(synchro);
        		pcs.lap("create");

                // This first commit makes the MassiveSynchro record durable on its own; if the
                // file check-in or a later step throws, the catch can only abort the second
                // transaction, so the record stays.
                matrix.commit();
        		pcs.lap("commit_1");

                // save FCS file, start a new transaction
                matrix.beginTransactionReadWrite();
                pcs.lap("transaction");
                IFCSRepository repo = new FCSRepository(matrix.getContext());
                // The decoded CSV is checked in against the synchro record under the file name
                // data.csv, the same name the audit log records.
                repo.save(synchro, "C:\\fakepath\\" + "data.csv", reader.getDecoded());
        		pcs.lap("fcs_checkin");

                // commit synchronization entity and its file
                matrix.commit();
        		pcs.lap("commit_2");

                // The audit entry is assembled here but saved only after sync.start() returns, and
                // always with success true.
                AuditLog auditLog = new AuditLog(request, platform, matrix.getContext());
                auditLog.addCasInfo(casAttributes);
                auditLog.setAdminTrigram(invitationManager.getName());
                auditLog.addInput("fileName", "data.csv");
                auditLog.addInput("userCount", Integer.valueOf(users.size()));

                // prepare the user synchronization Data
                SynchroData synchroData = new SynchroData(env.getName());
                synchroData.setText(customMessage);
                synchroData.setManager(invitationManager.getName());
                synchroData.setPlatform(env.getName());

                // Each parsed user is copied field by field into SynchroUserData; the integer
                // remove value becomes its decimal string, e.g. 1 becomes "1".
                for (MassiveSynchroUser massUser : users)
                {
                    logger.debug("Processing user {}", massUser.dump());

                    SynchroUserData user = new SynchroUserData(massUser.getId());
                    user.setRole(massUser.getRole());
                    user.setVisibility(massUser.getVisibility());
                    user.setMail(massUser.isMail());
                    user.setRemove(Integer.toString(massUser.getRemove()));
                    user.setPassport(massUser.isPassport());
                    user.setForce(massUser.isForce());
                    // Both a missing location and the literal string "null" end up as null.
                    user.setLocation((massUser.getLocation() != null && !massUser.getLocation().equals("null"))
                            ? massUser.getLocation() : null);
                    user.setText(customMessage);
                    user.setBusinessExperiencesToAdd(massUser.getBusinessExperienceToAdd());
                    user.addLicensesToAdd(massUser.getLicensesToAdd());
                    user.addLicensesToRemove(massUser.getLicensesToRemove());

                    // casual = check for remaining user's license that is not RAP nor MAP,
                    // otherwise it's not casual
                    // Stop at first non RAP nor MAP license to get the casual value
                    int casual = 0;
                    if (!user.getLicensesToAdd().isEmpty())
                    {
                        for (License lic : user.getLicensesToAdd())
                        {
                            if (!lic.getTrigram().startsWith("RAP-") && !lic.getTrigram().startsWith("MAP-"))
                            {
                                casual = lic.getCasual();
                                break;
                            }
                        }
                    }
                    else
                    {
                        for (License lic : user.getLicensesToRemove())
                        {
                            if (!lic.getTrigram().startsWith("RAP-") && !lic.getTrigram().startsWith("MAP-"))
                            {
                                casual = lic.getCasual();
                                break;
                            }
                        }
                    }
                    logger.debug("User {} is casual {}", massUser.getId(), casual);
                    user.setCasual(casual);

                    synchroData.addUser(user);
                }
        		pcs.lap("users");

                Matrix mymatrix = matrix;
                // The synchro record is handed over with the user data, tying the run to the id
                // returned to the caller.
                SynchroMassive sync = new SynchroMassive(mymatrix, synchroData, synchro);
        		pcs.lap("synchro ready");
                sync.start();
                auditLog.saveLog(AuditEventType.INVITE_USER_MASSIVE, true);
        		pcs.lap("auditlog");

                MassiveSynchroIdDto idDto = new MassiveSynchroIdDto();
                // Status 1 here means users were scheduled although parsing did not report ok.
                if (!parsingResult.isOk())
                    idDto.setStatus(1);
                // The returned id is the name of the created MassiveSynchro, the value a client
                // can pass as massiveSynchroId to the GET endpoint.
                idDto.setMassiveSynchroId(synchro.getName());
                idDto.setMessage(catalog.getMessage("massive.status.inprogress.caa"));
                return Response.ok(idDto).build();
            }
            catch (SecurityError e)
            {
                logger.error("Exception in POST /api/v1/massive/synchro", e);
                return APIUtil.forbiddenSingleError(APIUtil.getErrorCSRF(e), "Access forbidden", null);
            }
            catch (Exception e)
            {
                logger.error("Exception in POST /api/v1/massive/synchro", e);
                // abortIfActive copes with failures at any stage: before the first transaction,
                // inside either one, or after the second commit.
                matrix.abortIfActive();
                return APIUtil.internalServerErrorSingleError(e.getMessage());
            }
        }
        finally
        {
            // Runs on every path, including the early error returns and both catches, so the admin
            // context is always shut down.
            matrix.getContext().shutdown();
        }
    }

    /**
     * REST to get the details of a massive synchronization
     *
     * @param request the servlet inquiry
     * @param massiveSynchroId the massive synchronization id
     * @param offset the start of the block requested (default 0)
     * @param limit the size of the block requested (default -1 is all users)
     * @param query a search string to filter out users
     * @return HTTP reply with the massive synchronization details
     */
    @GET
    @Produces({ "application/ds-json", "application/json" })
    public Response getMassivesynchro(@Context HttpServletRequest request,
            @DefaultValue("") @QueryParam(value = "massiveSynchroId") String massiveSynchroId,
            @DefaultValue("0") @QueryParam(value = "offset") int offset,
            @DefaultValue("-1") @QueryParam(value = "limit") int limit,
            @DefaultValue("") @QueryParam(value = "query") String query)
    {
        // Unlike POST, this uses the caller's own authenticated context, and try-with-resources
        // closes it on every exit.
        try (matrix.db.Context ctx = getAuthenticatedContext(request, false))
        {
            Matrix matrix = new Matrix(ctx);
            logger.info(RestUtil.dump(request, matrix));

            // format dates in language requested by the request
            DateFormatter df = new DateFormatter(request.getLocale(), RestUtil.getUTCOffset(request));

            // The filter is read from the raw query parameter and sanitized before being passed on
            // as the search string.
            String queryWild = StringUtil.sanitizeQuery(request.getParameter("query"));
            // The reply is marked non-cacheable, so a client polling the same id gets fresh
            // details on each call.
            return Response
                    .ok(MassiveSynchroServices.getMassiveSynchroDetail(matrix, massiveSynchroId, request.getLocale(), df,
                            offset, limit, queryWild, true))
                    .cacheControl(RestUtil.noCache()).build();
        }
        catch (RestException e1)
        {
            logger.error("Exception in GET /api/v1/massive/synchro/", e1);
            // RestException carries its own category: BadRequest maps to 400, Forbidden to 403,
            // and any other category to 500.
            if (e1.getErrorRest().equals(RestException.errorRest.BadRequest))
                return APIUtil.badRequestSingleError(e1.getMessage());
            if (e1.getErrorRest().equals(RestException.errorRest.Forbidden))
                return APIUtil.forbiddenSingleError(e1.getMessage());
            return APIUtil.internalServerErrorSingleError(e1.getMessage());
        }
        catch (Exception e)
        {
            logger.error("Exception in GET /api/v1/massive/synchro/", e);
            // Any other failure, including one while authenticating the context, answers 500 with
            // the exception message.
            return APIUtil.internalServerErrorSingleError(e.getMessage());
        }
    }

}
