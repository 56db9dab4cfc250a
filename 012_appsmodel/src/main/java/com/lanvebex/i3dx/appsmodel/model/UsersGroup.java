/*
 * Models a "Users Group" business object with string attributes for the role, the computing
 * environment (stored under ATTR_TENANT) and the UUID. Roles form one string, written whole by
 * setRole(Set) through Util.dump or extended by addRole. Equality and hashing use only the UUID,
 * so separately loaded groups compare equal when their UUIDs match.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.util.Objects;
import java.util.Set;

public class UsersGroup extends BusinessObject {

	public static final String BO_TYPE = "Users Group";
	public final static String ATTR_ROLE = "Group Role";
        public final static String ATTR_TENANT = "Group CEnv";
        public final static String ATTR_UUID = "Group Uuid";

	public final String getComputingEnvironment() {
		return getAttribute(ATTR_TENANT);
	}

	public final void setComputingEnvironment(String computingEnvironment) {
		this.setAttribute(ATTR_TENANT, computingEnvironment);
	}

        public final String getUuid() {
		return getAttribute(ATTR_UUID);
	}

	public final void setUuid(String uuid) {
		this.setAttribute(ATTR_UUID, uuid);
	}

	public final String getRole() {
		return getAttribute(ATTR_ROLE);
	}

	public final void setRole(String role) {
		this.setAttribute(ATTR_ROLE, role);
	}

        public final void setRole(Set<String> groups){
            this.setAttribute(ATTR_ROLE, Util.dump(groups));
        }

        /**
         * Drops the last character and appends the role before a new closing bracket, so "[a,b]"
         * with role "c" becomes "[a,b,c]". No duplicate check is made.
         */
        public final void addRole(String role){
            StringBuilder sb = new StringBuilder();
            sb.append(getAttribute(ATTR_ROLE));
            sb.setLength(sb.length() - 1);
            sb.append(",").append(role).append("]");
            this.setAttribute(ATTR_ROLE, sb.toString());
        }

	public UsersGroup(String id) {
		super(BO_TYPE, id, "-");
		setAttribute(ATTR_ROLE);
		setAttribute(ATTR_TENANT);
		setAttribute(ATTR_UUID);
	}

	public UsersGroup(IBusinessObject bo) {
		super(bo);
	}

	@Override
	public void hydrate(IBusinessObject bo) {
		super.hydrate(bo);
		resetUpdatedAttributes();
	}

        /**
         * With a null UUID the hash is 61 * 3 = 183; otherwise it is 183 plus the UUID's hash
         * code, matching equals.
         */
        @Override
        public int hashCode() {
                int hash = 3;
                hash = 61 * hash + Objects.hashCode(this.getUuid());
                return hash;
        }

        @Override
        public boolean equals(Object obj) {
                // Groups with the same UUID are equal whatever their role or tenant, and two null
                // UUIDs count as equal.
                if (obj == null) {
                        return false;
                }
                if (getClass() != obj.getClass()) {
                        return false;
                }
                final UsersGroup other = (UsersGroup) obj;
                return Objects.equals(this.getUuid(), other.getUuid());
        }
}
