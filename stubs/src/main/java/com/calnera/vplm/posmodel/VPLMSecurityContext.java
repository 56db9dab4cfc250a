/*
 * Stand-in for the VPLM security context name (com.calnera.vplm.posmodel.VPLMSecurityContext):
 * "ctx::Role.Organization.Project" names its project (see README: stubs/).
 */
package com.calnera.vplm.posmodel;

import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.vplm.posbusinessmodel.Project;

import matrix.db.Context;

public class VPLMSecurityContext {

    private final String name;

    public VPLMSecurityContext(String role) {
        name = role.startsWith("ctx::") ? role.substring(5) : role;
    }

    public Project getProject(Context ctx) throws FrameworkException {
        return Project.getProject(ctx, name.substring(name.lastIndexOf('.') + 1));
    }
}
