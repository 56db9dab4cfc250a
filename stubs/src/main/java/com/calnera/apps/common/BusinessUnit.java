/*
 * Stand-in for the PLM framework's BusinessUnit (com.calnera.apps.common.BusinessUnit) (see README: stubs/).
 */
package com.calnera.apps.common;

public class BusinessUnit extends Organization {

    public BusinessUnit() {
    }

    public BusinessUnit(String id) {
        super(id);
    }
}
