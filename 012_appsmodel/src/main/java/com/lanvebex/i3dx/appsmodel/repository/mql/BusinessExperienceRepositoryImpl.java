/*
 * Stores and looks up Business Experience objects and their links in a Matrix database by building
 * MQL text and running it against a Matrix context. Create, read, update and delete go to
 * CrudRepositoryImpl, while connect, disconnect and exists calls for relationship objects go
 * straight to the repository's matrix. Search and count methods use two query styles: MQLFactory
 * statements executed with MQLCommand and parsed by MQLParserBus, or MQLQueryFactory builders
 * executed by a fresh MQLDriverV2 per call, whose rows are mapped into BusinessExperienceImpl
 * instances. Three relationship types tie the objects together: AuthorizedBusinessExperienceOn to
 * a computing environment, IsGrantedBusinessExperience to a person with a platform id attribute,
 * and IsAuthorizedBusinessExperience with a Business Experience Id attribute.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.WhereBuilder;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLExpandBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.repository.AuthorizedBusinessExperienceOn;
import com.lanvebex.i3dx.appsmodel.repository.BusinessExperience;
import com.lanvebex.i3dx.appsmodel.repository.BusinessExperienceRepository;
import com.lanvebex.i3dx.appsmodel.repository.IsAuthorizedBusinessExperience;
import com.lanvebex.i3dx.appsmodel.repository.IsGrantedBusinessExperience;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no state of its own beyond the logger; most query methods read the inherited matrix at
 * call time, while the two fetch-by methods run on the Matrix passed to them as context.
 */
