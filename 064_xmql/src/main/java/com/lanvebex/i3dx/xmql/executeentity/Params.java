/*
 * Holds the repeated param children of a params element, which JAXB binds by field into one list.
 */
package com.lanvebex.i3dx.xmql.executeentity;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/** The named parameters of one execute: {@code <params><param name="n">value</param>...</params>}. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Params {

    protected List<Param> param;

    public List<Param> getParam() {
        // Creating the list lazily means getParam never returns null, even when no param element
        // was read.
        if (param == null) {
            param = new ArrayList<>();
        }
        return param;
    }
}
