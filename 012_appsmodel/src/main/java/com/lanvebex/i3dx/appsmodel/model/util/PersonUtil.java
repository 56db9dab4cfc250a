/*
 * Static helpers that read and change person records through MQL. Each public method builds a
 * statement with MQLFactory or with the driver statement classes, then runs it against
 * matrix.getContext() through MQLCommand or MQLDriver. Results come back as text or a Reader and
 * are parsed into Person, HasMembers, Assignation or plain maps. EnvPropertyUtil decides between
 * the cloud and on-premise branches, which affects product selects, email matching and renaming.
 * Property writes are wrapped in pushContext/popContext, and renaming a person also renames the
 * role, push and affinity records tied to the old name.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.AdminStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.ColType;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.Output;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.Type;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken.keyword;
import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.collections.UserApplications;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLToken;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLExpandBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserPersonProduct;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserProductOwners;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationship;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.RequestTemQueryWhereClause;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.AffinityRepository;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.calnera.apps.domain.util.FrameworkException;

import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static methods; the only shared member is the logger, so calls need no setup
 * or ordering among themselves.
 */
public class PersonUtil {

	
	/**
	 * Class-wide logger; several methods declare a local logger with the same name that shadows
	 * this field but logs under the same class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(PersonUtil.class);

	/**
	 * Does the given person has given global property?
	 * 
	 * @throws MatrixException 
	 * @throws MQLException 
	 * 
	 */
	public static boolean hasPropertyValue(Matrix matrix, Person persons, String property) throws MatrixException, MQLException {

		// Lists the person by exact name with a single property select and reads the raw output
		// text.
		final MQLFactory mql = new MQLFactory();
		MQLStatement statement = mql.list().person()
				.pattern(persons.getName())
				.select(mql.select().add("property[" + property + "]")).build();
		String value =  MQLCommand.execute(matrix.getContext(), statement);
		// True only when the returned text contains the literal select expression, e.g.
		// "property[Theme]" for property "Theme"; null output yields false instead of throwing.
		return value != null ? value.contains("property[" + property + "]") : false;
	}
	
	/**
	 * Get the given person's global property value 
	 * 
	 * @throws MatrixException 
	 * @throws MQLException 
	 * 
	 */
	public static String getPropertyValue(Matrix matrix, Person persons, String property) throws MatrixException, MQLException {

		final MQLFactory mql = new MQLFactory();
		// The dump option asks for bare values instead of labelled output, so the returned string
		// is the value alone.
		MQLStatement statement = mql.list().person()
				.pattern(persons.getName())
				.select(mql.select().add("property[" + property + "].value")).dump().build();
		String value = MQLCommand.execute(matrix.getContext(), statement);
		// A null result is mapped to the empty string, so callers cannot tell a missing property
		// from an empty one.
		return value != null ? value : "";
	}
	
	
	/**
	 * Set given global property to the given value to the given person
	 * 
	 */
	public static void setPropertyValue(Matrix matrix, Person persons, String property, String value) throws MatrixException, MQLException {

		// Builds "modify person <name> property <property> <value>"; an existing value for the
		// same property is overwritten by the statement.
		MQLStatement statement = new MQLFactory().modify().person(persons.getName()).property(property, value).build();
		try{
			// The push happens inside the try so the matching popContext in finally runs even when
			// executeBool throws, keeping the context stack balanced.
			matrix.pushContext();
			MQLCommand.executeBool(matrix.getContext(), statement);
		} finally {
			matrix.popContext();
		}
	}
	
	/**
	 * Remove given global property (and therefore its value) from the given person
	 */
	public static void deletePropertyValue(Matrix matrix, Person persons, String property) throws MatrixException, MQLException {

		// Same push/pop pattern as setPropertyValue, but the statement removes the property, which
		// also drops its value.
		MQLStatement statement = new MQLFactory().modify().person(persons.getName()).remove().property(property).build();
		try{
			matrix.pushContext();
			MQLCommand.executeBool(matrix.getContext(), statement);
		} finally {
			matrix.popContext();
		}
	}
	
	
	/**
	 * Get all products owned by given person in every environments <br/>
	 * 
	 * @param person the person name
	 */
	public static Assignation getProducts(Matrix matrix, String person) throws MatrixException, MQLException {
		// Wraps the single name in a set so the shared query path below does the work.
		Set<String> persons = new HashSet<>();
		persons.add(person);
		// An empty environment set means "all environments": on cloud it selects
		// onlineinstance.casualhour.product without a filter.
		return getProducts(matrix, persons, new HashSet<String>());
	}

	/**
	 * Get all products owned by the given person in the given environment <br/>
	 */
	public static Set<License> getProducts(Matrix matrix, String person, String environment) throws MatrixException, MQLException {
		// Builds one-element person and environment sets so the result holds at most this one
		// pairing.
		Set<String> persons = new HashSet<>();
		persons.add(person);
		Set<String> environments = new HashSet<>();
		environments.add(environment);
		// Picks the licenses of this person in this environment out of the full Assignation built
		// by the set-based overload.
		return getProducts(matrix, persons, environments).getLicenses(person, environment);
	}

	
	/**
	 * Get all products owned by the given person in the given environments <br/>
	 */
	public static Assignation getProducts(Matrix matrix, String person, Set<String> environments) throws MatrixException, MQLException {
		// Delegates with a one-element person set; the environments set is passed through
		// unchanged, and null is handled downstream.
		Set<String> persons = new HashSet<>();
		persons.add(person);
		return getProducts(matrix, persons, environments);
	}


	/**
	 * Get all products owned by the given persons in the given environment <br/>
	 */
	public static Assignation getProducts(Matrix matrix, Set<String> persons, String environment) throws MatrixException, MQLException {
		// Delegates with a one-element environment set, so on cloud only that online instance is
		// selected.
		Set<String> environments = new HashSet<>();
		environments.add(environment);
		return getProducts(matrix, persons, environments);
	}

	/**
	 * Get all products owned by the given persons in the given environments <br/>
	 */
	public static Assignation getProducts(Matrix matrix, Set<String> persons, Set<String> environments) throws MatrixException, MQLException {
		
		// The wildcard lists every person; the result then contains all persons, not only the
		// requested ones.
		String users = "*";
		// Names are listed explicitly only for 1 to 10 persons; with null, empty or 11 and more it
		// falls back to "*". Example: 3 names go through Util.dump, 11 names give "*".
		if (persons != null && !persons.isEmpty() && persons.size() < 11) {
			users = Util.dump(persons);
		}
				
		// Replacing null with an empty set makes the cloud branch select across all online
		// instances.
		if(environments == null) {
			environments = new HashSet<>();
		}
		// On premise there are no online instances, so the environments argument is ignored and
		// casualhour.product is selected directly.
		boolean onPremise = EnvPropertyUtil.isOnPremisse(matrix.getContext());
		final MQLFactory mql = new MQLFactory();
		MQLStatement statement;
		if (onPremise) {
			statement = mql.list().person().pattern(users)
					.select(mql.select().add("casualhour.product"))
					.build();
		} else {
			
			// On cloud one select is added per environment, e.g. {E1, E2} adds
			// onlineinstance[E1].casualhour.product and onlineinstance[E2].casualhour.product.
			MQLSelect select = mql.select();
			if (environments.isEmpty()) {
				select.add("onlineinstance.casualhour.product");
			} else {
				for (String env : environments) {
					select.add("onlineinstance[" + env + "].casualhour.product");
				}
			}
			
			statement = mql.list().person().pattern(users)
					.select(select)
					.build();
		}

		// Output is streamed and fed to MQLParserPersonProduct, whose result is the Assignation of
		// person, environment and licenses.
		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
		MQLParserPersonProduct parser = new MQLParserPersonProduct();
		parser.parse(reader);
		return parser.getResult(); 
	}
	

