/*
 * Builds and runs MQL queries over tenant membership, where a "Computing Environment" object links
 * to Person objects through "Has Members" connections whose attributes carry role, state,
 * visibility, casual flag and location. One path stores a filtered member list in a hidden named
 * set keyed by tenant and session: prepareMembersSetForTenant creates and fills it, countOn,
 * sortSet and getUsersFromSet read it, and delSet removes it. The other path queries connections
 * or persons directly with a built where clause, counts the matches, writes the count into the
 * caller's parameter map and returns rows up to a limit. Each result row is flattened to a map of
 * strings by userDTO.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.attribute;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.col;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.count;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.is;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.mql;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.relationship;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.WhereBuilder;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fluent QueryBuilder calls run through the driver field, while sortSet and delSet run MQLFactory
 * statements through MQLCommand with the context. A driver swapped in with driver(...) therefore
 * only affects the builder-based methods.
 */
public class UserRepository {

  private static final Logger LOGGER = LoggerFactory.getLogger(UserRepository.class);

  /**
   * Created from the context in the constructor and replaceable through driver(...); every
   * QueryBuilder process or execute call in this class uses it.
   */
  private MQLDriverV2 driver;
  /**
   * Used by the MQLFactory statements in sortSet and delSet.
   */
  private Context context;
  
  /**
   * Page-window arithmetic used by getUsersFromSet.
   */
  public static class SetUtils {

    /**
     * The offset is used unchanged as the first index of the page.
     */
    public static int getStart(int offset) {
      return offset;
    }

    /**
     * Clamps the page end to the set size; for start 40, pageSize 20 and total 50 the end is
     * min(60, 50) = 50.
     */
    public static int getEnd(int start, int pageSize, int total) {
      return Math.min(pageSize + start, total);
    }
  }

