/*
 * Provides static helpers for the organization hierarchy of companies, business units and
 * departments. They create each kind under a parent found by name, look organizations up, check
 * names, page through them, read and change the parent link, list allowed new parents, and add,
 * remove or list members. Each kind hangs from its parent by its own relationship: subsidiary for
 * companies, division for business units, and company department for departments. Most methods
 * first read the object's type and then pick that relationship. Creation methods find the parent
 * through searchOrganization, which builds a typed instance with newOrganizationInstance;
 * getOrganizationPage and buildPotentialParentList run inside their own transaction on the
 * context, committing it on success and aborting it on a MatrixException.
 */
package com.lanvebex.i3dx.pno.businessservices;

import com.calnera.apps.common.BusinessUnit;
import com.calnera.apps.common.Company;
import com.calnera.apps.common.Department;
import com.calnera.apps.common.Organization;
import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplm.posbusinessmodel.People;
import com.calnera.vplm.posbusinessmodel.PeopleConstants;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipType;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Holds only static members; the member methods rely on addChildObjects, removeChildObjects and
 * getChildObjects inherited from People.
 */
public abstract class OrganizationServices extends People {


    private static final long serialVersionUID = 170156712757689204L;



    /**
     * Used only by isOrganizationNameAlreadyUsed, to warn when a name is taken.
     */
    private static final Logger LOGGER = Logger.getLogger(OrganizationServices.class.getName());
    // Attribute
    public static final String SELECT_TITLE = "attribute[" + ATTRIBUTE_TITLE + "].value";
    // Employee
    public static final String SELECT_EMPLOYMENT_TYPE_ORGANIZATION = "from["
            + DomainConstants.RELATIONSHIP_EMPLOYEE + "].attribute[Employment Type].value";
    /**
     * The employee selectables follow the organization's outgoing employee relationship to the
     * object at its far end and read its name or physical id.
     */
    public static final String SELECT_EMPLOYEE_NAME = "from[" + DomainConstants.RELATIONSHIP_EMPLOYEE + "].to.name";
    public static final String SELECT_EMPLOYEE_NAME_PID = "from[" + DomainConstants.RELATIONSHIP_EMPLOYEE + "].to.physicalid";

    // Parent
    public static final String SELECT_PARENT_COMPANY = "to[" + Organization.RELATIONSHIP_SUBSIDIARY + "].from.name";
    /**
     * Parent selectables use the form to[relationship].from.x, walking an incoming hierarchy
     * relationship back to the object on its from side, which is the parent.
     */
    public static final String SELECT_PARENT_BUSINESSUNIT = "to[" + Organization.RELATIONSHIP_DIVISION + "].from.name";
    public static final String SELECT_PARENT_DEPARTMENT = "to[" + Organization.RELATIONSHIP_COMPANY_DEPARTMENT + "].from.name";

    /**
     * Same three relationships as the name selectables above, but reading the parent's physical
     * id.
     */
    public static final String SELECT_PARENT_COMPANY_PID = "to[" + Organization.RELATIONSHIP_SUBSIDIARY + "].from.physicalid";
    public static final String SELECT_PARENT_BUSINESSUNIT_PID = "to[" + Organization.RELATIONSHIP_DIVISION + "].from.physicalid";
    public static final String SELECT_PARENT_DEPARTMENT_PID = "to[" + Organization.RELATIONSHIP_COMPANY_DEPARTMENT + "].from.physicalid";

    /**
     * Reads the parent's type, which tells which of the three organization kinds the parent is.
     */
    public static final String SELECT_PARENT_COMPANY_TYPE = "to[" + Organization.RELATIONSHIP_SUBSIDIARY + "].from.type";
    public static final String SELECT_PARENT_BUSINESSUNIT_TYPE = "to[" + Organization.RELATIONSHIP_DIVISION + "].from.type";
    public static final String SELECT_PARENT_DEPARTMENT_TYPE = "to[" + Organization.RELATIONSHIP_COMPANY_DEPARTMENT + "].from.type";

    /**
     * Appending SELECT_TITLE gives, for example, to[subsidiary].from.attribute[title].value, with
     * the schema names filled in from the constants.
     */
    public static final String SELECT_PARENT_COMPANY_TITLE = "to[" + Organization.RELATIONSHIP_SUBSIDIARY + "].from." + SELECT_TITLE;
    public static final String SELECT_PARENT_BUSINESSUNIT_TITLE = "to[" + Organization.RELATIONSHIP_DIVISION + "].from." + SELECT_TITLE;
    public static final String SELECT_PARENT_DEPARTMENT_TITLE = "to[" + Organization.RELATIONSHIP_COMPANY_DEPARTMENT + "].from." + SELECT_TITLE;


