package com.lanvebex.i3dx.pno.businessservices;

import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplm.posbusinessmodel.PeopleConstants;

/**
 * The <code>ServiceConstants</code> class provides constants used in services.
 *
 */
public class ServiceConstants {

    // -------------------------------------------------------------------------------------------------------------------------------
    //                                                Object Type Definitions
    // -------------------------------------------------------------------------------------------------------------------------------

    /**
     * Object Identifier.
     */
    public static final String SELECT_OBJECT_ID = "id";
    /**
     * Object Identifier.
     */
    public static final String SELECT_ID = "id";

    /**
     * Object Name.
     */
    public static final String SELECT_OBJECT_NAME = "name";

    /**
     * Business Unit object type criteria used for getting the Business Unit object record.
     */
    public static final String TYPE_BUSINESS_UNIT = PropertyUtil.getSchemaProperty("type_BusinessUnit");
    
    /**
     * Company object type criteria used for getting the Company object record.
     */
    public static final String TYPE_COMPANY = PropertyUtil.getSchemaProperty("type_Company");
  
    /**
     * Department object type criteria used for getting the Department object record.
     */
    public static final String TYPE_DEPARTMENT = PropertyUtil.getSchemaProperty("type_Department");
    
    /**
     * Organization object type criteria used for getting the Organization object record.
     */
    public static final String TYPE_ORGANIZATION = PropertyUtil.getSchemaProperty("type_Organization");

    // -------------------------------------------------------------------------------------------------------------------------------
    //                                               Service Usage Constants
    // -------------------------------------------------------------------------------------------------------------------------------

    /**
     * User name parameter name.
     */
    public static final String OBJECT_NAME = "name";
    /**
     * This is the parameter name under which a physical id is passed, paired with OBJECT_NAME.
     */
    public static final String OBJECT_PID = "pid";
    
    /**
     * user's first name parameter name.
     */
    public static final String OBJECT_FIRSTNAME = "firstname";

    /**
     * user's last name parameter name.
     */
    public static final String OBJECT_LASTNAME = "lastname";

    /**
     * user's email parameter name.
     */
    public static final String OBJECT_EMAIL = "email";

    /**
     * user's address parameter name.
     */
    public static final String OBJECT_ADDRESS = "address";

    /**
     * user's phone parameter name.
     */
    public static final String OBJECT_PHONE = "phone";

    /**
     * company name parameter name.
     */
    public static final String OBJECT_COMPANY = "company";

    /**
     * Business Unit parameter name.
     */
    public static final String OBJECT_BUSINESSUNIT = "businessunit";

    /**
     * Department name parameter name.
     */
    public static final String OBJECT_DEPARTMENT = "department";

    /**
     * The employement's attribute type.
     */
    public static final String OBJECT_EMPLOYMENT_TYPE = "employmenttype";
    
    /**
     * User active status  parameter name.
     */
    public static final String OBJECT_ISACTIVE = "isactive";

    /**
     * collaborative space  parameter name.
     */
    public static final String OBJECT_COLLABSPACE = "collabspace";
    
    /**
     * collaborative spaces  parameter name.
     */
    public static final String OBJECT_COLLABSPACES = "collabspaces";
    
    /**
     * collaborative organization  parameter name.
     */
    public static final String OBJECT_ORGANIZATION  = "organization";
    
    /**
     * collaborative name role  parameter name.
     */
    public static final String OBJECT_ACCESS_ROLE  = "role";

    /**
     * preffered credential  parameter name.
     */
    public static final String OBJECT_PREFERRED_CREDENTIALS  = "preferredcredentials";

    /**
     * physical id  parameter name.
     */
    public static final String SELECT_PID = "physicalid";

    /**
     * current  parameter name.
     */
    public static final String SELECT_CURRENT = "current";

    // -------------------------------------------------------------------------------------------------------------------------------
    //                                               Generic Criteria Constants
    // -------------------------------------------------------------------------------------------------------------------------------

    /**
     * Object type criteria used for getting the object record.
     */
    public static final String OBJECT_TYPE  = "type";

    /**
     * Object parent criteria used for getting the object record.
     */
    public static final String OBJECT_PARENT_NAME  = "parent";

    /**
     * This is the parameter name for the child list of an object, the counterpart of
     * OBJECT_PARENT_NAME.
     */
    public static final String OBJECT_CHILD_NAME  = "children";

    /**
     * Object city criteria used for getting the object record.
     */
    public static final String OBJECT_CITY  = "city";

    /**
     * Object city state for getting the object record.
     */
    public static final String OBJECT_STATE  = "state";

    /**
     * Object city zipcode for getting the object record.
     */
    public static final String OBJECT_ZIPCODE  = "zipcode";
    
    /**
     * Object city country for getting the object record.
     */
    public static final String OBJECT_COUNTRY  = "country";

    /**
     * This is the parameter name for the list of employees of an organization.
     */
    public static final String OBJECT_EMPLOYEES  = "employees";

    /**
     * This is re-exported here so service code can read every type name from one class.
     */
    public static final String TYPE_SECURITY_CONTEXT = PeopleConstants.TYPE_SECURITY_CONTEXT;

    // -------------------------------------------------------------------------------------------------------------------------------
    //                                                Project / Organization Helper
    // -------------------------------------------------------------------------------------------------------------------------------

