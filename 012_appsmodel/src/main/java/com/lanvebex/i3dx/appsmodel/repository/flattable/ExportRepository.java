/*
 * Keeps one bookkeeping row per tenant in a flat table and builds tabular exports of either users
 * or roles for a tenant. The Type given to the constructor fixes the flat-table business object
 * type used by fetch, create and update, and it decides whether getExport builds the user report
 * or the role report. Both reports start from the tenant's computing environment, read UserRole
 * rows for the tenant and its linked environment through the MQL driver, and read person details
 * from "Has Members" connections. Each report is returned as a list whose first element is the
 * header row. setContext, setMatrix and setMQLDriver replace the matrix and driver objects that
 * every query here uses.
 */
package com.lanvebex.i3dx.appsmodel.repository.flattable;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLSelect;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserRelationshipFromTo;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.repository.DSLSRepository;
import com.lanvebex.i3dx.appsmodel.repository.IExport;
import com.lanvebex.i3dx.appsmodel.repository.IExportRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The export repository.
 */
public class ExportRepository extends CrudRepositoryImpl implements IExportRepository {
	/** Privacy policy acceptance */
	public static final String PRIVACY_POLICY = "Privacy Policy acceptance";
	/** 2-factor authentication */
	public static final String _2_FACTOR_AUTHENTICATION = "2-Factor Authentication";
	/** Terms of use acceptance */
	public static final String TERMS_OF_USE_ACCEPTANCE = "Terms of Use acceptance";
	private static final Logger logger = LoggerFactory.getLogger(ExportRepository.class);

	/**
	 * TO and ATTRIBUTE build select expressions such as "to.attribute[First Name]", which reads
	 * the connected person object, or "attribute[CEnv User Role]", which reads the connection
	 * itself.
	 */
	private static final String TO         = "to";
	private static final String ATTRIBUTE  = "attribute";
	/**
	 * These three values are written into the "User Right" column of the user export: NOACCESS
	 * when access is denied, EXTERNAL for contractor members and MEMBER for other members.
	 */
	private static final String MEMBER  = "MEMBER";
	private static final String NOACCESS  = "NOACCESS";
	private static final String CONTRACTOR  = "EXTERNAL";

	/**
	 * Type of export.
	 */
	public enum Type {

		/** export user */
		USER {
			@Override
			public String getBOType() {
				// The Export object built for a USER repository carries this name, so the
				// flat-table statements address user-export rows.
				return "ExportUser";
			}
		},
		/** export role */
		ROLE {
			@Override
			public String getBOType() {
				// The Export object built for a ROLE repository carries this name, so the
				// flat-table statements address role-export rows.
				return "ExportRole";
			}
		};


		/**
		 * @return type flat table.
		 */
		public abstract String getBOType();
	}

	/**
	 * Used only by getUserRoles. setMQLDriver and setContext both replace it.
	 */
	private MQLDriver              mqlDriver;
	/**
	 * Set once by the constructor. It picks the business object type and, in getExport, which
	 * report is built.
	 */
	private Type                   type;


	/**
	 * Create new export repository
	 *
	 * @param ctx
	 *           Matrix context
	 * @param type
	 *           flat table type
	 */
	public ExportRepository(final Context ctx,final Type type) {
		super(ctx);
		this.type = type;
		// The driver is built from the same Context that the superclass receives, so flat-table
		// role queries run against the same database context as the other statements.
		mqlDriver = new MQLDriver(ctx);
	}
	
	
	@Override
	public IExport getExportInfos(String tenant) throws MQLException {
		// The Export object starts with only the tenant and the business object type; fetch fills
		// in the rest when a row exists.
		Export export = new Export(tenant, this.type.getBOType());
		logger.trace("before fetch type {}", export.getType());
		// When no row exists for the tenant, a row in state NEW is created and read back. The
		// second fetch loads the id and the generated columns into the returned object.
		if (!fetch(export)) {
			export.setState(IExport.State.NEW);
			create(export);
			fetch(export);
		}
		logger.trace("after fetch type {}", export.getType());

		return export;
	}

	@Override
	public boolean fetch(IExport export) throws MQLException {
		return fetch(export, null);
	}

