package com.lanvebex.i3dx.pno.businessservices;

import com.calnera.vplm.posbusinessmodel.PeopleConstants;
import com.calnera.vplm.posbusinessmodel.Project;

/**
 * Holds select expressions for Collabspace queries, built once at class load from PeopleConstants
 * and Project names. The fields are public and not final, so any caller can reassign one and
 * change every later query that reads it. Each expression walks one relationship in a set
 * direction: "to[...].from" reaches the parent over the sub-project link, and "from[...].to"
 * reaches children or security context targets. A Collabspace with several children or security
 * contexts can return several values for one expression, and one with no link returns none. Keep
 * the direction when adding a new expression, since swapping "to" and "from" turns a parent lookup
 * into a child lookup. The organization title expression reads the title attribute named by
 * Project.ATTRIBUTE_TITLE, the same name used for project titles.
 */
public class CollabspaceServices {

	/**
	 * Title of Collabspace
	 */
	public static String SELECT_TITLE = "attribute[" + Project.ATTRIBUTE_TITLE + "].value";

	/**
	 * Name of Parent Community
	 */
	public static String SELECT_PARENT_PROJECT_NAME = "to["+ PeopleConstants.RELATIONSHIP_SUB_PROJECT +"].from.name";

	/**
	 * Physical id of Parent Community
	 */
	public static String SELECT_PARENT_PROJECT_PID = "to["+ PeopleConstants.RELATIONSHIP_SUB_PROJECT +"].from.physicalid";

	/**
	 * Title of Parent Community
	 */
	public static String SELECT_PARENT_PROJECT_TITLE = "to["+ PeopleConstants.RELATIONSHIP_SUB_PROJECT + "].from.attribute[" + Project.ATTRIBUTE_TITLE + "].value";

	/**
	 * To Select Children Community Name Associated With Collabspace.
	 */
	public static String SELECT_CHILDREN_PROJECT_NAME = "from["+ PeopleConstants.RELATIONSHIP_SUB_PROJECT +"].to.name";

	/**
	 * To Select Children Community Physical id Associated With Collabspace.
	 */
	public static String SELECT_CHILDREN_PROJECT_PID = "from["+ PeopleConstants.RELATIONSHIP_SUB_PROJECT +"].to.physicalid";

	/**
	 * To Select Children Community Title Associated With Collabspace.
	 */
	public static String SELECT_CHILDREN_PROJECT_TITLE = "from["+ PeopleConstants.RELATIONSHIP_SUB_PROJECT + "].to.attribute[" + Project.ATTRIBUTE_TITLE + "].value";

	/******************Used to Select Security Context Related Information of Collabspace********************/

	/**
	 * Used to select name of Project(Community) from Collabspace Security Context
	 */
	public static String SELECT_SC_PROJECT_NAME_COLLABSPACE = "from["+PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT+"].to.name";

	/**
	 * Used to select name of Organisation from Collabspace Security Context
	 */
	public static String SELECT_SC_ORGANIZATION_NAME_COLLABSPACE = "from["+PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION+"].to.name";

	/**
	 * Used to select name of Role from Collabspace Security Context
	 */
	public static String SELECT_SC_ROLE_NAME_COLLABSPACE = "from["+PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ROLE+"].to.name";

	/**
	 * Used to select physical id of Project(Community) from Collabspace Security Context
	 */
	public static String SELECT_SC_PROJECT_PID_COLLABSPACE = "from["+PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT+"].to.physicalid";

	/**
	 * Used to select physical id of Organization from Collabspace Security Context
	 */
	public static String SELECT_SC_ORGANIZATION_PID_COLLABSPACE = "from["+PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION+"].to.physicalid";

	/**
	 * Used to select physical id of Role from Collabspace Security Context
	 */
	public static String SELECT_SC_ROLE_PID_COLLABSPACE = "from["+PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ROLE+"].to.physicalid";

	/**
	 * Used to select title of Project(Community) from Collabspace Security Context
	 */
	public static String SELECT_SC_PROJECT_TITLE_COLLABSPACE = "from["+PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT+"].to.attribute["+Project.ATTRIBUTE_TITLE+"].value";

	/**
	 * Used to select title of Organization from Collabspace Security Context
	 */
	public static String SELECT_SC_ORGANIZATION_TITLE_COLLABSPACE = "from["+PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION+"].to.attribute["+Project.ATTRIBUTE_TITLE+"].value";
}
