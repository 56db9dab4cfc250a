/*
 * Decides which roles a tenant can see or use and shapes them into Process DTO trees for display.
 * isValidPrereq checks a product against the kernel prerequisite map and the DSLS trigrams of the
 * tenant (plus its linked environment), recursing through "and"/"or" prerequisite groups.
 * getRolesWithPrereqs and handleRoleLite build a light Process per license and descend into
 * prerequisites through the two Lite helpers, while handleRole fills a full Process with
 * applications, DSLS counts, labels and a commerce URL and descends through handleRolePrereqAnd
 * and handleRolePrereqOr. addWithoutLicenses adds unlicensed orderable kernel products to a
 * license map, and ComparatorUsedPercentage orders finished processes. Apart from the logger
 * nothing is shared between calls; each recursion carries its maps and sets down as arguments.
 */
package com.lanvebex.i3dx.appsservices.roles;

import com.lanvebex.i3dx.appsmodel.licenses.Availability;
import com.lanvebex.i3dx.appsmodel.licenses.AvailabilityFactory;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSApi;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Role;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.ProductComparator;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.PersonServices;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.dto.ApplicationDTO;
import com.lanvebex.i3dx.appsservices.dto.Process;
import com.lanvebex.i3dx.appsservices.dto.ProcessList;
import com.lanvebex.i3dx.appsservices.dto.ProcessPrereq;
import com.lanvebex.i3dx.appsservices.util.DateFormatter;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.config.PackagingExtension;
import com.calnera.apps.domain.util.FrameworkException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and fields, so it is used without an instance.
 */
public class RoleServices {

    private final static Logger logger = LoggerFactory.getLogger(RoleServices.class);

    /**
     * Passes null for the prerequisite map and the trigram set, so the private overload fetches
     * both once and then hands them to every recursive call.
     */
    public static boolean isValidPrereq(Matrix matrix, String product, ComputingEnvironment platform) throws MQLException {
        return isValidPrereq(matrix, product, platform, null, null);
    }