	public static Map<String, Person> getPersonsThatOwn(Matrix matrix, License license, String environment) throws MatrixException, MQLException {

		// Wraps the single environment and reads only that environment's entry from the
		// per-environment result.
		Set<String> envSet = new HashSet<>();
		envSet.add(environment);
		Map<String, Person> persons = getPersonsThatOwn(matrix, license, envSet).get(environment);
		
		// A missing environment entry becomes an empty map, so callers never get null.
		return persons != null ? persons : new HashMap<String, Person>();
	}

	
	public static Map<String, Map<String, Person>> getPersonsThatOwn(Matrix matrix, License license, Set<String> environments) throws MatrixException, MQLException {

		// Without a license there is no trigram to query, so an empty result is returned before
		// any MQL runs.
		if (license == null) {
			return new HashMap<String, Map<String, Person>>();
		}
		
		// Null environments become an empty set, which the cloud branch treats as all online
		// instances.
		if(environments == null) {
			environments = new HashSet<>();
		}
			
		// Queries the product by its trigram and selects, for the license's casual value, each
		// owner's name, full name and email.
		boolean onPremise = EnvPropertyUtil.isOnPremisse(matrix.getContext());
		final MQLFactory mql = new MQLFactory();

		MQLStatement statement;
		// On-premise query has no environment dimension; the environments argument plays no part
		// here.
		if (onPremise) {
			statement = mql.list().product().pattern(license.getTrigram())
					.select(mql.select()
							.add("casualhour[" + license.getCasual() + "].person")
							.add("casualhour[" + license.getCasual() + "].person.fullname")
							.add("casualhour[" + license.getCasual() + "].person.email"))
					.build();
		} else {
			
			// Cloud selects follow the same per-environment pattern as getProducts, with three
			// selects (person, email, fullname) per environment.
			MQLSelect select = mql.select();
			if (environments.isEmpty()) {
				// Fetch on all envs
				select.add("onlineinstance.casualhour[" + license.getCasual() + "].person")
					  .add("onlineinstance.casualhour[" + license.getCasual() + "].person.email")
					  .add("onlineinstance.casualhour[" + license.getCasual() + "].person.fullname");
			} else {
				for (String env : environments) {
					select.add("onlineinstance[" + env + "].casualhour[" + license.getCasual() + "].person")
						  .add("onlineinstance[" + env + "].casualhour[" + license.getCasual() + "].person.email")
						  .add("onlineinstance[" + env + "].casualhour[" + license.getCasual() + "].person.fullname");
				}
			}
			
			statement = mql.list().product().pattern(license.getTrigram())
					.select(select)
					.build();
		}

		// MQLParserProductOwners turns the streamed output into a map from environment to a map of
		// persons.
		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
		MQLParserProductOwners parser = new MQLParserProductOwners();
		parser.parse(reader);
		return parser.getResult();
	}


	/**
	 * Get all user applications
	 * 
	 *
	 */
	public static UserApplications getApplications(Matrix matrix, String person, Set<String> environments, Set<String> trigrams, Map<Product, Product> sources) throws MatrixException, MQLException, Exception {
		// Passes null entitlement maps, so no cloud filtering happens, and a fresh a2x set whose
		// contents are not returned to the caller.
		return getApplications(matrix, person, environments, trigrams, sources, null, null, new HashSet<String>());
	}
	

	/**
	 * Get all user applications
	 * 
	 * @param trigramEnvironments Return trigrams and their origin environments
	 */	
	public static UserApplications getApplications(Matrix matrix, String person, Set<String> environments, Set<String> trigrams, Map<Product, Product> sources, Map<String, Set<String>> trigramEnvironments, Map<String, Boolean> trigramEnabled, Set<String> a2xAppsToActivate) throws MatrixException, MQLException, Exception {

		// A null or empty person returns an empty UserApplications without touching the database.
		if (person == null || person.isEmpty()) {
			return new UserApplications();
		}  
		
		// Null environments become an empty set; it is passed to UserRoleUtil and later to
		// Util.intersect.
		if(environments == null) {
			environments = new HashSet<>();
		}

		// Cloud mode enables the entitlement check on trigramEnvironments and trigramEnabled
		// further down; on premise every hydrated license proceeds.
		boolean isCloud = EnvPropertyUtil.isCloud(matrix.getContext());
		
		// Local logger shadows the static field; both log under PersonUtil.
		Logger logger = LoggerFactory.getLogger(PersonUtil.class);
		logger.debug("Get user {} applications on environments [{}]", person, Util.dump(environments));

		
		// Fetch user's applications on all environments
		Assignation assignation = UserRoleUtil.getUserProducts(matrix, person, environments);
		
		// Add the given trigrams to all environments
		if (trigrams != null && !trigrams.isEmpty()) {
			// Extra trigrams are added only to environments already present in the assignation; if
			// the person owns nothing anywhere, no environment receives them.
			Set<String> environm = assignation.getEnvironments();
			for (String env : environm) {
				for (String trigram : trigrams) {
					assignation.add(person, env, new License(trigram));		
				}
			}
		} 

		// sources must not be null, as containsKey is called on it unconditionally.
		if(sources.containsKey(new Product("InternalDS"))) {
			// Derivatives are attached to the InternalDS source before hydration, so licenses
			// hydrated from it see them.
			sources.get(new Product("InternalDS")).addDerivative(ApplicationUtil.fetchInternalDSDerivativeCached(matrix));
		}

		// Hydration fills licenses from the sources map; this must run before the loop, which
		// reads license.getProduct().
		LicenseUtil.hydrate(assignation.getLicenses(), sources);
		
		UserApplications result = new UserApplications();
		
		// Iterates the person's licenses per environment; each environment's apps are added under
		// that environment key.
		for (Map.Entry<String, HashSet<License>> items : assignation.getEnvironmentsLicenses(person).entrySet()) {
			
			String env = items.getKey();
			
			// Only the set returned by LicenseUtil.hydrated is turned into applications.
			Set<License> hydratedLicenses = LicenseUtil.hydrated(items.getValue());
			
			logger.debug("User {} own on env {} products [{}]", person, env, LicenseUtil.dumpSet(hydratedLicenses));
			
			for (License license : hydratedLicenses) {
				
				// Starts true, so on-premise licenses and cloud licenses that pass both checks are
				// always processed.
				boolean doProceed = true;
				// Skips a license when trigramEnvironments is given but lacks the trigram, or when
				// trigramEnabled maps it to false. Example: trigramEnabled {"ABC": false} skips
				// ABC; a trigram absent from trigramEnabled is not skipped by that clause.
				if (isCloud) {
					// Check trigram is entitle on this environment
					if ((trigramEnvironments != null && !trigramEnvironments.containsKey(license.getTrigram()))
						|| trigramEnabled != null && trigramEnabled.containsKey(license.getTrigram()) && !trigramEnabled.get(license.getTrigram())) {
						doProceed = false;	
					}
				}
			
				if (doProceed) {
					
					logger.debug("Product {} has derivatives [{}]", license, Util.dump(license.getProduct().getDerivative()));
					
					// A product without derivatives becomes one app named after itself; otherwise
					// each derivative becomes an app, with the product name recorded as its
					// source.
					if (license.getProduct().getDerivative() == null || license.getProduct().getDerivative().isEmpty()) {
						result.add(license.getProduct().getName(), env, license.getProduct().getName());
						// A2x licenses report their app names into the caller-supplied set, which
						// is the only way this information leaves the method.
						if (license.isA2x()) {
							a2xAppsToActivate.add(license.getProduct().getName());
						}
						logger.trace("Add app : {}", license.getProduct().getName());

					} else {
						for (String derivative : license.getProduct().getDerivative()) {
							result.add(derivative, env, license.getProduct().getName());

							if (license.isA2x()) {
								a2xAppsToActivate.add(derivative);
							}

							// Records which environments a derivative is entitled on, taken from
							// the requested environments intersected with its parent trigram's
							// environments.
							if (trigramEnvironments != null) {
								// Example: requested {E1, E2} and trigramEnvironments[T] = {E2,
								// E3} give {E2}; an empty intersection leaves trigramEnvironments
								// untouched.
								Set<String> intersection = Util.intersect(environments,
										trigramEnvironments.get(license.getTrigram()));
								if (!intersection.isEmpty()) {
									// The first derivative seen keeps its environment set; later
									// licenses with the same derivative do not replace it.
									if (!trigramEnvironments.containsKey(derivative)) {
										trigramEnvironments.put(derivative, intersection);
									}
									// Derivatives ending in "_ap" in any letter case accumulate
									// environments across licenses instead of keeping only the
									// first set.
									if (derivative.toLowerCase().endsWith("_ap")) {
										trigramEnvironments.get(derivative).addAll(intersection);
									}
								}
							}
						}
					}
				}
			}
		}

		return result;
	}
	
	
	/**
	 * Expands from the person along incoming "Has Members" relationships, selecting the
	 * relationship id, every HasMembers attribute and the connected object's ComputingEnvironment
	 * attributes.
	 */
	public static List<HasMembers> getHasMembersRelations(Matrix matrix, Person person) throws MatrixException, MQLException {
		
		MQLFactory mql = new MQLFactory();
		
		// Empty HasMembers and ComputingEnvironment instances serve only as templates whose
		// attribute names drive the select list.
		MQLStatement statement = mql.expand().businessobject(mql.businessobject(person))
				.to().relationship("Has Members")
				.selectRelationship(mql.select().add("id")
						.addAllAttributes(new HasMembers().getAttributes().keySet())
						.addAllAttributesFrom(new ComputingEnvironment("").getAttributes().keySet()))
				.build();
		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
		MQLParserRelationship parser = new MQLParserRelationship();
		parser.parse(reader);
		List<IRelationship> relationships = parser.getResult();
		List<HasMembers> result = new ArrayList<>();
		// Each parsed relationship is wrapped in a HasMembers; the result has one entry per
		// relationship, in parser order.
		for (IRelationship relationship : relationships) {
			result.add(new HasMembers(relationship));
		}
		return result;
	}
	

