package com.lanvebex.i3dx.appsservices.platform;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUser;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosUserEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.licenses.LicenseUtil;
import com.lanvebex.i3dx.appsmodel.matrix.AdminObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.matrix.admin.util.ProductDependency;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.PushUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.ApplicableRoleOn;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.repository.RelationshipRepository;
import com.lanvebex.i3dx.appsmodel.repository.UserRole;
import com.lanvebex.i3dx.appsmodel.repository.UserRoleRepository;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsservices.AvailabilityServices;
import com.lanvebex.i3dx.appsservices.LicensesServices;
import com.lanvebex.i3dx.appsservices.LicensesServices.LicensesGrantStatus;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.exception.RestException.errorRest;
import com.lanvebex.i3dx.appsservices.push.UserPushRequestSender;
import com.lanvebex.i3dx.appsservices.push.data.PushData;
import com.lanvebex.i3dx.appsservices.push.data.PushDataUser;
import com.lanvebex.i3dx.appsservices.roles.UserRoleServices;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible of :
 *
 * - Handling the cross company logic
 * - Connecting and disconnecting user roles
 * - Updating user roles and user licenses
 *
 */
public class CrossCompanyServices
{

	/**
	 * Logger.
	 */
	public static final Logger logger = LoggerFactory.getLogger(CrossCompanyServices.class);

	// =========================================================================
	//
	// A T T R I B U T E S
	//
	// =========================================================================

	/**
	 * Relationship respository
	 */
	private RelationshipRepository	relationshipRepository;

	/**
	 * User role repository
	 */
	private UserRoleRepository		userRoleRepository;

	/**
	 * Matrix reference
	 */
	private Matrix					matrix;

	// =========================================================================
	//
	// C O N S T R U C T O R S
	//
	// =========================================================================

	/**
	 * @param matrix
	 */
	public CrossCompanyServices(Matrix matrix, RelationshipRepository relationshipRepository,
			UserRoleRepository userRoleRepository)
	{
		this.matrix = matrix;
		this.relationshipRepository = relationshipRepository;
		this.userRoleRepository = userRoleRepository;
	}
	
	/**
	 * Constructor
	 * @param matrix
	 */
	public CrossCompanyServices(Matrix matrix)
	{
		this.matrix = matrix;
		this.relationshipRepository = FactoryRepository.getInstance().getRelationshipRepository(matrix);
		this.userRoleRepository = FactoryRepository.getInstance().getUserRoleRepository(matrix);
	}

	// =========================================================================
	//
	// G E T T E R S
	//
	// =========================================================================

	/**
	 * @return
	 */
	public RelationshipRepository getRelationshipRepository()
	{
		return this.relationshipRepository;
	}

	/**
	 * @return
	 */
	public UserRoleRepository getUserRoleRepository()
	{
		return this.userRoleRepository;
	}