    /**
     * Returns true for a custom role, or when the product is in the kernel map, is available (or
     * is a custom app), and its prerequisite group holds: every considered member valid for a
     * conjunction, at least one for a disjunction. A failed fetch of the map or of DSLS yields
     * false. Example: P with disjunction {A, B} on a WU tenant where A is not rich client skips A,
     * checks B recursively, and is valid only if B is.
     */
    private static boolean isValidPrereq(Matrix matrix, String product, ComputingEnvironment platform, Map<Product, Product> prereq, Set<String> available) throws MQLException {
        PCS pcs = new PCS("RoleServices.isValidPrereq");

        // Custom roles bypass both the kernel lookup and the availability check.
        if (ProductUtil.isCustomRole(product)) {
            return true;
        }

        // Only the top-level call arrives with null here; recursive calls reuse this map. Any
        // Exception is caught, so a packaging failure makes the product invalid instead of
        // propagating.
        if (prereq == null) {
            try {
                PackagingServices packagingService = new PackagingServices();
                prereq = packagingService.prerequisite();
                pcs.lap("fetch-prereq");
            } catch (Exception e) {
                logger.error("Fetch prerequiste failed : {}", e);
                pcs.lap("error").log();
                return false;
            }
        }

        // The set collects license trigrams, and the product string is later looked up in it
        // directly, so availability holds only when the product name equals a trigram.
        if (available == null) {
            try {
                available = new HashSet<String>();
                List<DSLSLicense> licenses = DSLSApi.getList(platform.getOnlineInstance(), null);
                for (DSLSLicense license : licenses) {
                    available.add(license.getTrigram());
                }
                pcs.lap("fetch-requested-tenant-dsls");

                // On a platform tenant with a non-empty linked environment, that environment's
                // trigrams are merged in, so a product licensed on either side counts as
                // available.
                if (platform.isPlatform() && platform.getLinkedEnvironment() != null && !platform.getLinkedEnvironment().isEmpty()) {
                    ComputingEnvironment WU = ComputingEnvironmentUtil.instanceOFSCE(matrix, platform.getLinkedEnvironment());
                    licenses = DSLSApi.getList(WU.getOnlineInstance(), null);
                    for (DSLSLicense license : licenses) {
                        available.add(license.getTrigram());
                    }
                    pcs.lap("fetch-wu-dsls");
                }
            } catch (DSLSException e) {
                logger.error("Fetch DSLS failed : {}", e);
                pcs.lap("error").log();
                return false;
            }
        }

        // The key is a fresh Product built from the name alone, so the lookup succeeds only if
        // such a Product equals the stored key.
        if (!prereq.containsKey(new Product(product))) {
            logger.debug("License {} is not found in kernel", product);
            pcs.lap("error").log();
            return false;
        }

        Product p = prereq.get(new Product(product));
        // Custom apps are exempt from the DSLS check; every other product must appear in the
        // trigram set.
        if (!ProductUtil.isCustomApp(p) && !available.contains(product)) {
            logger.debug("License {} is not available", product);
            pcs.lap("error").log();
            return false;
        }

        // Products whose derivatives include "X3DPLTF_AP", and products with an empty group, skip
        // the prerequisite walk and reach the final true.
        if (!p.getDerivative().contains("X3DPLTF_AP") && !p.getPrereq().isEmpty()) {
            for (Product dep : p.getPrereq().get()) {
                // On a WU tenant a non-rich-client prerequisite is not considered at all: it
                // neither satisfies a disjunction nor fails a conjunction.
                if (!dep.isRichClient() && platform.isWU()) {
                    logger.debug("Prereq {} is WA and is ignored because tenant {} is WU", dep.getName(), platform.getName());
                    continue;
                }
                // Recursive calls pass the same map and set, so nothing is fetched again below the
                // top level.
                if (p.getPrereq().isDisjunction() && isValidPrereq(matrix, dep.getName(), platform, prereq, available)) {
                    logger.debug("Prereq {} is valid for disjonction", dep.getName());
                    pcs.lap("done-disjonction").log();
                    return true;
                }
                if (p.getPrereq().isConjunction() && (!isValidPrereq(matrix, dep.getName(), platform, prereq, available))) {
                    logger.debug("Prereq {} is invalid for conjonction", dep.getName());
                    pcs.lap("done-conjonction").log();
                    return false;
                }
            }
            pcs.lap("handle-prereq");

            // Reached for a disjunction only when no considered member was valid, including when
            // all were skipped; a conjunction that got through the loop falls through to true.
            if (p.getPrereq().isDisjunction()) {
                logger.debug("Product {} is invalid for disjonction", p.getName());
                pcs.lap("done-disjonction").log();
                return false;
            }
        }
        pcs.lap("done").log();
        return true;
    }

    /**
     * Builds a flat list of light role entries for each environment name and its licenses,
     * hydrating licenses with the prerequisite map fetched for matrix and instance. Throws if an
     * environment name does not exist; licenses rejected by handleRoleLite are left out, and the
     * count equals the entries kept.
     */
    public static ProcessList getRolesWithPrereqs(Matrix matrix, ComputingEnvironment instance, Map<String, Set<License>> envLicenses) throws Exception {
        PackagingServices packagingService = new PackagingServices();
        Map<Product, Product> idProds = packagingService.prerequisite(matrix, instance);
        ProcessList pl = new ProcessList();
        pl.setCount(0);
        // Caches environments by name so the "Environment Type" fetch runs once per name, while
        // the exists check still runs for every license.
        Map<String, ComputingEnvironment> envCache = new HashMap<String, ComputingEnvironment>();

        for (Map.Entry<String, Set<License>> env : envLicenses.entrySet()) {
            for (License license : env.getValue()) {
                // Hydration happens on the caller's License objects, so they are changed in place.
                if (!license.isHydrated()) {
                    license.hydrate(idProds);
                }
                Process p = new Process();
                ComputingEnvironment env1 = new ComputingEnvironment(env.getKey());
                // An unknown environment aborts the whole list instead of skipping that entry.
                if (!matrix.exists(env1)) {
                    throw new Exception("Platform " + env1.getName() + "does not exist");
                } else {
                    ComputingEnvironment env2 = null;
                    // On first sight the fetched env1 itself becomes the cached instance; later
                    // licenses with the same name reuse it and their fresh env1 is discarded.
                    if (!envCache.containsKey(env1.getName())) {
                        List<String> busSelect = new ArrayList<String>();
                        busSelect.add("Environment Type");
                        matrix.fetch(env1, busSelect);
                        env2 = env1;
                        envCache.put(env2.getName(), env2);
                    } else {
                        env2 = envCache.get(env1.getName());
                    }

                    if (handleRoleLite(p, license, instance, env2)) {
                        pl.getData().add(p);
                    }
                }
            }
        }
        pl.setCount(pl.getData().size());
        return pl;
    }

