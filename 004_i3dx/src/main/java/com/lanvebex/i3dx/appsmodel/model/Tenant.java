/*
 * Describes a member's place in one tenant: its id, role, kind, active flag, and the sets of user
 * roles and licenses held there. Role and kind can be set from enums or from text, and
 * unrecognised text is logged and ignored, so the field keeps its previous value. Every
 * constructor leaves the type at Platform. The one-argument constructor also keeps MEMBER and
 * inactive. The constructors without set parameters create empty sets, so the add methods work
 * straight away.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class Tenant {

    public enum Role {

        /**
         * Each constant carries an int equal to its declaration position, from ADMINISTRATOR 0 to
         * DENIED 3, and it can be read through value or getValue.
         */
        ADMINISTRATOR(0), MEMBER(1), EXTERNAL(2), DENIED(3);

        public final int value;

        private Role(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

    }

    public enum Type {
        Platform, WU
    }

    private String id;
    private Role role = Role.MEMBER; // Default
    private Type type = Type.Platform; // Default
    private boolean active = false; // Default
    private Set<UserRole> roles;
    private Set<License> licenses;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Role getRole() {
        return this.role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public void setRole(String role) {
        if (role != null && !role.isEmpty()) {
            // The text is compared case-insensitively with the toString of HasMembers.Role
            // constants and mapped as follows: MEMBRE to MEMBER, ADMIN to ADMINISTRATOR, DENIED to
            // DENIED. No text maps to EXTERNAL. Null or empty text leaves the role unchanged.
            if (role.equalsIgnoreCase(HasMembers.Role.MEMBRE.toString())) {
                setRole(Role.MEMBER);
            } else if (role.equalsIgnoreCase(HasMembers.Role.ADMIN.toString())) {
                setRole(Role.ADMINISTRATOR);
            } else if (role.equalsIgnoreCase(HasMembers.Role.DENIED.toString())) {
                setRole(Role.DENIED);
            } else {
                LoggerFactory.getLogger(Role.class).warn("Tried to set role of tenant " + this.toString() + " to '" + role
                        + "' which is not a valid value");
            }
        }
    }

    public Type getType() {
        return this.type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setType(String type) {
        if (type != null && !type.isEmpty()) {
            // Matching is case-insensitive against the enum names, so "platform" and "wu" are
            // accepted. Null or empty text keeps the current type.
            if (type.equalsIgnoreCase(Type.Platform.toString())) {
                setType(Type.Platform);
            } else if (type.equalsIgnoreCase(Type.WU.toString())) {
                setType(Type.WU);
            } else {
                LoggerFactory.getLogger(Tenant.class).warn("Tried to set type of tenant " + this.toString() + " to '" + type
                        + "' which is not a valid value");
            }
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Set<UserRole> getRoles() {
        return this.roles;
    }

    public void setRoles(Set<UserRole> roles) {
        this.roles = roles;
    }

    /**
     * Adds to the set currently held, so roles must not be null. A null set passed to a
     * constructor or to setRoles makes this call throw NullPointerException. How duplicates are
     * treated depends on the set's own equality.
     */
    public void addRole(UserRole role) {
        this.roles.add(role);
    }

    public Set<License> getLicenses() {
        return this.licenses;
    }

    public void setLicenses(Set<License> licenses) {
        this.licenses = licenses;
    }

    /**
     * Same precondition as addRole: the licenses set must not be null, or this throws
     * NullPointerException.
     */
    public void addLicense(License license) {
        this.licenses.add(license);
    }

    public Tenant(String id) {
        this.setId(id);
        // Field initialisers run before the constructor body, so these calls pass the defaults
        // back in: role MEMBER, type Platform, active false.
        this.setRole(role);
        this.setType(type);
        this.setActive(active);
        this.setRoles(new HashSet<UserRole>());
        this.setLicenses(new HashSet<License>());
    }

    public Tenant(String id, Role role, boolean active) {
        this.setId(id);
        this.setRole(role);
        // Here type is the field, not a parameter, so each constructor ends with type Platform
        // whatever the caller wants; call setType afterwards to change it.
        this.setType(type);
        this.setActive(active);
        this.setRoles(new HashSet<UserRole>());
        this.setLicenses(new HashSet<License>());
    }

    public Tenant(String id, Role role, boolean active, Set<UserRole> roles) {
        this.setId(id);
        this.setRole(role);
        this.setType(type);
        this.setActive(active);
        this.setRoles(roles);
        this.setLicenses(new HashSet<License>());
    }

    public Tenant(String id, Role role, boolean active, Set<UserRole> roles, Set<License> licenses) {
        this.setId(id);
        this.setRole(role);
        this.setType(type);
        this.setActive(active);
        this.setRoles(roles);
        this.setLicenses(licenses);
    }

    @Override
    public String toString() {
        return "Tenant{id=" + this.id + ", role=" + this.role + ", type=" + this.type + ", active=" + this.active + ", roles=" + this.roles
                + ", licenses=" + this.licenses + "}";
    }

}
