/*
 * Holds a platform download's code level and release together with the set of processes it covers.
 * There is no setter for the processes, so callers add to the set that getProcess returns; the
 * HashSet drops duplicate names and keeps no order.
 */
package com.lanvebex.i3dx.appsservices.dto;

import java.util.HashSet;
import java.util.Set;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Code level of a platform download with its release and processes. */
@XmlAccessorType(XmlAccessType.FIELD)
public class DownloadPlatformLevelDto {
    protected String codeLevel;
    protected String release;
    protected Set<String> process = new HashSet<>();

    public String getCodeLevel() {
        return codeLevel;
    }

    public void setCodeLevel(String value) {
        this.codeLevel = value;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String value) {
        this.release = value;
    }

    public Set<String> getProcess() {
        return process;
    }
}
