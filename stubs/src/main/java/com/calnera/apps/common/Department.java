/*
 * Stand-in for the PLM framework's Department (com.calnera.apps.common.Department) (see README: stubs/).
 */
package com.calnera.apps.common;

public class Department extends Organization {

    public Department() {
    }

    public Department(String id) {
        super(id);
    }
}
