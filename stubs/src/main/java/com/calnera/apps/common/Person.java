/*
 * Stand-in for the PLM framework's person business object (com.calnera.apps.common.Person) (see README: stubs/).
 */
package com.calnera.apps.common;

import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.FrameworkException;

import matrix.db.Context;

public class Person extends DomainObject {

    public static final String ATTRIBUTE_FIRST_NAME = "First Name";
    public static final String ATTRIBUTE_LAST_NAME = "Last Name";
    public static final String ATTRIBUTE_EMAIL_ADDRESS = "Email Address";
    public static final String ATTRIBUTE_ADDRESS = "Address";
    public static final String ATTRIBUTE_WORK_PHONE_NUMBER = "Work Phone Number";
    public static final String ATTRIBUTE_POSTAL_CODE = "Postal Code";
    public static final String ATTRIBUTE_CITY = "City";
    public static final String ATTRIBUTE_STATE_REGION = "State/Region";
    public static final String ATTRIBUTE_COUNTRY = "Country";

    public static final String SELECT_FIRST_NAME = "attribute[" + ATTRIBUTE_FIRST_NAME + "]";
    public static final String SELECT_LAST_NAME = "attribute[" + ATTRIBUTE_LAST_NAME + "]";
    public static final String SELECT_EMAIL_ADDRESS = "attribute[" + ATTRIBUTE_EMAIL_ADDRESS + "]";
    public static final String SELECT_ADDRESS = "attribute[" + ATTRIBUTE_ADDRESS + "]";
    public static final String SELECT_WORK_PHONE_NUMBER = "attribute[" + ATTRIBUTE_WORK_PHONE_NUMBER + "]";
    public static final String SELECT_POSTAL_CODE = "attribute[" + ATTRIBUTE_POSTAL_CODE + "]";
    public static final String SELECT_CITY = "attribute[" + ATTRIBUTE_CITY + "]";
    public static final String SELECT_STATE_REGION = "attribute[" + ATTRIBUTE_STATE_REGION + "]";
    public static final String SELECT_COUNTRY = "attribute[" + ATTRIBUTE_COUNTRY + "]";
    public static final String SELECT_COMPANY_NAME = "to[" + RELATIONSHIP_EMPLOYEE + "].from.name";

    public static final String STATE_PERSON_ACTIVE = "Active";

    public Person() {
    }

    public Person(String id) {
        super(id);
    }

    public static Person getPerson(Context ctx, String name) throws FrameworkException {
        return byName(new Person(), TYPE_PERSON, name);
    }

    /** Creates the kernel person and its business object (type Person, revision "-") in the vault. */
    public static Person createPersonInCompanyVault(Context ctx, String name, String password, String company,
            String companyId, String vault) throws matrix.util.MatrixException {
        matrix.db.Kernel.get().addPerson(ctx, name);
        Person p = new Person();
        p.createObject(ctx, TYPE_PERSON, name, "-", POLICY_PERSON, vault);
        return p;
    }
}