	/**
	 * Same expansion as getHasMembersRelations, optionally narrowed to relationships whose CEnv
	 * User Role is in the given roles.
	 */
	public static List<HasMembers> getFilteredHasMembersRelations(Matrix matrix, Person person, Set<HasMembers.Role> roles) throws MatrixException, MQLException {

    MQLFactory mql = new MQLFactory();

    // Produce a where clause like
    // ( attribute[CEnv User Role] matchlist 'ADMIN,MEMBRE' ',')

    MQLExpandBus expandBus = mql.expand().businessobject(mql.businessobject(person))
      .to()
      .relationship("Has Members");

    // Stays empty when roles is null or empty, in which case no where clause is attached and every
    // relationship is returned.
    StringBuilder whereClause = new StringBuilder();

    if( (null != roles) && (!roles.isEmpty()) ) {
      whereClause.append("(");
      StringBuilder rolesStr = new StringBuilder();
      for (HasMembers.Role role : roles) {
        rolesStr.append(role.toString()).append(",");
      }
      // Cuts the trailing comma. Example: {ADMIN, DENIED} builds "ADMIN,DENIED," and becomes
      // "ADMIN,DENIED"; order follows the set's iteration.
      rolesStr.setLength(rolesStr.lastIndexOf(","));

      // Result looks like (attribute[CEnv User Role] matchlist 'ADMIN,DENIED' ','), where ',' is
      // the list separator.
      whereClause.append(MatrixUtil.attribute("CEnv User Role"));
      whereClause.append(" matchlist '").append(rolesStr.toString()).append("' ','");
      whereClause.append(")");
    }

    // The clause is only attached below when non-empty, so an empty string never reaches the where
    // builder.
    StringBuilder finalWhereClause = new StringBuilder();
    finalWhereClause.append(whereClause.toString());

    if (finalWhereClause.length() > 0) {
      expandBus.whereRelationship(mql.where().where(finalWhereClause.toString()));
    }

    // Select list matches getHasMembersRelations, so the returned HasMembers objects carry the
    // same attributes.
    MQLStatement statement = expandBus
      .selectRelationship(mql.select()
        .add("id")
        .addAllAttributes(new HasMembers().getAttributes().keySet())
        .addAllAttributesFrom(new ComputingEnvironment("").getAttributes().keySet()))
      .build();

		Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
		MQLParserRelationship parser = new MQLParserRelationship();
		parser.parse(reader);
		List<IRelationship> relationships = parser.getResult();
		List<HasMembers> result = new ArrayList<>();
		for (IRelationship relationship : relationships) {
			result.add(new HasMembers(relationship));
		}
		return result;
	}	
	
	/**
	 * Lets the caller choose which relationship and environment attributes are read; id is always
	 * selected.
	 */
	public static List<HasMembers> getHasMembersRelations(Matrix matrix, Person person, List<String> attributesHasMembers, List<String> attributesCE) throws MatrixException, MQLException {

		MQLFactory mql = new MQLFactory();
		MQLSelect select = mql.select();
		select.add("id");
		// A null list skips that part of the select, so the HasMembers objects only carry what was
		// asked for.
		if (attributesHasMembers != null) {
			select.addAllAttributes(attributesHasMembers);
		}
		if (attributesCE != null) {
			select.addAllAttributesFrom(attributesCE);
		}
		
		MQLStatement statement = mql.expand().businessobject(mql.businessobject(person))
				.to().relationship("Has Members")
				.selectRelationship(select)
				.build();
		
		MQLParserRelationship parser = new MQLParserRelationship();
		parser.parse(MQLCommand.executeStreamed(matrix.getContext(), statement));
		List<HasMembers> result = new ArrayList<>();
		for (IRelationship relationship : parser.getResult()) {
			result.add(new HasMembers(relationship));
		}
		return result;
	}
	
	/**
	 * Fill Has Member attributes 
	 * Attribute list generated by PCS to fetch certain environments
	 */
	public static List<HasMembers> getHasMembersRelationsPCS(Matrix matrix, Person person, List<String> attributesCE) throws MatrixException, MQLException {


		// Selects all relationship attributes through the no-argument addAllAttributes, and only
		// the listed attributes of the connected environment.
		MQLFactory mql = new MQLFactory();
		MQLSelect select = mql.select();
		select.add("id");
		select.addAllAttributes();
		if (attributesCE != null) {
			select.addAllAttributesFrom(attributesCE);
		}
		
		MQLStatement statement = mql.expand().businessobject(mql.businessobject(person))
				.to().relationship("Has Members")
				.selectRelationship(select)
				.build();

		
		MQLParserRelationship parser = new MQLParserRelationship();
		parser.parse(MQLCommand.executeStreamed(matrix.getContext(), statement));
		List<HasMembers> result = new ArrayList<>();
		for (IRelationship relationship : parser.getResult()) {
			result.add(new HasMembers(relationship));
		}
		return result;
	}
	
	
	
	
	
