package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import org.slf4j.LoggerFactory;

public class UserRole extends BusinessObject {

    public enum Type {
        CUSTOMAPP, CUSTOMROLE, ROLE_WA, ROLE_WU
    }

    public static final String BO_TYPE = "User Role";
    public static final String ATTR_ROLE = "Role ID";
    public static final String ATTR_ROLE_TYPE = "Role Type";
    public static final String ATTR_USER = "User ID";
    public static final String ATTR_TENANT = "Role CEnv";
    public static final String ATTR_ONLINEINSTANCE = "Onlineinstance";
    public static final String ATTR_CASUAL = "Casualhour";
    public static final String ATTR_RESTRICTED = "Role Restricted";
    public static final String ATTR_LICENSED = "Role Licensed";
    public static final String ATTR_CONNECTED = "Role Connected";

    /**
     * Held alongside the "Role Type" attribute; every path that sets either one keeps the two in
     * step.
     */
    private Type type = Type.ROLE_WA;

    /**
     * gets the role ID.
     *
     * @return the id of the UserRole -
     */
    public final String getRoleID() {
        return this.getAttribute(ATTR_ROLE);
    }

    /**
     * sets the role ID.
     *
     * @param name the name to set
     */
    public final void setRoleID(String name) {
        this.setAttribute(ATTR_ROLE, name);
    }

    public final Type getRoleType() {
        return this.type;
    }

    /**
     * gets the user ID.
     *
     * @return the user id of the UserRole -
     */
    public final String getUserID() {
        return this.getAttribute(ATTR_USER);
    }

    /**
     * sets the user ID.
     *
     * @param id the id to set
     */
    public final void setUserID(String id) {
        this.setAttribute(ATTR_USER, id);
    }
    
    /**
     * gets the online instance.
     *
     * @return the online instance -
     */
    public final String getOnlineinstance() {
        return this.getAttribute(ATTR_ONLINEINSTANCE);
    }
    /**
     * sets the online instance.
     *
     * @param id the id to set
     */
    public final void setOnlineinstance(String id){
        this.setAttribute(ATTR_ONLINEINSTANCE, id);
    }
    /**
     * sets the ComputingEnvironment ID.
     *
     * @param cEnv the CEnv to set
     */
    public final void setComputingEnvironment(String cEnv) {
        this.setAttribute(ATTR_TENANT, cEnv);
    }
    
    /**
     * gets the EnvironmentID.
     *
     * @return the Environment id -
     */
    public final String getComputingEnvironment() {
        return this.getAttribute(ATTR_TENANT);
    }
    
    /**
     * gets the casual hour.
     *
     * @return the casual hour of the UserRole -
     */
    public final String getCasualhour() {
        return this.getAttribute(ATTR_CASUAL);
    }

    /**
     * sets the casual hour.
     *
     * @param name the value to set
     */
    public final void setCasualhour(String name) {
        this.setAttribute(ATTR_CASUAL, name);
    }
    
    public final boolean isRestricted() {
        // Only "TRUE" in any letter case counts as true; other values read as false.
        return this.getAttribute(ATTR_RESTRICTED).equalsIgnoreCase("TRUE");
    }
    
    public final void setRestricted(boolean is) {
        this.setAttribute(ATTR_RESTRICTED, is?"TRUE":"FALSE");
    }
    
    public final boolean isLicensed() {
        return this.getAttribute(ATTR_LICENSED).equalsIgnoreCase("TRUE");
    }
    
    public final void setLicensed(boolean is) {
        this.setAttribute(ATTR_LICENSED, is?"TRUE":"FALSE");
    }
    
    public final boolean isConnected() {
        return this.getAttribute(ATTR_CONNECTED).equalsIgnoreCase("TRUE");
    }

    public final void setConnected(boolean is) {
        this.setAttribute(ATTR_CONNECTED, is ? "TRUE" : "FALSE");
    }
    
    public final boolean isCustomApp() {
        return (this.type == Type.CUSTOMAPP);
    }
    
    public final boolean isCustomRole() {
        return (this.type == Type.CUSTOMROLE);
    }
    
