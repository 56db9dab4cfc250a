/*
 * Models a "3DCompass Session" business object whose user, ID, platform, service, pod URL and VM
 * IP are plain string attributes. The session state is held in two places: the State field and the
 * ATTR_STATE string. The two stay in step in both directions: setSessionState(State) writes the
 * enum name into the attribute, and the overridden setAttribute parses any ATTR_STATE write back
 * into the field. The IBusinessObject constructor and hydrate both reread the state from the
 * stored attribute.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import org.slf4j.LoggerFactory;

public class Session extends BusinessObject {
    public static enum State {
        PENDING, ACTIVE, TIMEOUT, KO
    }

    public static final String BO_TYPE = "3DCompass Session";
    public static final String ATTR_USER = "Session User";
    public static final String ATTR_ID = "Session ID";
    public static final String ATTR_PLATFORM = "Platform ID";
    public static final String ATTR_SERVICE = "Service Name";
    public static final String ATTR_STATE = "Session State";
    public static final String ATTR_VMIP = "Session vmIP";
    public static final String ATTR_PODURL = "Session PodURL";

    /**
     * Session state
     */
    private State state = State.PENDING;


    /**
     * Session attributes
     */
    public final String getSessionUser() {
        return getAttribute(ATTR_USER);
    }

    public final void setSessionUser(String sessionUser) {
        this.setAttribute(ATTR_USER, sessionUser);
    }

    public final String getSessionID() {
        return getAttribute(ATTR_ID);
    }

    public final void setSessionID(String sessionID) {
        this.setAttribute(ATTR_ID, sessionID);
    }

    public final String getPlatformID() {
        return getAttribute(ATTR_PLATFORM);
    }

    public final void setPlatformID(String platformID) {
        this.setAttribute(ATTR_PLATFORM, platformID);
    }

    public final String getServiceName() {
        return getAttribute(ATTR_SERVICE);
    }

    public final void setServiceName(String serviceName) {
        this.setAttribute(ATTR_SERVICE, serviceName);
    }

    public final State getSessionState() {
        return state;
    }

    public final boolean isPending() {
        return state == State.PENDING;
    }

    public final boolean isActive() {
        return state == State.ACTIVE;
    }

    public final boolean isKO() {
        return state == State.KO;
    }

    public final boolean isTimeOut() {
        return state == State.TIMEOUT;
    }

    /**
     * Null is ignored. It writes through super.setAttribute rather than this.setAttribute, because
     * the override would parse the string again and call back into this method without end.
     */
    public final void setSessionState(State state) {
        if (state != null) {
            this.state = state;
            super.setAttribute(ATTR_STATE, this.state.toString());
        }
    }

    /**
     * Stores the raw value first; only ATTR_STATE then goes on to update the field.
     */
    @Override
    public final void setAttribute(String name, String value) {
        super.setAttribute(name, value);

        // Behavior for synchronous attributes
        switch (name) {
            case ATTR_STATE:
                setSessionState(value);
                break;
        }
    }

    /**
     * Null or empty input is skipped silently. Matching ignores case, so "active" becomes ACTIVE
     * and the attribute is rewritten as "ACTIVE". An unrecognised value is logged and leaves the
     * field unchanged.
     */
    public final void setSessionState(String state) {
        if (state != null && !state.isEmpty()) {
            if (state.equalsIgnoreCase(Session.State.PENDING.toString())) setSessionState(Session.State.PENDING);
            else if (state.equalsIgnoreCase(Session.State.ACTIVE.toString())) setSessionState(Session.State.ACTIVE);
            else if (state.equalsIgnoreCase(Session.State.KO.toString())) setSessionState(Session.State.KO);
            else if (state.equalsIgnoreCase(Session.State.TIMEOUT.toString())) setSessionState(Session.State.TIMEOUT);
            else LoggerFactory.getLogger(Session.class).warn("Tried to set state of " + this + " to '" + state + "' which is not a valid value");
        }
    }

    public final String getVMIP() {
        return getAttribute(ATTR_VMIP);
    }

    public final void setVMIP(String vmIP) {
        this.setAttribute(ATTR_VMIP, vmIP);
    }

    public final String getPodURL() {
        return getAttribute(ATTR_PODURL);
    }

    public final void setPodURL(String pod) {
        this.setAttribute(ATTR_PODURL, pod);
    }

    public Session(String id) {
        super(BO_TYPE, id, "-");
        setAttribute(ATTR_USER);
        setAttribute(ATTR_ID);
        setAttribute(ATTR_PLATFORM);
        setAttribute(ATTR_SERVICE);
        setAttribute(ATTR_PODURL);
        setAttribute(ATTR_VMIP);
        // The field already starts as PENDING; this call is what writes "PENDING" into ATTR_STATE.
        setSessionState(State.PENDING);
    }

    public Session(IBusinessObject bo) {
        super(bo);
        // Field initializers run only after super(bo) returns, so the state is reread from the
        // attribute here; a null or empty value leaves it PENDING.
        setSessionState(getAttribute(ATTR_STATE));
    }

    @Override
    public void hydrate(IBusinessObject bo) {
        super.hydrate(bo);

        // Behavior for synchronous attributes
        setSessionState(getAttribute(ATTR_STATE));

        // Comes after the state sync, since that sync rewrites ATTR_STATE with the normalised enum
        // name.
        resetUpdatedAttributes();
    }
}