	/**
	 * @param matrix
	 * @param person
	 * @param userRoles can be null → He get all his roles
	 * @param pushData can be modified
	 * @throws Exception
	 */
	public void handleCrossCompany(Matrix matrix, Person person, List<UserRole> userRoles, Set<PushData> pushData)
			throws Exception
	{
		// handleCrossCompany links roles a tenant has unlicensed to the same role licensed on
		// another cross company tenant, choosing that tenant by best matching, and keeps the
		// onlineinstance affinity pointing at it. Each tenant with changes is added to pushData
		// when pushData is not null. Nothing is committed here; the caller owns the transaction.
		PCS pcs = new PCS("Handle CrossCompany");
		logger.debug("Handle CrossCompany for user {}", person);
		// A null list means all cross company roles of this person are loaded. An empty list is
		// kept as given, so nothing is matched.
		if (userRoles == null)
		{
			Set<String> users = new HashSet<>();
			users.add(person.getName());
			userRoles = this.userRoleRepository.getUserRoles(users, null, this.userRoleRepository.getCrossCompanyRoles());
			pcs.lap("get-user-roles");
		}
		logger.trace("userRoles [{}] -> size = {}", userRoles, userRoles.size());

		// Get products prerequisite => allow cross control of prerequisites
		PackagingServices packagingServices = new PackagingServices();
		Map<Product, Product> productMap = packagingServices.prerequisite();
		pcs.lap("fetch-product-cache");

		// Groups roles as tenant name, then role ID, then role. toMap throws IllegalStateException
		// if one tenant holds two roles with the same role ID.
		Map<String, Map<String, UserRole>> userRolesByTenant = userRoles.stream().map(item -> new AbstractMap.SimpleEntry<String, UserRole>(
				item.getComputingEnvironment(), item)).collect(Collectors.groupingBy(Map.Entry::getKey,
						Collectors.mapping(Map.Entry::getValue, Collectors.toMap(UserRole::getRoleID, Function.identity()))));

		DSLSInfosUserEnvironments dslsInfosUserEnvironments = DSLSApi.dslsInfosUserEnvironmentsPCS(matrix, userRolesByTenant.keySet(),
				person.getLogin(matrix));
		DSLSInfosEnvironments dslsInfosEnvironments = DSLSApi.environment(matrix, userRolesByTenant.keySet());
		Set<String> tenantsWithLicesedFalse = new HashSet<>();
		Map<String, ComputingEnvironment> tenantsWitLicensedTrue = new HashMap<>();
		Map<String, Set<String>> tenantRolesExpired = new HashMap<>();
		// Tenants missing from this map are skipped below. That covers tenants where the user is
		// treated as denied.
		final Map<String, ComputingEnvironment> grantedOrPendingTenants = ComputingEnvironmentUtil.fetchGrantedOrPendingPlatforms(matrix, person);

		// Si tenant parmis ceux qui sont conf pour CC et que le premier produit
		// n'est pas autorisé on le stock on crée la liste des licencesFalse
		// on crée la liste des tenants cible (licensed true et non restricted)
		for (Map.Entry<String, Map<String, UserRole>> e : userRolesByTenant.entrySet())
		{
			String tenantName = e.getKey();
			logger.debug("Handle Computing Environment {}", tenantName);
			// si le tenant fait parti de ceux qui sont conf pour CC
			if (grantedOrPendingTenants.containsKey(tenantName))
			{
				ComputingEnvironment tenant = grantedOrPendingTenants.get(tenantName);
				// Check if firstPlatformProduct is ok
				if (tenant.isCrossCompany() && e.getValue().containsKey(ProductUtil.firstPlatformLicense()))
				{
					UserRole ur = e.getValue().get(ProductUtil.firstPlatformLicense());
					if (!ur.isLicensed()) // Stored in local tenants licesedFalse
					{
						logger.debug("Add licensed false tenant {}", tenantName);
						tenantsWithLicesedFalse.add(tenantName);
					}
					else if (ur.isLicensed() && !ur.isRestricted()) // Store in
						// local
						// tenants
					// licencedTrue
					{
						DSLSInfosUser dslsInfosUser = dslsInfosUserEnvironments.get(tenant.getName());
						DSLSInfosEnvironment dslsInfosEnvironment = dslsInfosEnvironments.get(tenant);
						/**
						 * check des dates expirations des platform licenses
						 */
						for (UserRole userrole : e.getValue().values())
						{
							// The casual hour is parsed as an int. A non-numeric value throws
							// NumberFormatException and aborts the whole handling.
							if (LicensesServices.isExpired2(Integer.parseInt(userrole.getCasualhour()), userrole.getRoleID(),
									person, tenant, dslsInfosEnvironment, dslsInfosUser))
							{
								logger.debug("License {} is expired for user {} on {}", userrole.getRoleID(), person, tenant);
								if (!tenantRolesExpired.containsKey(tenantName))
								{
									tenantRolesExpired.put(tenantName, new HashSet<>());
								}
								tenantRolesExpired.get(tenantName).add(userrole.getRoleID());
							}
						}

						// A licensed tenant stays a target unless every one of its roles is
						// expired. Example: with roles A and B and only A expired, it is still a
						// target.
						if (!(tenantRolesExpired.containsKey(tenantName)
								&& tenantRolesExpired.containsKey(tenantName) && (tenantRolesExpired.get(tenantName)
										.containsAll(e.getValue().keySet()))))
						{
							logger.debug("Add licensed true tenant {}", tenantName);
							tenantsWitLicensedTrue.put(tenant.getName(), tenant);
						}
					}
				}
			}
			else
			{
				logger.debug("Tenant {} does not exist in the list of granted or pending tenants", tenantName);
				logger.debug("User {} is certainly denied on {}", person, tenantName);
			}
		}

		// This copy is taken before expired roles are removed. Disconnection must still reach
		// roles that are expired but may still be linked.
		Map<String, Map<String, UserRole>> userRolesDisconnectedCopy = new HashMap<>();
		userRolesByTenant.entrySet().stream().forEach(e -> {
			userRolesDisconnectedCopy.put(e.getKey(), new HashMap<>(e.getValue()));
		});

		// Remove expired roles
		for (Map.Entry<String, Set<String>> expiredRolesItem : tenantRolesExpired.entrySet())
		{
			String tenant = expiredRolesItem.getKey();
			Set<String> expiredRoles = expiredRolesItem.getValue();
			logger.debug("Remove Expired Roles {} for user {} on tenant {}", expiredRoles, person, tenant);
			// Removing through keySet also removes those roles from the grouped map. A tenant left
			// with no roles is dropped, so later lookups for it return null.
			userRolesByTenant.get(tenant).keySet().removeAll(expiredRoles);

			if (userRolesByTenant.get(tenant).isEmpty())
			{
				userRolesByTenant.remove(tenant);
				logger.debug("Remove Expired tenant {} for user {}", tenant, person);
			}
		}

		/**
		 * pour chaque tenant false on fait le best matching par rapport tous les
		 * autres
		 */
		Affinity affinities = AffinityUtil.fetch(matrix, person);
		for (String tenantFalse : tenantsWithLicesedFalse)
		{
			// The affinity key is "onlineinstance_" plus the tenant name. It records which online
			// instance the unlicensed tenant is already linked to. The code relies on an empty
			// string, not null, when no affinity is set.
			String sameOnlineInstance = affinities.getAffinity("onlineinstance_" + tenantFalse);
			logger.debug("sameOnlineInstance = {} for tenant {}", sameOnlineInstance, tenantFalse);
			// Compute best matching to decide where to connect relation
			String tenantTarget = computeBestMatchingV2(productMap, userRolesByTenant, tenantFalse,
					tenantsWitLicensedTrue, sameOnlineInstance, tenantRolesExpired);

			// An empty target means no candidate matched even one role.
			if (!tenantTarget.isEmpty())
			{
				ComputingEnvironment targetTenant = tenantsWitLicensedTrue.get(tenantTarget);
				if (targetTenant != null)
				{
					boolean modificationMade = false;
					String onlineInstanceTarget = targetTenant.getOnlineInstance();
					// When the best target is on another online instance than the current
					// affinity, the old links are removed first. The affinity is then moved to the
					// target, so the connection check below compares against the new instance.
					if (sameOnlineInstance.isEmpty() || !sameOnlineInstance.equals(onlineInstanceTarget))
					{
						logger.debug("Same onlineInstance = {} but best matching (onlineinstance) = {}", sameOnlineInstance, onlineInstanceTarget);
						if (!sameOnlineInstance.isEmpty())
						{
							logger.debug("Disconnect onlineinstance {}", sameOnlineInstance);
							final String fiSameOnlineInstance = sameOnlineInstance;
							Optional<ComputingEnvironment> optSameOnlineInstanceTenant = grantedOrPendingTenants.values().stream().filter(tenant -> tenant.getOnlineInstance()
									.equals(fiSameOnlineInstance)).findFirst();
							if (optSameOnlineInstanceTenant.isPresent())
							{
								ComputingEnvironment sameTenant = optSameOnlineInstanceTenant.get();
								if (sameTenant != null)
								{
									logger.debug("-> for tenant {}", sameTenant.getName());
									disconnectUserRolesFromTenant(userRolesDisconnectedCopy, tenantFalse, sameTenant.getName(),
											affinities);
									modificationMade = true;
								}
							}
						}
						affinities.setAffinity("onlineinstance_" + tenantFalse, onlineInstanceTarget);
						AffinityUtil.update(matrix, affinities);
						logger.debug("Set affinity {} = {}", "onlineinstance_" + tenantFalse, onlineInstanceTarget);
						sameOnlineInstance = onlineInstanceTarget;

						pcs.lap("disconnect-onlineinstance");
					}

					// This lookup assumes tenantFalse is still in the grouped map. A false tenant
					// is never added to the expired set, so its roles are never removed.
					for (UserRole userRoleFalse : userRolesByTenant.get(tenantFalse).values())
					{
						// connect userRole True to tenant false
						UserRole userRoleTrue = userRolesByTenant.get(tenantTarget).get(userRoleFalse.getRoleID());
						logger.debug("Try to connect {} (false) with {} (true)", userRoleFalse, userRoleTrue);
						if (userRoleTrue != null && userRoleTrue.isLicensed() && !userRoleTrue.isRestricted())
						{
							// A role is connected only when it is unlicensed and either not yet
							// connected or connected while its onlineinstance is a key of the
							// expired map. Role ID and casual hour must also be equal on both
							// sides.
							if (!userRoleFalse.isLicensed() && (!userRoleFalse.isConnected() || (userRoleFalse.isConnected()
									&& tenantRolesExpired.containsKey(userRoleFalse.getOnlineinstance()))))
							{
								if (userRoleFalse.getRoleID().equals(userRoleTrue.getRoleID())
										&& userRoleFalse.getCasualhour().equals(userRoleTrue.getCasualhour()))
								{
									if (userRoleTrue.getOnlineinstance().equals(sameOnlineInstance))
									{
										this.connectUserRoles(userRoleFalse, userRoleTrue);
										modificationMade = true;
									}
								}
							}
						}
					}

					// One PushData per tenant is enough; contains relies on PushData equality.
					if (modificationMade && pushData != null)
					{
						PushData pd = new PushData(tenantFalse);
						if (!pushData.contains(pd))
						{
							pushData.add(pd);
						}
					}
				}
			}
			else if (!sameOnlineInstance.isEmpty())
			{
				logger.debug("Same onlineInstance = {} but best matching (onlineinstance) is empty", sameOnlineInstance);
				logger.debug("Disconnect onlineinstance {}", sameOnlineInstance);
				final String fiSameOnlineInstance = sameOnlineInstance;
				Optional<ComputingEnvironment> optSameOnlineInstanceTenant = grantedOrPendingTenants.values().stream().filter(tenant -> tenant.getOnlineInstance()
						.equals(fiSameOnlineInstance)).findFirst();
				if (optSameOnlineInstanceTenant.isPresent())
				{
					ComputingEnvironment sameTenant = optSameOnlineInstanceTenant.get();
					if (sameTenant != null)
					{
						logger.debug("-> for tenant {}", sameTenant.getName());
						disconnectUserRolesFromTenant(userRolesDisconnectedCopy, tenantFalse, sameTenant.getName(), affinities);
						AffinityUtil.update(matrix, affinities);
						if (pushData != null)
						{
							PushData pd = new PushData(tenantFalse);
							if (!pushData.contains(pd))
							{
								pushData.add(pd);
							}
						}
					}
				}

				pcs.lap("disconnect-onlineinstance");
			}
		}
		pcs.lap("handle-cross-company").log();
	}

	/**
	 * Synchronise services
	 * 
	 * @param pushData_OUT
	 * @throws Exception
	 */
	public void synchronizeServices(Matrix matrix, Person person, Set<PushData> pushData_OUT) throws Exception
	{
		// Get products prerequisite => allow cross control of prerequisites

		Set<ComputingEnvironment> envs = pushData_OUT.stream().map(pd -> new ComputingEnvironment(pd.getPlatform()))
				.collect(Collectors.toSet());

		// Prerequisites are loaded only for the platforms already in pushData_OUT.
		Map<Product, Product> productMap = new PackagingServices().prerequisite(matrix, envs);

		for (PushData pushData : pushData_OUT)
		{
			String platform = pushData.getPlatform();

			// Platforms where canPush refuses are skipped without notice.
			if (PushUtil.canPush(matrix, person.getName(), platform))
			{
				Map<String, PushDataUser> pushDataUsers = pushData.get();
				// If nothing carries a user yet, one is built from the membership state. State is
				// 0 for pending, 2 for denied and 1 for active. Active is 1 only when the user is
				// active.
				if (pushDataUsers.values().isEmpty())
				{
					HasMembers hasMember = new HasMembers(new ComputingEnvironment(platform), person);
					matrix.fetch(hasMember);
					PushDataUser pushDataUser = new PushDataUser(matrix, person, platform, hasMember.isPending());
					if (hasMember.isPending())
					{
						logger.debug("User {} is pending on platform {}", person, platform);
						pushDataUser.setActive(0);
						pushDataUser.setState(0);
					}
					else if (hasMember.isDenied())
					{
						logger.debug("User {} is denied on platform {}", person, platform);
						pushDataUser.setActive(0);
						pushDataUser.setState(2);
					}
					else
					{
						logger.debug("User {} is active on platform {}", person, platform);
						pushDataUser.setActive(1);
						pushDataUser.setState(1);
					}
					pushData.add(pushDataUser, false);
				}
				for (PushDataUser pushDataUser : pushData.get().values())
				{
					logger.debug("Synchronise user {} on platform {}", person.getName(), platform);
					pushDataUser.setLoginAndUIDAndEmailAndFirstNameAndLastName(person);
					Set<License> licenses = UserRoleUtil.getUserProducts(matrix, person.getName(), platform);
					LicenseUtil.hydrate(licenses, productMap);
					pushDataUser.addRoles(person.getName(), new ComputingEnvironment(platform), licenses);
				}
				UserPushRequestSender sender = new UserPushRequestSender(matrix, pushData, null, null);
				// The sender is started but not joined, so the push runs after this method
				// returns.
				sender.start();
			}
		}
	}

