/*
 * Maps each quadrant constant to the exact string that stands for it in XML; value() gives that
 * string and fromValue() turns a string back into its constant.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "Quadrant")
@XmlEnum
public enum Quadrant {

    @XmlEnumValue("West")
    WEST("West"),
    @XmlEnumValue("East")
    EAST("East"),
    @XmlEnumValue("North")
    NORTH("North"),
    @XmlEnumValue("South")
    SOUTH("South"),
    @XmlEnumValue("Play")
    PLAY("Play"),
    @XmlEnumValue("Other")
    OTHER("Other");
    private final String value;

    Quadrant(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, so "West" gives WEST, but "west" or null matches no
     * constant and throws IllegalArgumentException.
     */
    public static Quadrant fromValue(String v) {
        for (Quadrant c: Quadrant.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