    // Children
    public static final String SELECT_CHILDREN_COMPANY = PeopleConstants.SELECT_SUBSIDIARY_NAME;
    /**
     * Children selectables mirror the parent ones with from[relationship].to.x, reading objects on
     * the to side of outgoing hierarchy relationships.
     */
    public static final String SELECT_CHILDREN_BUSINESSUNIT = PeopleConstants.SELECT_DIVISION_NAME;
    public static final String SELECT_CHILDREN_DEPARTMENT = PeopleConstants.SELECT_COMPANY_DEPARTMENT_NAME;
    /**
     * Physical ids of the child objects for each of the three relationships.
     */
    public static final String SELECT_CHILDREN_COMPANY_PID = "from[" + Organization.RELATIONSHIP_SUBSIDIARY + "].to.physicalid";
    public static final String SELECT_CHILDREN_BUSINESSUNIT_PID = "from[" + Organization.RELATIONSHIP_DIVISION + "].to.physicalid";
    public static final String SELECT_CHILDREN_DEPARTMENT_PID = "from[" + Organization.RELATIONSHIP_COMPANY_DEPARTMENT + "].to.physicalid";

    /**
     * Types of the child objects, one selectable per relationship.
     */
    public static final String SELECT_CHILDREN_COMPANY_TYPE = "from[" + Organization.RELATIONSHIP_SUBSIDIARY + "].to.type";
    public static final String SELECT_CHILDREN_BUSINESSUNIT_TYPE = "from[" + Organization.RELATIONSHIP_DIVISION + "].to.type";
    public static final String SELECT_CHILDREN_DEPARTMENT_TYPE = "from[" + Organization.RELATIONSHIP_COMPANY_DEPARTMENT + "].to.type";

    /**
     * Titles of the child objects, built on SELECT_TITLE in the same way as the parent titles.
     */
    public static final String SELECT_CHILDREN_COMPANY_TITLE = "from[" + Organization.RELATIONSHIP_SUBSIDIARY + "].to." + SELECT_TITLE;
    public static final String SELECT_CHILDREN_BUSINESSUNIT_TITLE = "from[" + Organization.RELATIONSHIP_DIVISION + "].to." + SELECT_TITLE;
    public static final String SELECT_CHILDREN_DEPARTMENT_TITLE = "from[" + Organization.RELATIONSHIP_COMPANY_DEPARTMENT + "].to." + SELECT_TITLE;

    /**
     * Creates the company in the vault named by the schema property, sets its data, and attaches
     * it as a subsidiary of the named parent when parentName is non-empty; returns the new
     * company.
     */
    public static Company createCompany(Context context, String name, String description, String parentName, String parentType, Map attributeValues) throws Exception {
        Company company = new Company();
        company.create(
                context,
                name,
                DomainConstants.POLICY_ORGANIZATION,
                PropertyUtil.getSchemaProperty("vault_eServiceProduction")
        );
        // The new object is promoted once, then the set calls run between open and close, with
        // update just before close.
        company.promote(context);
        company.open(context);
        if (description != null) {
            company.setDescription(context, description);
        }
        // attributeValues is passed through as given; the method does not filter or check its
        // keys.
        company.setAttributeValues(context, attributeValues);
        
        // Companies get their secondary vaults set to the same fixed value that
        // updateOrganizationParent writes when a company is moved under a new parent.
        company.setSecondaryVaults(context, "vplm");

        Organization parent = null;

        // An empty parentName skips the lookup, so the company is created without a parent and
        // parentType is never checked; otherwise parentType must be one of the three accepted
        // types or searchOrganization throws.
        if (!"".equals(parentName)) {
            parent = searchOrganization(context, parentName, parentType);
        }

        // A found parent gets the new company linked as a subsidiary, passing the company's id
        // read back with getInfo; when no parent matches, the company stays unattached and no
        // error is raised.
        if ((parent != null)) {
            ((Company) parent).addSubsidiaries(context, new String[]{company.getInfo(context, DomainConstants.SELECT_ID)});
        }
        company.update(context);
        company.close(context);

        return company;
    }