	/**
	 * @param person
	 * @param affinities
	 * @param userRoleFalse
	 * @param userRoleTrue
	 * @param hasMembers
	 * @throws Exception
	 */
	public void connectUserRoles(Person person, Affinity affinities, UserRole userRoleFalse, UserRole userRoleTrue,
			Map<String, HasMembers> hasMembers) throws Exception
	{
		this.connectUserRoles(person, affinities, userRoleFalse, userRoleTrue, hasMembers, null);
	}

	/**
	 * @param person
	 * @param affinities
	 * @param userRoleFalse
	 * @param userRoleTrue
	 * @param hasMembers
	 * @param pushData
	 * @throws Exception
	 */
	public void connectUserRoles(Person person, Affinity affinities, UserRole userRoleFalse, UserRole userRoleTrue,
			Map<String, HasMembers> hasMembers, Set<PushData> pushData) throws Exception
	{
		// Connects only when no affinity is set yet, or when the affinity equals the licensed
		// role's onlineinstance. This keeps one false tenant tied to a single instance.
		String sameOnlineInstance = affinities.getAffinity("onlineinstance_" + userRoleFalse.getComputingEnvironment());
		logger.debug("sameOnlineInstance = {} for tenant {}", sameOnlineInstance, userRoleFalse.getComputingEnvironment());
		boolean conditionMatchForConnexion = true;
		if (!sameOnlineInstance.isEmpty())
		{
			conditionMatchForConnexion = userRoleTrue.getOnlineinstance().equals(sameOnlineInstance);
		}
		if (conditionMatchForConnexion)
		{
			String environmentName = userRoleTrue.getComputingEnvironment();
			// The cache key is the environment name, "_" and person.toString(). It lets callers
			// share one membership fetch across many roles.
			String key = environmentName + "_" + person;
			HasMembers hasMember = null;
			if (hasMembers.containsKey(key))
			{
				hasMember = hasMembers.get(key);
			}
			else
			{
				hasMember = new HasMembers(new ComputingEnvironment(environmentName), person);
				this.matrix.fetch(hasMember);
				hasMembers.put(key, hasMember);
			}
			// A user denied on the licensed environment gets no link and no push entry.
			if (hasMember.isDenied())
			{
				logger.debug("User {} is denied on platform {} -> do not connect userRole", person, environmentName);
				return;
			}

			if (pushData != null)
			{
				PushData pd = new PushData(userRoleFalse.getComputingEnvironment());
				// pd is freshly created and nothing has been added to it yet, so the two user
				// checks on it always pass. In practice only pushData.contains decides.
				if (!pushData.contains(pd) && !pd.get().containsKey(person.getName())
						&& !pd.get().containsKey(person.getEmailAddress()))
				{
					pushData.add(pd);
					PushDataUser userPushData;
					if (hasMember.isPending())
					{
						logger.debug("User {} is pending on platform {}", person, environmentName);
						userPushData = new PushDataUser(matrix, person, userRoleFalse.getComputingEnvironment(), true);
						userPushData.setActive(0);
						userPushData.setState(0);
					}
					else
					{
						logger.debug("User {} is active on platform {}", person, environmentName);
						userPushData = new PushDataUser(matrix, person, userRoleFalse.getComputingEnvironment());
						userPushData.setActive(1);
						userPushData.setState(1);
					}
					pd.add(userPushData);
				}
			}

			logger.debug("Link UserRole {} to environment {} isOwned false", userRoleTrue, userRoleFalse.getComputingEnvironment());
			// The first connection fixes the affinity. It is written at once with
			// AffinityUtil.update.
			if (sameOnlineInstance.isEmpty())
			{
				affinities.setAffinity("onlineinstance_" + userRoleFalse.getComputingEnvironment(), userRoleTrue.getOnlineinstance());
				AffinityUtil.update(matrix, affinities);
				logger.debug("Set affinity {} = {}", "onlineinstance_" + userRoleFalse.getComputingEnvironment(),
						userRoleTrue.getOnlineinstance());
			}
			ApplicableRoleOn rel = FactoryRepository.getInstance()
					.getRelationshipRepository(this.matrix)
					.getApplicableRoleOn(userRoleTrue, new ComputingEnvironment(userRoleFalse.getComputingEnvironment()));
			// A link that is not owned marks a shared use of the licensed role. It is the only
			// kind that disconnection removes.
			rel.setOwned(false);
			this.relationshipRepository.connect(rel);
			userRoleFalse.setConnected(true);
			userRoleFalse.setOnlineinstance(userRoleTrue.getOnlineinstance());
			this.userRoleRepository.update(userRoleFalse);
			logger.debug("connected = true for UserRole {}", userRoleFalse.getName());

		}

	}

	/**
	 * @param userRoleFalse
	 * @param userRoleTrue
	 * @throws Exception
	 */
	public void connectUserRoles(UserRole userRoleFalse, UserRole userRoleTrue) throws Exception
	{
		// Unlike the overload above, this one checks neither affinity nor membership. The caller
		// must have done both.
		logger.debug("Link UserRole {} to environment {} isOwned false", userRoleTrue, userRoleFalse.getComputingEnvironment());
		ApplicableRoleOn rel = FactoryRepository.getInstance()
				.getRelationshipRepository(this.matrix)
				.getApplicableRoleOn(userRoleTrue, new ComputingEnvironment(userRoleFalse.getComputingEnvironment()));
		rel.setOwned(false);
		this.relationshipRepository.connect(rel);
		userRoleFalse.setConnected(true);
		userRoleFalse.setOnlineinstance(userRoleTrue.getOnlineinstance());
		this.userRoleRepository.update(userRoleFalse);
		logger.debug("connected = true for UserRole {}", userRoleFalse.getName());
	}

	/**
	 * Disconnect the user roles of the true tenant from the false tenant and unset its affinity
	 *
	 * @param userRoles
	 * @param tenantFalse
	 * @param trueTenantName
	 * @param affinities
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public void disconnectUserRolesFromTenant(Map<String, Map<String, UserRole>> userRoles, String tenantFalse, String trueTenantName,
			Affinity affinities) throws MatrixException, MQLException
	{
		// userRoles must contain trueTenantName. The false tenant's role is looked up by role ID;
		// if it is missing, disconnectUserRole receives null and does nothing.
		for (UserRole userRole : userRoles.get(trueTenantName).values())
		{
			logger.debug("Handle UserRole {}", userRole);
			List<ApplicableRoleOn> relations = this.userRoleRepository.getApplicableRoleOnRelations(userRole);

			for (ApplicableRoleOn rel : relations)
			{
				if (!rel.isOwned() && rel.getComputingEnvironment().getName().equals(tenantFalse))
				{
					this.disconnectUserRole(userRoles.get(tenantFalse).get(userRole.getRoleID()), rel);
					// Only the first owned-false link to tenantFalse is removed for each role.
					break;
				}
			}
		}

		// Remove affinity
		String sameOnlineInstance = affinities.getAffinity("onlineinstance_" + tenantFalse);
		if (!sameOnlineInstance.isEmpty())
		{
			logger.debug("Unset Affinity {} = {}", "onlineinstance_" + tenantFalse, sameOnlineInstance);
			affinities.unsetAffinity("onlineinstance_" + tenantFalse);
		}
	}

	/**
	 * Disconnect the given user roles from the false tenant and unset its affinity
	 *
	 * @param userRoles
	 * @param tenantFalse
	 * @param affinities
	 * @throws MatrixException
	 * @throws MQLException
	 */
	public void disconnectUserRolesFromTenant(Set<UserRole> userRoles, String tenantFalse,
			Affinity affinities) throws MatrixException, MQLException
	{
		for (UserRole userRole : userRoles)
		{
			logger.debug("Handle UserRole {}", userRole);
			List<ApplicableRoleOn> relations = this.userRoleRepository.getApplicableRoleOnRelations(userRole);

			for (ApplicableRoleOn rel : relations)
			{
				if (!rel.isOwned() && rel.getComputingEnvironment().getName().equals(tenantFalse))
				{
					// The role on the false tenant is reloaded from the repository by role ID,
					// user ID and tenant.
					UserRole existingUserRole = this.userRoleRepository.getUserRole(userRole.getRoleID(),
							userRole.getUserID(), tenantFalse);

					this.disconnectUserRole(existingUserRole, rel);
					break;
				}
			}
		}

		// Remove affinity
		String sameOnlineInstance = affinities.getAffinity("onlineinstance_" + tenantFalse);
		if (!sameOnlineInstance.isEmpty())
		{
			logger.debug("Unset Affinity {} = {}", "onlineinstance_" + tenantFalse, sameOnlineInstance);
			affinities.unsetAffinity("onlineinstance_" + tenantFalse);
		}
	}