	/**
	 * Produces "<attribute> <operator> \"<email>\"". On cloud the operator is "==" and the email
	 * is lowercased; otherwise "~~" and the email keeps its case; both are escaped.
	 */
	public static String buildWhereConditionForEmail(Matrix matrix, final String emailAttribute, final String userEmail) throws FrameworkException {

		return emailAttribute + " " + getFetchByEmailCompareSymbol(matrix) + " \"" + escapeAndConvertEmail(matrix, userEmail) + "\"";
	}

	/**
	 * userEmail must not be null on cloud, because toLowerCase is called on it before escaping.
	 */
	public static String escapeAndConvertEmail(Matrix matrix, final String userEmail) throws FrameworkException {
		String email = userEmail;
		// Lowercasing happens only on cloud, pairing with the "==" operator from
		// getFetchByEmailCompareSymbol.
		if(EnvPropertyUtil.isCloud(matrix.getContext())){
			email = userEmail.toLowerCase();
		}
		return escapeLiteral(email);

	}

	/**
	 * Null passes through as null; otherwise backslashes and both quote kinds are escaped for use
	 * inside MQL literals.
	 */
	public static String escapeLiteral(final String value) {
		if (value == null) {
			return null;
		}
		// Backslashes go first so the ones added before quotes are not doubled again. Example:
		// a\'b becomes a\\'b, then a\\\'b.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}


	/**
	 * Operator chosen by the same cloud check as escapeAndConvertEmail, so the pair stays
	 * consistent.
	 */
	public static String getFetchByEmailCompareSymbol(Matrix matrix) throws FrameworkException {
		return EnvPropertyUtil.isCloud(matrix.getContext()) ? "==" : "~~";
	}


	/**
	 * Thin public entry to the private fetchByEmail with the caller's attribute set.
	 */
	public static Person fetchByEmailLegacy(Matrix matrix, String email, Set<String> attributes) throws MatrixException, MQLException {
		return fetchByEmail(matrix, email, attributes);
	}
	
	/**
	 * Uses every attribute of an empty-named Person template as the default set to fetch.
	 */
	public static Person fetchByEmailLegacy(Matrix matrix, String email) throws MatrixException, MQLException {
		return fetchByEmailLegacy(matrix, email, BusinessObjectFactory.getInstance().getPerson("").getAttributes().keySet());
	}
	
	
	/**
	 * Can't find official Admin or ctx-based fetch by email.<br/>
	 * <p>
	 * First tries to find a user from its name.
	 * if it fails, will perform a temp query.
	 * Will cycle through all returned users to ensure that proper email is found.
	 * 
	 * 
	 */
	@Deprecated
	public static Person fetchByEmail(Matrix matrix, String email) throws MatrixException, MQLException {

		// Same default attribute set as fetchByEmailLegacy(matrix, email); both end in the private
		// fetchByEmail.
		return fetchByEmail(matrix, email, BusinessObjectFactory.getInstance().getPerson("").getAttributes().keySet());
	}
	




	/**
	 * Null attributes select the default Person attribute set in the overload below.
	 */
	public static Person fetch(Matrix matrix, String name) throws MQLException {
		return fetch(matrix, name, null);
	}
	
	public static Person fetch(Matrix matrix, String name, Set<String> attributes) throws MQLException {
		
		// Defaults to all attributes of an empty-named Person template.
		if (attributes == null) {
			attributes = BusinessObjectFactory.getInstance().getPerson("").getAttributes().keySet();
		}
		
		Person person = BusinessObjectFactory.getInstance().getPerson(name);
		// existsAndFetch both tests existence and loads the listed attributes into the person; a
		// raw ArrayList copy of the set is passed.
		if (matrix.existsAndFetch(person, new ArrayList(attributes))) {
			return person;
		}
		
		// Null signals that no person with this name exists.
		return null;
	}


	/**
	 * Reads the site of a person by login on premise; the raw output of the print is returned
	 * without parsing.
	 */
	public static String fetchSiteOnPremises(Matrix matrix, String login) throws MatrixException, MQLException {
		final Logger logger = LoggerFactory.getLogger(PersonUtil.class);
		logger.info("Fetch user site having login '{}'", login);
		
		// $1 and $2 are bound from args, so the login is passed as a parameter instead of being
		// concatenated into the command.
		String mql  = "print person $1 select $2 dump ";
		List<String> args = Arrays.asList(login, "site");
		String site = MQLCommand.execute(matrix.getContext(), mql, args);

		return site;

	}

	
	
	/**
	 * Tries the email as a person name first, then a temp query on the Email Address attribute,
	 * then confirms each hit by comparing emails ignoring case.
	 */
	private static Person fetchByEmail(Matrix matrix, String email, Set<String> attributes) throws MatrixException, MQLException {

		final Logger logger = LoggerFactory.getLogger(PersonUtil.class);
		logger.info("Fetch user having email '{}'", email);
		Person person;

		// A person whose name equals the email is returned straight away, with no check of its
		// Email Address attribute.
		person = BusinessObjectFactory.getInstance().getPerson(email);
		if (matrix.existsAndFetch(person, new ArrayList(attributes))) {
			logger.debug("User {} exists", person);
			return person;
		}
		logger.debug("User {} does NOT exist", person);

		final MQLFactory mql = new MQLFactory();

		// Temp query over all Person objects, any name and revision, filtered by the email where
		// clause, selecting id, current and the requested attributes.
		MQLStatement statement = mql.tempQuery(mql.businessobject("Person", "*", "*"))
				.where(mql.where().where(buildWhereConditionForEmail(matrix, MatrixUtil.attribute("Email Address"), email)))
				.select(mql.select().add("id").add("current").addAllAttributes(attributes))
				.build();

		String value = MQLCommand.execute(matrix.getContext(), statement);

		final MQLParserBus parser = new MQLParserBus();
		parser.parse(value);

		// Returns the first result whose email matches ignoring case; an empty result or no match
		// falls through to null.
		for (IBusinessObject item : parser.getResult()) {

			Person potential = BusinessObjectFactory.getInstance().getPerson(item);
			logger.debug("email to check: {}", email);
			logger.debug("email found: {}", potential.getEmailAddress());
			// The case-insensitive check confirms the hit on premise, where the "~~" operator is
			// used instead of "==".
			if (potential.getEmailAddress().equalsIgnoreCase(email)) {
				logger.debug("Found Person {} having email {}", potential, email);
				return potential;
			}
			// The guard avoids building potential.dump() when warnings are disabled.
			if (logger.isWarnEnabled()) {
				logger.warn("Found non-matching person for email '{}' {}", email, potential.dump());
			}
		}
	
		logger.debug("No matching person found");
		return null;
	}
	
	
	/**
	 * Selects only PersonUniqueID and Email Address; the email comparison in fetchByEmail reads
	 * the person's email address.
	 */
	@Deprecated
	public static Person fetchByEmailOnlyId(Matrix matrix, String email)
			throws MatrixException, MQLException {

		Set<String> attrs = new HashSet<>();
		attrs.add("PersonUniqueID");
		attrs.add("Email Address");
		return fetchByEmail(matrix, email, attrs);
	}
		
	/**
	 * Update an user name and related objects
	 * 
	 * Not supported on cloud
	 */
	public static boolean updateName(Matrix matrix, String city, Person oldPerson, String newName, String personUid) throws MatrixException, MQLException {
		
		// On cloud the method changes nothing and reports success.
		boolean isCloud = EnvPropertyUtil.isCloud(matrix.getContext());
		
		// The UID is set on the passed object first, so the caller's Person carries it even on
		// cloud or when the rename is refused.
		if(personUid!= null && !personUid.isEmpty()) {
			oldPerson.setUID(personUid);
		}
				
		// Logs the current stack trace with the arguments and returns true without renaming
		// anything.
		if(isCloud) {
			logger.debug("[BAD BEHAVIOR] - update name is not supported on the cloud {}, {}, {}, {}, {}", city, oldPerson, newName, personUid, Thread.currentThread().getStackTrace());
			return true;
		}

		// Reads every Has Members relationship with the environment's CEnv User State so activity
		// across all environments can be checked.
		List<HasMembers> relations = PersonUtil.getHasMembersRelationsPCS(matrix, oldPerson, Arrays.asList("CEnv User State"));
		
		Set<HasMembers.State> states = relations.stream().map(HasMembers::getUserState).collect(Collectors.toSet());
		// A single ACTIVE membership blocks the rename and returns false before any write.
		if (states.contains(HasMembers.State.ACTIVE)) {
			logger.debug("User {} is active on the platform hence is name cannot be changed to {}", oldPerson.getName(), newName);
			return false;
		}
		
		logger.debug("Update user {} name from {} to {}", oldPerson, oldPerson.getName(), newName);
		MQLFactory mql = new MQLFactory();
		// Renames the person business object; role, push and affinity updates follow and still use
		// the old name from oldPerson.
		MQLStatement statement = mql.modify().businessobject(mql.businessobject(oldPerson)).name(newName).build();
		MQLCommand.executeBool(matrix.getContext(), statement);
		logger.debug("Successfully updated user {} name from {} to {}", oldPerson, oldPerson.getName(), newName);


		// Update user's role if exists
		try {
			// A failed role update is logged and the rename continues; the earlier business object
			// rename stays in place.
			FactoryRepository.getInstance().getUserRoleRepository(matrix).updateAllUserRole(oldPerson.getName(), newName);
		} catch (Exception e) {
			
			logger.error("UR update failed : {}", e.getMessage());
		}


		logger.debug("Update user {} push from {}_{} to {}_{}", oldPerson, oldPerson.getName(), city, newName, city);
		// The push record is keyed by old name and city; it is renamed to "<newName>_<city>" only
		// if it exists.
		Push push = new Push(oldPerson.getName(), city);
		if (matrix.exists(push)) {
			PushUtil.updateName(matrix, push, newName + "_" + city);
			logger.debug("Successfully updated user {} push", oldPerson);
		}
		
		// Stays null when the person has no affinity, which skips the affinity rename below.
		Affinity affinity = null;
		// Update user's affinity if exists
		AffinityRepository affinydb = FactoryRepository.getInstance().getAffinityRepository(matrix);

		logger.debug("looking for affinity {}", affinydb.getAffinity(oldPerson).getName());
		// Existence is tested on the repository's affinity for the old name before fetching it
		// through AffinityUtil.
		if(affinydb.exists(affinydb.getAffinity(oldPerson))) {
			// Update user affinity
			affinity = AffinityUtil.fetch(matrix, oldPerson);
			logger.debug("found affinity {}", affinity.dump());
			logger.debug("Update user {} affinity from {} to {}_Affinities", oldPerson, affinity.getName(), newName);
		}
	
		if (affinity != null)  {
			affinydb.updateName(affinity, newName);
			logger.debug("Successfully updated user {} affinity", oldPerson);
		}

		// The name changes last because every step above looks up records by oldPerson.getName();
		// setting it earlier would make them search under the new name.
		oldPerson.setName(newName);
		return true;
	}
	

	/**
	 * Same temp query as the private fetchByEmail, without the name lookup, returning every result
	 * whose email matches ignoring case.
	 */
	public static List<Person> fetchAllByEmail(Matrix matrix, String email) throws MatrixException, MQLException {
		final Logger logger = LoggerFactory.getLogger(PersonUtil.class);
		logger.debug("Fetch users having email '{}'", email);
		
		final MQLFactory mql = new MQLFactory();

		MQLStatement statement = mql.tempQuery(mql.businessobject("Person", "*", "*"))
				.where(mql.where().where(buildWhereConditionForEmail(matrix, MatrixUtil.attribute("Email Address"), email)))
				.select(mql.select().add("id").add("current").addAllAttributes(BusinessObjectFactory.getInstance().getPerson("").getAttributes().keySet()))
				.build();

		List<Person> persons = new ArrayList<>();
		String value = MQLCommand.execute(matrix.getContext(), statement);

		final MQLParserBus parser = new MQLParserBus();
		parser.parse(value);

		for (IBusinessObject item : parser.getResult()) {

			Person potential = BusinessObjectFactory.getInstance().getPerson(item);
			// Mismatches are logged and dropped; the list is empty, not null, when nothing
			// matches.
			if (potential.getEmailAddress().equalsIgnoreCase(email)) {
				logger.debug("Found matching Person {}", potential);
				persons.add(potential);
			} else {
				logger.warn("Found non-matching person for email '{}' {}", email, potential.dump());
			}
		}
		
		if (persons.isEmpty()) {
			logger.debug("No matching person found");
		}
		return persons;
	}
	
	
	/**
	 * Loads every Person object with the default attribute set; no filter, paging or limit is
	 * applied.
	 */
	public static List<Person> fetchAll(Matrix matrix) throws MatrixException, MQLException {
		final Logger logger = LoggerFactory.getLogger(PersonUtil.class);
		logger.debug("Fetch all users from database");
		
		final MQLFactory mql = new MQLFactory();

		// Selects id, current and all template attributes, the same columns as the email queries.
		MQLStatement statement = mql.tempQuery(mql.businessobject("Person", "*", "*"))
				.select(mql.select().add("id").add("current").addAllAttributes(BusinessObjectFactory.getInstance().getPerson("").getAttributes().keySet()))
				.build();

		List<Person> persons = new ArrayList<>();
		String value = MQLCommand.execute(matrix.getContext(), statement);

		final MQLParserBus parser = new MQLParserBus();
		parser.parse(value);

		for (IBusinessObject item : parser.getResult()) {
			persons.add(BusinessObjectFactory.getInstance().getPerson(item));
		}
		
		return persons;
	}	
	
	
	/**
	 * ADMIN role on the given environment, checked through hasRole.
	 */
	public static boolean isAdmin(Matrix matrix, Person person, ComputingEnvironment ce)
			throws MatrixException,
			MQLException {

		return hasRole(matrix, person, ce, HasMembers.Role.ADMIN);
	}

	/**
	 * MEMBRE role on the given environment, checked through hasRole.
	 */
	public static boolean isMember(Matrix matrix, Person person, ComputingEnvironment ce) throws MatrixException,
			MQLException {

		return hasRole(matrix, person, ce, HasMembers.Role.MEMBRE);
	}

	/**
	 * DENIED role on the given environment, checked through hasRole.
	 */
	public static boolean isDenied(Matrix matrix, Person person, ComputingEnvironment ce) throws MatrixException,
			MQLException {

		return hasRole(matrix, person, ce, HasMembers.Role.DENIED);
	}

	/**
	 * Queries the person by name with a where clause tying a "Has Members" relationship from the
	 * environment to a role value; unlike isGranted, the membership state is not part of the
	 * condition.
	 */
	private static boolean hasRole(Matrix matrix, Person person, ComputingEnvironment ce, HasMembers.Role role) throws MatrixException,
			MQLException {

		String relationshipDir = "from";
		
		// Template of relationship[Has Members] restricted to relationships whose from end is
		// named after the environment.
		MQLAttribute templateRequestCE = new MQLAttribute(MQLToken.keyword.relationship.toString(), "Has Members",
				new MQLWhere(relationshipDir).eq(ce.getName()));
		logger.trace("templateRequestCE :  {}", templateRequestCE);

		List<String[]> whereClauseAttributeValue = new ArrayList<String[]>();
		// One constraint triple of attribute, operator and value, e.g. {"CEnv User Role", "==",
		// "ADMIN"} for isAdmin.
		String[] constraint = {"CEnv User Role", "==", role.toString()};
		whereClauseAttributeValue.add(constraint);

		MQLWhere whereClauseFinal = RequestTemQueryWhereClause.whereClauseCreation(null, whereClauseAttributeValue,
				templateRequestCE, null, relationshipDir, ce.getName());
		logger.trace("value of whereClauseFinal : {} ", whereClauseFinal);

		
		// Query statement on type Person with the person's name and revision "-", using the
		// combined where clause.
		com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement statement = new BOStatement(
				com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement.Type.query, "Person", person.getName(), "-", whereClauseFinal);
		logger.trace("value of dump of statement : {} ", statement.dump());
		

		// The boolean outcome is decided by RequestTemQueryWhereClause.executeStmBoolean.
		return RequestTemQueryWhereClause.executeStmBoolean(matrix, statement);
	}
	
	/**
	 * True when some incoming "Has Members" relationship from the environment has role ADMIN or
	 * MEMBRE and state ACTIVE.
	 */
	public static boolean isGranted(Matrix matrix, Person person, ComputingEnvironment ce) throws MatrixException,
			MQLException {
		
		final MQLFactory mql = new MQLFactory();
		// The environment name is escaped because it is placed inside single quotes in the where
		// clause.
		MQLStatement statement = mql.expand().businessobject(mql.businessobject(person))
				.to().relationship("Has Members")
				.whereRelationship(mql.where()
						.where(MatrixUtil.attribute("CEnv User Role") +" matchlist '" + HasMembers.Role.ADMIN + "," + HasMembers.Role.MEMBRE + "' ','")
						.andWhere(MatrixUtil.attribute("CEnv User State") +" == '" + HasMembers.State.ACTIVE + "'"))
				.whereBusinessobject(mql.where().where("name == '" + escapeLiteral(ce.getName()) + "'")).build();
		String value = MQLCommand.execute(matrix.getContext(), statement);

		// Any output means at least one matching relationship; empty output means none.
		return !value.isEmpty();
	}
	
	
	/**
	 * Same query as isGranted, but the state must be PENDING.
	 */
	public static boolean isPending(Matrix matrix, Person person, ComputingEnvironment ce) throws MatrixException,
	MQLException {

		final MQLFactory mql = new MQLFactory();
		MQLStatement statement = mql.expand().businessobject(mql.businessobject(person))
			.to().relationship("Has Members")
			.whereRelationship(mql.where()
			.where(MatrixUtil.attribute("CEnv User Role") +" matchlist '" + HasMembers.Role.ADMIN + "," + HasMembers.Role.MEMBRE + "' ','")
			.andWhere(MatrixUtil.attribute("CEnv User State") +" == '" + HasMembers.State.PENDING + "'"))
			.whereBusinessobject(mql.where().where("name == '" + escapeLiteral(ce.getName()) + "'")).build();
		String value = MQLCommand.execute(matrix.getContext(), statement);

		return !value.isEmpty();
	}
	
	
	/**
	 * Same roles as isGranted, with state ACTIVE or PENDING through a matchlist.
	 */
	public static boolean isGrantedOrPending(Matrix matrix, Person person, ComputingEnvironment ce) throws MatrixException,
			MQLException {

		final MQLFactory mql = new MQLFactory();
		MQLStatement statement = mql.expand().businessobject(mql.businessobject(person))
			.to().relationship("Has Members")
			.whereRelationship(mql.where()
			.where(MatrixUtil.attribute("CEnv User Role") +" matchlist '" + HasMembers.Role.ADMIN + "," + HasMembers.Role.MEMBRE + "' ','")
			.andWhere(MatrixUtil.attribute("CEnv User State") +" matchlist '" + HasMembers.State.ACTIVE + "," + HasMembers.State.PENDING + "' ','"))
			.whereBusinessobject(mql.where().where("name == '" + escapeLiteral(ce.getName()) + "'")).build();
		String value = MQLCommand.execute(matrix.getContext(), statement);

		return !value.isEmpty();
	}
	
	
	/**
	 * Widens the roles to ADMIN, MEMBRE or DENIED, but still requires state ACTIVE.
	 */
	public static boolean isGrantedOrDenied(Matrix matrix, Person person, ComputingEnvironment ce) throws MatrixException,
			MQLException {

		final MQLFactory mql = new MQLFactory();
		MQLStatement statement = mql.expand().businessobject(mql.businessobject(person))
				.to().relationship("Has Members")
				.whereRelationship(mql.where()
						.where(MatrixUtil.attribute("CEnv User Role") +" matchlist '" + HasMembers.Role.ADMIN + "," + HasMembers.Role.MEMBRE + "," + HasMembers.Role.DENIED +"' ','")
						.andWhere(MatrixUtil.attribute("CEnv User State") +" == '" + HasMembers.State.ACTIVE + "'"))
				.whereBusinessobject(mql.where().where("name == '" + escapeLiteral(ce.getName()) + "'")).build();
		String value = MQLCommand.execute(matrix.getContext(), statement);

		return !value.isEmpty();
	}
	
	
	
	/**
	 * True only when both first and last name are non-empty.
	 */
	public static boolean hasName(Person person) {
		
		try {
			// A null name throws NullPointerException here, which the catch turns into false.
			if (person.getFirstName().isEmpty() || person.getLastName().isEmpty()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			// Any exception counts as "no name" and is logged at debug, so callers never see it.
			logger.debug("Failed to check given person's first name and last name {} caused by :", person.dump(), e.getMessage());
			return false;
		}	
	}
	
	
	/**
	 * Joins person names with commas. Example: names a and b give "a,b,", trimmed to "a,b"; an
	 * empty set gives "".
	 */
	public static String dumpSet(Set<Person> persons) {
		
		StringBuilder sb = new StringBuilder();
		for (Person person : persons) {
			sb.append(person.getName()).append(",");
		}
		// The > 0 test leaves a comma at index 0 untouched, so a single empty name yields ",".
		if (sb.lastIndexOf(",") > 0) {
			sb.setLength(sb.lastIndexOf(","));
		}
		return sb.toString();
	}


	/**
	 * Same joining as dumpSet, for a list, keeping the list's order and duplicates.
	 */
	public static String dumpList(List<Person> allUsers) {
		StringBuilder sb = new StringBuilder();
		for (Person person : allUsers) {
			sb.append(person.getName()).append(",");
		}
		if (sb.lastIndexOf(",") > 0) {
			sb.setLength(sb.lastIndexOf(","));
		}
		return sb.toString();
	}
	
	
	/**
	 * Get the users of the given computing environment.
	 * If the right is 'IsRemoved' returns the list of deleted members,
	 * otherwise returns the list of members.
	 * Uses offset and limit.
	 * @throws IOException 
	 */
	public static List<Map<String, String>> getUsers(Matrix matrix, String rightId, String environmentId, String relPattern, int offset, int limit) throws MatrixException, MQLException, IOException {
	
		// rightId must not be null, since switching on a null String throws NullPointerException;
		// any value other than "IsRemoved" lists members.
		switch (rightId) {
			case "IsRemoved":
				return getDeletedUsers(matrix, environmentId, relPattern, offset, limit);
	
			default:
				return getMembersUsers(matrix, environmentId, relPattern, offset, limit);
		}
	}
	
	
	/**
	 * Search the users of the given computing environment by the given text.
	 * If the right is 'IsRemoved' searches the list of deleted members,
	 * otherwise returns null.
	 * @throws IOException 
	 */
	public static List<Map<String, String>> getUsers(Matrix matrix, String rightId, String environmentId, String relPattern, int limit, String searchText) throws MatrixException, MQLException, IOException {

		// Only "IsRemoved" supports text search; any other right returns null rather than an empty
		// list.
		switch (rightId) {
		case "IsRemoved":
			return getSearchDeletedUsers(matrix, environmentId, relPattern, limit, searchText);
		default:
			return null;
		}
	}
	
	


	/**
	 * Get the users of the given set that were deleted from the environment
	 * @throws IOException 
	 */
	public static List<Map<String, String>> getDeletedUsers(Matrix matrix, String environmentId, String relPattern, int offset, int limit) throws MatrixException, MQLException, IOException {


		// One ordered map per person of the set; values are never null because each is passed
		// through Util.nvl.
		List<Map<String, String>> desired = new ArrayList<Map<String, String>>();

		// When the passport feature is on, PersonUniqueID is also selected and used as the id
		// instead of the object name.
		boolean usePassportId = FeatureRepositoryImpl.isPassportUuidActivated(matrix);

		// Prints the set relPattern with offset and limit, reading each member's names and email
		// plus IsRemoved attributes from the relationship to environmentId.
		com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement statement = 
				new AdminStatement(Type.print, "set", relPattern, offset, limit)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(keyword.attribute, "First Name"), "First Name", ColType.string)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(keyword.attribute, "Last Name"), "Last Name", ColType.string)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(keyword.attribute, "Email Address"), "Email Address", ColType.string)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(keyword.relationship.toString(), "IsRemoved",
						new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere("to").eq(environmentId)).addToken(keyword.attribute, "Anonymised"), "IsRemoved.Anonymised", ColType.string)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(keyword.relationship.toString(), "IsRemoved",
						new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere("to").eq(environmentId)).addToken(keyword.attribute, "DeletedBy"), "IsRemoved.DeletedBy", ColType.string)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(keyword.relationship.toString(), "IsRemoved",
						new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere("to").eq(environmentId)).addToken(keyword.attribute, "DeletedOn").addToken("generic", ""), "IsRemoved.DeletedOn", ColType.string);
		
		// The extra column is added only when needed, so its value is read only under the same
		// flag below.
		if (usePassportId) {
			statement.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(keyword.attribute, "PersonUniqueID"), "PersonUniqueID", ColType.string);
		}
		
		// Raw cast from the driver's result list to MQLObject elements.
		List<MQLObject> mqlObjects = (List<MQLObject>) (List) MQLDriver.execute(matrix.getContext(), statement);

		for (com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject mqlObject : mqlObjects) {
			Map<String, String> user = new LinkedHashMap<String, String>();
			// The same flag picks the id source, so the id key always follows the column set.
			if (usePassportId) {
				user.put("id", Util.nvl((String) mqlObject.getAttribute("PersonUniqueID"), ""));
			} else {
				user.put("id", Util.nvl(mqlObject.getName(), ""));
			}
			user.put("firstname", Util.nvl((String) mqlObject.getAttribute("First Name"), ""));
			user.put("lastname", Util.nvl((String) mqlObject.getAttribute("Last Name"), ""));
			user.put("email", Util.nvl((String) mqlObject.getAttribute("Email Address"), ""));
			
			// The three removal fields come from the IsRemoved relationship to this environment
			// and default to "" when absent.
			user.put("anonymised", Util.nvl((String) mqlObject.getAttribute("IsRemoved.Anonymised"), ""));
			user.put("deletedBy", Util.nvl((String) mqlObject.getAttribute("IsRemoved.DeletedBy"), ""));
			user.put("deletedOn", Util.nvl((String) mqlObject.getAttribute("IsRemoved.DeletedOn"), ""));
			desired.add(user);
		}
		return desired;
	}
	
	
	/**
	 * Search the deleted users of the given set whose first name, last name
	 * or email address contains the given text
	 * @throws IOException 
	 */
	public static List<Map<String, String>> getSearchDeletedUsers(Matrix matrix, String environmentId, String relPattern, int limit, String searchText) throws MatrixException, MQLException, IOException {


		// Results are flattened from per-environment lists into one map per matching deleted
		// person.
		List<Map<String, String>> desired = new ArrayList<Map<String, String>>();

		
		// Matches persons whose first name, last name or email contains the text. Example: "ab"
		// becomes the pattern "*ab*" on each field.
		com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere wherePerson = new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(keyword.attribute, "First Name").like("*" + searchText + "*")
				.or(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(keyword.attribute, "Last Name").like("*" + searchText + "*"))
						.or(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere(keyword.attribute, "Email Address").like("*" + searchText + "*"));
		
		// Walks from the set relPattern to its Person members that satisfy the text filter.
		com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute aPerson = new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(keyword.toset, relPattern)
				.addToken(keyword.from, "Person", wherePerson);

		// Continues from those persons along IsRemoved relationships whose to end is
		// environmentId.
		com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute aRel = new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(aPerson)
				.addToken(keyword.relationship.toString(), "IsRemoved",
				new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere("to").eq(environmentId));
		
		
		// Queries the Computing Environment named environmentId, with JSON output and the row
		// limit; each column is a list with one entry per matching person.
		com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement statement = 
				new com.lanvebex.i3dx.appsdrivers.matrix.mql.BOStatement(	Type.query, "Computing Environment", environmentId, Output.json, limit)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(aPerson).addToken("name", ""), "id", ColType.list)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(aPerson).addToken(keyword.attribute, "First Name"), "First Name", ColType.list)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(aPerson).addToken(keyword.attribute, "Last Name"), "Last Name", ColType.list)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(aPerson).addToken(keyword.attribute, "Email Address"), "Email Address", ColType.list)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(aRel).addToken(keyword.attribute, "Anonymised"), "IsRemoved.Anonymised", ColType.list)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(aRel).addToken(keyword.attribute, "DeletedBy"), "IsRemoved.DeletedBy", ColType.list)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(aRel).addToken(keyword.attribute, "DeletedOn").addToken("generic", ""), "IsRemoved.DeletedOn", ColType.list);
		
		// Raw cast from the driver's result list to MQLObject elements.
		List<MQLObject> mqlObjects = (List<MQLObject>) (List) MQLDriver.execute(matrix.getContext(), statement);

		for (com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject mqlObject : mqlObjects) {
			// The id list sets the row count; the other column lists are read at the same index
			// and must be at least as long.
			List<String> ids = (List<String>) mqlObject.getAttribute("id");

			// An object with no ids adds no rows.
			if (ids != null && !ids.isEmpty()) {
			
				// Index i lines up values across the parallel column lists; e.g. row 2 takes
				// ids[2], First Name[2] and so on.
				for (int i = 0 ; i < ids.size() ; i++) {

					Map<String, String> user = new LinkedHashMap<String, String>();
					// The map is added before it is filled; the list holds the reference, so the
					// puts below still appear in the result.
					desired.add(user);
	
					user.put("id", Util.nvl(ids.get(i), ""));
					user.put("firstname", Util.nvl(((List<String>) mqlObject.getAttribute("First Name")).get(i), ""));
					user.put("lastname", Util.nvl(((List<String>) mqlObject.getAttribute("Last Name")).get(i), ""));
					user.put("email", Util.nvl(((List<String>) mqlObject.getAttribute("Email Address")).get(i), ""));
					
					user.put("anonymised", Util.nvl( ((List<String>) mqlObject.getAttribute("IsRemoved.Anonymised")).get(i), ""));
					user.put("deletedBy", Util.nvl( ((List<String>) mqlObject.getAttribute("IsRemoved.DeletedBy")).get(i), ""));
					user.put("deletedOn", Util.nvl( ((List<String>) mqlObject.getAttribute("IsRemoved.DeletedOn")).get(i), ""));
				}
			}
		}
		return desired;
	}
	
	
	/**
	 * Get the list of the users of the set that are members of the environment
	 * Return fields are:
	 * <li>id: the person name</li>
	 * <li>First Name</li>
	 * <li>Last Name</li>
	 * <li>Email Address</li>
	 * @throws IOException 
	 */
	public static List<Map<String, String>> getMembersUsers(Matrix matrix, String environmentId, String relPattern, int offset, int limit) throws MatrixException, MQLException, IOException {


		// One ordered map per member with keys id, firstname, lastname and email.
		List<Map<String, String>> desired = new ArrayList<Map<String, String>>();

		// Prints the set with offset and limit, reading names, email and the id of Has Members
		// relationships whose from end is named environmentId.
		com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLStatement statement = 
				new AdminStatement(Type.print, "set", relPattern, offset, limit)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(keyword.attribute, "First Name"), "First Name", ColType.string)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(keyword.attribute, "Last Name"), "Last Name", ColType.string)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(keyword.attribute, "Email Address"), "Email Address", ColType.string)
				.addColumn(new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLAttribute(
						keyword.relationship.toString(), "Has Members",
						new com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLWhere("from.name").eq(environmentId)).addToken("id", ""), "id", ColType.string);
					
		// Raw cast from the driver's result list to MQLObject elements.
		List<MQLObject> mqlObjects = (List<MQLObject>) (List) MQLDriver.execute(matrix.getContext(), statement);

		for (com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject mqlObject : mqlObjects) {
			Map<String, String> user = new LinkedHashMap<String, String>();

			// The id entry is the object's name, and missing values become "".
			user.put("id", Util.nvl(mqlObject.getName(), ""));
			user.put("firstname", Util.nvl((String) mqlObject.getAttribute("First Name"), ""));
			user.put("lastname", Util.nvl((String) mqlObject.getAttribute("Last Name"), ""));
			user.put("email", Util.nvl((String) mqlObject.getAttribute("Email Address"), ""));
			desired.add(user);
		}

		return desired;
	}
	
	
	/**
	 * Temp query on Person objects matching the name pattern with revision "-", selecting id plus
	 * the optional attributes.
	 */
	public static List<Person> fetchUsers(Matrix matrix, String name, Set<String> attributes) throws MatrixException, MQLException {
		MQLFactory mql = new MQLFactory();

		MQLSelect select = mql.select().add("id");
		if (attributes != null) {
			select.addAllAttributes(attributes);
		}

		// A null attribute set selects only id, so the returned persons carry no attribute values.
		MQLStatement statement = mql.tempQuery(mql.businessobject("Person", name, "-"))
				.select(select).build();

		List<Person> persons = new ArrayList<>();
		String value = MQLCommand.execute(matrix.getContext(), statement);

		final MQLParserBus parser = new MQLParserBus();
		parser.parse(value);

		for (IBusinessObject item : parser.getResult()) {
			persons.add(BusinessObjectFactory.getInstance().getPerson(item));
		}
		return persons;
	}
	
	
	/**
	 * Finds persons whose PersonUniqueID is in the uids list passed to the matchlist condition,
	 * for any name, with revision "-".
	 */
	public static List<Person> fetchUsersByUid(Matrix matrix, String uids, Set<String> attributes) throws MatrixException, MQLException {
		MQLFactory mql = new MQLFactory();
		List<Person> persons = new ArrayList<>();

		MQLSelect select = mql.select().add("id").add("current");
		if (attributes != null) {
			select.addAllAttributes(attributes);
		}

		// The uids string goes straight into the matchlist operand, so the caller supplies it
		// already joined in the form the query expects.
		MQLStatement statement = mql.tempQuery(mql.businessobject("Person", "*", "-"))
				.where(mql.where().where(MatrixUtil.attribute("PersonUniqueID"), "matchlist", uids))
				.select(select).build();

		String value = MQLCommand.execute(matrix.getContext(), statement);

		final MQLParserBus parser = new MQLParserBus();
		parser.parse(value);

		// A null parser result is raised as MQLException instead of returning an empty list.
		if (parser.getResult() == null) {
			throw new MQLException("parser.getResult() == null");
		}
		for (IBusinessObject item : parser.getResult()) {
			persons.add(BusinessObjectFactory.getInstance().getPerson(item));
		}

		return persons;
	}

	/**
	 * Stamps the current GMT time on the cache entry "last-modified-startup-<environmentName>",
	 * and only when that entry already exists.
	 */
	public static void updateStartupLastModified(Matrix matrix, String environmentName) throws MQLException {
		
		CacheManagerRepository cachedb = FactoryRepository.getInstance().getCacheManagerRepository(matrix);
		// The key is built from the environment name; a missing entry is not created.
		CacheManager azCacheManager = cachedb.getCacheManager("last-modified-startup-" + environmentName);
		
		if (cachedb.exists(azCacheManager)) {
			// Locale.US keeps day and month names in English; a new formatter per call avoids
			// sharing SimpleDateFormat, which is not thread-safe.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			azCacheManager.setValue(simpleDateFormat.format(new Date()));
	
			cachedb.update(azCacheManager);
		}
	}


	/**
	 * Delegates with a fresh a2x set; apps collected into it are not returned.
	 */
	public static UserApplications getApplications(Matrix matrix, String userUUID, Set<String> gtwEnvironments,
			Set<String> c5rProducts, Map<Product, Product> productRepository, Map<String, Set<String>> appEnvironments,
			Map<String, Boolean> appEnabled) throws Exception {
		return getApplications(matrix, userUUID, gtwEnvironments, c5rProducts, productRepository, appEnvironments, appEnabled, new HashSet<String>());
	}
	

}