  /**
   * The default driver is bound to the same context, so both execution routes start on one context
   * unless driver(...) is called.
   */
  public UserRepository(Context context) {
    this.context = context;
    this.driver = new MQLDriverV2(context);
  }
  /**
   * alternative driver
   * @param driver
   */
  public UserRepository driver(MQLDriverV2 driver) {
    // Returns this so the call can be chained after the constructor; sortSet and delSet keep using
    // the context field.
    this.driver = driver; 
    return this;
  }
  /**
   * count user related to tenant 
   * @param tenant
   */
  public int countOn(String tenant) {
    // Counts the Has Members connections expanded from the Computing Environment named tenant. The
    // count comes back as text and is parsed, so a non-numeric reply throws NumberFormatException.
    // Unlike the two-argument form, it does not look at any prepared set.
    return Integer.parseInt(
        count(
            mql()
            .expand()
            .businessobject("Computing Environment", tenant)
            .relationship("Has Members")
        ).process(driver)
    );
  }
  /**
   * count users in the set of the session
   * @param tenant
   * @param session
   */
  public int countOn(String tenant, String session) {
    // Counts the entries of the set named tenant_session, so it only reflects
    // prepareMembersSetForTenant after that method has run for the same pair.
    return Integer.parseInt(
        count(mql()
            .set(key(tenant,session))
        ).process(driver)
    );
  }
  /**
   * build set on tenant
   * @param tenant
   * @param session
   * @param personName
   * @param roles
   * @param state
   * @param visibility
   * @param casual
   * @param locations
   * @param defaultLocation
   * @throws MatrixException
   */
  public void prepareMembersSetForTenant(String tenant, String session, String personName,
      String roles, String state, String visibility, String casual, String locations, String defaultLocation)
      throws MatrixException {

    // The set is added, as hidden, before the expand writes into it. roles, state, visibility,
    // casual and locations must be non-null because isEmpty is called on each, while personName
    // and defaultLocation are null-checked.
    PCS pcs = new PCS("UserRepository-prepareMembersSetForTenant");
    String setName = key(tenant, session);
    QueryBuilder qset = mql()
        .add()
          .set(setName)
          .hidden();
    pcs.comment("add-set :"+ qset);
    qset.process(driver);
    pcs.lap("add-set");
    
    // Same base expansion as countOn(tenant); the filters below narrow it.
    QueryBuilder prepareSet = mql()
        .expand()
        .businessobject("Computing Environment", tenant)
        .relationship("Has Members");
    // Filter terms on the connection attributes, later joined with " and "; HashSet iteration only
    // changes the order of the terms, not the meaning of the joined clause.
    Set<String> conditions = new HashSet<>();

    // An empty casual skips the filter and a negative number disables it; any other non-numeric
    // text throws NumberFormatException.
    if (!casual.isEmpty() && Integer.parseInt(casual) >= 0) {
      conditions.add("attribute[User Casual] == " + casual);
    }
    if (!roles.isEmpty()) {
      // The roles text becomes a comma-separated matchlist after listValue replaces its quotes.
      conditions.add("attribute[CEnv User Role] matchlist '" + listValue(roles) + "' ','");
    }
    // check status
    if (!state.isEmpty()) {
      // Only "0" (active) and "1" (pending) add a term; any other non-empty code leaves state
      // unfiltered.
      if ("0".equals(state)) {
        conditions.add("attribute[CEnv User State] == " + HasMembers.State.ACTIVE);
      } else if ("1".equals(state)) {
        conditions.add("attribute[CEnv User State] == " + HasMembers.State.PENDING);
      }
    }

    // check agreement
    if (!visibility.isEmpty()) {
      // Same coding as state: "0" maps to employee, "1" to contractor, anything else adds no term.
      if ("0".equals(visibility)) {
        conditions.add("attribute[CEnv User Visibility] == " + HasMembers.Visibility.EMPLOYEE);
      } else if ("1".equals(visibility)) {
        conditions.add("attribute[CEnv User Visibility] == " + HasMembers.Visibility.CONTRACTOR);
      }
    }

    // Each requested location is trimmed and upper-cased, and the word default is replaced by a
    // comma plus defaultLocation. For "default,paris" with defaultLocation "lyon" the text grows
    // ",LYON", ",LYON,", ",LYON,PARIS"; for "paris,default" it grows "PARIS", "PARIS,",
    // "PARIS,,LYON", which holds an empty entry between the commas.
    if (!locations.isEmpty()) {
      StringBuilder locationsClause = new StringBuilder();
      String[] locationStringSet = locations.split(",");
      for (String locationName: locationStringSet) {
        locationName = locationName.trim().toUpperCase();
        // A separator is added only when something is already there and the text does not already
        // end in a comma.
        if (0 != locationsClause.length() && !locationsClause.toString().endsWith(","))
          locationsClause.append(",");
        if (locationName.equalsIgnoreCase("default")) {
          if (null != defaultLocation && !defaultLocation.isEmpty())
            locationsClause.append(",").append(defaultLocation.toUpperCase());
          else
            locationsClause.append(",");
        } else
          locationsClause.append(locationName);
      }
      conditions.add("attribute[User Location] matchlist '" + listValue(locationsClause.toString()) + "' ','");
      
    }

    // The connection-level where is attached only when at least one filter was built; with none,
    // every member expanded from the tenant goes into the set.
    if (!conditions.isEmpty()) {
      prepareSet = prepareSet.select(col().relationship())
          .where(is(conditions.stream().collect(Collectors.joining(" and "))));
    }

    // personName is passed as the whole business-object where clause, so it must already be valid
    // MQL where text.
    if (personName != null && !personName.isEmpty()) {
      prepareSet = prepareSet.select(col().businessobject())
          .where(is(personName));
    }
    // into().set sends the expand result into the set created above instead of returning rows.
    QueryBuilder qtoset = prepareSet.into().set(setName);
    pcs.comment("prepare-set : "+qtoset);
    if (LOGGER.isDebugEnabled())
      LOGGER.debug("Query clause generated : {}", qtoset.toString());
    qtoset.process(driver);
    pcs.lap("process").log();
  }

