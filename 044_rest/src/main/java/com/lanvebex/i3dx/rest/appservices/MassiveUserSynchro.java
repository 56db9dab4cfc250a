/*
 * Exposes a REST resource that adds users to, or removes them from, a computing environment,
 * either one user from query parameters or many from a text file on the server, and reports the
 * synchronization state of one environment. synchroniseUsers authenticates and turns each request
 * or file line into a Parameters object. Each valid one goes to synchroniseUser, and statusToInt
 * maps its STATUS result to an integer for the reply. synchroniseUser works inside the caller's
 * database context: it updates MyApps memberships and licenses, records a Synchro object and
 * commits, then starts a SynchroManager in a new transaction with a callback. The status endpoint
 * reads the environment's member relationships and its Grant and NativeLicenses Synchro records
 * and prints one line per user.
 */
package com.lanvebex.i3dx.rest.appservices;

import com.lanvebex.i3dx.appsmodel.AppsLicenses;
import com.lanvebex.i3dx.appsmodel.AppsMngtUser;
import com.lanvebex.i3dx.appsmodel.ComputingEnvironment2;
import com.lanvebex.i3dx.appsmodel.MemberRelationship;
import com.lanvebex.i3dx.appsmodel.Synchro;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.Profiler;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.AppsMngtUserServices;
import com.lanvebex.i3dx.appsservices.DSPassportServicesSOAP;
import com.lanvebex.i3dx.appsservices.synchro.ServiceFlags;
import com.lanvebex.i3dx.appsservices.synchro.SynchroManager;
import com.lanvebex.i3dx.appsservices.synchro.callback.MassiveSynchroCallback;
import com.lanvebex.i3dx.appsservices.synchro.callback.SynchroCallback;
import com.lanvebex.platform.restServices.RestService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Served under /usersynchro: the root GET runs synchronizations and /usersynchro/status reports
 * them. Both endpoints get their database context from authenticate, inherited from RestService,
 * and answer 401 with no body when no context results.
 */
@Path("/usersynchro")
public class MassiveUserSynchro extends RestService {  
  
  /**
   * Holds the values of one request, filled from a file line or from query parameters and then
   * read by synchroniseUser. Fields start as null or false, so a setter that is never called shows
   * up as null in isValid and toString.
   */
  private class Parameters {
    private String user = null;
    private String envid = null;
    private String licenses = null;
    /**
     * Environment named by wuenvid, on which the WU licenses are granted. This is not the
     * environment linked to envid, which synchroniseUser looks up by itself.
     */
    private String envidWU = null;
    private String licensesWU = null;
    private boolean admin = false;
    private boolean mail = false;
    /**
     * When true, an existing user is synchronized as an update even if role and products already
     * match the request.
     */
    private boolean forceSynchro = false;
    /**
     * Selects the removal branch of synchroniseUser and lets isValid accept a request without
     * licenses.
     */
    private boolean remove = false;
    /**
     * Service selection set from the numeric services parameter. synchroniseUser may strip RTC
     * from it before filling the Synchro.
     */
    private ServiceFlags flags = new ServiceFlags();
    
    public Parameters() { }

    public String getUser() {
      return user;
    }

    public void setUser(String user) {
      this.user = user;
    }

    public String getEnvid() {
      return envid;
    }

    public void setEnvid(String envid) {
      this.envid = envid;
    }

    public String getLicenses() {
      return licenses;
    }

    public void setLicenses(String licenses) {
      this.licenses = licenses;
    }

    public String getEnvidWU() {
      return envidWU;
    }

    public void setEnvidWU(String envidWU) {
      this.envidWU = envidWU;
    }

    public String getLicensesWU() {
      return licensesWU;
    }

    public void setLicensesWU(String licensesWU) {
      this.licensesWU = licensesWU;
    }

    public boolean isAdmin() {
      return admin;
    }

    public void setAdmin(boolean admin) {
      this.admin = admin;
    }
    
    public boolean isMail() {
      return mail;
    }
    
    public void setMail(boolean mail) {
      this.mail = mail;
    }
    
    public boolean isForceSynchro() {
      return forceSynchro;
    }
    
    public void setForceSynchro(boolean forceSynchro) {
      this.forceSynchro = forceSynchro;
    }
    
    public boolean isRemove() {
      return remove;
    }
    
    public void setRemove(boolean remove) {
      this.remove =remove;
    }
    
    public ServiceFlags getFlags() {
      return flags;
    }
    
    /**
     * A removal needs only a user and an environment; any other request also needs a non-empty
     * licenses string. For example, the file line 'env1:alice' without '!' leaves licenses null,
     * so it fails and alice is reported as -7.
     */
    public boolean isValid() {
      if (remove) {
        return user != null && !user.isEmpty() && // user not null and not empty
               envid != null && !envid.isEmpty(); // envid not null and not empty
      } else {
        return user != null && !user.isEmpty() && // user not null and not empty
               envid != null && !envid.isEmpty() && // envid not null and not empty
               licenses != null && !licenses.isEmpty(); // licenses not null and not empty
      }
                                
    }
    
    /**
     * Used in the debug log of each parsed request.
     */
    @Override
    public String toString() {
      return "Parameters{" + "user=" + user + ", envid=" + envid + ", licenses=" + licenses + ", envidWU=" + envidWU + ", licensesWU=" + licensesWU + ", admin=" + admin + ", mail=" + mail +
              ", forceSynchro=" + forceSynchro + ", flags=" + flags + ", remove=" + remove + '}';
    }
    
  }

  /**
   * Group 1 is the environment, 2 the user, 3 the role, 4 the licenses, 5 and 6 the WU environment
   * and WU licenses, 7 the mail marker; each optional tail needs all of its fields.
   * 'env1:alice:admin:A,B:wu1:C' fills groups 1 to 6. 'env1:alice:admin:A,B:mail' skips 5 and 6
   * and fills 7, because one field after the licenses cannot satisfy the WU pair. The leading '!'
   * is matched but not captured, so removal is read from the raw line.
   */
  private static final Pattern linePattern = Pattern.compile(
    // FORMAT of line: "[!]envid:user[:role:licenses[:wuenvid:wulicenses][:mail]]", a leading '!' means removal
    "^!?([^:]+):([^:]+)(?::([^:]+):([^:]+)(?::([^:]+):([^:]+))?(?::((?:M|m)ail))?)?$"
  );

