/*
 * Reads, filters and caches computing environments, the "Computing Environment" business objects,
 * by building MQL statements with MQLFactory, running them through MQLCommand and turning the
 * output into model objects with MQLParserBus or MQLParserRelationship. A map shared through
 * Cache.spread under the key "static-ce" holds environments by name. instanceOFSCE and
 * instanceOFSCESeveralsEnv fill that map on first request and hand back new objects built from the
 * entries, and updateSCE merges fresher values into it. Most person-centred lookups expand the
 * "Has Members" relationship and narrow it with role, state and type matchlist conditions.
 * getStats combines those counts with license data from DSLSApi and notification counts into one
 * string map.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.ArgumentBuilder;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLExpandBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationship;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.IsRemoved;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class have all utility methodes on computing environment
 */
public class ComputingEnvironmentUtil
{
    /**
     * Percentage of a license's total at or above which isNearlyFull reports it as nearly full.
     * For example, 45 assigned out of 50 gives 90 and is counted, while 44 out of 50 gives 88 and
     * is not.
     */
    public static final int NEARLY_FULL_THRESHOLD = 90;
    private static  ConcurrentHashMap<String,Objects> LOCAL_CACHE = new ConcurrentHashMap<>();
    /**
     * getInstance CE cache
     */
    private static Map<String, ComputingEnvironment> getInstanceOFCE(Matrix matrix)
    {
        // Returns the shared name-to-environment map, creating and publishing an empty one when
        // the cache has none, so every caller in the process works on the same map instance.
        Map<String, ComputingEnvironment> instanceOFCE = null;

		// A failed cache read is only logged. The code then treats it like a miss and a new empty
		// map is created below.
		try {
			instanceOFCE = (Map<String, ComputingEnvironment>)Cache.spread.get("static-ce", matrix );
		}
		catch( Exception e) {
			logger.error( "Error in fetching Static CE : {}", e.getMessage());
		}

        if (instanceOFCE == null)
        {
            // The map is wrapped as synchronized because the same instance is handed to all
            // callers through the shared cache and may be written from several threads at once.
            instanceOFCE = Collections.synchronizedMap(new HashMap<>());

			// The new map is stored back under "static-ce" so the next getInstanceOFCE call
			// returns this instance rather than creating another one.
			Cache.spread.put("static-ce", instanceOFCE );
        }
        return instanceOFCE;
    }

    /**
     * spread SCE
     * 
     */
    public static ComputingEnvironment instanceOFSCE(Matrix matrix, String envName)
    {
        Map<String, ComputingEnvironment> instanceOFCE = getInstanceOFCE(matrix);
        // Runs only when the name has no entry yet. Once a name is stored, even with a fallback
        // value, later calls skip the query.
        if (!instanceOFCE.containsKey(envName) && instanceOFCE.get(envName) == null)
        {
            // The environment starts with only its name, so a failed fetch still leaves an object
            // that can take the fallback and be cached.
            ComputingEnvironment env = new ComputingEnvironment( envName);
            try
            {
                Set<String> fields = new HashSet<>();
                fields.add("Environment Onlineinstance");
                // fetchStaticPlatform returns the first matching object with its id and online
                // instance attribute, or a bare ComputingEnvironment named envName when the query
                // finds nothing. hydrate then copies those values into env.
                IBusinessObject result = fetchStaticPlatform(matrix, envName, fields);
                env.hydrate(result);

            }
            catch (MatrixException | MQLException e)
            {
                logger.error("instanceOFSCE", e);
            }

            // When no online instance was found, the environment name takes its place. For
            // example, "ENV1" ends up with online instance "ENV1".
            if (env.getOnlineInstance().isEmpty())
            {
                logger.debug("Warning : Fallback for null OnlineInstance");
                env.setOnlineInstance(envName);
            }
            // The entry is stored even when the fetch threw, so a name that failed once keeps its
            // fallback value until updateSCE replaces it.
            instanceOFCE.put(envName, env);
            logger.debug("OID [{}] for [{}]", env.getOnlineInstance(), envName);
        }
        // The caller receives a new ComputingEnvironment built from the cached entry, not the
        // cached instance itself.
        return new ComputingEnvironment(instanceOFCE.get(envName));
    }

    /**
     * Batch form of instanceOFSCE: it looks up every uncached name in one query, stores the
     * results in the shared map, then returns one new object per requested name.
     */
    public static Map<String, ComputingEnvironment> instanceOFSCESeveralsEnv(Matrix matrix, Set<String> computingEnvNames) throws MatrixException, MQLException
    {
        Map<String, ComputingEnvironment> instanceOFCE = getInstanceOFCE(matrix);
        // Collects the requested names that have no cached entry. Being a set, it also drops
        // repeated names.
        Set<String> computingEnvNamesListWithoutDuplicates = new HashSet<>();
        for(String computingEnv:computingEnvNames)
        {
            if (!instanceOFCE.containsKey(computingEnv))
            {
                if (instanceOFCE.get(computingEnv) == null)
                {
                    computingEnvNamesListWithoutDuplicates.add(computingEnv);
                }
            }
        }
        if (!computingEnvNamesListWithoutDuplicates.isEmpty())
        {
            Set<String> fields = new HashSet<>();
            fields.add("Environment Onlineinstance");
            // Names are joined with commas into a single name pattern for the query. For example,
            // {"A","B"} becomes "A,B".
            String computingEnvs = computingEnvNamesListWithoutDuplicates.stream().collect(Collectors.joining(","));
            logger.debug("value of computingEnvs --> computingEnvs : {}",computingEnvs);
            // fetchCEsWithSelect already applies the name fallback for an empty online instance,
            // so the entries merged here match what instanceOFSCE would store.
            Map<String, ComputingEnvironment> mapCompEnv = fetchCEsWithSelect(matrix,computingEnvs,fields);
            instanceOFCE.putAll(mapCompEnv);
            logger.debug("value of env --> mapCompEnv : {}",mapCompEnv.keySet());
        }
        HashMap<String, ComputingEnvironment> responseMap = new HashMap<>();
        // The response is keyed by the names the caller asked for. Each value is a new object
        // built from whatever the shared map holds for that name after the merge.
        computingEnvNames.forEach(eachEnvName -> responseMap.putIfAbsent(eachEnvName, new ComputingEnvironment(instanceOFCE.get(eachEnvName))));
        return responseMap;
    }
    /**
     * updateStaticCE
     * 
     */
    public static void updateSCE(Matrix matrix, ComputingEnvironment sce)
    {
        Logger logger = LoggerFactory.getLogger(ComputingEnvironmentUtil.class);
        Map<String, ComputingEnvironment> instanceOFCE = getInstanceOFCE(matrix);
        String env = sce.getName();
        // An environment whose online instance is empty is ignored entirely, so an update can
        // never blank out a cached online instance.
        if (!sce.getOnlineInstance().isEmpty())
        {
            if (!instanceOFCE.containsKey(env))
            {
                logger.debug("new OID [{}]", sce.getOnlineInstance());
                // For a name not yet cached, the passed object itself becomes the cache entry, and
                // later changes the caller makes to it are seen by every reader.
                instanceOFCE.put(env, sce);
            }
            else
            {
                logger.debug("update old OID [{}], new OID [{}]", instanceOFCE.get(env).getOnlineInstance(),
                                sce.getOnlineInstance());
                // For a name already cached, the existing entry is hydrated in place rather than
                // replaced. Objects already built from it are unaffected, but the next lookup sees
                // the new values.
                instanceOFCE.get(env).hydrate(sce);
            }
        }
    }
    