    /**
     * Fills a light Process for one license and returns false only when the license has no product
     * or a prerequisite helper rejects it. Type is "WA" for a platform environment and "WU"
     * otherwise; non-custom roles get id, title and uid "envName:licenseUid", e.g. env "E1" and
     * uid "R9" give "E1:R9".
     */
    public static boolean handleRoleLite(Process p, License license, ComputingEnvironment instance, ComputingEnvironment env) {
        if (license.getProduct() == null) {
            return false;
        }
        p.setTrigram(license.getTrigram());
        p.setType(env.isPlatform() ? "WA" : "WU");
        p.setGranted(true);
        p.setCasual(license.getCasual());
        p.setOption(ProductUtil.isOption(license.getProduct()));
        p.setPlatform(env.getName());
        p.setIsPlatform(license.getProduct().getDerivative().contains("X3DPLTF_AP"));

        if (ProductUtil.isCustomRole(license.getProduct())) {
            p.setCustom(true);
        } else {
            p.setCustom(false);
            p.setId(license.getUid());
            p.setUid(env.getName() + ":" + license.getUid());
            p.setName(license.getProduct().getTitle());
        }

        // Type is "and" for a conjunction and "or" otherwise; this object is attached only on the
        // two early returns, since the helpers build their own.
        ProcessPrereq pp = new ProcessPrereq();
        pp.setType(license.getProduct().getPrereq().isConjunction() ? "and" : "or");
        if (license.getProduct().getPrereq().isEmpty()) {
            logger.debug("Prereq DOES NOT exists for license {}", license.getTrigram());
            pp.setEmpty(true);
            p.setPrereq(pp);
            return true;
        }

        // On a WU instance a group without rich client members counts as empty, because the
        // helpers would skip every member.
        if (instance.isWU()) {
            boolean hasWA = false;
            for (Product prereq : license.getProduct().getPrereq().get()) {
                if (prereq.isRichClient()) {
                    hasWA = true;
                }
            }
            if (!hasWA) {
                pp.setEmpty(true);
                p.setPrereq(pp);
                return true;
            }
        }

        logger.debug("Prereq exists for license {}", license.getTrigram());

        // The helpers call back into this method for each chosen prerequisite, so the result is a
        // tree of Process objects.
        return pp.getType().equals("and") ? handleRolePrereqAndLite(p, license, env, instance) : handleRolePrereqOrLite(p, license, env, instance);
    }

    /**
     * Follows only one member: the considered prerequisite with the most prerequisites of its own,
     * the first met winning ties. Example: A (0), B (2), C (2) in iteration order give B, since
     * C's 2 is not greater than 2. If every member is skipped, maxProd stays the first element
     * from the initial iterator.
     */
    private static boolean handleRolePrereqAndLite(Process p, License license, ComputingEnvironment env, ComputingEnvironment instance) {
        ProcessPrereq pp = new ProcessPrereq();
        pp.setType(license.getProduct().getPrereq().isConjunction() ? "and" : "or");
        p.setPrereq(pp);

        int max = -1;
        // The group is non-empty here because handleRoleLite already returned for an empty one, so
        // the iterator has an element.
        Product maxProd = license.getProduct().getPrereq().get().iterator().next();

        for (Product prod : license.getProduct().getPrereq().get()) {
            if (!prod.isRichClient() && instance.isWU()) {
                continue;
            }
            if (prod.getPrereq().get().size() > max) {
                max = prod.getPrereq().get().size();
                maxProd = prod;
            }
        }

        Process q = new Process();

        // The synthetic License carries the parent's casual flag; a rich client prerequisite is
        // evaluated against env, any other against instance.
        if (handleRoleLite(q, new License(maxProd.getName(), license.getCasual(), maxProd), instance, maxProd.isRichClient() ? env : instance)) {
            pp.getProcess().add(q);
        } else if (license.getProduct().getPrereq().isConjunction()) {
            return false;
        }

        // For a disjunction an empty child list means rejection; otherwise the empty state is
        // recorded on the group.
        if (license.getProduct().getPrereq().isDisjunction() && pp.getProcess().isEmpty()) {
            return false;
        }

        pp.setEmpty(pp.getProcess().isEmpty());
        return true;
    }

