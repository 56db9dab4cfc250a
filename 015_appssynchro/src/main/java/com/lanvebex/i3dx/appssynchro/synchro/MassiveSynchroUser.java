/*
 * Holds the settings parsed for one user. Each setter takes raw column text and maps the accepted
 * spellings to a boolean or numeric code. It ignores null or empty text, keeping the constructor
 * default. Any other text clears valid and stores an error code from 1 to 6, which the CSV parser
 * turns into a message. dump writes the fields back as a ';' line in parser column order.
 */
package com.lanvebex.i3dx.appssynchro.synchro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class MassiveSynchroUser {

	private String id;
	/**
	 * 1 for admin, 0 for member.
	 */
	private int role;
	/**
	 * 0 for employee, 1 for external or contractor.
	 */
	private int status;
	private final List<String> licensesToAdd;
	private final List<String> licensesToRemove;
	private String businessExperiencesToAdd;
	private boolean mail;
	/**
	 * 0 and 1 come from the no and yes words; 2 and 3 are kept only as the digits themselves.
	 */
	private int remove;
	private boolean passport;
	private boolean force;
	private String location;
	/**
	 * Never set back to true, so one bad column makes the whole user invalid.
	 */
	private boolean valid;
	/**
	 * Overwritten by each failing setter, so it holds the code of the last failure.
	 */
	private int error;

	public MassiveSynchroUser(String id) {
		this.id = id;
		this.role = 0;
		this.status = 0;
		this.licensesToAdd = new ArrayList<String>();
		this.licensesToRemove = new ArrayList<String>();
		this.mail = true;
		this.remove = 0;
		this.passport = false;
		this.force = false;
		this.valid = true;
		this.error = 0;
		this.location = null;
		// Starts empty so that dump leaves out the last column unless a value was set.
		this.businessExperiencesToAdd = "";
	}

	public String getId() {
		return id;
	}

	public void setRole(String role) {
		if (role != null) {
			if (role.isEmpty()) {
				return;
			}
			// Words are compared ignoring case, digits exactly; "Admin" and "1" both give 1.
			if (role.equalsIgnoreCase("admin") || role.equals("1")) {
				this.role = 1;
			} else if (role.equalsIgnoreCase("member") || role.equalsIgnoreCase("membre") || role.equals("0")) {
				this.role = 0;
			} else {
				valid = false;
				error = 1;
			}
		}
	}

	public void setStatus(String status) {
		if (status != null) {
			if (status.isEmpty()) {
				return;
			}
			if (status.equalsIgnoreCase("employee") || status.equals("0")) {
				this.status = 0;
			} else if (status.equalsIgnoreCase("external") || status.equalsIgnoreCase("contractor") || status.equals("1")) {
				this.status = 1;
			} else {
				valid = false;
				error = 2;
			}
					
		}		
	}

	public List<String> getLicensesToAdd() {
		// Read-only view of the live list, so later adds show through but callers cannot change
		// it.
		return Collections.unmodifiableList(licensesToAdd);
	}

	public void addLicenseToAdd(String license) {
		// Keeps insertion order without repeats, so dump writes each licence once.
		if (license != null && !licensesToAdd.contains(license)) {
			licensesToAdd.add(license);
		}
	}

	public List<String> getLicensesToRemove() {
		return Collections.unmodifiableList(licensesToRemove);
	}

	public void addLicenseToRemove(String license) {
		if (license != null && !licensesToRemove.contains(license)) {
			licensesToRemove.add(license);
		}
	}
	
	public String getBusinessExperiencesToAdd() {
		return businessExperiencesToAdd;
	}

	public void setBusinessExperiencesToAdd(String businessExperiencesToAdd) {
		this.businessExperiencesToAdd = businessExperiencesToAdd;
	}

	public void removeCommonLicenses() {
		// The common set is built before either list changes, so both lose the same entries: add
		// [A,B] and remove [B,C] become [A] and [C].
		Set<String> common = licensesToAdd.stream().distinct().filter(licensesToRemove::contains)
				.collect(Collectors.toSet());
		if (!common.isEmpty()) {
			licensesToAdd.removeAll(common);
			licensesToRemove.removeAll(common);
		}
	}

	public void setMail(String mail) {
		if (mail != null) {
			if (mail.isEmpty()) {
				return;
			}
			if (mail.equalsIgnoreCase("yes") || mail.equalsIgnoreCase("true") ||
					mail.equalsIgnoreCase("mail") || mail.equals("1")) {
				this.mail = true;
			} else if (mail.equalsIgnoreCase("no") || mail.equalsIgnoreCase("false") || 
					mail.equalsIgnoreCase("nomail") || mail.equals("0")) {
				this.mail = false;
			} else {
				valid = false;
				error = 3;
			}
		}
	}

	public void setRemove(String remove) {
		if (remove != null) {
			if (remove.isEmpty()) {
				return;
			}

			List<String> yesValues = Arrays.asList("yes", "true", "remove", "1");
			List<String> noValues = Arrays.asList("no", "false", "noremove", "0");
			// Unlike the other setters this compares with case, so "YES" is rejected with error 4.
			if (yesValues.contains(remove)) {
				this.remove = 1;
			} else if (noValues.contains(remove)) {
				this.remove = 0;
			} else if (remove.equals("2")) {
				this.remove = 2;
			} else if (remove.equals("3")) {
				this.remove = 3;
			} else {
				valid = false;
				error = 4;
			}
		}
	}

	public void setPassport(String passport) {
		if (passport != null) {
			if (passport.isEmpty()) {
				return;
			}
			if (passport.equalsIgnoreCase("yes") || passport.equalsIgnoreCase("true") ||
					passport.equalsIgnoreCase("passport") || passport.equals("1")) {
				this.passport = true;
			} else if (passport.equalsIgnoreCase("no") || passport.equalsIgnoreCase("false") || 
					passport.equalsIgnoreCase("nopassport") || passport.equals("0")) {
				this.passport = false;
			} else {
				valid = false;
				error = 5;
			}
		}
	}

	public void setForce(String force) {
		if (force != null) {
			if (force.isEmpty()) {
				return;
			}
			if (force.equalsIgnoreCase("yes") || force.equalsIgnoreCase("true") ||
					force.equalsIgnoreCase("force") || force.equals("1")) {
				this.force = true;
			} else if (force.equalsIgnoreCase("no") || force.equalsIgnoreCase("false") || 
					force.equalsIgnoreCase("noforce") || force.equals("0")) {
				this.force = false;
			} else {
				valid = false;
				error = 6;
			}
		}
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isValid() {
		return valid;
	}

	public int getError() {
		return error;
	}

	public String dump() {
		StringBuilder sb = new StringBuilder();
		sb.append(id).append(";");
		sb.append(role).append(";");
		sb.append(status).append(";");
		// The trailing comma is kept when removals follow, since they are joined on with ','; add
		// [A,B] and remove [C] give "A,B,#C".
		if (!licensesToAdd.isEmpty()) {
			for (String license: licensesToAdd) {
				sb.append(license).append(",");
			}
			if (licensesToRemove.isEmpty()) {
				// remove last ,
				sb.setLength(sb.length() - 1);
			}
		}
		// Each removal gets back the '#' prefix the parser stripped.
		if (!licensesToRemove.isEmpty()) {
			for (String license: licensesToRemove) {
				sb.append("#").append(license).append(",");
			}
			// remove last ,
			sb.setLength(sb.length() - 1);
		}
		sb.append(";");
		// Booleans print as true or false and the codes as digits, which the matching setters
		// accept again.
		sb.append(mail).append(";");
		sb.append(remove).append(";");
		sb.append(passport).append(";");
		sb.append(force).append(";");
		sb.append(location);
		// Only appended when set, so lines without business experiences have one column fewer.
		if (!businessExperiencesToAdd.isEmpty()) {
			sb.append(";").append(businessExperiencesToAdd);
		}

		return sb.toString();
	}
}
