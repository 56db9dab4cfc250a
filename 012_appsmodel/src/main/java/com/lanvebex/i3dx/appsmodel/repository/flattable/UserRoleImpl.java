/*
 * A user role business object whose identity is the role, user and computing environment held in
 * RoleID, UserID and RoleCEnv. Constructors register the full set of flat-table attribute names,
 * and once all three identifying values are non-empty, the object is named
 * "role-user-environment". The role type is kept both in an enum field and in the RoleType
 * attribute: setRoleType(Type) writes both, and setAttribute sends every RoleType write through
 * the string parser so the two stay in step. Boolean flags are stored as "TRUE"/"FALSE" strings.
 * equals and hashCode depend only on the name.
 */
package com.lanvebex.i3dx.appsmodel.repository.flattable;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObject;
import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UserRole implementation
 * 
 */
public class UserRoleImpl extends BusinessObject implements UserRole {

    /**
     * These strings serve as attribute keys and also as column names in the flat-table where
     * clauses built by the relationship repository.
     */
    public static final String ATTR_ROLE = "RoleID";

    public static final String ATTR_ROLE_TYPE = "RoleType";

    public static final String ATTR_USER = "UserID";

    public static final String ATTR_TENANT = "RoleCEnv";

    public static final String ATTR_ONLINEINSTANCE = "Onlineinstance";

    public static final String ATTR_CASUAL = "Casualhour";

    public static final String ATTR_RESTRICTED = "RoleRestricted";

    public static final String ATTR_LICENSED = "RoleLicensed";

    public static final String ATTR_CONNECTED = "RoleConnected";

    public static final String ATTR_GRANTED = "RoleGranted";

    public static final String ATTR_GROUPS = "RoleGroups";

    public static final String BO_TYPE = "UserRole";

    public static final String ATTR_A2X = "RoleA2X";

    /**
     * Defaults to ROLE_WA. A null, empty or unrecognised RoleType string leaves the current value
     * unchanged.
     */
    private Type type = Type.ROLE_WA;
    
    private static final Logger logger = LoggerFactory.getLogger(UserRoleImpl.class);

    public UserRoleImpl(IBusinessObject businessObject) {
        // Copies the given object, then derives the enum from its RoleType text and names the role
        // when all three identifiers are present.
        super(businessObject);
        setRoleType(getAttribute(ATTR_ROLE_TYPE));
        setNameIfPossible();
    }

    public UserRoleImpl(String roleID, String userID, String environmentID) {
    	// Delegates to the name constructor so every attribute is registered, then fills in the
    	// three identifiers. For example, "R1", "U1" and "E1" give the name "R1-U1-E1".
    	this(buildName(roleID, userID, environmentID));
    	logger.trace("init");
        setType(BO_TYPE);

        setAttribute(ATTR_ROLE, roleID);
        setAttribute(ATTR_USER, userID);
        setAttribute(ATTR_TENANT, environmentID);
    }

    public UserRoleImpl(String name) {
        super(BO_TYPE, name, "-");
        logger.trace("init2");
       
        // Registers each attribute name so it appears among the keys, which the MQLObject
        // constructor relies on. RoleType is then set explicitly to ROLE_WA.
        setAttribute(ATTR_ROLE);
        setAttribute(ATTR_USER);
        setAttribute(ATTR_TENANT);
        setAttribute(ATTR_ONLINEINSTANCE);
        setAttribute(ATTR_CASUAL);
        setAttribute(ATTR_RESTRICTED);
        setAttribute(ATTR_LICENSED);
        setAttribute(ATTR_CONNECTED);
        setAttribute(ATTR_GRANTED);
        setAttribute(ATTR_GROUPS);
        setRoleType(Type.ROLE_WA);
        setAttribute(ATTR_A2X);
    }

    public UserRoleImpl() {
        // The name starts empty and stays empty until RoleID, UserID and RoleCEnv are all set. Two
        // such unnamed roles therefore compare equal.
        super(BO_TYPE, "", "-");         
        setAttribute(ATTR_ROLE);
        setAttribute(ATTR_USER);
        setAttribute(ATTR_TENANT);
        setAttribute(ATTR_ONLINEINSTANCE);
        setAttribute(ATTR_CASUAL);
        setAttribute(ATTR_RESTRICTED);
        setAttribute(ATTR_LICENSED);
        setAttribute(ATTR_CONNECTED);
        setAttribute(ATTR_GRANTED);
        setAttribute(ATTR_GROUPS);
        setAttribute(ATTR_ROLE_TYPE);       
        setAttribute(ATTR_A2X);
    }
    