  /**
   * Returned values for each user of bulk synchro.
   */
  private enum STATUS {
    /**
     * Returned when nothing needs to change: for a removal, the user is not granted; for an
     * addition, the user already has the requested role and products.
     */
    OK_NOTHING_TO_DO,
    /**
     * Returned after the final commit succeeds. The removal of an inactive user also gets this
     * value, even though no SynchroManager runs for it.
     */
    OK_SYNCHRO_STARTED,
    /**
     * Covers a failed MyApps update, a failed Synchro create or delete, a failed commit or manager
     * start, and an empty environment id on removal.
     */
    ERROR_MYAPPS,
    ERROR_CE_DOES_NOT_EXIST,
    ERROR_DENIED,
    ERROR_DSP_EMPTY,
    ERROR_SYNCHRO_PENDING,
    ERROR_EXCEPTION,
    ERROR_INVALID_PARAMETERS;
  }

  // Convert STATUS enum to int for users.
  private static int statusToInt(STATUS status) {
    switch(status) {
      case OK_NOTHING_TO_DO: return 1;
      case OK_SYNCHRO_STARTED: return 0;
      case ERROR_MYAPPS: return -1;
      case ERROR_CE_DOES_NOT_EXIST: return -2; 
      case ERROR_DENIED: return -3;
      case ERROR_DSP_EMPTY: return -4;
      case ERROR_SYNCHRO_PENDING: return -5;
      case ERROR_EXCEPTION: return -6;
      case ERROR_INVALID_PARAMETERS: return -7;      
      default: return -8;
    }
    
  }

  /**
   * If filePath is set, the server reads that file and handles each line as one request; otherwise
   * the query parameters form a single request. In file mode, forcesynchro, services, tries and
   * delay apply to every line, while userid, licenses, role, envid, the WU values, mail and remove
   * come from the lines instead.
   */
  @GET
  @Produces(MediaType.TEXT_PLAIN)
  public Response synchroniseUsers(@Context HttpServletRequest req,
                        @DefaultValue("") @QueryParam("filePath") String filePath,
                        // Querypath parameters
                        @DefaultValue("") @QueryParam("userid") String userId,
                        @DefaultValue("") @QueryParam("licenses") String licenses,
                        @DefaultValue("") @QueryParam("role") String role, // "admin" = admin, anything else = member
                        @DefaultValue("") @QueryParam("envid") String envId,
                        @DefaultValue("") @QueryParam("wuenvid") String wuEnvId,
                        @DefaultValue("") @QueryParam("wulicenses") String wuLicenses,
                        @DefaultValue("false") @QueryParam("remove") String removeParam,
                        @DefaultValue("false") @QueryParam("forcesynchro") String forceSynchroParam,
                        @DefaultValue("false") @QueryParam("mail") String mailParam,
                        @DefaultValue("31") @QueryParam("services") String servicesParam,
                        @DefaultValue("3") @QueryParam("tries") String triesParam,
                        @DefaultValue("10000") @QueryParam("delay") String delayParam)
                        throws MatrixException, IOException {

    Logger LOGGER = LoggerFactory.getLogger(MassiveUserSynchro.class);
    matrix.db.Context ctx = null;

    // A failed authentication is only logged; the null context then leads to the 401 reply at the
    // end.
    try {
      ctx = authenticate(req);
    } catch (Exception e) {
      LOGGER.error("Authentication Error", e);
    }
    if (ctx != null) {
      // forcesynchro accepts 'true' in any case, or '1'; any other value means false.
      boolean forceSynchro = forceSynchroParam.equalsIgnoreCase("true") || forceSynchroParam.equals("1");
      int services = 31;
      int tries = 3;
      int delay = 10000;
      
      // The three numbers are parsed in order inside one try, so a bad value keeps its own default
      // and the defaults of all later ones. With tries='x', tries stays 3 and delay stays 10000
      // even if a valid delay was given, while services keeps its parsed value.
      try {
        services = Integer.parseInt(servicesParam);
        tries = Integer.parseInt(triesParam);
        delay = Integer.parseInt(delayParam);
      }
      catch(NumberFormatException e) {
        LOGGER.warn("NumberFormatException while parsing int", e);
      }
      
      // File mode: the reply lists one 'user,status;' pair per distinct user named in a matching
      // line.
      if(!filePath.isEmpty()) {
        // Keyed by user, so a user on several lines keeps only the status of its last line.
        // Because this is a HashMap, the reply does not follow file order.
        Map<String, Integer> response = new HashMap<>();
        BufferedReader reader = null;
        
        try {
          reader = new BufferedReader(new FileReader(filePath));
          String line = null;
          // Counts only non-comment lines, because the '#' branch continues before the increment.
          // Logged numbers are therefore positions among non-comment lines.
          int lineNb = 1;
          
          // Read line per line
          while((line = reader.readLine()) != null) {
            // Ignore commented lines using a '#'
            if (line.startsWith("#")) {
              continue;
            }
            
            Matcher matcher = linePattern.matcher(line);
            // The pattern is anchored with ^ and $, so find matches only a whole line. A line that
            // does not match is only logged and gets no entry in the reply.
            if(matcher.find()) {
              Parameters parameters = new Parameters();
              parameters.setUser(matcher.group(2));
              parameters.setEnvid(matcher.group(1));
              parameters.setLicenses(matcher.group(4));
              // As with the query role, only 'admin' in any case gives admin; any other role means
              // member.
              parameters.setAdmin("admin".equalsIgnoreCase(matcher.group(3)));
              parameters.setEnvidWU(matcher.group(5));
              parameters.setLicensesWU(matcher.group(6));
              // For example, '!env1:bob' sets remove, and isValid then accepts it without
              // licenses.
              parameters.setRemove((line.startsWith("!")));
              String mail = matcher.group(7);
              parameters.setMail(false);

              // Group 7 can capture only 'mail' or 'Mail', so when it is present this check yields
              // true.
              if (mail != null) {
                parameters.setMail(mail.equalsIgnoreCase("mail"));
              }
              
              parameters.setForceSynchro(forceSynchro);
              // Every line receives the same services value from the query.
              parameters.getFlags().setFlag(services);
              
              LOGGER.debug("Line #{}: {}", lineNb, parameters.toString());

              // Check parameters
              if ( parameters.isValid() ) {
                // Synchro if parameters are valid
                STATUS status = synchroniseUser(ctx, parameters, tries, delay);
                response.put(parameters.getUser(), statusToInt(status));
              } else {
                STATUS status = STATUS.ERROR_INVALID_PARAMETERS;
                response.put(parameters.getUser(), statusToInt(status));
              }
            } else {
              LOGGER.warn("Line {} is not valid: '{}'", lineNb, line);
            }
            
            ++lineNb;
          } // end while readLine()
          
          // Builds, for example, 'alice,0;bob,-7;', with a trailing semicolon and no newline.
          StringBuilder result = new StringBuilder();
          for(Map.Entry<String,Integer> entry : response.entrySet()) {
            String user = entry.getKey();
            Integer status = entry.getValue();
            
            result.append(user).append(",").append(status).append(";");
          }
          
          return Response.ok(result.toString()).build();
          
        } catch(Exception e) {
          LOGGER.error("Exception in MassiveSynchro", e);
          return Response.serverError().entity(e.toString()).build();
        } finally {
          if(reader != null)
            reader.close();
        }
      } else { // query path parameters
        // Query mode: exactly one request, built from the individual query parameters.
        Parameters parameters = new Parameters();
        parameters.setUser(userId);
        parameters.setEnvid(envId);
        parameters.setLicenses(licenses);
        parameters.setAdmin(role.equalsIgnoreCase("admin"));
        parameters.setEnvidWU(wuEnvId);
        parameters.setLicensesWU(wuLicenses);
        // mail accepts 'true' or '1', whereas remove below accepts only 'true', in any case.
        parameters.setMail(mailParam.equalsIgnoreCase("true") || mailParam.equals("1"));
        parameters.setForceSynchro(forceSynchro);
        parameters.getFlags().setFlag(services);
        parameters.setRemove(removeParam.equalsIgnoreCase("true"));

       
        LOGGER.debug("Synchro: {}", parameters.toString());
        
        if ( parameters.isValid() ) {
          // Synchro if parameters are valid
          STATUS status = synchroniseUser(ctx, parameters, tries, delay);
          // A valid request replies 'userId,status'. The invalid reply below separates with a
          // space instead of the comma, and both are sent with HTTP 200.
          return Response.ok(userId + "," + statusToInt(status)).build();
        } else {
          LOGGER.warn("Invalid parameters for user synchronization");
          STATUS status = STATUS.ERROR_INVALID_PARAMETERS;

          return Response.ok(userId + " " + statusToInt(status)).build();
        }
      }
    } else {
      LOGGER.error("Unable to get context");
      return Response.status(401).build();
    }
  }
  
