package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationship;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.config.CompassConfig;
import com.lanvebex.i3dx.rest.appsmngttypes.EnvToS;
import com.lanvebex.i3dx.rest.appsmngttypes.UserToS;
import com.lanvebex.i3dx.rest.util.RestResponse;
import com.lanvebex.i3dx.rest.util.RestUtil;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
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
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/user")
 public class UsersMngtResource extends RestService
{
    private static final Logger logger = LoggerFactory.getLogger(UsersMngtResource.class);
   
    @GET
    @Path ("/getPreferences")
    @Produces ({"application/ds-json", "application/json", "text/plain"})
      /**
       * Read a preference/setting for the current user.
       */
      public Response getUserPreferences(@Context HttpServletRequest request, @DefaultValue("") @QueryParam("name") String name) throws MatrixException
      {
        PCS pcs = new PCS ("get-user-preference");
        if (name.isEmpty())
          return RestResponse.badRequest("argument name is required");
        
        boolean threed = false;

        matrix.db.Context context = getAuthenticatedContext(request, threed);
        Matrix session = new Matrix(context);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(request, session));
        try
        {
          session.beginTransactionReadOnly();
          pcs.lap ("transaction");
          
          // User
          Person user = BusinessObjectFactory.getInstance().getPerson (session.getUser());
          
          // Affinity
          Affinity affinity = AffinityUtil.fetch (session, user);
          String value = affinity.getAffinity(name);
          pcs.lap("fetch");
          session.commit();
          pcs.lap("commit").log();
          return Response.ok(value).cacheControl(RestUtil.noCache()).build();
        }
        catch (MatrixException | MQLException ex)
        {
          logger.error("Exception in GET /user/getPreferences", ex);
          session.abortIfActive();
          return RestResponse.serverError(ex.getMessage());
        }
        finally
        {
          context.shutdown();
        }
      }
    
    @GET
    @Path ("/setPreferences")
    @Produces ({"application/ds-json", "application/json", "application/xml"})
      /**
       * Set a preference/setting for the current user.
       * <p>The name+value is stored as an affinity attribute.
       */
      public Response setUserPreferences(@Context HttpServletRequest request, 
    		  @DefaultValue("") @QueryParam ("name")  String name,
    	      @DefaultValue("") @QueryParam ("value") String value,
    	      @DefaultValue("") @QueryParam ("preferredPlatform") String preferredPlatform,
    	      @DefaultValue("") @QueryParam ("preferredInstall") String preferredInstall,
    	      @DefaultValue("") @QueryParam ("preferredCatEnv") String preferredCatEnv,
    	      @DefaultValue("") @QueryParam ("appid") String appid) throws MatrixException
      {
        PCS pcs = new PCS ("get-user-setpreference");
        NLSCatalog nls = new NLSCatalog ("i3DXAppsMngt", request.getLocale());
        boolean threed = false;
        matrix.db.Context context = getAuthenticatedContext(request, threed);
        Matrix session = new Matrix(context);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(request, session));
        try
        {
			if (value.length() > 1024 && !CompassConfig.isCallCompassPreferences(name)) {
				logger.error("Length of value : {}", (value.length()));
				return RestResponse.badRequest("Bad input, the value is too long");
			}
			session.beginTransactionReadWrite();
			pcs.lap("transaction");
			// User
			Person user = BusinessObjectFactory.getInstance().getPerson(session.getUser());


			// Affinity
			Affinity affinity = AffinityUtil.fetch(session, user);
			pcs.lap("fetch");

			logger.debug("Before decoding value : {}", value);
			value = URLDecoder.decode(value, "UTF-8");
			logger.debug("After decoding value : {}", value);
			
			if(!preferredInstall.isEmpty()){
				affinity.setAffinity("preferred_Install", preferredInstall);
				PersonServices.refreshCompassID(session, affinity, false);
			}

			if (!preferredPlatform.isEmpty() && !appid.isEmpty() && (preferredCatEnv.isEmpty())) {
				affinity.setAffinity(appid, preferredPlatform);
				PersonServices.refreshCompassID(session, affinity, false);
			}

			if (!preferredPlatform.isEmpty() && !appid.isEmpty() && (!preferredCatEnv.isEmpty())) {


				String catEnvPreferences = affinity.getAffinity("catEnvPreferences");

				if (null == catEnvPreferences || catEnvPreferences.trim().isEmpty()) {
					JsonObjectBuilder applicationcontext = Json.createObjectBuilder();
					JsonObjectBuilder spcontext = Json.createObjectBuilder();
					spcontext.add(preferredPlatform.trim(), preferredCatEnv.trim());
					applicationcontext.add(appid.trim(), spcontext.build());
					catEnvPreferences = applicationcontext.build().toString();
					affinity.setAffinity("catEnvPreferences", catEnvPreferences);
					logger.debug("Set new catEnv Preference to : {} ",
							affinity.getAffinity("catEnvPreferences"));
					PersonServices.refreshCompassID(session, affinity, false);
				} else {
					JsonObject obj = Json.createReader(new StringReader(catEnvPreferences))
							.readObject();
					logger.debug("Updation existing catEnv Preference from : {}",
							obj.toString());
					JsonObjectBuilder applicationcontexts = Json.createObjectBuilder();
					obj.entrySet().forEach((entry) -> {
						applicationcontexts.add(entry.getKey(), entry.getValue());
					});

					JsonObjectBuilder spcontext = Json.createObjectBuilder();
					spcontext.add(preferredPlatform.trim(), preferredCatEnv.trim());
					applicationcontexts.add(appid.trim(), spcontext.build());
					affinity.setAffinity("catEnvPreferences", applicationcontexts.build().toString());
					logger.debug("Updation existing catEnv Preference to : {}",
							affinity.getAffinity("catEnvPreferences"));
					PersonServices.refreshCompassID(session, affinity, false);
				}
			}
			
			
			if (!name.isEmpty())
			  {
				affinity.setAffinity(name, value);
				if(name.equals("active_roles"))
				{
					PersonServices.refreshCompassID(session, affinity, false);
				}
			  }	
			if (affinity.hasUpdatedAttributes())
            {
              AffinityUtil.update(session, affinity);
              pcs.lap ("update");
            }
            if ("dnsa".equals(name))
            {
                PersonUtil.updateStartupLastModified(session, session.getUser());
            }
            session.commit();
            pcs.lap("commit").log();
            return RestResponse.success(nls.getMessage("success"));
          }
        catch (MatrixException | UnsupportedEncodingException | MQLException ex)
        {
          logger.error("Exception in GET /user/setPreferences", ex);
          return RestResponse.serverError(ex.getMessage());
        }
        finally
        {
          context.shutdown();
        }
      }
    
    @GET
    @Path ("/getlegal")
    @Produces ({"application/ds-json", "application/json", "application/xml"})
      public Response getLegal(@Context HttpServletRequest request, @DefaultValue("") @QueryParam ("platform") String platform) throws MatrixException, IOException
      {
        PCS pcs = new PCS ("get-user-getlegal");
        NLSCatalog nls = new NLSCatalog ("i3DXAppsMngt", request.getLocale());
        // The platform name is placed inside a quoted MQL literal
        if (platform != null && platform.indexOf('\'') >= 0)
          return RestResponse.badRequest("invalid argument platform");
        matrix.db.Context context = getAuthenticatedContext(request, false);
        Matrix session = new Matrix(context);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(request, session));
        try
        {
          session.beginTransactionReadOnly();
          pcs.lap ("transaction");
          // Person
          Person person = BusinessObjectFactory.getInstance().getPerson (session.getUser());
          MQLFactory factory = new MQLFactory();
          // Query
          MQLWhere where;
          if (platform==null || platform.isEmpty())
          {
            where = factory.where().where(MatrixUtil.attribute("Environment Type") + " == \'" + ComputingEnvironment.Type.Platform + "\'");
          }
          else
          {
            where = factory.where().
              where(MatrixUtil.attribute("Environment Type") + " == \'" + ComputingEnvironment.Type.Platform + "\'").
              andWhere("name == \'" + platform + "\'");
          }
          MQLStatement query = factory.expand().businessobject (factory.businessobject (person)). // the person
            to().relationship ("Has Members").whereBusinessobject (where). // all relationships that point to a platform
            selectRelationship (factory.select().
              add ("id"). // relationship ID
              addAllAttributes (new HasMembers().getAttributes().keySet()). // the relationship schema
              addFrom ("id"). // connected business object ID
              addAllAttributesFrom (new ComputingEnvironment("").getAttributes().keySet())). // the platform schema
            build();
          // Execute
          try (Reader reader = MQLCommand.executeStreamed (session.getContext(), query))
          {
            MQLParserRelationship parser = new MQLParserRelationship();
            parser.parse(reader);
            List<IRelationship> results = parser.getResult();
            pcs.lap ("query");
            session.commit();
            pcs.lap ("commit");
            // Process
            UserToS userToS = new UserToS();
            userToS.setCode(0);
            userToS.setMessage(nls.getMessage ("success"));
            userToS.setUser (person.getName());
            int count = 0;
            List<EnvToS> environments = userToS.getTos();
            for (IRelationship result : results)
            {
              HasMembers hasMembers = new HasMembers (result);
              EnvToS environment = new EnvToS();
              environment.setId (hasMembers.getComputingEnvironment().getName());
              environment.setTos (hasMembers.getComputingEnvironment().getTOS());
              environment.setDp (hasMembers.getComputingEnvironment().getDP());
              environment.setCookies(hasMembers.getComputingEnvironment().isCookiesNotify());
              environment.setAccepted (hasMembers.isTOSAccepted() && hasMembers.isDPAccepted());
              environment.setAcceptedTOS (hasMembers.isTOSAccepted());
              environment.setAcceptedDP (hasMembers.isDPAccepted());
              environment.setAcceptedCookies(hasMembers.isCookiesAccepted());
              environment.setManager(hasMembers.isAdmin());
              environment.setDisplayName(hasMembers.getComputingEnvironment().getDisplayName());
              environments.add (environment);
              count++;
            }
            userToS.setCount(count);
            pcs.lap("process").log();
            return Response.ok(userToS).cacheControl(RestUtil.noCache()).build();
          }
        }
        catch (MatrixException | MQLException ex)
        {
          logger.error("Exception in GET /user/getlegal", ex);
          session.abortIfActive();
          return RestResponse.serverError(ex.getMessage());
        }
        finally
        {
          context.shutdown();
        }
      }

    @POST
    @Path ("/setlegal")
    @Consumes ("application/x-www-form-urlencoded")
    @Produces ({"application/ds-json", "application/json", "application/xml"})
      public Response setLegal(@Context HttpServletRequest request, @DefaultValue ("") @FormParam ("envids") String envids)
      {
        PCS pcs = new PCS ("post-user-setlegal");
        NLSCatalog nls = new NLSCatalog ("i3DXAppsMngt", request.getLocale());
        if (envids.isEmpty())
          return RestResponse.badRequest("argument envids is required");
        try (matrix.db.Context context = getAuthenticatedContext(request, false))
        {
          Matrix session = new Matrix (context);
          pcs.lap("authenticate");
          logger.info(RestUtil.dump(request, session));
          session.beginTransactionReadWrite();
          pcs.lap ("transaction");
          // User
          Person person = BusinessObjectFactory.getInstance().getPerson (session.getUser());
          session.fetch (person);
          pcs.lap("user");
          // Anything to do?
          List<String> envs = Util.csvToList (envids);
          for (String env : envs)
          {
            HasMembers hasMembers = new HasMembers (new ComputingEnvironment (env), person);
            session.fetch (hasMembers);
            boolean doUpdate = false;
            if (!hasMembers.getComputingEnvironment().getTOS().isEmpty())
            {
              hasMembers.setTOSAccepted(true);
              doUpdate = true;
            }
            if (!hasMembers.getComputingEnvironment().getDP().isEmpty())
            {
              hasMembers.setDPAccepted(true);
              doUpdate = true;
            }
            if (doUpdate)
            {
              session.update (hasMembers);
            }
          }
          pcs.lap ("environments");

          PersonServices.updateLastModified(session, person);
          PersonUtil.updateStartupLastModified(session, person.getName());

          session.commit();
          pcs.lap ("commit").log();
          // Report back a success
          return RestResponse.success(nls.getMessage ("success"));
        }
        catch (MatrixException | MQLException ex)
        {
          logger.error("Exception in POST /user/setlegal", ex);
          return RestResponse.serverError (ex.getMessage());
        }
      }

    @POST
    @Path ("/setlegal/cookie")
    @Consumes ("application/x-www-form-urlencoded")
    @Produces ({"application/ds-json", "application/json", "application/xml"})
      public Response cookies(@Context HttpServletRequest request, @DefaultValue ("") @FormParam ("envids") String envids)
      {
        PCS pcs = new PCS ("post-user-setlegal-cookie");
        NLSCatalog nls = new NLSCatalog ("i3DXAppsMngt", request.getLocale());
        if (envids.isEmpty())
          return RestResponse.badRequest("argument envids is required");
        try (matrix.db.Context context = getAuthenticatedContext(request, false))
        {
          Matrix session = new Matrix (context);
          pcs.lap("authenticate");
          logger.info(RestUtil.dump(request, session));
          session.beginTransactionReadWrite();
          pcs.lap ("transaction");
          // User
          Person person = BusinessObjectFactory.getInstance().getPerson (session.getUser());
          session.fetch (person);
          pcs.lap("user");
          // Anything to do?
          List<String> envs = Util.csvToList (envids);
          for (String env : envs)
          {
            HasMembers hasMembers = new HasMembers (new ComputingEnvironment (env), person);
            session.fetch (hasMembers);
            if (hasMembers.getComputingEnvironment().isCookiesNotify())
            {
              hasMembers.setCookiesAccepted(true);
              hasMembers.setCookieAcceptedDate(new Date());
            }
            PersonServices.updateLastModified(session, person);
            session.update (hasMembers);
          }
          pcs.lap ("environments");

          PersonUtil.updateStartupLastModified(session, person.getName());

          session.commit();
          pcs.lap ("commit").log();
          // Report back a success
          return RestResponse.success(nls.getMessage ("success"));
        }
        catch (MatrixException | MQLException ex)
        {
          logger.error("Exception in POST /user/cookies", ex);
          return RestResponse.serverError (ex.getMessage());
        }
      }
    
    @GET
    @Path ("/setFavorite")
    @Produces ({"application/ds-json", "application/json", "application/xml"})
      /**
       * Store a user's favorite apps as an affinity attribute.
       */
      public Response setFavoriteApps2(@Context HttpServletRequest request, @DefaultValue("") @QueryParam ("value") String apps) throws MatrixException
      {
        PCS pcs = new PCS ("get-user-setfavorite");
        NLSCatalog nls = new NLSCatalog ("i3DXAppsMngt", request.getLocale());
        matrix.db.Context context = getAuthenticatedContext(request, false);
        Matrix session = new Matrix(context);
        pcs.lap("authenticate");
        logger.info(RestUtil.dump(request, session));
        try
        {
          session.beginTransactionReadWrite();
          pcs.lap ("transaction");
          // User
          Person user = BusinessObjectFactory.getInstance().getPerson (session.getUser());
          session.fetch(user);
          pcs.lap("user");
          // Affinity
          Affinity affinity = AffinityUtil.fetch (session, user);
          affinity.setAffinity("favorite_apps", apps);
          PersonServices.refreshCompassID(session, affinity);
          AffinityUtil.update(session, affinity);
          pcs.lap ("update");
          session.commit();
          pcs.lap("commit").log();
          return RestResponse.success(nls.getMessage ("success"));
        }
        catch (MatrixException | MQLException ex)
        {
          logger.error("Exception in GET /user/setFavorite", ex);
          session.abortIfActive();
          return RestResponse.serverError(ex.getMessage());
        }
        finally
        {
          context.shutdown();
        }
      }
    
    @POST
    @Path ("/setFavorite")
    @Consumes ("application/x-www-form-urlencoded")
    @Produces ({"application/ds-json", "application/json", "application/xml"})
    /**
     * Store a user's favorite apps as an affinity attribute, optionally per platform.
     */
    public Response setFavoriteApps(@Context HttpServletRequest request, @DefaultValue("") @FormParam ("value") String apps, @DefaultValue("") @FormParam ("platform") String platform ) throws MatrixException
    {
    PCS pcs = new PCS ("post-user-setfavorite");
    NLSCatalog nls = new NLSCatalog ("i3DXAppsMngt", request.getLocale());
    matrix.db.Context context = getAuthenticatedContext(request, false);
    Matrix session = new Matrix(context);
    pcs.lap("authenticate");
    logger.info(RestUtil.dump(request, session));
    try
    {
      session.beginTransactionReadWrite();
      pcs.lap ("transaction");
      // User
      Person user = BusinessObjectFactory.getInstance().getPerson (session.getUser());
      session.fetch(user);
      pcs.lap("user");
      // Affinity
      Affinity affinity = AffinityUtil.fetch (session, user);
      apps = URLDecoder.decode(apps,"UTF-8");
      if(!platform.trim().isEmpty()){
    	  affinity.setAffinity("favorite_apps_" + platform.trim().toUpperCase(), apps);
      }else{
    	  affinity.setAffinity("favorite_apps", apps); 
      }
      PersonServices.refreshCompassID(session, affinity, false);
      AffinityUtil.update(session, affinity);
      pcs.lap ("update");
      session.commit();
      pcs.lap("commit").log();
      return RestResponse.success(nls.getMessage ("success"));
    }
    catch (MatrixException | UnsupportedEncodingException | MQLException ex)
    {
      logger.error("Exception in POST /user/setFavorite", ex);
      session.abortIfActive();
      return RestResponse.serverError(ex.getMessage());
    }
    finally
    {
      context.shutdown();
    }
  }
  }
