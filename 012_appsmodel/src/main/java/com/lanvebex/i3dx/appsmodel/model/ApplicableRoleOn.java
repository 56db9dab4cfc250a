package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;

/**
 * Represents Model vault objects of type "ApplicableRoleOn" and provides access to all needed attributes 
 * (including the standard attributes). Extends the Matrix Relationship.
 * 
 */
public class ApplicableRoleOn extends Relationship {

    /**
     * relationship name.
     */
    public static final  String REL_TYPE="ApplicableRoleOn";
        
    /**
     * owned attribute name.
     */
    public static final  String ATTR_OWNED ="Role Owned";
    
    /**
     * specifies if the role is owned.
     */
    public boolean isOwned(){
        // Any stored value other than "TRUE" in any letter case reads as false; a missing
        // attribute value would fail here rather than read as false.
        return this. getAttribute(ATTR_OWNED ).equalsIgnoreCase("TRUE");
    }

    /**
     * sets the owned flag.
     *
     * @param id the flag to set
     */
    public final void setOwned(boolean id) {
        this.setAttribute(ATTR_OWNED , (id?"TRUE":"FALSE"));
    }
    
    /**
     * Stores the string unchecked, so values other than "TRUE"/"FALSE" are kept and later read as
     * not owned.
     */
    public final void setOwned(String id) {
        this.setAttribute(ATTR_OWNED, id);
    }
    public final ComputingEnvironment getComputingEnvironment() {
        // The target is wrapped lazily so callers always get a ComputingEnvironment; the wrapper
        // replaces the stored object and is reused on later calls.
        if (!(this.getToBusinessobject() instanceof ComputingEnvironment)) {
            this.setToBusinessobject(new ComputingEnvironment(this.getToBusinessobject()));
        }
        return (ComputingEnvironment) this.getToBusinessobject();
    }
    
    public final void setComputingEnvironment(ComputingEnvironment computingEnvironment) {
        this.setToBusinessobject(computingEnvironment);
    }
    
    public final UserRole getUserRole() {
        // The source is wrapped lazily into a UserRole and stored, so repeated calls return the
        // same wrapper.
        if (!(this.getFromBusinessobject() instanceof UserRole)) {
            this.setFromBusinessobject(new UserRole(this.getFromBusinessobject()));
        }
        return (UserRole) this.getFromBusinessobject();
    }
    
    /**
     * sets the user role.
     *
     * @param role the role to set
     */
    public final void setUserRole(UserRole role) {
        this.setFromBusinessobject(role);
    }
    
    /**
     * create the relationship.
     */
    public ApplicableRoleOn() {
        super(REL_TYPE);
        // New relationships default to owned.
        this.setOwned(true);
    }
    
    /**
     * create the relationship for given objects.
     * @param uRole the user role
     * @param cEnv the computing environment
     */
    public ApplicableRoleOn(UserRole uRole, ComputingEnvironment cEnv) {
        this();
        this.setUserRole(uRole);
        this.setComputingEnvironment(cEnv);
    }

    /**
     * create the relationship from a set of java objects.
     * @param uRole the user role
     * @param cEnv the computing environment
     */
    public ApplicableRoleOn(ComputingEnvironment cEnv, UserRole uRole) {
        // Same as the (role, environment) constructor; only the argument order differs.
        this(uRole,cEnv);
    }
    
    /**
     * creates the relationship from a Matrix Relationship object and wraps the objects to the related model objects.
     *
     * @param rel the rel
     */
    public ApplicableRoleOn(IRelationship rel) {
        super(rel);
        
        // Both ends are wrapped eagerly here, so the lazy wrapping in the getters finds the right
        // types already.
        this.setFromBusinessobject(new UserRole(this.getFromBusinessobject()));
        this.setToBusinessobject(new ComputingEnvironment(this.getToBusinessobject()));
        
        // Re-applies the copied value through the string setter so it goes through this class's
        // attribute path.
        this.setOwned(this.getAttribute(ATTR_OWNED));

        
        // Must come last: the wraps and the owned re-set above would otherwise count as pending
        // changes of a freshly loaded relationship.
        this.resetUpdatedAttributes();
    }
}
