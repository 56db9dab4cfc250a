/*
 * Defines a JAXB data holder for the outcome of removing grants: an id with ok and ko string
 * lists. It has the same lazy-list pattern as GrantCustom but no owned list, and both lists are
 * filled through their getters.
 */
package com.lanvebex.i3dx.rest.appservices.api.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnGrantCustom", propOrder = {
    "id",
    "ok",
    "ko"
})
public class UnGrantCustom {

    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected List<String> ok;
    @XmlElement(required = true)
    protected List<String> ko;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    // The list is created on first access, so this never returns null, and edits to the returned
    // list change the object directly.
    public List<String> getOk() {
        if (ok == null) {
            ok = new ArrayList<String>();
        }
        return this.ok;
    }

    public List<String> getKo() {
    	if (ko == null) {
    		ko = new ArrayList<>();
    	}
    	return ko;
    }

    @Override
    public String toString() {
        // Going through getOk() and getKo() here means printing an empty object creates both lists
        // and shows them as [].
        return "UnGrantCustom{" + "id=" + getId() + ", ok=" + getOk() + ", ko=" + getKo() + '}';
    }

}