    /**
     * Unlike createCompany, a parent is required: if none matches parentName and parentType, no
     * department is created and an exception is thrown.
     */
    public static Department createDepartment(Context context, String name, String description, String parentName, String parentType, Map attributeValues) throws Exception {
        Organization parent = searchOrganization(context, parentName, parentType);

        if (parent != null) {
            // The parent is opened only long enough to read its vault, so the department is stored
            // in the same vault as its parent.
            parent.open(context);
            String vaultIds = "";
            String vaultValue = parent.getVault();
            parent.close(context);

            // A parent with an empty vault falls back to the vault named by the schema property,
            // the same one createCompany uses.
            if ("".equals(vaultValue)) {
                vaultValue = PropertyUtil.getSchemaProperty("vault_eServiceProduction");
            }

            Department department = new Department();
            // Creates the department and connects it to the parent with the company department
            // relationship in a single call.
            department.createAndConnect(context,
                    DomainConstants.TYPE_DEPARTMENT,
                    name,
                    "",
                    DomainConstants.POLICY_ORGANIZATION,
                    vaultValue,
                    DomainConstants.RELATIONSHIP_COMPANY_DEPARTMENT,
                    parent,
                    true);

            // Same promote, open, set, update and close order as createCompany.
            department.promote(context);
            department.open(context);
            if (description != null) {
                department.setDescription(context, description);
            }
            department.setAttributeValues(context, attributeValues);
            department.update(context);
            department.close(context);

            return department;
        }

        throw new Exception("Parent organization not found.");
    }

    /**
     * Mirrors createDepartment, but links the new business unit with the division relationship and
     * wraps any MatrixException in a plain Exception after printing its stack trace.
     */
    public static BusinessUnit createBusinessUnit(Context context, String name, String description, String parentName, String parentType, Map attributeValues) throws Exception {
        Organization parent = searchOrganization(context, parentName, parentType);

        if (parent != null) {
        	try{
        		parent.open(context);
        		String vaultIds = "";
        		// The parent's vault is reused for the new business unit; an empty value falls
        		// back to the schema property vault below.
        		String vaultValue = parent.getVault();
        		parent.close(context);
        		
        		if ("".equals(vaultValue)) {
        			vaultValue = PropertyUtil.getSchemaProperty("vault_eServiceProduction");
        		}
        		
        		BusinessUnit bu = new BusinessUnit();
        		// Creates the business unit and connects it to the parent by the division
        		// relationship in one call.
        		bu.createAndConnect(context,
        				DomainConstants.TYPE_BUSINESS_UNIT,
        				name,
        				"",
        				DomainConstants.POLICY_ORGANIZATION,
        				vaultValue,
        				DomainConstants.RELATIONSHIP_DIVISION,
        				parent,
        				true);
        		
        		bu.promote(context);
        		bu.open(context);
        		if (description != null) {
        			bu.setDescription(context, description);
        		}
        		bu.setAttributeValues(context, attributeValues);
        		bu.update(context);
        		bu.close(context);
        		
        		return bu;
        	}catch(MatrixException ex){
        		ex.printStackTrace();
                throw new Exception(ex);
        	}
        }

        // Reached only when no parent matched.
        throw new Exception("Parent organization not found.");
    }

    /**
     * Returns a typed instance for the first object of the given type whose name matches, or null
     * when nothing matches; a type outside business unit, company and department throws before any
     * query.
     */
    public static Organization searchOrganization(Context context, String name, String type) throws Exception {
        Organization org_result = null;
        if ((type.equals(ServiceConstants.TYPE_BUSINESS_UNIT))
                || (type.equals(ServiceConstants.TYPE_COMPANY))
                || (type.equals(ServiceConstants.TYPE_DEPARTMENT))) {
            try {

                StringList selects = new StringList(1);
                selects.addElement(DomainConstants.SELECT_ID);

                // The name goes in as the name pattern with wildcards for the other fields and an
                // empty where clause; only ids are selected.
                MapList orgs_result = DomainObject.findObjects(context, type, name, "*", "*", "*", "", true, selects);

                // If several objects match, only the first one in the result is used.
                if (0 < orgs_result.size()) {
                    org_result = newOrganizationInstance(context, type, (String) ((Map) orgs_result.get(0)).get(DomainConstants.SELECT_ID));
                }

                return org_result;
            } catch (Exception ex) {
                // Any failure, including one from the query, is rethrown wrapped in a new
                // Exception.
                throw new Exception(ex);
            }
        } else {
            throw new Exception("Type not valid. " + type + " given.");
        }
    }