  /**
   * Every set operation derives the name this way, e.g. tenant "T1" and session "abc" give
   * "T1_abc", so all calls for one tenant and session address the same set.
   */
  private String key(String tenant, String session) {
    return tenant+"_"+session;
  }

  // a quote is matched by the single character wildcard so it cannot end the literal
  private static String listValue(String value) {
    return value.replace('\'', '?');
  }
  
  /**
   * Sorts the set by the given attribute, then Email Address, then name, all in the same
   * direction; the set must already exist under key(tenant, session).
   */
  public void sortSet(String tenant, String session, boolean ascendingOrder, String id)
      throws MatrixException {
    MQLFactory factory = new MQLFactory();
    MQLStatement sort = factory.sort(key(tenant,session))
        .select(factory.select()
            .add(direction(ascendingOrder)+MatrixUtil.attribute(id))
            .add(direction(ascendingOrder)+MatrixUtil.attribute("Email Address"))
            .add(direction(ascendingOrder)+"name"))
        .build();
    MQLCommand.executeBool(context, sort);
  }

  /**
   * The sign is prefixed to each sort key, e.g. true puts "+" before the attribute.
   */
  private String direction(boolean ascendingOrder) {
    return ascendingOrder ? "+" : "-";
  }
  
  /**
   * Runs on the frame context for the current session id. A MatrixException is logged with the set
   * name, tenant and session and is not rethrown.
   */
  public void delSet(String tenant, String session)  {
    MQLStatement delSet = new MQLFactory().delete().set(key(tenant,session))
        .build();
    try {
      MQLCommand.executeBool(context.getFrameContext(context.getSession().getSessionId()), delSet);
    } catch (MatrixException e) {
      LOGGER.error("delete of set {} failed for tenant {} and session {} : ",key(tenant,session),tenant,session, e);
    }
  }
  
  
  /**
   * Prints one page of the prepared set. calculate adds the CEnv Cookies Acceptance, its date,
   * CEnv DP Acceptance, CEnv TOS Acceptance and User Location to the base columns.
   */
  public List<Map<String, String>> getUsersFromSet(
      String tenant, String session, int offset, int pageSize, int total, boolean calculate) throws MatrixException, IOException {
    final int start = SetUtils.getStart(offset);
    PCS pcs = new PCS("UserRepository-getUsersFromSet");
    QueryBuilder query = mql()
        .print()
          .set(key(tenant,session));
        if (calculate) {
          // Connection attributes are read only from the Has Members connection whose from side
          // equals tenant, so a person in several tenants shows this tenant's values.
          query.select(col().name(),
            attribute("First Name"),
            attribute("Last Name"),
            attribute("Email Address"),
            attribute("City"),
            attribute("Country"),
            attribute("PersonUniqueID"),
            relationship(new String[]{"Has Members","from=="+tenant}).attribute("CEnv User Role"),
            relationship(new String[]{"Has Members","from=="+tenant}).attribute("User Casual"),
            relationship(new String[]{"Has Members","from=="+tenant}).attribute("CEnv User Visibility"),
            relationship(new String[]{"Has Members","from=="+tenant}).attribute("CEnv User State"),
            relationship(new String[]{"Has Members","from=="+tenant}).attribute("CEnv Cookies Acceptance"),
            relationship(new String[]{"Has Members","from=="+tenant}).attribute("CEnv Cookies Acceptance Date"),
            relationship(new String[]{"Has Members","from=="+tenant}).attribute("CEnv DP Acceptance"),
            relationship(new String[]{"Has Members","from=="+tenant}).attribute("CEnv TOS Acceptance"),
            relationship(new String[]{"Has Members","from=="+tenant}).attribute("User Location")
           );
    } else {
      query.select(col().name(),
                   attribute("First Name"),
                   attribute("Last Name"),
                   attribute("Email Address"),
                   attribute("City"),
                   attribute("Country"),
                   attribute("PersonUniqueID"),
                   relationship(new String[]{"Has Members","from=="+tenant}).attribute("CEnv User Role"),
                   relationship(new String[]{"Has Members","from=="+tenant}).attribute("User Casual"),
                   relationship(new String[]{"Has Members","from=="+tenant}).attribute("CEnv User Visibility"),
                   relationship(new String[]{"Has Members","from=="+tenant}).attribute("CEnv User State"));
        
    }
    
    if (LOGGER.isDebugEnabled())
      LOGGER.debug("Query clause generated : {}", query.toString());
    // A negative pageSize reads up to total; otherwise offset 40, pageSize 20 and total 50 give
    // start 40 and end 50.
    List<MQLObjectV2> userInfos = query
        .start(start)
        .end(pageSize<0 ? total : SetUtils.getEnd(start, pageSize, total))
        .tcl()
        .execute(driver);
    pcs.lap("execute").log();
    LOGGER.debug("userInfos size {}", userInfos.size());

    // Each row becomes a map through userDTO, in the order the query returned the rows.
    return userInfos.stream().map(u -> this.userDTO(u)).collect(Collectors.toList());
  }

/**
 * Queries Has Members connections directly, starting from the clause field == value. The map must
 * hold roles, status, agreement and casual, since they are read with get and then tested, and
 * casual must be an integer string because it is always parsed.
 */
public List<Map<String, String>> getRelHasMembersWithPerson(Map<String, String> existingqueryparams, String whereClause,
      List<String> orderbys, String field, String value, final int offset, final int limit) throws IOException, MatrixException {
     
      PCS pcs = new PCS("UserRepository-getRelHasMembersWithPerson");
      QueryBuilder evalQuery = mql()
          .query()
          .connection()
          .type("Has Members");
      
      String roles = existingqueryparams.get("roles");
      String status = existingqueryparams.get("status");
      String agreement = existingqueryparams.get("agreement");
      String casual = existingqueryparams.get("casual");   
     
      // Each term is bracketed before it is and-joined, which keeps any operators inside a term
      // grouped with it.
      WhereBuilder output = is(field).eq(value).bracket();
      if (!roles.isEmpty()) {
        output.and(is(col().attribute("CEnv User Role")).matchlist(roles, ",").bracket().toString());
      }
      if ("0".equals(status)) {
        output.and(is(col().attribute("CEnv User State")).eq(HasMembers.State.ACTIVE.toString()).bracket().toString());
      }
      if ("1".equals(status)) {
        output.and(is(col().attribute("CEnv User State")).eq(HasMembers.State.PENDING.toString()).bracket().toString());
      }
      if ("0".equals(agreement)) {
        output.and(is(col().attribute("CEnv User Visibility")).eq(HasMembers.Visibility.EMPLOYEE.toString()).bracket().toString());
      }
      if ("1".equals(agreement)) {
        output.and(is(col().attribute("CEnv User Visibility")).eq(HasMembers.Visibility.CONTRACTOR.toString()).bracket().toString());
      }
      // A negative casual skips the filter; zero or more must match User Casual exactly.
      if (Integer.parseInt(casual) >= 0) {
        output.and(is(col().attribute("User Casual")).eq(casual).bracket().toString());
      }
      if (whereClause != null && !whereClause.isEmpty()) {
        WhereBuilder where = new WhereBuilder(whereClause);
        output.and(where.toString());
      }
      evalQuery.where(output);
      pcs.lap("build-where-clause");
      LOGGER.debug("whereOutput builder generated : {}", output.toString());
      
     
      // The count is processed before orderby, limit and select are added to evalQuery, so it
      // reflects the where clause alone.
      QueryBuilder countQuery = count(evalQuery);
      if (LOGGER.isDebugEnabled())
        LOGGER.debug("evalCountQuery clause generated : {}", countQuery.toString());

      final String evalCount = countQuery.process(driver);
      LOGGER.debug("Count is : {}", evalCount);
      pcs.lap("count-filtered-members");
      
      // The count is written into the caller's map only when some filter narrowed the result;
      // otherwise any existing count entry is left untouched.
      if ((whereClause != null && !whereClause.isEmpty()) 
          || ! status.isEmpty() 
          || !agreement.isEmpty() 
          || !roles.isEmpty() 
          || Integer.parseInt(casual) >= 0) {
        existingqueryparams.put("count", evalCount);
      }
     
      LOGGER.debug("orderbys : {}", orderbys.toString());
      orderbys.forEach(order -> evalQuery.orderby(order));
      // The limit covers the offset plus the page and is capped at the count, e.g. offset 20,
      // limit 10 and count 25 give min(30, 25) = 25. The to.name column selected here supplies the
      // id in userDTO.
      evalQuery.limit(Math.min(limit + offset, Integer.valueOf(evalCount)))
      .select(col().to().name(),
              col().to().attribute("First Name"),
              col().to().attribute("Last Name"),
              col().to().attribute("Email Address"),
              col().to().attribute("City"),
              col().to().attribute("Country"),
              attribute("CEnv User Role"),
              attribute("User Casual"),
              attribute("CEnv User Visibility"),
              attribute("CEnv User State"))
      .tcl();
  
      if (LOGGER.isDebugEnabled())
        LOGGER.debug("Where clause generated : {}", evalQuery.toString());
      List<MQLObjectV2> users = driver.execute(evalQuery);
      pcs.lap("execute").log();
      return users.stream().map(user -> userDTO(user)).collect(Collectors.toList());
    }

