/*
 * Reads semicolon-separated lines from the supplied reader and builds one user per distinct id,
 * filling role, visibility, licenses to add or remove, mail and the other optional columns by
 * position. Comment lines and empty lines are skipped. A line with a blank id, or with a license
 * that fails to parse, marks the whole result not OK, but parsing goes on with the next line. The
 * cloud flag, computing environment and linked environment must be set through the setters before
 * parse(), because getOnlineInstance reads them for every license. With the cloud flag off, ids
 * keep their case and every license gets an empty online instance.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MassiveSynchroParserCSV extends MassiveSynchroParser {
	/**
	 * When true, ids are lowercased and online instances are resolved for licenses; defaults to
	 * false.
	 */
	private boolean isCloud = false;
	private ComputingEnvironment ce = null;
	private ComputingEnvironment linkedWu = null;

	public void setCloud(boolean cloud) {
		this.isCloud = cloud;
	}

	public void setComputingEnvironment(ComputingEnvironment ce) {
		this.ce = ce;
	}

	public void setLinkedWu(ComputingEnvironment wu) {
		this.linkedWu = wu;
	}

	public MassiveSynchroParserCSV(MassiveSynchroReader reader) {
		super(reader);
	}

	@Override
	public MassiveSynchroUserListWithStatus parse() throws IOException {
		Logger logger = LoggerFactory.getLogger(MassiveSynchroParserCSV.class);
		logger.debug("Parsing CSV");

		PackagingServices ps = new PackagingServices();
		// Built once per parse call and looked up for every license in getOnlineInstance.
		Map<Product, Product> prerequisites = ps.prerequisite();

		MassiveSynchroUserListWithStatus result = new MassiveSynchroUserListWithStatus();
		// Ids already accepted in this parse; a repeated id is skipped without touching the OK
		// flag.
		Set<String> users = new HashSet<>();
		BufferedReader reader = new BufferedReader(this.reader.read());
		String line = null;
		while ((line = reader.readLine()) != null) {

			// first, skip comments lines
			if (line.startsWith("#") || line.isEmpty()) {
				continue;
			}

			// split drops trailing empty strings, so "u1;admin;;" gives length 2 and the later
			// columns are treated as absent.
			String[] col = line.split(";");

			logger.debug("parts = [{}] -> length = {}", Util.dump(Arrays.asList(col), ";"), col.length);

			// second, check for empty or null id
			if (col.length <= 0) {
				logger.debug("Invalid line '{}'", line);
				result.setOK(false);
				continue;
			}

			String id = col[0].trim();
			if (id == null || id.isEmpty()) {
				logger.warn("Invalid line '{}'", line);
				result.setOK(false);
				continue;
			}

			logger.debug(" value of isCloud : {} ", this.isCloud);
			// third, lower case if cloud one to avoid duplicate 
			if (this.isCloud) {
				// Must run before the duplicate check below so the set compares normalized ids;
				// "Bob" and "bob" then count as one user.
				id = id.toLowerCase();
			}
			
			// fourth, check if the user has already been processed
			if (users.contains(id)) {
				logger.warn("User {} has already been processed, ignore line", id);
				continue;
			}

			users.add(id);

			MassiveSynchroUser user = new MassiveSynchroUser(id);
			if (col.length > 1) {
				user.setRole(col[1].trim());
			}
			if (col.length > 2) {
				user.setVisibility(col[2].trim());
			}

			if (col.length > 3) {
				boolean error = false;
				String col3 = col[3].trim();
				if (col3 != null) {
					// Column 4 is comma separated and a leading # marks a license to remove;
					// "A,,#B" adds A, skips the empty piece and removes B.
					String addLicenses[] = col3.split(",");
					for (String uid : addLicenses) {
						try {
							if (uid != null && !uid.isEmpty()) {

								if (uid.startsWith("#")) {
									user.addLicenseToRemove(License.fromUid(uid.substring(1), getOnlineInstance(uid, prerequisites), true, true));
								} else {
									user.addLicenseToAdd(License.fromUid(uid, getOnlineInstance(uid, prerequisites), true, true));
								}
							}
						} catch (Exception e) {
							logger.warn("Licenses parsing error for user {} -> invalid line '{}'", id, line);
							error = true;
							// The first failing uid stops license parsing, and the user is dropped
							// entirely rather than added with some of its licenses.
							break;
						}
					}
				}
				if (error) {
					result.setOK(false);
					continue;
				}
			}

			if (!user.getLicensesToAdd().isEmpty() && !user.getLicensesToRemove().isEmpty()) {
				user.removeCommonLicenses();
			}
			
			if (col.length > 4) {
				user.setMail(col[4].trim());
			}
			if (col.length > 5) {
				user.setRemove(col[5].trim());
			}
			if (col.length > 6) {
				user.setPassport(col[6].trim());
			}
			if (col.length > 7) {
				user.setForce(col[7].trim());
			}
			if (col.length > 8) {
				user.setLocation(col[8].trim());
				logger.debug("location = {}", col[8]);
			}
			if (col.length > 9) {
				user.setBusinessExperienceToAdd(col[9].trim());
				logger.debug("Business Experiences = {}", col[9]);
			}

			// Users reach the result in file order, one per distinct id.
			result.addUser(user);
		}

		logger.debug("Done parsing CSV");
		return result;
	}
	
	/**
	 * Returns an empty string unless cloud mode is on and a computing environment is set. If the
	 * license's product maps to a prerequisite that is a rich client, the linked environment's
	 * online instance is used when it exists and is non-empty. In every other case the computing
	 * environment's online instance is used, falling back to its name when that instance is empty.
	 */
	private String getOnlineInstance(String license, Map<Product, Product> prerequisites) {
		String onlineInstance = "";
		
		if (this.isCloud && this.ce != null) {
			
			// first, use on-premise WU if one linked to this one
			Product pl = prerequisites.get(new Product(license));
			if (pl != null) {
				if (pl.isRichClient() && this.linkedWu != null && !this.linkedWu.getOnlineInstance().isEmpty()) {
					onlineInstance = this.linkedWu.getOnlineInstance();
				} else {	// no on-premise WU or something wrong
					// then use brand new cloud name
					if (!this.ce.getOnlineInstance().isEmpty()) {
						onlineInstance = this.ce.getOnlineInstance();
					} else {	// no brand new cloud name (old one) 
						// then use old one (id)
						onlineInstance = this.ce.getName();
					}
				}
			} else {
				// something wrong
				if (!this.ce.getOnlineInstance().isEmpty()) {
					onlineInstance = this.ce.getOnlineInstance();
				} else {	// no brand new cloud name
					onlineInstance = this.ce.getName();
				}
			}
		}
		
		return onlineInstance;
	}
}
