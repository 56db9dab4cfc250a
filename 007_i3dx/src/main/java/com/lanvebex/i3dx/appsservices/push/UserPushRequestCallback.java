/*
 * Carries out the platform-side effects of a user push request: it grants platform membership,
 * sends the grant mail, grants product licenses, converts a user's products to full, and
 * anonymizes the user. Each static method creates its own logger and hands the work to the service
 * and util classes, passing the Matrix connection through unchanged. The class holds no fields, so
 * calls share no state here and need no particular order. Only grantLicenses reads and rewrites a
 * stored user value, the "active_roles" affinity.
 */
package com.lanvebex.i3dx.appsservices.push;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.ProductServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.user.UsersMngtServices;
import com.calnera.apps.domain.util.FrameworkException;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPushRequestCallback
{
	public static void membership(Matrix mql, Person user, ComputingEnvironment platform, HasMembers.Role role, HasMembers.Visibility visibility, HasMembers.State state, int seatUsage, String requestId) throws Exception
	{
		Logger logger = LoggerFactory.getLogger(UserPushRequestCallback.class);
	
		logger.info("Callback: membership user {} on platform {} role {} visibility {}", user, platform, role, visibility);

		PlatformServices.grantPlatform(mql, user, platform, role, state, visibility, seatUsage, requestId);
		
		logger.debug("Granted user {} to platform {}", user, platform);
	}
	/**
	 * Same as membership, except that grantPlatform receives an extra trailing false argument.
	 */
	public static void membershipWithoutGiveLicense(Matrix mql, Person user, ComputingEnvironment platform, HasMembers.Role role, HasMembers.Visibility visibility, HasMembers.State state, int seatUsage, String requestId) throws Exception
	{
		Logger logger = LoggerFactory.getLogger(UserPushRequestCallback.class);
	
		logger.info("Callback: membership user {} on platform {} role {} visibility {}", user, platform, role, visibility);

		PlatformServices.grantPlatform(mql, user, platform, role, state, visibility, seatUsage, requestId, false);
		
		logger.debug("Granted user {} to platform {}", user, platform);
	}
	/**
	 * Unlike the other callbacks it declares no checked exception, and it changes no membership
	 * itself.
	 */
	public static void sendmail(Matrix mql, Person user, ComputingEnvironment platform, int seatUsage, Locale locale)
	{
		Logger logger = LoggerFactory.getLogger(UserPushRequestCallback.class);
		
		logger.info("Callback: send grant platform mail for user {} on platform {}", user, platform);
		
		PlatformServices.sendGrantPlatform(mql, locale, user, platform, seatUsage);
		
		logger.debug("Sent grant platform mail for user {} on platform {}", user, platform);
	}
	
	/**
	 * Grants licenses to the user on the platform and adds the trigram of each license granted
	 * here to the "active_roles" affinity. The default role is then set from the whole requested
	 * set.
	 */
	public static void grantLicenses(Matrix mql, Person user, ComputingEnvironment platform, Set<License> licenses, String requestID) throws Exception
	{
		Logger logger = LoggerFactory.getLogger(UserPushRequestCallback.class);

		logger.info("Callback: grant to user {} on platform {} products {}", user, platform, LicenseUtil.dumpSet(licenses));
		
		// The current roles are read first so that new trigrams are merged into them rather than
		// replacing them. Because this is a Set, a trigram that is already present is not
		// duplicated.
		Set<String> activeRoleSet = Util.csvToSet(AffinityUtil.fetch(mql, user).getAffinity("active_roles"));

		if (EnvPropertyUtil.isOnPremisse(mql.getContext()))
		{
			// on premise, only the licenses the user does not have yet are granted
			Set<License> userLicenses = ProductUtil.getProductsForEnvironment(mql, platform.getName()).getLicenses(user.getName(), platform.getName());

			for (License license : licenses)
			{
				// The test relies on License equality. For example, a request for {A, B} when the
				// user already holds A grants only B and adds only B's trigram.
				if (!userLicenses.contains(license))
				{
					ProductServices.grantProduct(mql, user, platform.getName(), license);
					logger.debug("Granted product {} to user {} on platform {}",
									new Object[] { license, user.getName(), platform });
					activeRoleSet.add(license.getTrigram());
				}
			}
		}
		else
		{
			// otherwise every license is granted
			for (License license : licenses)
			{
				// Only this cloud path passes requestID to grantProduct.
				ProductServices.grantProduct(mql, user, platform.getName(), license, requestID);
				logger.debug("Granted product {} to user {} on platform {}",
								new Object[] { license, user.getName(), platform });
				activeRoleSet.add(license.getTrigram());
			}
		}
				
		// Written once, after the loop. If grantProduct throws, products granted earlier in the
		// loop stay granted, but the affinity is not updated.
		AffinityUtil.setAffinity(mql, user, "active_roles", Util.dump(activeRoleSet));
		// Receives every requested license, including any that the on-premise path skipped because
		// the user already held them.
		PersonServices.setDefaultRole(mql, user, licenses);
	}
	
	/**
	 * Replaces each product the user holds on the platform with LicenseUtil.toFull of it, after
	 * hydrating the set with the packaging prerequisite map. It then calls setMembership with
	 * nulls and a zero seat usage.
	 */
	public static void switchToFull(Matrix mql, Person user, ComputingEnvironment platform) throws Exception
	{
		Logger logger = LoggerFactory.getLogger(UserPushRequestCallback.class);
		
		logger.info("Callback: switch user {} to full on platform {}", user.getName(), platform);
		
		// get user products
		Set<License> licenses = UserRoleUtil.getUserProducts(mql, user.getName(), platform.getName());
		// build prerequisite map
		Map<com.lanvebex.i3dx.appsmodel.matrix.admin.Product, com.lanvebex.i3dx.appsmodel.matrix.admin.Product> prereq = new PackagingServices().prerequisite();
		// hydrate
		LicenseUtil.hydrate(licenses, prereq);
		
		// Removal comes before the grant. If grantProduct throws, the current license stays
		// removed, and later licenses in the set are left untouched.
		for (License license : licenses)
		{		
			UserRoleUtil.removeProduct(mql, user.getName(), platform.getName(), license);					
			ProductServices.grantProduct(mql, user, platform.getName(), LicenseUtil.toFull(license));
		}
			
		PlatformServices.setMembership(mql, platform, user, null, null, null, 0, null);							
	}
	/**
	 * Only logs and delegates to setAnonimized. It declares MQLException and FrameworkException
	 * rather than Exception.
	 */
	public static void anonymized (Matrix mql, Person user, ComputingEnvironment platform) throws MQLException, FrameworkException{
		Logger logger = LoggerFactory.getLogger(UserPushRequestCallback.class);
		
		logger.info("Callback: Anonymize user {} on platform {}", user, platform);
		UsersMngtServices.setAnonimized(mql, user,platform);					
	}
}
