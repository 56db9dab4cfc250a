/*
 * Holds the string names of JSON fields, the codes of three name errors, and two small helpers for
 * null strings; everything is static, so callers read the fields and call the methods through the
 * class with no instance or call order.
 */
package com.lanvebex.i3dx.rest.service.pno.util;

/// JSON Field names
public class JsonUtil {

    public static String JSON_key_name = "name";
    public static String JSON_key_pid = "pid";
    public static String JSON_key_persons = "persons";
    public static String JSON_key_firstname = "firstname";
    public static String JSON_key_lastname = "lastname";
    public static String JSON_key_email = "email";
    public static String JSON_key_address = "address";
    public static String JSON_key_phone_number = "phone";
    public static String JSON_key_employment_type = "employmenttype";
    public static String JSON_key_is_active = "isactive";
    public static String JSON_key_company = "company";
    public static String JSON_key_role = "role";
    public static String JSON_key_roles = "roles";
    public static String JSON_key_collabspace = "collabspace";
    public static String JSON_key_collabspaces = "collabspaces";
    public static String JSON_key_organization = "organization";
    public static String JSON_key_organizations = "organizations";
    public static String JSON_key_preferred_credentials = "preferredcredentials";
    public static String JSON_key_couples = "couples";
    public static String JSON_key_type = "type";
    public static String JSON_key_parent_name = "parent";
    /**
     * Kept apart from JSON_key_parent_name: "parent" and "parentName" are different keys, so a
     * lookup with the wrong one finds nothing.
     */
    public static String JSON_key_parent_name_attr = "parentName";
    public static String JSON_key_parent_type = "parentType";
    public static String JSON_key_children_name = "children";
    public static String JSON_key_city = "city";
    public static String JSON_key_state = "state";
    public static String JSON_key_state_or_region = "stateOrRegion";
    public static String JSON_key_zipcode = "zipcode";
    /**
     * Both spellings exist: "zipcode" and "postalCode" are separate keys, as are "state" and
     * "stateOrRegion".
     */
    public static String JSON_key_postalcode = "postalCode";
    public static String JSON_key_country = "country";
    public static String JSON_key_employee = "employee";
    public static String JSON_key_employees = "employees";
    public static String JSON_key_title = "title";
    public static String JSON_key_description = "description";
    public static String JSON_key_solution = "solution";
    public static String JSON_key_family = "family";
    public static String JSON_key_visibility = "visibility";
    public static String JSON_key_members = "members";
    public static String JSON_key_member = "member";
    public static String JSON_key_nls = "nls";
    public static final String JSON_key_fullAddress = "fullAddress";

// Error codes 
public static final String JSON_error_emptyName = "P&O001";
/**
 * Each code is a distinct final string, so callers can compare against these fields rather than
 * copying the literals.
 */
public static final String JSON_error_duplicateName = "P&O002";
public static final String JSON_error_nameBadChars = "P&O003";



    /**
     * Turns a null reference into the four-character text "null", e.g. StringNull(null) returns
     * "null"; any other value, the empty string included, comes back unchanged.
     */
    public static String StringNull(String t_value) {
        if (t_value == null) {
            return "null";
        }
        return t_value;
    }

    /**
     * True only for a null reference: isNull("") is false, so empty strings need a separate check.
     */
    public static boolean isNull(String t_value) {
        if (t_value == null) {
            return true;
        }
        return false;
    }

}
