/*
 * Maps a user-role record onto a generic business object. Each role property is stored as a named
 * string attribute through the inherited getAttribute and setAttribute, and the role's kind is
 * also cached in the type field. The constructors register the attribute names and default the
 * kind to ROLE_WA. Loading from an existing object, or calling hydrate, reads the Role Type
 * attribute back into the field and then calls resetUpdatedAttributes. The overridden setAttribute
 * keeps the field in step whenever Role Type is written by key. Boolean properties are stored as
 * the strings TRUE and FALSE.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;

import org.slf4j.LoggerFactory;

public class UserRoleImpl extends BusinessObject implements UserRole {

  protected static final String BO_TYPE = "User Role";
  protected static final String ATTR_ROLE = "Role ID";
  protected static final String ATTR_ROLE_TYPE = "Role Type";
  protected static final String ATTR_USER = "User ID";
  protected static final String ATTR_TENANT = "Role CEnv";
  protected static final String ATTR_ONLINEINSTANCE = "Onlineinstance";
  protected static final String ATTR_CASUAL = "Casualhour";
  protected static final String ATTR_RESTRICTED = "Role Restricted";
  protected static final String ATTR_LICENSED = "Role Licensed";
  protected static final String ATTR_CONNECTED = "Role Connected";
  protected static final String ATTR_GRANTED = "Role Granted";
  protected static final String ATTR_GROUPS = "Role Groups";

  /**
   * Cached role kind; setRoleType(Type) writes the same value into the Role Type attribute, so the
   * two match.
   */
  private UserRole.Type type = Type.ROLE_WA;

  /**
   * Constructor
   * 
   * @param objectId (Mandatory) an non empty non null String
   */
  public UserRoleImpl(String objectId) {
    super(BO_TYPE, objectId, "-");
    setAttributes();
  }

  /**
   * Constructor
   */
  public UserRoleImpl() {
    super();
    setAttributes();
  }

  /**
   * Shared by the id and no-argument constructors. It sets the type name, registers each attribute
   * name and writes ROLE_WA into both the field and the Role Type attribute; Role Type is not in
   * the registered list and is set only through setRoleType.
   */
  private void setAttributes() {
    setType(BO_TYPE);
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
  }

  /**
   * Constructor for a new RoleUser that will be pushed to matrix
   * 
   * @param roleID (Mandatory) an non empty non null String
   * @param userID (Mandatory) an non empty non null String
   * @param cenv (Mandatory) an non empty non null String
   */
  public UserRoleImpl(String roleID, String userID, String cenv) {
    // The object id joins the three values with hyphens, e.g. roleID "R1", userID "u1" and cenv
    // "T1" give "R1-u1-T1"; the same values are then also stored as separate attributes.
    this(roleID + "-" + userID + "-" + cenv);
    setRoleID(roleID);
    setUserID(userID);
    setComputingEnvironment(cenv);
  }

  /**
   * Constructor to load a Role from matrix
   * 
   * @param mqlRole A role fetched using matrix functions
   */
  public UserRoleImpl(IBusinessObject mqlRole) {
    super(mqlRole);
    // Turns the stored kind text into the enum; null or empty text leaves the ROLE_WA default from
    // the field initializer.
    setRoleType(getAttribute(ATTR_ROLE_TYPE));
    // setRoleType rewrites the Role Type attribute, so the reset has to come after it.
    resetUpdatedAttributes();
  }

  @Override
  public String getBoType() {
    return BO_TYPE;
  }
  
  @Override
  public String getAttrRole() {
    return ATTR_ROLE;
  }
  
  @Override
  public String getAttrUser() {
    return ATTR_USER;
  }
  
  @Override
  public String getAttrTenant() {
    return ATTR_TENANT;
  }
  
  @Override
  public String getAttrOnlineinstance() {
    return ATTR_ONLINEINSTANCE;
  }
  
  @Override
  public String getAttrCasual() {
    return ATTR_CASUAL;
  }
  
  @Override
  public String getAttrRestricted() {
    return ATTR_RESTRICTED;
  }
  
  @Override
  public String getAttrLicensed() {
    return ATTR_LICENSED;
  }
  
  @Override
  public String getAttrConnected() {
    return ATTR_CONNECTED;
  }
  
  @Override
  public String getAttrGranted() {
    return ATTR_GRANTED;
  }

  @Override
  public String getAttrGroups() {
    return ATTR_GROUPS;
  }

  @Override
  public String getAttrRoleType() {
    return ATTR_ROLE_TYPE;
  }

  @Override
  final public String getRoleID() {
    return getAttribute(ATTR_ROLE);
  }

  @Override
  final public void setRoleID(String uid) {
    setAttribute(ATTR_ROLE, uid);
  }

  @Override
  final public UserRole.Type getRoleType() {
    return type;
  }

  @Override
  final public void setRoleType(String type) {
    // Null or empty text is ignored. Otherwise the text is matched case-insensitively against each
    // kind's toString, and text matching no kind logs a warning and leaves the kind unchanged.
    if(type != null && !type.isEmpty()) {
      if(type.equalsIgnoreCase(Type.ROLE_WA.toString())) {
        setRoleType(Type.ROLE_WA);
      } else if(type.equalsIgnoreCase(Type.ROLE_WU.toString())) {
        setRoleType(Type.ROLE_WU);
      } else if(type.equalsIgnoreCase(Type.CUSTOMAPP.toString())) {
        setRoleType(Type.CUSTOMAPP);
      } else if(type.equalsIgnoreCase(Type.CUSTOMROLE.toString())) {
        setRoleType(Type.CUSTOMROLE);
      } else {
        LoggerFactory.getLogger(UserRole.class).warn("Tried to set type of " + this + " to '" + type + "' which is not a valid value");
      }
    }
  }

  @Override
  final public String getUserID() {
    return getAttribute(ATTR_USER);
  }

  @Override
  final public void setUserID(String user) {
    setAttribute(ATTR_USER, user);
  }

  @Override
  final public String getOnlineinstance() {
    return getAttribute(ATTR_ONLINEINSTANCE);
  }

  @Override
  final public void setOnlineinstance(String db) {
    setAttribute(ATTR_ONLINEINSTANCE, db);
  }

  @Override
  final public String getComputingEnvironment() {
    return getAttribute(ATTR_TENANT);
  }

  @Override
  final public void setComputingEnvironment(String tenant) {
    setAttribute(ATTR_TENANT, tenant);
  }

  @Override
  final public String getCasualhour() {
    return getAttribute(ATTR_CASUAL);
  }

  @Override
  final public void setCasualhour(String value) {
    setAttribute(ATTR_CASUAL, value);
  }

  @Override
  final public boolean isRestricted() {
    // The comparison ignores case, so stored "true" or "TRUE" read as true and any other text
    // reads as false.
    return getAttribute(ATTR_RESTRICTED).equalsIgnoreCase("TRUE");
  }
  
  @Override
  final public void setRestricted(boolean isRestricted) {
    setAttribute(ATTR_RESTRICTED, isRestricted?"TRUE":"FALSE");
  }
  
  @Override
  final public boolean isLicensed() {
    return getAttribute(ATTR_LICENSED).equalsIgnoreCase("TRUE");
  }
  
  @Override
  final public void setLicensed(boolean isLicensed) {
    setAttribute(ATTR_LICENSED, isLicensed?"TRUE":"FALSE");
  }

  @Override
  final public boolean isConnected() {
    return getAttribute(ATTR_CONNECTED).equalsIgnoreCase("TRUE");
  }
  
  @Override
  final public void setConnected(boolean isConnected) {
    setAttribute(ATTR_CONNECTED, isConnected?"TRUE":"FALSE");
  }

  @Override
  final public boolean isGranted() {
    return getAttribute(ATTR_GRANTED).equalsIgnoreCase("TRUE");
  }
  
  @Override
  final public void setGranted(boolean isGranted) {
    setAttribute(ATTR_GRANTED, isGranted?"TRUE":"FALSE");
  }
  
  @Override
  final public String getGroups() {
    return getAttribute(ATTR_GROUPS);
  }
  
  @Override
  final public void setGroups(String value) {
    setAttribute(ATTR_GROUPS, value);
  }
  
  @Override
  final public void addGroup(String group) {
    StringBuilder sb = new StringBuilder();
    // Appends a comma and the new group to the current list, e.g. "g1" plus "g2" gives "g1,g2"; a
    // group already in the list is not checked for.
    sb.append(getAttribute(ATTR_GROUPS)).append(",").append(group);
    setAttribute(ATTR_GROUPS, sb.toString());
  }

  @Override
  final public boolean isCustomApp() {
    return this.type == Type.CUSTOMAPP;
  }

  @Override
  final public boolean isCustomRole() {
    return this.type == Type.CUSTOMROLE;
  }

  @Override
  final public boolean isRoleWA() {
    return this.type == Type.ROLE_WA;
  }

  @Override
  final public boolean isRoleWU() {
    return this.type == Type.ROLE_WU;
  }

  /**
   * A2x is not supported by this class: it always reads false and its setter throws
   * UnsupportedOperationException.
   */
  @Override
  public boolean isA2x() {
    return false;
  }

  @Override
  public void setA2x(boolean a2x) {
    throw new UnsupportedOperationException();
  }

  @Override
  final public void setRoleType(Type type) {
    if(type != null) {
      this.type = type;
      // Uses super.setAttribute rather than this class's override, because the override would call
      // setRoleType(String) and come back here endlessly; a null type is ignored.
      super.setAttribute(ATTR_ROLE_TYPE, this.type.toString());
    }
  }
  
  @Override
  final public void setAttribute(String key, String value) {
    super.setAttribute(key, value);
    // Writes to Role Type made by key are parsed into the type field, so the field follows
    // attribute writes as well as direct setRoleType calls.
    if (ATTR_ROLE_TYPE.equals(key)) {
      setRoleType(value);
    }
  }
  
  @Override
  public void hydrate(IBusinessObject iro) {
    // Same steps as the loading constructor: copy from the source, derive the kind from the copied
    // attribute, then reset.
    super.hydrate(iro);
    setRoleType(getAttribute(ATTR_ROLE_TYPE));
    resetUpdatedAttributes();
  }

  @Override
  public String dump(){
    StringBuilder sb = new StringBuilder();
    sb.append("UserRole{\n");
    // Every newline in the parent's dump becomes a newline plus tab, so its lines appear indented
    // under the UserRole{ header.
    sb.append(super.dump().replaceAll("\n", "\n\t"));
    sb.append("}");
    return sb.toString();
  }

}
