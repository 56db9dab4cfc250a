/*
 * Reads the reader's text line by line and skips lines starting with '#'. Each other line is split
 * on ';' into positional columns that fill one user: name, role, status, licences, mail, remove,
 * passport, force, location and business experiences. Names are normalised in case and
 * deduplicated across the run. Users whose setters accepted every value are returned; the others
 * are logged with the reason decoded from their error code.
 */
package com.lanvebex.i3dx.appssynchro.synchro;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MassiveSynchroParserCSV extends MassiveSynchroParser {

	public MassiveSynchroParserCSV(MassiveSynchroReader reader) {
		super(reader);
	}

	@Override
	public List<MassiveSynchroUser> parse() throws IOException {
		// The empty type takes the same branch as "OnPremise", so only e-mail style names are
		// lower-cased.
		return parse("");
	}

	public List<MassiveSynchroUser> parse(String type) throws IOException {
		Logger logger = LoggerFactory.getLogger(MassiveSynchroParserCSV.class);
		logger.debug("Parsing CSV");
		List<MassiveSynchroUser> users = new ArrayList<MassiveSynchroUser>();
		// Holds names after case normalisation, so with type "Cloud" the names "JDoe" and "jdoe"
		// count as one user and the second line is skipped.
		Set<String> treated = new HashSet<String>();
		String line = null;
		// reader.read() is called once per parse, so a file-backed reader opens the file again on
		// every call.
		BufferedReader br = new BufferedReader(reader.read());
		while (((line = br.readLine()) != null)) {
			if (line.startsWith("#")) {
				continue;
			}
			String[] data = line.split(";");
			// split drops trailing empty fields, so a line of only ';' gives no fields and reaches
			// the debug log below, while an empty line gives one empty field and is rejected as
			// having no name.
			if (data.length > 0) {
				String name = data[0];
				if ((name == null) || name.isEmpty()) {
					logger.warn("Invalid line '{}'", line);
					continue;
				}
				// On premise, only e-mail style identifiers are lower-cased
				if (type.isEmpty() || type.equals("OnPremise")) {
					if (name.matches("[\\w!#$%&'*+-/=?^_`{|}~]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
						name = name.toLowerCase();
					}
				} else {
					name = name.toLowerCase();
				}
				
				if (treated.contains(name)) {
					logger.warn("User {} has already been processed, ignore line", name);
					continue;
				}
				treated.add(name);
				MassiveSynchroUser user = new MassiveSynchroUser(name); 
				// Role
				if (data.length > 1) {
					user.setRole(data[1]);
				}
				// Status
				if (data.length > 2) {
					user.setStatus(data[2]);
				}				
				// Licenses
				if (data.length > 3) {
					String licences = data[3];
					if (licences != null) {
						// In "A,#B,A", A is added once and B is marked for removal; empty items
						// from doubled commas are skipped.
						for (String licence : licences.split(",")) {
							if (licence == null || licence.isEmpty()) {
								continue;
							}
							if (licence.startsWith("#")) {
								user.addLicenseToRemove(licence.substring(1));
							} else {
								user.addLicenseToAdd(licence);
							}
						}
					}
					// drop licences present both in the add and remove lists
					if (!user.getLicensesToAdd().isEmpty() && !user.getLicensesToRemove().isEmpty()) {
						// With "A,#A" the licence is dropped from both lists, so the line neither
						// adds nor removes it.
						user.removeCommonLicenses();
					}
				}

				// email
				if (data.length > 4) {
					user.setMail(data[4]);
				}
				// remove
				if (data.length > 5) {
					user.setRemove(data[5]);
				}
				// passport
				if (data.length > 6) {
					user.setPassport(data[6]);
				}
				// force
				if (data.length > 7) {
					user.setForce(data[7]);
				}
				// Location
				if (data.length > 8) {
					user.setLocation(data[8]);
					logger.debug("location = {}", data[8]);
				}
				// Business Experience
				if (data.length > 9) {
					user.setBusinessExperiencesToAdd(data[9]);
					logger.debug("Business Experiences = {}", data[9]);
				}

				// A user with several bad columns is reported only by the code of the last failing
				// setter.
				if (user.isValid()) {
					users.add(user);
				} else {
					String error = "unknown error";
					switch (user.getError()) {
					case 1:
						error = "role has wrong value";
						break;
					case 2:
						error = "agreement has wrong value";
						break;
					case 3:
						error = "mail has wrong value";
						break;
					case 4:
						error = "remove has wrong value";
						break;
					case 5:
						error = "passport has wrong value";
						break;
					case 6:
						error = "force has wrong value";
						break;
					}
					logger.error("Line '{}' is not valid: {}", line, error);
				}
				// Skips the debug log below, which only runs when split produced no fields.
				continue;
			}
			logger.debug("Invalid line '{}'", line);
		}
		logger.debug("Done parsing CSV");
		return users;
	}
}
