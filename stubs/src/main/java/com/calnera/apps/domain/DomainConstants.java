/*
 * Stand-in for the PLM framework's schema names (com.calnera.apps.domain.DomainConstants); the admin
 * names come from PropertyUtil as the framework does (see README: stubs/).
 */
package com.calnera.apps.domain;

import com.calnera.apps.domain.util.PropertyUtil;

public interface DomainConstants {

    String SELECT_ID = "id";
    String SELECT_NAME = "name";
    String SELECT_TYPE = "type";
    String SELECT_OWNER = "owner";
    String SELECT_CURRENT = "current";
    String FORMAT_GENERIC = "generic";

    String TYPE_PERSON = PropertyUtil.getSchemaProperty("type_Person");
    String TYPE_ORGANIZATION = PropertyUtil.getSchemaProperty("type_Organization");
    String TYPE_COMPANY = PropertyUtil.getSchemaProperty("type_Company");
    String TYPE_BUSINESS_UNIT = PropertyUtil.getSchemaProperty("type_BusinessUnit");
    String TYPE_DEPARTMENT = PropertyUtil.getSchemaProperty("type_Department");
    String TYPE_IMAGE_HOLDER = PropertyUtil.getSchemaProperty("type_ImageHolder");

    String POLICY_PERSON = PropertyUtil.getSchemaProperty("policy_Person");
    String POLICY_ORGANIZATION = PropertyUtil.getSchemaProperty("policy_Organization");
    String POLICY_IMAGE_HOLDER = PropertyUtil.getSchemaProperty("policy_ImageHolder");

    String RELATIONSHIP_EMPLOYEE = PropertyUtil.getSchemaProperty("relationship_Employee");
    String RELATIONSHIP_BUSINESS_UNIT_EMPLOYEE = PropertyUtil.getSchemaProperty("relationship_BusinessUnitEmployee");
    String RELATIONSHIP_SUBSIDIARY = PropertyUtil.getSchemaProperty("relationship_Subsidiary");
    String RELATIONSHIP_DIVISION = PropertyUtil.getSchemaProperty("relationship_Division");
    String RELATIONSHIP_COMPANY_DEPARTMENT = PropertyUtil.getSchemaProperty("relationship_CompanyDepartment");
    String RELATIONSHIP_IMAGE_HOLDER = PropertyUtil.getSchemaProperty("relationship_ImageHolder");

    String ATTRIBUTE_TITLE = "Title";
    String SELECT_ATTRIBUTE_TITLE = "attribute[" + ATTRIBUTE_TITLE + "]";
    String TYPE_PROJECT = "Project";
    String RELATIONSHIP_MEMBER = "Member";
    String RELATIONSHIP_ORGANIZATION_PLANT = "Organization Plant";
    String ATTRIBUTE_ADDRESS = "Address";
    String ATTRIBUTE_CITY = "City";
    String ATTRIBUTE_STATE_REGION = "State/Region";
    String ATTRIBUTE_POSTAL_CODE = "Postal Code";
    String ATTRIBUTE_COUNTRY = "Country";
    String ATTRIBUTE_STATUS = "Status";
    String ATTRIBUTE_SECONDARY_VAULTS = "Secondary Vaults";
}