	@Override
	public boolean fetch(IExport export, List<String> attributes) throws MQLException {
		MQLFactory factory = new MQLFactory();
		// Rows are found by their PLATFORM_ID column, compared with the export's tenant.
		MQLWhere where = factory.where().where(MatrixUtil.column("PLATFORM_ID"), "==",
				export.getTenant());

		// rowuuid, originated and modified are selected on every fetch, whatever attribute list is
		// passed.
		MQLSelect select = factory.select().add("rowuuid")
				.addColumnGeneric("originated").addColumnGeneric("modified");

		// A null list means every attribute currently on the export. An empty list adds no columns
		// beyond the three fixed ones.
		if(null == attributes) {
			attributes = new ArrayList<>(export.getAttributes().getAttributes().keySet());			
		}

		select.addAllColumns(attributes);
		MQLStatement statement = factory.flattableQuery().query(export).where(where).select(select).build();
		if (logger.isTraceEnabled()) {
			logger.trace("fetch : {} [{}]", statement.pattern().pattern(), statement.arguments());
		}
		// The streamed reader is closed by try-with-resources even when parsing fails.
		try (Reader reader = execute(statement)) {
			MQLParserBus parser = new MQLParserBus();
			parser.parse(reader);
			List<IBusinessObject> res = parser.getResult();
			// Only the first row hydrates the export. Extra rows are not merged; for example, two
			// rows for one tenant give a warning with count 2.
			if (res.size() >= 1) {
				export.hydrate(res.get(0));
				if (res.size() > 1) {
					logger.warn("Duplicate Flattable row for tenant:{}, count: {}", export.getTenant(), res.size());
				}
			}
		}
		catch (IOException | MatrixException e) {
			LoggerFactory.getLogger(ExportRepository.class).error(e.getMessage(), e);
			throw new MQLException("Problem to fetch the export row : " + e);
		}
		// Success means the export has an id after hydration; read errors are logged and thrown
		// as MQLException.
		return export.hasId();
	}

	@Override
	public boolean save(IExport export) {
		// fetch looks rows up through the PLATFORM_ID column, so a row saved without that
		// attribute could not be found again. save therefore refuses it and returns false.
		if (!export.hasAttribute("PLATFORM_ID")) {
			logger.error("Cannot save {} without {} attribute", type.getBOType(), "PLATFORM_ID");
			return false;
		} else {
			// An id comes only from hydration by fetch, so it tells an existing row (update) from
			// a new one (create).
			if (export.hasId()) {
				// update
				return update(export);
			} else {
				// create
				return create(export);
			}
		}
	}