    public UserRoleImpl(MQLObject mqlObject) {
        this();

        // Copies only the keys registered by this(). A RoleType value passes through setAttribute,
        // which also updates the enum. The id, originated and modified fields are read into id,
        // created date and modified date.
        getAttributes().getAttributes().keySet().stream().forEach((key) -> {
            if (mqlObject.hasAttribute("id")) {
                setId(mqlObject.getAttributeAs("id", String.class));
            }
            
            if (mqlObject.hasAttribute("originated")) {
                setCreated(mqlObject.getAttributeAs("originated", String.class));
            }
            
            if (mqlObject.hasAttribute("modified")) {
                setModified(mqlObject.getAttributeAs("modified", String.class));
            }
            
            if (mqlObject.hasAttribute(key)) {
                setAttribute(key, mqlObject.getAttributeAs(key, String.class));
            }
        });
        setNameIfPossible();
    }
    
    private static String buildName(String roleID, String userID, String environmentID) {
        return roleID + "-" + userID + "-" + environmentID;
    }

    private void setNameIfPossible() {
        // Each identifier must be non-null and non-empty. Otherwise the current name is kept, for
        // example "" for the no-arg constructor.
        if (getRoleID() != null && !getRoleID().isEmpty() && getUserID() != null && !getUserID().isEmpty() && getComputingEnvironment() != null && !getComputingEnvironment().isEmpty()) {
            setName(buildName(getRoleID(), getUserID(), getComputingEnvironment()));
            logger.trace("Name of User Role" + getName());
        }
    }
    
    @Override
    public String getRoleID() {
        return getAttribute(ATTR_ROLE);
    }

    @Override
    public void setRoleID(String attrRole) {
        setAttribute(ATTR_ROLE, attrRole);
    }

    @Override
    public Type getRoleType() {
        return this.type;
    }

     @Override
    public final void setRoleType(String attrRoleType) {
        if(attrRoleType==null || attrRoleType.isEmpty())
            return;
        
        if(attrRoleType.equalsIgnoreCase(Type.ROLE_WA.toString())) {
            setRoleType(Type.ROLE_WA);
        } else if(attrRoleType.equalsIgnoreCase(Type.ROLE_WU.toString())) {
            setRoleType(Type.ROLE_WU);
        } else if(attrRoleType.equalsIgnoreCase(Type.CUSTOMAPP.toString())) {
            setRoleType(Type.CUSTOMAPP);
        } else if(attrRoleType.equalsIgnoreCase(Type.CUSTOMROLE.toString())) {
            setRoleType(Type.CUSTOMROLE);
        } else {   
            LoggerFactory.getLogger(UserRole.class).warn("Tried to set type of " + this + " to '" + attrRoleType + "' which is not a valid value");            
            }
        
    }
    
   
    @Override
    public String getUserID() {
        return getAttribute(ATTR_USER);
    }

    @Override
    public void setUserID(String ID) {
        setAttribute(ATTR_USER, ID);
    }

    @Override
    public String getOnlineinstance() {
        return getAttribute(ATTR_ONLINEINSTANCE);
    }

    @Override
    public void setOnlineinstance(String instace) {
        setAttribute(ATTR_ONLINEINSTANCE, instace);
    }

    @Override
    public String getComputingEnvironment() {
        return getAttribute(ATTR_TENANT);
    }

    @Override
    public void setComputingEnvironment(String Tenant) {
        setAttribute(ATTR_TENANT, Tenant);
    }

    @Override
    public String getCasualhour() {
        return getAttribute(ATTR_CASUAL);
    }

    @Override
    public void setCasualhour(String hour) {
        setAttribute(ATTR_CASUAL, hour);
    }

    @Override
    public boolean isRestricted() {
        // Only "TRUE", in any case, counts as true. This holds for the other flag getters as well.
        return getAttribute(ATTR_RESTRICTED).equalsIgnoreCase("TRUE");
    }

    @Override
    public void setRestricted(boolean isRestricted) {
        setAttribute(ATTR_RESTRICTED, isRestricted? "TRUE" : "FALSE");
    }

    @Override
    public boolean isLicensed() {
        return getAttribute(ATTR_LICENSED).equalsIgnoreCase("TRUE");
    }

    @Override
    public void setLicensed(boolean isLicensed) {
        setAttribute(ATTR_LICENSED, isLicensed? "TRUE" : "FALSE");
    }