    /**
     * Evaluates every considered member, adding each accepted child; a conjunction fails on its
     * first rejected member and a disjunction only when none was accepted.
     */
    private static boolean handleRolePrereqOrLite(Process p, License license, ComputingEnvironment env, ComputingEnvironment instance) {
        ProcessPrereq pp = new ProcessPrereq();
        pp.setType(license.getProduct().getPrereq().isConjunction() ? "and" : "or");
        p.setPrereq(pp);
        // Copying into a HashSet means children are visited and added in hash order.
        Set<Product> prereqs = new HashSet<Product>();
        prereqs.addAll(license.getProduct().getPrereq().get());

        for (Product prod : prereqs) {
            if (!prod.isRichClient() && instance.isWU()) {
                continue;
            }

            Process q = new Process();
            if (handleRoleLite(q, new License(prod.getName(), license.getCasual(), prod), instance, prod.isRichClient() ? env : instance)) {
                pp.getProcess().add(q);
            } else if (license.getProduct().getPrereq().isConjunction()) {
                return false;
            }
        }

        if (license.getProduct().getPrereq().isDisjunction() && pp.getProcess().isEmpty()) {
            logger.error("Disjunction role {} has no valid prerequisite", license.getUid());
            return false;
        }

        pp.setEmpty(pp.getProcess().isEmpty());
        return true;
    }

    /**
     * Adds to licenses, in place, a not-licensed entry for each kernel product that is not already
     * a key and is orderable for the environment type or cross company. Existing keys are never
     * overwritten, and 3DXEngineeringApps roles are added only when the instance has that service.
     */
    public static void addWithoutLicenses(Matrix matrix, ComputingEnvironment instance, Map<License, Set<String>> licenses, Map<Product, Product> kernel) throws MQLException {
        boolean engApps = matrix.exists(new Service(instance, "3DXEngineeringApps"));
        for (Product prod : kernel.values()) {
            // Built from the name only, so containsKey relies on License equality with a name-only
            // key.
            License license = new License(prod.getName());
            if (!licenses.containsKey(license)
                    && (PackagingExtension.isOrderable(Util.getEnvType(matrix), prod.getName()) || UserRoleServices.isCrossCompany(prod.getName()))) {
                if (!engApps && PackagingExtension.is3DXEngineeringAppsRole(prod.getName()))
                    continue;

                license.setProduct(prod);
                Set<String> envs = new HashSet<String>();
                // Rich client, non-custom-app products go to the linked environment of a platform
                // instance that has one; everything else goes to the instance. Example: platform
                // "P" linked to "U" gives {"U"} for a rich client product and {"P"} otherwise.
                if (prod.isRichClient() && !ProductUtil.isCustomApp(prod)) {
                    if (instance.isPlatform() && !instance.getLinkedEnvironment().isEmpty()) {
                        envs.add(instance.getLinkedEnvironment());
                    } else {
                        envs.add(instance.getName());
                    }
                } else {
                    envs.add(instance.getName());
                }
                license.setLicensed(false);
                licenses.put(license, envs);
            }
        }
    }

