/*
 * Lists the two operations an Ownership entry can carry, bound to XML by constant name.
 */
package com.lanvebex.i3dx.rest.service.pno;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "operation")
@XmlEnum
public enum Operation {

    ADD,
    REMOVE;

    public String value() {
        return name();
    }

    /**
     * Exact, case-sensitive match; unknown text throws IllegalArgumentException, null throws
     * NullPointerException.
     */
    public static Operation fromValue(String v) {
        return valueOf(v);
    }

}
