/*
 * Holds one application attached to a role, with its id, uid, name, title and icon. FIELD access
 * makes JAXB read and write the protected fields directly, so renaming a field changes its bound
 * name even if the getter and setter keep their names.
 */
package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Application of a role. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ApplicationDTO {
    protected String id;
    protected String uid;
    protected String name;
    protected String title;
    protected String icon;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String value) {
        this.uid = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String value) {
        this.icon = value;
    }
}
