/*
 * Static helpers over the affinity repository that FactoryRepository returns for a Matrix: they
 * read and write a person's affinity record, keep a per-person cache of loaded records, track a
 * daily notification date and keep a recent-objects history. fetch loads a person's record through
 * a cache of futures keyed by person name, so concurrent callers share one load. update writes
 * through the repository and empties that cache, so the next fetch reloads. setAffinity and
 * pushLastObjectList both follow the order fetch, modify, update, and the history lives under one
 * tag as text that getLastObjectList parses and pushLastObjectList rebuilds with the same
 * separators and escape markers.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.AffinityRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AffinityUtil {
    private static final Logger logger = LoggerFactory.getLogger(AffinityUtil.class);
    /**
     * Cache of loads that are running or finished, keyed by person name and shared by all threads;
     * entries stay until clearCache, which update calls after every write.
     */
    private static Map<String,Future<Affinity>> instances = new ConcurrentHashMap<>();
    /**
     * Seconds that fetch waits for a load started by another thread before it falls back.
     */
    private static final long WAIT_TIMEOUT = 10;

    /**
     * Returns the date stored under the checkIfExpired tag, creating the person's record first if
     * needed. When that date is absent, unparsable or not after now, it stores now plus one day
     * and saves it. The returned value is the date read before any update, so it is null when none
     * was stored or parsing failed, and it can be a past date. Synchronized on the class, so
     * concurrent calls in this process take turns between the read and the update.
     */
    public static synchronized Date getNextNotifDate(Matrix matrix, String currentUserId) throws MatrixException, MQLException {
    	final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
        AffinityRepository affinityRepository = FactoryRepository.getInstance().getAffinityRepository(matrix);
    	Affinity affinity = affinityRepository.getAffinity(currentUserId);
    	if (!affinityRepository.exists(affinity)) {
    		affinityRepository.create(affinity);
    	}
    	affinityRepository.fetch(affinity);
    	
    	String nextTestExpirationDate = affinity.getAffinity("checkIfExpired");
    	Date nextNotifSend = null;
    	if (!nextTestExpirationDate.isEmpty()) {
        	try {
    			nextNotifSend = sdf.parse(nextTestExpirationDate);
    		} catch (ParseException e) {
    			logger.error("ParseException -> nextNotifSend = null");
    		}
    	}
    	
		Date now = new Date();
		// A stored time one hour ago compares as not after now, so tomorrow at this time is
		// stored; a stored time one hour ahead leaves the record untouched.
		if (nextNotifSend == null || nextNotifSend.compareTo(now) <= 0) {
			Calendar c = Calendar.getInstance();
			c.setTime(now);
			c.add(Calendar.DATE, 1);

			affinity.setAffinity("checkIfExpired", sdf.format(c.getTime()));
			affinityRepository.update(affinity);
		}

		return nextNotifSend;
    }

    /**
     * Returns the person's record from the cache, loading it on first use by creating it if absent
     * and then fetching its values. If the load throws, times out after WAIT_TIMEOUT seconds or is
     * interrupted, the error is logged and the unfetched Affinity object obtained on the first
     * line is returned instead.
     */
    public static Affinity fetch(Matrix matrix, Person person) throws MQLException, MatrixException {
    	final Logger logger = LoggerFactory.getLogger(AffinityUtil.class);
    	Affinity thefetch = FactoryRepository.getInstance().getAffinityRepository(matrix).getAffinity(person);
		Callable<Affinity> initMostPopular = () -> {
			AffinityRepository affinityRepository = FactoryRepository.getInstance().getAffinityRepository(matrix);
			Affinity popularLogFromPerson = affinityRepository.getAffinity(person);
	    	if (!affinityRepository.exists(popularLogFromPerson)) {
	    		logger.debug("Person {} has no affinities yet -> create", person);
	    		affinityRepository.create(popularLogFromPerson);
	    	}
		    affinityRepository.fetch(popularLogFromPerson);
		    logger.debug("Person {} has affinities {}", person, popularLogFromPerson.dump());
			return popularLogFromPerson;
		};
		try {
			// A failed load stays in the map as a completed future, so later calls for the same
			// name get the same exception and the fallback until clearCache runs.
			thefetch = get(person.getName(), initMostPopular).get(WAIT_TIMEOUT, TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.error("get affinity failed for person {}: ", person.getName(), e);
		}
    	return thefetch;
    }
	
	/**
	 * Returns the future for key, creating and running it only when none is stored. When several
	 * threads see no entry, putIfAbsent decides the winner: only the thread whose insert succeeds
	 * runs the task, on its own thread before returning. The others receive that future and block
	 * in get until it completes.
	 */
	private static Future<Affinity> get(String key, Callable<Affinity> init) {
		Future<Affinity> cached = instances.get(key);
		if (cached == null) {
			FutureTask<Affinity> init2 = new FutureTask<Affinity>(init);
			cached = instances.putIfAbsent(key, init2);
			if (cached == null) {
				logger.info("Init by {} for {}", Thread.currentThread().getName(), key);
				cached = init2;
				init2.run();
			}
		}
		return cached;
	}   
	    
    /**
     * retrieve all affinities
     */
    public static List<Affinity> fetchAll(Matrix matrix) throws MatrixException, MQLException {
    	return FactoryRepository.getInstance().getAffinityRepository(matrix).fetchAll();
    }

    /**
     * Keys each record by its name with a trailing _Affinities (11 characters) removed, so
     * jdoe_Affinities becomes jdoe; names without the suffix are used as they are. When two
     * records reduce to the same key, the later one in the list replaces the earlier.
     */
    public static Map<String, Affinity> mapByUsers(List<Affinity> scalars) {
    	Map<String,Affinity> mapped = new HashMap<>();
    	for (Affinity affinity:scalars) {
    		if (affinity.getName().endsWith("_Affinities"))
    			mapped.put(affinity.getName().substring(0,affinity.getName().length()-11), affinity);
    		else 
    			mapped.put(affinity.getName(), affinity);
    		
    	}
    	return mapped;
    }
    
    /**
     * Writes the record through the repository's create, then empties the whole cache, not just
     * this person's entry, so every later fetch reloads.
     */
    public static void update(Matrix matrix, Affinity scalar) throws MQLException {
    	FactoryRepository.getInstance().getAffinityRepository(matrix).create(scalar);
    	clearCache();
    }
    
	public static void clearCache() {
    	instances.clear();
    }
    
	public static void setAffinity(Matrix matrix, Person person, String tag, String affinity) throws MQLException, MatrixException {
		Affinity thefetch;
		thefetch = fetch(matrix, person);
		thefetch.setAffinity(tag, affinity);
		update(matrix, thefetch);
	}
	
    public static List<Map<String, String>> getLastObjectList(Matrix matrix, Person person) throws MQLException, MatrixException {

    	return getLastObjectList(matrix, fetch(matrix, person));
    }
    
    /**
     * Retrieve the list of last objects consulted by a user
     */
    public static List<Map<String, String>> getLastObjectList(Matrix matrix, Affinity userScalar) throws MQLException {

    	// The compass_objects value holds records separated by ";", each a list of key=value pairs
    	// separated by ","; separators inside keys or values were replaced by ###C###, ###S### and
    	// ###E### on write. For example, name=a###C###b,type=Part;name=c yields {name=a,b,
    	// type=Part} and {name=c}.
    	List<Map<String, String>> lastObjetList = new ArrayList<>();
    	String fullLastList = userScalar.getAffinity("compass_objects");
		List<String> lastList = Util.dsvToList(fullLastList, ";");
		for (String lastObject : lastList) {
			Map<String, String> lastObjectMap = Util.parseTuples(lastObject, ",", "=");
			Map<String, String> lastObjectMapFixed = new HashMap<>();
			// restore the separators escaped by pushLastObjectList
			for (Map.Entry<String,String> lastObjectMove: lastObjectMap.entrySet()) {
				lastObjectMapFixed.put(
						lastObjectMove.getKey().replaceAll("###C###", ",").replaceAll("###S###", ";").replaceAll("###E###", "="), 
						lastObjectMove.getValue().replaceAll("###C###", ",").replaceAll("###S###", ";").replaceAll("###E###", "="));
			}
			
			lastObjetList.add(lastObjectMapFixed);
		}
		return lastObjetList;
    }

    public static void pushLastObjectList(Matrix matrix, Person person, Map<String, String> objectTuple) throws MQLException, MatrixException {
    	Affinity thefetch;
		thefetch = fetch(matrix, person);
		List<Map<String, String>> lastObjectList = getLastObjectList(matrix, thefetch);
		List<Map<String, String>> newLastObjectList = new ArrayList<>();
		
		// insert at first position the new viewed object since it's the most recent
		newLastObjectList.add(objectTuple);
		
		// and copy the 9 first items of the history
		int ilen = 9;
		// ilen is checked before it is decremented, so the first nine old records are copied and
		// the tenth stops the loop, capping the history at ten entries with the new one first.
		// Matching old entries are not removed, so viewing the same object twice keeps two copies.
		for (Map<String, String> oldObject : lastObjectList) {
			if (ilen-- <= 0)
				break;
			newLastObjectList.add(oldObject);
		}
		
		
		
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> oldObject : newLastObjectList) {
			for (Map.Entry<String,String> oldObjectMove:oldObject.entrySet()) {
				// Pairs with a null key or value are dropped, since they cannot be written as
				// text.
				if (oldObjectMove.getKey() == null || oldObjectMove.getValue() == null)
					continue;
				// Escapes each separator so getLastObjectList can split the text back; the markers
				// contain none of the three separators, so the order of replacement does not
				// change the result.
				String entryName = oldObjectMove.getKey()
						.replaceAll(",", "###C###")
						.replaceAll(";", "###S###")
						.replaceAll("=", "###E###");
				String entryValue = oldObjectMove.getValue()
						.replaceAll(",", "###C###")
						.replaceAll(";", "###S###")
						.replaceAll("=", "###E###");
				sb.append(entryName).append("=").append(entryValue).append(",");
			}
			// A record with no usable fields still ends with ";", and the length check keeps
			// charAt in range when sb is still empty.
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',')
				sb.setLength(sb.length() - 1);
			sb.append(";");
		}
		// sb is never empty here because objectTuple alone adds at least one ";", so this removes
		// only the final record separator.
		if (sb.charAt(sb.length() - 1) == ';')
			sb.setLength(sb.length() - 1);
		setAffinity(matrix, person, null, null);
		// The history is written onto the record fetched at the start of this method, and update
		// saves it and clears the cache again.
		thefetch.setAffinity("compass_objects", sb.toString());
		update(matrix, thefetch);
    }
}
