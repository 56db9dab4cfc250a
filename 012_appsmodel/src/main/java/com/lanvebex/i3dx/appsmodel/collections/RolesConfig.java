/*
 * Serves a fixed table of role configurations keyed by ID through a static lookup; the eagerly
 * created single instance fills the table once in its private constructor, holding only the "PRS"
 * entry.
 */
package com.lanvebex.i3dx.appsmodel.collections;

import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.RoleConfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class RolesConfig implements Serializable{

    private Map<String,RoleConfig> roleConfigMap=new HashMap<String,RoleConfig>();

    private final static RolesConfig INSTANCE=new RolesConfig();

    private RolesConfig(){
        final RoleConfig preference=new RoleConfig("PRS","PRS","PRS",ComputingEnvironment.Type.Platform,true,false);
        roleConfigMap.put("PRS", preference);
    }

    public static RoleConfig getByID(String id){
        if (INSTANCE.roleConfigMap.containsKey(id)){
            return INSTANCE.roleConfigMap.get(id);
        }
        else {
            // Unknown IDs, including null, yield null, so callers must check the result.
            return null;
        }
    }
}
