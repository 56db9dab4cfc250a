/*
 * Holds one user's requested changes for a massive synchro: role, visibility, licenses to add and
 * remove, business experience, and the mail, remove, passport and force options. Each string
 * setter ignores null or empty input and keeps the constructor default. Otherwise it maps the
 * accepted spellings to a value. On any other input it clears the valid flag and records a
 * per-field error code: 1 role, 2 visibility, 3 mail, 4 remove, 5 passport, 6 force. Once cleared,
 * valid never returns to true, and a later rejected field overwrites the earlier error code. dump
 * renders the final state as one semicolon-separated line.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Store information for a user belonging to the JSON coming from massive synchro
 *
 */
public class MassiveSynchroUser {

	private final String id;
	private HasMembers.Role role;
	private HasMembers.Visibility visibility;
	private final List<License> licensesToAdd;
	private final List<License> licensesToRemove;
	private String businessExperienceToAdd;
	private boolean mail; // true is mail, false is no-mail
	private int remove; // 0 is no-remove, 1 is remove and check license assignement, 2 is check license removal only, 3 is
						// push only
	private boolean passport; // true update using passport if possible, false do not update (ignore)
	private boolean force; // if push is ON, true do re-push, false only push for new accounts
	/**
	 * Starts true, and only the setters below can set it false; an error of 0 means no field was
	 * rejected.
	 */
	private boolean valid;
	private int error;
	/**
	 * Stays null unless setLocation is called, in which case dump writes the text null.
	 */
	private String location;

	/**
	 * Defaults are member role, employee visibility, no licenses, empty business experience, mail
	 * on, remove mode 0, and passport and force off.
	 */
	public MassiveSynchroUser(String id) {
		this.id = id;
		this.role = HasMembers.Role.MEMBRE;
		this.visibility = HasMembers.Visibility.EMPLOYEE;
		this.licensesToAdd = new ArrayList<>();
		this.licensesToRemove = new ArrayList<>();
		this.businessExperienceToAdd = "";
		this.mail = true;
		this.remove = 0;
		this.passport = false;
		this.force = false;
		this.valid = true;
		this.error = 0;
		this.location = null;
	}

	public String getId() {
		return id;
	}

	public void setRole(String role) {
		if (role != null && !role.isEmpty()) {
			// Words match case-insensitively but digits match exactly, so "ADMIN" and "1" both
			// give ADMIN.
			if (role.equalsIgnoreCase("admin") || role.equals("1")) {
				this.role = HasMembers.Role.ADMIN;
			} else if (role.equalsIgnoreCase("member") || role.equalsIgnoreCase("membre") || role.equals("0")) {
				this.role = HasMembers.Role.MEMBRE;
			} else {
				this.valid = false;
				this.error = 1;
			}
		}
	}

	public HasMembers.Role getRole() {
		return role;
	}

	public void setVisibility(String visibility) {
		if (visibility != null && !visibility.isEmpty()) {
			if (visibility.equalsIgnoreCase("employee") || visibility.equals("0")) {
				this.visibility = HasMembers.Visibility.EMPLOYEE;
			} else if (visibility.equalsIgnoreCase("external") || visibility.equalsIgnoreCase("contractor")
					|| visibility.equals("1")) {
				this.visibility = HasMembers.Visibility.CONTRACTOR;
			} else {
				this.valid = false;
				this.error = 2;
			}
		}
	}

	public HasMembers.Visibility getVisibility() {
		return visibility;
	}

	public void addLicenseToAdd(License license) {
		// Rejects null and duplicates by License equality, so each list holds a license at most
		// once.
		if (license != null && !licensesToAdd.contains(license)) {
			licensesToAdd.add(license);
		}
	}

	public List<License> getLicensesToAdd() {
		// Callers get a read-only view, so changes must go through the add methods or
		// removeCommonLicenses.
		return Collections.unmodifiableList(licensesToAdd);
	}

	public void addLicenseToRemove(License license) {
		if (license != null && !licensesToRemove.contains(license)) {
			licensesToRemove.add(license);
		}
	}

	public List<License> getLicensesToRemove() {
		return Collections.unmodifiableList(licensesToRemove);
	}

	public void removeCommonLicenses() {
		// Drops from both lists any license requested for both adding and removing, so the two
		// requests cancel out; for example, add [A, B] and remove [B, C] become add [A] and remove
		// [C].
		Set<License> common = licensesToAdd.stream().distinct().filter(licensesToRemove::contains)
				.collect(Collectors.toSet());
		if (!common.isEmpty()) {
			licensesToAdd.removeAll(common);
			licensesToRemove.removeAll(common);
		}
	}

	public String getBusinessExperienceToAdd() {
		return businessExperienceToAdd;
	}

