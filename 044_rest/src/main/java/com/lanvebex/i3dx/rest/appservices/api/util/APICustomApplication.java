/*
 * Builds resource builders for custom applications: applicationResource gives a bare
 * "custom/applications" reference whose id is the application name, and application adds
 * attributes to that same builder. Native applications take their launch info from the workbench;
 * all others take it from the URL.
 */
package com.lanvebex.i3dx.rest.appservices.api.util;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.rest.appservices.api.core.APIAttributes;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResource;

public class APICustomApplication {

  public static APIResource.Builder applicationResource(Matrix matrix, Application app) {
    return APIResource.builder("custom/applications", app.getName());
  }

  public static APIResource.Builder application(Matrix matrix, Application app) {
    boolean isNative = app.getAppType().equals(Application.Type.Native);

    APIResource.Builder builder = APICustomApplication.applicationResource(matrix, app);
    builder
      .attributes(APIAttributes.builder()
        .add("type", app.getAppType().getType().toLowerCase())
        .add("name", app.getDisplayName())
        .add("tooltip", app.getAppName())
        .add("description", app.getDescription())
        .add("icon", app.getIcon(""))
        .add("config", app.getConfig())
        .add("launchinfos", isNative ? app.getWorkbench() : app.getUrl())
        .add("quadrant", app.getQuadrant().toString().toLowerCase())
        .add("exe", isNative ? app.getExe().toLowerCase() : "")
        .add("error", isNative ? app.getError().toLowerCase() : "")
      .build());

    return(builder);
  }

}
