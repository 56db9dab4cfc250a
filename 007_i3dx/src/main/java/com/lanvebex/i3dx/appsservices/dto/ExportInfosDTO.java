/*
 * Captures a snapshot of an IExport (state, file name, message and modification date) for XML
 * output; the public constructor reads them once through private setters, so instances cannot be
 * changed afterwards.
 */
package com.lanvebex.i3dx.appsservices.dto;

import com.lanvebex.i3dx.appsmodel.repository.IExport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;

/**
 * State, fileName, message and modified are listed in propOrder, since access is by FIELD and
 * modified is also a bound field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExportInfos", propOrder = {
        "state",
        "fileName",
        "message",
        "modified"
})


public class ExportInfosDTO {

    private IExport.State state;
    private String fileName;
    private String message;
    private Date modified;


    // JAXB needs a no-argument constructor to create instances; keeping it private stops other
    // code from building an empty DTO.
    private ExportInfosDTO() {
        super();
    }

    public ExportInfosDTO(IExport exp) {
        super();
        setState(exp.getState());
        setFileName(exp.getFileName());
        setMessage( exp.getMessage());
        setLastModified(exp.getModified());
    }

    private void setLastModified(Date modified) {
        this.modified = modified;
    }


    private void setMessage(String msg) {
        this.message = msg;
    }

    private void setFileName(String fName) {
        this.fileName = fName;
    }

    private void setState(IExport.State state) {
        this.state = state;
    }

    /**
     * State element
     * @return
     */
    public String getState() {
        // Returns the state's string value rather than the enum; a null state makes this call
        // throw a NullPointerException.
        return state.getValue();
    }

    /**
     * fileName element
     * @return
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * messsage element
     * @return
     */
    public String getMessage() {
        return message;
    }

    // With field access the XML element is named after the field, modified, not after this getter.
    public Date getLastModified() {
        return modified;
    }
}
