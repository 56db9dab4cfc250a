/*
 * Pairs a numeric id with a display name for JAXB binding; id is a primitive int, so it reads 0
 * until it is set.
 */
package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Id and name pair. */
@XmlAccessorType(XmlAccessType.FIELD)
public class CoupleIDName {
    protected int id;
    protected String name;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
