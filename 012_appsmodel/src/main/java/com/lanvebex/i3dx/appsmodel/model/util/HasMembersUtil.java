/*
 * Helpers for Has Members connections between a Computing Environment and a Person: enum-to-code
 * and text-to-enum conversions, in-memory filtering and indexing of membership lists, and Matrix
 * operations that create, update or remove memberships. setMembership and removeMembership both
 * refresh the person's startup-last-modified value and manage the IsRemoved connection: the first
 * disconnects it, the second may create it for platform environments. The bulk legal and cookie
 * resets walk every Has Members relation of one environment. fetchAllUser reads person data from
 * the to side of those relations in one temporary query, deduplicated by PersonUniqueID.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.QueryBuilder;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.HasMembers.Role;
import com.lanvebex.i3dx.appsmodel.model.HasMembers.State;
import com.lanvebex.i3dx.appsmodel.model.HasMembers.Visibility;
import com.lanvebex.i3dx.appsmodel.model.IsRemoved;
import com.lanvebex.i3dx.appsmodel.model.MassiveSynchro;
import com.lanvebex.i3dx.appsmodel.model.NotificationProduct;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HasMembersUtil {

	private static final Logger _LOG = LoggerFactory.getLogger(HasMembersUtil.class);

	/**
	 * Returns the role's code as text: ADMIN "1", MEMBRE "0", DENIED "2", and "-1" for any other
	 * constant. A null role throws NullPointerException from the switch.
	 */
	public static String getRoleInteger(Role role) {
		switch (role) {
		case ADMIN:
			return "1";
		case MEMBRE:
			return "0";
		case DENIED:
			return "2";
		default:
		}
		return "-1";
	}

	/**
	 * EMPLOYEE maps to "0", while INTERN, CONTRACTOR and PARTNER all share "1"; any other constant
	 * gives "-1".
	 */
	public static String getAgreementInteger(Visibility agreement) {
		switch (agreement) {
		case EMPLOYEE:
			return "0";
		case INTERN:
			return "1";
		case CONTRACTOR:
			return "1";
		case PARTNER:
			return "1";
		default:
			return "-1";
		}
	}

	/**
	 * Parses without regard to case, so "admin" gives Role.ADMIN. Unknown text returns null, and
	 * null input throws NullPointerException.
	 */
	public static Role getRoleFromString(String role) {
		switch (role.toUpperCase()) {
		case "ADMIN":
			return Role.ADMIN;
		case "MEMBRE":
			return Role.MEMBRE;
		case "DENIED":
			return Role.DENIED;
		default :
			break;
		}
		return null;
	}

	/**
	 * Follows the same rules as getRoleFromString: case is ignored and unknown names give null.
	 */
	public static Visibility getVisibilityFromString(String visibility) {
		switch (visibility.toUpperCase()) {
		case "EMPLOYEE":
			return Visibility.EMPLOYEE;
		case "INTERN":
			return Visibility.INTERN;
		case "CONTRACTOR":
			return Visibility.CONTRACTOR;
		case "PARTNER":
			return Visibility.PARTNER;
		default :
			break;
		}
		return null;
	}

	/**
	 * Keeps the memberships that match all four criteria at once. A null or empty criterion means
	 * its default set, built locally so the caller's set is not changed: all three roles, only the
	 * ACTIVE and PENDING states, all four visibilities, and the Platform and WU types. For
	 * example, with role {ADMIN} and the rest null, an ACTIVE MEMBRE is dropped and a PENDING
	 * ADMIN on a WU environment is kept.
	 */
	public static List<HasMembers> filter(List<HasMembers> memberships, Set<Role> role, Set<State> userState,
			Set<Visibility> visibility, Set<ComputingEnvironment.Type> types) {
		List<HasMembers> results = new ArrayList<>();
		if (role == null || role.isEmpty()) {
			role = new HashSet<>();
			role.add(Role.ADMIN);
			role.add(Role.MEMBRE);
			role.add(Role.DENIED);
		}
		if (userState == null || userState.isEmpty()) {
			userState = new HashSet<>();
			userState.add(State.ACTIVE);
			userState.add(State.PENDING);
		}
		if (visibility == null || visibility.isEmpty()) {
			visibility = new HashSet<>();
			visibility.add(Visibility.EMPLOYEE);
			visibility.add(Visibility.CONTRACTOR);
			visibility.add(Visibility.INTERN);
			visibility.add(Visibility.PARTNER);
		}
		if (types == null || types.isEmpty()) {
			types = new HashSet<>();
			types.add(ComputingEnvironment.Type.Platform);
			types.add(ComputingEnvironment.Type.WU);
		}

		for (HasMembers membership : memberships) {
			if (role.contains(membership.getRole()) && userState.contains(membership.getUserState())
					&& visibility.contains(membership.getVisibility()) && types.contains(membership.getComputingEnvironment().getEnvironmentType()) ) {
				results.add(membership);
			}
		}
		return results;
	}

	/**
	 * Keys each membership by environment name; if two memberships share a name, the later one in
	 * the list replaces the earlier.
	 */
	public static Map<String, HasMembers> mapByComputingEnvironmentName(List<HasMembers> memberships) {
		Map<String, HasMembers> results = new HashMap<>();
		for (HasMembers membership : memberships) {
			results.put(membership.getComputingEnvironment().getName(), membership);
		}
		return results;
	}

	/**
	 * Keys memberships by person name, with the same rule that the later one wins.
	 */
	public static Map<String, HasMembers> mapByPersonName(List<HasMembers> memberships) {
		Map<String, HasMembers> results = new HashMap<>();
		for (HasMembers membership : memberships) {
			results.put(membership.getPerson().getName(), membership);
		}
		return results;
	}

	/**
	 * Keys by person name like mapByPersonName, but stores the Person itself.
	 */
	public static Map<String, Person> mapByPerson(List<HasMembers> memberships) {
		Map<String, Person> results = new HashMap<>();
		for (HasMembers membership : memberships) {
			results.put(membership.getPerson().getName(), membership.getPerson());
		}
		return results;
	}
	
	/**
	 * Memberships in the same environment collapse into one entry holding that environment.
	 */
	public static Map<String, ComputingEnvironment> toComputingEnvironmentMap(List<HasMembers> memberships) {
		Map<String, ComputingEnvironment> computingEnvironments = new HashMap<>();
		for (HasMembers membership : memberships) {
			computingEnvironments.put(membership.getComputingEnvironment().getName(), membership.getComputingEnvironment());
		}
		return computingEnvironments;
	}

	/**
	 * Each getRoleSet and getStateSet method returns a new mutable HashSet, which can be passed to
	 * filter and changed without affecting other callers.
	 */
	public static Set<Role> getRoleSetAdmin() {
		Set<Role> roleSet = new HashSet<>();
		roleSet.add(Role.ADMIN);
		return roleSet;
	}

	public static Set<Role> getRoleSetMember() {
		Set<Role> roleSet = new HashSet<>();
		roleSet.add(Role.MEMBRE);
		return roleSet;
	}

	public static Set<Role> getRoleSetDenied() {
		Set<Role> roleSet = new HashSet<>();
		roleSet.add(Role.DENIED);
		return roleSet;
	}

	public static Set<Role> getRoleSetAdminAndMember() {
		Set<Role> roleSet = new HashSet<>();
		roleSet.add(Role.ADMIN);
		roleSet.add(Role.MEMBRE);
		return roleSet;
	}

	public static Set<Role> getRoleSetAll() {
		Set<Role> roleSet = new HashSet<>();
		roleSet.add(Role.ADMIN);
		roleSet.add(Role.MEMBRE);
		roleSet.add(Role.DENIED);
		return roleSet;
	}

	public static Set<State> getStateSetActive() {
		Set<State> roleSet = new HashSet<>();
		roleSet.add(State.ACTIVE);
		return roleSet;
	}

	public static Set<State> getStateSetPending() {
		Set<State> roleSet = new HashSet<>();
		roleSet.add(State.PENDING);
		return roleSet;
	}

	public static Set<State> getStateSetActiveAndPending() {
		Set<State> roleSet = new HashSet<>();
		roleSet.add(State.ACTIVE);
		roleSet.add(State.PENDING);
		return roleSet;
	}

	/**
	 * Copies the role, visibility, state and the TOS, DP and cookie acceptance flags onto a new
	 * HasMembers, passes the two attribute names to setAttribute, and resets casual to 0.
	 * Environment and person are not set here.
	 */
	public static HasMembers copy(HasMembers from) {
		HasMembers to = new HasMembers();
		to.setRole(from.getRole());
		to.setVisibility(from.getVisibility());
		to.setUserState(from.getUserState());
		to.setTOSAccepted(from.isTOSAccepted());
		to.setDPAccepted(from.isDPAccepted());
		to.setCookiesAccepted(from.isCookiesAccepted());
		to.setAttribute("CEnv Cookies Acceptance Date");
		to.setAttribute("User Location");
		to.setCasual(0);
		return to;
	}

	/**
	 * Creates or updates the membership and returns true, or throws. A null role, state,
	 * visibility or location, or a negative casual, keeps the stored value on update and leaves it
	 * unset on create. ADMIN together with CONTRACTOR is rejected before any write on both paths.
	 * Afterwards the person's startup-last-modified value is refreshed, and any IsRemoved marker
	 * for this pair is disconnected.
	 */
	public static boolean setMembership(Matrix matrix, ComputingEnvironment computingEnvironment, Person person, Role role,
			State userState, Visibility agreement, int casual, String location) throws MQLException, MatrixException {
		Logger logger = LoggerFactory.getLogger(HasMembersUtil.class);
		logger.info("Connect HasMember from {} to {} role {} state {} visibility {} casual {} location {}", computingEnvironment, person,
				role, userState, agreement, casual, location);

		HasMembers hasMembers = new HasMembers(computingEnvironment, person);


		// PCS records a lap at each phase, and the collected timings are logged once at the end.
		PCS pcs = new PCS("pcsRelExist");

		if (matrix.exists(hasMembers)) {
			// Fetching loads the stored values so the comparisons below mark only the attributes
			// that really change.
			matrix.fetch(hasMembers);

			pcs.lap("pcsRelExist-afterFetch");

			if (role != null && !hasMembers.getRole().equals(role)) {
				hasMembers.setRole(role);
			}
			if (userState != null && !hasMembers.getUserState().equals(userState)) {
				hasMembers.setUserState(userState);
			}

			if (agreement != null && !hasMembers.getVisibility().equals(agreement)) {
				hasMembers.setVisibility(agreement);
			}

			if (casual >= 0) {
				hasMembers.setCasual(casual);
			}

			if (location != null) {
				hasMembers.setLocation(location);
			}

			if (hasMembers.isAdmin() && hasMembers.getVisibility() == Visibility.CONTRACTOR)
				throw new MQLException("Cannot set a user as both ADMIN and CONTRACTOR");

			// Nothing is written when every argument matched the stored values.
			if(hasMembers.hasUpdatedAttributes()) {
				logger.debug("hasUpdatedAttributes");
				matrix.update(hasMembers);
				logger.trace("relation updated");
			}
		} else {
			if (role != null) {
				hasMembers.setRole(role);
			}
			if (userState != null) {
				hasMembers.setUserState(userState);
			}
			if (agreement != null) {
				hasMembers.setVisibility(agreement);
			}
			if (casual >= 0) {
				hasMembers.setCasual(casual);
			}
			if (location != null) {
				hasMembers.setLocation(location);
			}
			if (hasMembers.isAdmin() && hasMembers.getVisibility() == Visibility.CONTRACTOR)
				throw new MQLException("Cannot set a user as both ADMIN and CONTRACTOR");

			// Only a newly created connection updates the environment's last-updated user; plain
			// updates leave it as is.
			matrix.connect(hasMembers);

			pcs.lap("pcsRelExist-updateCE");
			ComputingEnvironmentUtil.setLastUpdatedUser(matrix, computingEnvironment, null);
			pcs.lap("pcsRelExist-updateCE-fin");

		}
		PersonUtil.updateStartupLastModified(matrix, person.getName());
		logger.trace("updateStartupLastModified after");

		IsRemoved isRemoved = new IsRemoved(person, computingEnvironment);
		if (matrix.exists(isRemoved)) {
			matrix.disconnect(isRemoved);
		}
		pcs.lap("pcsRelExist-fin").log();

		return true;
	}

	public static void removeMembership(Matrix matrix, final ComputingEnvironment computingEnvironment, Person person)
			throws MQLException, MatrixException {
		// Uses the matrix session's current user as the acting user.
		removeMembership(matrix, computingEnvironment, matrix.getUser(), person);
	}

	/**
	 * Removes the person's membership in the environment, deletes that person's notification
	 * products and massive synchros there, and refreshes the startup-last-modified value. For
	 * platform environments it also records an IsRemoved connection holding the acting user's
	 * "LastName FirstName" and the current date in the generic date format.
	 */
	public static void removeMembership(Matrix matrix, final ComputingEnvironment computingEnvironment,
			final String userName, Person person) throws MQLException, MatrixException {
		Logger logger = LoggerFactory.getLogger(HasMembersUtil.class);
		logger.debug("Disconnect HasMember from {} to {}", computingEnvironment.getName(), person.getName());
		Person authorizedEntity = BusinessObjectFactory.getInstance().getPerson(userName);
		if (!matrix.existsAndFetch(authorizedEntity)) {
		}

		HasMembers hasMembers = new HasMembers(computingEnvironment, person);

		// get the pre-existing has members and delete them 
		if (matrix.exists(hasMembers)) {
			matrix.fetch(hasMembers);
			matrix.disconnect(hasMembers);
		}

		cleanUserObjects(matrix, computingEnvironment, person);

		PersonUtil.updateStartupLastModified(matrix, person.getName());

		// The pushed context is popped in finally, so it is restored even if the IsRemoved write
		// throws.
		matrix.pushContext();
		try {

		IsRemoved isRemoved = new IsRemoved(person, computingEnvironment,
				authorizedEntity.getLastName() + " " + authorizedEntity.getFirstName(),
				DateFormatUtil.getGenericDateFormat().format(new Date()));

		if (computingEnvironment.isPlatform()) {
			// if not in deleted yet
			if (!matrix.exists(isRemoved) && hasMembers.isActive()) {
				matrix.connect(isRemoved);
				ComputingEnvironmentUtil.setLastUpdatedUser(matrix, computingEnvironment, null);
			}
		}

		} finally {
			matrix.popContext();
		}
	}

	/**
	 * Deletes each NotificationProduct and MassiveSynchro linked to this person and environment,
	 * skipping null or empty results.
	 */
	private static void cleanUserObjects(Matrix matrix, ComputingEnvironment computingEnvironment, Person person)
			throws MQLException, MatrixException {
		PCS pcs = new PCS("clean-objects");
		List<NotificationProduct> notifications = NotificationProductUtil.fetch(matrix, computingEnvironment, null,
				person, null, null);
		if (null != notifications && !notifications.isEmpty()) {
			for (NotificationProduct notification : notifications) {
				matrix.delete(notification);
			}
		}
		pcs.lap("delete-notifications");

		List<MassiveSynchro> synchros = MassiveSynchroUtil.fetch(matrix, computingEnvironment, person);
		if (null != synchros && !synchros.isEmpty()) {
			for (MassiveSynchro synchro : synchros) {
				matrix.delete(synchro);
			}
		}
		pcs.lap("delete-massive-synchro");
		pcs.log();
	}

	/**
	 * For each Has Members relation of the environment, clears TOS acceptance when tos is true and
	 * DP acceptance when dp is true. A relation is written once, and only if at least one flag
	 * went from accepted to not accepted.
	 */
	public static void unacceptLegal(Matrix matrix, ComputingEnvironment computingEnvironment, boolean tos, boolean dp)
			throws MatrixException, MQLException {
		Logger logger = LoggerFactory.getLogger(HasMembersUtil.class);
		logger.debug("Unaccept legal for all users of platform {}",  computingEnvironment);

		for (HasMembers hasMembers : ComputingEnvironmentUtil.getHasMembersRelations(matrix, computingEnvironment)) {
			logger.debug("User {} has role {} on environment {}", hasMembers.getPerson(), hasMembers.getRole(),
					computingEnvironment);
			boolean needUpdate = false;
			if (tos) {
				if (hasMembers.isTOSAccepted()) {
					logger.debug("Need to unaccept accepted TOS for user {} on environment {}",
							hasMembers.getPerson(), computingEnvironment);
					hasMembers.setTOSAccepted(false);
					needUpdate = true;
				}
			}

			if (dp) {
				if (hasMembers.isDPAccepted()) {
					logger.debug("Need to unaccept accepted DP for user {} on environment {}",
							hasMembers.getPerson(), computingEnvironment);
					hasMembers.setDPAccepted(false);
					needUpdate = true;
				}
			}
			if (needUpdate) {
				matrix.update(hasMembers);
				logger.debug("Updated relation {}", hasMembers);
			}
		}
		logger.debug("Done unaccept legal for all users of platform {}",  computingEnvironment);
	}

	/**
	 * Clears cookie acceptance wherever it is set, with one update per changed relation.
	 */
	public static void unacceptCookies(Matrix matrix, ComputingEnvironment computingEnvironment)
			throws MatrixException, MQLException {
		for (HasMembers hasMembers : ComputingEnvironmentUtil.getHasMembersRelations(matrix, computingEnvironment)) {
			if (hasMembers.isCookiesAccepted()) {
				hasMembers.setCookiesAccepted(false);
				matrix.update(hasMembers);
			}
		}
	}

	/**
	 * Checks inside a read-only transaction that the person, the environment and the Has Members
	 * connection between them all exist. It returns false as soon as either object is missing, and
	 * abort closes the transaction because nothing was written.
	 */
	public static boolean isGranted(Matrix matrix, String userId, String computingEnvironmentId)
			throws MQLException, MatrixException {
		matrix.beginTransactionReadOnly();
		boolean granted = false;
		Person person = BusinessObjectFactory.getInstance().getPerson(userId);
		ComputingEnvironment computingEnvironment = new ComputingEnvironment(computingEnvironmentId);
		if (matrix.exists(person) && matrix.exists(computingEnvironment)) {
			if (matrix.exists(new HasMembers(computingEnvironment, person))) {
				granted = true;
			}
		}
		matrix.abort();
		return granted;
	}


	/**
	 * Runs one temporary MQL query on Computing Environment objects named by the dumped set, at
	 * any revision. It selects PersonUniqueID, First Name, Last Name, Email Address and name from
	 * the to side of Has Members, with tcl output, and turns the rows into Person objects.
	 */
	public static List<Person> fetchAllUser(Matrix matrix, Set<String> computingEnvironmentName) throws IOException, MatrixException {
		_LOG.debug("Fetch person available on the environment {}", Util.dump(computingEnvironmentName));
		MQLDriverV2 driver = new MQLDriverV2(matrix.getContext());

		QueryBuilder query = MQLQueryFactory.mql().temporary().query()
				.businessobject("Computing Environment", Util.dump(computingEnvironmentName), "*")
				.select(MQLQueryFactory
						.relationship("Has Members")
						.to()
						.attribute("PersonUniqueID"),
						MQLQueryFactory
						.relationship("Has Members")
						.to()
						.attribute("First Name"),
						MQLQueryFactory
						.relationship("Has Members")
						.to()
						.attribute("Last Name"),
						MQLQueryFactory
						.relationship("Has Members")
						.to()
						.attribute("Email Address"),
						MQLQueryFactory
						.relationship("Has Members")
						.to()
						.name()
						).tcl();

		if(_LOG.isDebugEnabled()) {
			_LOG.debug("Mql statement generated : {}", query.toString());
		}
		List<MQLObjectV2> users = driver.execute(query);
		if(_LOG.isDebugEnabled()) {
			_LOG.debug("Found {} person(s) in DB for this query", users.size());
		}
		return serializePerson(users);
	}


	/**
	 * Each row holds parallel lists, one entry per member, aligned by index. Persons are
	 * deduplicated by PersonUniqueID across rows, and the first occurrence wins: ids [u1, u2] then
	 * [u2, u3] give three persons, with u2 taken from the first row. A row whose id, first name,
	 * last name and email lists differ in length is skipped with a warning. Result order follows
	 * the HashMap and is unspecified.
	 */
	private static List<Person> serializePerson(List<MQLObjectV2> persons) {
		Map<String, Person> data = new HashMap<>();
		persons.forEach(p -> {
			List<String> emails = p.attributeAsList("PersonUniqueID");
			List<String> firstNames = p.attributeAsList("First Name");
			List<String> lastNames = p.attributeAsList("Last Name");
			List<String> email = p.attributeAsList("Email Address");
			List<String> names = p.attributeAsList("relationship[Has Members].to.name");
			if (emails.size() ==  firstNames.size() && emails.size() == lastNames.size() && emails.size() == email.size() ) {
				for (int i = 0; i < emails.size(); i ++ ) {
					if (!data.containsKey(emails.get(i))) {
						Person person = BusinessObjectFactory.getInstance().getPerson(names.get(i));
						person.setFirstName(firstNames.get(i));
						person.setLastName(lastNames.get(i));
						person.setEmailAddress(email.get(i));
						person.setUID(emails.get(i));
						data.put(emails.get(i), person);
					}
				}
			} else {
				_LOG.warn("Search role request, person data mapping incorrect search not applied on requester: failed to instanciate Person object ({} id, {} fn, {} ln, {} email)", emails.size(), firstNames.size(), lastNames.size(), email.size());
			}
		});
		return new ArrayList<>(data.values());
	}
}