    public final boolean isRoleWA() {
        return (this.type == Type.ROLE_WA);
    }
    
    public final boolean isRoleWU() {
        return (this.type == Type.ROLE_WU);
    }
    
    public final void setRoleType(final Type type) {
        if (type!=null) {
            this.type=type;
            // Calls super directly: going through this class's setAttribute would call
            // setRoleType(String) again and recurse back here.
            super.setAttribute(ATTR_ROLE_TYPE, this.type.toString());
        }
    }
    
    public final void setRoleType(final String type) {
        // Null or empty input is ignored and keeps the current type; unknown strings are logged
        // and also leave the type unchanged.
        if (type!=null && !type.isEmpty()) {
            if (type.equalsIgnoreCase(Type.ROLE_WA.toString())) {
                this.setRoleType(Type.ROLE_WA);
            } else if (type.equalsIgnoreCase(Type.ROLE_WU.toString())) {
                this.setRoleType(Type.ROLE_WU);
            } else if (type.equalsIgnoreCase(Type.CUSTOMAPP.toString())) {
                this.setRoleType(Type.CUSTOMAPP);
            } else if (type.equalsIgnoreCase(Type.CUSTOMROLE.toString())) {
                this.setRoleType(Type.CUSTOMROLE);
            } else {
                LoggerFactory.getLogger(UserRole.class).warn("Tried to set type of " + this + " to '" + type + "' which is not a valid value");
            }
        }
    }
    
    /**
     * Writing "Role Type" as a raw attribute also updates the cached enum, so generic attribute
     * loaders keep both in step.
     */
    @Override
    public final void setAttribute(final String key, final String value) {
        super.setAttribute(key, value);
        switch (key) {
        case ATTR_ROLE_TYPE:
            // An invalid value stays stored in the attribute while the enum keeps its previous
            // value, since the string setter only logs it.
            this.setRoleType(value);
            break;
        default:
            break;
        }
    }

    public UserRole(String role) {
        // The role string is passed as the object name with "-" as the second key part.
        super(BO_TYPE, role, "-");
        // Declares each attribute up front so later getters find an entry on a new object.
        this.setAttribute(ATTR_ROLE);
        this.setAttribute(ATTR_USER);
        this.setAttribute(ATTR_TENANT);
        this.setAttribute(ATTR_ONLINEINSTANCE);
        this.setAttribute(ATTR_CASUAL);
        this.setAttribute(ATTR_RESTRICTED);
        this.setAttribute(ATTR_LICENSED);
        this.setAttribute(ATTR_CONNECTED);
        // Also writes "Role Type" as "ROLE_WA", so a new role carries the type attribute
        // explicitly.
        this.setRoleType(Type.ROLE_WA);
    }

    /**
     * creates the UserRole from a Matrix Businessobject object.
     *
     * @param user user
     */
    public UserRole(IBusinessObject user) {
        super(user);
        // The field starts at ROLE_WA, so a missing or unknown stored type leaves it ROLE_WA.
        this.setRoleType(this.getAttribute(ATTR_ROLE_TYPE));
        // Clears the change tracking left by deriving the type, so a loaded object starts with no
        // pending updates.
        this.resetUpdatedAttributes();
    }

    /**
     * hydrates the object with attributes and data of the given Matrix Businessobject object.
     * @param o business object
     */
    @Override
    public void hydrate(IBusinessObject o) {
        super.hydrate(o);
        // Re-derives the enum after hydrating, since super.hydrate may not go through this class's
        // setAttribute.
        this.setRoleType(this.getAttribute(ATTR_ROLE_TYPE));
        this.resetUpdatedAttributes();
    }

    /**
     * produces a pre-formatted multi-line string dump of this object (including contained data).
     * @return the dumped string
     */
    @Override
    public String dump() {
        StringBuilder b = new StringBuilder();
        b.append("UserRole{\n");
        // Indents the inherited dump by one tab per line so it nests inside the braces.
        b.append(super.dump().replaceAll("\n", "\n\t"));
        b.append("}");
        return b.toString();
    }
}