    /**
     * Fills a full Process for one license and returns false to hide the role: when there is no
     * DSLS availability, it is not a custom role, and the call is in admin or assignment mode or
     * the product is neither rich client nor cross company; or when a prerequisite helper rejects
     * it. Recursive calls pass an empty custom role list and addNoPrereq false, so children list
     * no applications.
     */
    public static boolean handleRole(Matrix matrix, Person user, com.lanvebex.i3dx.appsservices.dto.Process p, License license, ComputingEnvironment instance,
                                     ComputingEnvironment env, ProductComparator comparator, Map<License, Set<String>> envLicenses, AvailabilityFactory envs,
                                     Map<String, Application> apps, String cdnUrl, Locale locale, Set<String> platforms, DateFormatter df,
                                     NLSCatalog nlsCatalog, List<Role> customRoles, boolean addNoPrereq, boolean assignment, boolean admin) {
        boolean isCustomRole = ProductUtil.isCustomRole(license.getProduct());
        boolean isCrossCompany = UserRoleServices.isCrossCompany(license.getTrigram());
        // Every process built by this method is marked not granted.
        p.setGranted(false);

        if (isCustomRole) {
            // Only the first custom role with a matching name is used; if none matches, id, uid,
            // name and description stay unset.
            for (Role r : customRoles) {
                if (r.getName().equals(license.getProduct().getName())) {
                    logger.trace("Custom role detected: {}: {} ({})", r.getName(), r.getRoleName(), r.getRoleDisplayName());
                    p.setId(r.getName());
                    p.setUid(instance.getName() + ":" + r.getName());
                    p.setDescription(StringUtil.escapeBRSafe(r.getRoleDescription()));
                    p.setIcon(StringUtil.escape(r.getRoleIcon()));
                    p.setName(StringUtil.escape(license.getProduct().getTitle()));
                    p.setCustom(true);
                    break;
                }
            }
        } else {
            p.setId(license.getUid());
            p.setUid(instance.getName() + ":" + license.getUid());
            p.setName(license.getProduct().getTitle());
            p.setCustom(false);
            p.setA2x(license.isA2x());
            // Licensed, restricted and cross-company flags are set only on cross-company or WU
            // instances; WU forces restricted to false and cross-company to true.
            if (instance.isCrossCompany() || instance.isWU()) {
                p.setLicensed(license.isLicensed());
                p.setRestricted(instance.isWU() ? false : license.isRestricted());
                p.setCrossCompany(isCrossCompany || instance.isWU() ? true : false);
            }
        }
        p.setTrigram(license.getTrigram());
        p.setType(instance.isPlatform() ? "WA" : "WU");
        p.setPlatform(instance.getName());
        // Platform display names are shown as is, while WU display names are used as NLS catalog
        // keys.
        p.setPlatformName(instance.isPlatform() ? instance.getDisplayName() : nlsCatalog.getMessage(instance.getDisplayName()));
        p.setLabel("");

        // On WU, a role mapped to more than one environment, or the "InternalDS" trigram, gets "
        // (instanceName)" appended so the copies differ. Example: a license mapped to {"E1","E2"}
        // on instance "E1" becomes "Title (E1)".
        if (instance.isWU()) {
            Set<String> set = envLicenses.get(license);
            if (set != null) {
                p.setLabel(instance.isWU() ? ((set.size() > 1 || license.getTrigram().equals("InternalDS")) ? " (" + instance.getName() + ")" : "") : "");
                p.setName(p.getName() + p.getLabel());
            }
        }
        int napps = 0;
        // Counts derivative applications that are known, sit in one of the four compass quadrants
        // and are outside the "LMA" section; they are always counted but listed only when
        // addNoPrereq is set.
        for (String appname : license.getProduct().getDerivative()) {
            Application app = apps.get(appname);
            if (app == null)
                continue;

            if (app.getQuadrant().equals(Application.Quadrant.East) || app.getQuadrant().equals(Application.Quadrant.West) || app.getQuadrant().equals(Application.Quadrant.North)
                    || app.getQuadrant().equals(Application.Quadrant.South)) {
                if (!app.getSection().equals("LMA")) {
                    ApplicationDTO a2 = new ApplicationDTO();
                    a2.setId(app.getName());
                    a2.setUid(instance.getName() + ":" + app.getName());
                    a2.setIcon(app.getIcon(cdnUrl));
                    a2.setTitle(app.getDisplayName());
                    a2.setName(app.getDisplayName());
                    if (addNoPrereq) {
                        p.getApplications().add(a2);
                    }
                    napps++;
                }
            }
        }
        p.setApps(napps);

        p.setOption(ProductUtil.isOption(license.getProduct()));
        p.setSelfexp(!license.isRecyclable());
        p.setCasual(license.getCasual());
        p.setDsls(false);
        p.setTotal(0);
        p.setFree(0);
        p.setUsed(0);
        p.setRemove(false);
        p.setPrivate(true);
        p.setStart("");
        p.setExpire("");

        // The instance name must be a key of the availability map, since the inner get is called
        // on its result.
        Availability a = envs.getAvailabilityEnvironments().get(instance.getName()).get(license);

        if (a != null) {
            Integer licensesCount = 0;

            // Non-admin callers use the per-environment count from the factory; admins use DSLS
            // total minus free.
            if (!admin)
                licensesCount = envs.getlicensesCountPerEnvironment().get(instance.getName()).get(license);
            else {
                licensesCount = a.getTotal() - a.getFree();
            }

            p.setDsls(true);
            p.setExpire(df.getShort(a.getDSLSLicense().getExpire()));
            p.setExpireLong(df.getLong(a.getDSLSLicense().getExpire()));
            p.setTotal(a.getTotal());
            // Free is total minus used; the percentage uses integer division, is capped at 100 and
            // is 0 for a zero total. Example: total 8, used 3 give free 5 and 300/8 = 37; used 10
            // gives 125, capped to 100.
            p.setFree(a.getTotal() - licensesCount);
            p.setUsed(licensesCount);
            if (a.getTotal() == 0)
                p.setUsedPercentage(0);
            else
                p.setUsedPercentage(Math.min(licensesCount * 100 / a.getTotal(), 100));

            p.setWithLicenses(true);
        } else if (isCustomRole) {
            p.setTotal(1);
            p.setUsed(0);
            p.setFree(1);
            logger.trace("License {} is a custom role, does not exist in dsls : do nothing", license.getTrigram());
            p.setWithLicenses(true);
        } else {
            // Without availability, a rich client or cross-company role is still shown as
            // unlicensed in plain user mode; in admin or assignment mode, or for any other
            // product, the role is hidden.
            if (!admin && !assignment && (license.getProduct().isRichClient() || isCrossCompany)) {
                logger.trace("Process {} is withLicenses false", license.getTrigram());
                p.setWithLicenses(false);
                p.setLicensed(false);
            } else {
                logger.debug("License {} is a non-cross company WA license or Prereq are not satisfied: hide role", license.getTrigram());
                return false;
            }
        }

        if (!isCustomRole) {
            try {
                // Non-custom roles get a commerce URL as description; a FrameworkException leaves
                // it empty instead of rejecting the role.
                p.setDescription(PersonServices.buildDSCommerceURL(matrix, license.getTrigram(), locale, user.getName(), platforms));
            } catch (FrameworkException e) {
                logger.error("Cannot build 3DCommerce URL for role " + license.getTrigram() + " for user " + user.getName(), e);
                p.setDescription("");
            }
        }

        if (ProductUtil.platformLicenseSet().contains(license.getTrigram())) {
            p.setIsPlatform(true);
        } else {
            p.setIsPlatform(false);
        }

        // Same early-return shape as handleRoleLite, but the WU test here uses env rather than
        // instance.
        ProcessPrereq pp = new ProcessPrereq();
        pp.setType(license.getProduct().getPrereq().isConjunction() ? "and" : "or");

        if (license.getProduct().getPrereq().isEmpty()) {
            logger.trace("HANDLE ROLE EMPTY {} PRODUCT PREREQ {} PROCESS {}", license.getTrigram(), license.getProduct().getPrereq(), p.getName());
            pp.setEmpty(true);
            p.setPrereq(pp);
            return true;
        }

        if (env.isWU()) {
            boolean hasWA = false;
            // Only checks whether any member is rich client, so the sort order does not affect the
            // result.
            for (Product prereq : license.getProduct().getPrereq().getSorted(comparator)) {
                if (prereq.isRichClient()) {
                    hasWA = true;
                }
            }
            if (!hasWA) {
                pp.setEmpty(true);
                p.setPrereq(pp);
                return true;
            }
        }
        return pp.getType().equals("and") ? handleRolePrereqAnd(matrix, user, p, license, instance, env, comparator, envLicenses, envs, apps, cdnUrl, locale, platforms, df,
                nlsCatalog, assignment, admin) : handleRolePrereqOr(matrix, user, p, license, instance, env, comparator, envLicenses, envs, apps, cdnUrl, locale, platforms, df,
                nlsCatalog, assignment, admin);
    }