    /**
     * Project Title
     */
    public static final String OBJECT_TITLE = "title";
    
    /**
     * Project Description
     */
    public static final String OBJECT_DESCRIPTION = "description";
    
    /**
     * Project Solution
     */
    public static final String OBJECT_SOLUTION = "solution";

    /**
     * Project Family
     */
    public static final String OBJECT_FAMILY = "family";

    /**
     * Project Visibbility
     */
    public static final String OBJECT_VISIBILITY = "visibility";

    /**
     * Project Members
     */
    public static final String OBJECT_MEMBERS = "members";
    
    /** 
     * Project Solution 
     **/
    public static final String Solution_Internal1 = "VPM";
    /**
     * Each internal solution name pairs with the external name of the same number: "VPM" with
     * "Advanced" and "Team" with "Baseline". Both translation methods depend on this pairing, so
     * it must stay one to one for a round trip to return the original value.
     */
    public static final String Solution_Internal2 = "Team";
    public static final String Solution_External1 = "Advanced";
    public static final String Solution_External2 = "Baseline";

    /**
     * These are the two wildcard characters, "*" and "?", used in name criteria.
     */
    public static final char char_wildcard_1 = '*';
    public static final char char_wildcard_2 = '?';

    /**
     * This maps "VPM" to "Advanced" and "Team" to "Baseline". Any other value passes through
     * unchanged, so translating an already external name has no effect. A null solution throws
     * NullPointerException.
     */
    public static String solutionTranslatedIntoExternal(String solution) {
        if (solution.equals(Solution_Internal1))
            return Solution_External1;
        else if (solution.equals(Solution_Internal2))
            return Solution_External2;
        else
            return solution;
    }

    /**
     * This is the inverse of solutionTranslatedIntoExternal: "Advanced" becomes "VPM" and
     * "Baseline" becomes "Team". Unknown values pass through unchanged, and a null solution throws
     * NullPointerException.
     */
    public static String solutionTranslatedIntoInternal(String solution) {
        if (solution.equals(Solution_External1))
            return Solution_Internal1;
        else if (solution.equals(Solution_External2))
            return Solution_Internal2;
        else
            return solution;
    }

    // -------------------------------------------------------------------------------------------------------------------------------
    //                                                Generic Helpers
    // -------------------------------------------------------------------------------------------------------------------------------

    /**
     * Object city full address.
     */
    public static final String OBJECT_FULL_ADDRESS = "fullAddress";

    /**
     * This selects the Project name to which the Group is assigned.
     */
    public static final String SELECT_GASC_PROJECT_NAME = "to[" + PeopleConstants.RELATIONSHIP_GROUP_MEMBER + "]"
            + ".from.from[" + PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT + "]"
            + ".to.from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "]"
            + ".to.name";

    /**
     * This selects the Organization name to which the Group is assigned.
     */
    public static final String SELECT_GASC_ORGANIZATION_NAME = "to[" + PeopleConstants.RELATIONSHIP_GROUP_MEMBER + "]"
            + ".from.from[" + PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT + "]"
            + ".to.from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "]" 
            + ".to.name";

    /**
     * This selects the Organization Title to which the Group is assigned.
     */
    public static final String SELECT_GASC_ORGANIZATION_TITLE = "to[" + PeopleConstants.RELATIONSHIP_GROUP_MEMBER + "]"
            + ".from.from[" + PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT + "]"
            + ".to.from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "]" 
            + ".to.attribute[Title].value";
    
    
    /**
     * This selects the Role Name to which the Group is assigned.
     */
    public static final String SELECT_GASC_ROLE_NAME = "to[" + PeopleConstants.RELATIONSHIP_GROUP_MEMBER + "]"
            + ".from.from[" + PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT + "]" 
            + ".to.from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ROLE + "]"
            + ".to.name";

    /**
     * This selects the Project Title to which the Group is assigned.
     */
    public static final String SELECT_GASC_PROJECT_TITLE = "to[" + PeopleConstants.RELATIONSHIP_GROUP_MEMBER + "]"
            + ".from.from[" + PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT + "]" 
            + ".to.from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "]"
            + ".to.attribute[Title].value";

    /**
     * This selects the Project Physical ID to which the Group is assigned.
     */
    public static final String SELECT_GASC_PROJECT_PID = "to[" + PeopleConstants.RELATIONSHIP_GROUP_MEMBER + "]"
            + ".from.from[" + PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT + "]" 
            + ".to.from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "]" 
            + ".to.physicalid";

    /**
     * This selects the Organization Physical ID to which the Group is assigned.
     */
    public static final String SELECT_GASC_ORGANIZATION_PID = "to[" + PeopleConstants.RELATIONSHIP_GROUP_MEMBER + "]"
            + ".from.from[" + PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT + "]" 
            + ".to.from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "]" 
            + ".to.physicalid";
    
    /**
     * This selects the Role Physical ID to which the Group is assigned.
     */
    public static final String SELECT_GASC_ROLE_PID = "to[" + PeopleConstants.RELATIONSHIP_GROUP_MEMBER + "]"
            + ".from.from[" + PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT + "]" 
            + ".to.from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ROLE + "]" 
            + ".to.physicalid";

}
