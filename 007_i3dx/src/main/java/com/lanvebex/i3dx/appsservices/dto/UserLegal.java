package com.lanvebex.i3dx.appsservices.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * User status for Legal
 * 
 * <complexType name="UserLegal">
 * <complexContent>
 * <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * <sequence>
 * <element name="status" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 * <element name="statusTOS" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 * <element name="statusDP" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 * <element name="statusCookies" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 * <element name="accepted" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 * <element name="acceptedTOS" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 * <element name="acceptedDP" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 * <element name="acceptedCookies" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 * </sequence>
 * </restriction>
 * </complexContent>
 * </complexType>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserLegal", propOrder = {
        "status",
        "statusTOS",
        "statusDP",
        "statusCookies",
        "accepted",
        "acceptedTOS",
        "acceptedDP",
        "acceptedCookies"
})
public class UserLegal {

    // A primitive boolean, so an unset flag is written as false rather than left out.
    protected boolean status;

    protected boolean statusTOS;

    protected boolean statusDP;

    protected boolean statusCookies;

    // The accepted flags are kept apart from the status flags and are set on their own; no code
    // here ties one to the other.
    protected boolean accepted;

    protected boolean acceptedTOS;

    protected boolean acceptedDP;

    protected boolean acceptedCookies;

    /**
     * Gets the value of the status property.
     *
     */
    public boolean isStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     *
     */
    public void setStatus(boolean value) {
        status = value;
    }

    /**
     * Gets the value of the statusTOS property.
     *
     */
    public boolean isStatusTOS() {
        return statusTOS;
    }

    /**
     * Sets the value of the statusTOS property.
     *
     */
    public void setStatusTOS(boolean value) {
        statusTOS = value;
    }

    /**
     * Gets the value of the statusDP property.
     *
     */
    public boolean isStatusDP() {
        return statusDP;
    }

    /**
     * Sets the value of the statusDP property.
     *
     */
    public void setStatusDP(boolean value) {
        statusDP = value;
    }

    /**
     * Gets the value of the statusCookies property.
     *
     */
    public boolean isStatusCookies() {
        return statusCookies;
    }

    /**
     * Sets the value of the statusCookies property.
     *
     */
    public void setStatusCookies(boolean value) {
        statusCookies = value;
    }

    /**
     * Gets the value of the accepted property.
     *
     */
    public boolean isAccepted() {
        return accepted;
    }

    /**
     * Sets the value of the accepted property.
     *
     */
    public void setAccepted(boolean value) {
        accepted = value;
    }

    /**
     * Gets the value of the acceptedTOS property.
     *
     */
    public boolean isAcceptedTOS() {
        return acceptedTOS;
    }

    /**
     * Sets the value of the acceptedTOS property.
     *
     */
    public void setAcceptedTOS(boolean value) {
        acceptedTOS = value;
    }

    /**
     * Gets the value of the acceptedDP property.
     *
     */
    public boolean isAcceptedDP() {
        return acceptedDP;
    }

    /**
     * Sets the value of the acceptedDP property.
     *
     */
    public void setAcceptedDP(boolean value) {
        acceptedDP = value;
    }

    /**
     * Gets the value of the acceptedCookies property.
     *
     */
    public boolean isAcceptedCookies() {
        return acceptedCookies;
    }

    /**
     * Sets the value of the acceptedCookies property.
     *
     */
    public void setAcceptedCookies(boolean value) {
        acceptedCookies = value;
    }
}
