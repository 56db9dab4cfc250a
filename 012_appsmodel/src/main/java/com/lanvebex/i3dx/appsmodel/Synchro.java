package com.lanvebex.i3dx.appsmodel;

import com.lanvebex.i3dx.appsmodel.util.MatrixMQLPattern;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.SelectList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchro class allows to handle Synchro business object.
 * A Synchro tracks the status of each service for a given user, environment and type of request.
 * */
public class Synchro {
  /**
   * Statuses to document synchro
   */
  public final static String STATUS_OK      = "ok";
  public final static String STATUS_KO      = "ko";
  public final static String STATUS_PENDING = "pending";
  public final static String STATUS_NA      = "na"; // Not applicable, service was not asked
  
  private String name;            // business object name
  
  private String user;            // user name
  
  private String env;             // environment name

  // type of synchro
  public enum Type { PlatformTicket, Grant, Ungrant, Role, License, NativeLicenses };
  private Type type;              // type of synchro = Grant
  
  private String enovia;          // Enovia service status = ok
  private String swym;            // Social service status = na
  private String ifwe;            // InfoWe service status
  private String tagger;          // 6WTags service status

  private String rtc;             // Collab service status

  private String dsxclient;       // DSxclient

  private String myapps;          // MyApps status

  private boolean loaded = false; // flag to tell if object models have been loaded from database

  /**
   * Constructor, all service statuses start as not applicable
   * 
   * @param name used as a key
   */
  public Synchro (String name) {
    this.name = name;
    this.enovia = STATUS_NA;
    this.swym = STATUS_NA;
    this.ifwe = STATUS_NA;
    this.tagger = STATUS_NA;
    this.rtc = STATUS_NA;
    this.dsxclient = STATUS_NA;
    this.myapps = STATUS_NA;
  }
  
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getEnv() {
    return env;
  }

  public void setEnv(String env) {
    this.env = env;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }
  
  /**
   * Case-insensitive match on the enum constant names; an unknown value or no match leaves type
   * null rather than keeping the previous value. A null value throws NullPointerException.
   */
  public void setType(String value) {
    this.type = null;
    for (Type t : Synchro.Type.values()) {
      if (value.equalsIgnoreCase( t.toString())) {
        this.type = t;
      }
    }
  }

  public String getEnovia() {
    return enovia;
  }

  public void setEnovia(String enovia) {
    this.enovia = enovia;
  }

  public String getSwym() {
    return swym;
  }

  public void setSwym(String swym) {
    this.swym = swym;
  }

  public String getIfwe() {
    return ifwe;
  }

  public void setIfwe(String ifwe) {
    this.ifwe = ifwe;
  }

  public String getTagger() {
    return tagger;
  }

  public void setTagger(String tagger) {
    this.tagger = tagger;
  }

  public String getRtc() {
    return rtc;
  }

  public void setRtc(String rtc) {
    this.rtc = rtc;
  }

  public String getDsxclient() {
    return dsxclient;
  }

  public void setDsxclient(String dsxclient) {
    this.dsxclient = dsxclient;
  }

  public String getMyapps() {
    return myapps;
  }

  public void setMyapps(String myapps) {
    this.myapps = myapps;
  }

  /**
   * Set loaded flag
   * @param loaded
   */
  public void setLoaded( boolean loaded) {
    this.loaded = loaded;
  }