  /**
   * Applies one request within ctx and returns its STATUS. Each path that changes data commits
   * before it returns OK, and the finally block aborts any transaction still open, so error
   * returns roll back uncommitted work. A removal changes MyApps membership and licenses directly;
   * for an active user it also records an Ungrant Synchro and calls SynchroManager.removePlatform.
   * An addition uses DSPassport data and the current state to decide whether anything changed,
   * then records a Grant or NativeLicenses Synchro and runs userCreation or userUpdate.
   */
  private STATUS synchroniseUser(matrix.db.Context ctx, Parameters parameters, int tries, int delay) throws MatrixException {
    Logger LOGGER = LoggerFactory.getLogger(MassiveUserSynchro.class);
    
    try {
      // A transaction opened by the caller is reused; otherwise one is started here.
      if(!ctx.isTransactionActive())
        ctx.start(true);
      
      // Current user, used for checking rights
      AppsMngtUser mine = new AppsMngtUser(ctx.getUser());
      
      // REMOVE USER FROM A PLATFORM
      if (parameters.isRemove()) {
        // License to remove is always IFW
        String licName = "IFW";
        
        // Fetch CE
        if ((parameters.getEnvid() == null) || (parameters.getEnvid().isEmpty())) {
          return STATUS.ERROR_MYAPPS;
        }
          
        ComputingEnvironment2 envComputingEnv = ComputingEnvironment2.fetchOne(ctx, parameters.getEnvid());
        ComputingEnvironment2 envComputingEnvWU = null;
        // The environment linked to envid, if there is one, is cleaned up along with it. It is
        // built from its name rather than fetched, unlike in the add branch.
        if ((envComputingEnv.getLinkedEnvironment() != null) && (!envComputingEnv.getLinkedEnvironment().isEmpty()))
          envComputingEnvWU =new ComputingEnvironment2( envComputingEnv.getLinkedEnvironment());
        
        // Fetch user 
        AppsMngtUser user = null;
        // Check if name parameter is the platform login
        if (AppsMngtUser.exists(ctx, parameters.getUser()))
          user = AppsMngtUser.fetchOne(ctx, parameters.getUser());
        else
        {
          // Search if name parameter is an email
          user = AppsMngtUser.fetchByEmail(ctx, parameters.getUser());
          if(user == null)
            return STATUS.ERROR_INVALID_PARAMETERS;
        }

        // Only admin can remove from a platform
        if(!AppsMngtUserServices.isAdmin(ctx, envComputingEnv, mine)) {
          LOGGER.warn("/user/removeplatform denied: user {} is not admin on env {}", mine, envComputingEnv);
          return STATUS.ERROR_DENIED;
        }
 
        // Nothing to do if the user is not granted on this environment
        if (!AppsMngtUserServices.isGranted(ctx, envComputingEnv, user)) {
          LOGGER.warn("User {} is not granted on env {}, cannot ungrant",
                  user, envComputingEnv
          );
          return STATUS.OK_NOTHING_TO_DO;
        }
        
        // Only an active user gets a Synchro object and a SynchroManager run. An inactive user
        // only has the MyApps data changed, in the else branch.
        if (user.isActive()) {
          LOGGER.debug("User {} is active. Synchronize services first.", user);

          // Check if an (ungrant) synchro already exists
          Synchro synchro = Synchro.fetch(ctx, user.getName(), envComputingEnv.getName(), Synchro.Type.Ungrant);
          // An earlier Ungrant Synchro for this user and environment stops the request while it is
          // PENDING. A KO one is deleted so that a new one can be created, and any other state is
          // left as it is.
          if (synchro != null) {
            switch (synchro.check(ctx)) {
              case KO:
                // Delete the synchro
                if (!synchro.delete(ctx)) {
                  LOGGER.error("Failed deleting synchro object {}", synchro);
                  return STATUS.ERROR_MYAPPS;
                }
                break;
              case PENDING:
                return STATUS.ERROR_SYNCHRO_PENDING;
              default:
                break;
            }
          }
          
          LOGGER.debug("REMOVE PLATFORM {} on {}: synchronize MyApps before services",
                  user, envComputingEnv);

          // Remove if only access to RP is IFW either time licence is removed or isDenied = true
          Set<String> userProducts = AppsMngtUser.getProducts(ctx, user.getName(), envComputingEnv.getName());
          // Owning IFW decides the path. If the license is released, the membership is removed; if
          // the release fails, the user stays with role DENIED. A user without IFW has the
          // membership removed directly.
          if (userProducts.contains(licName)) {
            LOGGER.debug("User {} owns {} on env {}", user, licName, envComputingEnv);

            // Impossible to remove if license is locked 
            // Assume license name is the same within the ir and ce
            if (AppsLicenses.releaseLicense(ctx, user, envComputingEnv, licName)) {
                LOGGER.debug("License {} has bee removed successfully", licName);

                // Here the remove platform is really requested
                if (!AppsMngtUserServices.removeUserMembership(ctx, envComputingEnv, user))
                  return STATUS.ERROR_MYAPPS;
                LOGGER.debug("User {} successfully removed from env {}", user, envComputingEnv);

                // Remove from the WU env if no license is left there, else set role as MEMBER
                if (envComputingEnvWU != null) {
                  userProducts = AppsMngtUser.getProducts(ctx, user.getName(), envComputingEnvWU.getName());
                  if (userProducts.isEmpty()) {
                    // remove user from Computing Environment
                    if (!AppsMngtUserServices.removeUserMembership(ctx, envComputingEnvWU, user))
                      return STATUS.ERROR_MYAPPS;
                    LOGGER.debug("User {} successfully removed from env {}", user, envComputingEnvWU);
                  }
                  else {
                    if (!AppsMngtUserServices.setUserMembership(ctx, envComputingEnvWU, user, MemberRelationship.Role.MEMBRE)) {
                        LOGGER.error("Unable to set role of {} to MEMBER on env {}", user, envComputingEnvWU);
                        return STATUS.ERROR_MYAPPS;
                    }
                    LOGGER.debug("User {} still owns licenses on env {}, set role as MEMBER", user, envComputingEnvWU);
                  }
                }
            } else {
                LOGGER.debug("Impossible to remove {}: license is either locked, or there was a problem", licName);

                // When the license cannot be released, the user keeps a membership on envid, but
                // with role DENIED.
                if (!AppsMngtUserServices.setUserMembership(ctx, envComputingEnv, user, MemberRelationship.Role.DENIED)) {
                    return STATUS.ERROR_MYAPPS;
                }
                LOGGER.debug("User {} successfully set as DENIED on env {}", user, envComputingEnv);

                // Refused TOS and DP
                MemberRelationship relation =
                        MemberRelationship.fetchOne(ctx, envComputingEnv, user, MemberRelationship.Load.LOAD_BOTH);
                relation.setDpAccepted(false);
                relation.setTosAccepted(false);
                if (!relation.update(ctx)) {
                    LOGGER.error("Impossible to update relationship: {}", relation.dump());
                    return STATUS.ERROR_MYAPPS;
                }

                // The WU environment is handled the same way on every path: the membership is
                // removed if no product is left there, otherwise the role is set to MEMBRE.
                if (envComputingEnvWU != null) {
                  userProducts = AppsMngtUser.getProducts(ctx, user.getName(), envComputingEnvWU.getName());
                  if (userProducts.isEmpty()) {
                    // remove user from Computing Environment
                    if (!AppsMngtUserServices.removeUserMembership(ctx, envComputingEnvWU, user))
                      return STATUS.ERROR_MYAPPS;
                    LOGGER.debug("User {} successfully removed from env {}", user, envComputingEnvWU);
                  }
                  else {
                    if (!AppsMngtUserServices.setUserMembership(ctx, envComputingEnvWU, user, MemberRelationship.Role.MEMBRE)) {
                        LOGGER.error("Unable to set role of {} to MEMBER on env {}", user, envComputingEnvWU);
                        return STATUS.ERROR_MYAPPS;
                    }
                    LOGGER.debug("User {} still owns licenses on env {}, set role as MEMBER", user, envComputingEnvWU);
                  }
                }
            }
          } else {
            LOGGER.debug("User {} DO NOT own {} on env {} (why is he still granted ?)",
                    user, licName, envComputingEnv);

            // Remove user from Computing Environment
            if (!AppsMngtUserServices.removeUserMembership(ctx, envComputingEnv, user))
              return STATUS.ERROR_MYAPPS;
            LOGGER.debug("User {} successfully removed from env {}", user, envComputingEnv);

            // Remove from the WU env if no license is left there, else set role as MEMBER
            if (envComputingEnvWU != null) {
              userProducts = AppsMngtUser.getProducts(ctx, user.getName(), envComputingEnvWU.getName());
              if (userProducts.isEmpty()) {
                // remove user from Computing Environment
                if (!AppsMngtUserServices.removeUserMembership(ctx, envComputingEnvWU, user))
                  return STATUS.ERROR_MYAPPS;
                LOGGER.debug("User {} successfully removed from env {}", user, envComputingEnvWU);
              }
              else {
                if (!AppsMngtUserServices.setUserMembership(ctx, envComputingEnvWU, user, MemberRelationship.Role.MEMBRE)) {
                    LOGGER.error("Unable to set role of {} to MEMBER on env {}", user, envComputingEnvWU);
                    return STATUS.ERROR_MYAPPS;
                }
                LOGGER.debug("User {} still owns licenses on env {}, set role as MEMBER", user, envComputingEnvWU);
              }
            }
          }

          LOGGER.debug("MyApps is OK, synchronize services");

          // check if we must set RTC status to ignored
          boolean supportsRTC = !EnvPropertyUtil.isRTCURLIgnored(ctx);
          if (!supportsRTC) {
            parameters.flags.removeRTC();
          }

          // Create Synchro
          synchro = new Synchro(UUID.randomUUID().toString());
          synchro.setUser(user.getName());
          synchro.setEnv(envComputingEnv.getName());
          synchro.setType(Synchro.Type.Ungrant);
          synchro.setMyapps("ok");
          synchro.setEnovia("pending");

          synchro.setSwym("pending");

          if (supportsRTC) {
            synchro.setRtc("pending");
          }

          // IFWE is only synchronized when the user is granted on no other platform
          Map<String, ComputingEnvironment2> licencedEnvironments = AppsMngtUserServices.fetchGrantedPlatformEnvironments(ctx, user);
          boolean noLicencedEnvironment = licencedEnvironments.isEmpty();
          if (noLicencedEnvironment) {
            synchro.setIfwe("pending");
          }

          if (!synchro.create(ctx)) {
            LOGGER.error("Failed to create synchro object {}", synchro.dump());
            return STATUS.ERROR_MYAPPS;
          }

          LOGGER.debug("Synchro object created: {}", synchro.dump());

          SynchroCallback callback = new SynchroCallback(synchro.getName());
          
          // Committing before the manager starts persists the Synchro and the membership changes.
          // If the commit fails, ERROR_MYAPPS is returned and nothing is started.
          if(!ctx.commitWithCheck()) {
            LOGGER.error("Impossible to commit transaction before starting synchronization {}",
                    synchro);
            
            return STATUS.ERROR_MYAPPS;
          }

          // Reopened if the commit left no transaction active. The commit after both branches ends
          // it.
          if(!ctx.isTransactionActive())
            ctx.start(false);

          // Products are read after the release and membership steps, so they show the state those
          // steps left.
          Set<String> myapps_products = AppsMngtUser.getProducts(ctx, user.getName(), envComputingEnv.getName());

          // Start remove platform
          ServiceFlags theFlags = new ServiceFlags();
          theFlags.addAll();
          if (!noLicencedEnvironment) {
            theFlags.removeIFWE();
          }
          if (!supportsRTC) {
            theFlags.removeRTC();
          }
          SynchroManager scm = new SynchroManager(ctx, user, envComputingEnv, theFlags,false, callback);
          // If removePlatform returns false, the result is ERROR_MYAPPS, while the Synchro
          // committed above stays in place.
          if (!scm.removePlatform(myapps_products)) {
            LOGGER.error("Failed to start synchro for object {}", synchro.dump());
            return STATUS.ERROR_MYAPPS;
          }

        } else {
          // For an inactive user, the same MyApps removal steps run without any Synchro or
          // SynchroManager. Its DENIED path does not reset DP and TOS acceptance.
          LOGGER.debug("User {} is pending, update MyApps only", user);

          // Remove if only access to RP is IFW either time licence is removed or isDenied = true
          Set<String> userProducts = AppsMngtUser.getProducts(ctx, user.getName(), envComputingEnv.getName());
          if (userProducts.contains(licName)) {
            LOGGER.debug("User {} owns {} on env {}", user, licName, envComputingEnv);

            // Impossible to remove if license is locked 
            // Assume license name is the same within the ir and ce
            if (AppsLicenses.releaseLicense(ctx, user, envComputingEnv, licName)) {
                LOGGER.debug("License {} has bee removed successfully", licName);

                // Here the remove platform is really requested
                if (!AppsMngtUserServices.removeUserMembership(ctx, envComputingEnv, user))
                  return STATUS.ERROR_MYAPPS;
                LOGGER.debug("User {} successfully removed from env {}", user, envComputingEnv);

                // Remove from the WU env if no license is left there, else set role as MEMBER
                if (envComputingEnvWU != null) {
                  userProducts = AppsMngtUser.getProducts(ctx, user.getName(), envComputingEnvWU.getName());
                  if (userProducts.isEmpty()) {
                    // remove user from Computing Environment
                    if (!AppsMngtUserServices.removeUserMembership(ctx, envComputingEnvWU, user))
                      return STATUS.ERROR_MYAPPS;
                    LOGGER.debug("User {} successfully removed from env {}", user, envComputingEnvWU);
                  }
                  else {
                    if (!AppsMngtUserServices.setUserMembership(ctx, envComputingEnvWU, user, MemberRelationship.Role.MEMBRE)) {
                        LOGGER.error("Unable to set role of {} to MEMBER on env {}", user, envComputingEnvWU);
                        return STATUS.ERROR_MYAPPS;
                    }
                    LOGGER.debug("User {} still owns licenses on env {}, set role as MEMBER", user, envComputingEnvWU);
                  }
                }
            } else {
                LOGGER.debug("Impossible to remove {}: license is either locked, or there was a problem", licName);

                if (!AppsMngtUserServices.setUserMembership(ctx, envComputingEnv, user, MemberRelationship.Role.DENIED)) {
                    return STATUS.ERROR_MYAPPS;
                }
                LOGGER.debug("User {} successfully set as DENIED on env {}", user, envComputingEnv);

                if (envComputingEnvWU != null) {
                  userProducts = AppsMngtUser.getProducts(ctx, user.getName(), envComputingEnvWU.getName());
                  if (userProducts.isEmpty()) {
                    // remove user from Computing Environment
                    if (!AppsMngtUserServices.removeUserMembership(ctx, envComputingEnvWU, user))
                      return STATUS.ERROR_MYAPPS;
                    LOGGER.debug("User {} successfully removed from env {}", user, envComputingEnvWU);
                  }
                  else {
                    if (!AppsMngtUserServices.setUserMembership(ctx, envComputingEnvWU, user, MemberRelationship.Role.MEMBRE)) {
                        LOGGER.error("Unable to set role of {} to MEMBER on env {}", user, envComputingEnvWU);
                        return STATUS.ERROR_MYAPPS;
                    }
                    LOGGER.debug("User {} still owns licenses on env {}, set role as MEMBER", user, envComputingEnvWU);
                  }
                }
            }
          } else {
            LOGGER.debug("User {} DO NOT own {} on env {} (why is he still granted ?)",
                    user, licName, envComputingEnv);

            // Remove user from Computing Environment
            if (!AppsMngtUserServices.removeUserMembership(ctx, envComputingEnv, user))
              return STATUS.ERROR_MYAPPS;
            LOGGER.debug("User {} successfully removed from env {}", user, envComputingEnv);

            // Remove from the WU env if no license is left there, else set role as MEMBER
            if (envComputingEnvWU != null) {
              userProducts = AppsMngtUser.getProducts(ctx, user.getName(), envComputingEnvWU.getName());
              if (userProducts.isEmpty()) {
                // remove user from Computing Environment
                if (!AppsMngtUserServices.removeUserMembership(ctx, envComputingEnvWU, user))
                  return STATUS.ERROR_MYAPPS;
                LOGGER.debug("User {} successfully removed from env {}", user, envComputingEnvWU);
              }
              else {
                if (!AppsMngtUserServices.setUserMembership(ctx, envComputingEnvWU, user, MemberRelationship.Role.MEMBRE)) {
                    LOGGER.error("Unable to set role of {} to MEMBER on env {}", user, envComputingEnvWU);
                    return STATUS.ERROR_MYAPPS;
                }
                LOGGER.debug("User {} still owns licenses on env {}, set role as MEMBER", user, envComputingEnvWU);
              }
            }
          }   
        }
            
        // Both removal branches end with this commit. In the active branch, it commits the work
        // done in the transaction reopened after the first commit.
        if(!ctx.commitWithCheck()) {
          LOGGER.error("Impossible to commit transaction for removal of user {}", parameters.getUser());
          return STATUS.ERROR_MYAPPS;
        }

        return STATUS.OK_SYNCHRO_STARTED;        
      } else { // ADD USER TO A PLATFORM
        // Checked before any fetch, so a missing environment gets its own code, -2, after the
        // transaction is aborted.
        if(!ComputingEnvironment2.exists(ctx, parameters.getEnvid())) {
          LOGGER.error("Computing environment {} does not exist. Impossible to create user {}.",
                  parameters.getEnvid(), parameters.getUser());
          
          ctx.abort();
          
          return STATUS.ERROR_CE_DOES_NOT_EXIST;
        }

        ComputingEnvironment2 env = ComputingEnvironment2.fetchOne(ctx, parameters.getEnvid());
        ComputingEnvironment2 envWU = null;
        // envWU, the environment linked to envid, is passed only to the callback. licenceEnvWU
        // comes from the request's wuenvid and is where the WU licenses are granted.
        if ((env.getLinkedEnvironment() != null) && (!env.getLinkedEnvironment().isEmpty()))
            envWU = ComputingEnvironment2.fetchOne(ctx, env.getLinkedEnvironment());

        ComputingEnvironment2 licenceEnvWU = null;
        if ((parameters.getEnvidWU() != null) && (!parameters.getEnvidWU().isEmpty()))
            licenceEnvWU = new ComputingEnvironment2(parameters.getEnvidWU());

        // split the given licences then add ifw licence
        Set<String> licenses = Util.csvToSet(parameters.getLicenses());
        // IFW is always part of the requested set, so the product comparison below expects IFW on
        // the environment too.
        licenses.add("IFW");

        Set<String> theLicencesWU = Util.csvToSet(parameters.getLicensesWU());

        // Only admin can add a user to a platform and enable to the admin role
        if(AppsMngtUserServices.isAdmin(ctx, env, mine)) {
          boolean hasChanged = false;
          boolean isCreation = false;

          // Get infos from DSPassport
          DSPassportServicesSOAP dsd = new DSPassportServicesSOAP(ctx);
          Map<String, String> infos = new HashMap<>();
          // Keys are stored by k.name(). First and last name are then looked up under three
          // spellings each, and email under one.
          dsd.getUserDetails(parameters.getUser()).forEach((k, v) -> infos.put(k.name(), v));
          LOGGER.debug("Retrieved infos for {} from DSPassport: {}", parameters.getUser(), Util.dump(infos));
          String firstname = infos.get("firstname");
          if(firstname == null) {
            firstname = infos.get("firstName");

            if(firstname == null) {
              firstname = infos.get("FirstName");
            }
          }

          
          String lastname = infos.get("lastname");
          if(lastname == null) {
            lastname = infos.get("lastName");

            if(lastname == null)
              lastname = infos.get("LastName");
          }
          String email = infos.get("email");
          
          // Test if dsd is OK
          if((firstname == null) || (lastname == null) || (email == null)
                  || (firstname.isEmpty()) || (lastname.isEmpty()) || (email.isEmpty())) {
            LOGGER.error("Information retrieved from passport for user {} is empty, abort",
                    parameters.getUser());
            ctx.abort();
            return STATUS.ERROR_DSP_EMPTY;
          }

          // Check if a synchronization is needed, always when forced
          if(!AppsMngtUser.exists(ctx, parameters.getUser())) {
            // User does not exist in MyApps
            hasChanged = true;
            isCreation = true;

          } else if(parameters.isForceSynchro()) {
            hasChanged = true;
          } else {
            // User already exists, we do other sorts of test
            AppsMngtUser user = new AppsMngtUser(parameters.getUser());

            // A user who exists in MyApps but is not granted on env is handled as a creation.
            if(!AppsMngtUserServices.isGranted(ctx, env, user)) {
              hasChanged = true;
              isCreation = true;

              // Check role if admin, if enabled
            } else if(AppsMngtUserServices.isMember(ctx, env, user) && parameters.isAdmin()) {
              hasChanged = true;

              // Check role if NOT admin, if disabled
            } else if(AppsMngtUserServices.isAdmin(ctx, env, user) && !parameters.isAdmin()) {
              hasChanged = true;
            }

            // Check products
            Set<String> currentLicenses = AppsMngtUser.getProducts(ctx, user.getName(), env.getName());

            if(!currentLicenses.equals(licenses))
              hasChanged = true;
          }

          if(hasChanged) {
            // Create local MyApps
            AppsMngtUser user = new AppsMngtUser(parameters.getUser());
            user.setFirstname(firstname);
            user.setLastname(lastname);
            user.setEmail(email);

            // Check if another Synchro is already running
            Synchro.Type synchroType;
            if (isCreation)
              synchroType = Synchro.Type.Grant;
            else
              synchroType = Synchro.Type.NativeLicenses;

            Synchro synchro = Synchro.fetch(ctx, user.getName(), env.getName(), synchroType);
            // Same KO and PENDING handling as in removal, except that PENDING aborts explicitly
            // before returning -5.
            if (synchro != null) {
                switch (synchro.check(ctx)) {
                case KO:
                    // Delete the synchro 
                    if (!synchro.delete(ctx)) {
                      LOGGER.error("Failed deleting synchro object {}", synchro);
                      return STATUS.ERROR_MYAPPS;
                    }
                    break;
                case PENDING:
                    ctx.abort();
                    return STATUS.ERROR_SYNCHRO_PENDING;
                default:
                    break;
                }
            }

            LOGGER.debug("Synchronizing services before MyApps for massive synchro");

            // check if we must set RTC status to ignored
            boolean supportsRTC = !EnvPropertyUtil.isRTCURLIgnored(ctx);

            // RTC is removed from the request flags before the Synchro is filled. hasRTC is then
            // false, so the RTC field is not set to pending and SynchroManager receives flags
            // without RTC.
            if (!supportsRTC) {
              parameters.flags.removeRTC();
            }

            // Create Synchro
            synchro = new Synchro(UUID.randomUUID().toString());
            synchro.setUser(user.getName());
            synchro.setEnv(env.getName());
            synchro.setType(synchroType);
            synchro.setMyapps("pending");
            // A creation sets every requested service to pending, an update only Enovia and Swym.
            // Fields for services that are not requested stay unset.
            if(isCreation) {
              if (parameters.getFlags().hasEnovia()) {
                synchro.setEnovia("pending");
              }
              if (parameters.getFlags().hasSwym()) {
                synchro.setSwym("pending");
              }
              if (parameters.getFlags().hasRTC()) {
                synchro.setRtc("pending");
              }
              if (parameters.getFlags().has6WTAG()) {
                synchro.setTagger("pending");
              }
              if (parameters.getFlags().hasIFWE()) {
                synchro.setIfwe("pending");
              }
            } else {
              if (parameters.getFlags().hasEnovia()) {
                synchro.setEnovia("pending");
              }
              if (parameters.getFlags().hasSwym()) {
                synchro.setSwym("pending");
              }
            }
            if(!synchro.create(ctx)) {
                    LOGGER.error("Failed to create synchro object {}", synchro.dump());
              
              ctx.abort();
              
                    return STATUS.ERROR_MYAPPS;
            }

            LOGGER.debug("Synchro object created: {}", synchro.dump());

            // Create the callback given to the synchro manager
            
            MassiveSynchroCallback callback = new MassiveSynchroCallback(synchro.getName(), user.getName(),
                    infos, env, envWU, licenses, licenceEnvWU, theLicencesWU, parameters.isMail(), parameters.isAdmin());
            
            // The callback built above holds the DSPassport data, both WU environments, both
            // license sets and the mail and admin choices. Committing first persists the Synchro
            // before the manager runs.
            if(!ctx.commitWithCheck()) {
              LOGGER.error("Impossible to commit transaction before starting synchronization {}",
                      synchro);
              
              return STATUS.ERROR_MYAPPS;
            }
            
            if(!ctx.isTransactionActive())
                    ctx.start(false);

            // Start SM
            SynchroManager scm = new SynchroManager(ctx, user, env, parameters.getFlags(),false, callback);
            // tries and delay come from the request and default to 3 and 10000.
            scm.setTries(tries);
            scm.setDelay(delay);
            
            // Times only the manager call, for the debug log.
            Profiler profiler = new Profiler("massiveSynchro");

            if(isCreation) {
              LOGGER.debug("Start synchronization for userCreation in massive synchro and wait for reply...");
              // The same licenses set, IFW included, goes to the manager for both creation and
              // update.
              boolean userCreationResult = scm.userCreation(parameters.isAdmin(), true, licenses);
              if (!userCreationResult) {
                LOGGER.error("Failed to start synchro for object {}", synchro.dump());
                ctx.abort();
                return STATUS.ERROR_MYAPPS;
              }
              LOGGER.debug("Synchronization for userCreation in massive synchro is done");
            } else {
              LOGGER.debug("Start synchronization for userUpdate in massive synchro and wait for reply...");
              if (!scm.userUpdate(parameters.isAdmin(), true, licenses)) {
                LOGGER.error("Failed to start synchro for object {}", synchro.dump());
                ctx.abort();
                return STATUS.ERROR_MYAPPS;
              }
              LOGGER.debug("Synchronization for userUpdate in massive synchro is done");
            }
            
            profiler.checkpoint("done");
            LOGGER.debug(profiler.toShortString());
            
            // On success, commits the work of the reopened transaction. OK_SYNCHRO_STARTED here
            // means the manager call returned true.
            if(!ctx.commitWithCheck()) {
              LOGGER.error("Impossible to commit transaction after synchronization {}",
                      synchro);
              
              return STATUS.ERROR_MYAPPS;
            }
            
            return STATUS.OK_SYNCHRO_STARTED;
          } else {
            // Nothing to synchronize on env, but the WU grants requested by wuenvid and wulicenses
            // are still applied here. In the changed path, they go to the callback instead.
            LOGGER.debug("User {} is already synchronized", parameters.getUser());

            // Check if the WU env needed to be taken in account
            AppsMngtUser user = new AppsMngtUser(parameters.getUser());
            if (licenceEnvWU != null) {
              LOGGER.debug("Synchronize WU env if neccesary");
              // If the user has no membership on the WU environment, one is created with role
              // MEMBRE before products are granted.
              if (!AppsMngtUserServices.isGranted(ctx, licenceEnvWU, user)) {
                  if (!AppsMngtUserServices.setUserMembership(ctx, licenceEnvWU, user, MemberRelationship.Role.MEMBRE)) {
                    LOGGER.error("Impossible to grant user {} on WU env {}", user, licenceEnvWU);
                      return STATUS.ERROR_MYAPPS;
                  }
              } else {
                LOGGER.debug("User {} is already granted on WU env {}", user, licenceEnvWU);
              }

              Set<String> theCurrentLicencesFromWU = AppsMngtUser.getProducts(ctx, user.getName(), licenceEnvWU.getName());
              // A null product set is treated as empty, so every requested WU license is then
              // granted.
              if (theCurrentLicencesFromWU == null) {
                theCurrentLicencesFromWU = new HashSet<String>();
                LOGGER.debug("User {} does NOT own any licenses on env {}", user, licenceEnvWU);
              } else {
                LOGGER.debug("User {} owns products on env {}: [{}]", user, licenceEnvWU, Util.dump(theCurrentLicencesFromWU));
              }

              for (String licenceFromWU : theLicencesWU) {
                if (!theCurrentLicencesFromWU.contains(licenceFromWU)) {
                  // A failed grant is only logged. The loop continues, and the result can still be
                  // OK_NOTHING_TO_DO.
                  if (!user.grantProduct(ctx, licenceEnvWU, licenceFromWU))
                    LOGGER.error("Impossible to grant product {} on WU env {} to user {}", licenceFromWU, licenceEnvWU, user);
                } else {
                  LOGGER.debug("User {} already owns product {} on env {}", user, licenceFromWU, licenceEnvWU);
                }
              }
            }
            if(!ctx.commitWithCheck()) {
              LOGGER.error("Impossible to commit transaction for user {}", parameters.getUser());
              return STATUS.ERROR_MYAPPS;
            }
            return STATUS.OK_NOTHING_TO_DO;
          }

        } else {
          // The caller lacks admin rights on env. Nothing has been written yet, and after the
          // abort the result is -3.
          LOGGER.error("User {} is NOT ADMIN on environment {}, impossible to create user {}.",
                  mine, env, parameters.getUser());
          
          ctx.abort();
          
          return STATUS.ERROR_DENIED;
        }
      }
    } catch(Exception e) {
      // Any exception, including one from DSPassport or the manager, becomes ERROR_EXCEPTION (-6)
      // after the open transaction is rolled back.
      LOGGER.error("Exception in MassiveSynchro", e);

      if(ctx.isTransactionActive())
          ctx.abort();

      return STATUS.ERROR_EXCEPTION;
    } finally {
      // Runs after every return, so an error path that returns without an abort, such as a failed
      // Synchro delete, still has its transaction rolled back.
      if(ctx.isTransactionActive())
          ctx.abort();
    }
  }
  
