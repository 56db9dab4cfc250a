/*
 * Reads, classifies and renames Push business objects held in the Matrix database. Status checks
 * match a case-insensitive prefix of the status text, and isPending also requires a start time
 * within the last five minutes. Each query follows the same path: build an MQL temp query with
 * MQLFactory, run it on the context from Matrix, parse the reply with MQLParserBus, then either
 * hydrate the caller's Push or build new Push objects from the results. Checked MatrixException
 * and IOException failures are logged and rethrown as MQLException, except in fetchAllKO. The only
 * shared state is the static logger.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.MassiveSynchro;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class PushUtil.
 */
public class PushUtil {
    
    /** The logger. */
    private static final Logger logger = LoggerFactory.getLogger(PushUtil.class);

    /**
     * Checks if is ok.
     *
     * @param push the push
     * @return true, if is ok
     */
    public static boolean isOk(Push push) {
        // Delegates to the String overload, so a Push whose status is null counts as not ok
        // instead of throwing.
        return isOk(push.getStatus());
    }

    /**
     * Checks if is ko.
     *
     * @param push the push
     * @return true, if is ko
     */
    public static boolean isKo(Push push) {
        return isKo(push.getStatus());
    }
    
    /**
     * Checks if is pending.
     *
     * @param push the push
     * @return true, if is pending
     */
    public static boolean isPending(Push push) {
    	// Pending only counts inside a five-minute window after the start time: 5 * 60 * 1000 =
    	// 300000 ms. Started 2 minutes ago gives 120000 and true; 6 minutes ago gives 360000 and
    	// false. With no start date elapsed returns -1, and a start in the future gives a negative
    	// value, so both are false.
    	if (isPending(push.getStatus())) {
    		long elapsed = elapsed(push);
    		return (elapsed >= 0 && elapsed <= 5 * 60 * 1000);
    	}
    	return false;
    }
    
    /**
     * Sets the push status.
     *
     * @param push the push
     * @param activeThread the active thread
     */
    public static void setPushStatus(Push push, Map<String,String> activeThread) {
    	logger.debug("setPushStatus");
    	// Starts as true, so a push with no eligible services, or an empty services map, ends with
    	// status "ok".
    	boolean ok = true;
    	for (Map.Entry<String, String> entry : push.getServices().entrySet()) {
    		logger.debug("message = {}", entry.getValue());
    		// Only services whose key maps to "2" in activeThread are checked; the null test comes
    		// first so equals is never called on a missing entry. Example: services {a:"ok",
    		// b:"ko"} with activeThread {a:"2", b:"1"} checks only a and sets "ok"; with b also
    		// "2" the result is "ko".
    		if (activeThread.get(entry.getKey()) != null && activeThread.get(entry.getKey()).equals("2"))
				ok = ok & isOk(entry.getValue());
        }
        if (ok)
        	push.setStatus("ok");
        else
        	push.setStatus("ko");
    }

    /**
     * Checks if is ok.
     *
     * @param status the status
     * @return true, if is ok
     */
    public static boolean isOk(String status) {
        // Lowercases before testing the prefix, so "OK", "ok - done" and "Okay" are all true, and
        // null is false.
        return status != null && status.toLowerCase().startsWith("ok");
    }

    /**
     * Follows the same prefix rule as isOk: "Pending since start" is true, and null or "" is
     * false.
     */
    public static boolean isPending(String status) {
        return status != null && status.toLowerCase().startsWith("pending");
    }
    
    /**
     * Checks if is ko.
     *
     * @param status the status
     * @return true, if is ko
     */
    public static boolean isKo(String status) {
        // Example: "KO: timeout" and "ko" are true. A status such as "ok" can never be both ok and
        // ko, because the two prefixes differ.
        return status != null && status.toLowerCase().startsWith("ko");
    }

    /**
     * Checks if is NA.
     */
    public static boolean isNA(String status) {
        // Prefix test like the others: "NA" and "na - skipped" are true, but "n/a" is false
        // because it does not start with "na".
        return status != null && status.toLowerCase().startsWith("na");
    }
    