    /**
     * Same lookup as the typed overload, but searches all three organization types at once and
     * also selects the type of each hit.
     */
    public static Organization searchOrganization(Context context, String name) throws Exception {
        Organization org_result = null;
        String TYPES_ORGANIZATION = DomainConstants.TYPE_COMPANY + "," + DomainConstants.TYPE_BUSINESS_UNIT + "," + DomainConstants.TYPE_DEPARTMENT;

        try {
            StringList selects = new StringList(1);
            selects.addElement(DomainConstants.SELECT_ID);
            selects.addElement(DomainConstants.SELECT_TYPE);

            // The comma-separated type list lets one query cover companies, business units and
            // departments.
            MapList orgs_result = DomainObject.findObjects(context, TYPES_ORGANIZATION, name, "*", "*", "*", "", true, selects);

            if (0 < orgs_result.size()) {
                // The type of the found object selects which instance is built.
                org_result = newOrganizationInstance(context, (String) ((Map) orgs_result.get(0)).get(DomainConstants.SELECT_TYPE), (String) ((Map) orgs_result.get(0)).get(DomainConstants.SELECT_ID));
            }

            return org_result;
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    /**
     * Determines whether the name is already used by a company, business unit or department.
     *
     * @param context
     * @param orgName
     * @return true if the organization name is already used
     * @throws FrameworkException
     */
    public static boolean isOrganizationNameAlreadyUsed(Context context, String orgName) throws FrameworkException {
        String TYPES_ORGANIZATION = DomainConstants.TYPE_COMPANY + "," + DomainConstants.TYPE_BUSINESS_UNIT + "," + DomainConstants.TYPE_DEPARTMENT;

        // Only the number of hits matters, so no selectables are requested; any match among the
        // three types counts as a clash, whatever its kind.
        if (0 < DomainObject.findObjects(context, TYPES_ORGANIZATION, orgName, "*", "*", "*", "", false, new StringList()).size()) {
            LOGGER.log(Level.WARNING, orgName + " : name already used by another organization");//$NON-NLS-1$
            return true;
        } else {
            return false;
        }

    }

    /**
     * Checks the name against a fixed set of characters; for example "R&D;Lab" returns true
     * because of the semicolon, while "R&D Lab" returns false.
     */
    public static boolean organizationNameHasBadChars(String orgName) {
        /* name must not contain \$?*"',;<CR><LF> */
        Pattern pb_chars = Pattern.compile("[\\\\*$?\"',;\\n\\r]");
        Matcher m_chars = pb_chars.matcher(orgName);

        if (m_chars.find()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Return a determined page of organizations
     *
     * @param context
     * @param TYPE_ENTITY
     * @param selectName
     * @param whereExpression
     * @param pageNumber
     * @return
     */
    public static BusinessObjectWithSelectList getOrganizationPage(Context context, String TYPE_ENTITY, StringList selectName, String whereExpression,
                                                                   int pageNumber) {

        // Stays null when pageNumber is zero or less, or when the query fails before any page is
        // drained.
        BusinessObjectWithSelectList curPageOrgs = null;
        Query orgQuery = new Query();
        try {
            // Starts a transaction on the context; it is committed after the iterator is closed,
            // or aborted in the catch below.
            context.start(false);
            orgQuery.setVaultPattern("*");
            orgQuery.setWhereExpression(whereExpression);
            // TYPE_ENTITY is used as the name pattern, while the type is fixed to the organization
            // type, and the vault pattern is a wildcard.
            orgQuery.setBusinessObjectName(TYPE_ENTITY);
            orgQuery.setBusinessObjectType(DomainConstants.TYPE_ORGANIZATION);

            // The iterator returns pages of 50 objects ordered by the name selectable.
            QueryIterator orgIterator = orgQuery.getIterator(context, selectName, (short) 50, new StringList("name"));

            try {
                // Each pass drains one page and advances, so only the last drained page is kept;
                // for pageNumber 3, pages one and two are read and dropped, and the third is
                // returned.
                for (int i = 0; i < pageNumber; i++) {
                    curPageOrgs = orgIterator.drainPage();
                    orgIterator.nextPage();
                }
            } finally {
                // The iterator is closed even if draining fails, before the commit.
                orgIterator.close();
            }
            context.commit();
        } catch (MatrixException me) {
            me.printStackTrace();
            try {
                // Aborts only if the transaction is still open; errors from the abort are printed,
                // not thrown, and the method returns whatever it drained before the failure.
                if (context.isTransactionActive()) {
                    context.abort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return curPageOrgs;

    }

    /**
     * Get the parent organization of the given org
     *
     * @param context
     * @param org
     * @return the parent organization, or null if there is none
     * @throws Exception
     */
    public static Organization getOrganizationParent(Context context, Organization org) throws Exception {

        // The object's type picks the relationship to follow; any type other than company,
        // business unit or department throws.
        String type = org.getInfo(context, DomainConstants.SELECT_TYPE);
        StringList selects = new StringList();
        String id_parent = null;
        Organization orgParent = null;

        try {
            if (
                            DomainConstants.TYPE_COMPANY.equals(type)
            ) {
                // Two selectables are used: the relationship id shows whether a parent link
                // exists, and the from id gives the parent.
                String relExists = "to[" + DomainConstants.RELATIONSHIP_SUBSIDIARY + "].id";
                String relSelect = "to[" + DomainConstants.RELATIONSHIP_SUBSIDIARY + "].from.id";

                selects.add(relExists);
                selects.add(relSelect);

                BusinessObjectWithSelect bows_parent = org.select(context, selects);

                // An empty or null relationship id means there is no parent, so id_parent stays
                // null and the method returns null.
                String parentFound = bows_parent.getSelectData(relExists);

                if ((parentFound != null) && (!parentFound.equals(""))) {
                    id_parent = bows_parent.getSelectData(relSelect);
                }
            } else if (
                            DomainConstants.TYPE_BUSINESS_UNIT.equals(type)
            ) {
                // Same two-selectable check through the division relationship for business units.
                String relExists = "to[" + DomainConstants.RELATIONSHIP_DIVISION + "].id";
                String relSelect = "to[" + DomainConstants.RELATIONSHIP_DIVISION + "].from.id";

                selects.add(relExists);
                selects.add(relSelect);

                BusinessObjectWithSelect bows_parent = org.select(context, selects);

                String parentFound = bows_parent.getSelectData(relExists);

                if ((parentFound != null) && (!parentFound.equals(""))) {
                    id_parent = bows_parent.getSelectData(relSelect);
                }
            } else if (
                            DomainConstants.TYPE_DEPARTMENT.equals(type)
            ) {
                // Same two-selectable check through the company department relationship for
                // departments.
                String relExists = "to[" + DomainConstants.RELATIONSHIP_COMPANY_DEPARTMENT + "].id";
                String relSelect = "to[" + DomainConstants.RELATIONSHIP_COMPANY_DEPARTMENT + "].from.id";

                selects.add(relExists);
                selects.add(relSelect);

                BusinessObjectWithSelect bows_parent = org.select(context, selects);

                String parentFound = bows_parent.getSelectData(relExists);

                if ((parentFound != null) && (!parentFound.equals(""))) {
                    id_parent = bows_parent.getSelectData(relSelect);
                }
            } else {
                throw new Exception("Invalid type : " + type);
            }

            if (id_parent != null) {
                // The parent comes back as a plain Organization built from its id, not as a
                // Company, BusinessUnit or Department instance.
                orgParent = new Organization(id_parent);
            }

            return orgParent;

        } catch (Exception ex) {
            // Rethrows the same exception unchanged.
            throw ex;
        }

    }

    /**
     * Moves org from oldParent to newParent through the relationship that matches org's type, and
     * returns the parent in effect afterwards.
     */
    public static Organization updateOrganizationParent(Context context, Organization org, Organization oldParent, Organization newParent) throws Exception {

        String type = org.getInfo(context, DomainConstants.SELECT_TYPE);
        // Stays empty if the type is none of the three organization types.
        String rel_name = new String("");

        if (DomainConstants.TYPE_COMPANY.equals(type)) {
            rel_name = DomainConstants.RELATIONSHIP_SUBSIDIARY;
        } else if (DomainConstants.TYPE_BUSINESS_UNIT.equals(type)) {
            rel_name = DomainConstants.RELATIONSHIP_DIVISION;
        } else if (DomainConstants.TYPE_DEPARTMENT.equals(type)) {
            rel_name = DomainConstants.RELATIONSHIP_COMPANY_DEPARTMENT;
        }

        if (oldParent != null) {
            // Parents are compared by id, so passing a different instance of the current parent is
            // treated as no change.
            if (!oldParent.getInfo(context, DomainConstants.SELECT_ID).equals(newParent.getInfo(context, DomainConstants.SELECT_ID))) {
                // The old link is removed before the new one is added, so org is never left with
                // both parents.
                org.disconnect(context, new RelationshipType(rel_name), false, oldParent);
                // The new parent is connected on the from side of the relationship, matching the
                // to[relationship].from selectables used to read parents.
                org.addFromObjects(context, rel_name, newParent);
                // Only companies, which use the subsidiary relationship, get their secondary
                // vaults reset, matching what createCompany sets.
                if(rel_name.equals(DomainConstants.RELATIONSHIP_SUBSIDIARY)){
    	            org.setAttributeValue(context, DomainConstants.ATTRIBUTE_SECONDARY_VAULTS, "vplm");

                }
                return newParent;
            }
            // Case where the new parent is already the current one, we return the old parent
            else {
                return oldParent;
            }
        } else {
            // With no old parent, the link is simply added.
            org.addFromObjects(context, rel_name, newParent);
	            if(rel_name.equals(DomainConstants.RELATIONSHIP_SUBSIDIARY)){
	                org.setAttributeValue(context, DomainConstants.ATTRIBUTE_SECONDARY_VAULTS, "vplm");
	            }
            return newParent;
        }

    }

    /**
     * Returns the organizations whose names contain parentName and which could become org's new
     * parent, with org itself, its descendants and every company except the host company removed;
     * returns null on a MatrixException.
     */
    public static MapList buildPotentialParentList(Context context, Organization org, String parentName, StringList rels) throws Exception {
        MapList potentialParents = null;
        String type = org.getInfo(context, DomainConstants.SELECT_TYPE);
        String TYPES_ORGANIZATION = "";

        // A business unit may sit under a company or a business unit; a department may sit under
        // any of the three types; a company gets an exception here.
        if (type.equals(DomainConstants.TYPE_BUSINESS_UNIT)) {
            TYPES_ORGANIZATION = DomainConstants.TYPE_COMPANY + "," + DomainConstants.TYPE_BUSINESS_UNIT;
        } else if (type.equals(DomainConstants.TYPE_DEPARTMENT)) {
            TYPES_ORGANIZATION = DomainConstants.TYPE_COMPANY + "," + DomainConstants.TYPE_BUSINESS_UNIT + "," + DomainConstants.TYPE_DEPARTMENT;
        } else {
            throw new Exception("Unvalid Organization type");
        }

        // The name is checked before it is put inside the quoted where clause below, so a quote,
        // backslash or line break in it is rejected.
        if (hasQuoteOrEscapeChars(parentName)) {
            throw new Exception("Invalid organization name pattern : " + parentName);
        }

        try {
            context.start(false);

            // rels is changed in place, so the caller's list also gains physicalid and type, both
            // needed by the filtering loops.
            if (!rels.contains("physicalid")) {
                rels.addElement("physicalid");
            }
            if (!rels.contains(DomainConstants.SELECT_TYPE)) {
                rels.addElement(DomainConstants.SELECT_TYPE);
            }
            // For parentName "Sales" the clause is (name ~~ '*Sales*'), matching any name that
            // contains the text.
            String where = "(name ~~ '*" + parentName + "*')";

            potentialParents = Organization.findObjects(context, TYPES_ORGANIZATION, "*", "*", "*", "*", where, true, rels);

            /**
             * Below loop will check if the current organization is present in the potentialParents list. If found, it removes the current organization
             * from the potentialParents list.
             */

            String sCurrentPID = org.getInfo(context, "physicalid");

            // Get the host company
            String currentCompanyPID = new Company(Company.getHostCompany(context)).getInfo(context, "physicalid");

            // Walking from the end keeps the remaining indexes valid when entries are removed.
            for (int i = potentialParents.size() - 1; i >= 0; i--) {
                Map iterMap = (Map) potentialParents.get(i);
                String potentialParentPID = (String) iterMap.get("physicalid");
                String potentialParentType = (String) iterMap.get(DomainConstants.SELECT_TYPE);

                // An organization cannot be its own parent.
                if (potentialParentPID.equals(sCurrentPID)) {
                    potentialParents.remove(iterMap);
                }
                // Remove every company except the host one from the list
                else if (potentialParentType.equals(DomainConstants.TYPE_COMPANY) && !potentialParentPID.equals(currentCompanyPID)) {
                    potentialParents.remove(iterMap);
                }

            }

            /** Below code will prevent the drop of circular hierarchies. */
            String strRelationshipPattern = null;
            String strObjectPattern = null;

            // The earlier type check leaves exactly these two cases, so both patterns are always
            // set before the expansion.
            if (type.equals(DomainConstants.TYPE_BUSINESS_UNIT)) {
                strRelationshipPattern = Organization.RELATIONSHIP_DIVISION;
                strObjectPattern = DomainConstants.TYPE_BUSINESS_UNIT;
            } else if (type.equals(DomainConstants.TYPE_DEPARTMENT)) {
                strRelationshipPattern = Organization.RELATIONSHIP_COMPANY_DEPARTMENT;
                strObjectPattern = DomainConstants.TYPE_DEPARTMENT;
            }

            // Expands downward through the organization's own kind of relationship, to all levels,
            // so that any descendant can be removed from the candidates; adopting a descendant as
            // parent would create a cycle. No name filter is applied, so the walk is not cut short
            // at a child whose name does not match.
            ExpansionIterator itrChildren = org.getExpansionIterator(context, strRelationshipPattern, strObjectPattern, new StringList("physicalid"), new StringList(0), false, true, (short) 0, "", "", (short) 0, false, true, (short) 50);

            try {
                while (itrChildren.hasNext()) {
                    RelationshipWithSelect rwsChild = (RelationshipWithSelect) itrChildren.next();
                    BusinessObjectWithSelect boChild = rwsChild.getTarget();

                    // Get the PhysicalID of that child organization
                    String sChildPID = boChild.getSelectData("physicalid");

                    // Loop through the MapList
                    for (int i = 0; i < potentialParents.size(); i++) {
                        Map iterMap = (Map) potentialParents.get(i);
                        String potentialParentPID = (String) iterMap.get("physicalid");

                        // If a match exists, remove that node from the MapList
                        if (potentialParentPID.equals(sChildPID)) {
                            potentialParents.remove(iterMap);
                            // Only the first entry with the child's id is removed; the loop ends
                            // right after the removal, so the change to the list does not affect
                            // it.
                            break;
                        }
                    }
                }
            } finally {
                itrChildren.close();
            }

            context.commit();
        } catch (MatrixException me) {
            me.printStackTrace();
            try {
                if (context.isTransactionActive()) {
                    context.abort();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Callers get null on a MatrixException, not an empty list, and must tell the two
            // apart.
            potentialParents = null;
        }
        return potentialParents;
    }

    /**
     * Null is treated as clean; the set is narrower than in organizationNameHasBadChars, covering
     * only backslash, both quote marks, line feed and carriage return.
     */
    private static boolean hasQuoteOrEscapeChars(String value) {
        return value != null && Pattern.compile("[\\\\'\"\\n\\r]").matcher(value).find();
    }

    /**
     * Builds a Company, BusinessUnit or Department instance for the id, chosen by the type string.
     */
    private static Organization newOrganizationInstance(Context context, String type, String id) {
        if (type == null || id == null) {
            // A null argument throws before the try, naming which argument was null.
            throw new IllegalArgumentException((type == null ? "Type" : "Identifier") + " must not be null");
        }

        try {
            Organization org_instance = null;

            if (type.equals(ServiceConstants.TYPE_BUSINESS_UNIT)) {
                org_instance = new BusinessUnit(id);
            } else if (type.equals(ServiceConstants.TYPE_COMPANY)) {
                org_instance = new Company(id);
            } else if (type.equals(ServiceConstants.TYPE_DEPARTMENT)) {
                org_instance = new Department(id);
            } else {
                // This exception is caught by the catch below, so an unknown type makes the method
                // return null rather than throw.
                throw new IllegalArgumentException("Unknown organization type " + type);
            }

            return org_instance;
        } catch (Exception ex) {
            ex.getMessage();
        }

        return null;
    }

    /**
     * Method to remove a member from an organization
     *
     * @param context User context
     * @param organizationName Organization where you want to remove the member
     * @param memberName Member name to remove from organization
     * @throws Exception thrown in case of unsuccessful removal
     */
    public static void removeMember(Context context, String organizationName, String memberName) throws Exception {

        StringList selects = new StringList(1);
        String selectablePattern = "";
        selects.add("type");

        // The organization is looked up by name and the first result's id and type are used.
        MapList organization = Organization.getOrganizations(context, organizationName, selects, "");

        Organization organizationBusiness = new Organization((String) ((Map) organization.get(0)).get("id"));
        String type = (String) ((Map) organization.get(0)).get("type");

        // The type picks the employee relationship selectable: employee for companies, business
        // unit employee for business units, department employee from the schema property for
        // departments; other types leave it empty.
        if (DomainConstants.TYPE_COMPANY.equals(type)) {
            selectablePattern = "to[" + DomainConstants.RELATIONSHIP_EMPLOYEE + "].id";
        } else if (DomainConstants.TYPE_BUSINESS_UNIT.equals(type)) {
            selectablePattern = "to[" + DomainConstants.RELATIONSHIP_BUSINESS_UNIT_EMPLOYEE + "].id";
        } else if (DomainConstants.TYPE_DEPARTMENT.equals(type)) {
            selectablePattern = "to[" + PropertyUtil.getSchemaProperty("relationship_DepartmentEmployee") + "].id";
        }

        // The member is given as a single-name list of person objects to unlink through the chosen
        // relationship.
        removeChildObjects(context, organizationBusiness, selectablePattern, DomainConstants.TYPE_PERSON, new StringList(memberName));

    }

    /**
     * Method to add a member to an organization
     *
     * @param context User context
     * @param organizationName Organization where you want to add a member
     * @param memberName Member name
     * @throws Exception thrown in case of unsuccessful addition
     */
    public static void addMember(Context context, String organizationName, String memberName) throws Exception {

        StringList selects = new StringList(1);
        String selectablePattern = "";
        selects.add("type");

        MapList organization = Organization.getOrganizations(context, organizationName, selects, "");

        Organization organizationBusiness = new Organization((String) ((Map) organization.get(0)).get("id"));
        String type = (String) ((Map) organization.get(0)).get("type");

        if (DomainConstants.TYPE_COMPANY.equals(type)) {
            selectablePattern = "to[" + DomainConstants.RELATIONSHIP_EMPLOYEE + "].id";
        } else if (DomainConstants.TYPE_BUSINESS_UNIT.equals(type)) {
            selectablePattern = "to[" + DomainConstants.RELATIONSHIP_BUSINESS_UNIT_EMPLOYEE + "].id";
        } else if (DomainConstants.TYPE_DEPARTMENT.equals(type)) {
            selectablePattern = "to[" + PropertyUtil.getSchemaProperty("relationship_DepartmentEmployee") + "].id";
        }

        // Same relationship choice as removeMember; the final argument is passed as null.
        addChildObjects(context, organizationBusiness, selectablePattern, DomainConstants.TYPE_PERSON, new StringList(memberName), null);

    }

    /**
     * Method to get the members of an organization
     *
     * @param context user context
     * @param organizationName Name of the organization of which the members to be gathered
     * @param memberName Name of the members to gather
     * @return MapList containing the selected members of the given organization
     * @throws Exception thrown in case of unsuccessful retrieval
     */
    public static MapList getMembers(Context context, String organizationName, String memberName) throws Exception {

        StringList selects = new StringList(1);
        String selectablePattern = "";
        selects.add("type");

        MapList organization = Organization.getOrganizations(context, organizationName, selects, "");

        Organization organizationBusiness = new Organization((String) ((Map) organization.get(0)).get("id"));
        String type = (String) ((Map) organization.get(0)).get("type");

        if (DomainConstants.TYPE_COMPANY.equals(type)) {
            selectablePattern = "to[" + DomainConstants.RELATIONSHIP_EMPLOYEE + "].id";
        } else if (DomainConstants.TYPE_BUSINESS_UNIT.equals(type)) {
            selectablePattern = "to[" + DomainConstants.RELATIONSHIP_BUSINESS_UNIT_EMPLOYEE + "].id";
        } else if (DomainConstants.TYPE_DEPARTMENT.equals(type)) {
            selectablePattern = "to[" + PropertyUtil.getSchemaProperty("relationship_DepartmentEmployee") + "].id";
        }

        // The selectables read each member's name, status, contact and address fields, company
        // name and assigned security context names.
        StringList selectables = new StringList(16);

        // Follows the assigned security context relationship from the person to the names of the
        // contexts at its far end.
        String MY_DECLARED_USER_SECURITY_CONTEXT_SELECT = "from[" + PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT + "].to.name";

        selectables.addElement(DomainConstants.SELECT_NAME);
        selectables.addElement("status");
        selectables.addElement(Person.SELECT_FIRST_NAME);
        selectables.addElement(Person.SELECT_LAST_NAME);
        selectables.addElement(Person.SELECT_EMAIL_ADDRESS);
        selectables.addElement(Person.SELECT_WORK_PHONE_NUMBER);
        selectables.addElement(Person.SELECT_ADDRESS);
        selectables.addElement(Person.SELECT_POSTAL_CODE);
        selectables.addElement(Person.SELECT_CITY);
        selectables.addElement(Person.SELECT_STATE_REGION);
        selectables.addElement(Person.SELECT_COUNTRY);
        selectables.addElement(Person.SELECT_COMPANY_NAME);
        selectables.addElement(MY_DECLARED_USER_SECURITY_CONTEXT_SELECT);

        // memberName is passed with a zero level value and an empty where clause, returning one
        // map per person holding the selectables above.
        return getChildObjects(context, organizationBusiness, selectablePattern, DomainConstants.TYPE_PERSON, memberName, 0, selectables, "");

    }

}