  /**
   * @return true if status has been loaded
   */
  public boolean isLoaded() {
    return this.loaded;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // Hash and equality rest on name only, so two objects with the same name but different
    // statuses collapse to one entry in the sets built by the fetch methods.
    hash = 13 * hash + (this.name != null ? this.name.hashCode() : 0);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Synchro other = (Synchro) obj;
    if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
      return false;
    }
    return true;
  }
  
  /** 
   * BO exists in database?
   * @param context
   * @return true of false
   */
  public boolean exists( Context context) throws MatrixException {
    return exists( context, this.name);
  }
  
  /** 
   * BO exists in database?
   * @param context
   * @return true of false
   */
  public static boolean exists( Context context, String name) throws MatrixException {
    if (name == null || name.isEmpty()) return false;
    MQLCommand mqlCmd = new MQLCommand();
    MatrixMQLPattern mmp = new MatrixMQLPattern().tempQueryBus();
    List<String> args = new ArrayList<>();
    args.add( "Service Synchro");
    args.add( name);
    args.add( "-");
    mqlCmd.executeCommand( context, mmp.pattern(), args);
    String result = mqlCmd.getResult();
    String error = mqlCmd.getError();
    // A non-empty error is logged and reported as not existing, so a query failure cannot be told
    // apart from absence.
    if (error != null && !error.isEmpty()) {
      Logger logger = LoggerFactory.getLogger( "mqlerror");
      logger.error( error.trim());
    } else {
      if (result != null) {
        // The name is spliced into the regex unescaped, so a name holding regex metacharacters can
        // match other text or throw PatternSyntaxException; the match is a substring test, so a
        // name contained in a longer name also returns true.
        return result.trim().matches( ".*"+name+".*");
      }
    } 
    return false;
  }
  
  /**
   * Load Synchro from database using the name
   * Used by fetchOne.
   * 
   * @param context
   * @return true if loaded
   * @throws MatrixException 
   */
  private boolean load( Context context) throws MatrixException {
    Query query = new Query();
    SelectList sl = new SelectList();
    sl.addAttribute( "Synchro User");
    sl.addAttribute( "Synchro Environment");
    sl.addAttribute( "Synchro Type");
    sl.addAttribute( "Synchro Enovia");
    sl.addAttribute( "Synchro Swym");
    sl.addAttribute( "Synchro IFWE");
    sl.addAttribute( "Synchro 6WTag");
    sl.addAttribute( "Synchro RTC");
    sl.addAttribute( "Synchro DSxClient");
    sl.addAttribute( "Synchro MyApps");
    
    QueryIterator iterator = null;
    try {
      query.open( context);
      query.setBusinessObjectType( "Service Synchro");
      query.setBusinessObjectName( this.name); // use the provided name
      // load accepts any revision while the fetch methods require revision "-", so load can find
      // objects the fetch methods skip.
      query.setBusinessObjectRevision( "*");
      query.setVaultPattern( "eService Production");
      // The object limit is not set here; only the first object returned is read, so with several
      // revisions of one name, which one loads is up to the query order.
      iterator = query.getIterator( context, sl, (short)1);
      if (iterator.hasNext()) {
        BusinessObjectWithSelect obj = iterator.next();
        setUser( MatrixUtil.getAttribute( obj, "Synchro User"));
        setEnv( MatrixUtil.getAttribute( obj, "Synchro Environment"));
        setType( MatrixUtil.getAttribute( obj, "Synchro Type"));
        setEnovia( MatrixUtil.getAttribute( obj, "Synchro Enovia"));
        setSwym( MatrixUtil.getAttribute( obj, "Synchro Swym"));
        setIfwe( MatrixUtil.getAttribute( obj, "Synchro IFWE"));
        setTagger( MatrixUtil.getAttribute( obj, "Synchro 6WTag"));
        setRtc( MatrixUtil.getAttribute( obj, "Synchro RTC"));
        setDsxclient( MatrixUtil.getAttribute( obj, "Synchro DSxClient"));
        setMyapps( MatrixUtil.getAttribute( obj, "Synchro MyApps"));
        this.loaded = true;
      } else {
        // A miss resets loaded to false even if an earlier call had loaded this object; field
        // values from that earlier load are left in place.
        this.loaded = false;
      }
    } finally {
      if (iterator != null) iterator.close();
      query.close( context);
    }
    return this.loaded;
  }
  
  /**
   * Create Synchro business object
   * @param context
   * @throws MatrixException 
   */
  public boolean create( Context context) throws MatrixException {
    MatrixMQLPattern mmp = new MatrixMQLPattern();
    mmp.addBus().policy().vault();
    List<String> args = new ArrayList<>();
    args.add( "Service Synchro");
    args.add( this.name);
    // The fixed args follow the pattern's order: type, name, revision "-", then policy and vault
    // from the policy().vault() calls.
    args.add( "-");
    args.add("MyApps_Policy");
    args.add("eService Production");
    // Each optional attribute adds one placeholder couple to the pattern and exactly two args,
    // name then value, in the same order; adding args without addCouple, or the reverse, shifts
    // every later argument.
    if (user != null && !user.isEmpty()) {
      mmp.addCouple();
      args.add( "Synchro User");
      args.add( user);
    }
    if (env != null && !env.isEmpty()) {
      mmp.addCouple();
      args.add( "Synchro Environment");
      args.add( env);
    }
    if( type != null) {
      mmp.addCouple();
      args.add( "Synchro Type");
      args.add( this.type.toString());
    }
    if (enovia != null && !enovia.isEmpty()) {
      mmp.addCouple();
      args.add( "Synchro Enovia");
      args.add( enovia);
    }
    if (swym != null && !swym.isEmpty()) {
      mmp.addCouple();
      args.add( "Synchro Swym");
      args.add( swym);
    }
    if (ifwe != null && !ifwe.isEmpty()) {
      mmp.addCouple();
      args.add( "Synchro IFWE");
      args.add( ifwe);
    }
    if (tagger != null && !tagger.isEmpty()) {
      mmp.addCouple();
      args.add( "Synchro 6WTag");
      args.add( tagger);
    }
    if (rtc != null && !rtc.isEmpty()) {
      mmp.addCouple();
      args.add( "Synchro RTC");
      args.add( rtc);
    }
    if (dsxclient !=null && !dsxclient.isEmpty()){
      mmp.addCouple();
      args.add( "Synchro DSxClient");
      args.add( dsxclient);
    }
    if (myapps !=null && !myapps.isEmpty()) {
      mmp.addCouple();
      args.add( "Synchro MyApps");
      args.add( myapps);
    }
    MQLCommand mqlCmd = new MQLCommand();
    mqlCmd.executeCommand( context, mmp.pattern(), args);
    String error = mqlCmd.getError();
    if (error != null && !error.isEmpty()) {
      Logger logger = LoggerFactory.getLogger( "mqlerror");
      logger.error( error.trim());
      return false;
    }
    // loaded is set only on success, marking this in-memory state as matching the stored object.
    this.loaded = true;
    return true;
  }
  
  /**
   * Update Synchro Enovia status
   * @param context
   * @return true if update done
   * @throws MatrixException 
   */
  public boolean updateEnovia( Context context, String status) throws MatrixException {
    // The in-memory field is changed before the database update and is not rolled back if update
    // returns false, so the object can hold a status the database does not.
    setEnovia( status);
    return this.update( context, "Synchro Enovia", status);
  }

  /**
   * Update Synchro Swym status
   * @param context
   * @return true if update done
   * @throws MatrixException 
   */
  public boolean updateSwym( Context context, String status) throws MatrixException {
    setSwym( status);
    return this.update( context, "Synchro Swym", status);
  }

  /**
   * Update Synchro IFWE status
   * @param context
   * @return true if update done
   * @throws MatrixException 
   */
  public boolean updateIFWE( Context context, String status) throws MatrixException {
    setIfwe( status);
    return this.update( context, "Synchro IFWE", status);
  }
  
  /**
   * Update Synchro 6Tags status
   * @param context
   * @return true if update done
   * @throws MatrixException 
   */
  public boolean update6WTag( Context context, String status) throws MatrixException {
    setTagger( status);
    return this.update( context, "Synchro 6WTag", status);
  }
  
  /**
   * Update Synchro RTC status
   * @param context
   * @return true if update done
   * @throws MatrixException 
   */
  public boolean updateRTC( Context context, String status) throws MatrixException {
    setRtc( status);
    return this.update( context, "Synchro RTC", status);
  }
  
  /**
   * Update Synchro DSxClient status
   * @param context
   * @return true if update done
   * @throws MatrixException 
   */
  public boolean updateDSxClient( Context context, String status) throws MatrixException {
    setDsxclient( status);
    return this.update( context, "Synchro DSxClient", status);
  }
  
  /**
   * Update Synchro MyApps status
   * @param context
   * @return true if update done
   * @throws MatrixException 
   */
  public boolean updateMyApps( Context context, String status) throws MatrixException {
    setMyapps( status);
    return this.update( context, "Synchro MyApps", status);
  }
  
  /**
   * Generic update of an attribute
   * @param context
   * @param name attribute name
   * @param status
   * @return true or false
   * @throws MatrixException 
   */
  private boolean update( Context context, String name, String status) throws MatrixException {
    // A null status changes nothing in the database and returns false, while the caller has
    // already stored null in the field.
    if (status == null ) return false;
    MatrixMQLPattern mmp = new MatrixMQLPattern();
    // One couple placeholder, filled by the last two args: attribute name then status.
    mmp.modBus().addCouple();
    List<String> args = new ArrayList<>();
    args.add( "Service Synchro");
    args.add( this.name);
    args.add( "-");
    args.add( name);
    args.add( status);
    MQLCommand mqlCmd = new MQLCommand();
    mqlCmd.executeCommand( context, mmp.pattern(), args);
    String error = mqlCmd.getError();
    if (error != null && !error.isEmpty()) {
      Logger logger = LoggerFactory.getLogger( "mqlerror");
      logger.error( error.trim());
      return false;
    }
    return true;
  }

  /**
   * Delete Synchro business object
   * @param context
   * @throws matrix.util.MatrixException
   */
  public boolean delete( Context context) throws MatrixException { // delete BO from DB
    MatrixMQLPattern mmp = new MatrixMQLPattern();
    mmp.delBus();
    List<String> args = new ArrayList<>();
    args.add( "Service Synchro");
    args.add( this.name);
    args.add( "-");
    MQLCommand mqlCmd = new MQLCommand();
    mqlCmd.executeCommand( context, mmp.pattern(), args);
    String error = mqlCmd.getError();
    if (error != null && !error.isEmpty()) {
      Logger logger = LoggerFactory.getLogger( "mqlerror");
      logger.error( error.trim());
      return false;
    }
    return true;
  }
  
  /**
   * Fetch one Synchro from database using the name
   * @param context
   * @param name
   * @return the result
   * @throws MatrixException 
   * @throws Exception if the name is null or empty, or the object does not exist
   */
  public static Synchro fetchOne( Context context, String name) throws MatrixException, Exception {
    if (name == null || name.isEmpty()) throw new Exception( "Impossible to load Synchro object with NULL or EMPTY name");
    Synchro synchro = new Synchro( name);
    if (!synchro.load( context)) throw new Exception( "Synchro object " + name + " does not exist");
    return synchro;
  }
  
  /**
   * Fetch one Synchro result from database using expression builder and attributes
   * @param context
   * @param user
   * @param env
   * @param type
   * @return the result or null
   * @throws MatrixException 
   */
  public static Synchro fetch( Context context, String user, String env, Type type) throws MatrixException {
    StringBuilder sb = new StringBuilder();
    sb.append( "( ");
    // The "~~" pattern ends with "*", so a type name that is a prefix of another (for example
    // "Grant" and "Ungrant" do not overlap, but "License" is a prefix of nothing listed) would
    // also match longer type values; the user and env filtering happens afterwards in Java over
    // every matching object.
    sb.append( MatrixUtil.attribute( "Synchro Type")).append( " ~~ '").append( type.toString()).append( "*'");
    sb.append( " )");
    // A limit of -1 means no object limit, so the whole matching set is read before the first user
    // and env match is returned; when several match, which one is returned depends on HashSet
    // order.
    for (Synchro synchro : fetch( context, sb.toString(), (short)-1)) {
      if (sameValue( user, synchro.getUser()) && sameValue( env, synchro.getEnv())) {
        return synchro;
      }
    }
    return null;
  }

  /**
   * Compare an attribute value read from database with an expected value
   * @param expected expected value
   * @param actual value read from database
   * @return true if both values are equal
   */
  private static boolean sameValue( String expected, String actual) {
    // String.valueOf turns a null expectation into the text "null", so a null user or env only
    // matches a stored value spelled "null", never an absent attribute.
    return String.valueOf( expected).equals( actual);
  }
  
  /**
   * Load Synchro(s) from database using the name of a user
   * @param context
   * @param user define the user in the cloud
   * @return a set of results
   * @throws MatrixException 
   */
  public static Set<Synchro> fetchByUser( Context context, String user) throws MatrixException {
    Set<Synchro> results = new HashSet<>();
    for (Synchro synchro : fetch( context, null, (short)-1)) {
      // The cap is checked before adding, so at most 100 objects are returned, and because the
      // scan walks a HashSet with no where clause, which 100 are kept is not defined.
      if (results.size() >= 100) break;
      if (sameValue( user, synchro.getUser())) {
        results.add( synchro);
      }
    }
    return results;
  }
  
  /**
   * Load multiple Synchro from database using their names
   * 
   * @param context
   * @param names set of BO names
   * @return a set of objects
   * @throws MatrixException 
   */
  public static Set<Synchro> fetchMultiple( Context context, Set<String> names) throws MatrixException {
    // Throws NullPointerException on a null set; an empty set returns at once so no empty where
    // clause reaches the query, which would otherwise select every Synchro.
    if (names.isEmpty()) return new HashSet<>();
    // The limit is cast to short, so more than 32767 names wraps to a non-positive value and the
    // query runs unlimited.
    return fetch( context, MatrixUtil.buildWhereDisjunction( "name", names), (short)names.size());
  }

  /**
   * Fetch Synchro(s) from database using expression builder and attributes
   * 
   * @param context db context
   * @param env an environment name
   * @param type type of entry
   * @return a set of Synchro BO
   * @throws MatrixException
   */
  public static Set<Synchro> fetch( Context context, String env, Type type) throws MatrixException {
    StringBuilder sb = new StringBuilder();
    sb.append( "( ");
    sb.append( MatrixUtil.attribute( "Synchro Type")).append( " ~~ '").append( type.toString()).append( "*'");
    sb.append( " )");
    Set<Synchro> results = new HashSet<>();
    for (Synchro synchro : fetch( context, sb.toString(), (short)-1)) {
      if (sameValue( env, synchro.getEnv())) {
        results.add( synchro);
      }
    }
    return results;
  }
  
  /**
   * Fetch Synchro(s) from database using expression builder and attributes
   * 
   * @param context db context
   * @param where query where clause
   * @param limit max number of objects that the query can return, no limit if not positive
   * @return a set of Synchro BO
   * @throws MatrixException
   */
  private static Set<Synchro> fetch( Context context, String where, short limit) throws MatrixException {
    Query query = new Query();
    SelectList sl = new SelectList();
    sl.addName();
    sl.addAttribute( "Synchro User");
    sl.addAttribute( "Synchro Environment");
    sl.addAttribute( "Synchro Type");
    sl.addAttribute( "Synchro Enovia");
    sl.addAttribute( "Synchro Swym");
    sl.addAttribute( "Synchro IFWE");
    sl.addAttribute( "Synchro 6WTag");
    sl.addAttribute( "Synchro RTC");
    sl.addAttribute( "Synchro DSxClient");
    sl.addAttribute( "Synchro MyApps");
    
    Set<Synchro> results = new HashSet<>();
    QueryIterator iterator = null;
    try {
      query.open( context);
      query.setBusinessObjectType( "Service Synchro");
      query.setBusinessObjectName( "*");
      query.setBusinessObjectRevision( "-");
      query.setVaultPattern( "eService Production");
      if (where != null && !where.isEmpty()) {
        query.setWhereExpression( where);
      }
      if (limit > 0) {
        query.setObjectLimit( limit);
      }
      iterator = query.getIterator( context, sl, (short)1);
      while (iterator.hasNext()) {
        BusinessObjectWithSelect obj = iterator.next();
        Synchro synchro = new Synchro( obj.getSelectData( "name"));
        synchro.setUser( MatrixUtil.getAttribute( obj, "Synchro User"));
        synchro.setEnv( MatrixUtil.getAttribute( obj, "Synchro Environment"));
        synchro.setType( MatrixUtil.getAttribute( obj, "Synchro Type"));
        synchro.setEnovia( MatrixUtil.getAttribute( obj, "Synchro Enovia"));
        synchro.setSwym( MatrixUtil.getAttribute( obj, "Synchro Swym"));
        synchro.setIfwe( MatrixUtil.getAttribute( obj, "Synchro IFWE"));
        synchro.setTagger( MatrixUtil.getAttribute( obj, "Synchro 6WTag"));
        synchro.setRtc( MatrixUtil.getAttribute( obj, "Synchro RTC"));
        synchro.setDsxclient( MatrixUtil.getAttribute( obj, "Synchro DSxClient"));
        synchro.setMyapps( MatrixUtil.getAttribute( obj, "Synchro MyApps"));
        synchro.setLoaded( true);
        results.add( synchro);
      }
    } finally {
      if (iterator != null) iterator.close();
      query.close( context);
    }
    // An empty set means no match; this method never returns null.
    return results; // may be an empty set
  }
  
  /**
   * Fetch the first Synchro from database matching a where clause
   * 
   * @param context db context
   * @param where query where clause
   * @return a Synchro BO or null
   * @throws MatrixException
   */
  private static Synchro fetch( Context context, String where) throws MatrixException {
    Query query = new Query();
    SelectList sl = new SelectList();
    sl.addName();
    sl.addAttribute( "Synchro User");
    sl.addAttribute( "Synchro Environment");
    sl.addAttribute( "Synchro Type");
    sl.addAttribute( "Synchro Enovia");
    sl.addAttribute( "Synchro Swym");
    sl.addAttribute( "Synchro IFWE");
    sl.addAttribute( "Synchro 6WTag");
    sl.addAttribute( "Synchro RTC");
    sl.addAttribute( "Synchro DSxClient");
    sl.addAttribute( "Synchro MyApps");
    
    QueryIterator iterator = null;
    try {
      query.open( context);
      query.setBusinessObjectType( "Service Synchro");
      query.setBusinessObjectName( "*");
      query.setBusinessObjectRevision( "-");
      query.setVaultPattern( "eService Production");
      if (where != null && !where.isEmpty()) {
        query.setWhereExpression( where);
      }
      // Only the first matching object is returned, with no defined order among several matches.
      query.setObjectLimit( (short)1);
      iterator = query.getIterator( context, sl, (short)1);
      if (iterator.hasNext()) {
        BusinessObjectWithSelect obj = iterator.next();
        Synchro synchro = new Synchro( obj.getSelectData( "name"));
        synchro.setUser( MatrixUtil.getAttribute( obj, "Synchro User"));
        synchro.setEnv( MatrixUtil.getAttribute( obj, "Synchro Environment"));
        synchro.setType( MatrixUtil.getAttribute( obj, "Synchro Type"));
        synchro.setEnovia( MatrixUtil.getAttribute( obj, "Synchro Enovia"));
        synchro.setSwym( MatrixUtil.getAttribute( obj, "Synchro Swym"));
        synchro.setIfwe( MatrixUtil.getAttribute( obj, "Synchro IFWE"));
        synchro.setTagger( MatrixUtil.getAttribute( obj, "Synchro 6WTag"));
        synchro.setRtc( MatrixUtil.getAttribute( obj, "Synchro RTC"));
        synchro.setDsxclient( MatrixUtil.getAttribute( obj, "Synchro DSxClient"));
        synchro.setMyapps( MatrixUtil.getAttribute( obj, "Synchro MyApps"));
        synchro.setLoaded( true);
        return synchro;
      }
    } finally {
      if (iterator != null) iterator.close();
      query.close( context);
    }
    return null;
  }
  
  /*
   * STATUS functions
   */
  
  public static boolean isOKorNA( String status) {
    return status.equals( STATUS_OK) || status.equals( STATUS_NA);
  }
  
  public static boolean isOK( String status) {
    return status.equals( STATUS_OK);
  }
  
  public static boolean isNA( String status) {
    return status.equals( STATUS_NA);
  }
  
  public static boolean isPending( String status) {
    return status.equals( STATUS_PENDING);
  }

  public static boolean isKO( String status) {
    // Prefix match, unlike the other predicates: any status beginning with "ko" counts as KO, so a
    // service can store extra detail after the prefix. Every predicate here throws
    // NullPointerException on a null status.
    return status.startsWith( STATUS_KO);
  }

  /**
   * dsxclient is not part of any of these checks, so its status never blocks or fails a synchro.
   */
  public boolean allServicesOK() {
    return isOKorNA( this.enovia) && isOKorNA( this.swym) && isOKorNA(this.ifwe)
        && isOKorNA(this.tagger) && isOKorNA(this.rtc) && isOKorNA(this.myapps);
  }

  /**
   * Same as allServicesOK without the MyApps status.
   */
  public boolean allServicesOKButMyApps() {
    return isOKorNA( this.enovia) && isOKorNA( this.swym) && isOKorNA(this.ifwe)
        && isOKorNA(this.tagger) && isOKorNA(this.rtc);
  }

  /**
   * Negation of serviceStillPending over the same five services, which excludes MyApps and
   * dsxclient.
   */
  public boolean allDoneButMyApps() {
    return ! isPending( this.enovia) && ! isPending( this.swym) && ! isPending(this.ifwe)
        && ! isPending(this.tagger) && ! isPending(this.rtc);
  }

  public boolean serviceStillPending() {
    return isPending( this.enovia) || isPending( this.swym) || isPending(this.ifwe)
        || isPending(this.tagger) || isPending(this.rtc);
  }

  public boolean serviceKO() {
    return isKO( this.enovia) || isKO( this.swym) || isKO(this.ifwe)
        || isKO(this.tagger) || isKO(this.rtc);
  }

  /*
   * Deletion logic
   */

  public enum Status { PENDING, KO, DELETED };

  /**
   * Check the status of this BO and delete it when the process is complete.
   * 
   * - one service still pending: nothing is done, PENDING is returned
   * - one service KO: nothing is done, KO is returned
   * - otherwise the MyApps status is logged and the BO is deleted
   *         
   * @param context
   * @return the resulting status
   * @throws Exception if the deletion failed
   * @throws matrix.util.MatrixException
   */
  public Status check( Context context) throws MatrixException, Exception {
    Logger logger = LoggerFactory.getLogger( Synchro.class);
    // dumpKey dereferences type, so this throws NullPointerException when the type was never set
    // or could not be parsed.
    logger.debug( "Checking status of synchro object {} {}", dumpKey (), this);

    // Pending is checked before KO, so a synchro with one pending and one KO service reports
    // PENDING and is not deleted.
    if (serviceStillPending()) {
      logger.debug( "There are still pending services for this synchro object: {}", dump ());
      return Status.PENDING;
    } else {
      logger.debug( "All services are done");
    }
    if (serviceKO()) {
      logger.debug( "At least one service is KO: {}", dumpKO ());
      return Status.KO;
    } else {
      logger.debug( "All services are OK, but synchro object still exist, checking MyApps");
    }
    // The MyApps status is only logged; whatever its value, the object is deleted below once no
    // service is pending or KO.
    if (isOK( this.myapps)) {
      logger.debug( "MyApps is OK");
    } else {
      logger.debug( "MyApps is KO: {}", this.myapps);
    }
    // delete synchro object
    logger.debug( "Deleting synchro object {}", this);
    // Failure to delete raises an exception instead of returning a Status, so callers see DELETED
    // only when delete succeeded.
    if (! this.delete( context)) throw new Exception( "Impossible to delete synchro object " + this);
    return Status.DELETED;
  }

  /*
   * MANIPULATION
   */

  /**
   * Convert a set of objects to a set of name
   * @param synchros
   * @return the set of names, empty if no input set
   */
  public static Set<String> toNameSet( Set<Synchro> synchros) {
    Set<String> names = new HashSet<>();
    for( Synchro o : synchros) {
      names.add( o.getName());
    }
    return names;
  }

  /**
   * Convert a list of objects to a list of name
   * @param synchros
   * @return list of names, empty if no input list
   */
  public static List<String> toNameList( List<Synchro> synchros) {
    List<String> names = new ArrayList<>();
    for( Synchro o : synchros) {
      names.add( o.getName());
    }
    return names;
  }

  /**
   * Convert a set of objects to a map name => object
   * @param synchros
   * @return a map
   * @throws MatrixException
   */
  public static Map<String,Synchro> toMap( Set<Synchro> synchros) throws MatrixException {
    Map<String,Synchro> map = new HashMap<>();
    for( Synchro o : synchros) {
      // Names are unique within a set here because equality is by name, so no entry is
      // overwritten.
      map.put( o.getName(), o);
    }
    return map;
  }

  /**
   * Convert a set of objects to a map user => object
   * @param synchros
   * @return a map
   * @throws MatrixException
   */
  public static Map<String,Synchro> toMapByUser( Set<Synchro> synchros) throws MatrixException {
    Map<String,Synchro> map = new HashMap<>();
    for( Synchro o : synchros) {
      // Synchros sharing a user overwrite each other; the kept one depends on set iteration order.
      // A null user becomes the null key.
      map.put( o.getUser(), o);
    }
    return map;
  }

  @Override
  public String toString() {
    return getName();
  }

  public String dump () {
    return "Synchro{" + "name=" + name + ", user=" + user + ", env=" + env + ", type=" + type + ", enovia=" + enovia + ", swym=" + swym + ", ifwe=" + ifwe + ", tagger=" + tagger + ", rtc=" + rtc + ", dsxclient=" + dsxclient + ", myapps=" + myapps + ", loaded=" + loaded + '}';
  }

  public String dumpKey () {
    return "[" + type.toString () + "," + user + "," + env + "]";
  }
  
  public String dumpKO () {
    StringBuilder sb = new StringBuilder();
    if (!isOKorNA( this.enovia)) {
      sb.append( "ENOVIA=").append( this.enovia).append( " ");
    }
    if (!isOKorNA( this.swym)) {
      sb.append( "SWYM=").append( this.swym).append( " ");
    }
    if (!isOKorNA( this.ifwe)) {
      sb.append( "IFWE=").append( this.ifwe).append( " ");
    }
    if (!isOKorNA( this.rtc)) {
      sb.append( "RTC=").append( this.rtc).append( " ");
    }
    if (!isOKorNA( this.tagger)) {
      sb.append( "TAGGER=").append( this.tagger).append( " ");
    }
    // MyApps is reported only when all five other services are OK or NA, so it appears only when
    // it is the sole cause; no trailing space follows it.
    if (allServicesOKButMyApps() && !isOKorNA( this.myapps)) {
      sb.append( "MYAPPS=").append( this.myapps);
    }
    return sb.toString();
  }
  
}
