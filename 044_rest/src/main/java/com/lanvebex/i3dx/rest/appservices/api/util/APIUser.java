/*
 * Builds a "users" resource whose id is the person's login, and user adds first name, last name
 * and email attributes to that builder.
 */
package com.lanvebex.i3dx.rest.appservices.api.util;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.rest.appservices.api.core.APIAttributes;
import com.lanvebex.i3dx.rest.appservices.api.core.APIResource;

public class APIUser {

  public static APIResource.Builder userResource(Matrix matrix, Person person) {
    // The login is resolved with the Matrix, so it depends on that session.
    return APIResource.builder("users", person.getLogin(matrix));
  }

  public static APIResource.Builder user(Matrix matrix, Person person) {
    APIResource.Builder builder = APIUser.userResource(matrix, person);
    // infos
    builder
      .attributes(APIAttributes.builder()
        .add("firstname", person.getFirstName())
        .add("lastname", person.getLastName())
        .add("email", person.getEmailAddress())
      .build());

    return(builder);
  }

}
