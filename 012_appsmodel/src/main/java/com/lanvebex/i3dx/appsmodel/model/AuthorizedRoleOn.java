package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;

/**
 * This class corresponds to the relationship between Role and ComputingEnvironment business objects within the database.
 */
public class AuthorizedRoleOn extends Relationship {
    /** The default relation type */
    public final static String REL_TYPE = "AutorizedRoleOn";

    /**
     * Get the Role component of the relationship.
     * @return the role associated to the relation
     */
    public final Role getRole() {
        // A loaded relation may hold a generic business object here, so it is wrapped as a Role on
        // first access and stored back.
        if(!(getFromBusinessobject() instanceof Role)) {
            setFromBusinessobject(new Role(getFromBusinessobject()));
        }
        return ((Role)getFromBusinessobject());
    }

    /**
     * Set the Role component of the relationship.
     * @param role the role that instantiate the relation
     */
    public final void setRole(Role role) {
        setFromBusinessobject(role);
    }

    /**
     * Get the ComputingEnvironment component of the relationship.
     * @return the computing environment associated to the role
     */
    public final ComputingEnvironment getComputingEnvironment() {
        // Wrapped as a ComputingEnvironment on first access and stored back, so later calls return
        // the same instance.
        if(!(getToBusinessobject() instanceof ComputingEnvironment)) {
            setToBusinessobject(new ComputingEnvironment(getToBusinessobject()));
        }
        return ((ComputingEnvironment)getToBusinessobject());
    }

    /**
     * Set the ComputingEnvironment component of the relationship.
     * @param computingEnvironment environment to access by the role
     */
    public final void setComputingEnvironment(ComputingEnvironment computingEnvironment) {
        setToBusinessobject(computingEnvironment);
    }

    /**
     * Create a new instance with default REL_TYPE.
     */
    public AuthorizedRoleOn() {
        // Unlike AuthorizedAppOn, this relation holds no attributes of its own and needs no
        // default values.
        super(REL_TYPE);
    }

    /**
     * Create a new instance with default REL_TYPE from Role and ComputingEnvironment.
     * @param role role to be instantiate
     * @param computingEnvironment computing-environment to use by the role
     */
    public AuthorizedRoleOn(Role role, ComputingEnvironment computingEnvironment) {
        this();
        setRole(role);
        setComputingEnvironment(computingEnvironment);
    }

    /**
     * Create a new instance with default REL_TYPE from ComputingEnvironment and Role.
     * @param computingEnvironment environment to use by the role
     * @param role role to be instantiate
     */
    public AuthorizedRoleOn(ComputingEnvironment computingEnvironment, Role role) {
        // Argument order only; it delegates to the role-first constructor.
        this(role, computingEnvironment);
    }

    /**
     * Create a new instance from another instance.
     * @param authorizedRoleOn source instance
     */
    public AuthorizedRoleOn(IRelationship authorizedRoleOn) {
        super(authorizedRoleOn);
        setRole(new Role(getFromBusinessobject()));
        setComputingEnvironment(new ComputingEnvironment(getToBusinessobject()));
        // Clears the change tracking caused by the wrapping setters above, so the copy has no
        // pending updates.
        this.resetUpdatedAttributes();
    }
}
