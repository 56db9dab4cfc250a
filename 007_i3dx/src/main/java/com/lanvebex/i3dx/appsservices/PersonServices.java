/*
 * Looks up, creates and updates platform Person records, decides whether a granted license may be
 * released, and keeps per-person affinity values such as a compass id, a last-modified stamp and a
 * default role. Lookups branch on the Passport UUID feature flag. When it is off, persons are
 * queried directly by email or login. When it is on, the Passport REST service first turns the
 * identifier into a uuid, and the person is then loaded under that uuid. The affinity helpers
 * accept either a Person, whose Affinity is fetched first, or an Affinity directly, and some take
 * a persist flag so callers can batch changes into one update.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.collections.UserApplications;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.RoleConfig;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.DateUtil;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.lanvebex.i3dx.appsservices.util.PODUtil;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;
import com.calnera.apps.domain.util.FrameworkException;

import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonServices {
    private static final Logger LOGGER = LoggerFactory.getLogger(PersonServices.class);

    /**
     * Resolves an email, login or name to a Person with the requested attributes loaded. In
     * Passport mode the result is null when Passport returns no uuid or no object exists under it.
     * In legacy mode the result is whatever PersonUtil returns.
     */
    public static Person fetchOnPlatform(Matrix context, String identifier, ComputingEnvironment platform, Set<String> attributes) throws MatrixException, MQLException {
        Person user;

        // A null attribute set means load every attribute a default Person declares; the names are
        // taken from a prototype built with an empty name.
        if(null == attributes)
        	attributes = BusinessObjectFactory.getInstance().getPerson("").getAttributes().keySet();

        if (!FeatureRepositoryImpl.isPassportUuidActivated(context)) {
            // Legacy mode has no Passport lookup, so the identifier's shape picks the query:
            // email-like strings go to the email search, anything else is treated as a person
            // name.
            if (StringUtil.isValidEmail(identifier)) {
                user = PersonUtil.fetchByEmailLegacy(context, identifier, attributes);
            } else {
                user = PersonUtil.fetch(context, identifier, attributes);
            }
        } else {
       
            DSPassportServicesREST passport = new DSPassportServicesREST(context, platform);
            Map<CASUtil.Attribute, String> userFromPassport = passport.getUserDetails(identifier);

            // Passport's uuid is the name of the person business object, so it is used directly as
            // the lookup key below.
            String userID = userFromPassport.get(CASUtil.Attribute.uuid);

            // A missing or empty uuid means Passport does not know the identifier, so the database
            // is not queried at all.
            if (null == userID || userID.isEmpty()) {
                user = null;
            } else {
                user = BusinessObjectFactory.getInstance().getPerson(userID);
                // existsAndFetch both tests existence and fills the requested attributes into
                // user; on false the half-built object is dropped so callers see null instead of
                // an unpopulated Person.
                if (!context.existsAndFetch(user, new ArrayList<>(attributes))) {
                    user = null;
                } else {
                    LOGGER.debug("User {} exists", user);
                }
            }
        }

        return user;
    }

    /**
     * Loads only the unique id and email attributes, which keeps the fetch small when the caller
     * just needs to identify the person.
     */
    public static Person fetchByEmailOnlyId(Matrix context, String email, ComputingEnvironment platform) throws MatrixException, MQLException {
        final Set<String> attributes = new HashSet<String>(); 
        attributes.add("PersonUniqueID");
        attributes.add("Email Address");
        return fetchByEmailAndByPlatform(context,email, platform, attributes);
    }

    /**
     * Same flow as fetchOnPlatform, except the legacy branch always treats the identifier as an
     * email rather than choosing by its shape.
     */
    public static Person fetchByEmailAndByPlatform(Matrix context, String email, ComputingEnvironment platform, Set<String> attributes) throws MatrixException, MQLException {
        Person user;

        if(null == attributes)
                attributes = BusinessObjectFactory.getInstance().getPerson("").getAttributes().keySet();
    		
        if (!FeatureRepositoryImpl.isPassportUuidActivated(context)) {
            user = PersonUtil.fetchByEmailLegacy(context, email, attributes);
        } else {
            DSPassportServicesREST passport = new DSPassportServicesREST(context, platform);
            Map<CASUtil.Attribute, String> userFromPassport = passport.getUserDetails(email);

            String userID = userFromPassport.get(CASUtil.Attribute.uuid);

            if (null == userID || userID.isEmpty()) {
                user = null;
            } else {
                user = BusinessObjectFactory.getInstance().getPerson(userID);
                if (!context.existsAndFetch(user, new ArrayList<>(attributes))) {
                    user = null;
                } else {
                    LOGGER.debug("User {} exists", user);
                }
            }
        }

        return user;
    }

    /**
     * Passing null attributes makes the delegate load every Person attribute.
     */
    public static Person fetchByEmailAndByPlatform(Matrix context, String email, ComputingEnvironment platform) throws MatrixException, MQLException {
        return fetchByEmailAndByPlatform(context, email, platform, null);
    }

    /**
     * uid must be non-null. A non-empty uid is fetched directly, bypassing Passport even when the
     * feature is on. An empty uid falls back to the login path.
     */
    public static Person fetchByUidIfPresentElseByLoginAndByPlatform(Matrix context, String uid, String login, ComputingEnvironment platform) throws MQLException {
        Person user;

        if (!uid.isEmpty())
            user = PersonUtil.fetch(context, uid);
        else {
            user = fetchByLoginAndByPlatform(context, login, platform);
        }

        return user;
    }

    /**
     * Always loads every Person attribute. In Passport mode this uses PersonUtil.fetch with the
     * uuid instead of existsAndFetch, so the not-found behaviour follows PersonUtil.fetch rather
     * than the explicit null used by the other lookups.
     */
    public static Person fetchByLoginAndByPlatform(Matrix context, String login, ComputingEnvironment platform) throws MQLException {
        Person user;

        Set<String> attributes = BusinessObjectFactory.getInstance().getPerson("").getAttributes().keySet();
        if (!FeatureRepositoryImpl.isPassportUuidActivated(context)) {
            user = PersonUtil.fetch(context, login, attributes);
        } else {
            DSPassportServicesREST passport = new DSPassportServicesREST(context, platform);
            Map<CASUtil.Attribute, String> userFromPassport = passport.getUserDetails(login);

            String userID = userFromPassport.get(CASUtil.Attribute.uuid);

            if ((null == userID || userID.isEmpty())) {
                user = null;
            } else {
                user = PersonUtil.fetch(context, userID, attributes);
            }
        }

        return user;
    }

    /**
     * Create a person from a Passport reply
     *
     * @param context
     * @param attributes
     * @return Person
     * @throws MQLException
     * @throws FrameworkException
     * @throws NoSuchAlgorithmException 
     */
    public static Person create(Matrix context, Map<CASUtil.Attribute, String> attributes) throws MQLException, FrameworkException, NoSuchAlgorithmException {
        String passportId;
        String passportLogin;
        Person person = null;

        // An empty reply carries nothing to name the person with, so creation stops before any
        // object is touched.
        if (attributes == null || attributes.isEmpty()) {
            LOGGER.error("------------------------------ Passport error -------------------------------");
            throw new MQLException("Passport error");
        }
   
        // The email is normalised once here and reused both as a possible login and as the stored
        // address.
        String email = getEmailFromPassportWithGoodCase(context, attributes); 
        boolean passportHasIDAttribute = attributes.containsKey(CASUtil.Attribute.id) && !attributes.get(CASUtil.Attribute.id).isEmpty();
        
        if (passportHasIDAttribute) {
            passportId = PassportServices.getPassportId(context, attributes);
            passportLogin = PassportServices.getPassportLogin(context, attributes);
        } else if (FeatureRepositoryImpl.isPassportUuidActivated(context)) {
            passportId = attributes.get(CASUtil.Attribute.uuid);
            passportLogin = email;
        } else if (!email.isEmpty()) {
            passportId = Util.hexMD5(email.toLowerCase());
            passportLogin = attributes.get(CASUtil.Attribute.uuid);
        } else {
            LOGGER.error("------------------------------ Passport ID or EMAIL error -------------------------------");
            throw new MQLException("Passport ID or EMAIL error");
        }

        // The uuid branch can still yield a null or empty name when the reply lacks a uuid; that
        // case ends in the LOGIN error below.
        if (passportId != null && !passportId.isEmpty()) {
            // The admin-level person and the business person share the same name. The admin one is
            // created first, and only if it is missing.
            com.lanvebex.i3dx.appsmodel.matrix.admin.Person admPerson = new com.lanvebex.i3dx.appsmodel.matrix.admin.Person(passportId);
            person = BusinessObjectFactory.getInstance().getPerson(passportId);
            person.setUID(passportLogin);
            LOGGER.debug("Person UUID is {}", person.getUID());

            if (!context.exists(admPerson)) {
            	admPerson.create(context);
            }

            // Only non-empty reply values are applied, so blank Passport fields never set empty
            // strings on the person.
            String value = attributes.get(CASUtil.Attribute.firstname);
            if (value != null && !value.isEmpty()) {
                person.setFirstName(value);
            }

            value = attributes.get(CASUtil.Attribute.lastname);
            if (value != null && !value.isEmpty()) {
            	person.setLastName(value);
            }
            if (email != null && !email.isEmpty()) {
            	person.setEmailAddress(email);
            }

            value = attributes.get(CASUtil.Attribute.city);
            if (value != null && !value.isEmpty()) {
                person.setCity(value);
            }

            value = attributes.get(CASUtil.Attribute.country);
            if (value != null && !value.isEmpty()) {
                person.setCountry(value);
            }

            // An existing business person is not created again, and this method issues no update
            // call for it.
            if (!context.exists(person)) {
                context.create(person);
            }
        } else {
            LOGGER.error("------------------------------ Passport LOGIN error -------------------------------");
            throw new MQLException("Passport LOGIN error");
        }

        return person;
    }

    /**
     * Update a person name when the Passport id is changed
     *
     * @param context
     * @param user
     * @param existing
     * @param newName
     * @throws MQLException 
     * @throws MatrixException 
     */
    public static void updateName(Matrix context, String user, Person existing, String newName) throws MQLException, MatrixException {
        LOGGER.debug("Update name of user {} to {}", existing.getName(), newName);

        // The empty final argument is passed unchanged to PersonUtil.updateName.
        PersonUtil.updateName(context, user, existing, newName, "");
    }

    /**
     * Renames the person to the Passport id, then overwrites email, first name, last name and
     * login from the reply and writes them with one update. Unlike create, values are applied even
     * when null or empty.
     */
    public static void updateUser(Matrix context, String user, Person existing, Map<CASUtil.Attribute, String> passportReply) throws MQLException, MatrixException {
        String newName = PassportServices.getPassportId(context, passportReply);
        LOGGER.debug("Update name of user {} to {}", existing.getName(), newName);

        updateName(context, user, existing, newName);

        existing.setEmailAddress(getEmailFromPassportWithGoodCase(context, passportReply));
        existing.setFirstName(passportReply.get(CASUtil.Attribute.firstname));
        existing.setLastName(passportReply.get(CASUtil.Attribute.lastname));
        existing.setUID(PassportServices.getPassportLogin(context, passportReply));
        context.update(existing);
    }

    /**
     * Check whether the user can be delete from Platform based on the dsls
     * consumption server status
     *
     * @param context
     * @param lastGrantedDate
     * @param user
     * @param platform
     * @param role
     * @param emp
     * @return boolean
     */
    public static boolean isReleasable(Matrix context, Date lastGrantedDate, String user, String platform, String role, boolean emp) {
        LOGGER.debug("Checking whether license {} is releasable for user {} on env {} with grant date {}", role, user, platform, lastGrantedDate);
        // Release rule: no grant date means the license was never consumed and is releasable. A
        // grant younger than 30 days is kept. Otherwise the DSLS server decides. Example: granted
        // 29 days ago gives days = 29, which is not above 29, so false; at 30 days the DSLS query
        // runs.
        if (null != lastGrantedDate) {
            LOGGER.debug("Grant date is not null, license has been consumed");
            long days = DateUtil.daysBetween(lastGrantedDate, Calendar.getInstance().getTime());
            if (days > 29L) {
                LOGGER.debug("License has been granted for more than 30 days");
                return DSLSApi.isReleasableLicense(context, user, platform, role, emp);
            } else {
                // The ternary only adds an "s" to the log text when days exceeds one.
                LOGGER.debug("License has been granted for only {} day{}", days, (days > 1L) ? "s" : "");
                return false;
            }
        } else {
            LOGGER.debug("Grant date is null, license has not been consumed and is releasable");
            return true;
        }
    }

    public static boolean isReleasable(Matrix context, Date lastGrantedDate, String user, String platform, String role) {
        // Delegates with emp set to false.
        return isReleasable(context, lastGrantedDate, user, platform, role, false);
    }

    /**
     * Lower-cases the email only on cloud environments; on other environments the Passport case is
     * kept. If the cloud check throws, the error is logged and the email is returned as received.
     * A missing email becomes "".
     */
    public static String getEmailFromPassportWithGoodCase(Matrix context, Map<CASUtil.Attribute, String> attributes) {
        String email = attributes.get(CASUtil.Attribute.email);
        
        try {
            if(EnvPropertyUtil.isCloud(context.getContext()) && null != email && !email.isEmpty()) {
            	email = email.toLowerCase();        	
            }
        } catch (FrameworkException e) {
        	LOGGER.error("getEmailFromPassportWithGoodCase",e);
        }
        
        return null != email ? email : "";
    }
    
    /**
     * Unlike the Matrix overload, this one lower-cases whenever an email is present, regardless of
     * environment.
     */
    public static String getEmailFromPassportWithGoodCase(Map<CASUtil.Attribute,String> attributes) {
        String email = attributes.get(CASUtil.Attribute.email);
        
        if(null != email && !email.isEmpty()) {
        	email = email.toLowerCase();        	
        }

        return null != email ? email : "";
    }
    
    /**
     * Same 30-day rule as isReleasable, but returns the decision paired with a message key
     * explaining it. The key for the under-30-day case is "dsls.help.message.granted", and the key
     * for no grant date is "dsls.help.message.releasable".
     */
    public static Map.Entry<Boolean, String> isReleasabled(Matrix context, Date lastGrantedDate, String user, String platform, String role, boolean emp) {
        LOGGER.debug("Checking whether license {} is releasable for user {} on env {} with grant date {}", role, user, platform, lastGrantedDate);

        Map.Entry<Boolean, String> res;
        
        if (null != lastGrantedDate) {
            LOGGER.debug("Grant date is not null, license has been consumed");
            long days = DateUtil.daysBetween(lastGrantedDate, Calendar.getInstance().getTime());
            if (days > 29L) {
                LOGGER.debug("License has been granted for more than 30 days");
                res = DSLSApi.isReleasabledLicense(context, user, platform, role, emp);
            } else {
                LOGGER.debug("License has been granted for only {} day{}", days, (days > 1L) ? "s" : "");
                res = new AbstractMap.SimpleEntry<Boolean,String>(false, "dsls.help.message.granted");
            }
        } else {
            LOGGER.debug("Grant date is null, license has not been consumed and is releasable");
            res = new AbstractMap.SimpleEntry<Boolean,String>(true, "dsls.help.message.releasable");
        }
        return res;
    }
    
    /**
     * Variant that queries DSLS through a ComputingEnvironment instead of a Matrix context. dsls
     * must be non-null because its name is read for the first log line.
     */
    public static Map.Entry<Boolean, String> isReleasabled(Date lastGrantedDate, String user, ComputingEnvironment dsls, String role, boolean emp) {
        LOGGER.debug("Checking whether license {} is releasable for user {} on env {} with grant date {}", role, user, dsls.getName(), lastGrantedDate);
        
        Map.Entry<Boolean, String> res;
        
        if (null != lastGrantedDate) {
            LOGGER.debug("Grant date is not null, license has been consumed");
            long days = DateUtil.daysBetween(lastGrantedDate, Calendar.getInstance().getTime());
            if (days > 29L) {
                LOGGER.debug("License has been granted for more than 30 days");
                res = DSLSApi.isReleasabledLicense(user, dsls, role, emp);
            } else {
                LOGGER.debug("License has been granted for only {} day{}", days, (days > 1L) ? "s" : "");
                res = new AbstractMap.SimpleEntry<Boolean,String>(false, "dsls.help.message.granted");
            }
        } else {
            LOGGER.debug("Grant date is null, license has not been consumed and is releasable");
            res = new AbstractMap.SimpleEntry<Boolean,String>(true, "dsls.help.message.releasable");
        }
        return res;
    }    

    public static Map.Entry<Boolean, String> isReleasabled(Date lastGrantedDate, String user, ComputingEnvironment dsls, String role) {
        return isReleasabled(lastGrantedDate, user, dsls, role, false);
    }
    
    /**
     * A null or empty compass id is always reported as changed, before the affinity is even
     * fetched.
     */
    public static boolean compassChanged(Matrix matrix, Person person, String compassId) throws MQLException, MatrixException {
        if (null == compassId || compassId.isEmpty())
            return true;
        
        return compassChanged(matrix, AffinityUtil.fetch(matrix, person), compassId);
    }

    /**
     * Also reports changed when no compass id is stored yet. Otherwise the comparison ignores
     * case, so a stored "AbC" against a supplied "abc" counts as unchanged.
     */
    public static boolean compassChanged(Matrix matrix, Affinity affinity, String compassId) throws MQLException {
        if (null == compassId || compassId.isEmpty())
            return true;
        
        String affinityCompassID = affinity.getAffinity("compass_id");
        if (null == affinityCompassID || affinityCompassID.isEmpty())
            return true;
        
        return !affinityCompassID.equalsIgnoreCase(compassId);
    }

    public static String getCompassID(Matrix matrix, Person person) throws MQLException, MatrixException {
        return getCompassID(matrix, AffinityUtil.fetch(matrix, person));
    }

    /**
     * Generates and persists a compass id on first read. If hashing fails, the error is logged and
     * the stored null or empty value is returned unchanged.
     */
    public static String getCompassID(Matrix matrix, Affinity affinity) throws MQLException {
        String compassID = affinity.getAffinity("compass_id");
        if (null == compassID || compassID.isEmpty()) {
            try {
                compassID = HashUtil.sha1Timestamp();
                affinity.setAffinity("compass_id", compassID);
                AffinityUtil.update(matrix, affinity);
            } catch (NoSuchAlgorithmException e) {
                LoggerFactory.getLogger(PersonUtil.class).error("Cannot generate sha1Timestamp", e);
            }
        }
        return compassID;
    }

    public static void refreshCompassID(Matrix matrix, Person person) throws MQLException, MatrixException {
        refreshCompassID(matrix, AffinityUtil.fetch(matrix, person));
    }

    /**
     * Delegates with persist set to true, so the new id is written immediately.
     */
    public static void refreshCompassID(Matrix matrix, Affinity affinity) throws MQLException {
    	refreshCompassID(matrix, affinity, true);
    }
    
	/**
	 * The new id is a SHA-1 timestamp hash seeded with the current id, which may be null. With
	 * persist false, the caller must call AffinityUtil.update itself. If hashing fails, the
	 * affinity keeps its old value.
	 */
	public static void refreshCompassID(Matrix matrix, Affinity affinity, boolean persist) throws MQLException {
		String compassId = affinity.getAffinity("compass_id");
		try {
            affinity.setAffinity("compass_id", HashUtil.sha1Timestamp(compassId));
        	if(persist)
                AffinityUtil.update(matrix, affinity);
        } catch (NoSuchAlgorithmException e) {
            LoggerFactory.getLogger(PersonServices.class).error("Cannot generate sha1Timestamp", e);
        }
	}

    public static void eraseCompassID(Matrix matrix, Person person) throws MQLException, MatrixException {
    	eraseCompassID(matrix, AffinityUtil.fetch(matrix, person));
    }
    
    public static void eraseCompassID(Matrix matrix, Affinity affinity) throws MQLException {
    	eraseCompassID(matrix, affinity, true);
    }

	/**
	 * Writes only when a non-empty id exists, so erasing an already empty id causes no database
	 * update.
	 */
	public static void eraseCompassID(Matrix matrix, Affinity affinity, boolean persist) throws MQLException {
		String compassId = affinity.getAffinity("compass_id");
		if(null != compassId && !compassId.isEmpty()) {
			affinity.setAffinity("compass_id", "");
			if(persist)
				AffinityUtil.update(matrix, affinity);
		}
	}

	/**
	 * Builds the commerce URL with role, locale, hashed user id, hashed platforms and release
	 * parameters. It returns "" when no base URL is configured, or when hashing or URI building
	 * fails.
	 */
	public static String buildDSCommerceURL(Matrix context, String role, Locale locale, String uid, Set<String> platforms) throws FrameworkException {        
    	 try {
	         String url = EnvPropertyUtil.getDSCommerceURL(context.getContext());
	         
	         if(url.isEmpty())
	        	 return "";
	         
	         URIBuilder builder = new URIBuilder(url);
	         
	         builder.addParameter("role", role);
	         // A null locale falls back to Locale.US, which renders as "en_US".
	         builder.addParameter("locale", locale != null ? locale.toString() : Locale.US.toString());
	         builder.addParameter("id", HashUtil.sha1(uid));
	         // Platform names are SHA-1 hashed and then sorted, so the parameter value does not
	         // depend on the Set's iteration order.
	         if(platforms != null && !platforms.isEmpty()) {
	        	 List<String> pl = new ArrayList<>();
	        	 for(String s: platforms) {
	        		 pl.add(HashUtil.sha1(s));
	        	 }
	        	 Collections.sort(pl);
		         builder.addParameter("platformlist", Util.dump(pl));
	         }
	         builder.addParameter("an", "false");
	         builder.addParameter("version", "V6");
	         // Only the part of BuildTransactionID before the first hyphen is sent; for example
	         // "123-456" becomes "123".
	         builder.addParameter("release", PODUtil.about().get("BuildTransactionID").split("-")[0]);
	         
	         return builder.build().toString();
	     } catch (NoSuchAlgorithmException e) {
			LoggerFactory.getLogger(PersonServices.class).error("SHA1 error", e);
	         return "";
		} catch (URISyntaxException e) {
			LoggerFactory.getLogger(PersonServices.class).error("URISyntaxException error", e);
	         return "";
		}
    }
         
    /**
     * Picks the default role from trigrams. A priorityRole match wins; otherwise a single trigram
     * is returned as is; otherwise one is chosen at random, so repeated calls can differ. Null or
     * empty input yields "". Example: {"ABC","XWB"} gives "XWB"; {"ABC"} gives "ABC".
     */
    public static String defaultRole(Set<String> trigrams) {
        String role = (null != trigrams) ? priorityRole(trigrams) : "";        
        
        if(null != trigrams && !trigrams.isEmpty()) {
	        if(!role.isEmpty())
	        	return role;
	        else if(trigrams.size() == 1)
	        	return trigrams.iterator().next();
	        else {
		        List<String> list = new ArrayList<>();
		        list.addAll(trigrams);
		        // Shuffling a copy picks a random element without changing the caller's set.
		        Collections.shuffle(list);
		        return list.iterator().next();
	        }
        } else {
        	return "";
        }
    }
    
    public static String getLastModified(Matrix matrix, Person person) throws MatrixException, MQLException {
        return getLastModified(matrix, AffinityUtil.fetch(matrix, person));
    }
    
    /**
     * Creates and persists a last-modified stamp on first read, so callers always receive a
     * non-empty value.
     */
    public static String getLastModified(Matrix matrix, Affinity affinity) throws MatrixException, MQLException {
    	String lastModified = affinity.getAffinity("lastmodified");
        if (null == lastModified || lastModified.isEmpty()) {            
        	lastModified = updateLastModified(matrix, affinity);
        }
        return lastModified;
	}
    
    public static String updateLastModified(Matrix context, Person person) throws MQLException, MatrixException {
        return updateLastModified(context, AffinityUtil.fetch(context, person));
    }
    
    public static String updateLastModified(Matrix context, Affinity affinity) throws MQLException {
         return updateLastModified(context, affinity, true);
    }
    
	/**
	 * Stamps the current time in RFC 1123 format. With persist false, only the in-memory affinity
	 * changes and the caller must update it.
	 */
	public static String updateLastModified(Matrix context, Affinity affinity, boolean persist) throws MQLException {
		final String lastModified = DateUtil.getRFC1123DateFormat().format(new Date());
        affinity.setAffinity("lastmodified", lastModified);            
        if(persist)
        	AffinityUtil.update(context, affinity);
        return lastModified;
	}

	/**
     * return the number of tenant own by user 
     * @param matrix
     * @param id
     * @return Integer
     * @throws MatrixException
     */
    public static Integer  countTenant(Context matrix, String id) throws MatrixException {
        Integer count = -1;
        
        // The count comes straight from ComputingEnvironmentUtil.countOnTenant; the -1 initialiser
        // is always overwritten.
        count = ComputingEnvironmentUtil.countOnTenant(matrix, id);
        LOGGER.debug("user {} owned {} tenant(s)", id ,count);        
        return count;
    }    
    
    /**
     * Stores a default role in the "default_role" affinity, chosen from the license trigrams after
     * removing trigrams that are dependencies of other licenses' products.
     */
    public static void setDefaultRole(Matrix context, Person person, Set<License> licenses) throws MQLException, MatrixException {    	
		Set<String> roles = LicenseUtil.toTrigrams(licenses); 
        LOGGER.info("setDefaultrole : {}", roles);   
        
        //Remove prerequisites so as to not use it as default role
        LicenseUtil.hydrate(licenses, new PackagingServices().prerequisite());
        for(License license : licenses) {
        	// EMP licenses are skipped, so their dependencies remain eligible as default roles.
        	if(MarketPlaceServiceConfig.isEMP(license.getTrigram()))
        		continue;
        	Optional.ofNullable(license.getProduct()).ifPresent(product -> {
        		LOGGER.debug("remove {} prereqs : {}", product, product.getDependency());
        		roles.removeAll(product.getDependency());
        	});
        }
        
        AffinityUtil.setAffinity(context, person, "default_role", defaultRole(roles));
    }
    
    /**
     * Returns the first of the user's licenses on the platform whose trigram matches, ignoring
     * case, the id of any configured invite role. An empty Optional means the user may not invite
     * onto a public platform. Only the map values are compared; the keys are ignored.
     */
    public static Optional<License> isAllowedToInviteOnPublicPlatform(Matrix context, Person person, ComputingEnvironment platform) throws MQLException, MatrixException {
    	final FactoryRepository instance = FactoryRepository.getInstance();
		final Set<License>user_roles = instance.getUserRoleRepository(context).getSingleUserProducts(person.getName(), platform.getName()).getLicenses();
		final Map<?, RoleConfig> rolesConfigurationToInviteOnPublicPlatform = instance.getFeatureRepository(context).getRolesConfigurationToInviteOnPublicPlatform();
		//A user with one of the invited roles can add someone in an exposed platform
    	Optional<License> assignedRole = user_roles.stream().filter(_role -> rolesConfigurationToInviteOnPublicPlatform.entrySet().stream().anyMatch(entry -> entry.getValue().getId().equalsIgnoreCase(_role.getTrigram()) )).findFirst();
		return assignedRole;
    }
    
    public static UserApplications getApplications(Matrix matrix, String id, Set<String> platforms) throws MatrixException, MQLException, Exception {
		return getApplications(matrix, id, platforms, null);
	}

	/**
	 * Builds a map of application id to environment and product for the user. A null or empty id
	 * returns an empty result, and null platforms become an empty set before roles are fetched.
	 */
	public static UserApplications getApplications(Matrix matrix, String id, Set<String> platforms, Set<String> support) throws Exception {
		
		UserApplications apps = new UserApplications();
		
		if(null == id || id.isEmpty())
			return apps;
				
		if(null == platforms)
			platforms = new HashSet<>();
		final Logger LOGGER = LoggerFactory.getLogger(PersonUtil.class);
		LOGGER.debug("Get user {} applications on environments [{}]", id, Util.dump(platforms));
		
		//Get User roles
		final Assignation assignation = UserRoleUtil.getUserProducts(matrix, id, platforms);
		
		//Add support eventually
		if(null != support && !support.isEmpty()) {
			// Support licenses are added only to environments already present in the assignation,
			// once per environment.
			for(String platform : assignation.getEnvironments()) {
				for(String license : support) {
					assignation.add(id, platform, new License(license));
				}
			}
		}
		
		//getPrerequisites
		Map<Product, Product> prerequisite = new PackagingServices().prerequisite();
		
		Set<String> all_licence = LicenseUtil.toTrigrams(assignation.getLicenses());
		// Keeps only prerequisite entries whose value product is among the user's trigrams, so
		// hydration touches only products the user holds. The source is a map, so toMap never
		// meets duplicate keys.
		Map<Product, Product> hydration = prerequisite.entrySet().stream().filter(entry -> all_licence.contains(entry.getValue().getName())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
				
		LOGGER.debug("Fetched {} products", hydration.size());
		LicenseUtil.hydrate(assignation.getLicenses(), hydration);
		//Add derivative to internalDS
		if(hydration.containsKey(new Product("InternalDS"))) {
			hydration.get(new Product("InternalDS")).addDerivative(ApplicationUtil.fetchInternalDSDerivativeCached(matrix));
		}
			
		//compute all applications available with "owned" products and Environment
		for(Map.Entry<String, ? extends Set<License>> entry : assignation.getEnvironmentsLicenses(id).entrySet()) {
			final String env = entry.getKey();
			final Set<License> hydrated = LicenseUtil.hydrated(entry.getValue());
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("User {} own on env {} products [{}]", id, env, LicenseUtil.dumpSet(hydrated));

			// Each hydrated license adds one entry per derivative application id. A product with
			// no derivatives still gets a "DUMMY_APPLICATION" entry, so it is listed for the
			// environment.
			for(License license: hydrated) {
				if(license.getProduct().getDerivative() != null && !license.getProduct().getDerivative().isEmpty()) {
					if(LOGGER.isDebugEnabled())
						LOGGER.debug("Product {} has derivatives [{}]", license, Util.dump(license.getProduct().getDerivative()));
					for(String app_id : license.getProduct().getDerivative()) {
						apps.add(app_id, env, license.getProduct().getName());
					}
				} else {
					apps.add("DUMMY_APPLICATION", env, license.getProduct().getName());
				}
			}
		}
		return apps;
	}
	
    /**
     * On-premise priority: the admin tier, then the second tier, then CXD, then fixed single
     * checks in order, else "". Within a tier, findFirst follows the Set's iteration order, not
     * the list order, so {"XWB","XWA"} may yield either value.
     */
    public static String priorityRoleOnPremise(Set<String> trigrams) {
		Optional<String> optionalRole = trigrams.stream().filter(trigram -> Arrays.asList("XWA", "XWB", "XWC").contains(trigram)).findFirst();
		if(optionalRole.isPresent()) {
			return optionalRole.get();
		}
		
		optionalRole = trigrams.stream().filter(trigram -> Arrays.asList("XWD", "XFO", "XMO", "XMD", "XBT", "XSU", "XMB").contains(trigram)).findFirst();
		if(optionalRole.isPresent()) {
			return optionalRole.get();
		}

		optionalRole = trigrams.stream().filter(trigram -> Arrays.asList("CXD").contains(trigram)).findFirst();
		if(optionalRole.isPresent()) {
			return optionalRole.get();
		}
		
		if(trigrams.contains("WXD")) {
			return "WXD";
		}
		if(trigrams.contains("IYW")) {
			return "IYW";
		}
		if(trigrams.contains("IXW")) {
			return "IXW";
		}
		if(trigrams.contains("IXI")) {
			return "IXI";
		}
		if(trigrams.contains("IYI")) {
			return "IYI";
		}
		if(trigrams.contains("IYR")) {
			return "IYR";
		}
		if(trigrams.contains("IWR")) {
			return "IWR";
		}
		if(trigrams.contains("Operator")) {
			return "Operator";
		}
		return "";
	}
    
	/**
	 * Same tiers as priorityRoleOnPremise, with a UES tier inserted after the admin tier. Example:
	 * {"CXD","UES"} gives "UES", and {"IXI","WXD"} gives "WXD" because WXD is checked earlier.
	 * trigrams must be non-null.
	 */
	public static String priorityRole(Set<String> trigrams) {
		Optional<String> optionalRole = trigrams.stream().filter(trigram -> Arrays.asList("XWA", "XWB", "XWC").contains(trigram)).findFirst();
		if(optionalRole.isPresent()) {
			return optionalRole.get();
		}

		optionalRole = trigrams.stream().filter(trigram -> Arrays.asList("UES").contains(trigram)).findFirst();
		if(optionalRole.isPresent()) {
			return optionalRole.get();
		}

		optionalRole = trigrams.stream().filter(trigram -> Arrays.asList("XWD", "XFO", "XMO", "XMD", "XBT", "XSU", "XMB").contains(trigram)).findFirst();
		if(optionalRole.isPresent()) {
			return optionalRole.get();
		}

		optionalRole = trigrams.stream().filter(trigram -> Arrays.asList("CXD").contains(trigram)).findFirst();
		if(optionalRole.isPresent()) {
			return optionalRole.get();
		}
		
		if(trigrams.contains("WXD")) {
			return "WXD";
		}
		if(trigrams.contains("IYW")) {
			return "IYW";
		}
		if(trigrams.contains("IXW")) {
			return "IXW";
		}
        if(trigrams.contains("IXI")) {
			return "IXI";
		}
		if(trigrams.contains("IYI")) {
			return "IYI";
		}
		if(trigrams.contains("IYR")) {
			return "IYR";
		}
		if(trigrams.contains("IWR")) {
			return "IWR";
		}
		if(trigrams.contains("Operator")) {
			return "Operator";
		}
		return "";
	}
}
