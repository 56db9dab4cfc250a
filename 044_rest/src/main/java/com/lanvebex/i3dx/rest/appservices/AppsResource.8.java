package com.lanvebex.i3dx.rest.appservices;
import com.lanvebex.i3dx.appsmodel.collections.UserApplications;
import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.NotificationProduct;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.NotificationProductUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.ProductComparator;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.lanvebex.i3dx.config.CompassConfig;
import com.lanvebex.i3dx.config.PackagingExtension;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRole;
import com.lanvebex.i3dx.rest.appsmngttypes.CompassRoleList;
import com.lanvebex.i3dx.rest.appsmngttypes.Quadrant;
import com.lanvebex.platform.restServices.RestService;
import jakarta.json.JsonObject;
import jakarta.ws.rs.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/apps")
public class AppsResource extends RestService {

	private static final Logger logger = LoggerFactory.getLogger(AppsResource.class);

	/*
	 * For options, recurse down the prerequisites to the first products that are not options
	 */
	private Set<String> getFirstNonOption(final Product option, final Map<Product, Product> products) {
		final Set<String> result = new HashSet<>();

		logger.trace("[OPTION PROCESS] : option {}", option.getName());

		option.getPrereq().get().stream().forEach(p -> {

			String name = p.getName();

			logger.trace("[OPTION PROCESS] : option prereq {}", name);

			if (PackagingExtension.RICH_PART.values().contains(name)) {
				name = PackagingExtension.getFromRichPart(name);
			}
			// The recursion is on the prerequisite itself, so the renamed name only matters for
			// the non-option branch.
			if (ProductUtil.isOption(p)) {
				result.addAll(getFirstNonOption(p, products));
			} else {
				result.add(name);
			}
		});

		return result;
	}