    /**
     * Check if a push can be pushed (not in progress/pending status)
     * @param m
     * @param name
     * @param revision
     * @throws MQLException
     */
    public static boolean canPush(Matrix m, String name, String revision) throws MQLException {
    	// The Push is built from name and revision alone. If it lacks a full triplet, fetch throws
    	// MQLException and that exception leaves this method.
    	Push push = new Push(name, revision);
    	
    	// The && ensures isPending only runs after fetch has hydrated the push. A missing object,
    	// several matches, or a pending status older than five minutes all lead to true.
    	if (fetch(m, push) && isPending(push)) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Fetch.
     *
     * @param m the m
     * @param push the push
     * @return true, if successful
     * @throws MQLException the MQL exception
     */
    public static boolean fetch(Matrix m, Push push) throws MQLException {

        // A query needs type, name and revision to find the object, so the call is refused before
        // any MQL is built.
        if (!push.hasTriplet()) {
            throw new MQLException("Impossible to fetch a businessobject without triplet {type, name, revision}");
        }

        MQLFactory factory = new MQLFactory();

        // Selects id, current and every attribute name already present in the push's attribute
        // map, so hydrate refreshes exactly those keys.
        MQLStatement tempQuery = factory.tempQuery(
                factory.businessobject(push))
                .select(factory.select()
                        .add("id")
                        .add("current")					
                		.addAllAttributes(push.getAttributes().keySet()))
                .build();

        // try-with-resources closes the streamed reply even when parsing throws.
        try (Reader reader = MQLCommand.executeStreamed(m.getContext(), tempQuery)){

            MQLParserBus bus = new MQLParserBus();
            bus.parse(reader);
            reader.close();

            List<IBusinessObject> businessobjects = bus.getResult();

            // Exactly one match is required. Zero results return false and leave the push
            // untouched; two or more log each match and also return false without hydrating.
            if (businessobjects.isEmpty()) {
                return false;
            } else if (businessobjects.size() == 1) {
                push.hydrate(businessobjects.get(0));
                return true;
            } else {
                
                LoggerFactory.getLogger(PushUtil.class).warn("Multiple businessobjects found for {}", push);
                for (IBusinessObject appModel : businessobjects) {
                    LoggerFactory.getLogger(PushUtil.class).warn("Found {}", appModel);
                }
                return false;
            }
            
        } catch (MatrixException | IOException e) {
            // Wraps the checked failures so that callers only need to handle MQLException; the
            // original is kept as the cause.
            LoggerFactory.getLogger(PushUtil.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to fetch businessobject", e);
        }
    }
  
    /**
     * Fetch.
     *
     * @param m the m
     * @param push the push
     * @param attributes attributes name
     * @return true, if successful
     * @throws MQLException the MQL exception
     */
    public static boolean fetchPushAttributes(Matrix m, Push push, List<String> attributes) throws MQLException {

        // Uses the same triplet guard as fetch, because the query targets this one object.
        if (!push.hasTriplet()) {
            throw new MQLException("Impossible to fetch a businessobject without triplet {type, name, revision}");
        }

        MQLFactory factory = new MQLFactory();
                
        // Unlike fetch, "current" is not selected. Only id plus the named attributes are read, and
        // a null list selects id alone, so hydrate sees just those values.
        MQLSelect select = factory.select().add("id");
        if (attributes != null) {
        	select.addAllAttributes(attributes);
        }
        
        MQLStatement tempQuery = factory.tempQuery(
                factory.businessobject(push))
                .select(select)
                .build();

        try (Reader reader = MQLCommand.executeStreamed(m.getContext(), tempQuery)){

            MQLParserBus bus = new MQLParserBus();
            bus.parse(reader);
            reader.close();

            List<IBusinessObject> businessobjects = bus.getResult();

            if (businessobjects.isEmpty()) {
                return false;
            } else if (businessobjects.size() == 1) {
                push.hydrate(businessobjects.get(0));
                return true;
            } else {
                
                LoggerFactory.getLogger(PushUtil.class).warn("Multiple businessobjects found for {}", push);
                for (IBusinessObject appModel : businessobjects) {
                    LoggerFactory.getLogger(PushUtil.class).warn("Found {}", appModel);
                }
                return false;
            }
            
        } catch (MatrixException | IOException e) {
            LoggerFactory.getLogger(PushUtil.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to fetch businessobject", e);
        }
    }

    /**
     * Fetch.
     *
     * @param m the m
     * @param person the person
     * @return the list
     * @throws MQLException the MQL exception
     */
    public static List<Push> fetch(Matrix m, Person person) throws MQLException {

        // Any Push whose name starts with the person's name and an underscore, in any revision.
        // For user "u1" the pattern is "u1_*".
        String name = person.getName() + "_" + "*";

        MQLFactory factory = new MQLFactory();

        // The where clause keeps only Pushes with no incoming MassiveSynchroPush connection, which
        // leaves out pushes created for a massive synchro.
        MQLStatement tempQuery = factory.tempQuery(
                factory.businessobject("Push", name, "*"))
        		.where(factory.where()
        				.where("const'False' == to[MassiveSynchroPush]"))
        		.select(factory.select()
        				.add("id")
        				.add("current")					
        				.addAllAttributes(new Push("").getAttributes().keySet())
        				).build();

        List<Push> pushes = new ArrayList<Push>();

        try (Reader reader = MQLCommand.executeStreamed(m.getContext(), tempQuery)){

            MQLParserBus bus = new MQLParserBus();
            bus.parse(reader);
            
            // Each result becomes a new Push. No match yields an empty list, never null.
            for(IBusinessObject res : bus.getResult()) {
                pushes.add(new Push(res));	
            }

            return pushes;

        } catch (MatrixException | IOException e) {
            LoggerFactory.getLogger(PushUtil.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to fetch businessobject", e);
        }
    }
 
    /**
     * Same query as the overload above, but the caller picks the attributes. Passing null reads
     * only id and current.
     */
    public static List<Push> fetch(Matrix m, Person person, List<String> attributes) throws MQLException {

        String name = person.getName() + "_" + "*";

        MQLFactory factory = new MQLFactory();

        MQLSelect select = factory.select().add("id").add("current");
        if (attributes != null)
        	select.addAllAttributes(attributes);
        
        MQLStatement tempQuery = factory.tempQuery(
                factory.businessobject("Push", name, "*"))
        		.where(factory.where()
        				.where("const'False' == to[MassiveSynchroPush]"))
        		.select(select
        				).build();

        List<Push> pushes = new ArrayList<Push>();

        try (Reader reader = MQLCommand.executeStreamed(m.getContext(), tempQuery)){

            MQLParserBus bus = new MQLParserBus();
            bus.parse(reader);
            reader.close();
             
            for(IBusinessObject res : bus.getResult()) {
                pushes.add(new Push(res));	
            }

            return pushes;

        } catch (MatrixException | IOException e) {
            LoggerFactory.getLogger(PushUtil.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to fetch businessobject", e);
        }
    }
    
    /**
     * Fetch.
     *
     * @param m the m
     * @param environment the environment
     * @param person the person
     * @return the push
     * @throws MQLException the MQL exception
     */
    public static Push fetch(Matrix m, ComputingEnvironment environment,
            Person person) throws MQLException {

        // Exact name person_environment in any revision, with no MassiveSynchroPush filter.
        String name = person.getName() + "_" + environment.getName();

        MQLFactory factory = new MQLFactory();

        MQLStatement tempQuery = factory.tempQuery(
                factory.businessobject("Push", name, "*"))
                .select(factory.select()
                        .add("id")
                        .add("current")					
                        .addAllAttributes(new Push("").getAttributes().keySet())
                        ).build();

        try (Reader reader = MQLCommand.executeStreamed(m.getContext(), tempQuery)){

            MQLParserBus bus = new MQLParserBus();
            bus.parse(reader);
            reader.close();

            Iterator<IBusinessObject> iterator = bus.getResult().iterator();
            // Returns only the first parsed result and ignores any others; null means no match.
            if (iterator.hasNext()) {
                return new Push(iterator.next());
            }
            return null;
        } catch (MatrixException | IOException e) {
            LoggerFactory.getLogger(PushUtil.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to fetch businessobject", e);
        }
    }

    /**
     * Fetch.
     *
     * @param m the m
     * @param environment the environment
     * @return the list
     * @throws MQLException the MQL exception
     */
    public static List<Push> fetch(Matrix m, ComputingEnvironment environment) throws MQLException {
        // Defaults to detailed, so every attribute of the Push attribute set is selected.
        return fetch(m, environment, true);
    }

    /**
     * Fetch.
     *
     * @param m the m
     * @param environment the environment
     * @param detailed the detailed
     * @return the list
     * @throws MQLException the MQL exception
     */
    public static List<Push> fetch(Matrix m, ComputingEnvironment environment, boolean detailed) throws MQLException {

        MQLFactory factory = new MQLFactory();

        // Any name with revision "-", limited by the SynchroPlatform attribute matching the
        // environment name placed inside single quotes. Only attributes are selected, not id or
        // current.
        MQLStatement tempQuery = factory.tempQuery(
                factory.businessobject("Push", "*", "-"))
                .where(factory.where().where("attribute[SynchroPlatform] == '"+environment.getName()+"'"))
                .select(factory.select()
                        .addAllAttributes(new Push("")
                                .getAttributes()
                                .keySet()
                                .stream()
                                .filter(detailed(detailed))
                                .collect(Collectors.toSet())))
                .build();

        try (Reader reader = MQLCommand.executeStreamed(m.getContext(), tempQuery)){

            MQLParserBus bus = new MQLParserBus();
            bus.parse(reader);
            reader.close();

            List<IBusinessObject> businessobjects = bus.getResult();
            List<Push> pushes = new ArrayList<>();
            
            // An empty result gives an empty list.
            for (IBusinessObject appModel : businessobjects) {
                pushes.add(new Push(appModel));
            }

            return pushes;
            
        } catch (MatrixException | IOException e) {
            LoggerFactory.getLogger(PushUtil.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to fetch businessobject", e);
        }
    }

    /**
     * Fetch.
     *
     * @param m the m
     * @param environment the environment
     * @param detailed the detailed
     * @param withdata the withdata
     * @return the list
     * @throws MQLException the MQL exception
     */
    public static List<Push> fetch(Matrix m, ComputingEnvironment environment, boolean detailed, boolean withdata) throws MQLException {

        MQLFactory factory = new MQLFactory();

        // Same query as the detailed overload, but the two-flag predicate can also leave out
        // SynchroData.
        MQLStatement tempQuery = factory.tempQuery(
                factory.businessobject("Push", "*", "-"))
                .where(factory.where().where("attribute[SynchroPlatform] == '"+environment.getName()+"'"))
                .select(factory.select()
                        .addAllAttributes(new Push("")
                                .getAttributes()
                                .keySet()
                                .stream()
                                .filter(detailed(detailed, withdata))
                                .collect(Collectors.toSet())))
                .build();

        try (Reader reader = MQLCommand.executeStreamed(m.getContext(), tempQuery)){

            MQLParserBus bus = new MQLParserBus();
            bus.parse(reader);
            reader.close();

            List<IBusinessObject> businessobjects = bus.getResult();
            List<Push> pushes = new ArrayList<>();
            
            for (IBusinessObject appModel : businessobjects) {
                pushes.add(new Push(appModel));
            }

            return pushes;
            
        } catch (MatrixException | IOException e) {
            LoggerFactory.getLogger(PushUtil.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to fetch businessobject", e);
        }
    }

    /**
     * Detailed.
     *
     * @param detailed the detailed
     * @return the predicate
     */
    private static Predicate<? super String> detailed(boolean detailed) {
        // The five attributes read when detail is off. With detailed true every name passes the
        // filter.
        String[] short_versions = new String[] {
                "SynchroUser",
                "SynchroStatus",
                "SynchroData",
				"SynchroStart",
				"SynchroEnd"};
        // Arrays.asList wraps the array on each test. That is cheap for five entries and gives
        // contains on the list.
        return detailed ? attribute -> true : attribute -> Arrays.asList(short_versions).contains(attribute);
    }


    /**
     * Detailed.
     *
     * @param detailed the detailed
     * @param withdata the withdata
     * @return the predicate
     */
    private static Predicate<? super String> detailed(boolean detailed, boolean withdata) {
        // detailed takes precedence: when true, withdata has no effect and all attributes pass.
        if (detailed) {
            return attribute -> true;
        }
        
        // withdata only adds SynchroData. Example: detailed false and withdata false keep
        // SynchroUser, SynchroStatus, SynchroStart and SynchroEnd.
        String[] short_versions = withdata ? new String[] {
                "SynchroUser",
                "SynchroStatus",
                "SynchroStart",
				"SynchroEnd",
                "SynchroData"} : new String[] {
                        "SynchroUser",
                        "SynchroStatus",
        				"SynchroStart",
        				"SynchroEnd"};
        return attribute -> Arrays.asList(short_versions).contains(attribute);
    }

    /**
     * Fetch.
     *
     * @param m the m
     * @param massiveSynchro the massive synchro
     * @param user the user
     * @return the push
     * @throws MQLException the MQL exception
     */
    public static Push fetch(Matrix m, MassiveSynchro massiveSynchro, String user) throws MQLException {

        // Name pattern user_synchroName. The where clause also requires a MassiveSynchroPush link
        // from an object with that synchro name, and SynchroUser equal to user, both inserted
        // inside single quotes.
        String name = user + "_" + massiveSynchro.getName();

        MQLFactory factory = new MQLFactory();

        MQLStatement tempQuery = factory.tempQuery(
                factory.businessobject("Push", name, "*"))
                .where(factory.where()
                                .where("to[MassiveSynchroPush].from.name == '" + massiveSynchro.getName() + "'")
                                .andWhere("attribute[SynchroUser] == '" + user + "'"))
                .select(factory.select()
                        .add("id")
                        .add("current")					
                        .addAllAttributes(new Push("").getAttributes().keySet())
                        ).build();

        try (Reader reader = MQLCommand.executeStreamed(m.getContext(), tempQuery)){

            MQLParserBus bus = new MQLParserBus();
            bus.parse(reader);
            reader.close();

            Iterator<IBusinessObject> iterator = bus.getResult().iterator();
            // First result or null, as in the environment lookup.
            if (iterator.hasNext()) {
                return new Push(iterator.next());
            }
            return null;
        } catch (MatrixException | IOException e) {
            LoggerFactory.getLogger(PushUtil.class).error(e.getMessage(), e);
            throw new MQLException("Impossible to fetch businessobject", e);
        }
    }
    
    /**
     * Loads every Push whose SynchroStatus matches the 'ko*' pattern, in any name and revision. It
     * selects id and the default attributes, without current.
     */
    public static List<Push> fetchAllKO(Matrix m) throws MatrixException, MQLException {
        LoggerFactory.getLogger(PersonUtil.class).debug("Fetch all KO Push objects from database");
    	
        MQLFactory factory = new MQLFactory();
        MQLStatement tempQuery = factory.tempQuery(factory.businessobject("Push", "*", "*"))
				.where(factory.where().where(MatrixUtil.attribute("SynchroStatus") + " match 'ko*'"))
        		.select(factory.select()       
        				.add("id")
        				.addAllAttributes(new Push("").getAttributes().keySet())
                ).build();
         List<Push> pushes = new ArrayList<Push>();
        
        // Runs non-streamed and parses the whole reply string. A MatrixException here is not
        // caught, so it reaches the caller as declared instead of being wrapped in MQLException.
        String businessobjectString = MQLCommand.execute(m.getContext(), tempQuery);
        	
        MQLParserBus bus = new MQLParserBus();
        bus.parse(businessobjectString);

        for(IBusinessObject res : bus.getResult())
            pushes.add(new Push(res));
         
        return pushes;
    }

    /**
     * Elapsed.
     *
     * @param push the push
     * @return the long
     */
    public static long elapsed(Push push) {
    	
    	// Returns -1 with no start date. Otherwise it returns milliseconds from start to now,
    	// which is negative if the start lies in the future.
    	Date start = push.getStart(); 
    	if (start == null)
    		return -1;
    	else {
    		Date now = new Date();
    		return now.getTime() - start.getTime() ;
    	}
    }

    /**
     * Groups pushes by getUser, keeping input order within each list. Pushes with a null user
     * share the null key, and an empty input gives an empty map.
     */
    public static Map<String, List<Push>> mapByUser(List<Push> pushes) {

        Map<String, List<Push>> pushByUser = new HashMap<String, List<Push>>();
        for (Push push : pushes) {
            List<Push> userPushes = pushByUser.get(push.getUser());
            // Creates a list for each user the first time it is seen, so every map value holds at
            // least one push.
            if (userPushes == null) {
                userPushes = new ArrayList<Push>();
                pushByUser.put(push.getUser(), userPushes);
            }
            userPushes.add(push);
            
        }
        return pushByUser;
    }

	/**
	 * Renames the Push object in the database first, and only then updates the in-memory name.
	 */
	public static void updateName(Matrix matrix, Push push, String name) throws MQLException {
		
		Logger logger = LoggerFactory.getLogger(PushUtil.class);
		// Logged before the change, so push.getName() still shows the old name.
		logger.debug("Update push {} name from {} to {}", push, push.getName(), name);
		
		try {
			
			MQLFactory factory = new MQLFactory();
			// The target is built from the push while it still has its old name, which is the
			// identity the database knows.
			MQLStatement query = factory.modify()
					.businessobject(factory.businessobject(push))
					.name(name).build();

			MQLCommand.executeBool(matrix.getContext(), query);

			logger.debug("Successfully updated push {} name from {} to {}", push, push.getName(), name);
			// Runs only after executeBool returns normally. If it throws, the push keeps its old
			// name, matching the object that was not renamed.
			push.setName(name);
            
        }
		catch (MatrixException e) {
            logger.error(e.getMessage(), e);
            // Wraps the failure as MQLException with the cause, like the fetch methods.
            throw new MQLException("Impossible to update businessobject", e);
        }	
	}
	
}
