package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

/**
 * This class models the business object 'Role' type of the agreement._ObjectModel Example: role =
 * DMSContributor Computing-Environment default-ce Nb-Computing-Processes 12 Hours 0 Is
 * Restricted False Is Usage-licensed True Connection-Category 2D Casual-Hour 0 Is Session-Connected
 * False Is Session-Granted False
 */

public interface UserRole extends IBusinessObject {

  /**
   * Kinds of role, set while the business object is loaded.
   */
  public enum Type {
    CUSTOMAPP,
    CUSTOMROLE,
    ROLE_WA,
    ROLE_WU
  }

  /**
   * The getAttr methods below return attribute names, and the other getters return this object's
   * values.
   */
  public String getBoType();

  // Getters
  public String getAttrRole();

  public String getAttrUser();

  public String getAttrTenant();

  public String getAttrOnlineinstance();

  public String getAttrCasual();

  public String getAttrRestricted();

  public String getAttrLicensed();

  public String getAttrConnected();

  public String getAttrGranted();

  public String getAttrGroups();

  public String getAttrRoleType();

  public String getRoleID();

  // Setters and getters of attributes
  public void setRoleID(String roleID);

  /**
   * Returned as the enum, while the setter below also takes a string.
   */
  public Type getRoleType();

  /**
   * Takes the type as a string; the overload taking Type is used while loading from ENOVIA.
   */
  public void setRoleType(String roleType);

  public String getUserID();

  /**
   * The parameter holds the user id despite its name.
   */
  public void setUserID(String instance);

  public String getOnlineinstance();

  /**
   * The parameter holds the online instance value despite its name.
   */
  public void setOnlineinstance(String server);

  public String getComputingEnvironment();

  public void setComputingEnvironment(String computingEnvironment);

  /**
   * Kept as a string, not parsed as a number.
   */
  public String getCasualhour();

  public void setCasualhour(String casualhour);

  public boolean isRestricted();

  public void setRestricted(boolean restricted);

  public boolean isLicensed();

  public void setLicensed(boolean licensed);

  public boolean isConnected();

  public void setConnected(boolean connected);

  public boolean isGranted();

  public void setGranted(boolean granted);

  public String getGroups();

  /**
   * Replaces the whole groups value, while addGroup adds one group to it.
   */
  public void setGroups(String groups);

  public void addGroup(String group);

  // Helpers
  public boolean isCustomApp();

  public boolean isCustomRole();

  public boolean isRoleWA();

  public boolean isRoleWU();

  public boolean isA2x();

  public void setA2x( boolean isA2x);

  // Internal functions
  /**
   * Specifically set the role type (CustomApp,CustomRole,RoleWA,RoleWU) only used while loading the
   * business object from ENOVIA
   */
  public void setRoleType(
      /* in */ Type type);

  /** Set the new value of the given attribute */
  @Override
  public void setAttribute(
      /* in */ String attribute,
      /* in */ String value);

  /** Update the values from the given role */
  @Override
  public void hydrate(
      /* in */ IBusinessObject bo);

  /** Dump the values and relationships of the object in string */
  @Override
  public String dump();
}