    /**
     * Like handleRolePrereqAndLite, follows only the considered prerequisite with the most own
     * prerequisites, scanning in comparator order so ties go to the earliest. The child is
     * attached only when admin, or it has licenses in assignment mode, or outside assignment mode
     * it has licenses or the parent is rich client or cross company; a child handled but filtered
     * out leaves the group empty and still returns true.
     */
    private static boolean handleRolePrereqAnd(Matrix matrix, Person user, com.lanvebex.i3dx.appsservices.dto.Process p, License license, ComputingEnvironment instance,
                                               ComputingEnvironment env, ProductComparator comparator, Map<License, Set<String>> envLicenses, AvailabilityFactory envs,
                                               Map<String, Application> apps, String cdnUrl, Locale locale, Set<String> platforms, DateFormatter df, NLSCatalog nlsCatalog,
                                               boolean assignment, boolean admin) {
        ProcessPrereq pp = new ProcessPrereq();
        pp.setType(license.getProduct().getPrereq().isConjunction() ? "and" : "or");
        p.setPrereq(pp);
        logger.trace("[AND] SET PREREQ OF {} PROCESS WITH PREREQ {} FOR LICENSE {}", p.getName(), ppToString(p.getPrereq()), license.getTrigram());
        int max = -1;
        // Starting choice kept when every member is skipped on a WU env.
        Product maxProd = license.getProduct().getPrereq().getSorted(comparator).first();

        for (Product prod : license.getProduct().getPrereq().getSorted(comparator)) {
            if (!prod.isRichClient() && env.isWU()) {
                continue;
            }
            if (prod.getPrereq().get().size() > max) {
                max = prod.getPrereq().get().size();
                maxProd = prod;
            }
        }

        Process q = new Process();
        // Rich client prerequisites are evaluated on instance and others on env, while env is
        // passed on unchanged so the WU test stays tied to it.
        if (handleRole(matrix, user, q, new License(maxProd.getName(), license.getCasual(), maxProd), maxProd.isRichClient() ? instance : env, env, comparator, envLicenses, envs, apps,
                cdnUrl, locale, platforms, df, nlsCatalog, new ArrayList<Role>(), false, assignment, admin)) {
            if (admin || ((assignment && q.isWithLicenses()) || (!assignment && (q.isWithLicenses() || license.getProduct().isRichClient()
                    || UserRoleServices.isCrossCompany(license.getProduct().getName()))))) {
                pp.getProcess().add(q);
            }
        } else if (license.getProduct().getPrereq().isConjunction()) {
            return false;
        }

        if (license.getProduct().getPrereq().isDisjunction() && pp.getProcess().isEmpty()) {
            logger.error("Disjunction role {} has no valid prerequisite", license.getUid());
            return false;
        }

        pp.setEmpty(pp.getProcess().isEmpty());

        // Trace-only loop; it does not change the group.
        for (com.lanvebex.i3dx.appsservices.dto.Process subp : pp.getProcess()) {
            logger.trace("[AND2] SET PREREQ OF {} PROCESS WITH PREREQ {} FOR LICENSE {}", subp.getName(), ppToString(subp.getPrereq()), license.getTrigram());
        }
        return true;
    }

