package com.lanvebex.i3dx.rest.tagentity;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for tagType.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;simpleType name="tagType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="object"/>
 *     &lt;enumeration value="literal"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "tagType")
@XmlEnum
public enum TagType {

    /**
     * The XML text for each constant matches its value field. Both must change together.
     */
    @XmlEnumValue("object")
    OBJECT("object"),
    @XmlEnumValue("literal")
    LITERAL("literal");
    private final String value;

    TagType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive. "Object" or null throws IllegalArgumentException.
     */
    public static TagType fromValue(String v) {
        for (TagType c : TagType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