	@Override
	public boolean create(final IExport export) {
		// Adds a flat-table row holding every attribute of the export as a column. A
		// MatrixException is logged and reported as false instead of being thrown.
		MQLStatement statement = new MQLFactory().add().flattable().flattablerow(export).columns(export.getAttributes())
				.build();
		if (logger.isTraceEnabled()) {
			logger.trace("create : {} [{}]", statement.pattern().pattern(), statement.arguments());
		}
		try {
			this.executeBool(statement);
		}
		catch (MatrixException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;

	}

	@Override
	public boolean update(final IExport export) {		
		// Modifies the row identified by the export, writing its attributes. Failures are handled
		// the same way as in create: logged, then false.
		MQLStatement statement = new MQLFactory().flattableQuery().modify().flattablerow(export).attributes(export).build();
		if (logger.isTraceEnabled()) {
			logger.trace("update : {} [{}]", statement.pattern().pattern(), statement.arguments());
		}
		try {
			this.executeBool(statement);
		}
		catch (MatrixException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	@Override
	public Reader execute(final MQLStatement statement) throws MatrixException {
		// The Reader streams the command output and must be closed by the caller. fetch,
		// processUsers and getUsersInfos each do this with try-with-resources.
		return MQLCommand.executeStreamed(matrix.getContext(), statement);
	}

	@Override
	public void executeBool(final MQLStatement statement) throws MatrixException {
		MQLCommand.executeBool(matrix.getContext(), statement);
	}

	@Override
	public Set<String> retrieveWaAndWuTenants(final String tenant) throws MQLException {
		// The result always contains the given tenant. The linked environment is added only when
		// it is non-null and non-empty, and the Set collapses a linked environment equal to the
		// tenant into one entry.
		Set<String> tenants = new HashSet<>();
		List<String> attributes = new ArrayList<>();
		attributes.add("Linked Environment");
		tenants.add(tenant);
		ComputingEnvironment ce = new ComputingEnvironment(tenant);
		if (matrix.existsAndFetch(ce, attributes)) {
			String ceLinkedEnv = ce.getLinkedEnvironment();
			logger.trace("value of ceLinkedEnv : {}", ceLinkedEnv);
			if ((null != ceLinkedEnv) && !ceLinkedEnv.isEmpty()) {
				tenants.add(ce.getLinkedEnvironment());
			}
			logger.debug("value of tenants : {}", tenants);
			return tenants;
		} else {
			logger.error("Problem to retrieve the WA tenant");
			throw new MQLException("Problem to retrieve the WA tenant");
		}
	}
	
	@Override
	public List<String[]> getExport(String tenantID,Locale locale,Map<Product, Product> newExporterAvailableProducts) throws Exception{
		// Any type other than USER gets the role report. With only two constants, that is ROLE.
		if(Type.USER.equals(type)) {
			return getUserExport(tenantID,locale,newExporterAvailableProducts);
		}else {
			return getRoleExport(tenantID,locale,newExporterAvailableProducts);
		}
	}
	

		private List<String[]> getRoleExport(String tenantID, Locale locale,Map<Product, Product> products) throws Exception {
			
			// Each row builder below fills all eight columns, indexes 0 to 7, in this order.
			final String[] headers =  new String[] {"Role name","Role trigram","Expiration date","Custom Role","Licensed","Total licenses","Number users granted ","Users granted (login:firstname:lastname:email)"};
	        
			// Row groups are appended with Stream.concat. Nothing is evaluated until the final
			// collect, so the row lambdas run only at that point.
			Stream<String[]> export = Stream.empty();
	        
			List<String> attributes = new ArrayList<>();
			attributes.add("Linked Environment");
			attributes.add("Environment Onlineinstance");

			ComputingEnvironment tenantCE = new ComputingEnvironment(tenantID);
			Set<String> onlineInstances = new HashSet<>();
			// Starts with an empty name. It is fetched and used only on the non-OnPremise path.
			ComputingEnvironment wuTenantCE = new ComputingEnvironment("");
			
			// The tenant ID "OnPremise" skips the environment lookup and becomes the only instance
			// name.
			if("OnPremise".equals(tenantCE.getName())) {
				onlineInstances.add("OnPremise");
			} else {
				// If the environment is missing or has no linked environment, the error is logged
				// and a list holding only the header row is returned.
				if(!matrix.existsAndFetch( tenantCE, attributes) || (tenantCE.getLinkedEnvironment() == null || tenantCE.getLinkedEnvironment().isEmpty())) {
					logger.error("error on platform {}",tenantCE.getName());					
					return Arrays.asList(new String[][] {headers});
				}
				wuTenantCE = new ComputingEnvironment(tenantCE.getLinkedEnvironment());
				matrix.fetch(wuTenantCE);
				// These two environment names become the RoleCEnv values that getUserRoles
				// matches.
				onlineInstances.addAll(Arrays.asList(tenantCE.getName(),wuTenantCE.getName()));
			}

			logger.debug("packaging : {}",products);

			/* Retrieve user roles */
			List<UserRole> roles = getUserRoles(onlineInstances,products);
			logger.debug("{} roles found!", roles.size());
			// Person details for the tenant and its linked environment, keyed by person name.
			// user() uses them to render the granted-user columns.
			Map<String,String[]> users = processUsers(tenantID,tenantCE.getLinkedEnvironment()); 

			
			// Short date style. A null locale falls back to English.
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,locale != null ? locale : Locale.ENGLISH);

	        // The Onlineinstance values of both environments, with duplicates removed. If both
	        // environments share one value, a single type is passed to the license lookup.
	        String[] onlineInstanceTypes = "OnPremise".equals(tenantCE.getName()) ? new String[] {"OnPremise"} : Stream.of(tenantCE.getOnlineInstance(),wuTenantCE.getOnlineInstance()).distinct().toArray(String[]::new);
	        
	        Set<DSLSLicense> licenses = new DSLSRepository().licenseSet(onlineInstanceTypes, null);

	        // License trigrams are kept so that a licensed role that already has a license row
	        // does not get a second row in the next group.
	        Set<String> licenseTrigrams = licenses.stream().map(DSLSLicense::getTrigram).collect(Collectors.toSet());
	        // Licensed role grants are grouped by role ID. The keys are compared with product
	        // names and license trigrams below.
	        Map<String, List<UserRole>> rolesGrantedUsersLicensed =  	
	        		roles.stream()
	        			.filter(UserRole::isLicensed)
	        			.collect(Collectors.groupingBy(UserRole::getRoleID, Collectors.mapping(Function.identity(), Collectors.toList())));

	        
	        if(licenses != null && !licenses.isEmpty()) {
	         	// A license becomes a row only if a Product built from its trigram is found among
	         	// the product keys. Its title, name, expiry and total come from the product and
	         	// the license.
	         	export = Stream.concat(export, licenses.stream().filter(license -> products.containsKey(new Product(license.getTrigram()))).map(license -> {
		            	String[] infos = new String[headers.length];

		            	Product product = products.get(new Product(license.getTrigram()));
		            	
		            	infos[0] = product.getTitle();
		            	infos[1] = product.getName();
		            	infos[2] = df.format(license.getExpire());

		            	infos[3] = "false";
		            	
		            	infos[4] = "true";
		            	infos[5] = String.valueOf(license.getTotal());
		            	if(rolesGrantedUsersLicensed.containsKey(product.getName())){
		            		// A stream can be consumed only once, so the Supplier gives a fresh
		            		// stream for the count and another for the joined list. Users missing
		            		// from the map render as "" and are dropped from both. For example,
		            		// three grants with one unknown user give "2" and two entries joined
		            		// by "|".
		            		Supplier<Stream<UserRole>> userRolesList = () -> rolesGrantedUsersLicensed.get(product.getName()).stream();
		            		infos[6] = String.valueOf(userRolesList.get().map(userRole -> user(users, userRole.getUserID())).filter(s -> !s.isEmpty()).count());
		            		infos[7] = userRolesList.get().map(userRole -> user(users, userRole.getUserID())).filter(s -> !s.isEmpty()).collect(Collectors.joining("|"));
		            	}else{
		            		//no user for licensed role
		            		infos[6] = "0";
		            		infos[7] = "";
		            	}
		                return infos;
		            }));
	        }

	        if(rolesGrantedUsersLicensed != null && !rolesGrantedUsersLicensed.isEmpty()){
        		// Licensed role groups with no license row are emitted only when a product exists
        		// for the role ID. Their expiry is blank and their total is "0".
        		export = Stream.concat(export, rolesGrantedUsersLicensed.entrySet().stream().filter(entry -> !licenseTrigrams.contains(entry.getKey())).filter(entry -> products.containsKey(new Product(entry.getKey()))).map(entry -> {
	        		String[] infos = new String[headers.length];
	        		logger.debug("EXPORT : {}",entry.getKey());
	        		
	            	Product product = products.get(new Product(entry.getKey()));
	            	
	            	logger.debug("EXPORT : {}",product);
	                infos[0] = product.getTitle();
	                infos[1] = product.getName();
	                infos[2] = "";
	                
	            	// A role counts as custom when its product name starts with "MAP-" or "RAP-".
	            	// The Licensed column is the opposite of that test.
	            	infos[3] = String.valueOf(product.getName().startsWith("MAP-") || product.getName().startsWith("RAP-"));
	            	
	                infos[4] = String.valueOf(!(product.getName().startsWith("MAP-") || product.getName().startsWith("RAP-")));
	                
	                infos[5] = "0";
	                Supplier<Stream<UserRole>> userRolesList = () -> rolesGrantedUsersLicensed.get(product.getName()).stream();
	            	infos[6] = String.valueOf(userRolesList.get().map(userRole -> user(users, userRole.getUserID())).filter(s -> !s.isEmpty()).count());
	            	infos[7] = userRolesList.get().map(userRole -> user(users, userRole.getUserID())).filter(s -> !s.isEmpty()).collect(Collectors.joining("|"));
	                return infos;
	            }));
        	}
        	
	        // Unlicensed grants are grouped by role ID in the same way as the licensed ones.
	        Map<String, List<UserRole>> rolesGrantedUsersUnlicensed =  	
	        		roles.stream()
	        			.filter(role -> !role.isLicensed())
	        			.collect(Collectors.groupingBy(UserRole::getRoleID, Collectors.mapping(Function.identity(), Collectors.toList())));


	        if(rolesGrantedUsersUnlicensed != null && !rolesGrantedUsersUnlicensed.isEmpty()){
        		// For unlicensed groups, Licensed is always "false" and Custom still follows the
        		// MAP-/RAP- prefix test.
        		export = Stream.concat(export, rolesGrantedUsersUnlicensed.entrySet().stream().filter(entry -> products.containsKey(new Product(entry.getKey()))).map(entry -> {
	        		String[] infos = new String[headers.length];
	        		
	            	Product product = products.get(new Product(entry.getKey()));
	            	
	                infos[0] = product.getTitle();
	                infos[1] = product.getName();
	                infos[2] = "";
	                
	            	infos[3] = String.valueOf(product.getName().startsWith("MAP-") || product.getName().startsWith("RAP-"));
	            	
	                infos[4] = "false";
	                infos[5] = "0";
	                Supplier<Stream<UserRole>> userRolesList = () -> rolesGrantedUsersUnlicensed.get(product.getName()).stream();
	            	infos[6] = String.valueOf(userRolesList.get().map(userRole -> user(users, userRole.getUserID())).filter(s -> !s.isEmpty()).count());
	            	infos[7] = userRolesList.get().map(userRole -> user(users, userRole.getUserID())).filter(s -> !s.isEmpty()).collect(Collectors.joining("|"));
	                return infos;
	            }));
        	}

	        //add C-APP without any user
            export = Stream.concat(
            		export, 
            		products.entrySet().stream().filter(entry -> entry.getKey().getName().startsWith("MAP-") || entry.getKey().getName().startsWith("RAP-")).filter(entry -> !(rolesGrantedUsersUnlicensed.containsKey(entry.getKey().getName()) || rolesGrantedUsersLicensed.containsKey(entry.getKey().getName()))).map(entry -> {
                	// Products with a MAP- or RAP- name that have no licensed or unlicensed grants
                	// still get a row. Unlike the other groups, their user-count column is ""
                	// instead of "0".
                	String[] infos = new String[headers.length];
                	
                	// This group takes the product from the map value, while the other groups look
                	// it up by a key built from the role ID.
                	Product product = entry.getValue();
                	
                	infos[0] = product.getTitle();
                    infos[1] = product.getName();
                    infos[2] = "";
                	
                    infos[3] = "true";
                	
                    infos[4] = "false";
                 
                    infos[5] = "0";
                    infos[6] = "";
                    infos[7] = "";
                    return infos;
                })
            		
            );
	        
	        
	        // Only the data rows are sorted, by title in column 0 using String.compareTo, so the
	        // ordering is case-sensitive. The header is added outside the sort and stays first.
	        return Stream.concat(Stream.of(new String[][] {headers}),export.sorted((o1, o2) -> o1[0].compareTo(o2[0]))).collect(Collectors.toList());
		}
		
		/**
		 * The map is keyed by person name (processUsers index 0), and callers pass UserRole user
		 * IDs. A found entry renders as indexes 4, 1, 2 and 3: login, first name, last name and
		 * email.
		 */
		private String user(Map<String, String[]> users, String login) {
			String[] user = users.get(login);
			if(user == null) {
				return "";
			}
			else {
				return user[4] + ":" + user[1] + ":" + user[2] + ":" + user[3];
			}
		}

		private Map<String, String[]> processUsers(String ceTenant, String wuTenant) throws MQLException,IOException,MatrixException {
			
			Map<String, String[]> users = new HashMap<>();
			
			MQLFactory mqlf = new MQLFactory();
			// Both environment names are placed inside const'...' literals by String.format, so
			// connections from either environment match.
			MQLWhere where = mqlf.where().where(
					String.format("from == const'%s' || from == const'%s'", ceTenant, wuTenant));
			MQLStatement statement = mqlf.queryConnection("Has Members").where(where).select(
					mqlf.select().add(TO)
					.add(String.format("%s.%s[%s]", TO, ATTRIBUTE, "First Name"))
					.add(String.format("%s.%s[%s]", TO, ATTRIBUTE, "Last Name"))
					.add(String.format("%s.%s[%s]", TO, ATTRIBUTE, "Email Address"))
					.add(String.format("%s.%s[%s]", TO, ATTRIBUTE, "PersonUniqueID"))
					).build();
	
			try(Reader reader = execute(statement)) {
				MQLParserRelationshipFromTo parser = new MQLParserRelationshipFromTo();
				parser.parse(reader);
	
				for (IRelationship relationship : parser.getResult()) {
					// Array layout: 0 person name, 1 first name, 2 last name, 3 email, 4 login.
					String[] user = new String[5];
					Person person = BusinessObjectFactory.getInstance().getPerson(relationship.getTo());
					person.hydrate(relationship.getToBusinessobject());
					
					user[0] = person.getName();
					user[1] = person.getFirstName();
					user[2] = person.getLastName();
					user[3] = person.getEmailAddress();
					user[4] = person.getLogin(matrix);
					
					// A person who is a member of both environments appears twice in the result.
					// Only the first entry is kept.
					if(!users.containsKey(user[0])) {
						users.put(user[0], user);
					}
				}
			}
			
			return users;
		}


		private List<String[]> getUserExport(String tenantID, Locale locale,Map<Product, Product> products) throws Exception {
			
			// Fifteen fixed columns. Optional acceptance columns are appended after them below.
			String[] headers = new String[] { "Login", "First Name", "Last Name", "User Right", "Casual Hours", "Email Address", "Country", "City", "Roles Assigned", "Status", "Additional Apps Assigned", "User Location", "Native Apps Environment Configuration File", _2_FACTOR_AUTHENTICATION, "Last connection"};
			String[] termsOfUseAcceptanceHeader = new String[] {TERMS_OF_USE_ACCEPTANCE };
			String[] privacyPolicyHeader = new String[] {PRIVACY_POLICY };
			
			/* Retrieve user roles */
			HashMap<String, List<UserRole>> userRoles = new HashMap<>();
			HashMap<String, List<UserRole>> customAppRoles = new HashMap<>();
			/* WU and WA tenant */
			ComputingEnvironment ce = new ComputingEnvironment(tenantID);
			Set<String> tenants = new HashSet<>();
			tenants.add(tenantID);
			
			try {
				// Fetch errors are logged and rethrown as a new MQLException carrying the
				// original's text.
				matrix.fetch(ce);
				if ((null != ce.getLinkedEnvironment()) && !ce.getLinkedEnvironment().isEmpty()) {
					tenants.add(ce.getLinkedEnvironment());
				}
			} catch (MQLException e) {
				logger.error("Problem to retrieve the WU and WA tenants : {}", e);
				throw new MQLException("Problem to retrieve the WU and WA tenants : " + e);
			}

			try {
				// Any failure while reading roles is rethrown as a plain Exception carrying the
				// original's text.
				getUserRoles(tenants,products).forEach(role -> {
					/* Store user roles */
					switch (role.getRoleType()) {
					case ROLE_WA:
					case ROLE_WU:
					case CUSTOMROLE:
						if (!userRoles.containsKey(role.getUserID())) {
							userRoles.put(role.getUserID(), new ArrayList<>());
						}
						userRoles.get(role.getUserID()).add(role);
						break;
					case CUSTOMAPP:
						if (!customAppRoles.containsKey(role.getUserID())) {
							customAppRoles.put(role.getUserID(), new ArrayList<>());
						}
						customAppRoles.get(role.getUserID()).add(role);
						break;
					}
				});

			} catch (Exception e) {
				logger.error("Problem during the retrieve of product/user role : {}", e);
				throw new Exception("Problem during the retrieve of product/user role : " + e);
			}
			
			// -1 marks an optional column as absent. getUsersInfos writes to these indexes only
			// when they are greater than 0.
			int termsOfUseAcceptanceIndex = -1;
			int privacyPolicyIndex = -1;			
			
			// When the environment has TOS data, the Terms of Use column is appended at index 15.
			// The privacy column then goes at the next free index: 16 if both are present, 15 if
			// only privacy is.
			if (!ce.getTOS().isEmpty()) {
				termsOfUseAcceptanceIndex = headers.length;
				headers = Stream.concat(Stream.of(headers), Stream.of(termsOfUseAcceptanceHeader)).toArray(String[]::new);
			}
			
			if (!ce.getDP().isEmpty()) {
				privacyPolicyIndex = headers.length;
				headers = Stream.concat(Stream.of(headers), Stream.of(privacyPolicyHeader)).toArray(String[]::new);
			}
			
			List<String[]> rows = new ArrayList<>();
			rows.add(headers);
			// Rows are appended to the list in place, after the header. The environment's geo
			// value is the fallback for the User Location column.
			getUsersInfos(tenantID, headers, rows, userRoles, customAppRoles, locale, termsOfUseAcceptanceIndex, privacyPolicyIndex, ce.getGeo());

			return rows;
		}

		
	private void getUsersInfos( String tenantID, String[] headers, List<String[]> rows,
			Map<String, List<UserRole>> userRoles, Map<String, List<UserRole>> customAppRoles, Locale locale, int termsOfUseAcceptanceIndex, int privacyPolicyIndex, String defaultLocation) {
		MQLFactory mqlf = new MQLFactory();
		// Only connections from the given tenant are read, not from the linked environment. Each
		// connection yields one row, with no de-duplication.
		MQLWhere where = mqlf.where().where(String.format("from == const'%s'", tenantID));
		MQLStatement statement = mqlf
				.queryConnection("Has Members").where(where).select(mqlf.select().add(TO)
						.add(String.format("%s.%s[%s]", TO, ATTRIBUTE, "First Name"))
						.add(String.format("%s.%s[%s]", TO, ATTRIBUTE, "Last Name"))
						.add(String.format("%s[%s]", ATTRIBUTE, "CEnv User Role"))
						.add(String.format("%s[%s]", ATTRIBUTE, "CEnv User Visibility"))
						.add(String.format("%s[%s]", ATTRIBUTE, "User Casual"))
						.add(String.format("%s.%s[%s]", TO, ATTRIBUTE, "Email Address"))
						.add(String.format("%s.%s[%s]", TO, ATTRIBUTE, "Country"))
						.add(String.format("%s.%s[%s]", TO, ATTRIBUTE, "City"))
						.add(String.format("%s.%s[%s]", TO, ATTRIBUTE, "PersonUniqueID"))
						.add(String.format("%s[%s]", ATTRIBUTE, "CEnv User State"))
						.add(String.format("%s[%s]", ATTRIBUTE, "User Location"))
						.add(String.format("%s[%s]", ATTRIBUTE, "User CatEnv"))
						.add(String.format("%s[%s]", ATTRIBUTE, "CEnv TOS Acceptance"))
						.add(String.format("%s[%s]", ATTRIBUTE, "CEnv DP Acceptance"))
						
						).build();

		try (Reader reader = execute(statement)) {
			MQLParserRelationshipFromTo parser = new MQLParserRelationshipFromTo();
			parser.parse(reader);
	
			parser.getResult().forEach(relationship -> {
				// The row length follows the headers, so the optional acceptance indexes passed in
				// fit inside it.
				String[] infos = new String[headers.length];
				Person person = BusinessObjectFactory.getInstance().getPerson(relationship.getTo());
				person.hydrate(relationship.getToBusinessobject());
				final HasMembers hm = new HasMembers(relationship);

				infos[0] = person.getLogin(matrix);
				infos[1] = person.getFirstName();
				infos[2] = person.getLastName();
				logger.trace("value of hm isMember : {}", hm.isMember());
				logger.trace("value of hm getVisibility : {}", hm.getVisibility());
				// Order of precedence: denied gives NOACCESS; otherwise a member is EXTERNAL if a
				// contractor, else MEMBER; a non-member gets the text of its role.
				if(hm.isDenied()){
					infos[3] = NOACCESS;
				}else{
					if(hm.isMember()){
						logger.trace("value of hm isContractor : {}", hm.isContractor());
						if(hm.isContractor()){
							infos[3] = CONTRACTOR;
						}else{
							infos[3] = MEMBER;
						}
					}else{
						logger.trace("value of hm getRole : {}", hm.getRole());
						infos[3] = hm.getRole().toString();
					}
				}

				logger.trace("value of hm getCasual : {}", hm.getCasual());
				// Zero casual hours is shown as an empty cell.
				infos[4] = hm.getCasual() == 0 ? "" : String.valueOf(hm.getCasual());
				infos[5] = person.getEmailAddress();
				// As in the role export, no locale falls back to English.
				infos[6] = person.getCountryFullName((locale != null ? locale : Locale.ENGLISH).toString());
				infos[7] = person.getCity();
				// Role lookups use the person name as the key, and several role IDs are joined
				// with ",".
				if (userRoles.containsKey(person.getName())) {
					infos[8] = userRoles.get(person.getName()).stream().map(UserRole::getRoleID)
							.collect(Collectors.joining(","));
				} else {
					infos[8] = "";
				}

				infos[9] = hm.getUserState().toString();

				if (customAppRoles.containsKey(person.getName())) {
					infos[10] = customAppRoles.get(person.getName()).stream().map(UserRole::getRoleID)
							.collect(Collectors.joining(","));
				} else {
					infos[10] = "";
				}

		        // A null or empty connection location falls back to the environment's geo value.
		        infos[11] = hm.getLocation() != null && !hm.getLocation().isEmpty() ? hm.getLocation() : defaultLocation;

				infos[12] = hm.getCatEnv();
				
				if (termsOfUseAcceptanceIndex > 0) {
					infos[termsOfUseAcceptanceIndex] = String.valueOf(hm.isTOSAccepted());
				}
				
				if (privacyPolicyIndex > 0) {
					infos[privacyPolicyIndex] = String.valueOf(hm.isDPAccepted());
				}
				
				
				rows.add(infos);
			});
		} catch (MQLException | IOException |MatrixException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	@Override
	public void setMQLDriver(MQLDriver driver) {
		this.mqlDriver = driver;
	}
	
	@Override
	public void setMatrix(Matrix m) {
		this.matrix = m;
	}

	@Override
	public List<UserRole> getUserRoles(Set<String> tenants, Map<Product, Product> packagings) throws Exception {
		List<UserRole> roles = new ArrayList<>();

		// Reads the master UserRole flat-table rows whose RoleCEnv is in the tenant list; the
		// tenants are joined by Util.dump with ",". The selected columns are rowuuid, UserID,
		// RoleID, RoleType and RoleLicensed.
		QueryBuilder qb = MQLQueryFactory.mql().query().flattablerow("UserRole").master()
				.where(MQLQueryFactory.is(MQLQueryFactory.col().column("RoleCEnv")).matchlist(Util.dump(tenants), ","))
				.select("rowuuid", MQLQueryFactory.col().column("UserID").toString(), MQLQueryFactory.col().column("RoleID").toString(), MQLQueryFactory.col().column("RoleType").toString(), MQLQueryFactory.col().column("RoleLicensed").toString()).tcl();

		if (logger.isDebugEnabled()) {
			logger.debug("Value of query : {}", qb.toString());
		}
		// Each result row is wrapped in a UserRoleImpl, in the order the driver returns them.
		mqlDriver.executeFlat(qb).forEach(bo -> roles.add(new UserRoleImpl(bo)));
		return roles;
	}
	
	/**
	 * Set the context for Export repository
	 *
	 * @param ctx
	 *           matrix.db.Context
	 */
	@Override
	public void setContext(Context ctx) {
		// Both the matrix object and the driver are rebuilt from the new context, so later queries
		// all use it.
		this.matrix = new Matrix(ctx);
		this.mqlDriver = new MQLDriver(ctx);
	}
}
