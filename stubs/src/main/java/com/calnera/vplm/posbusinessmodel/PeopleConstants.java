/*
 * Stand-in for the PLM people model's schema names (com.calnera.vplm.posbusinessmodel.PeopleConstants)
 * (see README: stubs/).
 */
package com.calnera.vplm.posbusinessmodel;

import com.calnera.apps.domain.DomainConstants;

public interface PeopleConstants {

    String TYPE_SECURITY_CONTEXT = "Security Context";
    String POLICY_SECURITY_CONTEXT = "Security Context";
    String TYPE_PNO_PROJECT = "Project";
    String TYPE_GROUP_PROXY = "Group Proxy";
    String TYPE_GROUP = "Group";
    String TYPE_BUSINESS_ROLE = "Business Role";
    String ATTRIBUTE_SOLUTION = "Solution";
    String ATTRIBUTE_VISIBILITY = "Visibility";
    String ATTRIBUTE_FAMILY = "Family";
    String RELATIONSHIP_SUB_ROLE = "Subrole";
    String RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT = "Assigned Security Context";
    String RELATIONSHIP_SECURITY_CONTEXT_PROJECT = "Security Context Project";
    String RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION = "Security Context Organization";
    String RELATIONSHIP_SECURITY_CONTEXT_ROLE = "Security Context Role";
    String RELATIONSHIP_SUB_PROJECT = "Subproject";
    String RELATIONSHIP_GROUP_MEMBER = "Group Member";
    String RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT = "Group Assigned Security Context";

    String SELECT_SUBSIDIARY_NAME = "from[" + DomainConstants.RELATIONSHIP_SUBSIDIARY + "].to.name";
    String SELECT_DIVISION_NAME = "from[" + DomainConstants.RELATIONSHIP_DIVISION + "].to.name";
    String SELECT_COMPANY_DEPARTMENT_NAME = "from[" + DomainConstants.RELATIONSHIP_COMPANY_DEPARTMENT + "].to.name";
}
