package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.model.Service;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Utility class to analyze <code>roles</code> of a <code>Service</code>object
 * </p>
 * 
 */
public class ServiceRoles {

	/**
	 * Static class logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(ServiceRoles.class);

	/**
	 * @param service
	 * @param licences
	 * @return true if the service is available for the trigram set
	 */
	public static boolean isServiceAvailable(final Service service, Set<License> licences) {
		logger.trace("begin parsing Service Roles"); // $NON-NLS-1$
		final  String roles = service.getRoles();
		// Roles are comma separated and each entry is trimmed before comparison, so "ABC, DEF"
		// matches trigrams ABC and DEF.
		String[] listRoles = roles.split(",");
		boolean isAvailable = false;
		
		// An empty roles string makes the service available even with an empty licence set.
		if (!roles.isEmpty()) {
			isOK:
			for (String r : listRoles) {
				for (License l : licences) {
					if (l.getTrigram().equals(r.trim())) {
						isAvailable = true;
						// The labelled break leaves both loops at the first role matched by any
						// licence.
						break isOK;
					}
				}
			}
		} else {
			// no roles declared, the service is supposed to be available for all
			isAvailable = true;
		}
		logger.trace("finish parsing Service Roles"); // $NON-NLS-1$
		return isAvailable;
	}

}
