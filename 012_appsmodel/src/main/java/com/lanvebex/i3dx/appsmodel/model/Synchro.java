/*
 * Models a "Service Synchro" business object. It holds string attributes for the user, the
 * environment and one value per application (Enovia, Swym, IFWE, 6WTag, RTC, DSxClient, MyApps).
 * The synchro type is held both as the Type field and as the ATTR_TYPE string.
 * setSynchroType(Type) writes the enum name into the attribute, and the overridden setAttribute
 * parses any ATTR_TYPE write back into the field. fetchAll queries all such objects with those
 * attributes selected and wraps each row through the IBusinessObject constructor, which rereads
 * the type.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class Synchro extends BusinessObject {

    public static enum Type {
        PlatformTicket, Grant, Ungrant, Role, License, NativeLicenses
    }

    public static final String BO_TYPE = "Service Synchro";
    public final static String ATTR_USER = "Synchro User";
    public final static String ATTR_ENVIRONMENT = "Synchro Environment";
    public final static String ATTR_TYPE = "Synchro Type";
    public final static String ATTR_ENOVIA = "Synchro Enovia";
    public final static String ATTR_SWYM = "Synchro Swym";
    public final static String ATTR_IFWE = "Synchro IFWE";
    public final static String ATTR_6WTAG = "Synchro 6WTag";
    public final static String ATTR_RTC = "Synchro RTC";
    public final static String ATTR_DSXCLIENT = "Synchro DSxClient";
    public final static String ATTR_MYAPPS = "Synchro MyApps";

    public String getUser() {
        return getAttribute(ATTR_USER);
    }

    public void setUser(String user) {
        this.setAttribute(ATTR_USER, user);
    }

    public String getEnvironment() {
        return getAttribute(ATTR_ENVIRONMENT);
    }

    public void setEnvironment(String environment) {
        this.setAttribute(ATTR_ENVIRONMENT, environment);
    }

    public String getEnovia() {
        return getAttribute(ATTR_ENOVIA);
    }

    public void setEnovia(String user) {
        this.setAttribute(ATTR_ENOVIA, user);
    }

    public String getSwym() {
        return getAttribute(ATTR_SWYM);
    }

    public void setSwym(String user) {
        this.setAttribute(ATTR_SWYM, user);
    }

    public String getIFWE() {
        return getAttribute(ATTR_IFWE);
    }

    public void setIFWE(String user) {
        this.setAttribute(ATTR_IFWE, user);
    }

    public String get6WTag() {
        return getAttribute(ATTR_6WTAG);
    }

    public void set6WTag(String user) {
        this.setAttribute(ATTR_6WTAG, user);
    }

    public String getRTC() {
        return getAttribute(ATTR_RTC);
    }

    public void setRTC(String user) {
        this.setAttribute(ATTR_RTC, user);
    }

    public String getDSxClient() {
        return getAttribute(ATTR_DSXCLIENT);
    }

    public void setDSxClient(String user) {
        this.setAttribute(ATTR_DSXCLIENT, user);
    }

    public String getMyApps() {
        return getAttribute(ATTR_MYAPPS);
    }

    public void setMyApps(String user) {
        this.setAttribute(ATTR_MYAPPS, user);
    }

    /**
     * Defaults to PlatformTicket; the two setSynchroType methods keep it equal to the ATTR_TYPE
     * attribute.
     */
    private Type synchroType = Type.PlatformTicket;

    public Type getSynchroType() {
        return this.synchroType;
    }

    /**
     * Null is ignored. Uses super.setAttribute so the override does not parse the value again and
     * loop back here.
     */
    public final void setSynchroType(Type type) {
        if (type != null) {
            this.synchroType = type;
            super.setAttribute(ATTR_TYPE, this.synchroType.toString());
        }
    }

    /**
     * Scans Type.values() ignoring case, so "grant" selects Grant and the attribute is rewritten
     * as "Grant". No match logs a warning and keeps the current type.
     */
    public final void setSynchroType(String type) {
        for (Type e : Type.values()) {
            if (type.equalsIgnoreCase(e.toString())) {
                setSynchroType(e);
                return;
            }
        }
        LoggerFactory.getLogger(Synchro.class).warn("Tried to set synchro type of " + this + " to '" + type + "' which is not a valid value");
    }

    @Override
    public final void setAttribute(String name, String value) {
        // Stores the raw value first; for ATTR_TYPE the switch then normalises it through
        // setSynchroType(String).
        super.setAttribute(name, value);

        // Behavior for synchronous attributes
        switch (name) {
            case ATTR_TYPE:
                setSynchroType(value);
                break;
        }
    }

    public Synchro(String name) {
        super(BO_TYPE, name, "-");
        // The field is already PlatformTicket; this call copies it into ATTR_TYPE, since the field
        // initializer alone never touches the attribute.
        setSynchroType(this.synchroType);
        setAttribute(ATTR_USER);
        setAttribute(ATTR_ENVIRONMENT);
        setAttribute(ATTR_ENOVIA);
        setAttribute(ATTR_SWYM);
        setAttribute(ATTR_IFWE);
        setAttribute(ATTR_RTC);
        setAttribute(ATTR_6WTAG);
        setAttribute(ATTR_DSXCLIENT);
        setAttribute(ATTR_MYAPPS);
    }

    public Synchro(IBusinessObject bo) {
        super(bo);
        // Field initializers run after super(bo) returns, so the type is parsed again here from
        // the stored attribute before resetUpdatedAttributes is called.
        setSynchroType(getAttribute(ATTR_TYPE));
        resetUpdatedAttributes();
    }

    @Override
    public void hydrate(IBusinessObject bo) {
        super.hydrate(bo);

        // Behavior for synchronous attributes
        setSynchroType(getAttribute(ATTR_TYPE));

        // Comes after the sync above, which rewrites ATTR_TYPE.
        resetUpdatedAttributes();
    }

    /**
     * Loads every "Service Synchro" object with the listed attributes selected, and wraps each row
     * in a Synchro.
     */
    public static List<Synchro> fetchAll(Matrix mtx) throws MQLException {
        // ATTR_TYPE must stay among the selected attributes, because the Synchro(bo) constructor
        // below parses it into synchroType.
        List<IBusinessObject> list = mtx.fetchAll(BO_TYPE, "*", "-", new MQLFactory().select()
                .addAttribute(ATTR_USER)
                .addAttribute(ATTR_ENVIRONMENT)
                .addAttribute(ATTR_TYPE)
                .addAttribute(ATTR_ENOVIA)
                .addAttribute(ATTR_SWYM)
                .addAttribute(ATTR_IFWE)
                .addAttribute(ATTR_RTC)
                .addAttribute(ATTR_6WTAG)
                .addAttribute(ATTR_DSXCLIENT)
                .addAttribute(ATTR_MYAPPS));
        final List<Synchro> result = new ArrayList<>();
        // Builds one Synchro per returned row, in the order the query returned them; an empty
        // result gives an empty list.
        for (IBusinessObject bo : list) {
            result.add(new Synchro(bo));
        }
        return result;
    }
}