    /**
     * Runs a temporary query for the environment with the exact name given, selecting its id plus
     * the requested attributes. The output is streamed into MQLParserBus. When nothing matches,
     * the result is a bare ComputingEnvironment carrying only the name, not null.
     */
    public static IBusinessObject fetchStaticPlatform(Matrix matrix, String envName, Set<String> fields)
                    throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", envName))
                        .select(factory.select().add("id").addAllAttributes(fields)).build();
        // The streamed reader is closed by try-with-resources. An IOException while reading is
        // rethrown as MQLException.
        try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec))
        {
            MQLParserBus parserBus = new MQLParserBus();
            parserBus.parse(reader);
            if (parserBus.getResult() == null || parserBus.getResult().isEmpty())
            {
                return new ComputingEnvironment(envName);
            }
            else
            {
                return parserBus.getResult().get(0);
            }
        }
        catch (IOException e)
        {
            throw new MQLException("Problem while reading MQL Stream", e);
        }

    }

    /**
     * Looks up the platform whose online instance attribute equals the given value. The result is
     * null when nothing matches, and also null when more than one platform shares that value, so
     * ambiguous matches count as not found.
     */
    public static ComputingEnvironment fetchStaticPlatformWithOnlineInstance(Matrix matrix, String onlineinstance, Set<String> fields)
                    throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Restricts the search to platform-type environments before the online instance comparison
        // is ANDed on.
        MQLWhere where = factory.where().where("attribute[Environment Type] == '" + ComputingEnvironment.Type.Platform + "'");
        where.andWhere("attribute[Environment Onlineinstance]", "==", onlineinstance);
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", "*"))
                        .where(where)
                        .select(factory.select().add("id").addAllAttributes(fields)).build();
        try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec))
        {
            MQLParserBus parserBus = new MQLParserBus();
            parserBus.parse(reader);
            if (parserBus.getResult() == null || parserBus.getResult().isEmpty() || parserBus.getResult().size() > 1)
            {
                return null;
            }
            else
            {
                return parserBus.getResult().stream().map(ComputingEnvironment::new).collect(Collectors.toList()).get(0);
            }
        }
        catch (IOException e)
        {
            throw new MQLException("Problem while reading MQL Stream", e);
        }
    }
    /**
     * Fetch All the granted platforms for a given person (The person must be a member or an admin and have an active connection
     * with the platform)
     * 
     */
    public static Map<String, ComputingEnvironment> fetchGrantedPlatforms(Matrix matrix, Person person)
                    throws MatrixException, MQLException
    {
        // Admin or member role, active state, platform type and no name filter.
        return fetchComputingEnvironments(matrix, person, HasMembersUtil.getRoleSetAdminAndMember(),
                        HasMembersUtil.getStateSetActive(), ComputingEnvironmentUtil.getTypeSetPlatform(), null);
    }
    
    /**
     * fromFileds names the attributes read from the environment side and fields the attributes
     * read from the relationship itself; both are passed straight through.
     */
    public static Map<String, ComputingEnvironment> fetchGrantedPlatformsWithSelect(Matrix matrix, Person person, Set<String> fromFileds,Set<String> fields)
            throws MatrixException, MQLException
    {
    	return fetchComputingEnvironmentsWithSelect(matrix, person, HasMembersUtil.getRoleSetAdminAndMember(),
    			HasMembersUtil.getStateSetActive(), ComputingEnvironmentUtil.getTypeSetPlatform(), null,fromFileds,fields);
    }
    
    /**
     * Admin role only, active state, platform type. Member-only links are excluded.
     */
    public static Map<String, ComputingEnvironment> fetchManagedPlatforms(Matrix matrix, Person person)
                    throws MatrixException, MQLException
    {
        return fetchComputingEnvironments(matrix, person, HasMembersUtil.getRoleSetAdmin(),
                        HasMembersUtil.getStateSetActive(), ComputingEnvironmentUtil.getTypeSetPlatform(), null);
    }
    /**
     * Fetch platform managed by person whose name is specified
     */
    public static Map<String, ComputingEnvironment> fetchManagedPlatforms(Matrix matrix, Person person, String envName)
                    throws MatrixException, MQLException
    {
        // Same filters as the two-argument form, plus an exact match on the environment name, so
        // the map holds at most that one environment.
        return fetchComputingEnvironments(matrix, person, HasMembersUtil.getRoleSetAdmin(),
                        HasMembersUtil.getStateSetActive(), ComputingEnvironmentUtil.getTypeSetPlatform(), envName);
    }
    /**
     * Fetch managed platforms without selecting any field
     */
    public static Map<String, ComputingEnvironment> fetchManagedPlatformsExistence(Matrix matrix, Person person)
                    throws MatrixException, MQLException
    {
        // Both select sets are null, so the expand is built without a select clause and the map
        // only reflects which environments are linked.
        return fetchComputingEnvironmentsWithSelect(matrix, person, HasMembersUtil.getRoleSetAdmin(),
                        HasMembersUtil.getStateSetActive(), ComputingEnvironmentUtil.getTypeSetPlatform(), null,null,null);
    }

    /**
     * Fetch all the granted WU for a given person
     *
     */
    public static Map<String, ComputingEnvironment> fetchGrantedWUs(Matrix matrix, Person person)
                    throws MatrixException, MQLException
    {
        // Same role and state filters as the granted platforms, but restricted to the WU
        // environment type.
        return fetchComputingEnvironments(matrix, person, HasMembersUtil.getRoleSetAdminAndMember(),
                        HasMembersUtil.getStateSetActive(), ComputingEnvironmentUtil.getTypeSetWU(), null);
    }

    /**
     * Fetch all the Managed WU for a given person
     *
     */
    public static Map<String, ComputingEnvironment> fetchManagedWUs(Matrix matrix, Person person)
                    throws MatrixException, MQLException
    {
        // Admin role, active state, WU type only.
        return fetchComputingEnvironments(matrix, person, HasMembersUtil.getRoleSetAdmin(),
                        HasMembersUtil.getStateSetActive(), ComputingEnvironmentUtil.getTypeSetWU(), null);
    }

    /**
     * Fetch all the granted environments for a given person, A granted environment is a tenant or a WU on which we are granted
     * with an active connection
     *
     */

    public static Map<String, ComputingEnvironment> fetchGrantedEnvironments(Matrix matrix, Person person)
                    throws MatrixException, MQLException
    {
        // types is null, so no type condition is added and environments of any type are returned.
        return fetchComputingEnvironments(matrix, person, HasMembersUtil.getRoleSetAdminAndMember(),
                        HasMembersUtil.getStateSetActive(), null, null);
    }

    /**
     * Fetch managed environment by person
     * 
     */
    public static Map<String, ComputingEnvironment> fetchManagedEnvironments(Matrix matrix, Person person)
                    throws MatrixException, MQLException
    {
        // Admin role and active state with no type condition, so both platforms and WUs the person
        // manages are returned.
        return fetchComputingEnvironments(matrix, person, HasMembersUtil.getRoleSetAdmin(),
                        HasMembersUtil.getStateSetActive(), null, null);
    }

    /**
     * Fetch managed environment by person whose name is specified 
     */
    public static Map<String, ComputingEnvironment> fetchManagedEnvironments(Matrix matrix, Person person, String envName)
                    throws MatrixException, MQLException
    {
        // Adds an exact name match to the admin-and-active filter, so the map holds at most the
        // named environment.
        return fetchComputingEnvironments(matrix, person, HasMembersUtil.getRoleSetAdmin(),
                        HasMembersUtil.getStateSetActive(), null, envName);
    }
    /**
     * Fetch all the Granted or Pending platforms for a given person. A granted or pending platform is a tenant that the person
     * asked access with a pending connection or on which we are granted with an active connection
     *
     */
    public static Map<String, ComputingEnvironment> fetchGrantedOrPendingPlatforms(Matrix matrix, Person person)
                    throws MatrixException, MQLException
    {
        // State set covers both active and pending, so platforms where access was requested but
        // not yet granted are included.
        return fetchComputingEnvironments(matrix, person, HasMembersUtil.getRoleSetAdminAndMember(),
                        HasMembersUtil.getStateSetActiveAndPending(), ComputingEnvironmentUtil.getTypeSetPlatform(),
                        null);
    }

    /**
     * Fetch all the Granted os Pending environments for a given person. A granted or pending environment is a tenant or a WU
     * that the person asked access with a pending connection or on which we are granted with an active connection
     *
     */
    public static Map<String, ComputingEnvironment> fetchGrantedOrPendingEnvironments(Matrix matrix, Person person)
                    throws MatrixException, MQLException
    {
        // Active or pending links of any environment type with admin or member role.
        return fetchComputingEnvironments(matrix, person, HasMembersUtil.getRoleSetAdminAndMember(),
                        HasMembersUtil.getStateSetActiveAndPending(), null, null);
    }

    /**
     * Fetch all the pending platforms for a given person. A pending platform is a tenant that the person asked access with a
     * pending connection
     *
     */
    public static Map<String, ComputingEnvironment> fetchPendingPlatforms(Matrix matrix, Person person)
                    throws MatrixException, MQLException
    {
        // roles is null, so any role matches as long as the link is in pending state.
        return fetchComputingEnvironments(matrix, person, null, HasMembersUtil.getStateSetPending(),
                        ComputingEnvironmentUtil.getTypeSetPlatform(), null);
    }

    /**
     * Fetch public Platforms
     *
     */
    public static Map<String, ComputingEnvironment> fetchPublicPlatforms(Matrix matrix) throws MatrixException, MQLException
    {
        // The query defaults to every environment name. It is narrowed to the one fixed name below
        // only when an object with that name exists.
        String originator = "*";

        ComputingEnvironment computingEnvironment = new ComputingEnvironment("R1132100503382");

        if (matrix.exists(computingEnvironment))
        {
            originator = "R1132100503382";
        }

        MQLFactory factory = new MQLFactory();
        // Keeps only environments whose public flag is TRUE and whose type is platform; both
        // conditions are combined in a single where string.
        MQLWhere where = factory.where()
                        .where("(" + MatrixUtil.attribute("Environment Public") + " == TRUE) AND "
                                        + MatrixUtil.attribute("Environment Type") + " == '"
                                        + ComputingEnvironment.Type.Platform + "'");
        // Besides id, state and generic origination date, every attribute known to an empty
        // ComputingEnvironment is selected, so the returned objects are fully populated.
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", originator)).where(where)
                        .select(factory.select()
                    .add("id")
                        .add("current")
                        .add("originated.generic")
                        .addAllAttributes(new ComputingEnvironment("").getAttributes().keySet())).build();

        Map<String, ComputingEnvironment> mapPlatformRes = new HashMap<String, ComputingEnvironment>();
        String res = MQLCommand.execute(matrix.getContext(), exec);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(res);
        for (IBusinessObject bo : parser.getResult())
        {
            // Results are keyed by environment name; a later row with the same name replaces the
            // earlier one.
            mapPlatformRes.put(bo.getName(), new ComputingEnvironment(bo));
        }

        return mapPlatformRes;
    }
    
    /**
     * Returns every platform with only its id, online instance and linked environment attributes,
     * as a set with no ordering.
     */
    public static Set<ComputingEnvironment> fetchAllPlatforms(Matrix matrix) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", "*"))
                        .where(factory.where()
                                        .where("attribute[Environment Type] == '"
                                                        + ComputingEnvironment.Type.Platform + "'"))
                        .select(factory.select()
                                        .add("id")
                                        .add(MatrixUtil.attribute("Environment Onlineinstance"))
                                        .add(MatrixUtil.attribute("Linked Environment"))
                                        ).build();

        Set<ComputingEnvironment> setPlatformRes = new HashSet<>();
        String res = MQLCommand.execute(matrix.getContext(), exec);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(res);
        for (IBusinessObject bo : parser.getResult())
        {
            setPlatformRes.add(new ComputingEnvironment(bo));
        }

        return setPlatformRes;
    }

    /**
     * Fetch one page of platforms ordered by origination date
     *
     */
    public static List<ComputingEnvironment> fetchPaginatedPlatforms(Matrix matrix, int page, int pageSize)
                    throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Asks for the first page*pageSize platforms in ascending origination order; the rows of
        // earlier pages are then discarded below. Page 3 with size 10 requests 30 rows and keeps
        // rows 20 to 29.
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", "*")).limit(page * pageSize)
                        .orderby("+originated")
                        .where(factory.where()
                                        .where("attribute[Environment Type] == '"
                                                        + ComputingEnvironment.Type.Platform + "'"))
                        .select(factory.select()
                                        .add("id")
                                        .add(MatrixUtil.attribute("Environment Onlineinstance"))
                                        ).build();

        List<ComputingEnvironment> platformList = new ArrayList<>();
        String res = MQLCommand.execute(matrix.getContext(), exec);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(res);
        List<IBusinessObject> result = parser.getResult();
        // only the rows of the requested page are kept
        int start = Math.min(result.size(), Math.max(0, (page - 1) * pageSize));
        int end = result.size();
        logger.debug("tenant count {}, page {}, start {}, end {}", result.size(), page, start, end);
        for (IBusinessObject bo : result.subList(start, end))
        {
            platformList.add(new ComputingEnvironment(bo));
        }

        return platformList;
    }

    /**
     * Fetch latest originated public Platform
     * 
     */
    public static ComputingEnvironment fetchLatestPublicPlatforms(Matrix matrix) throws MatrixException, MQLException
    {
        // Same originator narrowing as fetchPublicPlatforms: the fixed name is used only when that
        // environment exists, otherwise every name is searched.
        String originator = "*";

        ComputingEnvironment computingEnvironment = new ComputingEnvironment("R1132100503382");

        if (matrix.exists(computingEnvironment))
        {
            originator = "R1132100503382";
        }

        MQLFactory factory = new MQLFactory();
        // Public platforms are ordered by descending origination date, so the first parsed row is
        // the most recently originated one.
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", originator)).where(factory.where()
                        .where("(" + MatrixUtil.attribute("Environment Public") + " == TRUE) AND "
                                        + MatrixUtil.attribute("Environment Type") + " == '"
                                        + ComputingEnvironment.Type.Platform + "'"))
                        .orderby("-originated").select(factory.select()
                    .add("id").add("current").add("originated.generic")).build();

        String res = MQLCommand.execute(matrix.getContext(), exec);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(res);
        // The check is on the raw MQL response text. A non-empty response is assumed to yield at
        // least one parsed row.
        if (!res.isEmpty())
        {
            return new ComputingEnvironment(parser.getResult().get(0));
        }
        return null;
    }

    /**
     * MQL QUERY
     * 
     */
    public static Map<String, ComputingEnvironment> fetchComputingEnvironments(Matrix matrix, Person person,
                    Set<HasMembers.Role> roles, Set<HasMembers.State> states, Set<ComputingEnvironment.Type> types,
                    String envName) throws MatrixException, MQLException
    {

        // Builds one expand from the person over "Has Members" with optional role, state, type and
        // name filters, then turns each matching relationship into its environment. Null or empty
        // filter sets simply add no condition.
        MQLFactory factory = new MQLFactory();
        // The expand goes "to" the person, so the environment sits at the from end of each
        // relationship. That is why the type test and the selected environment attributes below
        // use the from side.
        MQLExpandBus expandBus = factory.expand().businessobject(factory.businessobject(person)).to()
                        .relationship("Has Members");

        StringBuilder condition = new StringBuilder();
        // One buffer collects the comma-separated values for each filter in turn. It is reset
        // before the state and type lists because the role list may already occupy it.
        StringBuilder valuesCondition = new StringBuilder();

        StringBuilder roleCondition = new StringBuilder();
        if (roles != null && !roles.isEmpty())
        {
            roleCondition.append("(");
            for (HasMembers.Role role : roles)
                valuesCondition.append(role.toString()).append(",");

            // Cuts the buffer back to just before the last comma, dropping the trailing separator.
            // "A,B," becomes "A,B".
            valuesCondition.setLength(valuesCondition.lastIndexOf(","));

            roleCondition.append(MatrixUtil.attribute("CEnv User Role"));

            // Produces a clause of the form "(<role attribute> matchlist 'A,B' ',')", which tests
            // the attribute against every listed value using ',' as the list separator.
            roleCondition.append(" matchlist '").append(valuesCondition.toString()).append("' ','");
            roleCondition.append(")");
        }
        // State condition
        StringBuilder stateCondition = new StringBuilder();
        if (states != null && !states.isEmpty())
        {
            // Clears the role values so the state list does not inherit them.
            valuesCondition.setLength(0);

            stateCondition.append("(");
            for (HasMembers.State state : states)
                valuesCondition.append(state.toString()).append(",");

            valuesCondition.setLength(valuesCondition.lastIndexOf(","));
            stateCondition.append(MatrixUtil.attribute("CEnv User State"));
            stateCondition.append(" matchlist '").append(valuesCondition.toString()).append("' ','");
            stateCondition.append(")");
        }

        // Type condition
        StringBuilder typeCondition = new StringBuilder();
        if (types != null && !types.isEmpty())
        {
            valuesCondition.setLength(0);

            typeCondition.append("(");
            for (ComputingEnvironment.Type type : types)
                valuesCondition.append(type.toString()).append(",");

            valuesCondition.setLength(valuesCondition.lastIndexOf(","));
            // The "from." prefix makes the type test apply to the environment at the from end
            // rather than to the relationship.
            typeCondition.append("from.").append(MatrixUtil.attribute("Environment Type"));
            typeCondition.append(" matchlist '").append(valuesCondition.toString()).append("' ','");
            typeCondition.append(")");
        }

        // The three clauses are joined with AND only between non-empty parts, so any combination
        // of filters, including none, yields a well-formed expression.
        condition.append(roleCondition.toString());
        if (stateCondition.length() > 0)
        {
            if (condition.length() > 0)
                condition.append(" AND ");
            condition.append(stateCondition.toString());
        }

        if (typeCondition.length() > 0)
        {
            if (condition.length() > 0)
                condition.append(" AND ");
            condition.append(typeCondition.toString());
        }

        // With no role, state or type filter, no relationship where clause is added at all.
        if (condition.length() > 0)
            expandBus.whereRelationship(factory.where().where(condition.toString()));

        if ((envName != null) && (!envName.isEmpty()))
        {
            // The name filter applies to the business object reached by the expand, which is the
            // environment.
            expandBus.whereBusinessobject(factory.where().where("name", "==", envName));
        }

        // Selects the relationship id, then the environment id and all attributes an empty
        // ComputingEnvironment declares, which HasMembers needs to build a populated environment.
        MQLStatement exec = expandBus
                        .selectRelationship(factory.select()
                                        .add("id")
                                        .addAttribute("")
                                        // attributes of relationship
                                        .addFrom("id")
                                        .addAllAttributesFrom(new ComputingEnvironment("").getAttributes().keySet()))
                        .build();

        try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec))
        {

            MQLParserRelationship parser = new MQLParserRelationship();
            parser.parse(reader);
            Map<String, ComputingEnvironment> map = new HashMap<>();

            for (IRelationship object : parser.getResult())
            {
                HasMembers hm = new HasMembers(object);
                // Keyed by environment name; several relationships to the same environment
                // collapse into a single entry.
                map.put(hm.getComputingEnvironment().getName(), hm.getComputingEnvironment());
            }

            return map;
        }
        catch (IOException e)
        {
            throw new MQLException("Problem while reading MQL Stream", e);
        }
    }
    
    /**
     * Same filter construction as fetchComputingEnvironments, but the caller chooses the
     * relationship attributes (fields) and environment attributes (fromFileds) to select.
     */
    public static Map<String, ComputingEnvironment> fetchComputingEnvironmentsWithSelect(Matrix matrix, Person person,
            Set<HasMembers.Role> roles, Set<HasMembers.State> states, Set<ComputingEnvironment.Type> types,
            String envName, Set<String> fromFileds,Set<String> fields) throws MatrixException, MQLException
    {

        MQLFactory factory = new MQLFactory();
        MQLExpandBus expandBus = factory.expand().businessobject(factory.businessobject(person)).to()
                .relationship("Has Members");

        StringBuilder condition = new StringBuilder();
        StringBuilder valuesCondition = new StringBuilder();

        StringBuilder roleCondition = new StringBuilder();
        if (roles != null && !roles.isEmpty())
        {
            roleCondition.append("(");
            for (HasMembers.Role role : roles)
                valuesCondition.append(role.toString()).append(",");

            valuesCondition.setLength(valuesCondition.lastIndexOf(","));

            roleCondition.append(MatrixUtil.attribute("CEnv User Role"));

            roleCondition.append(" matchlist '").append(valuesCondition.toString()).append("' ','");
            roleCondition.append(")");
        }
        // State condition
        StringBuilder stateCondition = new StringBuilder();
        if (states != null && !states.isEmpty())
        {
            valuesCondition.setLength(0);

            stateCondition.append("(");
            for (HasMembers.State state : states)
                valuesCondition.append(state.toString()).append(",");

            valuesCondition.setLength(valuesCondition.lastIndexOf(","));
            stateCondition.append(MatrixUtil.attribute("CEnv User State"));
            stateCondition.append(" matchlist '").append(valuesCondition.toString()).append("' ','");
            stateCondition.append(")");
        }

        // Type condition
        StringBuilder typeCondition = new StringBuilder();
        if (types != null && !types.isEmpty())
        {
            valuesCondition.setLength(0);

            typeCondition.append("(");
            for (ComputingEnvironment.Type type : types)
                valuesCondition.append(type.toString()).append(",");

            valuesCondition.setLength(valuesCondition.lastIndexOf(","));
            typeCondition.append("from.").append(MatrixUtil.attribute("Environment Type"));
            typeCondition.append(" matchlist '").append(valuesCondition.toString()).append("' ','");
            typeCondition.append(")");
        }

        condition.append(roleCondition.toString());
        if (stateCondition.length() > 0)
        {
            if (condition.length() > 0)
                condition.append(" AND ");
            condition.append(stateCondition.toString());
        }

        if (typeCondition.length() > 0)
        {
            if (condition.length() > 0)
                condition.append(" AND ");
            condition.append(typeCondition.toString());
        }

        if (condition.length() > 0)
            expandBus.whereRelationship(factory.where().where(condition.toString()));

        if ((envName != null) && (!envName.isEmpty()))
        {
            expandBus.whereBusinessobject(factory.where().where("name", "==", envName));
        }

        MQLStatement exec;
        // When fields is null, the expand runs without any select and fromFileds is not consulted.
        if( fields == null) {
        	exec = expandBus.build();
        }else {
	        // fields are selected on the relationship and fromFileds on the environment at the
	        // from end, together with both ids.
	        exec = expandBus
	                .selectRelationship(factory.select()
	                        .add("id")
	                        .addAllAttributes(fields)
	                        // attributes of relationship
	                        .addFrom("id")
	                        .addAllAttributesFrom(fromFileds))
	                .build();
        }
        
        try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec))
        {

            MQLParserRelationship parser = new MQLParserRelationship();
            parser.parse(reader);
            Map<String, ComputingEnvironment> map = new HashMap<>();

            for (IRelationship object : parser.getResult())
            {
                HasMembers hm = new HasMembers(object);
                // As in fetchComputingEnvironments, entries are keyed by environment name, so
                // duplicates by name keep the last one parsed.
                map.put(hm.getComputingEnvironment().getName(), hm.getComputingEnvironment());
            }

            return map;
        }
        catch (IOException e)
        {
            throw new MQLException("Problem while reading MQL Stream", e);
        }
    }

    /**
     * fetch ce with cache
     * 
     */
    public static ComputingEnvironment fetchComputingEnvironmentCached(Matrix matrix, ComputingEnvironment env)
                    throws MQLException
    {
    	
		try {
	        logger.debug("Computing environment fname {} " + env.getName() );
			// The cache key is "ce-" + name + "-Cached". On a hit, the cached object is returned
			// and the passed env is left untouched.
			ComputingEnvironment obj = (ComputingEnvironment)
				Cache.spread.get("ce-"+env.getName() + "-Cached", matrix );
				if(obj != null) {
			        return obj;
				}else {
	        		// On a miss, the passed env is filled from the database and then stored
	        		// itself. Later changes the caller makes to it are therefore seen by future
	        		// cache hits.
	        		matrix.fetch(env);
			        logger.debug("Computing environment not found in cache {} " + env );
	    			Cache.spread.put("ce-"+env.getName()+"-Cached", env);
	        		return env;
				}
		}
		catch (MatrixException err) {
            // A MatrixException from the fetch is rethrown as MQLException; failures from the
            // cache lookup itself are not caught here.
            throw new MQLException("Problem while getting ce", err);
		}
    }

    /**
     * Fetch all admins of an environment
     *
     */
    public static Map<String, Person> fetchAdmins(Matrix matrix, ComputingEnvironment env)
                    throws MatrixException, MQLException
    {
        // Active admins only. The final argument true makes the map keyed by each person's login
        // instead of their name.
        return fetchMembers(matrix, env, HasMembersUtil.getRoleSetAdmin(), HasMembersUtil.getStateSetActive(), null, true);
    }

    /**
     * Fetch all members of an environment
     *
     */
    public static Map<String, Person> fetchMembers(Matrix matrix, ComputingEnvironment env, Set<HasMembers.Role> roles,
                    Set<HasMembers.State> states, String personLogin) throws MatrixException, MQLException
    {
        // Delegates with returnByPersonLogin false, so the result is keyed by person name.
        return fetchMembers(matrix, env, roles, states, personLogin, false);
    }

    /**
     * Fetch all members by login or person name
     *
     */
    public static Map<String, Person> fetchMembers(Matrix matrix, ComputingEnvironment env, Set<HasMembers.Role> roles,
                    Set<HasMembers.State> states, String personLoginOrName, boolean returnByPersonLogin)
                    throws MatrixException, MQLException
    {

        MQLFactory factory = new MQLFactory();
        // The expand goes "from" the environment, so persons sit at the to end of each "Has
        // Members" relationship; their attributes are selected with the To variants below.
        MQLExpandBus expandBus = factory.expand().businessobject(factory.businessobject(env)).from()
                        .relationship("Has Members");

        StringBuilder condition = new StringBuilder();
        
        StringBuilder valuesCondition = new StringBuilder();

        StringBuilder roleCondition = new StringBuilder();
        if (roles != null && !roles.isEmpty())
        {
            roleCondition.append("(");

            for (HasMembers.Role role : roles)
                valuesCondition.append(role.toString()).append(",");

            // Drops the trailing comma of the role list, as in fetchComputingEnvironments. "A,B,"
            // becomes "A,B".
            valuesCondition.setLength(valuesCondition.lastIndexOf(","));

            roleCondition.append(MatrixUtil.attribute("CEnv User Role"));

            roleCondition.append(" matchlist '").append(valuesCondition.toString()).append("' ','");
            roleCondition.append(")");
        }
        // State condition
        StringBuilder stateCondition = new StringBuilder();
        if (states != null && !states.isEmpty())
        {
            // Cleared before reuse so the state list does not start with role values.
            valuesCondition.setLength(0);
            
            stateCondition.append("(");

            for (HasMembers.State state : states)
                valuesCondition.append(state.toString()).append(",");

            valuesCondition.setLength(valuesCondition.lastIndexOf(","));
            stateCondition.append(MatrixUtil.attribute("CEnv User State"));
            stateCondition.append(" matchlist '").append(valuesCondition.toString()).append("' ','");
            stateCondition.append(")");
        }

        // Role and state clauses are joined with AND only when both exist; with neither, no where
        // clause is set.
        condition.append(roleCondition.toString());

        if (stateCondition.length() > 0)
        {
            if (condition.length() > 0)
                condition.append(" AND ");
            condition.append(stateCondition.toString());
        }

        if (condition.length() > 0)
            expandBus.whereRelationship(factory.where().where(condition.toString()));

        if (personLoginOrName != null && !personLoginOrName.isEmpty())
        {
            // Although the parameter may hold a login, it is compared against the person object's
            // name.
            expandBus.whereBusinessobject(factory.where().where("name", "==", personLoginOrName));
        }

        // Selects the relationship id, the environment id at the from end and every attribute of
        // an empty Person at the to end, which HasMembers uses to build the person.
        MQLStatement exec = expandBus
                        .selectRelationship(factory.select()
                                        .add("id")
                                        .addAttribute("")
                                        // attributes of relationship
                                        .addFrom("id")
                                        .addAllAttributesTo(BusinessObjectFactory.getInstance().getPerson("").getAttributes()
                                                        .keySet()))
                        .build();

        try (Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec))
        {

            MQLParserRelationship parser = new MQLParserRelationship();
            parser.parse(reader);
            Map<String, Person> map = new HashMap<>();

            for (IRelationship object : parser.getResult())
            {
                HasMembers hm = new HasMembers(object);
                // When keyed by login, getLogin receives the Matrix handle to resolve it. Two
                // persons mapping to the same key keep only the last one parsed.
                if (returnByPersonLogin)
                {
                    map.put(hm.getPerson().getLogin(matrix), hm.getPerson());
                }
                else
                {
                    map.put(hm.getPerson().getName(), hm.getPerson());
                }
            }

            return map;
        }
        catch (IOException e)
        {
            throw new MQLException("Problem while reading MQL Stream", e);
        }
    }

    /**
     * Builds a name-keyed map. Environments with the same name overwrite earlier ones, so the map
     * can be smaller than the list.
     */
    public static Map<String, ComputingEnvironment> toMap(List<ComputingEnvironment> envList)
    {
        Map<String, ComputingEnvironment> map = new HashMap<>();
        for (ComputingEnvironment env : envList)
        {
            map.put(env.getName(), env);
        }
        return map;
    }

    /**
     * Filter map by ce type
     *
     */
    public static Map<String, ComputingEnvironment> filter(Map<String, ComputingEnvironment> mapComputingEnv,
                    ComputingEnvironment.Type type) throws MatrixException
    {
        // Copies only the entries whose environment type equals the requested one, keeping the
        // original keys; the input map is not modified.
        Map<String, ComputingEnvironment> res = new HashMap<>();
        for (Map.Entry<String, ComputingEnvironment> entry : mapComputingEnv.entrySet())
        {
            ComputingEnvironment env = entry.getValue();
            if (env.getEnvironmentType().equals(type))
            {
                res.put(entry.getKey(), env);
            }
        }

        return res;
    }


    /**
     * logger
     * 
     */
    static Logger logger = LoggerFactory.getLogger(ComputingEnvironmentUtil.class);

    /**
     * util
     * 
     */
    public static Set<ComputingEnvironment.Type> getTypeSetPlatform()
    {
        // Each call returns a new mutable set, so callers may change it without affecting other
        // calls.
        Set<ComputingEnvironment.Type> set = new HashSet<>();
        set.add(ComputingEnvironment.Type.Platform);
        return set;
    }

    public static Set<ComputingEnvironment.Type> getTypeSetWU()
    {
        Set<ComputingEnvironment.Type> set = new HashSet<>();
        set.add(ComputingEnvironment.Type.WU);
        return set;
    }

    /**
     * Set with both the platform and WU types, for filters that accept either.
     */
    public static Set<ComputingEnvironment.Type> getTypeSetPlatformAndWU()
    {
        Set<ComputingEnvironment.Type> set = new HashSet<>();
        set.add(ComputingEnvironment.Type.Platform);
        set.add(ComputingEnvironment.Type.WU);
        return set;
    }

    public static List<AuthorizedAppOn> getAuthorizedAppOnRelations(final Matrix matrix, final ComputingEnvironment env,
                    Set<AuthorizedAppOn.Visibility> visibilies, Set<AuthorizedAppOn.Status> status) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Expands "to" the environment over "AutorizedAppOn"; the application therefore sits at
        // the from end and is read with the From selects.
        MQLExpandBus expandBus = factory.expand().businessobject(factory.businessobject(env)).to()
                        .relationship("AutorizedAppOn");

        StringBuilder conditionVisibility = new StringBuilder();

        StringBuilder condittionStatus = new StringBuilder();

        if (visibilies != null && !visibilies.isEmpty())
        {
            conditionVisibility.append(MatrixUtil.attribute(("App Visibility")));
            conditionVisibility.append(" matchlist '");
            for (AuthorizedAppOn.Visibility vis : visibilies)
                conditionVisibility.append(vis.toString()).append(",");
            // Removes the trailing comma from the visibility list before closing the matchlist.
            // "A,B," becomes "A,B".
            conditionVisibility.setLength(conditionVisibility.lastIndexOf(","));
            conditionVisibility.append("' ','");
        }

        if (status != null && !status.isEmpty())
        {
            condittionStatus.append(MatrixUtil.attribute("App Status"));
            condittionStatus.append(" matchlist '");

            for (AuthorizedAppOn.Status st : status)
                condittionStatus.append(st.toString()).append(",");
            // Same trailing-comma trim for the status list.
            condittionStatus.setLength(condittionStatus.lastIndexOf(","));
            condittionStatus.append("' ','");
        }

        // A where clause is added only when at least one filter exists. With both, the visibility
        // clause comes first and the status clause is ANDed on; with only status, it stands alone.
        if (conditionVisibility.length() > 0 || condittionStatus.length() > 0)
        {
            MQLWhere where = factory.where();
            if (conditionVisibility.length() > 0)
            {
                where.where(conditionVisibility.toString());
                if (condittionStatus.length() > 0)
                    where.andWhere(condittionStatus.toString());
            }
            else
            {
                where.where(condittionStatus.toString());
            }
            expandBus.whereRelationship(where);
        }

        // Selects the relationship's own attributes and those of the application at the from end,
        // so each AuthorizedAppOn carries its application.
        MQLStatement exec = expandBus.selectRelationship(factory.select()
                        .add("id")
                        .addAllAttributes(new AuthorizedAppOn().getAttributes().keySet())
                        .addAllAttributesFrom(new Application("").getAttributes().keySet()))
                        .build();

        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(reader);

        List<AuthorizedAppOn> AuthorizedAppOn = new ArrayList<>();
        for (IRelationship o : parser.getResult())
        {
            AuthorizedAppOn.add(new AuthorizedAppOn(o));
        }

        return AuthorizedAppOn;

    }

    public static List<AuthorizedAppOn> getPublicActiveCustomApps(final Matrix matrix, final ComputingEnvironment env,
                    List<String> fromAttributeList) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Fixed filter: only links whose status is Active and whose visibility is Public.
        MQLWhere where = factory.where()
            .where(MatrixUtil.attribute(("App Status")) + " == '" + AuthorizedAppOn.Status.Active + "'")
            .andWhere(MatrixUtil.attribute(("App Visibility")) + " == '" + AuthorizedAppOn.Visibility.Public + "'");
        
        MQLSelect select = factory.select();
        select.add("id");
        // When fromAttributeList is null, only the relationship id is selected, so the application
        // data on each result is limited.
        if (fromAttributeList != null)
            select.addAllAttributesFrom(fromAttributeList);

        MQLStatement exec = factory.expand().businessobject(factory.businessobject(env)).to()
                .relationship("AutorizedAppOn")
                .whereRelationship(where)
                .selectRelationship(select).build();
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(MQLCommand.executeStreamed(matrix.getContext(), exec));
        List<AuthorizedAppOn> authList = new ArrayList<>();
        for (IRelationship o : parser.getResult())
        {
            authList.add(new AuthorizedAppOn(o));
        }
        
        return authList;
    }

    public static List<AuthorizedRoleOn> getAuthorizedRoleOnRelations(final Matrix matrix, final ComputingEnvironment env)
                    throws MQLException, MatrixException
    {
        MQLFactory factory = new MQLFactory();
        // All relationship attributes and all attributes of an empty Role at the from end are
        // selected, giving fully populated AuthorizedRoleOn objects.
        MQLStatement exec = factory.expand().businessobject(factory.businessobject(env)).to()
                        .relationship("AutorizedRoleOn")
                        .selectRelationship(factory.select()
                                        .add("id")
                                        .addAllAttributes(new AuthorizedRoleOn().getAttributes().keySet())
                                        .addAllAttributesFrom(new Role("").getAttributes().keySet()))
                        .build();
        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(reader);

        List<AuthorizedRoleOn> authorizedRoleOnList = new ArrayList<>();
        for (IRelationship o : parser.getResult())
        {
            authorizedRoleOnList.add(new AuthorizedRoleOn(o));
        }

        return authorizedRoleOnList;
    }

    public static List<AuthorizedRoleOn> getAuthorizedRoleOnRelations(final Matrix matrix, final ComputingEnvironment env,
                    List<String> fromAttributeList, List<String> toAttributeList) throws MQLException, MatrixException
    {
        MQLFactory factory = new MQLFactory();
        MQLSelect select = factory.select();
        select.add("id");
        // fromAttributeList is selected on the relationship itself, while toAttributeList below is
        // selected on the object at the from end.
        if (fromAttributeList != null)
            select.addAllAttributes(fromAttributeList);
        if (toAttributeList != null)
        {
            select.addAllAttributesFrom(toAttributeList);
            // The generic modification date of the from-end object is selected only together with
            // toAttributeList.
            select.addFrom("modified.generic");
        }
        MQLStatement exec = factory.expand().businessobject(factory.businessobject(env)).to()
                        .relationship("AutorizedRoleOn")
                        .selectRelationship(select).build();
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(MQLCommand.executeStreamed(matrix.getContext(), exec));
        List<AuthorizedRoleOn> authList = new ArrayList<>();
        for (IRelationship o : parser.getResult())
        {
            authList.add(new AuthorizedRoleOn(o));
        }
        
        return authList;
    }
    
    /**
     * Hasmember
     * 
     */

    public static List<HasMembers> getHasMembersRelations(final Matrix matrix, final ComputingEnvironment env) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Reads only the relationship id and its own attributes; no person data is selected.
        MQLStatement exec = factory.expand().businessobject(factory.businessobject(env)).from()
                        .relationship("Has Members")
                        .selectRelationship(factory.select().add("id").addAllAttributes(new HasMembers().getAttributes().keySet())).build();
 
        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(reader);

        List<HasMembers> hasMembersList = new ArrayList<>();
        for (IRelationship o : parser.getResult())
        {
            hasMembersList.add(new HasMembers(o));
        }
        
        return hasMembersList;
    }
    public static List<HasMembers> getHasMembersRelationsWithPerson(final Matrix matrix, final ComputingEnvironment env) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Adds the person's type, name, revision, id and every attribute of an empty Person, read
        // from the to end of each relationship.
        MQLStatement exec = factory.expand().businessobject(factory.businessobject(env)).from()
                        .relationship("Has Members")
                        .selectRelationship(factory.select().add("id").addAllAttributes(new HasMembers().getAttributes().keySet())
                            .addTo("type")
                            .addTo("name")
                          .addTo("revision")
                            .addTo("id")
                            .addAllAttributesTo(BusinessObjectFactory.getInstance().getPerson("").getAttributes().keySet()))
                            .build();
                        
        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(reader);

        List<HasMembers> hasMembersList = new ArrayList<>();
        for (IRelationship o : parser.getResult())
        {
            hasMembersList.add(new HasMembers(o));
        }
        
        return hasMembersList;
    }
    
    public static List<HasMembers> getHasMembersRelationsWithPersonUID(final Matrix matrix, final ComputingEnvironment env) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Lighter variant that selects only the PersonUniqueID attribute from the person instead
        // of all person attributes.
        MQLStatement exec = factory.expand().businessobject(factory.businessobject(env)).from()
                        .relationship("Has Members")
                        .selectRelationship(factory.select().add("id")
                                    .addAllAttributes(new HasMembers().getAttributes().keySet())
                                    .addTo("type")
                                    .addTo("name")
                                    .addTo("revision")
                                    .addTo("id")
                                    .addAttributeTo("PersonUniqueID")
                                    )
                            .build();
        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(reader);
        List<HasMembers> hasMembersList = new ArrayList<>();
        for (IRelationship o : parser.getResult())
        {
            hasMembersList.add(new HasMembers(o));
        }
        
        return hasMembersList;
    }
    
    public static Map<String, IsRemoved> getIsRemovedRelationsWithPerson(final Matrix matrix, final ComputingEnvironment env) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Expands "to" the environment over "IsRemoved", so the removed person is at the from end.
        // The relationship's Anonymised attribute is read alongside.
        MQLStatement exec = factory.expand().businessobject(factory.businessobject(env)).to()
                        .relationship("IsRemoved")
                        .selectRelationship(factory.select().add("id").addAttribute("Anonymised")
                            .addFrom("type")
                            .addFrom("name")
                          .addFrom("revision")
                            .addFrom("id"))
                            .build();                
        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(reader);

        Map<String, IsRemoved> removedUserMap = new HashMap<>();
        for (IRelationship o : parser.getResult())
        {
            IsRemoved ir = new IsRemoved(o);
            // Keyed by person name; a person with several removal links keeps only the last one
            // parsed.
            removedUserMap.put(ir.getPerson().getName(),ir);
        }
        
        return removedUserMap;
    }
    
    public static Map<String, IsRemoved> getIsRemovedRelationsWithPersonUID(final Matrix matrix, final ComputingEnvironment env) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Same as getIsRemovedRelationsWithPerson, plus the person's PersonUniqueID attribute.
        MQLStatement exec = factory.expand().businessobject(factory.businessobject(env)).to()
                        .relationship("IsRemoved")
                        .selectRelationship(factory.select().add("id").addAttribute("Anonymised")
                            .addFrom("type")
                            .addFrom("name")
                          .addFrom("revision")
                            .addFrom("id")
                            .addAttributeFrom("PersonUniqueID"))
                            .build();                
        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(reader);

        Map<String, IsRemoved> removedUserMap = new HashMap<>();
        for (IRelationship o : parser.getResult())
        {
            IsRemoved ir = new IsRemoved(o);
            removedUserMap.put(ir.getPerson().getName(),ir);
        }
        
        return removedUserMap;
    }
    
    /**
     * Hasmember
     * 
     */

    public static List<HasMembers> getPendingHasMembersRelations(final Matrix matrix, final ComputingEnvironment env) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Like getHasMembersRelations, restricted to relationships whose state attribute equals
        // PENDING.
        MQLStatement exec = factory.expand().businessobject(factory.businessobject(env)).from()
                        .relationship("Has Members")
                        .selectRelationship(factory.select().add("id").addAllAttributes(new HasMembers().getAttributes().keySet()))
                        .whereRelationship(factory.where().where(MatrixUtil.attribute("CEnv User State")+" == '" + HasMembers.State.PENDING + "'"))
                        .build();
        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(reader);

        List<HasMembers> hasMembersList = new ArrayList<>();
        for (IRelationship o : parser.getResult())
        {
            hasMembersList.add(new HasMembers(o));
        }
        
        return hasMembersList;
    }
    /**
     * Check if platform is consumed (=has at least 1 hasmember relationship)
     * 
     */

    public static boolean isPlatformConsumed(final Matrix matrix, final ComputingEnvironment env) throws MQLException
    {

        MQLFactory factory = new MQLFactory();
        MQLWhere where = factory.where().where("relationship[Has Members]");


        // The temporary query targets the environment by name and keeps it only if it has a "Has
        // Members" relationship, so any output means the platform is in use.
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", env.getName())).where(where)
                        .build();
        
        try
        {
        	 String res = MQLCommand.execute(matrix.getContext(), exec);

             // A null or empty response yields false.
             return res != null ? !res.isEmpty() : false;
        }
        catch (MatrixException me)
        {
            // A logger bound to Matrix.class is used here, so this error is logged under that
            // category.
            Logger logger = LoggerFactory.getLogger(Matrix.class);
            logger.error(me.getMessage(), me);
            throw new MQLException("Impossible to check relationship existence", me);
        }
        
    }

    /**
     * get granted users : ie users with state Active and role Admin or Member assigned with this environment
     * 
     */

    public static List<String> getGrantedUsers(final Matrix matrix, final ComputingEnvironment env) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Active links whose role matches the admin or member value; the result is the name of
        // each person at the to end, with one entry per relationship.
        MQLStatement exec = factory.expand().businessobject(factory.businessobject( env)).from()
                        .relationship("Has Members")
                        .whereRelationship(factory.where()
                                        .where("attribute[CEnv User Role] matchlist '" + HasMembers.Role.ADMIN + "," + HasMembers.Role.MEMBRE + ",' ','")
                                        .andWhere("attribute[CEnv User State] == '" + HasMembers.State.ACTIVE + "'"))

                        .build();

        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), exec);
        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(reader);

        List<String> hasMembersList = new ArrayList<>();
        for (IRelationship o : parser.getResult())
        {
            hasMembersList.add(o.getToBusinessobject().getName());
        }
        return hasMembersList;
    }

    public static List<ComputingEnvironment> fetchAll(final Matrix matrix) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // No type or name condition is applied, so platforms and WUs alike are returned, each with
        // its current state and every ComputingEnvironment attribute.
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", "*"))
                        .select(factory.select().add("id").add("current")
                                        .addAllAttributes(new ComputingEnvironment("").getAttributes().keySet())).build();

        List<ComputingEnvironment> envList = new ArrayList<>();
        String res = MQLCommand.execute(matrix.getContext(), exec);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(res);
        for (IBusinessObject bo : parser.getResult())
        {
            envList.add(new ComputingEnvironment(bo));
        }

        return envList;
    }

    public static List<ComputingEnvironment> fetchByWuTenant(final Matrix matrix, final String wuName) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Returns every environment whose Linked Environment attribute equals wuName, with only
        // id, state and Environment Name populated.
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", "*"))
                        .where(factory.where()
                                        .where(MatrixUtil.attribute("Linked Environment"), "==", wuName))
                        .select(factory.select().add("id")
                                        .add("current")
                                        .addAttribute("Environment Name")
                                        ).build();

        List<ComputingEnvironment> envList = new ArrayList<>();
        String res = MQLCommand.execute(matrix.getContext(), exec);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(res);
        for (IBusinessObject bo : parser.getResult())
        {
            envList.add(new ComputingEnvironment(bo));
        }

        return envList;
    }
    
    private static Map<String, ComputingEnvironment> fetchCEsWithSelect(Matrix matrix, String computingEnvs, Set<String> fields) throws MatrixException, MQLException {
        MQLFactory factory = new MQLFactory();
        // computingEnvs is a comma-separated name list and "-" the revision, so a single query
        // covers all the listed names.
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", computingEnvs, "-"))
                        .select(factory.select().add("id")
                                        .addAllAttributes(fields)).build();
        Map<String, ComputingEnvironment> mapCompEnv = new HashMap<>();
        String res = MQLCommand.execute(matrix.getContext(), exec);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(res);
        for (IBusinessObject bo : parser.getResult())
        {
        	// Applies the same fallback as instanceOFSCE on the parsed object before wrapping it.
        	// An environment "ENV1" with an empty online instance gets "ENV1".
        	if (bo.getAttribute("Environment Onlineinstance").isEmpty()) {
                logger.debug("Warning : Fallback for null OnlineInstance");
                bo.setAttribute("Environment Onlineinstance", bo.getName());
            }
            mapCompEnv.put(bo.getName(),new ComputingEnvironment(bo));
        }
        
        return mapCompEnv;
    }

	/**
	 * Returns the first parsed environment for the given name or pattern with the requested
	 * attributes, or null when nothing matches. Any further rows are ignored.
	 */
	public static ComputingEnvironment fetchOnePlatformWithSelect(final Matrix matrix, String computingEnv, Set<String> fields)
			throws MatrixException, MQLException {
		MQLFactory factory = new MQLFactory();
		MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", computingEnv))
				.select(factory.select().add("id").addAllAttributes(fields)).build();
		String res = MQLCommand.execute(matrix.getContext(), exec);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(res);
        for (IBusinessObject bo : parser.getResult())
        {
            return new ComputingEnvironment(bo);
        }
        return null;
	}

    public static ComputingEnvironment fetchByOTT(final Matrix matrix, final String ott) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Searches every environment for one whose Environment OTT attribute equals ott. The first
        // match is returned fully populated, or null when none exists.
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", "*"))
                        .where(factory.where()
                                        .where(MatrixUtil.attribute("Environment OTT"), "==", ott))
                        .select(factory.select().add("id")
                                        .add("current")
                                        .addAllAttributes(new ComputingEnvironment("")
                                                        .getAttributes()
                                                        .keySet())).build();

        String res = MQLCommand.execute(matrix.getContext(), exec);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(res);
        for (IBusinessObject bo : parser.getResult())
        {
            return new ComputingEnvironment(bo);
        }
        return null;

    }

    public static boolean isPublic(ComputingEnvironment env)
    {
    	// A non-null environment counts as public when its name contains "print" in any case, for
    	// example "MyPrintEnv", or when isDSTenant reports true.
    	if( env != null && (env.getName().toLowerCase().contains("print") || env.isDSTenant() ))
    		return true;
    	
    	return false;
    }
    
    public static int countLinked(final Matrix matrix, final ComputingEnvironment env)
            throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();

        MQLParserBus parser = new MQLParserBus();
        // Counts environments whose Linked Environment attribute names env; only ids are selected,
        // and the count is the number of parsed rows.
        Reader res = MQLCommand.executeStreamed(matrix.getContext(),
                factory.tempQuery(factory.businessobject("Computing Environment", "*"))
                        .where(factory.where()
                                .where(MatrixUtil.attribute("Linked Environment"), "==", env.getName()))
                        .select(factory.select().add("id")).build());
        parser.parse(res);

        return parser.getResult().size();

    }

    public static Map<String, String> getStats(final Matrix matrix, final ComputingEnvironment p) throws MatrixException, MQLException, IOException, DSLSException
    {
    	// The repository is obtained once and used for the licensed-role and role counts below.
    	UserRoleRepository userRoleRepository = FactoryRepository.getInstance().getUserRoleRepository(matrix);

        Map<String, String> stats = new HashMap<>();
        String nEnv = p.getName();

        MQLFactory factory = new MQLFactory();

        // Three expand criteria over "Has Members" from p: admin role, member role and pending
        // state. Each feeds an evaluate statement below.
        MQLWhere adminWhere = factory.where().where(MatrixUtil.attribute("CEnv User Role") + ".value == '" + HasMembers.Role.ADMIN + "'");
        MQLExpandBus adminEbus = factory.expand().businessobject(factory.businessobject(p)).from()
                        .relationship("Has Members")
                        .whereRelationship(adminWhere);

        MQLWhere memberWhere = factory.where().where(MatrixUtil.attribute("CEnv User Role") + ".value == '" + HasMembers.Role.MEMBRE + "'");
        MQLExpandBus memberEbus = factory.expand().businessobject(factory.businessobject(p)).from()
                        .relationship("Has Members")
                        .whereRelationship(memberWhere);

        MQLWhere pendingWhere = factory.where().where(MatrixUtil.attribute("CEnv User State") + ".value == '" + HasMembers.State.PENDING + "'");
        MQLExpandBus pendigEbus = factory.expand().businessobject(factory.businessobject(p)).from()
                        .relationship("Has Members")
                        .whereRelationship(pendingWhere);

        // "count TRUE" evaluated over an expand makes the server return the number of matching
        // relationships as text. That text is stored unchanged under "admin", "member" and
        // "pending".
        MQLStatement stmtAdmin = new MQLFactory().evaluate().expression("count TRUE").on().criteria().expand(adminEbus).build();
        stats.put("admin", MQLCommand.execute(matrix.getContext(), stmtAdmin));

        MQLStatement stmtMember = new MQLFactory().evaluate().expression("count TRUE").on().criteria().expand(memberEbus).build();
        stats.put("member", MQLCommand.execute(matrix.getContext(), stmtMember));

        MQLStatement stmtPending = new MQLFactory().evaluate().expression("count TRUE").on().criteria().expand(pendigEbus).build();
        stats.put("pending", MQLCommand.execute(matrix.getContext(), stmtPending));
       
        // Number of licensed roles for this platform under the first platform license, later
        // published as "rolePlatform" and used below to choose the role-counting method.
        Integer licensedRoleCount =  userRoleRepository.countByPlatformAndByRoleAndIsLicensed(p.getName(),ProductUtil.firstPlatformLicense());
        // The set of platforms to report on starts with p alone; in cloud mode, its linked
        // environment is added when it exists.
        Map<String, ComputingEnvironment> platforms = new HashMap<>();
        platforms.put(nEnv,p);

        boolean cloud = EnvPropertyUtil.isCloud(matrix.getContext());
        //retrieve role value
        if (cloud)
        {
            // stats for linked environment only in Cloud Env
            if (null != p.getLinkedEnvironment() && !p.getLinkedEnvironment().isEmpty())
            {
                // The linked environment is fetched only if it exists, so its attributes are
                // loaded before it joins the platform map.
                ComputingEnvironment lp = new ComputingEnvironment(p.getLinkedEnvironment());
                if (matrix.exists(lp))
                {
                    matrix.fetch(lp);
                    platforms.put(lp.getName(), lp);
                }
            }
            int roleCount = 0;
        	// Public platforms, per isPublic, report a role count of 0. Otherwise a licensed count
        	// below 100000 uses countOfRoleByPlatform, and 100000 or more uses
        	// countOfRoleByPlatformPCS.
        	if( !isPublic(p) ) {
                //roles are not counted for public or print tenants
            	if( licensedRoleCount < 100000) {
                	roleCount = userRoleRepository.countOfRoleByPlatform(platforms);
            	}else {
            		//managed by PCS
                	roleCount = userRoleRepository.countOfRoleByPlatformPCS(platforms);
            	}
        	}

            stats.put("role", roleCount + "");
        }
        else
        {
            // Outside cloud mode, getOPStat supplies both "role" and "expire" (always "0"), so the
            // cloud-only expiry block below is skipped.
            stats.putAll(getOPStat( matrix, p));
        }
        stats.put("rolePlatform", licensedRoleCount + "");

        int nRequests = 0;

        // Counts notification objects for p whose status is NEW or READ and whose display flag is
        // TRUE; the evaluated count text is converted to an integer.
        MQLWhere mqlWhere = factory.where().where(MatrixUtil.attribute("MyAppsNotifStatus") + " matchlist 'NEW,READ' ','")
        	.andWhere(MatrixUtil.attribute("MyAppsNotifDisplay") + " == TRUE")
        	.andWhere(MatrixUtil.attribute("MyAppsNotifEnvironment") + " == " + p.getName());
        MQLStatement statement = new MQLFactory().evaluate().expression("count TRUE").on().criteria()
                .tempquerybus(factory.tempQuery(factory.businessobject("MyAppsNotifProduct", "*")).where(mqlWhere)).build();
        nRequests = nRequests + new Integer(MQLCommand.execute(matrix.getContext(), statement));

        // Unlike the role block, this runs in both modes: notifications of the linked environment
        // are added when that environment exists.
        if(!p.getLinkedEnvironment().equals("")) {
        	ComputingEnvironment lp = new ComputingEnvironment(p.getLinkedEnvironment());
            if (matrix.exists(lp))
            {
                matrix.fetch(lp);
                mqlWhere = factory.where().where(MatrixUtil.attribute("MyAppsNotifStatus") + " matchlist 'NEW,READ' ','")
        	        	.andWhere(MatrixUtil.attribute("MyAppsNotifDisplay") + " == TRUE")
        	        	.andWhere(MatrixUtil.attribute("MyAppsNotifEnvironment") + " == " + lp.getName());
                statement = new MQLFactory().evaluate().expression("count TRUE").on().criteria()
                        .tempquerybus(factory.tempQuery(factory.businessobject("MyAppsNotifProduct", "*")).where(mqlWhere)).build();
                nRequests = nRequests + new Integer(MQLCommand.execute(matrix.getContext(), statement));

            }        	
        }

        

        stats.put("request", nRequests + "");

        // License information is requested once for every platform in the map, which holds p and
        // possibly its linked environment.
        DSLSInfosEnvironments myDSLS = DSLSApi.environment(matrix, platforms.keySet());
        //Compute nearly full
        long nearlyFull = 0;
        List<String> platNames = new ArrayList<>(platforms.keySet());
        for( int i=0; i<platNames.size(); i++) {
            DSLSInfosEnvironment myEnv = myDSLS.get(platforms.get(platNames.get(i)));
            Map<License, Integer> countPerLicense;
            // Per-license assigned counts for this platform, limited to the licenses DSLS reports
            // for it. The copy keeps the lambda below working on a local map.
            countPerLicense = new HashMap<>(FactoryRepository.getInstance().getUserRoleRepository(matrix).getCountPerLicense(platNames.get(i),myEnv.getLicenses()));

            // Adds this platform's nearly full licenses to the running total, so the debug line
            // shows the cumulative count, not a per-platform one.
            nearlyFull = nearlyFull + countPerLicense.keySet().stream().filter(s -> isNearlyFull(myEnv, countPerLicense, s)).count();
            
            logger.debug( "For the platform : {}, we have {} nearly full role", platNames.get(i), nearlyFull);
        }

        stats.put("nearlyFull", nearlyFull + "");
        
        if (cloud)
        {
            //compute expiring soon role

            int expiring = 0;

            for( int i=0; i<platNames.size(); i++) {
                logger.trace( "For the platform : {}", platNames.get(i));

            	DSLSInfosEnvironment myEnv = myDSLS.get(platforms.get(platNames.get(i)));

            	List<License> all = new ArrayList<>(myEnv.getLicenses());

                for (int j=0; j< all.size(); j++) {
                    Date now = new Date();

                    Date expire = myEnv.get(all.get(j)).getExpire();
                    logger.trace( "the license is : {} ,and it expire in {}", all.get(j).toString(), expire);

                    // Milliseconds until expiry. Only licenses not yet expired and under 30 whole
                    // days away count. 29.9 days truncates to 29 and counts; 30.5 truncates to 30
                    // and does not; a past date gives a negative diff and is skipped.
                    long diff = expire.getTime() - now.getTime();

                    if (diff > 0 && TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) < 30)
                    	expiring++;
                    
                }
            }
            stats.put("expire", expiring + "");

        }
        return stats;
    }

    private static boolean isNearlyFull(DSLSInfosEnvironment dslsEnvironment, Map<License, Integer> countPerLicense, License s) {
        // A license with a total of 0 is never nearly full, which also avoids a division by zero.
        int total = dslsEnvironment.get(s).getTotal();
        if (total == 0)
            return false;
        int value = countPerLicense.get(s);
        // Integer percentage, truncated and capped at 100. 9 of 10 gives 90 (true), 89 of 100
        // gives 89 (false), 12 of 10 gives 120 capped to 100 (true).
        value = (value * 100) / total;
        value = Math.min(value, 100);
        return value >= NEARLY_FULL_THRESHOLD;
    }

    // Get value for OP
    private static Map<String, String> getOPStat( final Matrix matrix, final ComputingEnvironment env) throws MatrixException, MQLException, IOException
    {

        MQLFactory factory = new MQLFactory();
        Map<String, String> stats = new HashMap<>();
        
        MQLSelect select = factory.select().add("personcount");
        // Lists every product with a personcount above 0, dumping only that count, so the output
        // is one number per line.
        MQLStatement statement = factory.list().product().pattern("*")
            .where(factory.where().where("personcount > 0"))
            .select(select)
            .dump().build();

        Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);

        int nbRole = 0;
        String str;
        // Use readers and writers to get streams of characters
        BufferedReader resultsReader = new BufferedReader(reader);
        // Sums the per-product counts line by line; a line that is not an integer makes the
        // Integer constructor throw NumberFormatException.
        while ((str = resultsReader.readLine()) != null)
        {
            nbRole += new Integer(str);
        }

        stats.put("role", nbRole + "");
        // No expiry data is computed here, so "expire" is fixed at "0".
        stats.put("expire", "0");
        return stats;
    }

    public static Set<ComputingEnvironment> retrieveLinkedPlatform(Matrix context, ComputingEnvironment ce)
            throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Platform-type environments whose Linked Environment attribute equals ce's name, selected
        // with their id only.
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", "*"))
                .where(factory.where()
                        .where(MatrixUtil.attribute("Environment Type"), "==", ComputingEnvironment.Type.Platform.toString())
                        .andWhere(MatrixUtil.attribute("Linked Environment"), "==", ce.getName()))
                .select(factory.select().add("id")).build();

        String res = MQLCommand.execute(context.getContext(), exec);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(res);

        Set<ComputingEnvironment> linkedPlatform = new HashSet<>();

        // Finding nothing is not an error: a warning is logged and an empty set is returned.
        if (parser.getResult().isEmpty())
        {
            logger.warn("No linked Platform found for {}", ce.getName());
        }
        else
        {
            for (IBusinessObject bo : parser.getResult())
            {
                linkedPlatform.add(new ComputingEnvironment(bo));
            }
        }

        return linkedPlatform;
    }

    public static void setLastUpdatedUser(Matrix matrix, ComputingEnvironment env, Date date) throws MQLException, MatrixException {
        // An environment without an id is fetched first so the update below targets the stored
        // object.
        if (!env.hasId()) {
            matrix.fetch(env);
        }
        env.setLastUpdatedUser(date);
        matrix.update(env);
    }
    
    public static Date getLastUpdatedUser(Matrix matrix, String environmentName) throws MQLException, MatrixException, IOException
    {
        String nDSLS = "";

        // Uses the appsdrivers statement API: a query on the named environment with one string
        // column holding the generic form of its LastUpdatedUser attribute.
        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement stmt = new BOStatement(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.Type.query,"Computing Environment", environmentName)
            .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "LastUpdatedUser")
                .addToken("generic", ""), "LastUpdatedUser", com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string);

        List<MQLObject> res = MQLDriver.execute(matrix.getContext(), stmt);
        // If several rows come back, the last one's value wins.
        for (MQLObject bo : res)
            nDSLS = (String) bo.getAttribute("LastUpdatedUser");

        // An empty value, including when no row matched, yields null; otherwise the generic date
        // text is parsed into a Date.
        return nDSLS.isEmpty()?null:DateFormatUtil.parseGeneric(nDSLS);
    }

	public static Integer countOnTenant(Context context, String tenantName) throws MatrixException {
		// Counts platform environments linked to the object named tenantName, either as the to end
		// of "Has Members" or as the from end of an "IsRemoved" link whose Anonymised is FALSE. $1
		// to $5 are filled positionally, and the first returned count is the result.
		return MQLCommand.executeCount(context, "evaluate expression $1 on temporary query businessobject $2 $3 $4 where $5",
				Arrays.asList("count TRUE", "Computing Environment", "*", "-",
						"escape (attribute[Environment Type]==Platform) AND (relationship[IsRemoved|attribute\\[Anonymised\\]==FALSE && from==" + tenantName + "] OR relationship[Has Members|to==" + tenantName + "])"))
				.iterator().next();
	}

    public static Set<ComputingEnvironment> fetchWAWithPhysicalid(final Matrix matrix, Set<String> sPhysicalId) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // The physical ids are dumped into one matchlist value, so a single query covers the whole
        // set.
        MQLWhere where = factory.where().where("physicalid", "matchlist", Util.dump(sPhysicalId));
        where.andWhere(MatrixUtil.attributeValue("Environment Type"), "==", ComputingEnvironment.Type.Platform.toString());
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", "*"))
                        .where(where)
                        .select(factory.select()
                                        .add("id")
                                        .add("physicalid")
                                        .add(MatrixUtil.attribute("Environment Name"))).build();

        Set<ComputingEnvironment> envList = new HashSet<>();
        String res = MQLCommand.execute(matrix.getContext(), exec);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(res);
        for (IBusinessObject bo : parser.getResult())
        {
            // Each result is built from the parsed object and then hydrated from it as well,
            // before being added to the set.
            ComputingEnvironment ce = new ComputingEnvironment(bo); 
            ce.hydrate(bo);
            envList.add(ce);
        }

        return envList;
    }
	
    public static Set<ComputingEnvironment> fetchWUWithPhysicalid(final Matrix matrix, Set<String> sPhysicalId) throws MatrixException, MQLException
    {
        MQLFactory factory = new MQLFactory();
        // Same physical-id lookup as fetchWAWithPhysicalid, but restricted to the WU type.
        MQLWhere where = factory.where().where("physicalid", "matchlist", Util.dump(sPhysicalId));
        where.andWhere(MatrixUtil.attribute("Environment Type"), "==", ComputingEnvironment.Type.WU.toString());
        MQLStatement exec = factory.tempQuery(factory.businessobject("Computing Environment", "*"))
        				.where(where)
                        .select(factory.select()
                                        .add("id")
                                        .add("physicalid")
                                        .add(MatrixUtil.attribute("Environment Name"))).build();

        Set<ComputingEnvironment> envList = new HashSet<>();
        String res = MQLCommand.execute(matrix.getContext(), exec);
        MQLParserBus parser = new MQLParserBus();
        parser.parse(res);
        for (IBusinessObject bo : parser.getResult())
        {
        	ComputingEnvironment wu = new ComputingEnvironment(bo);
        	wu.hydrate(bo);
            envList.add(wu);
        }

        return envList;
    }
    
    public static Set<ComputingEnvironment> fetchCEsWithPhysicalids(final Matrix matrix, Set<String> sPhysicalIds) throws MatrixException, MQLException {
    	MQLFactory factory = new MQLFactory();
        // No type condition, so every environment whose physical id is in the set is returned with
        // all ComputingEnvironment attributes.
        MQLWhere where = factory.where().where("physicalid", "matchlist", Util.dump(sPhysicalIds));
        MQLStatement stmt = factory.tempQuery(factory.businessobject("Computing Environment", "*"))
        				.where(where)
        				.select(factory.select()
        								.add("id")
        								.add("physicalid")
        								.addAllAttributes(new ComputingEnvironment("").getAttributes().keySet())
        								).build();
        
        Set<ComputingEnvironment> ces = new HashSet<>();
		String res = MQLCommand.execute(matrix.getContext(), stmt);
		MQLParserBus parser = new MQLParserBus();
		parser.parse(res);
		for (IBusinessObject bo : parser.getResult()) {
			ComputingEnvironment ce = new ComputingEnvironment(bo);
			ce.hydrate(bo);
			ces.add(ce);
		}
    	
    	return ces;
    }
    
	/**
	 * Get custom roles or apps linked on a CE
	 * @return the list of custom roles and/or apps
	 */
	public static Map<Product, Product> getCustomsRoles(Matrix matrix, ComputingEnvironment env) {
		// Single-environment form; the environment is wrapped in a one-element list and handled by
		// the collection overload.
		return getCustomsRoles(matrix, Arrays.asList(env));
	}
	
	/**
	 * Get custom roles or apps linked on several CEs
	 * @return the list of custom roles and/or apps
	 */
	public static Map<Product, Product> getCustomsRoles(Matrix matrix, Collection<ComputingEnvironment> envs) {

		List<AuthorizedAppOn> apps = null;
		List<AuthorizedRoleOn> roles = null;

		// Roles and apps are fetched with the V2 queries. Any failure is logged and yields an
		// empty map, so callers never see an exception from here.
		try {
			roles = getAuthorizedRoleOnRelationsV2(matrix, envs);
			apps = getAuthorizedAppOnRelationsV2(matrix, envs);


		} catch (Exception e) {
			logger.error("Fetch customs failed :", e);
			return new HashMap<>();
		}

		// Each linked application becomes a Product flagged dynamic and app, titled with the
		// application's display name.
		Set<Product> customApps = apps.stream().map(AuthorizedAppOn::getApplication).map(app -> {
			Product product = new Product(app.getName());
			product.setDynamic(true);
			product.setApp(true);
			product.setTitle(app.getDisplayName());
			return product;
		}).collect(Collectors.toSet());
		logger.debug("customApps {}", customApps);

		Set<Product> customRoles = roles.stream().map(AuthorizedRoleOn::getRole).map(role -> {
			Product p = new Product(role.getName());
			p.setDynamic(true);
			p.setApp(true);
			p.setTitle(role.getRoleDisplayName());
			// A role's Role Apps value is split from CSV and attached as derivatives, linking the
			// custom role to its applications.
			p.addDerivative(Util.csvToSet(role.getRoleApps()));
			return p;
		}).collect(Collectors.toSet());
		logger.debug("customRoles {}", customRoles);

		// Roles come first and apps second. For products that compare equal, the merge function
		// keeps the later one, so an app replaces a matching role.
		Map<Product, Product> allCustoms = Stream.concat(customRoles.stream(), customApps.stream()).collect(Collectors.toMap(Function.identity(), Function.identity(), (o, n) -> n));
		return allCustoms;

	}
	
	private static List<AuthorizedAppOn> getAuthorizedAppOnRelationsV2(final Matrix matrix, final Collection<ComputingEnvironment> envs) {
		PCS pcs = new PCS("getCustomApps");

		MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
		// All environment names are joined with commas, so one temporary query covers every
		// environment.
		String nEnv = envs.stream().map(BusinessObject::getName).collect(Collectors.joining(","));
		pcs.comment("tenant : " + nEnv);
		
		// temporary query on the tenants selecting the apps linked through AutorizedAppOn with their App Name and App Display Name
		QueryBuilder query = MQLQueryFactory.mql().temporary()
				.query().businessobject("Computing Environment", nEnv)
				.select(new ArgumentBuilder[] { 
						MQLQueryFactory.col().relationship("AutorizedAppOn").from(), 
						MQLQueryFactory.col().relationship("AutorizedAppOn").from().attribute("App Name"), 
						MQLQueryFactory.col().relationship("AutorizedAppOn").from().attribute("App Display Name"),				
				})
				.tcl();
		pcs.comment("query : " + query.toString());

		// Each returned row is one environment; each selected column holds a list with one value
		// per linked application.
		List<MQLObjectV2> res = query.execute(driver); 
		logger.trace("APPS TEMP: {}", res);

		pcs.lap("execute").log();

		List<AuthorizedAppOn> authList = res.stream().flatMap(row -> {
			if (row.hasAttribute("relationship[AutorizedAppOn].from")) {
				Stream<AuthorizedAppOn> autorizedAppOnStream = Stream.empty();

				// The three columns are read with the same index i, so the i-th id, App Name and
				// App Display Name describe the same application.
				for (int i = 0; i < row.attribute("relationship[AutorizedAppOn].from").size(); i++) {
					Application app = new Application(row.attribute("relationship[AutorizedAppOn].from").get(i));
					app.setAppName(row.attribute("App Name").get(i));
					app.setDisplayName(row.attribute("App Display Name").get(i));

					AuthorizedAppOn authAppOn = new AuthorizedAppOn();
					authAppOn.setApplication(app);
					autorizedAppOnStream = Stream.concat(autorizedAppOnStream, Stream.of(authAppOn));
				}

				return autorizedAppOnStream;
			} else {
				// A row without the application column has no "AutorizedAppOn" links and
				// contributes nothing.
				return Stream.empty();
			}
		}).collect(Collectors.toList());
		
		return authList;
	}    
	
	private static List<AuthorizedRoleOn> getAuthorizedRoleOnRelationsV2(final Matrix matrix, final Collection<ComputingEnvironment> envs) {
		PCS pcs = new PCS("getCustomRoles");

		MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
		// Same single-query approach as the application variant, for roles linked through
		// "AutorizedRoleOn".
		String nEnv = envs.stream().map(BusinessObject::getName).collect(Collectors.joining(","));
		pcs.comment("tenant : " + nEnv);
		
		// temporary query on the tenants selecting the roles linked through AutorizedRoleOn with their Role Name, Role Display Name and Role Apps
		QueryBuilder query = MQLQueryFactory.mql().temporary()
				.query().businessobject("Computing Environment", nEnv)
				.select(new ArgumentBuilder[] { 
						MQLQueryFactory.col().relationship("AutorizedRoleOn").from(), 
						MQLQueryFactory.col().relationship("AutorizedRoleOn").from().attribute("Role Name"), 
						MQLQueryFactory.col().relationship("AutorizedRoleOn").from().attribute("Role Display Name"),
						MQLQueryFactory.col().relationship("AutorizedRoleOn").from().attribute("Role Apps")
				})
				.tcl();
		pcs.comment("query : " + query.toString());

		List<MQLObjectV2> res = query.execute(driver);
		pcs.lap("execute").log();
		logger.trace("ROLES TEMP: {}", res);

		List<AuthorizedRoleOn> authList = res.stream().flatMap(row -> {
			if (row.hasAttribute("relationship[AutorizedRoleOn].from")) {
				Stream<AuthorizedRoleOn> autorizedRoleOnStream = Stream.empty();

				// The four columns are aligned by index, so entry i of each list belongs to the
				// same role.
				for (int i = 0; i < row.attribute("relationship[AutorizedRoleOn].from").size(); i++) {
					Role role = new Role(row.attribute("relationship[AutorizedRoleOn].from").get(i));
					role.setRoleName(row.attribute("Role Name").get(i));
					role.setRoleDisplayName(row.attribute("Role Display Name").get(i));
					role.setRoleApps(row.attribute("Role Apps").get(i));

					AuthorizedRoleOn app1 = new AuthorizedRoleOn();
					app1.setRole(role);
					autorizedRoleOnStream = Stream.concat(autorizedRoleOnStream, Stream.of(app1));
				}

				return autorizedRoleOnStream;
			} else {
				return Stream.empty();
			}
		}).collect(Collectors.toList());
		
		return authList;
	}    


    
    /**
     * Looks up "IsRemoved" links in both directions: removed persons per environment and removed
     * environments per person. Query failures are logged and produce empty results.
     */
    public static class RemovedUser
    {

        private String removedPersonColumn = "removedPerson";
        private String removedTenantColumn = "removedTenant";

        public Map<String, List<String>> getUsers(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver driver, List<ComputingEnvironment> tenants)
        {
            // The tenant names are dumped into one string, so a single query returns one row per
            // tenant.
            String tenantNames = Util.dump(tenants.stream().map(tenant->tenant.getName()).collect(Collectors.toList()));
            com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement statement = new com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement(
            com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.Type.query,
            "Computing Environment",
            tenantNames)
            .addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.relationship,"IsRemoved")
                .addToken(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.from,"Person")
                .addToken("name", ""), removedPersonColumn, com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.list);
            List<com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject> result = new ArrayList<>();
            try
            {
                result = driver.execute(statement);
            }
            catch (Exception e)
            {
                logger.error("Query failed : {}", e);
            }

            Map<String, List<String>> removedUser = new HashMap<>();
            for (com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject tenant : result)
            {
                // Maps each tenant name to its list of removed person names.
                removedUser.put(tenant.getName(), (List<String>) tenant.getAttribute(removedPersonColumn));
            }
            return removedUser;
        }

        public Map<String, Map<String, String>> getTenants(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver driver, List<Person> removedUsers)
        {
            // Concatenating with reduce gives a leading comma, which the regex strips. ["a","b"]
            // becomes ",a,b" and then "a,b".
            String removedUserNames = removedUsers.stream().map(tenant->tenant.getName()).reduce("",(acc, val)->(acc+","+val)).replaceAll("^,","");
            com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement statement = new com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement(
            com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.Type.query,
            "Person",
            removedUserNames)
            .addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.relationship,"IsRemoved")
                .addToken(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.to,"Computing Environment")
                .addToken("name", ""), removedTenantColumn, com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.list)
            .addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.relationship,"IsRemoved")
                .addToken(com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword.attribute,"Anonymised"), "Anonymised", com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.list);


            List<com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject> result = new ArrayList<>();
            try
            {
                result = driver.execute(statement);
            }
            catch (Exception e)
            {
                logger.error("Query failed : {}", e);
            }

            Map<String, Map<String, String>> removedTenantMap = new HashMap<>();
            for (com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject user : result)
            {
                Map<String, String> removedTenant = new HashMap<>();
                removedTenantMap.put(user.getName(), removedTenant);
                List<String> listRemovedTenant = (List<String>) user.getAttribute(removedTenantColumn);
                List<String> listAnonymised = (List<String>) user.getAttribute("Anonymised");
                // Pairs entry i of the tenant list with entry i of the Anonymised list, skipping
                // empty tenant names, so each person maps tenant name to its Anonymised value.
                for( int i=0; i <listRemovedTenant.size(); i++) {
                    if (!listRemovedTenant.get(i).isEmpty()) {
                    removedTenantMap.get(user.getName()).put(listRemovedTenant.get(i),listAnonymised.get(i));
                    }
                }
            }
            return removedTenantMap;
        }
    }
}
