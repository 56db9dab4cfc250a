/*
 * Stand-in for the kernel's change-log user fact com.calnera.plmql.cmd.history.IPUserfact: a named
 * group of events logged together, with its origination date and its order in the batch
 * (see README: stubs/).
 */
package com.calnera.plmql.cmd.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IPUserfact {

    /** Merge status of a logged user fact: waiting for the merge, or not subject to it. */
    public static final int _STATUS_PENDING_ = 1;
    public static final int _STATUS_NOT_CMM_SENSITIVE_ = 0;

    private final String name;
    private String id;
    private String userData;
    private Date originated;
    private int order;
    private final List<IPEvent> events = new ArrayList<>();

    public IPUserfact(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public void addEvent(IPEvent event) {
        events.add(event);
    }

    public List<IPEvent> getEvents() {
        return events;
    }

    public Date getOriginated() {
        return originated;
    }

    public Date getOriginatedAsDate() {
        return originated;
    }

    public void setOriginated(Date originated) {
        this.originated = originated;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