    @Override
    public boolean isConnected() {
        return getAttribute(ATTR_CONNECTED).equalsIgnoreCase("TRUE");
    }

    @Override
    public void setConnected(boolean isConnected) {
        setAttribute(ATTR_CONNECTED, isConnected? "TRUE" : "FALSE");
    }

    @Override
    public boolean isGranted() {        
        // An empty value also counts as granted. Only text other than "TRUE" or "" gives false.
        return getAttribute(ATTR_GRANTED).equalsIgnoreCase("TRUE") || getAttribute(ATTR_GRANTED).equalsIgnoreCase("") ;
    }

    @Override
    public void setGranted(boolean isGranted) {
        setAttribute(ATTR_GRANTED, isGranted? "TRUE" : "FALSE");
    }

    @Override
    public String getGroups() {
        return getAttribute(ATTR_GROUPS);
    }

    @Override
    public void setGroups(String groups) {
        setAttribute(ATTR_GROUPS, groups);
    }
    
    @Override
    public void addGroup(String groups) {
    	// Appends a comma and then the new group, so an empty current value gives a leading comma.
    	// For example, "" plus "G1" becomes ",G1".
    	StringBuilder s = new StringBuilder();
    	s.append(getAttribute(ATTR_GROUPS)).append(",").append(groups);    	
        setAttribute(ATTR_GROUPS, s.toString());
    }

    @Override
    public boolean isCustomApp() {
        return this.type == Type.CUSTOMAPP;
    }

    @Override
    public boolean isCustomRole() {
        return this.type == Type.CUSTOMROLE;
    }
    
    @Override
    public boolean isRoleWA(){
        return this.type == Type.ROLE_WA;
    }

    @Override
    public final boolean isRoleWU() {        
        return this.type == Type.ROLE_WU;
    }

    @Override
    public boolean isA2x() {
        return getAttribute(ATTR_A2X).equalsIgnoreCase("TRUE");
    }

    @Override
    public void setA2x(boolean isA2x) {
        setAttribute(ATTR_A2X, isA2x ? "TRUE" : "FALSE");
    }



    @Override
    public void setRoleType(Type type) {
        if (type == null) {
            return;
        }
        this.type = type;
        super.setAttribute(ATTR_ROLE_TYPE, this.type.toString());
    }

    @Override
    public final void setAttribute(final String name, final String value) {
        super.setAttribute(name, value);

        switch (name) {
            case ATTR_ROLE_TYPE:
                setRoleType(value);
                break;
           
        }
    }


    @Override
    public void hydrate(IBusinessObject businessObject) { 
        // After copying, the enum is re-derived from RoleType before resetUpdatedAttributes runs,
        // and the name is then rebuilt from the loaded identifiers.
        super.hydrate(businessObject);
        setRoleType(getAttribute(ATTR_ROLE_TYPE));        
        resetUpdatedAttributes();
        setNameIfPossible();

    }

    @Override
    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("UserRole").append("{").append("\n");
        // The parent's dump is nested inside "UserRole{...}", with each of its continuation lines
        // indented by a tab.
        sb.append(super.dump().replaceAll("\n", "\n\t"));
        sb.append("}");

        return sb.toString();
    }

    @Override
    public String getBoType(){
        return BO_TYPE;
    }
    
    @Override
    public String getAttrRole(){
        return ATTR_ROLE;
    }
           
    @Override
    public String getAttrUser(){
        return ATTR_USER;
    }
       
    
    @Override
    public String getAttrTenant(){
        return ATTR_TENANT;
    }

    
    @Override
    public String getAttrOnlineinstance(){
        return ATTR_ONLINEINSTANCE;
    }

    
    @Override
    public String getAttrCasual(){
        return ATTR_CASUAL;
    }

    
    @Override
    public String getAttrRestricted(){
        return ATTR_RESTRICTED;
    }

    
    @Override
    public String getAttrLicensed(){
        return ATTR_LICENSED;
    }

    @Override
    public String getAttrConnected(){
        return ATTR_CONNECTED;
    }

    
    @Override
    public String getAttrGranted(){
        return ATTR_GRANTED;
    }

    
    @Override
    public String getAttrGroups(){
        return ATTR_GROUPS;
    }

    
    @Override
    public String getAttrRoleType(){
        return ATTR_ROLE_TYPE;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 61 * hash + Objects.hashCode(this.getName());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UserRole other = (UserRole) obj;

        return this.getName().equals(other.getName());
    }


}
