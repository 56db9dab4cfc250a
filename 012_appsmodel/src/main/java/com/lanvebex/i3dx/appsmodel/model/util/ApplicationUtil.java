/*
 * Loads AppDefinition business objects through MQL temp queries, parses the streamed reply with
 * MQLParserBus and wraps each object in an Application. It also reads AutorizedAppOn relationships
 * by expanding from one application. fetchAllCached and fetchInternalDSDerivativeCached put the
 * query methods behind the Cache layer. The isAvailableFor* methods are pure predicates over
 * Application fields that callers can chain to filter a list. The only shared state is the static
 * admin session that getIcon creates on first use and then reuses.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken;
import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLExpandBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationship;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.calnera.apps.domain.util.FrameworkException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ApplicationUtil {

    /**
     * Lazily filled by getIcon and kept for the life of the class; stays null until a DB-admin
     * login succeeds.
     */
    private static Matrix adminMatrix;

    /**
     * A new array is built on every call, so a caller may change its copy without affecting other
     * callers.
     */
    public static Application.Type[] getSupportedCustomType() {
        return new Application.Type[] { Application.Type.Web, Application.Type.Native, Application.Type.Widget };
    }

    /**
     * Builds one OR-chained name filter and runs a single query, rather than one query per name. A
     * null or empty set returns an empty list without touching the database.
     */
    public static List<Application> fetchMultiple(Matrix matrix, Set<String> names) throws MatrixException, MQLException {
        if (names == null || names.isEmpty())
            return new ArrayList<>();

        // new Application("") is used below only for its attribute key set, which defines the
        // columns selected for every returned object.
        MQLFactory mql = new MQLFactory();
        StringBuilder sb = new StringBuilder();
        // For names {A, B} the builder ends as "name == 'A' OR name == 'B' OR ". Null names are
        // skipped.
        for (String name : names) {
            // a single-quoted MQL literal cannot hold a quote, so such a name matches no object
            if (name == null || name.indexOf('\'') >= 0)
                continue;
            sb.append("name == '").append(name).append("' OR ");
        }

        // Reached when every name was null or quoted; returning here also keeps the next setLength
        // from going negative.
        if (sb.length() == 0)
            return new ArrayList<>();

        sb.setLength(sb.length() - 4); // remove trailing " OR "

        MQLStatement st = mql
                .tempQuery(mql.businessobject("AppDefinition", "*"))
                .where(mql.where().where(sb.toString()))
                .select(mql.select()
                        .add("id")
                        .addAllAttributes(new Application("").getAttributes().keySet())
                ).build();
        // The reply is parsed as a stream, and each parsed object becomes one Application. The
        // list order is whatever order the parser returns.
        Reader r = MQLCommand.executeStreamed(matrix.getContext(), st);

        MQLParserBus parser = new MQLParserBus();
        parser.parse(r);

        List<Application> result = new ArrayList<>();
        for (IBusinessObject o : parser.getResult())
            result.add(new Application(o));

        return result;
    }

    public static List<Application> fetchAllCached(Matrix matrix) {
    	return fetchAllCached(matrix, false);
	}

	/**
	 * Callers get the shared cached list, so changing its elements or the list itself may be seen
	 * by later callers of the same cache entry.
	 */
	public static List<Application> fetchAllCached(Matrix matrix, boolean blankQuadrantAllowed) {
		// Results are cached per matrix with the APPLICATION tag, under the "fetchAll" key or a
		// separate key when blank quadrants are allowed, so each flag value has its own entry.
		CacheManager cm = FactoryRepository.getInstance()
				.getCacheManagerRepository(matrix)
				.getCacheManager(blankQuadrantAllowed ? "fetchAllBlankQuadrant" : "fetchAll", CacheManagerRepository.CacheTag.APPLICATION);
		// The cast is unchecked; it relies on this cache entry only ever being filled by the
		// fetchAll lambda below.
		return (List<Application>) Cache.named.get(matrix, cm, () -> fetchAll(matrix, blankQuadrantAllowed));
	}

    /**
     *
     * Fetch all the Application object with all the attributes
     *
     * @param matrix
     * @return
     * @throws MatrixException
     * @throws MQLException
     */
    public static List<Application> fetchAll(Matrix matrix, boolean blankQuadrantAllowed) throws MatrixException, MQLException {
        // Used as a sanity floor: a result with fewer than 25 applications is treated as a broken
        // installation and raises an unchecked exception instead of returning a partial list.
        final int minimalApplicationExpected = 25;
        // A null where-complement list means only the quadrant condition applies, and every
        // attribute Application declares is fetched.
        List<Application> list = fetchAllWithSelect(matrix, null, new Application("").getAttributes().keySet(), blankQuadrantAllowed);
        if (list.size() < minimalApplicationExpected)
            throw new RuntimeException("Error with the database no enough Applications found, installation issue");

        return list;
    }

    public static List<Application> fetchAllWithSelect(Matrix matrix, List<String> whereComplements, Set<String> attributesToFetch) throws MatrixException, MQLException {
        return fetchAllWithSelect(matrix, whereComplements, attributesToFetch, false);
    }

    /**
     * Fetch all applications with a select on the specified list of attributes, you can also add some complements to the where conditions
     * The method works by defining the list of attributes you want to fetch from database before instantiating the Application class, then call the other constructor
     *
     * @param matrix
     * @param whereComplements complement for where clause
     * @param attributesToFetch fetching attributes should not be empty
     * @param blankQuadrantAllowed allow to fetch Applications with a blank quadrant
     * @return
     * @throws MatrixException
     * @throws MQLException
     */
    public static List<Application> fetchAllWithSelect(Matrix matrix, List<String> whereComplements, Set<String> attributesToFetch, boolean blankQuadrantAllowed) throws MatrixException, MQLException {
        // The profiler records a lap after each stage (statement, execution, parsing, list build)
        // and logs them all at the end.
        PCS pcs = new PCS("ApplicationUtil-fetchAllWithSelect");
        MQLFactory mql = new MQLFactory();

        MQLWhere where = null;
        // The quadrant test is always the first where condition. When blank quadrants are not
        // allowed it compares against None; otherwise it compares against an empty string.
        if(!blankQuadrantAllowed){
			where = mql
					.where()
					.where( MatrixUtil.attribute("App Quadrant") + ".value != None");
		}else {
			// we need to fetch all in this case
			where = mql
					.where()
					.where( MatrixUtil.attribute("App Quadrant") + ".value != ''");
		}

        // Each complement is ANDed onto the quadrant condition, so complements can only narrow the
        // result.
        if (whereComplements != null && !whereComplements.isEmpty()) {
            for (String v : whereComplements)
                where.andWhere(v);
        }

        // Besides the requested attributes, "id" and "modified.generic" are always selected,
        // whatever attributesToFetch holds.
        MQLStatement st = mql
                .tempQuery(mql.businessobject("AppDefinition", "*"))
                .where(where)
                .select(mql.select()
                        .add("id")
                        .add("modified.generic")
                        .addAllAttributes(attributesToFetch)
                ).build();

        pcs.lap("statement");

        Reader r = MQLCommand.executeStreamed(matrix.getContext(), st);

        pcs.lap("executeStreamed");

        MQLParserBus parser = new MQLParserBus();
        parser.parse(r);

        pcs.lap("parser");

        List<Application> result = new ArrayList<>();

        for (IBusinessObject o : parser.getResult())
            result.add(new Application(o));

        pcs.lap("list").log();
        return result;
    }

    /**
     * Same as fetchAll(matrix, blankQuadrantAllowed) but with extra where conditions, and without
     * the minimum-count check.
     */
    public static List<Application> fetchAll(Matrix matrix, List<String> whereComplements, boolean blankQuadrantAllowed) throws MatrixException, MQLException {
    	return fetchAllWithSelect(matrix, whereComplements, new Application("").getAttributes().keySet(), blankQuadrantAllowed);
    }

    public static List<Application> fetchAll(Matrix matrix, List<String> whereComplements) throws MatrixException, MQLException {
    	return fetchAllWithSelect(matrix, whereComplements, new Application("").getAttributes().keySet());
    }

    /**
     *
     * @param matrix
     * @return Names of the Application that are derived of an AppType Entity (natives or widget that will open in new iFrame for example)
     * @throws MatrixException
     * @throws MQLException
     */
    public static Set<String> fetchInternalDSDerivativeCached(Matrix matrix) throws MatrixException, MQLException {
    	// Cached under the fixed key "fetchInternalDSDerivative" for the given matrix; the
    	// unchecked cast relies on that key only ever holding this method's Set.
    	return (Set<String>) Cache.spread.get("fetchInternalDSDerivative", matrix, () -> fetchInternalDSDerivative(matrix));
    }

    private static Set<String> fetchInternalDSDerivative(Matrix matrix) throws MatrixException, MQLException {
		MQLFactory mql = new MQLFactory();

		// Only "id" is selected; the names collected below come from each parsed object's name.
		MQLStatement st = mql
				.tempQuery(mql.businessobject("AppDefinition", "*"))
				.where(mql.where().where( MatrixUtil.attribute("App Quadrant") + ".value != None"))
				.select(mql.select().add("id"))
				.build();

		Reader r = MQLCommand.executeStreamed(matrix.getContext(), st);
		MQLParserBus parser = new MQLParserBus();
		parser.parse(r);

		Set<String> result = new HashSet<>();
		// Collected in a HashSet, so duplicate names collapse into one entry and no order is kept.
		for (IBusinessObject o : parser.getResult())
			result.add(o.getName());

		return result;
	}

    /**
     * Keyed by application name; when two entries share a name, the later one in the list replaces
     * the earlier. A null list throws NullPointerException in the loop.
     */
    public static Map<String, Application> toMap(List<Application> list) {
        Map<String, Application> map = new HashMap<>();
        for (Application a : list)
            map.put(a.getName(), a);

        return map;
    }

    /**
     * Unlike toMap, this tolerates a null list and returns an empty one. Order and duplicates are
     * kept.
     */
    public static List<String> toNames(List<Application> list) {
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (Application a : list)
                result.add(a.getName());
        }
        return result;
    }

    /**
     *
     * @param matrix
     * @param targetAppURL
     * @param visibilities constrain the connection to have that visibility (can be null or empty for not constraining)
     * @param statuses constrain the connection to have that Status (can be null or empty for not constraining)
     * @return
     * @throws MatrixException
     * @throws MQLException
     */
    public static List<AuthorizedAppOn> getAuthorizedAppOnRelations(Matrix matrix, Application targetAppURL, Set<AuthorizedAppOn.Visibility> visibilities, Set<AuthorizedAppOn.Status> statuses) throws MatrixException, MQLException {
        // Expands from the target application along AutorizedAppOn in the "from" direction. Each
        // returned relationship becomes one AuthorizedAppOn.
        MQLFactory mql = new MQLFactory();

        //Build expand
        MQLExpandBus expandBus =  mql.expand().businessobject(mql.businessobject(targetAppURL)).from().relationship("AutorizedAppOn");

        //Add a where clause if necessary (on visibility and status directly ?)
        StringBuilder visibilityWhere = new StringBuilder();
        // For two visibilities A and B this builds the attribute expression followed by "
        // matchlist 'A,B' ','". The final "','" passes the comma as the list separator.
        if(visibilities != null && !visibilities.isEmpty()){
            visibilityWhere.append(MatrixUtil.attribute("App Visibility"));
            visibilityWhere.append(" matchlist '");
            for(AuthorizedAppOn.Visibility v: visibilities){
                visibilityWhere.append(v.toString()).append(",");
            }
            // Cuts the text at the last comma, which removes only the separator that the loop left
            // after the final value.
            visibilityWhere.setLength(visibilityWhere.lastIndexOf(","));
            visibilityWhere.append("' ").append("','");
        }

        StringBuilder statusWhere = new StringBuilder();
        if(statuses != null && !statuses.isEmpty()){
            statusWhere.append(MatrixUtil.attribute("App Status"));
            statusWhere.append(" matchlist '");
            for(AuthorizedAppOn.Status s: statuses){
                statusWhere.append(s.toString()).append(",");
            }
            statusWhere.setLength(statusWhere.lastIndexOf(","));
            statusWhere.append("' ").append("','");
        }

        // No where clause is attached when both filters are empty. When both are present they are
        // ANDed. When only status is present it becomes the sole condition.
        if(visibilityWhere.length() > 0 || statusWhere.length() > 0){
            MQLWhere where = mql.where();

            if(visibilityWhere.length() > 0){
                where.where(visibilityWhere.toString());
                if(statusWhere.length() > 0){
                    where.andWhere(statusWhere.toString());
                }
            }
            else{
                where.where(statusWhere.toString());
            }

            expandBus.whereRelationship(where);
        }

        // send the select part of the statement expecting id info
        MQLStatement st = expandBus.selectRelationship(mql.select()
                .add("id")
                .addAttribute("App Visibility")
                .addAttribute("App Status")
                .addAttributeTo("Environment Name")
                .addAttributeTo("Environment Type")
                .addAttributeTo("Environment Level")
                .addAttributeTo("Linked Environment")
                .addAttributeTo("Environment TOS")
                .addAttributeTo("Environment DP")
        ).build();

        Reader r = MQLCommand.executeStreamed(matrix.getContext(), st);

        MQLParserRelationship parser = new MQLParserRelationship();
        parser.parse(r);

        List<AuthorizedAppOn> visibilityList = new ArrayList<>();

        // Besides id, the select reads the two App attributes through addAttribute and six
        // Environment attributes through addAttributeTo; AuthorizedAppOn is built from these
        // values.
        for (IRelationship o : parser.getResult())
            visibilityList.add(new AuthorizedAppOn(o));

        return visibilityList;
    }

    /**
     * The filter must not be null. Every "*" is stripped before matching, so "*Cat*" becomes "cat"
     * and matches any display name containing "cat", in any case. An empty filter matches every
     * application.
     */
    public static List<Application> filter(List<Application> listToFilter, String filter) {
        List<Application> filteredList = new ArrayList<>();
        String toSearch = filter.toLowerCase().replaceAll("\\*", "");
        // displayName contains search filter
        for (Application a : listToFilter)
            if (a.getDisplayName().toLowerCase().contains(toSearch))
                filteredList.add(a);
        return filteredList;
    }

    public static boolean isCustomApp(Application app) {
        return app.isCustom();
    }

    public static List<Map<String, String>> getPMPApp(Matrix matrix, String type, String tag) throws MatrixException, IOException {

        List<Map<String, String>> apps = new ArrayList<>();

        // Keeps objects whose App Tags match the given tag and whose AutorizedAppOn relationship's
        // "to" end equals the type argument. This uses the lower-level driver classes rather than
        // the MQLFactory builder.
        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere where = new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere()
            .matchlist("attribute[App Tags]", tag)
            .and(
                new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere("relationship[AutorizedAppOn].to")
                .eq(type)
            );


        com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement statement = new BOStatement(
            com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.Type.query,
            "AppDefinition",
            "*",
            "-",
            where)
                .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "App Icon"), "App Icon", com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string)
                .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "App URL"), "App URL", com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string)
                .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "App Service"), "App Service", com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string)
                .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "App Display Name"), "App Display Name", com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string)
                .addColumn(new MQLAttribute(MQLToken.keyword.attribute, "App Tags"), "App Tags", com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType.string);


        // The double cast goes through the raw List type so the driver result can be treated as
        // MQLObject items without a compile error.
        List<MQLObject> result = (List<MQLObject>) (List) MQLDriver.execute(matrix.getContext(), statement);

        // Each map holds "name" plus the five queried attributes, keyed by the same labels used
        // for the columns above.
        for ( MQLObject o : result) {
            Map<String, String> infos = new HashMap<>();
            infos.put("name", o.getName());
            infos.put("App Icon", o.getAttribute("App Icon").toString());
            infos.put("App URL", o.getAttribute("App URL").toString());
            infos.put("App Service", o.getAttribute("App Service").toString());
            infos.put("App Display Name", o.getAttribute("App Display Name").toString());
            infos.put("App Tags", o.getAttribute("App Tags").toString());

            apps.add(infos);

        }

        return apps;
    }


    /* ---------- GESTION DU FILTRAGE ---------- */

    public static boolean isAvailableForDeployment(Application application, boolean onpremise, boolean isConfigVPC) {
        // The deployment value is lowercased once, so the substring tests below ignore case.
        String deployment = application.getDeployment().toLowerCase();

        // An empty deployment value means no restriction, so the application is available
        // everywhere.
        boolean available = deployment.isEmpty();
        if (!available) {
            if (onpremise)
                available = deployment.contains("onpremises");
            else {
                // In cloud mode, "cloud" alone is enough. A VPC-only value such as "vpc" passes
                // only when isConfigVPC is true.
                available = deployment.contains("cloud");
                if (!available && isConfigVPC)
                    available = deployment.contains("vpc");
            }
        }

        return available;
    }


    /**
     * @param application app
     * @param currentOS   os
     * @return available on current OS
     */
    public static boolean isAvailableForOs(Application application, String currentOS) {
        // The mobile and macOS branches only restrict Native apps, while the Windows and Linux
        // branches look only at the OS list. An empty OS list passes on Windows and Linux but
        // fails for a Native app on iOS, macOS or Android.
        String applicationType = application.getAttribute("App Type");
        String applicationOS = application.getOS().toLowerCase();
        boolean result = true;

        // For example, a Native app with OS "iOS,Android" is lowercased to "ios,android". It
        // passes on ios, macos (through "ios") and android, but fails on linux. Any currentOS not
        // listed here returns true.
        if (currentOS.equalsIgnoreCase("ios"))
            result = !applicationType.equals("Native") || applicationOS.contains("ios");

        else if (currentOS.equalsIgnoreCase("macos"))
            result = !applicationType.equals("Native") || applicationOS.contains("ios") || applicationOS.contains("macos");

        else if (currentOS.equalsIgnoreCase("android"))
            result = !applicationType.equals("Native") || applicationOS.contains("android");

        else if (currentOS.equalsIgnoreCase("windows10") || currentOS.equalsIgnoreCase("windows"))
            result = applicationOS.isEmpty() || applicationOS.contains("windows") || applicationOS.contains("windows10");

        else if (currentOS.equalsIgnoreCase("linux"))
            result = applicationOS.isEmpty() || applicationOS.contains("linux");

        return result;
    }


    /**
     * @param application app
     * @param isNotOnDemand true for AS usage
     * @return available on richclient
     */
    public static boolean isAvailableForRichClient(Application application, boolean isNotOnDemand) {
        // On-demand clients accept every application. Otherwise the executable must be empty or
        // start with "3dexperience", ignoring case: for example "3DEXPERIENCE.exe" passes and
        // "other.exe" fails.
        String exe = application.getExe();

        boolean result = true;
        if (isNotOnDemand)
            result = exe.isEmpty() || (exe.toLowerCase().startsWith("3DEXPERIENCE".toLowerCase()));

        return result;
    }


    /*---------------------------------------------------------
    Display admin field
    ---------------------------------------------------------*/
    public static boolean isAvailableForAdmin(Application application, boolean isAdmin) {
        String tags = application.getTags();

        boolean result = true;
        // Non-admins lose only applications whose whole tag value equals "admin", ignoring case. A
        // combined value such as "admin,tools" is still shown.
        if (!isAdmin)
            result = !tags.equalsIgnoreCase("admin");

        return result;
    }


    /*---------------------------------------------------------
    Exclusion for onpremises case
    --------------------------------------------------------- */
    public static boolean isAvailableForOnPremise(Application application, boolean onpremise, String cluster) {
        Application.Type appType = application.getAppType();
        String standalone = application.getStandalone();
        boolean result = true;

        // Returns false only when all of these hold: on-premise, no cluster, a Widget type, and an
        // empty standalone value. Every other combination is available.
        if (onpremise) {
            if (!cluster.isEmpty())     // case true if cluster mode
                result = true;
                
            else                        //case false if on premise && on demand mode and a widget not standalone
                if (appType == Application.Type.Widget && standalone.isEmpty())
                    result = false;
        }
        return result;
    }

    public static boolean isAvailableForClusterType(Application application, String cluster) {
        String excludedCluster = application.getExcludedClusterType().toLowerCase();
        String excludedClusteredArr[] = excludedCluster.split(",");

        // Entries are lowercased and compared whole after splitting on commas, without trimming.
        // With an exclusion value "a,b", cluster "B" is rejected and cluster "c" passes. An empty
        // exclusion value or an empty cluster always passes.
        boolean result = excludedCluster.isEmpty() || cluster.isEmpty() || !Arrays.asList(excludedClusteredArr).contains(cluster.toLowerCase());
        return result;
    }

	public static String getIcon(Application application) {
		// The admin session is created lazily and kept in a static field without synchronization;
		// when authentication fails, nothing is stored and the next call retries the login.
		if (adminMatrix == null) {
	        Matrix m = new Matrix();
	        try {
				m.authenticateAsDBAdmin();
			} catch (MatrixException e) {
				return "";
			}
	        adminMatrix = m;
	    }
        // A Context is taken from the cached admin session for each call and closed by
        // try-with-resources when the call ends.
        try (Context ctx = adminMatrix.getContext()) {
        	// Removes at most one trailing slash, so a base URL ending in "/" still gives
        	// ".../widget/images/MyApps/" with a single slash. If reading the URL throws
        	// MatrixException, an empty string is returned.
        	String myAppsBackendUrl = EnvPropertyUtil.getMyAppsURL(ctx).replaceAll("/$","");
        	String iconPath = myAppsBackendUrl + "/widget/images/MyApps/";
        	return application.getIcon(iconPath);
		} catch (MatrixException e) {			
			return "";
		}

	}
}
