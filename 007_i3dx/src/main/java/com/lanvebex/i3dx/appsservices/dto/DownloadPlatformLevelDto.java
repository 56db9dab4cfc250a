package com.lanvebex.i3dx.appsservices.dto;

import java.util.ArrayList;
import java.util.List;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Code level of a platform download with its release and processes. */
@XmlAccessorType(XmlAccessType.FIELD)
public class DownloadPlatformLevelDto {
    protected String codeLevel;
    protected String release;
    protected List<String> process = new ArrayList<>();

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

    public List<String> getProcess() {
        return process;
    }
}
