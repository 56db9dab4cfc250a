/*
 * JAXB-bound wrapper of RoleRequest entries together with counters and a flag that are set
 * separately from the list.
 */
package com.lanvebex.i3dx.appsservices.dto;

import java.util.ArrayList;
import java.util.List;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/** Role requests with their count and unread count. */
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleRequestList {
    /**
     * count and unread are set by the caller and are not derived from data, so they need not match
     * data.size().
     */
    protected int count;
    protected int unread;
    protected boolean selfexp;
    /**
     * There is no setter: the list starts empty and is filled through getData, which returns the
     * field itself.
     */
    protected List<RoleRequest> data = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public void setCount(int value) {
        this.count = value;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int value) {
        this.unread = value;
    }

    public boolean isSelfexp() {
        return selfexp;
    }

    public void setSelfexp(boolean value) {
        this.selfexp = value;
    }

    public List<RoleRequest> getData() {
        return data;
    }
}
