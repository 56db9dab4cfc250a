package com.lanvebex.i3dx.printservices;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.RoleConfig;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;

import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3DPrint services.
 */
public class PrintServices {

	private static final Logger logger = LoggerFactory.getLogger(PrintServices.class);


	/**
	 * Returns true only when every license of the role has a RoleConfig matching this platform
	 * type and both the user and the requester hold that config's required trigrams; any single
	 * failing license makes the whole result false.
	 */
	public static boolean canUngrantRole(Matrix matrix, ComputingEnvironment cenv, Person user, Set<License> listeLicense,
			Set<License> licencesUser, Set<License> licencesRequester) throws MatrixException, MQLException {
		logger.debug("canUngrantRole-begins");
		PCS pcs = new PCS("canUngrantRole");
		if (listeLicense.isEmpty()) {
			// Si le role ne contient aucune licence, il n'y a rien à dégranter
			logger.debug("canUngrantRole-Ends: no license to ungrant (false)");
			pcs.lap("end").log();
			return false;
		}
		
		// Sinon, il faut que la personne soit ingrantée sur la plateforme
		if (!PersonUtil.isGranted(matrix, user, cenv)) {
			logger.debug("canUngrantRole-Ends: requester not on platform (false)");
			// Unlike the other early exits, this path returns without logging the PCS lap.
			return false;
		}
	
		
		// Et on regarde pour chaque license du rôle à dégrantée, si une "RoleConfig" permet de l'ungrant ou pas
		for (License license : listeLicense) {
			// The config is looked up by the exact trigram of the license, while the prerequisite
			// trigrams below are compared ignoring case.
			RoleConfig rolesConf = FactoryRepository.getInstance().getFeatureRepository(matrix).getRolesConfigurationToInviteOnPublicPlatform().get(license.getTrigram());
			if (rolesConf == null) {
				logger.debug("canUngrantRole-Ends: no configuration for that license (false)");
				pcs.lap("end").log();
				return false;
			}
			
			// Si la configuration ne correspond pas au type de plateforme, alors pas autorisé
			if (!cenv.getEnvironmentType().equals(rolesConf.getPlatformType())) {
				logger.debug("canUngrantRole-Ends: type config dont match (false)");
				pcs.lap("end").log();
				return false;
			}
		
			// L'utilisateur doit avoir la license requise
			boolean requiredFound = false;
			logger.debug("license required for user : {}", rolesConf.getUserRequiredTrigram());
			for (License licenceRequired : licencesUser) {
				if (licenceRequired.getTrigram().equalsIgnoreCase(rolesConf.getUserRequiredTrigram())) {
					requiredFound = true;
					break;
				}
			}
		
			// Le demandeur doit avoir la license requise
			boolean requesterRequiredFound = false;
			logger.debug("license required for requester : {}", rolesConf.getRequesterRequiredTrigram());
			for (License licenceRequired : licencesRequester) {
				if (licenceRequired.getTrigram().equalsIgnoreCase(rolesConf.getRequesterRequiredTrigram())) {
					requesterRequiredFound = true;
					break;
				}
			}
			// Both prerequisites must hold for each license; an empty licencesUser or
			// licencesRequester set therefore yields false as soon as the role has a license.
			if (!requiredFound || !requesterRequiredFound) {
				logger.debug("canUngrantRole-Ends: license prereq config dont match (false)");
				pcs.lap("end").log();
				return false;
			}
		}

		logger.debug("canUngrantRole-Ends: (true)");
		pcs.lap("end").log();
		return true;
	}
}
