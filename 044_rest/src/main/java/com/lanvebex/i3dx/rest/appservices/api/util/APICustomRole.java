/*
 * Builds a "custom/roles" resource for a role, with custom set to true and the role's display
 * name, description and icon as attributes. The role is linked to its platform environment and to
 * every named application. Both links are id-only references from
 * APIEnvironment.environmentResource and APICustomApplication.applicationResource, so no
 * environment or application attributes are written.
 */
package com.lanvebex.i3dx.rest.appservices.api.util;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.rest.appservices.api.core.APIAttributes;
import com.lanvebex.i3dx.rest.appservices.api.core.APIRelationship;
import com.lanvebex.i3dx.rest.appservices.api.core.APIRelationships;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResource;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResourceArray;
import com.calnera.apps.domain.util.FrameworkException;

import java.util.Set;

public class APICustomRole {

  public static APIResource.Builder roleResource(Matrix matrix, String roleName) {
    return APIResource.builder("custom/roles", roleName);
  }

  public static APIResource.Builder role(Matrix matrix, Role role, Set<String> appNames, ComputingEnvironment env) throws FrameworkException {
    APIResourceArray.Builder builderArray = APIResourceArray.builder();
    // Each name becomes an Application built from that name alone, which is enough to produce its
    // reference. Duplicates cannot occur because the names come from a Set, and an empty set adds
    // no entries to the array.
    for (String appName : appNames) {
      builderArray.add(APICustomApplication.applicationResource(matrix, new Application(appName)).build());
    }

    // The id is role.getName(), not the display name, which goes into the "name" attribute
    // instead.
    APIResource.Builder builder = APICustomRole.roleResource(matrix, role.getName());
    builder
      .attributes(APIAttributes.builder()
        .add("custom", true)
        .add("name", role.getRoleDisplayName())
        .add("description", role.getRoleDescription())
        .add("icon", role.getRoleIcon())
      .build())
      .relationships(APIRelationships.builder()
        .relationship("platform", APIRelationship.builder().data(APIEnvironment.environmentResource(matrix, env).build()).build())
        .relationship("applications", APIRelationship.builder().datas(builderArray.build()).build())
      .build());
    return(builder);
  }

}