	public void setBusinessExperienceToAdd(String businessExperienceToAdd) {
		// A null or empty value leaves the previous value in place, so this field can be replaced
		// but never cleared.
		if (businessExperienceToAdd != null && !businessExperienceToAdd.isEmpty()) {
			this.businessExperienceToAdd = businessExperienceToAdd;
		}
	}

	public void setMail(String mail) {
		if (mail != null && !mail.isEmpty()) {
			if (mail.equalsIgnoreCase("yes") || mail.equalsIgnoreCase("true") || mail.equalsIgnoreCase("mail")
					|| mail.equals("1")) {
				this.mail = true;
			} else if (mail.equalsIgnoreCase("no") || mail.equalsIgnoreCase("false") || mail.equalsIgnoreCase("nomail")
					|| mail.equals("0")) {
				this.mail = false;
			} else {
				this.valid = false;
				this.error = 3;
			}
		}
	}

	public boolean isMail() {
		return mail;
	}

	public void setRemove(String remove) {
		if (remove != null && !remove.isEmpty()) {
			// Unlike the other setters, these lists match case-sensitively, so "Yes" or "TRUE"
			// falls through to error 4 while "yes" and "true" give mode 1.
			List<String> truthy = Arrays.asList("yes", "true", "remove", "1");
			List<String> falsy = Arrays.asList("no", "false", "noremove", "0");
			if (truthy.contains(remove)) {
				this.remove = 1;
			} else if (falsy.contains(remove)) {
				this.remove = 0;
			} else if (remove.equals("2")) {
				this.remove = 2;
			} else if (remove.equals("3")) {
				this.remove = 3;
			} else {
				this.valid = false;
				this.error = 4;
			}
		}
	}

	public boolean isRemove() {
		// True for each of modes 1, 2 and 3, so callers that must tell them apart need getRemove.
		return remove >= 1;
	}

	public int getRemove() {
		return remove;
	}

	public void setPassport(String passport) {
		if (passport != null && !passport.isEmpty()) {
			if (passport.equalsIgnoreCase("yes") || passport.equalsIgnoreCase("true")
					|| passport.equalsIgnoreCase("passport") || passport.equals("1")) {
				this.passport = true;
			} else if (passport.equalsIgnoreCase("no") || passport.equalsIgnoreCase("false")
					|| passport.equalsIgnoreCase("nopassport") || passport.equals("0")) {
				this.passport = false;
			} else {
				this.valid = false;
				this.error = 5;
			}
		}
	}

	public boolean isPassport() {
		return passport;
	}

	public void setForce(String force) {
		if (force != null && !force.isEmpty()) {
			if (force.equalsIgnoreCase("yes") || force.equalsIgnoreCase("true") || force.equalsIgnoreCase("force")
					|| force.equals("1")) {
				this.force = true;
			} else if (force.equalsIgnoreCase("no") || force.equalsIgnoreCase("false")
					|| force.equalsIgnoreCase("noforce") || force.equals("0")) {
				this.force = false;
			} else {
				this.valid = false;
				this.error = 6;
			}
		}
	}

	public boolean isForce() {
		return force;
	}

	public boolean isValid() {
		return valid;
	}

	public int getError() {
		return error;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		// Stored as given, null included.
		this.location = location;
	}

	/**
	 * Returns a dump of the object: id;role;visibility;licenses (removed ones prefixed with #);mail option;remove
	 * option;passport option;force option;location;business experience (only if set)
	 *
	 * @return dump string in format above
	 */
	public String dump() {
		// Example license fields: adding A and B while removing C gives "A,B,#C"; only adds gives
		// "A,B"; only removes gives "#C"; no licenses leaves an empty field between two
		// semicolons.
		StringBuilder builder = new StringBuilder();
		builder.append(id).append(";");
		builder.append(role).append(";");
		builder.append(visibility).append(";");
		if (!licensesToAdd.isEmpty()) {
			for (License license : licensesToAdd) {
				builder.append(license.getUid()).append(",");
			}
			// remove last comma if there are no licenses to remove
			// otherwise the comma separates added licenses from removed ones
			if (licensesToRemove.isEmpty()) {
				builder.setLength(builder.length() - 1);
			}
		}
		if (!licensesToRemove.isEmpty()) {
			for (License license : licensesToRemove) {
				builder.append("#").append(license.getUid()).append(",");
			}
			// remove last comma
			builder.setLength(builder.length() - 1);
		}
		builder.append(";");
		builder.append(mail).append(";");
		builder.append(remove).append(";");
		builder.append(passport).append(";");
		builder.append(force).append(";");
		builder.append(location);
		// Business experience is appended only when non-empty, so a dump has nine or ten fields.
		if (!businessExperienceToAdd.isEmpty()) {
			builder.append(";").append(businessExperienceToAdd);
		}
		return builder.toString();
	}

}
