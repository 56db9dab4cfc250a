/*
 * Queries Person business objects with MQL and turns the rows into model objects: persons with
 * their computing environments, a member's tenants with state, type and role, history events, and
 * licenses grouped per environment. Each query method builds a temporary QueryBuilder and a driver
 * over the context of the Matrix held in m, runs it through execute, and reads selectables from
 * the MQLObjectV2 rows by key. getLicensesPerTenantOfMember chains getTenantsOfMember and
 * getMapEnvLicensesOfMember, joining licenses onto tenants by tenant id. A Matrix must be set, by
 * the constructor or setMatrix, before any query, because each one reads its context.
 */
package com.lanvebex.i3dx.supportservices;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.HistoryEvent;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Tenant;
import com.lanvebex.i3dx.appsmodel.model.util.HistoryEventUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.flattable.UserRoleRepositoryFlatTableImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.attribute;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.col;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.is;
import static com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory.mql;

public class MembersCoreImpl implements IMembersCore {
	private static final Logger logger = LoggerFactory.getLogger(MembersCoreImpl.class);

	/**
	 * Source of the context for every driver built here and the object getMember fetches through;
	 * setMatrix replaces it, so later calls use the new one.
	 */
	private Matrix m;

    public MembersCoreImpl(
      Matrix m
     ){
    	this.setMatrix(m);
    }

	@Override
	public void setMatrix(Matrix m) {
		this.m = m;
	}

    @Override
    public Map<Person, Set<ComputingEnvironment>> getMembersWithEnvs(String name) throws MatrixException {
        MQLDriverV2 driver = new MQLDriverV2(this.m.getContext());
        // backslashes and quotes are backslash-escaped for the "escape" where expression
        String pattern = PersonUtil.escapeLiteral(String.valueOf(name));
        QueryBuilder queryBuilder = mql().temporary().query().businessobject("Person", "*")
                .where(is("escape attribute[Email Address] ~~ '*" + pattern + "*' or name ~~ '*" + pattern + "*' "))
                .select(col().name(),
                        attribute("First Name"),
                        attribute("Last Name"),
                        attribute("Email Address"),
                        col().relationship("Has Members").from()
                ).tcl();
        try {

            List<MQLObjectV2> mqlObjectV2s = this.execute(driver, queryBuilder);
            logger.debug("MQL query, result: {}", mqlObjectV2s);

            HashMap<Person, Set<ComputingEnvironment>> result = new HashMap<>();

            mqlObjectV2s.stream().forEach(o -> {
                // A fresh set per row, so a person without Has Members relationships still maps to
                // an empty set rather than null.
                Set<ComputingEnvironment> envs = new HashSet<>();

                Person p = BusinessObjectFactory.getInstance().getPerson(o.name());

                p.setFirstName(o.attributeAsString("First Name"));
                p.setLastName(o.attributeAsString("Last Name"));
                p.setEmailAddress(o.attributeAsString("Email Address"));
                logger.debug("person: {}, {}, {}, {}", p, p.getFirstName(), p.getLastName(), p.getEmailAddress());

                // The relationship list is read only when the row carries that selectable;
                // otherwise the empty set is kept.
                if (o.hasAttribute("relationship[Has Members].from")) {
                    for (int i = 0; i < o.attribute("relationship[Has Members].from").size(); i++) {
                        envs.add(new ComputingEnvironment(o.attribute("relationship[Has Members].from").get(i)));
                    }
                }

                result.put(p, envs);
            });

            return result;
        } catch (MatrixException e) {
            logger.error(e.getMessage(), e);
            throw new MatrixException(e);
        }
	}

	@Override
	public Person getMember(String name) throws Exception {
        try {
            Person person = this.getPerson(name);
            m.fetch(person);
            logger.debug("person: {}, {}, {}, {}", person, person.getFirstName(), person.getLastName(), person.getEmailAddress());
            return person;
        } catch (Exception e) {
            logger.error(e.getMessage());
            logger.error(Arrays.asList(e.getStackTrace()).toString() );
            throw new Exception(e);
        }
	}

    @Override
    public Set<Tenant> getLicensesPerTenantOfMember(String member) throws Exception {
        try {
            Set<Tenant> listTenantsOfMember = getTenantsOfMember(member);
            if (listTenantsOfMember == null) return null;
            HashMap<String, Set<License>> envIds = getMapEnvLicensesOfMember(member, listTenantsOfMember);
            listTenantsOfMember.forEach(tenant -> {
                Set<License> licenses = envIds.get(tenant.getId());
                if (licenses != null)
                    tenant.setLicenses(licenses);
            });
            return listTenantsOfMember;

        } catch (Exception e) {
            logger.error("Error database when getting licenses per tenant of member {}: {}", member, e);
            throw new Exception(e.getMessage());
        }
    }

