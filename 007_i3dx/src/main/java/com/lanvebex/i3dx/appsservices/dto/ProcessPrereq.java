/*
 * JAXB-bound holder, mapped field by field (XmlAccessType.FIELD), of a prerequisite: a type
 * string, an empty flag and a list of Process entries.
 */
package com.lanvebex.i3dx.appsservices.dto;

import java.util.ArrayList;
import java.util.List;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Prerequisites of a role: "and" or "or" of roles. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessPrereq {
    protected String type;
    protected boolean empty;
    /**
     * Starts as an empty list and has no setter, so callers add to the list getProcess returns,
     * which is the field itself.
     */
    protected List<Process> process = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean value) {
        this.empty = value;
    }

    public List<Process> getProcess() {
        return process;
    }
}
