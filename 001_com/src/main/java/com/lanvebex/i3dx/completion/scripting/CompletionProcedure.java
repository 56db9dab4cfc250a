/*
 * Runs a JavaScript function supplied by a script, giving it a completion context and an empty
 * output container, then writes each navigation set it leaves in the output as JSON through the
 * Proc, after passing it through the decoration manager. When navigation sets are given, their
 * occurrences are first resolved into a map from majorid to ObjectData. This is done by database
 * queries, and the map goes into the context before the function runs. The pids are taken from
 * even positions of each occurrence, pooled per modeler name, screened, and queried in batches
 * under a version condition.
 */
package com.lanvebex.i3dx.completion.scripting;

import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;
import com.lanvebex.i3dx.completion.internal.CompletionContextImpl;
import com.lanvebex.i3dx.completion.internal.DecorationManager;
import com.lanvebex.i3dx.completion.internal.NavigationSetWithConnections;
import com.lanvebex.i3dx.completion.internal.ObjectData;
import com.lanvebex.i3dx.completion.internal.OutputDataImpl;
import com.lanvebex.i3dx.mql.scripting.Proc;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class CompletionProcedure {
	private static final String PID_SELECTABLE              = "physicalid";
	private static final String MAJORID                     = "majorid";
	private static final String ISBSF                       = "isbestsofar";
	private static final String MINORORDER_SELECTABLE       = "minororder";
	private static final String ISLASTMINOR_SELECTABLE      = "attribute[PLMReference.V_isLastMinorVersion]";

    /**
     * PAGE_SIZE is the page size given to the query iterator, while BULK_SIZE caps how many pids
     * go into one matchlist clause; the two are independent.
     */
    private static final short PAGE_SIZE = 60;
    private static final int BULK_SIZE = 60;
	
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(CompletionProcedure.class);
	
	private final Context _context;
	private final Proc _proc;
	
	public CompletionProcedure(Context context, Proc proc) {
		_context = context;
		_proc = proc;
	}
	
	/**
	 * Passing null navigation sets builds the context without a majorid map, so no query runs.
	 */
	public void runFunction(Map<String, FiltersData> filtersData, JSObject functionToCall) throws Exception {
		runFunction(filtersData, null, functionToCall);
	}
	
	/**
	 * The order matters: the output container is filled only by the function call, and it is read
	 * after that call. A null or non-function argument throws MatrixException before anything else
	 * happens.
	 */
	public void runFunction(Map<String, FiltersData> filtersData, Collection<NavigationSet> navsets, JSObject functionToCall) throws Exception {
		LOGGER.debug("runFunction with functionToCall : {}", functionToCall);

		if (null == functionToCall) {
			LOGGER.error("Input object is null");
			throw new MatrixException("Input object is null");
		}
		if (!functionToCall.isFunction()) {
			LOGGER.error("Input object is not a JS function !");
			throw new MatrixException("Input object is not a JS function !");
		}
		if (null == filtersData) {
			filtersData = Collections.emptyMap();
		}
		
		final CompletionContextImpl cc;
		if(null == navsets) {
		    LOGGER.debug("Initializing CompletionContext without map of MajorId to ObjectData");
		    cc = new CompletionContextImpl(_context, filtersData);

		} else {
		    LOGGER.debug("Initializing CompletionContext with map of MajorId to ObjectData)");
	        Map<String, ObjectData> objectDataMap = new HashMap<>();
	        fillObjectDataMap(_context, navsets, objectDataMap);
	        cc = new CompletionContextImpl(_context, filtersData, objectDataMap);
	        if (LOGGER.isTraceEnabled()) {
	            LOGGER.trace("MajorIDToObjectDataMap :\n{}", cc.getObjectDataMapFromMajorId().toString());
	        }
		}
		
		final OutputDataImpl od = new OutputDataImpl();
		
		// The function gets the context and the output container as its two arguments, with no
		// receiver, and stores navigation sets in the output by name.
		functionToCall.call(null, new Object[] {cc, od});
		
		// Each name is written under its own key, in json format, with the type name
		// NavigationSetWithConnections; a name mapped to null is not written.
		for(String key : od.getNames()) {
			NavigationSet ns = od.get(key);
			NavigationSetWithConnections nsWithCx = DecorationManager.getInstance().invoke(cc, ns);
			if (null == ns) continue;
			_proc.write(key, nsWithCx, null, "json", "NavigationSetWithConnections");
		}
		
	}
	
    /**
     * For an element list [a, b, c, d, e] this yields a, c and e. Results from all occurrences go
     * into one set, so a pid shared by several occurrences appears once.
     */
    private static Set<String> getBusPidsFromOccurences(Set<Occurrence> occurrences) {

        LOGGER.debug("getBusPidsFromOccurrences : size of Set of Occurrences : " + occurrences.size());

        // keeps the element pids at even positions of each occurrence
        return occurrences.stream()
                .map(Occurrence::getElementPids)
                .map(list -> IntStream.range(0, list.size())
                        .filter(i -> i%2 == 0)
                        .mapToObj(list::get))
                .flatMap(Function.identity())
                .collect(Collectors.toSet());
    }

    /**
     * Pids are pasted inside a quoted, comma-separated matchlist, where a comma would split one
     * pid in two and a quote would end the string. Such values, and null or empty ones, are
     * rejected.
     */
    private static boolean isMatchlistValue(String value) {
        return value != null && !value.isEmpty()
                && value.indexOf('\'') < 0 && value.indexOf(',') < 0 && value.indexOf('\\') < 0;
    }

    /**
     * Fills objectDataMap with one entry per matched object, keyed by majorid. Each entry holds
     * the object's physicalid, the modeler name its pids came from and its best-so-far flag.
     */
    private static void fillObjectDataMap(Context context, Collection<NavigationSet> nsets, Map<String, ObjectData> objectDataMap)
            throws MatrixException {

        LOGGER.debug("fillObjectDataMap : size of Collection of NavigationSets : " + nsets.size());

        // Keeps only objects whose last-minor attribute is 'FALSE' or whose minororder is not 0;
        // this condition is ANDed with the pid matchlist.
        final String VersionCondition = "((" + ISLASTMINOR_SELECTABLE + "=='FALSE') OR (" + MINORORDER_SELECTABLE + "!=0))";

        StringList busSelect = new StringList();
        busSelect.addElement(PID_SELECTABLE);
        busSelect.addElement(MAJORID);
        busSelect.addElement(ISBSF);

        // The merge function adds the second set into the first, so two navigation sets with the
        // same modeler name pool their pids instead of making toMap throw on a duplicate key.
        for (Map.Entry<String, Set<String>> entry : nsets.stream()
                .collect(Collectors.toMap(NavigationSet::getModelerName, set -> getBusPidsFromOccurences(set.getOccurrences()),
                                (Set<String> M, Set<String> N) -> {M.addAll(N); return M;}))
                .entrySet()) {

                    String modelerName = entry.getKey();
                    Set<String> pids = entry.getValue().stream()
                            .filter(CompletionProcedure::isMatchlistValue)
                            .collect(Collectors.toSet());

                    // Both loops share one iterator, and each outer pass consumes up to BULK_SIZE
                    // pids for one query. So 130 pids give queries of 60, 60 and 10 pids, and an
                    // empty set gives none.
                    for (Iterator<String> it = pids.iterator(); it.hasNext();) {
                        // For pids p1 and p2, the version condition in parentheses is followed by
                        // AND (physicalid matchlist 'p1,p2' ','); the second quoted value names
                        // the separator.
                        StringBuilder where = new StringBuilder();
                        where.append("(").append(VersionCondition).append(") AND (");
                        where.append(PID_SELECTABLE).append(" matchlist '");
                        for (int i = 0; i < BULK_SIZE && it.hasNext(); i++) {
                            if (i > 0) {
                                where.append(",");
                            }
                            where.append(it.next());
                        }
                        where.append("' ',')");

                        Query query = new Query();
                        query.setWhereExpression(where.toString());
                        QueryIterator qi = query.getIterator(context, busSelect, PAGE_SIZE);
                        try {
                            while(qi.hasNext()) {
                                BusinessObjectWithSelect bos =  (BusinessObjectWithSelect) qi.next();
                                String pid = bos.getSelectData(PID_SELECTABLE);
                                String majorId = bos.getSelectData(MAJORID);
                                String isBestSoFar = bos.getSelectData(ISBSF);
                                if(pid == null || pid.isEmpty() || majorId == null|| majorId.isEmpty() || isBestSoFar == null || isBestSoFar.isEmpty()){
                                    // The exception is thrown, so a row with a missing value
                                    // never reaches the put below.
                                    throw new MatrixException ("Pid, or Mid or IsBSF are empty or null !! pid = " + pid);
                                }
                                // A later row with the same majorid replaces an earlier one, even
                                // across modeler names. Boolean.parseBoolean gives true only for
                                // "true" in any letter case.
                                objectDataMap.put(majorId, new ObjectData(pid, modelerName, Boolean.parseBoolean(isBestSoFar)));
                            }
                        } finally {
                            // Closing in finally releases the iterator even when the missing-value
                            // exception leaves the loop.
                            qi.close();
                        }
                     }
        }
    }

}