    @Override
    public Set<Tenant> getTenantsOfMember(String member) throws Exception {
        MQLDriverV2 driver = new MQLDriverV2(m.getContext());
        QueryBuilder queryBuilder = mql().temporary().query().businessobject("Person", member)
                .select(col().name(),
                        col().relationship("Has Members").from(),
                        col().relationship("Has Members").from().attribute("Environment Type"),
                        col().relationship("Has Members").attribute("CEnv User State"),
                        col().relationship("Has Members").attribute("CEnv User Role")
                ).tcl();
        List<MQLObjectV2> mqlObjectV2s = this.execute(driver, queryBuilder);
        logger.debug("MQL query, result: {}", mqlObjectV2s);

        Set<Tenant> ids = new HashSet<>();
        if (mqlObjectV2s != null && !mqlObjectV2s.isEmpty()) {
            if (mqlObjectV2s.size() == 1) {

                mqlObjectV2s.stream().forEach(o -> {
                    if (o.hasAttribute("relationship[Has Members].from")) {
                        logger.debug("o : {}", o);
                        for (int i = 0; i < o.attribute("relationship[Has Members].from").size(); i++) {
                            Tenant tenant = new Tenant(o.attribute("relationship[Has Members].from").get(i));
                            logger.debug("tenant : {}", tenant);
                            // State is compared ignoring case: "active" sets active to true,
                            // "pending" sets it to false. Any other value only logs a warning, and
                            // the tenant is still added with type and role.
                            String active = o.attribute("CEnv User State").get(i);
                            if (active.equalsIgnoreCase(HasMembers.State.ACTIVE.toString())) {
                                tenant.setActive(true);
                            }
                            else if (active.equalsIgnoreCase(HasMembers.State.PENDING.toString())) {
                                tenant.setActive(false);
                            }
                            else {
                                logger.warn(
                                        "Tried to set active of tenant " + tenant + " to '" + active + "' which is not a valid value");
                            }
                            tenant.setType(o.attribute("Environment Type").get(i));
                            tenant.setRole(o.attribute("CEnv User Role").get(i));
                            ids.add(tenant);
                        }
                    }
                });
            }
            else {
                throw new Exception("Multiple users found");
            }
            return ids;
        }
        else {
            return null;
        }
    }

    @Override
    public Set<HistoryEvent> getHistoryOfMember(String member) throws Exception {
        // Collects events for one member. On a MatrixException it logs and falls through to return
        // whatever was gathered, which may be an empty set, while no row gives null and several
        // rows throw.
        Set<HistoryEvent> ids = new HashSet<>();
        List<String> attributes = new ArrayList<>();
        // These keys, built from the event names, must match the keys the history selectables
        // below produce in each row, or hasAttribute finds nothing for that kind.
        attributes.add("history." + HistoryEvent.Event.modifyattribute.toString());
        attributes.add("history." + HistoryEvent.Event.changename.toString());
        attributes.add("history." + HistoryEvent.Event.connect.toString());

        MQLDriverV2 driver = new MQLDriverV2(m.getContext());
        QueryBuilder queryBuilder = mql().temporary().query().businessobject("Person", member)
                .select(col().name(), 
                	col().history().modifyattribute(),
  	                col().history().changename(),
  	                col().history().connect()    
                	).tcl();
        try {

            List<MQLObjectV2> mqlObjectV2s = this.execute(driver, queryBuilder);
            logger.debug("MQL query, result: {}", mqlObjectV2s);
            if (mqlObjectV2s != null && !mqlObjectV2s.isEmpty()) {
                if (mqlObjectV2s.size() == 1) {

                    mqlObjectV2s.stream().forEach(o -> {
                        attributes.stream().forEach(a -> {
                            if (o.hasAttribute(a)) {
                                for (int i = 0; i < o.attribute(a).size(); i++) {
                                    HistoryEvent historyEvent =
                                            HistoryEventUtil.parse(o.attribute(a).get(i));
                                    // Entries that HistoryEventUtil.parse cannot turn into an
                                    // event come back null and are skipped.
                                    if (historyEvent != null) {
                                        ids.add(historyEvent);
                                    }
                                }
                            }
                        });
                    });
                }
                else {
                    throw new Exception("Multiple users found");
                }
                return ids;
            }
            else {
                return null;
            }
        } catch (MatrixException e) {
            logger.error(e.getMessage(), e);
        }

        return ids;
    }


    @Override
    public List<MQLObjectV2> execute(MQLDriverV2 driver, QueryBuilder builder) throws MatrixException {
        return builder.execute(driver);
    }

    @Override
    public HashMap<String, Set<License>> getMapEnvLicensesOfMember(String member, Set<Tenant> environments) throws MQLException,
            MatrixException {
        UserRoleRepositoryFlatTableImpl userRoleRepositoryFlatTable = new UserRoleRepositoryFlatTableImpl(this.m);
        Set<String> memberIds = new HashSet<>();
        memberIds.add(member);

        List<UserRole> userRoles =
                userRoleRepositoryFlatTable.getUserRoles(memberIds, new HashSet<>());

        HashMap<String, Set<License>> licenses = new HashMap<>();
        License lic;
        for (UserRole userRole : userRoles) {
            int casu = 0;
            // An empty casual hour counts as 0. Otherwise the text is parsed, for example "4"
            // gives 4, and non-numeric text throws NumberFormatException.
            if (!userRole.getCasualhour().isEmpty()) {
            casu = Integer.parseInt(userRole.getCasualhour());
            }
            lic = new License(userRole.getRoleID(), userRole.getOnlineinstance(), casu,
                    true, userRole.isLicensed(),
                    userRole.isRestricted(), userRole.getGroups());
            // The set is created on the first role seen for an environment, so two roles sharing
            // an environment end up as one entry holding two licenses.
            if (licenses.get(userRole.getComputingEnvironment()) == null) {
                licenses.put(userRole.getComputingEnvironment(), new HashSet<License>());
            }
            licenses.get(userRole.getComputingEnvironment()).add(lic);
        }

        return licenses;
    }

    @Override
    public Person getPerson(String name) {
        return BusinessObjectFactory.getInstance().getPerson(name);
    }
}
