/*
 * Removes a license's role from each user listed in a comma-separated members string, from a
 * Thread subclass. For each user id, run() checks in turn that the person exists, that a user-role
 * object for the license trigram, user and tenant exists, and that its groups value is non-empty.
 * Only then does it call LicensesServices.unGrantLicenses with the license string, type, locale
 * and uuid given to the constructor.
 */
package com.lanvebex.i3dx.appsservices.group;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.dto.GrantLicense;

import java.util.List;
import java.util.Locale;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Job to ungrant roles from users UG!
public class UngrantRoleUsersGroupJob extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(UngrantRoleUsersGroupJob.class);

	private final Matrix m;
	private final String members;
	private final License license;
	private final String licenseStr;
	private final Locale locale;
	private final String tenant;
	private final String uuid;
	private final String type;

	public UngrantRoleUsersGroupJob(Matrix m, String members, License license, String licenseStr, String tenant, String uuid, String type, Locale locale) throws MatrixException {
		this.m = m;
		this.members = members;
		this.license = license;
		this.licenseStr = licenseStr;
		this.tenant = tenant;
		this.uuid = uuid;
		this.type = type;
		this.locale = locale;
	}

	@Override
	public void run() {
		// Each user is handled in its own try block, so a skip or failure for one id is logged and
		// the loop moves on to the next.
		List<String> users = Util.csvToList(members);
		for (String userUid : users) {
			logger.debug("Ungrant user {} from role {}", userUid, license.getTrigram());
			try {
				Person person = BusinessObjectFactory.getInstance().getPerson(userUid);
				if (!m.existsAndFetch(person)) {
					logger.error("User {} does not exist", userUid);
					continue;
				}
				UserRoleRepository urr = FactoryRepository.getInstance().getUserRoleRepository(m);
				UserRole userRole = urr.getUserRole(license.getTrigram(), userUid, tenant);
				if (!urr.exists(userRole)) {
					logger.warn("User Role {} does not exist", userRole.getName());
					continue;
				}
				urr.fetch(userRole);
				String groups = userRole.getGroups();
				logger.debug("UserRole {} group: {}", userRole.getName(), groups);
				// A user role with no groups is skipped, so the role is removed only while some
				// group value is recorded on it.
				if (groups.isEmpty()) {
					logger.error("groups is empty");
					continue;
				}
				GrantLicense result = LicensesServices.unGrantLicenses(m, person, licenseStr, type, locale, uuid);
				logger.debug("Result => message {} -> code {}", result.getMessage(), result.getCode());
				// Only the first user of each status entry is logged, since the call is made for
				// one person.
				result.getStatus().stream().forEach(status -> logger.debug("Tenant {} - User {} : {}", status.getId(), status.getUsers().get(0).getId(), status.getUsers().get(0)));
			} catch (Exception e) {
				logger.error("error", e);
			}
		}
	}

}