	/**
	 * @param userRole
	 * @param rel
	 * @return true if the user role has been disconnected
	 * @throws MQLException
	 */
	public boolean disconnectUserRole(UserRole userRole, ApplicableRoleOn rel) throws MQLException
	{
		boolean result = false;
		// Owned links are never removed. The role must exist, and it is refetched before being
		// cleared, so stale field values are not written back.
		if (!rel.isOwned() && userRole != null && this.userRoleRepository.exists(userRole))
		{
			logger.debug("Handle UserRole {}", userRole);
			this.userRoleRepository.fetch(userRole);
			userRole.setConnected(false);
			userRole.setOnlineinstance("");
			this.userRoleRepository.update(userRole);
			logger.debug("connected = false for UserRole {}", userRole.getName());
			// The role is updated before the link is removed. An exception from disconnect leaves
			// the role marked as not connected while the link remains.
			this.relationshipRepository.disconnect(rel);
			logger.debug("Disconnect relation isOwned false");
			result = true;
		}
		return result;
	}

	/**
	 * Disconnect All user roles for one roleID if exists
	 *
	 * @param userRoleToDisconnect
	 * @param affinities
	 * @param pushData
	 * @throws Exception
	 */
	public void disconnectAllUserRoles(UserRole userRoleToDisconnect, Affinity affinities,
			Set<PushData> pushData) throws Exception
	{

		// Removes every link from this licensed role to other tenants. The affinity of each
		// affected tenant is cleared in memory, and that tenant is queued for push.
		List<ApplicableRoleOn> relations = this.userRoleRepository.getApplicableRoleOnRelations(userRoleToDisconnect);

		logger.debug("Disconnect All userRoles from {}", userRoleToDisconnect);

		for (ApplicableRoleOn rel : relations)
		{
			UserRole userRoleFalse = this.userRoleRepository.getUserRole(
					userRoleToDisconnect.getRoleID(),
					userRoleToDisconnect.getUserID(),
					rel.getComputingEnvironment().getName());
			if (this.disconnectUserRole(userRoleFalse, rel))
			{

				String onlineInstance = affinities.getAffinity("onlineinstance_" + userRoleFalse.getComputingEnvironment());
				if (!onlineInstance.isEmpty())
				{
					logger.debug("Unset Affinity {} = {}", "onlineinstance_" + userRoleFalse.getComputingEnvironment(), onlineInstance);
					affinities.unsetAffinity("onlineinstance_" + userRoleFalse.getComputingEnvironment());
				}
				/**
				 * Add pushData to update licesed false tenant for user
				 */

				PushData pd = new PushData(userRoleFalse.getComputingEnvironment());
				if (pushData != null && !pushData.contains(pd))
				{
					pushData.add(pd);
				}
			}
		}
	}

	/**
	 * Return a map trueTenantName with the best matching true tenant for a false tenant.
	 *
	 * @param productMap Prerequisite products map.
	 * @param userRoles User roles.
	 * @param tenantsToMatch
	 * @param potentialMatchBases
	 * @return
	 */

	public Map<String, String> computeBestMatching(Map<Product, Product> productMap, Map<String, Map<String, UserRole>> userRoles,
			Set<String> tenantsToMatch, Map<String, ComputingEnvironment> potentialMatchBases)
	{
		Map<String, String> bestMatchingByTenantFalseName = new HashMap<>();
		String bestMatchingTenantTargetName = ""; // Best matching : true tenant name where the most potential few wasted licenses can be gained

		if (tenantsToMatch.isEmpty() || potentialMatchBases.isEmpty())
		{
			logger.debug("No matching found");
			return bestMatchingByTenantFalseName;
		}

		// Algorithm to find best matching
		for (String tenantFalse : tenantsToMatch)
		{
			logger.debug("Compute best matching for tenant {}", tenantFalse);
			bestMatchingTenantTargetName = "";
			// With only one candidate it is taken without any matching, even if none of its roles
			// would match.
			if (potentialMatchBases.size() == 1)
			{
				bestMatchingTenantTargetName = potentialMatchBases.keySet().iterator().next();
				// Pas besoin de calculer plus d ailleurs automatiquement le
				// meilleur path
			}
			else
			{
				// Compute for each potential path (potentialMatch) (meaning
				// its for any true tenant candidate for connexion)
				// if the path is better than the previous one (ie : the
				// tenantToMatch possess in map prerequisites (dependencies)
				// that exist in true tenant
				int nbMatch = 0;
				int nbToMatch = userRoles.get(tenantFalse).keySet().size();
				for (ComputingEnvironment potentialMatch : potentialMatchBases.values())
				{
					logger.debug("Test potential tenant {}", potentialMatch);
					// test trueTenant(or potential) path
					Map<String, Boolean> potentialMatchResults = new HashMap<>();
					int nnb = 0;
					for (String role : userRoles.get(tenantFalse).keySet())
					{
						this.matchRoleRecursif(productMap, userRoles,
								tenantFalse, potentialMatch.getName(),
								role,
								potentialMatchResults);
					}
					nnb = (int) potentialMatchResults.values().stream().filter(value -> value).count();
					logger.debug("nb match = {}", nnb);
					// The first candidate that matches every role wins at once. Otherwise the
					// highest count wins, and a tie keeps the earlier one in map order. With zero
					// matches the result is an empty string.
					if (nbToMatch == nnb)
					{
						// All roles match: keep this tenant
						bestMatchingTenantTargetName = potentialMatch.getName();
						break;
					}
					else if (nnb > nbMatch)
					{
						nbMatch = nnb;
						bestMatchingTenantTargetName = potentialMatch.getName();
					}
				} // end potential tenant target loop

			} // end else just keep the best matching tenant target
			logger.debug("best matching (tenant) = {}", bestMatchingTenantTargetName);
			// add in table
			bestMatchingByTenantFalseName.put(tenantFalse, bestMatchingTenantTargetName);
		}
		return bestMatchingByTenantFalseName;

	}

