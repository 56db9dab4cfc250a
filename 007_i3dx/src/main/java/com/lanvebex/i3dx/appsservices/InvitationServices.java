/*
 * Consumes a person's platform invitation on a tenant and reports every outcome by putting keys
 * such as "error", "consumption", "pending" and "failed" into the caller's map instead of
 * returning a value. The person-to-environment membership must exist and must not be denied.
 * License data from DSLS is loaded into the shared user and environment holders only when they are
 * empty, and four license checks then gate consumption. PlatformServices performs the consumption,
 * and its integer code selects the logging, audit entries and map messages.
 */
package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUserEnvironments;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Invitation;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.InvitationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsservices.business.BusinessMngtServices;
import com.lanvebex.i3dx.appsservices.passport.PassportServices;
import com.lanvebex.i3dx.appsservices.platform.PlatformServices;
import com.lanvebex.i3dx.appsservices.util.AuditEventType;
import com.lanvebex.i3dx.appsservices.util.AuditLog;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invitation Functionnalities services of Applications
 **/

public class InvitationServices {

	private static final Logger logger = LoggerFactory.getLogger(InvitationServices.class);

	public static void consumeInvitation(Matrix matrix, Person person, String tenant, Map<CASUtil.Attribute, String> attributesValues, AuditLog auditLog, Map<String, Object> map, NLSCatalog nlsCatalog, DSLSInfosUserEnvironments infosUserEnvironments, DSLSInfosEnvironments infosEnvironments) throws Exception {
		ComputingEnvironment computingEnvironment = new ComputingEnvironment(tenant);
		HasMembers hasMember = new HasMembers(computingEnvironment, person);
		String userPassportId = PassportServices.getPassportId(matrix, attributesValues);
		String consumeInvitationStatus = "";
		StringBuilder builder = new StringBuilder();
	    HashSet<String> tenantVPlusLinked = null;
		if (matrix.exists(hasMember)) {
			matrix.fetch(hasMember);
			// The map is checked for any "error" key, so an error put by controlRelationship, or
			// one already present before this call, stops processing here.
			controlRelationship(hasMember, map, nlsCatalog);
			if (map.containsKey("error")) {
				return;
			}
			// From here on, the environment taken from the fetched relation is used, so its linked
			// environment name is the stored one.
			computingEnvironment = hasMember.getComputingEnvironment();
			// The set holds the tenant's own name plus the linked environment's name when that is
			// non-empty, e.g. {"T1", "T1L"}, and it scopes both DSLS queries below.
			if(computingEnvironment.getLinkedEnvironment().isEmpty()) {
			    tenantVPlusLinked = new HashSet<>(Arrays.asList(computingEnvironment.getName()));
			}
			else {
			    tenantVPlusLinked = new HashSet<>(Arrays.asList(computingEnvironment.getName(), computingEnvironment.getLinkedEnvironment()));
			}
			// DSLS is queried only when the cached entry is empty. User data is keyed by the
			// tenant string, while environment data is keyed by the computing environment object.
			if(infosUserEnvironments.get(tenant).map().isEmpty()) {
	              infosUserEnvironments.add(DSLSApi.user(matrix, tenantVPlusLinked, person.getLogin(matrix)));
      }
			if(infosEnvironments.get(computingEnvironment).map().isEmpty()) {
			    infosEnvironments.add(DSLSApi.environment(matrix, tenantVPlusLinked));
			}
			boolean pmpPushedPlatform = BusinessMngtServices.isPMPPushedPlatform(matrix, tenant);
			// This is true only when all four licenses (first platform, MPU, BPO, BPZ) are
			// expired, so one valid license is enough to continue.
			boolean firstPlatformIfw =  LicensesServices.isExpired(matrix, hasMember.getCasual(), ProductUtil.firstPlatformLicense(), person, computingEnvironment, infosEnvironments.get(computingEnvironment), infosUserEnvironments.get(tenant)) &&
					LicensesServices.isExpired(matrix, hasMember.getCasual(), "MPU", person, computingEnvironment, infosEnvironments.get(computingEnvironment),	infosUserEnvironments.get(tenant)) &&
					LicensesServices.isExpired(matrix, hasMember.getCasual(), "BPO", person, computingEnvironment, infosEnvironments.get(computingEnvironment), infosUserEnvironments.get(tenant)) &&
					LicensesServices.isExpired(matrix, hasMember.getCasual(), "BPZ", person, computingEnvironment, infosEnvironments.get(computingEnvironment), infosUserEnvironments.get(tenant));

			// A PMP-pushed platform is let through even when every license is expired.
			if (firstPlatformIfw && !pmpPushedPlatform) {
				logger.debug("No platform IFW or MPU license found in DSLS for env {}", tenant);
				builder.append(nlsCatalog.getMessage("user.licencesexpired.tenants"));
				builder.append("\n");
				builder.append(tenant).append("\n");
				map.put("error", builder.toString());
				return;
			}

			Invitation invitation = InvitationUtil.fetchNonConsumed(matrix, hasMember.getPerson(),
					computingEnvironment);
			if (invitation != null) {
				// Only an unconsumed invitation of type INVITATION is processed; any other
				// invitation returns with nothing added to the map.
				if (!invitation.isConsumed() && invitation.getInvitationType().equals(Invitation.InvitationType.INVITATION)) {
					logger.debug("Consume invitation {} for user {}", invitation.getInvitationID(), userPassportId);
					auditLog.setPlatform(invitation.getAction());
					// Acceptance is audited as successful before the consumption result is known.
					auditLog.saveLog(AuditEventType.INVITE_ACCEPT, true);
					int result = PlatformServices.consumeInvitation(matrix, invitation, userPassportId, attributesValues);
					logger.debug("RESULT OF CONSUMPTION IS:{}", result);
					map.put("consumption", result);
					// Result codes: 0 success, 1 pending, 3 no license, 4 no product, 5 updated to trigram
					if (result == 0) {
						logger.debug("Invitation consumption success for {}", userPassportId);
						BusinessObjectFactory.getInstance().getPerson(userPassportId);
						auditLog.saveLog(AuditEventType.LOGIN_INVITATION, true);
					} else if (result == 1) {
						logger.warn("Another push request is pending for user {}", userPassportId);
						map.put("pending", true);
					} else if (result == 3) {
						logger.error("No license platform found in DSLS while consuming invitation");
					} else if (result == 4) {
						logger.error("No product to synchronize while consuming invitation for {} on platform {}", userPassportId, invitation.getAction());
						map.put("error", nlsCatalog.getMessage("invitation.not.assigned"));
					} else {
						// Every code not handled above, including 5 and unlisted codes such as 2,
						// is treated as a failure. Code 5 also reloads the person before that
						// failure handling.
						if (result == 5) {
							logger.debug("user {} has been updated to trigram", userPassportId);
							BusinessObjectFactory.getInstance().getPerson(userPassportId);
						}
						logger.error("Invitation consumption failed for {}", userPassportId);
						map.put("failed", true);
						builder.append(nlsCatalog.getMessage("invitation.not.consumed")).append("\n");
						builder.append(invitation.getAction()).append("\n");
						map.put("error", builder.toString());
						auditLog.saveLog(AuditEventType.LOGIN_INVITATION, false);
					}
				}
			} else {
				// With no unconsumed invitation, a pending membership means the invitation is
				// missing and gets an error, while a non-pending one counts as already consumed.
				if (hasMember.isPending()) {
					consumeInvitationStatus = "Invitation not found!";
					map.put("error", nlsCatalog.getMessage("invitation.not.invited"));
					logger.error(consumeInvitationStatus);
				} else {
					logger.debug("Invitation is already consumed");
				}
			}

		} else {
			// The detailed text naming the person and tenant goes only to the log; the map
			// receives the generic catalog message.
			builder.append("There is no relation between person ").append(person.getName()).append(" and tenant ").append(tenant);
			map.put("error", nlsCatalog.getMessage("invitation.not.invited"));
			logger.error(builder.toString());
		}

	}
	/**
	 * Put an error in the map when the membership is denied and not pending
	 *
	 * @param relationship Member and Tenant relationship
	 */
	private static void controlRelationship(HasMembers relationship, Map<String, Object> map, NLSCatalog nlsCatalog) {
		// A relation that is both pending and denied gets no error here, because the denial is
		// checked only for non-pending relations.
		if (!relationship.isPending()) {
			if (relationship.isDenied()) {
				map.put("error", nlsCatalog.getMessage("invitation.not.invited"));
			}
		}
	}
}