	/**
	 * Builds the role section of the compass: one "Additional Applications" entry, then a granted
	 * and/or not-granted entry per product, then option applications merged into the roles they
	 * depend on. richClientProducts is filled as a side effect.
	 */
	private CompassRoleList getCompassRoleSection(
			final Matrix matrix,
			final NLSCatalog nls,
			final Locale locale,
			final Person person,
			List<HasMembers> memberships,
			final Set<String> environmentsFilter,
			Set<String> commerceTypes,
			final AvailabilityEnvironments allAvailable,
			final UserApplications applications,
			final List<Application> allApps,
			final Map<String, ComputingEnvironment> envs,
			final String contextRoot,
			final Affinity affinity,
			final boolean isRequestRoleEnabled,
			final Set<String> richClientProducts,
			final Map<String, ComputingEnvironment> platformEnvironments,
			final Map<Product, Product> products,
			final Map<String, Map<String, Role>> customRoles,
			final boolean absoluteimagepath,
			final JsonObject attributes,
			final Map<String, Boolean> allowMaps,
			final Map<String, Set<String>> cloudApps,
			final Map<String, Set<Application>> roleApps,
			String servicePath) throws Exception {

		/*
		 * First, check if all apps are casual : either zero or full
		 */
		int casual = 0;
		Map<String, HasMembers> membersMap = HasMembersUtil.mapByComputingEnvironmentName(memberships);

		final boolean isCloud = EnvPropertyUtil.isCloud(matrix.getContext());

		for (HasMembers m : membersMap.values()) {
			if (m.isActive() && m.isGranted()) {
				// Once any active, granted membership has a casual level above zero, casual
				// becomes 1 and stays 1. For example, levels 0, 2, 0 give 0, 1, 1.
				casual = (casual == 0 && m.getCasual() <= 0) ? 0 : 1;
			}
		}
		boolean containsPlatformManager = false;
		Map<String, Application> appsMap = ApplicationUtil.toMap(allApps);
		// Map wu environment names to found wa environments
		Map environmentsWaByEnvironmentWu = new HashMap<>();

		List<NotificationProduct> notifications = NotificationProductUtil.fetchPending(matrix, person);

		Map<String, Map<String, NotificationProduct>> notificationMap = new HashMap<>();

		for (NotificationProduct n : notifications) {
			Map<String, NotificationProduct> mapProd = notificationMap.get(n.getProduct());
			if (mapProd == null) {
				mapProd = new HashMap<>();
				notificationMap.put(n.getProduct(), mapProd);
			}
			mapProd.put(n.getEnvironment(), n);
		}
		// Check if an Operator is needed and display it
		if (null != platformEnvironments && !platformEnvironments.isEmpty()) {
			containsPlatformManager = true;
		}
		CompassRoleList compass = new CompassRoleList();
		compass.setTitle(nls.getMessage("compass.role.title"));
		compass.setClosed(isSectionClosed(attributes, "roles", false));
		compass.setNoroles(nls.getMessage("compass.role.norole"));

		// This reassigns the local reference only, so the caller's set is never modified. An empty
		// set on premise is treated as "OnPremise".
		if (commerceTypes.isEmpty() && EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
			commerceTypes = new HashSet<>();
			commerceTypes.add("OnPremise");
		}

		List<Product> applicativeProducts = new ArrayList<>();
		Map<String, Map<String, Availability>> mapAllAvailable = new HashMap<>();
		Map<String, Map<String, Boolean>> mapGranted = new HashMap<>();

		/*
		 * We need to know which product / environment should be displayed
		 *
		 * A) We display products that are granted within an environment :
		 * available is not useful here
		 *
		 * B) We display products that are not granted but have a valid
		 * availability : available is true, and the role is not granted in
		 * the environment for the product
		 */
		for (Map.Entry<String, AvailabilityEnvironment> pair : allAvailable.map().entrySet()) {
			String envName = pair.getKey();
			AvailabilityEnvironment environmentAvailableLicenses = pair.getValue();
			Set<String> productOnEnv = applications.getProductsByEnvironment(envName);

			for (Map.Entry<License, Availability> product : environmentAvailableLicenses.get().entrySet()) {
				License l = product.getKey();
				Availability a = product.getValue();

				// Availability check for maps
				boolean isAvailable = true;
				// MAPS are available (display dashboard)
				if (null != allowMaps && allowMaps.containsKey(l.getTrigram()) && isCloud) {
					isAvailable = allowMaps.get(l.getTrigram());
				}

				// check available licenses in the environment
				Map<String, Availability> licenseEnvironmentAvailable = mapAllAvailable.get(l.getTrigram());
				if (licenseEnvironmentAvailable == null) {
					licenseEnvironmentAvailable = new HashMap<>();
					mapAllAvailable.put(l.getTrigram(), licenseEnvironmentAvailable);
				}
				// add licenses to map
				licenseEnvironmentAvailable.put(envName, a);

				Map<String, Boolean> mapGrantedMap = mapGranted.get(l.getTrigram());
				if (mapGrantedMap == null) {
					mapGrantedMap = new HashMap<>();
					mapGranted.put(l.getTrigram(), mapGrantedMap);
				}
				// Not casual user

				if (environmentsFilter.contains(envName)) {
					if (casual == 0) {
						mapGrantedMap.put(envName, productOnEnv.contains(l.getTrigram()) && isAvailable);
					}
				} else {
					// we need to filter casual users
					if (membersMap.get(envName).getCasual() == l.getCasual()) {
						mapGrantedMap.put(envName, productOnEnv.contains(l.getTrigram()) && isAvailable);
					}
				}
			}
		}
		/*
		 * Once available roles is over, add "granted" status (products without
		 * applications & options)
		 */
		for (Map.Entry<String, HashSet<String>> e : applications.getEnvironmentsProducts().entrySet()) {
			String environment = e.getKey();
			for (String trigram : e.getValue()) {

				Map<String, Boolean> mapGrantedMap = mapGranted.get(trigram);
				if (mapGrantedMap == null) {
					mapGrantedMap = new HashMap<>();
					mapGranted.put(trigram, mapGrantedMap);
				}

				// check granted customs in the environment
				if (!mapGrantedMap.containsKey(environment)) {
					mapGrantedMap.put(environment, true);
				}
			}
		}

		logger.trace("YGD1 GRANTED MAP {}: ", mapGranted);

		Map<String, Role> customCompasRole = new HashMap<>();

		logger.trace("------++++++customRoles : {} ", customRoles);

		for (final Map.Entry<String, Map<String, Role>> roleEntry : customRoles.entrySet()) {
			String rolename = roleEntry.getKey();

			for (final Map.Entry<String, Role> roleMapEntry : roleEntry.getValue().entrySet()) {
				String trigram = roleMapEntry.getKey();
				customCompasRole.put(trigram, roleMapEntry.getValue());

				Map<String, Boolean> mapCustomRole = mapGranted.get(trigram);
				if (mapCustomRole == null) {
					mapCustomRole = new HashMap<>();
					mapGranted.put(trigram, mapCustomRole);
				}

				logger.trace("------++++++before add mapGranted : {} ", mapCustomRole );

				// Custom roles reuse the per-product grant map with the role name as the key, so a
				// role name is handled like an environment name further down.
				mapCustomRole.put(rolename, applications.getEnvironmentsByProduct(trigram).contains(rolename));
			}
		}

		logger.trace("after loop mapGranted");

		for (String trigram : mapGranted.keySet()) {
			logger.trace("product {}", trigram);

			Product p = null;
			// A custom role takes precedence over a packaged product with the same trigram. It is
			// built on the fly as a dynamic app product.
			if (customCompasRole.containsKey(trigram)) {
				logger.trace("before products.get(new Product(product))");
				Role customCompasRoles = customCompasRole.get(trigram);
				p = new Product(trigram);
				p.setDynamic(true);
				p.setApp(true);
				p.setTitle(customCompasRoles.getRoleDisplayName());
				p.addDerivative(Util.csvToSet(customCompasRoles.getRoleApps()));
			} else {
				logger.trace("before products.get(new Product(product))");
				p = products.get(new Product(trigram));
				logger.trace("after products.get(new Product(product))");
			}

			// Trigrams that match neither a custom role nor a known product are dropped from the
			// compass.
			if (p == null) {
				logger.trace("Unable to find product {}", trigram);
				continue;
			}
			applicativeProducts.add(p);
		}

		/*
		 * Operator role
		 */
		if (containsPlatformManager) {
			Product prod = new Product("Operator");

			prod.setDynamic(false);
			prod.setApp(false);
			prod.setType("Role");
			prod.setTitle("Platform Manager");
			prod.setTooltip("Platform Manager");

			applicativeProducts.add(prod);
		}

		// Sorting happens after the Operator is added, so it takes its place among the other
		// products. The custom entry below is added to the compass first regardless of this order.
		Collections.sort(applicativeProducts, new ProductComparator(locale, true));

		logger.debug("after sort");
		Set<String> activeRoles = Util.csvToSet(affinity.getAffinity("active_roles"));

		logger.debug("after activeRoles");

		Set<String> customApplications = new HashSet<>();
		logger.trace("------++++++applications : {} ", applications);

		Set<String> custs = applications.getApplicationsByProduct("CUSTOM_APP_PUBLIC");

		// Add custom applications
		for (String appname : custs) {
			Application app = appsMap.get(appname);
			if (app != null && ApplicationUtil.isCustomApp(app)) {
				customApplications.add(appname);
			}
		}

		logger.trace("------++++++custom : {} ", customApplications);

		final CompassRole customRole = new CompassRole();

		compass.getRole().add(customRole);

		customRole.setType("Role");
		customRole.setId("CUSTOM");
		customRole.setTitle("Additional Applications");
		customRole.setTooltip("Additional Applications");
		customRole.setGranted(true);
		customRole.setProcess("");
		customRole.setSelectable(true);
		// When absoluteimagepath is set the icon stays a bare file name; otherwise it is prefixed
		// with the context root and a slash.
		customRole.setIcon((absoluteimagepath ? "" : URLUtil.addSlashIfNeeded(contextRoot)) + "ROLE_64_granted.png");
		customRole.setVisible(false);
		customRole.setActive(true);
		customRole.setDescription("");
		customRole.setRequested(false);

		customRole.getAppList().addAll(customApplications);

		/*
		 * products may contain roles & options, but not custom apps
		 *
		 * Filter products based on member of environments
		 */
		for (Product p : applicativeProducts) {
			logger.trace("Name of product : {}", p);
			// Products whose name contains "MAP" are listed as applications of the custom entry.
			// This runs before the skip below, so skipped products are still listed.
			if (p.getName().contains("MAP")) {
				customRole.getAppList().add(p.getName());
			}
			// Custom apps and dynamic licences get no role entry of their own, except "InternalDS"
			// and custom roles.
			if ((ProductUtil.isCustomApp(p) || ProductUtil.isDynamicLicense(p)) && !p.getName().equals("InternalDS") && !ProductUtil.isCustomRole(p)) {
				continue;
			}

			Map<String, Availability> availableByProducts = mapAllAvailable.get(p.getName());

			Map<String, Boolean> grantedByProduct = mapGranted.get(p.getName());
			Set<String> environmentsWhereProductIsGranted = new HashSet<>();
			Set<String> environmentsWhereProductMayBeRequested = new HashSet<>();

			if (null != grantedByProduct) {
				for (Map.Entry<String, Boolean> grants : grantedByProduct.entrySet()) {
					// True means granted there. False means not granted, and the environment
					// becomes requestable only if it is known and allows role requests.
					if (grants.getValue()) {
						environmentsWhereProductIsGranted.add(grants.getKey());
					} else {
						ComputingEnvironment cenv =  envs.get(grants.getKey());
						if (cenv != null && cenv.isRoleRequest()) {
							environmentsWhereProductMayBeRequested.add(grants.getKey());
						}
					}
				}
			}

			// Applications of the product, and whether none of them sits in a compass quadrant
			Set<String> apps = new HashSet<>();
			boolean noAppInSection = true;
			for (String application : applications.getApplicationsByProduct(p.getName())) {
				List<String> quadrantList = Arrays.asList(Quadrant.NORTH.value(),
						Quadrant.EAST.value(),
						Quadrant.SOUTH.value(),
						Quadrant.WEST.value());
				logger.trace("getCompassRoleSection : YGD1 quadrantList {}", quadrantList);

				Application app = appsMap.get(application);
				if (app != null && !app.getSection().equalsIgnoreCase("lma")) {
					apps.add(application);
					String quadrant = app.getQuadrant().name();
					logger.trace("getCompassRoleSection : YGD1 app {} is Quadrant {}", app.getName(), quadrant);

					// Only the first application found in a compass quadrant is needed to make the
					// role visible. Applications in the "lma" section are excluded both here and
					// from the app list.
					if (noAppInSection && quadrantList.contains(quadrant)) {
						logger.trace("getCompassRoleSection : YGD1 add product {}", p.getName());
						noAppInSection = false;
					}
				}
			}

			if (ProductUtil.isCustomRole(p)) {
				Role customCompasRoles = customCompasRole.get(p.getName());
				apps.addAll(Util.csvToSet(customCompasRoles.getRoleApps()));
			}

			if (p.getName().equals("Operator")) {
				// Get Administration Application
				for (Application app : allApps) {
					if (app.getTags().equals("admin")) {
						apps.add(app.getName());
					}
				}
			}

			// On cloud, applications missing from cloudApps are removed unless they are custom.
			// The Operator keeps its admin applications.
			if (!p.getName().equals("Operator") && isCloud && null != cloudApps) {
				for (Application app : allApps) {
					if (cloudApps.containsKey(app.getName()) || app.isCustom()) {
						continue;
					}
					apps.remove(app.getName());
				}
			}

			final CompassRole grantedCompass = new CompassRole();

			if ((environmentsWhereProductIsGranted.size() > 0 || p.getName().equals("Operator"))) {
				// Only granted applications may be used
				// A WebClient is not rich
				// No application associated : rich
				if (!p.getName().equals("Operator") && apps.isEmpty() && p.isRichClient()) {
					richClientProducts.add(p.getName());

				}

				compass.getRole().add(grantedCompass);

				grantedCompass.setType("Role");
				// The suffix keeps the ids of the granted and not-granted entries for the same
				// product distinct.
				grantedCompass.setId(p.getName() + "true");
				grantedCompass.setTitle(p.getTitle());
				grantedCompass.setTooltip(p.getTooltip());
				grantedCompass.setGranted(true);
				grantedCompass.setProcess(p.getName());
				grantedCompass.setSelectable(true);
				grantedCompass.setIcon((absoluteimagepath ? "" : URLUtil.addSlashIfNeeded(contextRoot)) + "ROLE_64_granted.png");
				// The Operator is always visible. Other roles need to be non-option, non-hidden,
				// not listed as non-visible, and to have an application in a quadrant.
				grantedCompass.setVisible(((!ProductUtil.isOption(p) && !ProductUtil.isHidden(p) && !noAppInSection
						&& !CompassConfig.getNonVisibleRoles().contains(p.getName()))
						|| p.getName().equals("Operator")));
				grantedCompass.setActive(activeRoles.contains(p.getName()));
				grantedCompass.setDescription(PersonServices.buildDSCommerceURL(matrix, p.getName(), locale, person.getName(), commerceTypes));
				grantedCompass.setAdditionalContent((new PackagingServices().hasAdditionalContent(p.getName())));
				if ("Operator".equals(p.getName())) {
					grantedCompass.getGrantedPlatforms().addAll(platformsName(platformEnvironments));
				}

				if (p.isWebClient()) {
					for (String environment : environmentsWhereProductIsGranted) {

						final ComputingEnvironment pcenv = envs.get(environment);
						if (pcenv != null) {
							grantedCompass.getGrantedPlatforms().add(environment);
						}
					}
				}

				grantedCompass.setRequested(false);

				/* No apps for options */
				if (!ProductUtil.isOption(p)) {
					grantedCompass.getAppList().addAll(apps);
				}

				if (ProductUtil.isCustomRole(p)) {
					Role customCompasRoles = customCompasRole.get(p.getName());
					grantedCompass.setTitle(customCompasRoles.getRoleDisplayName());
					grantedCompass.setTooltip(StringUtil.escapeBRSafe(customCompasRoles.getRoleDescription()));
					grantedCompass.setDescription(StringUtil.escapeBRSafe(customCompasRoles.getRoleDescription()));
					String icon = customCompasRoles.getRoleIcon();
					if (icon.isEmpty()) {
						icon = (absoluteimagepath ? "" : URLUtil.addSlashIfNeeded(contextRoot)) + "ROLE_64_granted.png";
					} else {
						icon = customCompasRoles.getIconUrl(servicePath, true);
					}
					grantedCompass.setIcon(icon);
				}
			}

			logger.trace("Value of notGrantedEnvs : {}", environmentsWhereProductMayBeRequested);
			logger.trace("Value of grantedEnvs : {}", environmentsWhereProductIsGranted);

			if (environmentsWhereProductMayBeRequested.size() > 0 && isRequestRoleEnabled) {
				// Selected environments

				CompassRole notGrantedCompass;
				// With no granted environment a separate not-granted entry is built. Otherwise the
				// requestable environments are attached to the granted entry.
				if (environmentsWhereProductIsGranted.isEmpty()) {
					/*
					 * Role granted in no environment: build a separate
					 * not-granted entry with the same logic as above
					 */
					notGrantedCompass = new CompassRole();
					notGrantedCompass.setType("Role");
					notGrantedCompass.setId(p.getName() + "false");
					notGrantedCompass.setTitle(p.getTitle());
					notGrantedCompass.setTooltip(p.getTooltip());
					notGrantedCompass.setGranted(false);
					notGrantedCompass.setProcess(p.getName());
					notGrantedCompass.setSelectable(true);
					notGrantedCompass.setIcon((absoluteimagepath ? "" : URLUtil.addSlashIfNeeded(contextRoot)) + "ROLE_64_notgranted.png");
					notGrantedCompass.setVisible((!ProductUtil.isOption(p) && !ProductUtil.isHidden(p)));
					notGrantedCompass.setActive(false);
					notGrantedCompass.setDescription(PersonServices.buildDSCommerceURL(matrix, p.getName(), locale, person.getName(), commerceTypes));
					/* Names of the role's applications, null entries left out */
					if (roleApps != null) {
						if (roleApps.containsKey(p.getName())) {
							notGrantedCompass.getAppList().addAll(getApps(roleApps.get(p.getName())));
						}
					}

					if (ProductUtil.isCustomRole(p)) {
						Role customCompasRoles = customCompasRole.get(p.getName());
						notGrantedCompass.setTitle(customCompasRoles.getRoleDisplayName());
						notGrantedCompass.setTooltip(StringUtil.escapeBRSafe(customCompasRoles.getRoleDescription()));
						notGrantedCompass.setDescription(StringUtil.escapeBRSafe(customCompasRoles.getRoleDescription()));
						String icon = customCompasRoles.getRoleIconDisabled();

						if (icon.isEmpty()) {
							icon = (absoluteimagepath ? "" : URLUtil.addSlashIfNeeded(contextRoot)) + "ROLE_64_notgranted.png";
						} else {
							icon = customCompasRoles.getIconUrl(servicePath, false);
						}
						notGrantedCompass.setIcon(icon);
					}

				} else {
					/*
					 * Reuse the granted compass entry
					 */
					notGrantedCompass = grantedCompass;
				}

				Map<String, NotificationProduct> notif = notificationMap.get(p.getName());
				if (notif == null) {
					notif = new HashMap<>();
				}

				notGrantedCompass.setRequested(false);
				// Stays false here, so the multi-environment call below always passes false.
				boolean requested = false;

				for (String envRef : environmentsWhereProductMayBeRequested) {
					logger.trace("Environment : {}", envRef);

					// Custom roles skip the licence check. Other products need available licences
					// in that environment, and platform or unknown environments are skipped.
					if (ProductUtil.isCustomRole(p) || (availableByProducts != null && availableByProducts.get(envRef) != null && availableByProducts.get(envRef).licensesAvailable())) {

						ComputingEnvironment pcenv = envs.get(envRef);
						if (pcenv == null || pcenv.isPlatform()) {
							continue;
						}

						logger.trace("This computing Env is not platform : {}", pcenv);

						// Results are cached per environment name, so each environment is fetched
						// only once across all products. A fetch failure aborts the whole section.
						if (environmentsWaByEnvironmentWu.get(pcenv.getName()) == null) {
							List environmentsWa = new ArrayList<>();
							try {
								environmentsWa = ComputingEnvironmentUtil.fetchByWuTenant(matrix, envRef);

							} catch (Exception e) {
								logger.error("Impossible to recover Wa tenants associated to wu tenant");
								throw new Exception("Cannot retrieve Wa tenants associated to wu tenant");
							}

							logger.debug("List of Wa environment found : {}", environmentsWa);

							environmentsWaByEnvironmentWu.put(pcenv.getName(), environmentsWa);
						}
					}
				}

				// With a single requestable environment and no grant, the environment is shown as
				// the title. In that case displayPlatforms is responsible for adding the entry to
				// the compass.
				if (environmentsWhereProductMayBeRequested.size() <= 1 && environmentsWhereProductIsGranted.isEmpty()) {
					/*
					 * Only one environment (displayed as title)
					 */
					displayPlatforms(matrix, true, environmentsWhereProductMayBeRequested, p, availableByProducts, envs, compass, notGrantedCompass, notif, environmentsWaByEnvironmentWu);

				} else {
					// For each (non-granted) environment

					if (environmentsWhereProductIsGranted.isEmpty()) {
						// A granted product's entry was already added above; adding it again would
						// duplicate it.
						compass.getRole().add(notGrantedCompass);
					}
					displayPlatforms(matrix, requested, environmentsWhereProductMayBeRequested, p, availableByProducts, envs, compass, notGrantedCompass, notif, environmentsWaByEnvironmentWu);
				}
			}
		}

		/*
		 * Second pass in case of options : they depend on other products.
		 *
		 * If an option is granted in at least one environment, its applications
		 * are inserted within the first non-option roles it depends on.
		 */
		for (Product p : applicativeProducts) {
			if (ProductUtil.isOption(p)) {
				// Every product in applicativeProducts except the Operator has a grant map, and
				// the Operator is not an option. Hidden roles' applications are included on
				// purpose.
				if (mapGranted.get(p.getName()).values().contains(true)) {
					// Granted Options : we add the applications, even from hidden roles, to the first level roles.
					Set<String> apps = new HashSet<>();
					for (String application : applications.getApplicationsByProduct(p.getName())) {
						Application app = appsMap.get(application);
						if (app != null && !app.getSection().equalsIgnoreCase("lma")) {
							apps.add(application);
						}
					}

					/*
					 * Recursive search of the actual roles on which the applications need to be added
					 */
					for (String optionDep : getFirstNonOption(p, products)) {

						// An empty result means the name is not a rich part and is used as is.
						String safeToAdd = PackagingExtension.getFromRichPart(optionDep);
						String nonRichName = safeToAdd.isEmpty() ? optionDep : safeToAdd;

						for (CompassRole compassRole : compass.getRole()) {
							// Options are matched to roles through the process field, which holds
							// the product name on the granted and not-granted entries.
							if (compassRole.getProcess().equals(nonRichName)) {
								for (String app : apps) {
									// The app list is a list, so the check prevents duplicates
									// when several options feed the same role.
									if (!compassRole.getAppList().contains(app)) {
										compassRole.getAppList().add(app);
									}
								}
							}
						}
					}
				}
			}
		}

		return compass;
	}

	/**
	 * Construct a list of platform name
	 */
	private Set<String> platformsName(final Map<String, ComputingEnvironment> mapPlatform) {
		// Keeps only the platform environments and returns their names, without duplicates.
		return mapPlatform.values().stream().filter(ComputingEnvironment::isPlatform).map(ComputingEnvironment::getName).collect(Collectors.toSet());
	}

	/**
	 * Get only appName from a list of app
	 */
	private Set<String> getApps(final Set<Application> getApps) {
		// Null entries are skipped and duplicate names collapse into one.
		return getApps.stream().filter(Objects::nonNull).map(Application::getName).collect(Collectors.toSet());
	}

}
