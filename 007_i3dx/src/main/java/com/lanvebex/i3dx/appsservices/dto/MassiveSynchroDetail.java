/*
 * Describes one massive synchro with its id and name, the administrator who ran it, the file name,
 * an integer status and count, the per-user result lines, and a list of id-name pairs. Both lists
 * start empty and have no setter, so callers add to the lists that getUsers and getStatuslist
 * return.
 */
package com.lanvebex.i3dx.appsservices.dto;

import java.util.ArrayList;
import java.util.List;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Massive synchro with its admin, file, status and users. */
@XmlAccessorType(XmlAccessType.FIELD)
public class MassiveSynchroDetail {
    protected String id;
    protected String name;
    /**
     * A nested User object, bound as a whole, which stays null until setAdmin is called.
     */
    protected User admin;
    protected String filename;
    protected int status;
    /**
     * Set on its own, so it is not the size of users unless the caller makes it so.
     */
    protected int count;
    protected List<MassiveSynchroUserDto> users = new ArrayList<>();
    protected List<CoupleIDName> statuslist = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public User getAdmin() {
        return admin;
    }

    public void setAdmin(User value) {
        this.admin = value;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String value) {
        this.filename = value;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int value) {
        this.status = value;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        this.count = value;
    }

    public List<MassiveSynchroUserDto> getUsers() {
        return users;
    }

    public List<CoupleIDName> getStatuslist() {
        return statuslist;
    }
}
