/*
 * JAXB-bound user record, mapped field by field: identifiers, e-mail, names, city and country, and
 * agreement and role as strings, plus an int casual value and three boolean flags. It has only
 * plain getters and setters, with no validation, so any value the source sends is kept as is.
 */
package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** User as the apps services answer it. */
@XmlAccessorType(XmlAccessType.FIELD)
public class User {
    /**
     * id and uid are separate strings, and nothing in the class ties one to the other.
     */
    protected String id;
    protected String uid;
    protected String email;
    protected String firstname;
    protected String lastname;
    protected String city;
    protected String country;
    /**
     * agreement and role are free strings; no set of allowed values is enforced here.
     */
    protected String agreement;
    protected String role;
    /**
     * An int that stays 0 when the source gives no value.
     */
    protected int casual;
    /**
     * The three flags default to false when absent from the source.
     */
    protected boolean granted;
    protected boolean disabled;
    protected boolean active;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String value) {
        this.firstname = value;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String value) {
        this.lastname = value;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public String getAgreement() {
        return agreement;
    }

    public void setAgreement(String value) {
        this.agreement = value;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String value) {
        this.role = value;
    }

    public int getCasual() {
        return casual;
    }

    public void setCasual(int value) {
        this.casual = value;
    }

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean value) {
        this.granted = value;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean value) {
        this.disabled = value;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean value) {
        this.active = value;
    }
}