	/**
	 * Return the name of the best matching true tenant for a false tenant.
	 *
	 * @param productMap Prerequisite products map.
	 * @param userRoles User roles.
	 * @param tenantFalse
	 * @param potentialMatchBases
	 * @param onlineInstanceToMatch
	 * @param tenantRolesExpired
	 * @return
	 */
	public String computeBestMatchingV2(Map<Product, Product> productMap, Map<String, Map<String, UserRole>> userRoles,
			String tenantFalse, Map<String, ComputingEnvironment> potentialMatchBases,
			String onlineInstanceToMatch, Map<String, Set<String>> tenantRolesExpired)
	{
		String tenantTargetName = ""; // Best matching : true tenant name where
		// the most potential few wasted licenses
		// can be gained

		if (tenantFalse.isEmpty() || potentialMatchBases.isEmpty())
		{
			logger.debug("No matching found");
			return tenantTargetName;
		}

		// Algorithm to find best matching

		logger.debug("Compute best matching for tenant {}", tenantFalse);
		String ftenant = potentialMatchBases.keySet().iterator().next();
		// The shortcut applies only when the single candidate has an entry in the expired map and
		// that entry is an empty set. Candidates with no expired entry go through full matching.
		if (potentialMatchBases.size() == 1 && tenantRolesExpired.get(ftenant) != null && tenantRolesExpired.get(ftenant).isEmpty())
		{
			tenantTargetName = ftenant;
			// Pas besoin de calculer plus d'ailleurs automatiquement le meilleur path
		}
		else
		{
			// Compute for each potential path (potentialMatch) (meaning its for
			// any true tenant candidate for connexion)
			// if the path is better than the previous one (ie : the tenantToMatch
			// possess in map prerequisites (dependencies)
			// that exist in true tenant
			int nbMaxMatch = 0;
			// Without an affinity, matching works the same as computeBestMatching.
			if (onlineInstanceToMatch.isEmpty())
			{
				// Old method : best matching
				int nbToMatch = userRoles.get(tenantFalse).keySet().size();
				for (ComputingEnvironment potentialMatch : potentialMatchBases.values())
				{
					logger.debug("Test potential tenant {}", potentialMatch);
					// test trueTenant(or potential) path
					Map<String, Boolean> potentialMatchResults = new HashMap<>();
					int nbMatch = 0;
					for (String role : userRoles.get(tenantFalse).keySet())
					{
						this.matchRoleRecursif(productMap, userRoles,
								tenantFalse, potentialMatch.getName(),
								role,
								potentialMatchResults);
					}
					nbMatch = (int) potentialMatchResults.values().stream().filter(value -> value).count();
					logger.debug("nb match = {}", nbMatch);
					if (nbToMatch == nbMatch)
					{
						// All roles match: keep this tenant
						logger.debug("nbToMatch == nbMatch");
						tenantTargetName = potentialMatch.getName();
						break;
					}
					else if (nbMatch > nbMaxMatch)
					{
						nbMaxMatch = nbMatch;
						tenantTargetName = potentialMatch.getName();
					}
				} // end potential tenant target loop
			}
			else
			{
				// Compute best matching v2 :
				// among the potential tenants with the maximum number of matches,
				// take the one whose onlineinstance is onlineInstanceToMatch,
				// otherwise the first one
				Map<Integer, Set<ComputingEnvironment>> tenantsByNbMatch = new HashMap<>();
				for (ComputingEnvironment potentialMatch : potentialMatchBases.values())
				{
					logger.debug("Test potential tenant {}", potentialMatch);
					// test trueTenant(or potential) path
					Map<String, Boolean> potentialMatchResults = new HashMap<>();
					int nbMatch = 0;
					for (String role : userRoles.get(tenantFalse).keySet())
					{
						this.matchRoleRecursif(productMap, userRoles,
								tenantFalse, potentialMatch.getName(),
								role,
								potentialMatchResults);
					}
					nbMatch = (int) potentialMatchResults.values().stream().filter(value -> value).count();
					logger.debug("nb match = {}", nbMatch);
					if (nbMatch > nbMaxMatch)
					{
						nbMaxMatch = nbMatch;
					}
					if (!tenantsByNbMatch.containsKey(nbMatch))
					{
						tenantsByNbMatch.put(nbMatch, new HashSet<>());
					}
					tenantsByNbMatch.get(nbMatch).add(potentialMatch);

				} // end potential tenant target loop
				// With an affinity, among the tenants tied at the top count, the one on the affine
				// instance is preferred. Otherwise an arbitrary tenant from the HashSet is taken.
				// A top count of zero returns an empty string.
				if (nbMaxMatch != 0)
				{
					Set<ComputingEnvironment> tenantsWithNbPotentialMax = tenantsByNbMatch.get(nbMaxMatch);
					// Get the first in the set potential tenants where
					// onlineinstance is
					// equal to onlineinstanceToMatch
					Optional<ComputingEnvironment> optSameOnlineInstanceTenant = tenantsWithNbPotentialMax.stream().filter(
							pt -> pt.getOnlineInstance().equals(onlineInstanceToMatch)).findFirst();
					if (optSameOnlineInstanceTenant.isPresent() && optSameOnlineInstanceTenant.get() != null)
					{
						logger.debug("Best matching list contains sameOnlineInstance");
						tenantTargetName = optSameOnlineInstanceTenant.get().getName();
					}
					else
					{
						tenantTargetName = tenantsWithNbPotentialMax.iterator().next().getName();
					}
				}
			} // end else just keep the best matching tenant target
		}
		logger.debug("best matching (tenant) = {}", tenantTargetName);
		return tenantTargetName;

	}

	/**
	 * Return true if user can match a product License that is now (but temporary) licenesByTenant false through a product license that is always
	 * licensed true.
	 *
	 * @param productMap
	 * @param userRoles
	 * @param tenantToMatch
	 * @param pathTenant
	 * @param role
	 * @param matchingLicensesFalse
	 *
	 * @return the match result. Product prerequisites must not have cycles. Do not use this method with no acyclic productmap !!.
	 */
	public boolean matchRoleRecursif(Map<Product, Product> productMap, Map<String, Map<String, UserRole>> userRoles,
			String tenantToMatch,
			String pathTenant,
			String role,
			Map<String, Boolean> matchingLicensesFalse)
	{
		logger.debug("tenantToMatch {}", tenantToMatch);
		logger.debug("potentialMatch {}", pathTenant);
		logger.debug("role {}", role);
		Boolean result = false;
		// Results are cached per role in the given map. The map must be new for each candidate
		// tenant, and the cache also avoids repeating shared prerequisites.
		if (matchingLicensesFalse.containsKey(role))
		{
			return matchingLicensesFalse.get(role);
		}
		else
		{
			// If role has prerequisite in tenant
			if (hasPrereq(productMap, userRoles.get(tenantToMatch), role))
			{
				// If role has prerequisite in path tenant
				if (hasPrereq(productMap, userRoles.get(pathTenant), role))
				{
					// A role with prerequisites matches only if it matches itself and its
					// prerequisites present in the false tenant match. For a conjunction all must
					// match; otherwise any one is enough. If the prerequisites exist on the source
					// tenant but not on the path tenant, the result stays false.
					result |= matchRole(userRoles.get(tenantToMatch).get(role), userRoles.get(pathTenant).get(role));
					// Test prerequisite
					if (result)
					{
						// If productMap has no entry for this role, this throws. hasPrereq has
						// already returned true, which implies the entry exists.
						ProductDependency pd = productMap.get(new Product(role)).getPrereq();

						result = (pd.isConjunction())
								? pd.get().stream()
										.filter(p -> userRoles.get(tenantToMatch).containsKey(p.getName()))
										.map(
												p -> this.matchRoleRecursif(productMap, userRoles,
														tenantToMatch,
														pathTenant,
														p.getName(),
														matchingLicensesFalse))
										.reduce(Boolean::logicalAnd)
										.orElse(false)
								: pd.get().stream()
										.filter(p -> userRoles.get(tenantToMatch).containsKey(p.getName()))
										.map(
												p -> this.matchRoleRecursif(productMap, userRoles,
														tenantToMatch,
														pathTenant,
														p.getName(),
														matchingLicensesFalse))
										.reduce(Boolean::logicalOr)
										.orElse(false);
					}
				}
			}
			else
			{
				// If the role is an endpoint prerequisite default match all
				// update for not linked to prerequisite roles
				result = matchRole(userRoles.get(tenantToMatch).get(role), userRoles.get(pathTenant).get(role));
			}
			matchingLicensesFalse.put(role, result);
			logger.debug("matching {}", matchingLicensesFalse);
			return result;
		}
	}