    /**
     * Evaluates every considered member and attaches those passing the same admin/assignment
     * filter as the conjunctive case; a conjunction fails on its first rejected member, a
     * disjunction only when no child was attached.
     */
    private static boolean handleRolePrereqOr(Matrix matrix, Person user, com.lanvebex.i3dx.appsservices.dto.Process p, License license, ComputingEnvironment instance,
                                              ComputingEnvironment env, ProductComparator comparator, Map<License, Set<String>> envLicenses, AvailabilityFactory envs, Map<String, Application> apps,
                                              String cdnUrl, Locale locale, Set<String> platforms, DateFormatter df, NLSCatalog nlsCatalog, boolean assignment, boolean admin) {
        ProcessPrereq pp = new ProcessPrereq();
        pp.setType(license.getProduct().getPrereq().isConjunction() ? "and" : "or");
        p.setPrereq(pp);
        logger.trace("[OR] SET PREREQ OF {} PROCESS WITH PREREQ {} FOR LICENSE {}", p.getName(), ppToString(p.getPrereq()), license.getTrigram());

        Set<Product> prereqs = new HashSet<Product>();
        // Copying into a HashSet drops the sorted order, so children follow hash order.
        prereqs.addAll(license.getProduct().getPrereq().getSorted(comparator));

        for (Product prod : prereqs) {
            if (!prod.isRichClient() && env.isWU()) {
                logger.debug("Hide prereq {} which is a WA product on WU environment {}", prod, env);
                continue;
            }
            Process q = new Process();
            if (handleRole(matrix, user, q, new License(prod.getName(), license.getCasual(), prod), prod.isRichClient() ? instance : env, env, comparator, envLicenses, envs, apps, cdnUrl,
                    locale, platforms, df, nlsCatalog, new ArrayList<Role>(), false, assignment, admin)) {
                if (admin || ((assignment && q.isWithLicenses()) || (!assignment && (q.isWithLicenses() || license.getProduct().isRichClient()
                        || UserRoleServices.isCrossCompany(license.getProduct().getName()))))) {
                    pp.getProcess().add(q);
                }
            } else if (license.getProduct().getPrereq().isConjunction()) {
                return false;
            }
        }

        if (license.getProduct().getPrereq().isDisjunction() && pp.getProcess().isEmpty()) {
            logger.error("Disjunction role {} has no valid prerequisite", license.getUid());
            return false;
        }
        pp.setEmpty(pp.getProcess().isEmpty());

        for (com.lanvebex.i3dx.appsservices.dto.Process subp : pp.getProcess()) {
            logger.trace("[OR2] SET PREREQ OF {} PROCESS WITH PREREQ {} FOR LICENSE {}", subp.getName(), ppToString(subp.getPrereq()), license.getTrigram());
        }

        return true;
    }

