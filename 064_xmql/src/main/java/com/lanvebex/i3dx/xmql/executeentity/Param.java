/*
 * Binds one param element of an execute request: JAXB fills name from the required name attribute
 * and value from the element's text through @XmlValue. The class offers getters only, with no
 * setters.
 */
package com.lanvebex.i3dx.xmql.executeentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/** One named parameter: {@code <param name="n">value</param>}. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Param {

    @XmlAttribute(required = true)
    protected String name;

    @XmlValue
    protected String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
