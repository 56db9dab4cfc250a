/*
 * Holds one application of a platform, with its id, title and launch information, for JAXB
 * binding. FIELD access binds the protected fields themselves, so the accessors only serve Java
 * callers.
 */
package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Application of a platform with its launch URL. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Application {
    protected String id;
    protected String title;
    protected String launchInfos;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getLaunchInfos() {
        return launchInfos;
    }

    public void setLaunchInfos(String value) {
        this.launchInfos = value;
    }
}
