/*
 * JAXB-bound holder of a tag's three optional owner parts: user, organization and project.
 * propOrder fixes that element order when marshalling. Each field has a plain getter and setter.
 */
package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type ownership of the tags schema: who owns a tag (user, organization, project), each
 * optional.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ownership", propOrder = { "user", "organization", "project" })
public class Ownership
{
    // An unset part stays null, and JAXB leaves a null element out of the output rather than
    // writing it empty.
    protected String user;
    protected String organization;
    protected String project;

    public String getUser()
    {
        return user;
    }

    public void setUser(String value)
    {
        this.user = value;
    }

    public String getOrganization()
    {
        return organization;
    }

    public void setOrganization(String value)
    {
        this.organization = value;
    }

    public String getProject()
    {
        return project;
    }

    public void setProject(String value)
    {
        this.project = value;
    }
}
