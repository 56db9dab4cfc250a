/*
 * Builds a "roles" resource for a licensed role, using the license trigram as its id. The custom
 * attribute comes from ProductUtil.isCustomApp on the product. selfexp is the inverse of
 * recyclability: a non-recyclable license gives true.
 */
package com.lanvebex.i3dx.rest.appservices.api.util;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.rest.appservices.api.core.APIAttributes;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResource;
import com.calnera.apps.domain.util.FrameworkException;

public class APIRole {

  public static APIResource.Builder roleResource(Matrix matrix, String roleName) {
    return APIResource.builder("roles", roleName);
  }

  public static APIResource.Builder role(Matrix matrix, License license, Product product) throws FrameworkException {
    // Here the id is the trigram and the type is "roles", whereas APICustomRole uses role names
    // under "custom/roles".
    APIResource.Builder builder = APIRole.roleResource(matrix, license.getTrigram());
    builder
      .attributes(APIAttributes.builder()
        .add("custom", ProductUtil.isCustomApp(product))
        .add("selfexp", !license.isRecyclable())
      .build());
    return(builder);
  }

}