    /**
     * Renders a group for trace logs: "NO_DEP" when empty, else "AND[a,b]" with child names, or
     * "OR[a:x,b:y]" with each child's name and its prerequisite's toString.
     */
    private static String ppToString(ProcessPrereq pp) {
        if (pp.isEmpty()) {
            return "NO_DEP";
        }

        StringBuilder builder = new StringBuilder();
        if (pp.getType().equalsIgnoreCase("and"))
            builder.append("AND[");
        else
            builder.append("OR[");

        for (com.lanvebex.i3dx.appsservices.dto.Process p : pp.getProcess()) {
            if (pp.getType().equalsIgnoreCase("and"))
                builder.append(p.getName()).append(",");
            else
                builder.append(p.getName()).append(":").append(p.getPrereq().toString()).append(",");
        }

        // Trims the trailing comma; with no children the result is "AND[]" or "OR[]".
        if (builder.lastIndexOf(",") > 0)
            builder.setLength(builder.lastIndexOf(","));
        builder.append("]");
        return builder.toString();

    }

    /**
     * Sorts the highest used percentage first: compare on processes at 30 and 80 returns 80 - 30 =
     * 50, placing the 80 one first. Values set by handleRole lie between 0 and 100, so the
     * subtraction stays small.
     */
    public static Comparator<com.lanvebex.i3dx.appsservices.dto.Process> ComparatorUsedPercentage = new Comparator<com.lanvebex.i3dx.appsservices.dto.Process>() {

        @Override
        public int compare(com.lanvebex.i3dx.appsservices.dto.Process p1, com.lanvebex.i3dx.appsservices.dto.Process p2) {
            return (p2.getUsedPercentage().intValue() - p1.getUsedPercentage().intValue());
        }

    };

}