	/**
	 * UserRole match if it can be of same value as falseUserRole by connecting it to the user role of trueUserRole.
	 *
	 * @param userRoleFalse
	 * @param userRoleTrue
	 *
	 * @return false if userRoleFalse is null, true if userRoleFalse is licensed, otherwise true only if
	 *         userRoleTrue has the same role id and is licensed and not restricted
	 */
	public boolean matchRole(UserRole userRoleFalse, UserRole userRoleTrue)
	{
		if (userRoleFalse == null)
		{
			return false;
		}
		if (userRoleFalse.isLicensed())
		{
			return true;
		}
		if (userRoleTrue == null)
		{
			return false;
		}
		boolean result = true;
		// Different role IDs never match. The same ID matches only when the true side is licensed
		// and not restricted.
		if (userRoleFalse.getRoleID().equals(userRoleTrue.getRoleID()))
		{
			if (!userRoleTrue.isLicensed() || userRoleTrue.isRestricted())
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * @param productMap
	 * @param userRoles
	 * @param role
	 *
	 * @return true if role have prerequisite role that are in userRoles
	 */
	public boolean hasPrereq(Map<Product, Product> productMap, Map<String, UserRole> userRoles, String role)
	{
		Product p = productMap.get(new Product(role));
		// An empty or unknown prerequisite list counts as "no prerequisite". A conjunction needs
		// all prerequisite roles present; a disjunction needs at least one.
		if (p != null && !p.getPrereq().get().isEmpty())
		{
			ProductDependency pd = p.getPrereq();
			return (pd.isConjunction())
					? pd.get().stream().map(AdminObject::getName).map(userRoles::containsKey).reduce(Boolean::logicalAnd).orElse(false)
					: pd.get().stream().map(AdminObject::getName).map(userRoles::containsKey).reduce(Boolean::logicalOr).orElse(false);
		}
		return false;
	}

	// =========================================================================
	//
	// U P D A T E R O L E
	//
	// =========================================================================

	/**
	 * Update role on all environments
	 *
	 * @param login
	 * @param platformName
	 * @param licensesJson
	 * @return
	 * @throws Exception
	 */
	public Map<String, Map<License, LicensesGrantStatus>> updateRole(String login, String platformName, String licensesJson) throws Exception
	{
		PCS pcs = new PCS("Update Role");
		// Validation and reads run in a read-only transaction. Every error path aborts it before
		// throwing, and it is aborted again before the writes.
		this.matrix.beginTransactionReadOnly();
		pcs.lap("transaction");
		ComputingEnvironment environment = new ComputingEnvironment(platformName);
		this.matrix.fetch(environment);
		pcs.lap("platform");
		if (environment.isCrossCompany())
		{
			Person admin = BusinessObjectFactory.getInstance().getPerson(matrix.getUser());
			Person p = PersonServices.fetchByLoginAndByPlatform(this.matrix, login, environment);

			if (p != null)
			{
				String userId = p.getName();
				pcs.lap("user");
				Map<String, ComputingEnvironment> managedEnvironments = ComputingEnvironmentUtil.fetchManagedEnvironments(this.matrix, admin);
				pcs.lap("managed");

				// Get products prerequisite => allow cross control of
				// prerequisites
				PackagingServices packagingServices = new PackagingServices();
				Map<Product, Product> productMap = packagingServices.prerequisite();
				pcs.lap("products");

				Map<String, Set<License>> licensesByEnv = LicenseUtil.parseLicensesJson(this.matrix, licensesJson);
				if (licensesByEnv.isEmpty())
				{
					this.matrix.abort();
					throw new RestException("Wrong licenses argument value", errorRest.BadRequest);
				}

				Set<ComputingEnvironment> wuThatNeedRecyclage = new HashSet<>();
				Set<ComputingEnvironment> platformThatNeedRecyclage = new HashSet<>();
				Set<String> allTrigramToFetch = new HashSet<>();

				for (Entry<String, Set<License>> itemLicensesByEnv : licensesByEnv.entrySet())
				{
					ComputingEnvironment tenant = managedEnvironments.get(itemLicensesByEnv.getKey());

					// The caller may only change environments it manages. Any other environment
					// fails the whole request with Forbidden.
					if (tenant == null)
					{
						logger.error("User {} tries to update licenses on env {} but he is not admin of this env", admin, itemLicensesByEnv.getKey());
						this.matrix.abort();
						throw new RestException(errorRest.Forbidden);
					}

					if (tenant.isPlatform() && !tenant.getName().equals(environment.getName()))
					{
						logger.error("User {} tries to update licenses on platform {} but input platform is {}", admin, tenant, environment);
						this.matrix.abort();
						throw new RestException(
								"input platform is " + environment.getName() + " and license platform is " + tenant.getName(),
								errorRest.BadRequest);
					}
					else if (tenant.isPlatform())
					{
						platformThatNeedRecyclage.add(tenant);
					}
					else if (tenant.isWU())
					{
						wuThatNeedRecyclage.add(tenant);
					}
					// We don't want to update more than 1 license by tenant
					if (itemLicensesByEnv.getValue().size() != 1)
					{
						this.matrix.abort();
						throw new RestException(errorRest.Error);
					}

					// On tenant licenses
					for (License license : itemLicensesByEnv.getValue())
					{
						if (license.isRecyclable())
						{
							if (UserRoleServices.isCrossCompany(license.getTrigram()) || !tenant.isPlatform())
							{
								allTrigramToFetch.add(license.getTrigram());

								// A cross company license also applies the same casual, licensed
								// and restricted values to every other cross company role on that
								// tenant. allTrigramToFetch keeps each one from being added twice.
								if (UserRoleServices.isCrossCompany(license.getTrigram()))
								{
									// Add the other cross company roles with the same values
									for (UserRoleRepository.CrossCompanyRoles rolePF : UserRoleRepository.CrossCompanyRoles.values())
									{
										if (!allTrigramToFetch.contains(rolePF.name()))
										{
											allTrigramToFetch.add(rolePF.name());
											licensesByEnv.get(tenant.getName())
											.add(new License(rolePF.name(), tenant.getName(), license.getCasual(), true,
													license.isLicensed(),
													license.isRestricted()));
										}
									}
								}
								// fetch later
							}
							else
							{ // If not trigger is cross company the tenant
								// member must be a wu
								this.matrix.abort();
								throw new RestException(
										"cannot update self experiences here or license to update is not a cross company role or not wu",
										errorRest.BadRequest);
							}
						}
						else
						{
							this.matrix.abort();
							throw new RestException(
									"cannot update self experiences here or license to update is not a cross company role or not wu",
									errorRest.BadRequest);
						}
					}
				}

				// Fetch deep all prerequisite on input trigger
				LicenseUtil.hydrateDeep(licensesByEnv.values(), productMap);

				Assignation productsAssigned = UserRoleUtil.getProducts(matrix, allTrigramToFetch, licensesByEnv.keySet());
				pcs.lap("assignation");

				AvailabilityEnvironments availabilityPerTenant = AvailabilityServices.availabilityPerTenant(this.matrix, licensesByEnv.keySet());
				pcs.lap("availability");

				// Each tenant is then updated in its own read-write transaction by the methods
				// below. A failure on one tenant leaves the tenants already processed committed.
				this.matrix.abort(); // Read only
				pcs.lap("abort-read-only");
				// Update tenant are in separate transactions

				Map<String, Map<License, LicensesGrantStatus>> resultsByEnv = new HashMap<>();
				for (ComputingEnvironment tenant : platformThatNeedRecyclage)
				{

					Set<License> licenses = LicenseUtil.hydrated(licensesByEnv.get(tenant.getName()));
					if (!licenses.isEmpty())
					{
						logger.trace("Update licenses {} to {} on platform {}", licenses, p, tenant.getName());
						Map<License, LicensesGrantStatus> results = this.updateProcessesOnPlatform(this.matrix, p, tenant, licenses,
								productsAssigned.getLicenses(userId, tenant.getName()), availabilityPerTenant.get(tenant.getName()));
						resultsByEnv.put(tenant.getName(), results);
					}
				}
				pcs.lap("platform");

				for (ComputingEnvironment tenant : wuThatNeedRecyclage)
				{

					Set<License> licenses = LicenseUtil.hydrated(licensesByEnv.get(tenant.getName()));
					if (!licenses.isEmpty())
					{
						logger.debug("Update licenses wu {} to {} on wu {}", licenses, p, tenant.getName());
						Map<License, LicensesGrantStatus> results = this.updateProcessesOnWu(this.matrix, p, tenant, licenses,
								productsAssigned.getLicenses(userId, tenant.getName()), availabilityPerTenant.get(tenant.getName()));
						resultsByEnv.put(tenant.getName(), results);
					}
				}
				pcs.lap("wu");

				return resultsByEnv;
			}
			else
			{
				this.matrix.abort();
				throw new RestException("User does not exist", errorRest.BadRequest);
			}
		}
		else
		{
			this.matrix.abort();
			throw new RestException(platformName + " is not a cross company platform", errorRest.BadRequest);
		}
	}

	/**
	 * @param matrix
	 * @param person User to change role on.
	 * @param pfEnvironment Platform environment.
	 * @param licenses All products to change
	 * @param ownedLicenses Products already owned by person.
	 * @param availability
	 * @throws Exception
	 */
	public Map<License, LicensesGrantStatus> updateProcessesOnPlatform(Matrix matrix, Person person, ComputingEnvironment pfEnvironment,
			Set<License> licenses, Set<License> ownedLicenses, AvailabilityEnvironment availability) throws Exception
	{

		if (!pfEnvironment.isPlatform())
		{
			throw new Exception("Called updateProcessesOnPlatform with wu environment " + pfEnvironment);
		}
		PCS pcs = new PCS("Update processes on platform");
		String userId = person.getName();
		String envName = pfEnvironment.getName();
		logger.debug("Update processes to user {} on platform {} licenses [{}]", person, pfEnvironment, LicenseUtil.dumpSet(licenses));
		logger.debug("User already owns licenses [{}]", LicenseUtil.dumpSet(ownedLicenses));

		// A transaction that is already active is reused, so the commit below also covers the
		// caller's earlier work.
		if (!matrix.isTransactionActive())
		{
			matrix.beginTransactionReadWrite();
			pcs.lap("transaction");
		}

		HasMembers hasMembers = new HasMembers(pfEnvironment, person);
		matrix.fetch(hasMembers);
		// Update product catalog
		Map<License, LicensesGrantStatus> result = new HashMap<>();
		// create or update role if user is not denied only
		if (!hasMembers.isDenied())
		{
			// bean of attributes
			Affinity affinities = AffinityUtil.fetch(matrix, person);

			// compass refresh
			PersonServices.refreshCompassID(matrix, affinities, false); // Do not commit, commit will be done at end of method
			PersonServices.updateLastModified(matrix, affinities, false); // Do not commit
			pcs.lap("compass");
			PersonUtil.updateStartupLastModified(matrix, person.getName());
			Set<PushData> pushData = new HashSet<>();

			// Cross company handling is skipped if any role moves from unlicensed to licensed in
			// this call.
			boolean makeCc = true;

			for (License license : licenses)
			{
				// product exists
				if (ownedLicenses.contains(license))
				{
					LicensesGrantStatus status = new LicensesGrantStatus(person, license, pfEnvironment);
					result.put(license, status);
					logger.debug("Update license {}", license.getTrigram());

					UserRole ur = this.userRoleRepository.getUserRole(license.getTrigram(), userId, envName);
					if (this.userRoleRepository.exists(ur))
					{
						this.userRoleRepository.fetch(ur);
						if (ur.isLicensed() != license.isLicensed())
						{
							if (!ur.isLicensed()) // not licensed -> licensed
							{
								logger.debug("not licensed -> licensed");
								makeCc = false;
								Availability avail = availability.get(license);
								// Check if there are more licenses left
								if (avail == null || !avail.licensesAvailable())
								{
									logger.warn("There are no more {} licenses available", license);
									status.code = 2;
									// abort transaction
									matrix.abort();
									// Clean other status
									for (Entry<License, LicensesGrantStatus> entry : result.entrySet())
									{
										if (entry.getValue().code == 0)
										{
											entry.getValue().code = 3;
										}
									}
									return result;
								}
								else
								{
									logger.debug("Picking one of the {} available {} licenses", avail.counterFree(), license.getUid());
									// Availability is decreased in memory only. It stops a later
									// license in the same call from using the same free seat.
									avail.decreaseAvailability();

									// Disconnect relation isOwned false of this role
									// for this user on the platform

									List<ApplicableRoleOn> relations = userRoleRepository.getApplicableRoleOnRelations(pfEnvironment);
									for (ApplicableRoleOn rel : relations)
									{
										UserRole userR = rel.getUserRole();
										if (userR.getRoleID().equals(license.getTrigram()) && userR.getUserID().equals(userId))
										{
											relationshipRepository.disconnect(rel);
											logger.debug("Disconnect relation isOwned false");
											ur.setConnected(false);
											logger.debug("connected = false for UserRole {}", ur.getName());

											String onlineInstance = affinities.getAffinity("onlineinstance_" + ur.getComputingEnvironment());
											if (!onlineInstance.isEmpty())
											{
												logger.debug("Unset Affinity {} = {}", "onlineinstance_" + ur.getComputingEnvironment(),
														onlineInstance);
												affinities
												.unsetAffinity("onlineinstance_" + ur.getComputingEnvironment());
											}
											break;
										}
									}
								}

								ur.setLicensed(license.isLicensed());
								ur.setRestricted(license.isRestricted());
								ur.setOnlineinstance(pfEnvironment.getOnlineInstance());
								this.userRoleRepository.update(ur);
								status.code = 0;

								// Add pushData to print licesed true tenant for user
								PushData pd = new PushData(ur.getComputingEnvironment());
								if (!pushData.contains(pd))
								{
									pushData.add(pd);
								}
							}
							else // licensed -> not licensed
							{
								logger.debug("licensed -> not licensed");
								// The license service is updated only when the member is not
								// pending. A failure aborts everything done so far.
								if (!hasMembers.isPending())
								{
									if (!DSLSApi.updateLicense(matrix, person.getLogin(matrix), pfEnvironment.getName(), ur))
									{
										logger.debug("Error to update license in DSLS");
										status.code = 3; // in case of DSLS error
										matrix.abort();
										for (Entry<License, LicensesGrantStatus> entry : result.entrySet())
										{
											if (entry.getValue().code == 0)
											{
												entry.getValue().code = 3;
											}
										}
										return result;
									}
								}

								// Cas userRole CC → si non restricted -> restricted :
								if (!(ur.isRestricted()))
								{
									disconnectAllUserRoles(ur, affinities, pushData);
								}
								pcs.lap("disconnect-owned-false");

								// Change userRole licensed to false
								ur.setLicensed(license.isLicensed());
								// Allways restricted if you lose a license
								ur.setRestricted(true);
								ur.setOnlineinstance("");
								this.userRoleRepository.update(ur);
								status.code = 0;

								// Add pushData to print licesed true tenant for user
								PushData pd = new PushData(ur.getComputingEnvironment());
								if (!pushData.contains(pd))
								{
									pushData.add(pd);
								}
							}
							this.userRoleRepository.update(ur);
							logger.debug("Successfully updated product {}", license, pfEnvironment, person);
						}
						else
						{
							// Wrong update → same value
							if (ur.isLicensed())
							{
								if (ur.isRestricted() != license.isRestricted())
								{
									if (!ur.isRestricted())
									{// →
										// restricted
										logger.debug("not restricted -> restricted");
										// An update need to be made : userRole
										// restricted
										ur.setRestricted(license.isRestricted());
										this.userRoleRepository.update(ur);
										// A role that becomes restricted stops being shared, so
										// all its links to other tenants are removed.
										disconnectAllUserRoles(ur, affinities, pushData);
										pcs.lap("disconnect-owned-false");
									}
									else
									{// → not
										// restricted
										logger.debug("restricted -> not restricted");
										// An update need to be made : userRole not
										// restricted
										ur.setRestricted(license.isRestricted());
										this.userRoleRepository.update(ur);
									}
									status.code = 0;
									logger.debug("Successfully updated product {} on {} for {}", license, pfEnvironment, person);
								}
								else
								{
									logger.error("No changes for license {}", license.getTrigram());
									status.code = 0;
								}
							}
							else
							{
								logger.error("No changes to do for license {}", license.getTrigram());
								status.code = 0;
							}
						}
						logger.debug("Done product {} on platform {} for user {}", license, envName, person);
						AffinityUtil.update(matrix, affinities);
					}
					else
					{
						logger.error("UserRole for license {} does not exist", license.getTrigram());
						status.code = 3; // By default error
						// abort transaction
						matrix.abort();
						// Clean other status
						for (Entry<License, LicensesGrantStatus> entry : result.entrySet())
						{
							if (entry.getValue().code == 0)
							{
								entry.getValue().code = 3;
							}
						}
						return result;
					}
				}
				else
				{
					logger.trace("User {} do not own product {} on env {}", person.getName(), license.getTrigram(), envName);
				}
			} // end for
			  // Cross company is handled only if no role went from
			  // not licensed to licensed
			if (makeCc)
			{
				this.handleCrossCompany(matrix, person, null, pushData); // Do not commit
				pcs.lap("handle-cross-company");
			}

			// Push requests are sent only after a successful commit, so receivers see saved data.
			boolean transactionOK = matrix.commitWithCheck();
			if (!transactionOK)
			{
				logger.error("Unable to commit transaction for platform {}", pfEnvironment.getName());
				for (Entry<License, LicensesGrantStatus> entry : result.entrySet())
				{
					if (entry.getValue().code == 0)
					{
						entry.getValue().code = 3;
					}
				}
				return result;
			}

			if (!pushData.isEmpty())
			{
				PackagingServices packagingServices = new PackagingServices();
				Map<Product, Product> productMap_P = packagingServices.prerequisite(matrix, pushData.stream().map(pd -> new ComputingEnvironment(
						pd.getPlatform())).collect(Collectors.toSet()));
				for (PushData pd : pushData)
				{
					String pfName = pd.getPlatform();
					logger.debug("Synchronise user {} on platform {}", userId, pfName);
					if (PushUtil.canPush(matrix, person.getName(), pfName))
					{
						HasMembers hasMembers_P = null;
						if (pfEnvironment.getName().equals(pfName))
						{
							hasMembers_P = hasMembers;
						}
						else
						{
							hasMembers_P = new HasMembers(new ComputingEnvironment(pfName), person);
							matrix.fetch(hasMembers_P);
						}
						PushDataUser pdu = new PushDataUser(matrix, person, pfName, hasMembers_P.isPending());
						if (!hasMembers_P.isActive())
						{
							logger.debug("User {} is pending on platform {}", person, pfName);
							pdu.setActive(0);
							pdu.setState(0);
						}
						else
						{
							logger.debug("User {} is active on platform {}", person, pfName);
							pdu.setActive(1);
							pdu.setState(1);
						}
						pdu.setLoginAndUIDAndEmailAndFirstNameAndLastName(person);
						pd.add(pdu);

						Set<License> licenses_P = UserRoleUtil.getUserProducts(matrix, person.getName(), pfName);
						LicenseUtil.hydrate(licenses_P, productMap_P);
						pdu.addRoles(person.getName(), new ComputingEnvironment(pfName), licenses_P);
						pcs.lap("synchronizable");
						UserPushRequestSender sender = new UserPushRequestSender(matrix, pd, null, null);
						sender.start();
						// Each push is joined, so pushes run one after another and the method
						// returns only when all are done.
						sender.join();
					}
					else
					{
						logger.warn("Another push request is running for user {} on platform {}", person, pfName);
						// If another push is already running for this platform, statuses become 3
						// even though the commit has already succeeded.
						if (pfEnvironment.getName().equals(pfName))
						{
							matrix.abortIfActive();
							for (Entry<License, LicensesGrantStatus> entry : result.entrySet())
							{
								if (entry.getValue().code == 0)
								{
									entry.getValue().code = 3;
								}
							}
							return result;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * @param matrix
	 * @param person User to change role on.
	 * @param wuEnvironment Wu environment.
	 * @param licenses All products to change.
	 * @param ownedLicenses Products already owned by person.
	 * @param availability object
	 * @throws Exception
	 */
	public Map<License, LicensesGrantStatus> updateProcessesOnWu(Matrix matrix, Person person, ComputingEnvironment wuEnvironment,
			Set<License> licenses, Set<License> ownedLicenses, AvailabilityEnvironment availability) throws Exception
	{

		if (!wuEnvironment.isWU())
		{
			throw new Exception("Called updateProcessesOnWu with platform environment " + wuEnvironment);
		}
		PCS pcs = new PCS("Update processes on wu");

		// Update product catalog
		Map<License, LicensesGrantStatus> result = new HashMap<>();
		logger.debug("Update processes to user {} on wu {} licenses [{}]", person, wuEnvironment, LicenseUtil.dumpSet(licenses));
		logger.debug("User already owns licenses [{}]", LicenseUtil.dumpSet(ownedLicenses));
		// The WU path opens its own transaction and always commits. Each license fails on its own
		// with continue, without aborting the others.
		matrix.beginTransactionReadWrite();
		pcs.lap("transaction");
		Affinity affinities = AffinityUtil.fetch(matrix, person);

		for (License license : licenses)
		{
			LicensesGrantStatus status = new LicensesGrantStatus(person, license, wuEnvironment);
			result.put(license, status);

			// product exists
			if (ownedLicenses.contains(license))
			{
				UserRole userRole = this.userRoleRepository.getUserRole(license.getTrigram(), person.getName(), wuEnvironment.getName());
				if (this.userRoleRepository.exists(userRole))
				{
					this.userRoleRepository.fetch(userRole);

					// Change in role licensed
					if (userRole.isLicensed() != license.isLicensed())
					{
						if (userRole.isLicensed()) // true -> false
						{
							logger.debug("Update : licensed -> not licensed");
							// Cas casual
							if (license.getCasual() == 0)
							{
								if (!DSLSApi.updateLicense(matrix, person.getLogin(matrix), wuEnvironment.getName(), userRole))
								{
									status.code = 3;
									continue;
								}
							}
						}
						else // false -> true
						{
							logger.debug("Update : not licensed -> licensed");
							// Check if there are more licenses left
							Availability avail = availability.get(license);
							if (avail == null || !avail.licensesAvailable())
							{
								logger.warn("There are no more {} licenses available", license);
								status.code = 2;
								continue;
							}
							else
							{
								logger.debug("Picking one of the {} available {} licenses", avail.counterFree(), license.getUid());
								avail.decreaseAvailability();
							}
						}
						// changedRole
						userRole.setLicensed(license.isLicensed());
						this.userRoleRepository.update(userRole);
						status.code = 0;
					}
					else
					{
						// A request that changes nothing is reported as error 3 here. On the
						// platform path the same case reports 0.
						status.code = 3; // By default error
						logger.debug("No update to do");
					}
				}
				else
				{
					status.code = 3; // By default error
					logger.debug("User Role {} not exists", license.getTrigram() + "-" + person.getName() + "-" + wuEnvironment.getName());
				}
			}
			else
			{
				status.code = 3; // By default error
				logger.debug("User don't owned product {}", license);
			}
			logger.debug("Done product {} on wu {} for user {}", license, wuEnvironment, person);
		}

		// Refresh compass
		PersonServices.refreshCompassID(matrix, affinities, false);
		PersonServices.updateLastModified(matrix, affinities, false);
		PersonUtil.updateStartupLastModified(matrix, person.getName());

		AffinityUtil.update(matrix, affinities);

		matrix.commit();
		pcs.lap("commit").log();
		return result;
	}

	/**
	 * Disable cross company to user on a tenant
	 *
	 * @param matrix
	 * @param person
	 * @param tenant
	 * @param userRoles
	 * @param pushData_OUT
	 * @param noPush
	 * @return true if push should execute
	 * @throws Exception
	 */
	public boolean disableCrossCompanyForUserOnTenant(Matrix matrix, Person person,
			ComputingEnvironment tenant, Set<UserRole> userRoles, Set<PushData> pushData_OUT, boolean noPush) throws Exception
	{

		boolean launchPush = false;
		// Only cross company tenants are handled. Otherwise false is returned with no change.
		if (!tenant.isCrossCompany())
		{
			return launchPush;
		}
		PCS pcs = new PCS("disableCrossCompanyForUserOnTenant");
		logger.debug("disable CrossCompany For User {} On Tenant {}", person, tenant);

		Affinity affinities = AffinityUtil.fetch(matrix, person);

		boolean makeCrossCompany = false;
		if (pushData_OUT == null)
		{
			pushData_OUT = new HashSet<>();
		}

		if (userRoles == null)
		{
			userRoles = this.userRoleRepository.getUserRolesOnTenant(tenant.getName(), person.getName(),
					this.userRoleRepository.getCrossCompanyRoles());
			pcs.lap("get-user-roles");
		}

		// First platform license user role
		Optional<UserRole> optFirstUserRole = userRoles.stream().filter(ur -> ur.getRoleID().equals(ProductUtil.firstPlatformLicense())).findFirst();
		if (optFirstUserRole.isPresent())
		{
			UserRole furole = optFirstUserRole.get();
			if (furole != null && furole.isLicensed() && !furole.isRestricted())
			{
				makeCrossCompany = true;
				// Disconnect cross company roles
				for (UserRole p : userRoles)
				{
					logger.debug("{} is a cross company license: licensed {}, restricted {}", p.getRoleID(), p.isLicensed(), p
							.isRestricted());
					// disconnect all
					if (UserRoleServices.isCrossCompany(p.getRoleID()) && p.isLicensed() && !p.isRestricted())
					{
						this.disconnectAllUserRoles(p, affinities, pushData_OUT);
					}
				}
			}
			else if (furole != null && !furole.isLicensed() && furole.isConnected())
			{
				/**
				 * Disconnect the licensed true roles shared with this tenant
				 */

				logger.debug("User {} is licensed false", person);
				String sameOnlineInstance = affinities.getAffinity("onlineinstance_" + tenant.getName());
				logger.debug("sameOnlineInstance = {} for tenant {}", sameOnlineInstance, tenant.getName());
				if (!sameOnlineInstance.isEmpty())
				{
					logger.debug("Disconnect onlineinstance {}", sameOnlineInstance);
					Set<String> onlyCC = new HashSet<>();
					// The literal "CrossCompany" filters the platform lookup to cross company
					// platforms on the affine instance.
					onlyCC.add("CrossCompany");
					ComputingEnvironment trueTenant = ComputingEnvironmentUtil.fetchStaticPlatformWithOnlineInstance(matrix, sameOnlineInstance, onlyCC);
					if (trueTenant != null)
					{
						logger.debug("-> for tenant {}", trueTenant.getName());
						Set<UserRole> userRolesL_T = this.userRoleRepository.getUserRolesOnTenant(trueTenant.getName(), person.getName(),
								this.userRoleRepository.getCrossCompanyRoles());
						pcs.lap("get-true-user-roles");
						this.disconnectUserRolesFromTenant(userRolesL_T, tenant.getName(), affinities);

						PushData pd = new PushData(tenant.getName());
						if (!noPush && !pushData_OUT.contains(pd))
						{
							pushData_OUT.add(pd);
						}
					}
				}
			}
			else if (furole != null && furole.isLicensed() && furole.isRestricted())
			{
				// A licensed but restricted first role shares nothing, so no refresh and no push
				// are done.
				return false;
			}

			PersonServices.refreshCompassID(matrix, person);
			PersonServices.updateLastModified(matrix, affinities, false);
			PersonUtil.updateStartupLastModified(matrix, person.getName());
			AffinityUtil.update(matrix, affinities);
			if (makeCrossCompany)
			{
				this.handleCrossCompany(matrix, person, null, pushData_OUT);
			}
			pcs.lap("handle-cross-company");
			// Push is requested whenever anything was queued. That includes entries the caller
			// passed in pushData_OUT.
			launchPush = !pushData_OUT.isEmpty();
		}
		return launchPush;
	}

}
