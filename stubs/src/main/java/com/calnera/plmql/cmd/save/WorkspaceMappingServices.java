/*
 * Stand-in for the kernel's com.calnera.plmql.cmd.save.WorkspaceMappingServices: the mapping of
 * components between workspaces. The stand-in kernel has a single workspace, so the table it
 * loads is empty and every id maps to itself (see README: stubs/).
 */
package com.calnera.plmql.cmd.save;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class WorkspaceMappingServices {

    private final Map<String, String> mapping = new HashMap<>();

    public WorkspaceMappingServices(Context context) {
    }

    public void loadWorkspaceMappingTable(String sourceWorkspace, String targetWorkspace) {
        mapping.clear();
    }

    public String map(String physicalId) {
        return mapping.getOrDefault(physicalId, physicalId);
    }
}
