package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Java class for Quadrant.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="Quadrant">
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 * &lt;enumeration value="West"/>
 * &lt;enumeration value="East"/>
 * &lt;enumeration value="North"/>
 * &lt;enumeration value="South"/>
 * &lt;enumeration value="Play"/>
 * &lt;enumeration value="Other"/>
 * &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "Quadrant")
@XmlEnum
public enum Quadrant {

    @XmlEnumValue("West") WEST("West"),
    @XmlEnumValue("East") EAST("East"),
    @XmlEnumValue("North") NORTH("North"),
    @XmlEnumValue("South") SOUTH("South"),
    @XmlEnumValue("Play") PLAY("Play"),
    @XmlEnumValue("Other") OTHER("Other");
    private final String value;

    Quadrant(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the exact case used in XML, for example "West" gives WEST while "west" throws.
     */
    public static Quadrant fromValue(String v) {
        for (Quadrant c : Quadrant.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any unknown or null value throws, carrying the given text in the message.
        throw new IllegalArgumentException(v);
    }

}