  /**
   * Reports one line per user of envid: 'name OK ROLE' for an active member or admin with no open
   * synchro, and 'name KO ...' for a user with a Grant or NativeLicenses Synchro on that
   * environment. The caller must be admin on envid. An unknown envid yields 'FAILED envid',
   * followed by the caller's PlatformTicket synchro if one exists.
   */
  @GET
  @Path("/status")
  @Produces(MediaType.TEXT_PLAIN)
  public Response status(@Context HttpServletRequest req,
                        @DefaultValue("") @QueryParam("envid") String envId)
                        throws MatrixException, IOException {
    Logger LOGGER = LoggerFactory.getLogger(MassiveUserSynchro.class);     
    matrix.db.Context ctx = null;

    try {
      ctx = authenticate(req);
    } catch (Exception e) {
      LOGGER.error("Authentication Error", e);
    }    
    if (ctx != null) {
      AppsMngtUser mine = new AppsMngtUser(ctx.getUser());
      
      try {
        if(!ctx.isTransactionActive())
          ctx.start(false);
        
        if(ComputingEnvironment2.exists(ctx, envId)) {
          ComputingEnvironment2 env = ComputingEnvironment2.fetchOne(ctx, envId);
          
          if(!AppsMngtUserServices.isAdmin(ctx, env, mine)) {
            LOGGER.warn("User {} requested /usersynchro/status on env {} but is not admin on this env",
                    mine, envId);
            
            // A caller who is not admin gets HTTP 200 with 'FAILED envid DENIED', not a 401.
            StringBuilder response = new StringBuilder();
            response.append("FAILED ").append(envId).append(" DENIED");
            ctx.abort();
            return Response.ok(response.toString()).build();
          }
          
          StringBuilder response = new StringBuilder();
          // Collects every user already handled, so the later loops skip them.
          Set<AppsMngtUser> users = new HashSet<>(); 
          // Holds all MyApps users, not only those of env. The second loop reports the ones with a
          // synchro on env but no member or admin relationship.
          Set<AppsMngtUser> allusers = AppsMngtUser.fetchAll(ctx);
          Set<MemberRelationship> memberRels = new MemberRelationship(env).fetchByEnv(ctx,
                  MemberRelationship.buildMemberOrAdminSet(), MemberRelationship.Load.LOAD_BOTH);
          // Synchros are indexed by user name. Because of the continue, a user with both kinds is
          // reported with the Grant one only.
          Map<String, Synchro> mgrantSynchro = Synchro.toMapByUser(Synchro.fetch(ctx, env.getName(), Synchro.Type.Grant));
          Map<String, Synchro> mnativSynchro = Synchro.toMapByUser(Synchro.fetch(ctx, env.getName(), Synchro.Type.NativeLicenses));
          for (MemberRelationship memberRel : memberRels) {
            AppsMngtUser user = memberRel.getUser();

            users.add(user);

            Synchro synchro = mgrantSynchro.get(user.getName());
            if (synchro != null) {
              response.append(memberRel.getUser().getName()).append(" KO ");
              response.append(synchro.dumpKO());
              response.append("\n");
              continue;
            }

            synchro = mnativSynchro.get(user.getName());
            if (synchro != null) {
              response.append(memberRel.getUser().getName()).append(" KO ");
              response.append(synchro.dumpKO());
              response.append("\n");
              continue;
            }

            // An inactive member with no synchro produces no line.
            if (user.isActive()) {
              response.append(memberRel.getUser().getName()).append(" OK ");
              response.append(memberRel.getRole().toString());
              response.append("\n");
            }
          }

          for (AppsMngtUser user: allusers) {
            if (users.contains(user))
              continue;
            
            // Added before the synchro checks, so the last two loops skip every user from
            // fetchAll, even one for which nothing was printed.
            users.add(user);

            Synchro synchro = mgrantSynchro.get(user.getName());
            if (synchro != null) {
              response.append(user.getName()).append(" KO ");
              response.append(synchro.dumpKO());
              response.append("\n");
              continue;
            }

            synchro = mnativSynchro.get(user.getName());
            if (synchro != null) {
              response.append(user.getName()).append(" KO ");
              response.append(synchro.dumpKO());
              response.append("\n");
            }
          }

          // Now add synchro but not for user already added
          // We add grant before native
          // Compute Grant synchro
          for (Map.Entry<String, Synchro> entry : mgrantSynchro.entrySet()) {
            String username = entry.getKey();
            Synchro synchro = entry.getValue();
            // Membership in users is tested with an AppsMngtUser built from the name, so the test
            // depends on how AppsMngtUser compares instances.
            AppsMngtUser user = new AppsMngtUser(username);
            if (users.contains(user))
              continue;

            users.add(user);
            response.append(user.getName()).append(" KO ");
            response.append(synchro.dumpKO());
            response.append("\n");
          }
          
          for (Map.Entry<String, Synchro> entry : mnativSynchro.entrySet()) {
            String username = entry.getKey();
            Synchro synchro = entry.getValue();
            AppsMngtUser user = new AppsMngtUser(username);
            if (users.contains(user))
              continue;

            users.add(user);
            response.append(user.getName()).append(" KO ");
            // NativeLicenses entries printed here use dump(), whereas every other KO line uses
            // dumpKO().
            response.append(synchro.dump());
            response.append("\n");
          }
          
          // Each line ends with a newline. An environment with no members and no synchro yields an
          // empty body.
          return Response.ok(response.toString()).build();
        } else {
          // For an unknown envid, the caller's own PlatformTicket synchro on that id is reported
          // if present.
          Synchro synchro = Synchro.fetch(ctx, mine.getName(), envId, Synchro.Type.PlatformTicket);
          StringBuilder response = new StringBuilder();
          response.append("FAILED ").append(envId);
          
          if(synchro != null) {
            response.append("User ").append(synchro.getUser());
            response.append(" ").append(synchro.dumpKO());
          }
          
          ctx.abort();
          
          return Response.ok(response.toString()).build();
        }
      } catch(Exception e) {
        LOGGER.error("Exception in /usersynchro/status", e);
        
        // Exceptions also reply with HTTP 200, with 'Exception: ' followed by the message.
        return Response.ok("Exception: " + e.getMessage()).build();
      }

    } else {
      LOGGER.error("Unable to get context");
      return Response.status(401).build();
    }
  }
}
