/*
 * Defines a JAXB data holder for one grant result: an id plus three string lists named ok, ko and
 * owned. Fields are bound directly through field access, in the propOrder sequence. The lists have
 * no setters; callers fill them through the getters, which create an empty list on first access.
 */
package com.lanvebex.i3dx.rest.appservices.api.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GrantCustom", propOrder = {
    "id",
    "ok",
    "ko",
    "owned"
})
public class GrantCustom {

    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected List<String> ok;
    @XmlElement(required = true)
    protected List<String> ko;
    @XmlElement(required = true)
    protected List<String> owned;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    // Creating the list lazily means this never returns null, and the returned list is the live
    // field, so adding to it changes the object.
    public List<String> getOk() {
        if (ok == null) {
            ok = new ArrayList<>();
        }
        return this.ok;
    }

    public List<String> getKo() {
    	if (ko == null) {
    		ko = new ArrayList<>();
    	}
    	return ko;
    }

    public List<String> getOwned() {
    	if (owned == null) {
    		owned = new ArrayList<>();
    	}
    	return owned;
    }

    @Override
    public String toString() {
        // Because it goes through the getters, calling toString() creates any missing lists, so a
        // fresh object prints ok=[], ko=[], owned=[].
        return "GrantCustom{" + "id=" + getId() + ", ok=" + getOk() + ", ko=" + getKo() + ", owned=" + getOwned() + '}';
    }

}