  /**
   * List users matching the filter  attached to a Tenant 
   */
  public List<Map<String, String>> getPersonsWithRelHasMembers(Map<String, String> existingqueryparams, String whereClause,
      List<String> orderbys, String field, String value, final int offset, final int limit, int countTenant, String tenant, String defaultLocation, boolean detailedview) throws IOException, MatrixException {
     
      // Runs a temporary query over Person objects and keeps those with a Has Members connection
      // matching field == value. Missing filter keys default to empty, so an absent key means no
      // filter.
      PCS pcs = new PCS("UserRepository-getPersonsWithRelHasMembers");
      QueryBuilder evalQuery = mql()
          .temporary()
          .query()
          .businessobject("Person", "*");
      String roles = existingqueryparams.getOrDefault("roles", "");
      String status = existingqueryparams.getOrDefault("status", "");
      String agreement = existingqueryparams.getOrDefault("agreement", "");
      String casual = existingqueryparams.getOrDefault("casual", "");
      String location = existingqueryparams.getOrDefault("locations","");
     
      // Each term uses the same relationship selector with field==value, so every filter tests the
      // same connection.
      WhereBuilder output = is(relationship(new String[]{"Has Members",field+"=="+value})).bracket();
      if (!roles.isEmpty()) {
        output.and(is(relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv User Role")).matchlist(roles, ",").bracket().toString());
      }
      // Here default adds no extra comma; it instead ORs a test for an empty User Location with
      // the matchlist. For "paris,default" with defaultLocation "lyon" the list is "PARIS,LYON"
      // and the clause matches those locations or an empty one; without defaultLocation the list
      // is "PARIS,".
      if (!location.isEmpty()) {
        StringBuilder locationBuilder = new StringBuilder();
        WhereBuilder whereDefault = null;  
        for (String locationField: location.split(",")) {
          String name = locationField.trim().toUpperCase();
          if (0 != locationBuilder.length() && !locationBuilder.toString().endsWith(","))
             locationBuilder.append(",");
          if (name.equalsIgnoreCase("default")) {
            whereDefault = is(relationship(new String[]{"Has Members",field+"=="+value}).attribute("User Location")).eq("''").bracket();
            if (null != defaultLocation && !defaultLocation.isEmpty())
              locationBuilder.append(defaultLocation.toUpperCase());
          } else
            locationBuilder.append(name);
        }
        WhereBuilder whereLocation = is(relationship(new String[]{"Has Members",field+"=="+value}).attribute("User Location")).matchlist(locationBuilder.toString(), ",").bracket();
        if (null == whereDefault)
          output.and(whereLocation.toString());
        else
          output.and(whereLocation.or(whereDefault.toString()).bracket().toString());
      }
      if (!status.isEmpty()) {
        if ("0".equals(status)) {
          output.and(is(relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv User State")).eq(HasMembers.State.ACTIVE.toString()).bracket().toString());
        } else if ("1".equals(status)) {
          output.and(is(relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv User State")).eq(HasMembers.State.PENDING.toString()).bracket().toString());
        }
      }
      if (!agreement.isEmpty()) {
        if ("0".equals(agreement)) {
          output.and(is(relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv User Visibility")).eq(HasMembers.Visibility.EMPLOYEE.toString()).bracket().toString());
        } else if ("1".equals(agreement)) {
          output.and(is(relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv User Visibility")).eq(HasMembers.Visibility.CONTRACTOR.toString()).bracket().toString());
        }
      }
      if (!casual.isEmpty()) {
        // Only a casual of zero or more adds the term; a negative value leaves casual unfiltered.
        if (Integer.parseInt(casual) >= 0)
        output.and(is(relationship(new String[]{"Has Members",field+"=="+value}).attribute("User Casual")).eq(casual).bracket().toString());
      }
      if (whereClause != null && !whereClause.isEmpty()) {
        WhereBuilder where = new WhereBuilder(whereClause);
        output.and(where.toString());
      }
      evalQuery.where(output);
      pcs.lap("build-where-clause");
      LOGGER.debug("whereOutput builder generated : {}", output.toString());
      
      // countTenant is the starting count and is kept when no filter is set.
      int iCount = countTenant;
      if ((whereClause != null && !whereClause.isEmpty()) 
          || !status.isEmpty() 
          || !agreement.isEmpty()
          || !roles.isEmpty()
          || !location.isEmpty()
          || (!casual.isEmpty() && Integer.parseInt(casual) >= 0)) {
        // A caller where clause is counted with the query itself; otherwise the expand-based
        // counter runs with tenant as the Computing Environment name. A null or empty count reply
        // becomes zero.
        if (whereClause != null && !whereClause.isEmpty()) {
          QueryBuilder countQuery = count(evalQuery);
          if (LOGGER.isDebugEnabled())
            LOGGER.debug("evalCountQuery clause generated : {}", countQuery.toString());
          final String evalCount = countQuery.process(driver);
          iCount = evalCount == null || evalCount.isEmpty() ? 0 : Integer.valueOf(evalCount);
          pcs.lap(countQuery.toString());
        } else {
          iCount = getPersonsWithRelHasMembersCountBuilderV2(existingqueryparams, whereClause, tenant, defaultLocation);
          pcs.lap("count-filtered-members");
        }
        LOGGER.debug("Count is : {}", iCount);
      }
      // The count is always written into the caller's map here, filtered or not.
      existingqueryparams.put("count", String.valueOf(iCount));
     
      LOGGER.debug("orderbys : {}", orderbys.toString());
      orderbys.forEach(order -> evalQuery.orderby(order));
      // The cap uses countTenant rather than the filtered count; a negative limit asks for
      // countTenant rows, and offset 30, limit 10 with countTenant 35 give 35.
      evalQuery.limit(limit<0 ? countTenant : Math.min(limit + offset, countTenant));
      // detailedview adds the acceptance attributes and User Location to the base columns, as
      // calculate does in getUsersFromSet.
      if (detailedview) {
        evalQuery.select(col().name(),
              attribute("First Name"),
              attribute("Last Name"),
              attribute("Email Address"),
              attribute("City"),
              attribute("Country"),
              attribute("PersonUniqueID"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv User Role"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("User Casual"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv User Visibility"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv User State"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv Cookies Acceptance"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv Cookies Acceptance Date"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv DP Acceptance"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv TOS Acceptance"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("User Location")
              );
      } else {
        evalQuery.select(col().name(),
              attribute("First Name"),
              attribute("Last Name"),
              attribute("Email Address"),
              attribute("City"),
              attribute("Country"),
              attribute("PersonUniqueID"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv User Role"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("User Casual"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv User Visibility"),
              relationship(new String[]{"Has Members",field+"=="+value}).attribute("CEnv User State"));
      }    
      evalQuery.tcl();
  
      if (LOGGER.isDebugEnabled())
        LOGGER.debug("Query clause generated : {}", evalQuery.toString());
      List<MQLObjectV2> users = driver.execute(evalQuery);
      pcs.lap("execute").log();
      return users.stream().map(user -> userDTO(user)).collect(Collectors.toList());
    }

  /**
   * Count users matching the filter attached to a Tenant 
   */
  public int getPersonsWithRelHasMembersCountBuilderV2(Map<String, String> existingqueryparams, String whereClause, String oid, String defaultLocation) throws MatrixException {
     
      // Counts tenant members by expanding the Computing Environment named oid, with the same
      // attribute terms as prepareMembersSetForTenant but read from the parameter map, where
      // missing keys default to empty.
      PCS pcs = new PCS("UserRepository-getPersonsWithRelHasMembersCountBuilderV2");
      
      String roles = existingqueryparams.getOrDefault("roles", "");
      String status = existingqueryparams.getOrDefault("status", "");
      String agreement = existingqueryparams.getOrDefault("agreement", "");
      String casual = existingqueryparams.getOrDefault("casual", "");
      String location = existingqueryparams.getOrDefault("locations","");

     QueryBuilder evalQuery = mql()
          .expand()
          .businessobject("Computing Environment", oid)
          .relationship("Has Members");
      Set<String> conditions = new HashSet<>();

      if (!casual.isEmpty() && Integer.parseInt(casual) >= 0) {
        conditions.add("attribute[User Casual] == " + casual);
      }
      if (!roles.isEmpty()) {
        conditions.add("attribute[CEnv User Role] matchlist '" + listValue(roles) + "' ','");
      }

      // Location text is built as in prepareMembersSetForTenant, so default brings an extra comma:
      // "paris,default" with defaultLocation "lyon" gives "PARIS,,LYON".
      if (!location.isEmpty()) {
        StringBuilder locationBuilder = new StringBuilder();
        for (String locationField: location.split(",")) {
          String name = locationField.trim().toUpperCase();
          if (0 != locationBuilder.length() && !locationBuilder.toString().endsWith(","))
             locationBuilder.append(",");
          if (name.equalsIgnoreCase("default")) {
            if (null != defaultLocation && !defaultLocation.isEmpty())
              locationBuilder.append(",").append(defaultLocation.toUpperCase());
            else
              locationBuilder.append(",");
          } else
            locationBuilder.append(name);
        }                
        conditions.add("attribute[User Location] matchlist '" + listValue(locationBuilder.toString()) + "' ','");
      }
      // check status
      if ("0".equals(status)) {
        // Empty or unknown codes match neither branch, so no separate isEmpty check is needed for
        // status or agreement.
        conditions.add("attribute[CEnv User State] == " + HasMembers.State.ACTIVE);
      }
      if ("1".equals(status)) {
        conditions.add("attribute[CEnv User State] == " + HasMembers.State.PENDING);
      }

      // check agreement
      if ("0".equals(agreement)) {
        conditions.add("attribute[CEnv User Visibility] == " + HasMembers.Visibility.EMPLOYEE);
      }
      if ("1".equals(agreement)) {
        conditions.add("attribute[CEnv User Visibility] == " + HasMembers.Visibility.CONTRACTOR);
      }

      if (!conditions.isEmpty()) {     	  
  	     evalQuery = evalQuery.select(col().relationship())
	          .where(is(conditions.stream().collect(Collectors.joining(" and "))));
      }
  
     // whereClause is applied to the expanded Person objects, alongside any connection filter
     // built above.
     if (whereClause != null && !whereClause.isEmpty()) {
        evalQuery = evalQuery.select(col().businessobject())
          .where(is(whereClause));
     }

      pcs.comment("prepare-getPersonsWithRelHasMembersCountBuilderV2 : "+ evalQuery);
      pcs.lap("build");
      LOGGER.debug("prepare-getPersonsWithRelHasMembersCountBuilderV2 : {}", evalQuery);
      // The count reply is parsed, so a non-numeric reply throws NumberFormatException.
      int iCount = Integer.parseInt(count(evalQuery).process(driver));
      
      pcs.lap("done").log();

      return iCount;
    }

  /**
   * Copies only the values present on the row, in a fixed key order kept by LinkedHashMap. id
   * comes from name for business-object rows or from to.name for connection rows, and a row with
   * neither gets no id.
   */
  private Map<String, String> userDTO(MQLObjectV2 o) {
    Map<String, String> dto = new LinkedHashMap<>();
    if (o.hasAttribute("name"))
      dto.put("id",o.attributeAsString("name"));
    else
      if (o.hasAttribute("to.name"))
        dto.put("id",o.attributeAsString("to.name"));
    if (o.hasAttribute("First Name")) 
      dto.put("First Name",o.attributeAsString("First Name"));
    if (o.hasAttribute("Last Name")) 
      dto.put("Last Name",o.attributeAsString("Last Name"));
    if (o.hasAttribute("Email Address")) 
      dto.put("Email Address",o.attributeAsString("Email Address"));
    if (o.hasAttribute("City"))
      dto.put("City",o.attributeAsString("City"));
    if (o.hasAttribute("Country"))
      dto.put("Country",o.attributeAsString("Country"));
    // An empty PersonUniqueID is left out of the map instead of being stored as an empty string.
    if (o.hasAttribute("PersonUniqueID"))
    	if (!o.attributeAsString("PersonUniqueID").isEmpty())
    		dto.put("PersonUniqueID",o.attributeAsString("PersonUniqueID"));
    if (o.hasAttribute("CEnv User Role")) 
      dto.put("CEnv User Role", o.attributeAsString("CEnv User Role"));
    if (o.hasAttribute("User Casual")) 
      dto.put("User Casual",o.attributeAsString("User Casual"));
    if (o.hasAttribute("CEnv User Visibility")) 
      dto.put("CEnv User Visibility",o.attributeAsString("CEnv User Visibility"));
    if (o.hasAttribute("CEnv User State")) 
      dto.put("CEnv User State", o.attributeAsString("CEnv User State"));
    if (o.hasAttribute("CEnv Cookies Acceptance")) 
      dto.put("CEnv Cookies Acceptance", o.attributeAsString("CEnv Cookies Acceptance"));
    if (o.hasAttribute("CEnv Cookies Acceptance Date")) 
      dto.put("CEnv Cookies Acceptance Date", o.attributeAsString("CEnv Cookies Acceptance Date"));
    if (o.hasAttribute("CEnv DP Acceptance")) 
      dto.put("CEnv DP Acceptance", o.attributeAsString("CEnv DP Acceptance"));
    if (o.hasAttribute("CEnv TOS Acceptance")) 
      dto.put("CEnv TOS Acceptance", o.attributeAsString("CEnv TOS Acceptance"));
    if (o.hasAttribute("User Location")) 
      dto.put("User Location", o.attributeAsString("User Location"));
    return dto;
  }
}
