/*
 * Builds fresh HashSets of the Visibility and Status values used as filter choices: one value, the
 * other, or both. It also lists the computing environment name of each AuthorizedAppOn. Every call
 * returns a new mutable set, so a caller may change it without affecting later calls.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn.Status;
import com.lanvebex.i3dx.appsmodel.model.AuthorizedAppOn.Visibility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthorizedAppOnUtil {

	public static Set<Visibility> getPrivateSet() {

		Set<Visibility> visibilitySet = new HashSet<>();

		visibilitySet.add(Visibility.Private);

		return visibilitySet;
	}


	public static Set<Visibility> getPublicSet() {

		Set<Visibility> visibilitySet = new HashSet<>();

		visibilitySet.add(Visibility.Public);

		return visibilitySet;
	}


	public static Set<Visibility> getPrivateAndPublicSet() {

		Set<Visibility> visibilitySet = new HashSet<>();

		visibilitySet.add(Visibility.Private);

		visibilitySet.add(Visibility.Public);

		return visibilitySet;
	}


	public static Set<Status> getActiveSet() {

		Set<Status> statusSet = new HashSet<>();

		statusSet.add(Status.Active);

		return statusSet;
	}


	public static Set<Status> getInactiveSet() {

		Set<Status> statusSet = new HashSet<>();

		statusSet.add(Status.Inactive);

		return statusSet;
	}


	public static Set<Status> getActiveAndInactiveSet() {

		Set<Status> statusSet = new HashSet<>();

		statusSet.add(Status.Active);

		statusSet.add(Status.Inactive);

		return statusSet;
	}


	/**
	 * Gives one name per entry in input order, keeping duplicates; an empty list gives an empty
	 * result.
	 */
	public static List<String> getComputingEnvironmentNames(List<AuthorizedAppOn> authorizedAppOnList) {

		List<String> res = new ArrayList<>();

		for (AuthorizedAppOn authorizedAppOn : authorizedAppOnList)

			res.add(authorizedAppOn.getComputingEnvironment().getName());

		return res;
	}
}