public class BusinessExperienceRepositoryImpl extends CrudRepositoryImpl implements BusinessExperienceRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(BusinessExperienceRepositoryImpl.class);

    /**
     * Hands the Matrix to CrudRepositoryImpl; the matrix field used by the methods below is not
     * declared in this class, so it comes from that parent.
     */
    public BusinessExperienceRepositoryImpl(Matrix matrix) {
        super(matrix);
    }

    /**
     * Builds an in-memory BusinessExperienceImpl from an id and a version without querying the
     * database; the page and user lookups below use this same pairing, taking the id from the
     * Business Experience Id attribute.
     */
    @Override
    public  BusinessExperience getBusinessExperience(String id, String version) {
        return new BusinessExperienceImpl(id,version);
    }

    /**
     * Wraps a plain string in a BusinessExperienceImpl with no database call;
     * getGrantedBusinessExperienceOnPlatform passes the from-side value of a connection here.
     */
    @Override
    public  BusinessExperience getBusinessExperience(String context) {
        return new BusinessExperienceImpl(context);
    }

    /**
     * Wraps an object parsed by MQLParserBus, which is how both fetch-by methods turn query output
     * into results.
     */
    @Override
    public  BusinessExperience getBusinessExperience(IBusinessObject context) {
        return new BusinessExperienceImpl(context);
    }

    /**
     * Delegates deletion to CrudRepositoryImpl; failures surface as MQLException or
     * MatrixException rather than as a return value.
     */
    @Override
    public void delete(BusinessExperience object) throws MQLException, MatrixException {
        super.delete(object);
    }

    /**
     * Returns true whenever the parent fetch completes; a failure reaches the caller only as
     * MQLException, and this method never returns false.
     */
    @Override
    public boolean fetch(BusinessExperience object) throws MQLException {
        super.fetch(object);
        return true;
    }

    /**
     * Existence is decided entirely by the parent class.
     */
    @Override
    public boolean exists(BusinessExperience object) throws MQLException {
        return super.exists(object);
    }

    /**
     * Like fetch, reports success by returning true once the parent call completes; errors arrive
     * as MQLException.
     */
    @Override
    public boolean create(BusinessExperience object) throws MQLException {
        super.create(object);
        return true;
    }

    /**
     * Returns true once the parent update completes; errors arrive as MQLException.
     */
    @Override
    public boolean update(BusinessExperience object) throws MQLException {
        super.update(object);
        return true;
    }


    /**
     * Fetches only the listed fields through the parent and, as with the other overloads, returns
     * true once that call completes.
     */
    @Override
	public boolean fetch(BusinessExperience object, List<String> fields) throws MQLException {
		super.fetch(object, fields);
		return true;
	}

    /**
     * Finds Business Experience objects whose name starts with title and whose revision is "-":
     * for title "Wing" the temp query matches names "Wing*". Runs on the context of the Matrix
     * argument, not the repository's own matrix.
     */
    @Override
    public List<BusinessExperience> fetchBusinessExperiences(Matrix context, String title, Set<String> fields)
            throws MatrixException, MQLException {
        final MQLFactory mqlFactory = new MQLFactory();
        // The id column is selected in every case, so each parsed object carries an id even when
        // fields is null; a non-null fields set adds one attribute column per entry.
        MQLSelect mqlSelect = mqlFactory.select().add("id");

        if (fields != null) {
            mqlSelect.addAllAttributes(fields);
        }

        MQLStatement mql = mqlFactory
                .tempQuery( mqlFactory.businessobject("Business Experience", title + "*", "-"))
                .select(mqlSelect).build();

        List<BusinessExperience> beList = new ArrayList<>();
        // The raw MQL text output is parsed by MQLParserBus into IBusinessObject entries, and each
        // is wrapped in the order the parser returns them.
        String output = MQLCommand.execute(context.getContext(), mql);
        final MQLParserBus gp = new MQLParserBus();
        gp.parse(output);
        for (IBusinessObject obj : gp.getResult()) {
            beList.add(getBusinessExperience(obj));
        }

        return beList;
    }

    /**
     * Selects Business Experience objects of any name whose Business Experience Id attribute
     * equals id, returning every object with that attribute value rather than a single one.
     */
    @Override
    public List<BusinessExperience> fetchBusinessExperiencesByAttrId(Matrix context, String id, Set<String> fields)
            throws MatrixException, MQLException {
        final MQLFactory mqlFactory = new MQLFactory();
        MQLWhere where = mqlFactory.where();
        where.where(MatrixUtil.attribute("Business Experience Id"), "==", id);

        MQLSelect mqlSelect = mqlFactory.select().add("id");

        if (fields != null) {
            mqlSelect.addAllAttributes(fields);
        }

        MQLStatement mql = mqlFactory
                .tempQuery(
                        mqlFactory.businessobject("Business Experience", "*"))
                .where(where).select(mqlSelect).build();
        List<BusinessExperience> beList = new ArrayList<>();
        // Output goes through the same parse-and-wrap path as fetchBusinessExperiences.
        String output = MQLCommand.execute(context.getContext(), mql);
        final MQLParserBus gp = new MQLParserBus();
        gp.parse(output);
        for (IBusinessObject obj : gp.getResult()) {
            beList.add(getBusinessExperience(obj));
        }

        return beList;
    }

    /**
     * Reads the AuthorizedBusinessExperienceOn column of the Computing Environment named
     * displayName with revision "-", and returns true only when that value equals "true", ignoring
     * case.
     */
    @Override
    public boolean platformHasBusinessExperience(String displayName) {
        QueryBuilder qb = MQLQueryFactory.businessobject("Computing Environment", displayName, "-").select(
                MQLQueryFactory.col().relationship("AuthorizedBusinessExperienceOn")).tcl();
        LOGGER.debug("platformHasBusinessExperience p[{}] QUERY : {}",displayName,qb);

        final MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
        final List<MQLObjectV2>  qr = qb.execute(driver);
        LOGGER.debug("result : {}", qr);
        // Only the first row is read; an empty result makes get(0) throw
        // IndexOutOfBoundsException, so displayName must name an existing environment.
        return "true".equalsIgnoreCase(qr.get(0).attributeAsString(MQLQueryFactory.col().relationship("AuthorizedBusinessExperienceOn").toString()));
    }

    /**
     * Builds the link with the environment first and the business experience second, then connects
     * it; true means only that connect returned without an MQLException.
     */
    @Override
    public boolean connectComputingEnvironment(final BusinessExperience businessObject,
                                               final ComputingEnvironment computingEnvironment) throws MQLException {
        final AuthorizedBusinessExperienceOnImpl authorizedBusinessExperienceOnRel = new AuthorizedBusinessExperienceOnImpl(computingEnvironment, businessObject);
        matrix.connect(authorizedBusinessExperienceOnRel);
        return true;
    }

    @Override
    public boolean connectIsAuthorizedBusinessExperience(final IsAuthorizedBusinessExperience authorizedBusinessExperienceRelationship) throws MQLException {
        matrix.connect(authorizedBusinessExperienceRelationship);
        return true;
    }

    /**
     * Counts business experiences reached by expanding the given computing environment on the to
     * side of AuthorizedBusinessExperienceOn, optionally narrowed by title, through an
     * evaluate-count statement.
     */
    @Override
    public int countByPlatform(ComputingEnvironment computingEnvironment, final String clue) throws MatrixException {
        final MQLFactory mqlFactory = new MQLFactory();
        MQLExpandBus expandBus = mqlFactory.expand().businessobject(mqlFactory.businessobject(computingEnvironment)).
                to().relationship("AuthorizedBusinessExperienceOn");

        // The title filter applies only to clues of three or more characters; shorter or empty
        // clues count everything, and clue must not be null because isEmpty is called on it.
        if (!clue.isEmpty() && clue.length() > 2){
            expandBus = expandBus.whereBusinessobject(mqlFactory.where().where("attribute[Business Experience Title].value ~~ const'" + titlePattern(clue) + "'"));
        }

        MQLStatement count = mqlFactory.evaluate().count().on().criteria().expand(expandBus).
                build();

        String result = MQLCommand.execute(matrix.getContext(), count);

        try{
            // The command output is expected to be a bare integer; anything else is logged and the
            // method returns 0, so 0 covers both no match and unreadable output.
            return Integer.parseInt(result);
        }catch(NumberFormatException e){
            LOGGER.error("NumberFormatException", e);
        }

        return 0;
    }

    /**
     * Counts IsGrantedBusinessExperience links from the Person named u whose Business Experience
     * Platform Id attribute equals the platform's name.
     */
    @Override
    public int countByPlatformAndByUser(ComputingEnvironment p, String u, String clue) {

        final MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());

        QueryBuilder expandGranted = MQLQueryFactory.mql().expand().businessobject("Person", u).relationship("IsGrantedBusinessExperience")
                .select(MQLQueryFactory.col().relationship())
                .where(MQLQueryFactory.is(MQLQueryFactory.attribute("Business Experience Platform Id")).eq(p.getName()));

        // Uses the same three-character threshold as countByPlatform; with a clue, the business
        // object column is also selected and the title condition is added to the builder.
        if (!clue.isEmpty() && clue.length() > 2){
            expandGranted = expandGranted.select(MQLQueryFactory.col().businessobject()).where(MQLQueryFactory.is("attribute[Business Experience Title] ~~ const'" + titlePattern(clue) + "'"));
        }

        LOGGER.debug("countByPlatformAndByUser p[{}] u[{}] QUERY : {}",p, u,expandGranted);
        try{
            // count wraps the expand query and the driver returns its text result; non-numeric
            // text is logged and turns into 0.
            final String count = MQLQueryFactory.count(expandGranted).process(driver);
            return Integer.parseInt(count);
        }catch(NumberFormatException e){
            LOGGER.error("NumberFormatException", e);
        }

        return 0;
    }

    /**
     * Returns one page of business experiences on platform p, sorted ascending by title.
     */
    @Override
    public List<BusinessExperience> getByPlatformAndByUser(String p, String u, String clue, int skip, int limit
            , boolean isModerator
    ) {

        WhereBuilder  where;
        // Without a user, or when the caller is not a moderator, every business experience linked
        // to p by AuthorizedBusinessExperienceOn is eligible; only a moderator with a user gets
        // the set granted to u through IsGrantedBusinessExperience whose platform id attribute is
        // p.
        if ( u == null ||  ! isModerator) {
             where = MQLQueryFactory.is(MQLQueryFactory.relationship("AuthorizedBusinessExperienceOn",
                                                                     MQLQueryFactory.is(MQLQueryFactory.col().to()).eq(p).toString()
                                    ));
        }else{
            where = MQLQueryFactory.is(MQLQueryFactory.relationship(
                    "IsGrantedBusinessExperience",
                    MQLQueryFactory.is(MQLQueryFactory.col().to()).eq(u).toString()).attribute("Business Experience Platform Id")).eq(p) ;
        }

        // The title filter applies only to clues of three or more characters and is added onto
        // whichever where builder was chosen; titlePattern turns the clue into a prefix pattern.
        if (!clue.isEmpty() && clue.length() > 2){
            where.and("attribute[Business Experience Title] ~~ '" + titlePattern(clue) + "'");
        }

        QueryBuilder expandAll = MQLQueryFactory.businessobject("Business Experience", "*","-").where(where)
                                                .orderby("+attribute[Business Experience Title]");

        // A positive limit caps the query at limit plus skip rows, so skip 20 and limit 10 ask for
        // 30 rows; a limit of zero or less leaves the query uncapped, and every row after the
        // first skip rows is returned.
        if (limit > 0) {
            expandAll = expandAll.limit(limit + skip);
        }
        // These columns are the values read back below; the granted column is restricted to links
        // whose platform id is p, so the users attached are those granted on this platform.
        expandAll = expandAll.select(MQLQueryFactory.col().name(),
                                     MQLQueryFactory.col().attribute("Business Experience Title"),
                                     MQLQueryFactory.col().attribute("Business Experience Id"),
                                     MQLQueryFactory.col().attribute("Business Experience Version"),
                                     MQLQueryFactory.col().relationship("IsGrantedBusinessExperience",MQLQueryFactory.is(MQLQueryFactory.col().attribute("Business Experience Platform Id")).eq(p).toString()).to())
                                .tcl();

        LOGGER.debug("getByPlatformAndByUser p[{}] u[{}] QUERY : {}",p, u,expandAll);
        final MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
        final List<MQLObjectV2> list = expandAll.execute(driver);
        LOGGER.debug("BEs : {}", (Object) list);
        // The query fetched skip+limit rows, so the first skip rows are dropped here to form the
        // page, whatever the size of the result.
        return list.stream().skip(skip).map(mqlObjectV2 -> {
		    String name =  mqlObjectV2.attributeAsString("Business Experience Id");
            String title =  mqlObjectV2.attributeAsString("Business Experience Title");
            String version = mqlObjectV2.attributeAsString("Business Experience Version");
            // The Business Experience Id attribute, not the object name, becomes the id of the
            // returned object.
            final BusinessExperience businessExperience = new BusinessExperienceImpl(name , version );
            businessExperience.setTitle(title);
		    // Only rows that have the granted column add users; other rows leave the users
		    // untouched.
		    if(mqlObjectV2.hasAttribute("relationship[IsGrantedBusinessExperience].to")){
                businessExperience.addAllUsers(mqlObjectV2.attribute("relationship[IsGrantedBusinessExperience].to"));
            }
            return businessExperience;
	    }).collect(Collectors.toList());
    }


    /**
     * Loads every business experience granted to user through IsGrantedBusinessExperience, with
     * its data and the computing environments it is authorized on; platform only restricts the
     * grantee column in the select.
     */
    @Override
    public List<BusinessExperience> fetchAllByUserAndByPlatform(final String user, final String platform) {

        QueryBuilder expandAll = MQLQueryFactory.businessobject("Business Experience", "*","-")
                .where(MQLQueryFactory.is(MQLQueryFactory.relationship("IsGrantedBusinessExperience",MQLQueryFactory.is(MQLQueryFactory.col().to()).eq(user).toString())))
                .select(MQLQueryFactory.col().name(),
                        MQLQueryFactory.col().attribute("Business Experience Title"),
                        MQLQueryFactory.col().attribute("Business Experience Id"),
                        MQLQueryFactory.col().attribute("Business Experience Version"),
                        MQLQueryFactory.col().attribute("Business Experience Data"),
                        MQLQueryFactory.col().relationship("AuthorizedBusinessExperienceOn").to(),
                        MQLQueryFactory.col().relationship("AuthorizedBusinessExperienceOn").to().attribute( "Environment Name"),
                        MQLQueryFactory.col().relationship("IsGrantedBusinessExperience",MQLQueryFactory.is(MQLQueryFactory.col().attribute("Business Experience Platform Id")).eq(platform).toString()).to()
                        )
                .tcl();
        LOGGER.debug("getForUser u[{}] QUERY : {}",user, expandAll);
        final MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
        final List<MQLObjectV2> list = expandAll.execute(driver);
        LOGGER.debug("BEs : {}", (Object) list);
        return list.stream().map(mqlObjectV2 -> {
            String name =  mqlObjectV2.attributeAsString("Business Experience Id");
            String title =  mqlObjectV2.attributeAsString("Business Experience Title");
            String version = mqlObjectV2.attributeAsString("Business Experience Version");
            final BusinessExperience businessExperience = new BusinessExperienceImpl(name , version );
            businessExperience.setTitle(title);

            // Data is copied as text for each row, whereas getByPlatformAndByUser does not set it.
            String data = mqlObjectV2.attributeAsString("Business Experience Data");
            businessExperience.setData(data);

            if (mqlObjectV2.hasAttribute("relationship[AuthorizedBusinessExperienceOn].to")){
                // Environments are built by position: entry i of the to list gets entry i of the
                // Environment Name list as its display name, so to [E1, E2] with names [Alpha,
                // Beta] gives E1/Alpha and E2/Beta; the name list must be at least as long as the
                // to list, or get(i) throws.
                final List<ComputingEnvironment> computingEnvironments = IntStream.range(0, mqlObjectV2.attributeAsList("relationship[AuthorizedBusinessExperienceOn].to").size()).mapToObj(i -> {
                    final ComputingEnvironment c = new ComputingEnvironment(mqlObjectV2.attributeAsList("relationship[AuthorizedBusinessExperienceOn].to").get(i));
                    c.setDisplayName(mqlObjectV2.attributeAsList("Environment Name").get(i));
                    return c;
                }).collect(Collectors.toList());
                businessExperience.addAllPlatforms(computingEnvironments);
            }
            return businessExperience;
        }).collect(Collectors.toList());
    }

    /**
     * Runs the same lookup as fetchAllByUserAndByPlatform without the platform-scoped grantee
     * column, returning every business experience granted to u with its data and environments.
     */
    @Override
    public List<BusinessExperience> getForUser(String u) {

        QueryBuilder expandAll = MQLQueryFactory.businessobject("Business Experience", "*","-")
                .where(MQLQueryFactory.is(MQLQueryFactory.relationship("IsGrantedBusinessExperience",MQLQueryFactory.is(MQLQueryFactory.col().to()).eq(u).toString())))
                .select(MQLQueryFactory.col().name(),
                        MQLQueryFactory.col().attribute("Business Experience Title"),
                        MQLQueryFactory.col().attribute("Business Experience Id"),
                        MQLQueryFactory.col().attribute("Business Experience Version"),
                        MQLQueryFactory.col().attribute("Business Experience Data"),
                        MQLQueryFactory.col().relationship("AuthorizedBusinessExperienceOn").to()
                        , MQLQueryFactory.col().relationship("AuthorizedBusinessExperienceOn").to().attribute( "Environment Name")
                )
                .tcl();
        LOGGER.debug("getForUser u[{}] QUERY : {}",u, expandAll);
        final MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
        final List<MQLObjectV2> list = expandAll.execute(driver);
        LOGGER.debug("BEs : {}", (Object) list);
        return list.stream().map(mqlObjectV2 -> {
            String name =  mqlObjectV2.attributeAsString("Business Experience Id");
            String title =  mqlObjectV2.attributeAsString("Business Experience Title");
            String version = mqlObjectV2.attributeAsString("Business Experience Version");
            final BusinessExperience businessExperience = new BusinessExperienceImpl(name , version );
            businessExperience.setTitle(title);

                String data = mqlObjectV2.attributeAsString("Business Experience Data");
                businessExperience.setData(data);

            // Pairs environment ids with display names by index, as in
            // fetchAllByUserAndByPlatform; rows without the AuthorizedBusinessExperienceOn column
            // get no platforms added.
            if (mqlObjectV2.hasAttribute("relationship[AuthorizedBusinessExperienceOn].to")){
                final List<ComputingEnvironment> computingEnvironments = IntStream.range(0, mqlObjectV2.attributeAsList("relationship[AuthorizedBusinessExperienceOn].to").size()).mapToObj(i -> {
                    final ComputingEnvironment c = new ComputingEnvironment(mqlObjectV2.attributeAsList("relationship[AuthorizedBusinessExperienceOn].to").get(i));
                    c.setDisplayName(mqlObjectV2.attributeAsList("Environment Name").get(i));
                    return c;
                }).collect(Collectors.toList());
                businessExperience.addAllPlatforms(computingEnvironments);
            }
            return businessExperience;
        }).collect(Collectors.toList());
    }

    /**
     * Passes the grant link to matrix.connect; existsIsGrantedBusinessExperience treats more than
     * one matching link as an error, so a duplicate should be ruled out before connecting.
     */
    @Override
    public boolean connectIsGrantedBusinessExperience(IsGrantedBusinessExperience isGrantedBusinessExperience) throws MQLException {
        matrix.connect(isGrantedBusinessExperience);
        return true;
    }

    /**
     * Looks up IsGrantedBusinessExperience connections that match all three keys: to-side name,
     * from-side name and platform id attribute.
     */
    @Override
    public boolean existsIsGrantedBusinessExperience(IsGrantedBusinessExperience isGrantedBusinessExperience) throws MQLException, IOException, MatrixException {
        final MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
        QueryBuilder query = MQLQueryFactory.mql().query().connection().type("IsGrantedBusinessExperience")
                .where(MQLQueryFactory.is(MQLQueryFactory.col().to()).eq(isGrantedBusinessExperience.getToBusinessobject().getName())
                        .and(MQLQueryFactory.is(MQLQueryFactory.col().from()).eq(isGrantedBusinessExperience.getFromBusinessobject().getName()).toString())
                        .and(MQLQueryFactory.is(MQLQueryFactory.attribute("Business Experience Platform Id")).eq(isGrantedBusinessExperience.getPlatform()).toString()))
                .select(MQLQueryFactory.col().id(), MQLQueryFactory.attribute("Business Experience Platform Id"))
                .tcl();

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("Query for existsIsGrantedBusinessExperience : {}", query.toString());
        }

        List<MQLObjectV2> result = driver.execute(query);
        // Zero matches give false and exactly one gives true; two or more break the
        // one-link-per-key rule and raise MQLException instead of an answer.
        if(result.size() > 1){
            LOGGER.error("There is more than one relationship");
            throw new MQLException();
        }

        return !result.isEmpty();
    }

    /**
     * Performs the same check as existsIsGrantedBusinessExperience for
     * IsAuthorizedBusinessExperience, keyed on the Business Experience Id attribute instead of a
     * platform id.
     */
    @Override
    public boolean existsIsAuthorizedBusinessExperience(IsAuthorizedBusinessExperience relationship) throws MQLException, IOException, MatrixException {
        final MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
        QueryBuilder query = MQLQueryFactory.mql().query().connection().type("IsAuthorizedBusinessExperience")
                .where(MQLQueryFactory.is(MQLQueryFactory.col().to()).eq(relationship.getToBusinessobject().getName())
                        .and(MQLQueryFactory.is(MQLQueryFactory.col().from()).eq(relationship.getFromBusinessobject().getName()).toString())
                        .and(MQLQueryFactory.is(MQLQueryFactory.attribute("Business Experience Id")).eq(relationship.getBusinessExperience()).toString()))
                .select(MQLQueryFactory.col().id(), MQLQueryFactory.attribute("Business Experience Id"))
                .tcl();

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("Query for existsIsAuthorizedBusinessExperience : {}", query.toString());
        }

        List<MQLObjectV2> result = driver.execute(query);
        // As above, zero matches mean false, one means true and more than one throws MQLException.
        if(result.size() > 1){
            LOGGER.error("There is more than one relationship");
            throw new MQLException();
        }

        return !result.isEmpty();
    }

    /**
     * Expands the Person named by the relationship's from-side object over
     * IsAuthorizedBusinessExperience and reports whether any neighbour has the to-side object's
     * name; unlike the exists methods, several matches still give true.
     */
    @Override
    public boolean atLeastOneIsAuthorizedBusinessExperience(IsAuthorizedBusinessExperience relationship) throws MQLException, IOException, MatrixException {
        final MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
        QueryBuilder query = MQLQueryFactory.mql().expand().businessobject("Person", relationship.getFromBusinessobject().getName()).relationship("IsAuthorizedBusinessExperience")
                .select(MQLQueryFactory.col().businessobject())
                .where(MQLQueryFactory.is(MQLQueryFactory.col().name()).eq(relationship.getToBusinessobject().getName()));

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("Query for atLeastOneIsAuthorizedBusinessExperience : {}", query);
        }

        List<MQLObjectV2> result = driver.execute(query);
        return !result.isEmpty();
    }

    /**
     * Performs the same expansion for a Person, but a neighbour matches when its name is in
     * businessExperiences, which Util.dump renders and matchlist reads with a comma separator.
     */
    @Override
    public boolean atLeastOneIsAuthorizedBusinessExperience(final Person person, final List<String> businessExperiences) throws
                                                                                                                          MQLException,
                                                                                                                          IOException,
                                                                                                                          MatrixException {
        final MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
        QueryBuilder query = MQLQueryFactory.mql().expand().businessobject("Person", person.getName()).relationship("IsAuthorizedBusinessExperience")
                .select(MQLQueryFactory.col().businessobject())
                .where(MQLQueryFactory.is(MQLQueryFactory.col().name()).matchlist(Util.dump(businessExperiences), ","));

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("Query for atLeastOneIsAuthorizedBusinessExperience : {}", query);
        }

        List<MQLObjectV2> result = driver.execute(query);
        return !result.isEmpty();
    }

    /**
     * Lists the grants held by user on one platform as relationship objects with setId filled from
     * the query; the query runs on the repository's own matrix.
     */
    @Override
    public Set<IsGrantedBusinessExperience> getGrantedBusinessExperienceOnPlatform(Matrix context, String user, String platform) throws IOException, MatrixException, MQLException {
        final MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());
        QueryBuilder query = MQLQueryFactory.mql().query().connection().type("IsGrantedBusinessExperience")
                .where(MQLQueryFactory.is(MQLQueryFactory.col().to()).eq(user)
                        .and(MQLQueryFactory.is(MQLQueryFactory.attribute("Business Experience Platform Id")).eq(platform).toString()))
                .select(MQLQueryFactory.col().id(), MQLQueryFactory.attribute("Business Experience Platform Id"), MQLQueryFactory.col().from())
                .tcl();

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("Query for getGrantedBusinessExperienceOnPlatform : {}", query);
        }

        final List<MQLObjectV2> result = driver.execute(query);
        // One Person is built for user and shared by every returned relationship.
        final Person person = BusinessObjectFactory.getInstance().getPerson(user);
        // Rows lacking the from, platform id or id column are dropped before mapping; results go
        // into a Set, so relationships that are equal under their equals collapse into one.
        return result.stream()
                .filter(mqlObjectV2 -> (mqlObjectV2.hasAttribute(MQLQueryFactory.col().from().toString()) && mqlObjectV2.hasAttribute("Business Experience Platform Id") && mqlObjectV2.hasAttribute(MQLQueryFactory.col().id().toString())))
                .map(mqlObjectV2 -> {
                    final String p = mqlObjectV2.attributeAsString("Business Experience Platform Id");
                    // The from-side value becomes a BusinessExperience through the string
                    // overload, and the platform stored is the one read from the row.
                    final IsGrantedBusinessExperience relB = getIsGrantedBusinessExperience(getBusinessExperience(mqlObjectV2.attributeAsString(MQLQueryFactory.col().from().toString())), person, p);
                    relB.setId(mqlObjectV2.attributeAsString(MQLQueryFactory.col().id().toString()));
                    return relB;
                }).collect(Collectors.toSet());

    }

    @Override
    public void disconnectIsGrantedBusinessExperience(IsGrantedBusinessExperience relationship) throws MQLException {
        // Removes the link through matrix.disconnect; errors surface as MQLException.
        matrix.disconnect(relationship);
    }

    @Override
    public void disconnectIsAuthorizedBusinessExperience(final IsAuthorizedBusinessExperience relationship) throws
                                                                                                            MQLException {
        // Removes the link through matrix.disconnect; errors surface as MQLException.
        matrix.disconnect(relationship);
    }

    /**
     * Builds the grant link in memory only, with the business experience as from side and the
     * person as to side; getGrantedBusinessExperienceOnPlatform passes a platform id as the third
     * argument.
     */
    @Override
    public IsGrantedBusinessExperience getIsGrantedBusinessExperience(BusinessExperience fromBusinessobject, Person toBusinessobject, String context) {
        return new IsGrantedBusinessExperienceImpl(fromBusinessobject,toBusinessobject,context);
    }

    /**
     * Arguments are reordered for the constructor as business experience string, then person, then
     * computing environment; no database call is made.
     */
    @Override
    public IsAuthorizedBusinessExperience getIsAuthorizedBusinessExperience(ComputingEnvironment fromBusinessObject, Person toBusinessobject, String businessExperience) {
        return new IsAuthorizedBusinessExperienceImpl(businessExperience,toBusinessobject,fromBusinessObject);
    }

    /**
     * Asks matrix.exists whether this link is already stored.
     */
    @Override
    public boolean existsAuthorizedBusinessExperienceOn(AuthorizedBusinessExperienceOn authorizedBusinessExperienceOn)
            throws MQLException {
        return this.matrix.exists(authorizedBusinessExperienceOn);
    }

    /**
     * Turns a search clue into a prefix pattern: stars are removed, single quotes, double quotes
     * and backslashes become ? so they cannot end the quoted literal the pattern is placed in, and
     * one * is appended, so "ab*c'd" becomes "abc?d*".
     */
    private static String titlePattern(final String clue) {
        return clue.replace("*", "").replace("'", "?").replace("\"", "?").replace("\\", "?") + "*";
    }

    /**
     * Builds the link with the environment first, in the same order connectComputingEnvironment
     * uses, so a value from here matches the link that method connects.
     */
    @Override
    public AuthorizedBusinessExperienceOn getAuthorizedBusinessExperienceOn(BusinessExperience businessExperience,
                                                                            ComputingEnvironment computingEnvironment) {
        return new AuthorizedBusinessExperienceOnImpl(computingEnvironment, businessExperience);
    }
}
