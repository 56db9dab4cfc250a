/*
 * Lists the computing environment name of each AuthorizedRoleOn, one per entry, keeping input
 * order and duplicates.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.model.AuthorizedRoleOn;

import java.util.ArrayList;
import java.util.List;

public class AuthorizedRoleOnUtil {

	public static List<String> getComputingEnvironmentNames(List<AuthorizedRoleOn> authorizedRoleOnList) {

		List<String> res = new ArrayList<>();

		for (AuthorizedRoleOn authorizedRoleOn : authorizedRoleOnList)

			res.add(authorizedRoleOn.getComputingEnvironment().getName());

		return res;
	}
}
