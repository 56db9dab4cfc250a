/*
 * Grants a users group's role to a given list of persons from a Thread subclass. run() hands the
 * whole list to LicensesServices.grantLicenses in one call, with the group's role and UUID and the
 * environment's name, then logs each user of each returned status entry. Any exception is logged
 * and swallowed, so the thread that started the job gets no result or failure back.
 */
package com.lanvebex.i3dx.appsservices.group;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.UsersGroup;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.dto.GrantLicense;
import com.lanvebex.i3dx.appsservices.dto.GrantLicenseUser;

import java.util.List;
import java.util.Locale;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Job to grant roles from users UG! Attention, job applied on all users from the group!!
public class GrantRoleUsersGroupJob extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(GrantRoleUsersGroupJob.class);

	private final Matrix m;
	private final UsersGroup group;
	private final ComputingEnvironment ce;
	private final Locale locale;

	private final List<Person> persons;

	public GrantRoleUsersGroupJob(Matrix m, UsersGroup group, ComputingEnvironment ce, List<Person> persons, Locale locale) throws MatrixException {
		this.m = m;
		this.group = group;
		this.ce = ce;
		this.persons = persons;
		this.locale = locale;
	}

	@Override
	public void run() {
		logger.debug("Grant role {} to group {} for users {}", group.getRole(), group.getUuid(), persons);

		try {
			logger.debug("Members list is {}", persons);
			// All persons go through one call, so per-user success or failure shows only in the
			// returned status entries, not as an exception.
			GrantLicense result = LicensesServices.grantLicenses(m, persons, group.getRole(), ce.getName(), group.getUuid(), locale);
			logger.debug("Result => message {} -> code {}", result.getMessage(), result.getCode());

			result.getStatus().stream().forEach(status -> {
				for (GrantLicenseUser user : status.getUsers()) {
					logger.debug("Tenant {} - User {} : {}", status.getId(), user.getId(), user);
				}
			});

		} catch (Exception e) {
			logger.error("grantLicenses error", e);
		}

	}

}
