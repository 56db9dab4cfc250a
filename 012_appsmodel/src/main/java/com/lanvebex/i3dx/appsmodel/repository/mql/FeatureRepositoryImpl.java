/*
 * Reads feature flags and configuration values that are stored as named entries through Matrix,
 * and memoizes each result in one static map. Each getter builds a CacheManagerImpl for its key
 * and calls existsAndFetch for "Cache Value". It then turns the value into a boolean, string, JSON
 * object or role map, and a miss or failure becomes a default. Save and remove methods write or
 * delete the stored entry and then drop the memo. Reset methods only drop memo keys, so the next
 * getter reads storage again. Static getters query the Matrix passed to them, instance getters use
 * the instance's matrix, and all of them share the same memo.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.RoleConfig;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.FeatureRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureRepositoryImpl extends CrudRepositoryImpl implements FeatureRepository {

  private static final Logger logger = LoggerFactory.getLogger(FeatureRepositoryImpl.class);

  /**
   * Process-wide memo shared by every instance and every Matrix passed in: the first value
   * computed for a key is kept until the matching reset method removes it. A ConcurrentHashMap, so
   * concurrent first reads through computeIfAbsent compute a key once.
   */
  private static final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

  /**
   * Each of these strings is used twice: as the key in the static memo and as the name of the
   * stored entry that CacheManagerImpl looks up. Renaming one changes both which stored entry is
   * read and which reset clears it.
   */
  private static final String FEATURE_CONTACT_FORM_CONFIGURATION = "FEATURE_CONTACT_FORM_CONFIGURATION";
  private static final String PORTFOLIO_URL = "PORTFOLIO_URL";
  private static final String FEATURE_ALLOWED_ROLE_TO_INVITE_ON_PUBLIC_PLATFORM = "ALLOWED_ROLE_TO_INVITE_ON_PUBLIC_PLATFORM";
  private static final String FEATURE_PUSH_SGI = "PUSH_SGI";
  private static final String FEATURE_APP_FAMILY = "APP_FAMILY";
  private static final String FEATURE_PASSPORT_UUID = "PASSPORT_UUID";
  private static final String FEATURE_PASSPORT_SECRET_KEY = "PASSPORT_SECRET_KEY";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String FEATURE_ONBEHALF_KEY = "ONBEHALF_KEY";
  @SuppressWarnings("SpellCheckingInspection")
  private static final String FEATURE_INDUSTRY_ROLE = "INDUSTRY_ROLE";

  private static final String USER_ROLE_FLAT_TABLE = "USER_ROLE_FLAT_TABLE";
  private static final String USER_UID_KEY = "USER_UID_KEY";
  private static final String USER_UID_SYNCHRO_KEY = "USER_UID_SYNCHRO_KEY";
  private static final String DEFAULT_LAUNCHER_URL_HTTP = "DEFAULT_LAUNCHER_URL_HTTP";

  /**
   * True only for the exact strings "PASSPORT_UUID" and "APP_FAMILY". The comparison is
   * case-sensitive, and a null id gives false because equals is called on the constants.
   */
  public static boolean isFeature(String featureId) {
    return FEATURE_PASSPORT_UUID.equals(featureId) || FEATURE_APP_FAMILY.equals(featureId);
  }

  public FeatureRepositoryImpl(Matrix matrix) {
    super(matrix);
  }

  /**
   * Delegates to activate with a default of false, so the memo holds false when the entry is
   * absent or cannot be fetched. The first Matrix used fixes the answer for every later caller
   * until resetIndustryRoleFeature runs.
   */
  public static boolean isIndustryRoleActivated(Matrix matrix) {
    return (Boolean) cache.computeIfAbsent(FEATURE_INDUSTRY_ROLE,
        K -> activate(matrix, K, false));
  }

  public static JsonObject getContactFormConfiguration(Matrix matrix) {
    // ConcurrentHashMap.computeIfAbsent stores nothing when the function returns null. So when the
    // entry is missing, the text cannot be parsed or the fetch fails, null comes back and the next
    // call queries storage again. Only a successfully parsed object stays memoized.
    return (JsonObject) cache.computeIfAbsent(FEATURE_CONTACT_FORM_CONFIGURATION, K -> {

      CacheManagerImpl cacheManager = new CacheManagerImpl(FEATURE_CONTACT_FORM_CONFIGURATION);

      try {
        if (matrix.existsAndFetch(cacheManager, Collections.singletonList("Cache Value"))) {
          // The stored value must be a single JSON object; an array or malformed text throws
          // inside the reader, and that is logged and turned into null.
          try (JsonReader jsonReader = Json.createReader(new StringReader(cacheManager.getValue()))) {
            return jsonReader.readObject();
          } catch (Exception e) {
            logger.error("parsePayload", e);
            return null;
          }
        } else {
          return null;
        }
      } catch (MQLException e) {
        e.printStackTrace();
        return null;
      }
    });
  }

  public static String getPortfolioUrl(Matrix matrix) {
    // Unlike the contact form, a miss or failure returns an empty string. That value is non-null,
    // so it is memoized until resetPortfolioFeature removes it.
    return (String) cache.computeIfAbsent(PORTFOLIO_URL, K -> {
      CacheManagerImpl cacheManager = new CacheManagerImpl(PORTFOLIO_URL);

      try {
        if (matrix.existsAndFetch(cacheManager, Collections.singletonList("Cache Value"))) {
          return cacheManager.getValue();
        } else {
          return "";
        }
      } catch (MQLException e) {
        e.printStackTrace();
        return "";
      }
    });
  }

  /**
   * Same caching as the portfolio URL: an empty string is cached on a miss or a failure, until
   * savePassportOnbehalfKey clears it.
   */
  public static String getOnBehalfKey(Matrix matrix) {
    return (String) cache.computeIfAbsent(FEATURE_ONBEHALF_KEY, K -> {
      CacheManagerImpl cacheManager = new CacheManagerImpl(FEATURE_ONBEHALF_KEY);

      try {
        if (matrix.existsAndFetch(cacheManager, Collections.singletonList("Cache Value"))) {
          return cacheManager.getValue();
        } else {
          return "";
        }
      } catch (MQLException e) {
        e.printStackTrace();
        return "";
      }
    });
  }

  /**
   * Fetching first loads any existing entry, so create() works on it with the new value. A failure
   * at either step is logged and swallowed. The cached key is cleared even if saving fails, so the
   * next getOnBehalfKey goes back to storage.
   */
  @Override
  public void savePassportOnbehalfKey(final Matrix matrix,
      final String OnbehalfKey) {
    CacheManagerImpl onbehalfKey = new CacheManagerImpl(FEATURE_ONBEHALF_KEY);
    try {
      matrix.existsAndFetch(onbehalfKey);
    } catch (MQLException e) {
      logger.error("MQLException", e);
    }
    onbehalfKey.setKey(FEATURE_ONBEHALF_KEY);
    onbehalfKey.setValue(OnbehalfKey);
    try {
      matrix.create(onbehalfKey);
    } catch (MQLException e) {
      logger.error("MQLException", e);
    }
    cache.remove(FEATURE_ONBEHALF_KEY);
  }

  /**
   * Returns defaultValue unless the entry exists. When it exists, Boolean.parseBoolean decides:
   * "true" in any case gives true, while "yes", "1" or a null value give false, even if
   * defaultValue was true.
   */
  private static boolean activate(final Matrix matrix, String featureName, boolean defaultValue) {
    logger.debug("activate {}", (Object) featureName);

    boolean active = defaultValue;
    CacheManagerImpl cacheManager = new CacheManagerImpl(featureName);
    try {
      if (matrix.existsAndFetch(cacheManager, Collections.singletonList("Cache Value"))) {
        active = Boolean.parseBoolean(cacheManager.getValue());
        logger.debug("{} is activated ? {}", featureName, active);
      }
    } catch (MQLException e) {
      logger.error("activate", e);
    }
    return active;
  }

  @Override
  public boolean isUserRoleFlatTableActivated() {
    // The lambda reads this instance's matrix, but the result goes into the static memo, so the
    // first instance to compute it decides the value for every instance. The CacheManagerImpl is
    // built on every call, even when the memo already holds the key.
    CacheManagerImpl cacheManager = new CacheManagerImpl(USER_ROLE_FLAT_TABLE);
    return (Boolean) cache.computeIfAbsent(USER_ROLE_FLAT_TABLE, K -> {
      boolean active = true;
      try {
        // On-premise environments get false without any storage read, and that false is memoized
        // like any other result.
        if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
          return false;
        }
        // The flag defaults to on, and only a stored value equal to "false", ignoring case, turns
        // it off. So "FALSE" gives false, while "no", an empty value, a failed fetch or a failed
        // context lookup all leave true.
        if (matrix.existsAndFetch(cacheManager, Collections.singletonList("Cache Value")) && cacheManager.getValue() != null
            && cacheManager.getValue().equalsIgnoreCase("false")) {
          active = false;
        }
      } catch (MQLException | FrameworkException e) {
        logger.error("isUserRoleFlatTableActivated", e);
      }
      return active;
    });
  }

  @Override
  public boolean isUserUIDActivated() {
    CacheManagerImpl cacheManager = new CacheManagerImpl(USER_UID_KEY);
    return (Boolean) cache.computeIfAbsent(USER_UID_KEY, K -> {
      boolean active = true;
      try {
        // Same rules as the role flat table flag. On-premise forces false; otherwise the result is
        // true unless the stored value is "false" in any case. Putting the literal on the left
        // lets a null value simply fail the test.
        if (EnvPropertyUtil.isOnPremisse(matrix.getContext())) {
          return false;
        }
        if (matrix.existsAndFetch(cacheManager, Collections.singletonList("Cache Value")) && "false".equalsIgnoreCase(cacheManager.getValue())) {
          active = false;
        }
      } catch (MQLException | FrameworkException e) {
        logger.error("isUserUIDActivated", e);
      }
      return active;
    });
  }

  @Override
  public boolean isUserUIDSynchroActivated() {
    CacheManagerImpl cacheManager = new CacheManagerImpl(USER_UID_SYNCHRO_KEY);
    return (Boolean) cache.computeIfAbsent(USER_UID_SYNCHRO_KEY, K -> {
      boolean active = true;
      try {
        // The check short-circuits: when the factory reports the UID flag off, the entry is never
        // fetched and the result is false. Otherwise only a stored "false" switches it off.
        // resetUserUIDActivated leaves this memo in place, so resetUserUIDSynchroActivated must
        // also be called before a change shows here.
        if (!BusinessObjectFactory.getInstance().isUserUIDActivated()
            || (matrix.existsAndFetch(cacheManager, Collections.singletonList("Cache Value")) && "false".equalsIgnoreCase(cacheManager.getValue()))) {
          active = false;
        }
      } catch (MQLException e) {
        logger.error("isUserUIDSynchroActivated", e);
      }
      return active;
    });
  }

  public static boolean isPassportUuidActivated(final Matrix matrix) {
    // Reads an environment property instead of a stored entry. The result is true only when
    // MX_PAM_AUTHENTICATE_CLASS is set and contains "AuthenticationByUuid" as a case-sensitive
    // substring; a FrameworkException leaves false. The result is memoized until
    // resetPassportUuidActivated.
    return (boolean) cache.computeIfAbsent(FEATURE_PASSPORT_UUID, K -> {
      boolean active = false;
      try {
        if (PropertyUtil.getEnvironmentProperty(matrix.getContext(), "MX_PAM_AUTHENTICATE_CLASS") != null
            && PropertyUtil.getEnvironmentProperty(matrix.getContext(), "MX_PAM_AUTHENTICATE_CLASS").contains("AuthenticationByUuid")) {
          logger.debug("Passport UUID feature is activated");
          active = true;
        }
      } catch (FrameworkException e) {
        logger.error("isPassportUuidActivated", e);
      }
      return active;
    });
  }

  /**
   * Always returns false; the matrix argument is not read and nothing is memoized.
   */
  public static boolean isCompassFederationActivated(final Matrix matrix) {
    return false;
  }

  public static boolean isAppFamilyActivated(final Matrix matrix) {
    CacheManagerImpl cacheManager = new CacheManagerImpl(FEATURE_APP_FAMILY);
    // Defaults to off, the reverse of the UID flags: only a stored "true" in any case enables it,
    // and a missing entry, any other value or a failed fetch give false. There is no dedicated
    // reset, so resetFeature("APP_FAMILY") is the way to clear it.
    return (boolean) cache.computeIfAbsent(FEATURE_APP_FAMILY, K -> {
      boolean active = false;
      try {
        if (matrix.existsAndFetch(cacheManager, Collections.singletonList("Cache Value")) && "true".equalsIgnoreCase(cacheManager.getValue())) {
          active = true;
        }
      } catch (MQLException e) {
        logger.error("isAppFamilyActivated", e);
      }
      return active;
    });
  }

  public static boolean isPushToSGIActivated(final Matrix matrix) {
    CacheManagerImpl cacheManager = new CacheManagerImpl(FEATURE_PUSH_SGI);
    // Same rule as the app family flag: off by default, and only "true" enables it. Clear it with
    // resetFeature("PUSH_SGI").
    return (boolean) cache.computeIfAbsent(FEATURE_PUSH_SGI, K -> {
      boolean active = false;
      try {
        if (matrix.existsAndFetch(cacheManager, Collections.singletonList("Cache Value")) && "true".equalsIgnoreCase(cacheManager.getValue())) {
          active = true;
        }
      } catch (MQLException e) {
        logger.error("isPushToSGIActivated", e);
      }
      return active;
    });
  }

  @Override
  public Map<String, RoleConfig> getRolesConfigurationToInviteOnPublicPlatform() {
    CacheManagerImpl cacheManager = new CacheManagerImpl(FEATURE_ALLOWED_ROLE_TO_INVITE_ON_PUBLIC_PLATFORM);
    // Fills the memo by hand instead of using computeIfAbsent. When the fetch throws MQLException
    // nothing is put, so the final get returns null and the next call tries again.
    if (!cache.containsKey(FEATURE_ALLOWED_ROLE_TO_INVITE_ON_PUBLIC_PLATFORM)) {
      Map<String, RoleConfig> rolesMap = new HashMap<>();
      try {
        if (matrix.existsAndFetch(cacheManager, Collections.singletonList("Cache Value"))) {

          // The value must be a JSON array of objects. Each needs string fields id,
          // userRequiredTrigram and requesterRequiredTrigram, and boolean fields isPublic and
          // isDSLSCheckRequired. A missing or mistyped field makes the jakarta.json getter throw,
          // and because only MQLException is caught, that exception leaves the method with nothing
          // memoized.
          try (JsonReader jsonReader = Json.createReader(new StringReader(cacheManager.getValue()))) {
            JsonArray jsonArray = jsonReader.readArray();

            // An empty array yields an empty map, and that map is still memoized, so the default
            // roles are not applied in this case.
            if (jsonArray != null && !jsonArray.isEmpty()) {

              for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.getJsonObject(i);
                final String id = jsonObject.getString("id");
                final String userRequiredTrigram = jsonObject.getString("userRequiredTrigram");
                final String requesterRequiredTrigram = jsonObject.getString("requesterRequiredTrigram");
                final boolean isPublic = jsonObject.getBoolean("isPublic");
                final boolean isDSLSCheckRequired = jsonObject.getBoolean("isDSLSCheckRequired");

                RoleConfig roleConfig = new RoleConfig(id);
                roleConfig.setUserRequiredTrigram(userRequiredTrigram);
                roleConfig.setRequesterRequiredTrigram(requesterRequiredTrigram);
                roleConfig.setPlatformType(ComputingEnvironment.Type.Platform);
                roleConfig.setPublic(isPublic);
                roleConfig.setCheckDSLSReq(isDSLSCheckRequired);

                // Entries are keyed by id, so when an id repeats, the last object in the array
                // wins.
                rolesMap.put(roleConfig.getId(), roleConfig);
              }
            }
          }
        } else {
          // Without a stored entry, five default roles are used: PRS, EIS, PSP, SOS and BES. Each
          // requires its own id as both user and requester trigram, is public and has the DSLS
          // check off. This map is memoized just like a configured one.
          RoleConfig roleConfig = new RoleConfig("PRS");
          roleConfig.setUserRequiredTrigram("PRS");
          roleConfig.setRequesterRequiredTrigram("PRS");
          roleConfig.setPlatformType(ComputingEnvironment.Type.Platform);
          roleConfig.setPublic(true);
          roleConfig.setCheckDSLSReq(false);
          rolesMap.put(roleConfig.getId(), roleConfig);

          roleConfig = new RoleConfig("EIS");
          roleConfig.setUserRequiredTrigram("EIS");
          roleConfig.setRequesterRequiredTrigram("EIS");
          roleConfig.setPlatformType(ComputingEnvironment.Type.Platform);
          roleConfig.setPublic(true);
          roleConfig.setCheckDSLSReq(false);
          rolesMap.put(roleConfig.getId(), roleConfig);

          roleConfig = new RoleConfig("PSP");
          roleConfig.setUserRequiredTrigram("PSP");
          roleConfig.setRequesterRequiredTrigram("PSP");
          roleConfig.setPlatformType(ComputingEnvironment.Type.Platform);
          roleConfig.setPublic(true);
          roleConfig.setCheckDSLSReq(false);
          rolesMap.put(roleConfig.getId(), roleConfig);

          roleConfig = new RoleConfig("SOS");
          roleConfig.setUserRequiredTrigram("SOS");
          roleConfig.setRequesterRequiredTrigram("SOS");
          roleConfig.setPlatformType(ComputingEnvironment.Type.Platform);
          roleConfig.setPublic(true);
          roleConfig.setCheckDSLSReq(false);
          rolesMap.put(roleConfig.getId(), roleConfig);

          roleConfig = new RoleConfig("BES");
          roleConfig.setUserRequiredTrigram("BES");
          roleConfig.setRequesterRequiredTrigram("BES");
          roleConfig.setPlatformType(ComputingEnvironment.Type.Platform);
          roleConfig.setPublic(true);
          roleConfig.setCheckDSLSReq(false);
          rolesMap.put(roleConfig.getId(), roleConfig);

          logger.warn("The feature {} is not configured", FEATURE_ALLOWED_ROLE_TO_INVITE_ON_PUBLIC_PLATFORM);
        }
        // Every caller receives this same HashMap instance until
        // resetRolesConfigurationToInviteOnPublicPlatform removes it.
        cache.put(FEATURE_ALLOWED_ROLE_TO_INVITE_ON_PUBLIC_PLATFORM, rolesMap);

      } catch (MQLException e) {
        logger.warn("The feature {} is not configured", FEATURE_ALLOWED_ROLE_TO_INVITE_ON_PUBLIC_PLATFORM);
      }
    }
    return (Map<String, RoleConfig>) cache.get(FEATURE_ALLOWED_ROLE_TO_INVITE_ON_PUBLIC_PLATFORM);
  }

  @Override
  public String findPassportSecretKey() {
    // A missing entry or failed fetch memoizes an empty string. The key then reads as empty until
    // resetPassportSecretKey, savePassportSecretKey or removePassportSecretKey clears the memo.
    return (String) cache.computeIfAbsent(FEATURE_PASSPORT_SECRET_KEY, K -> {
      CacheManagerImpl cacheManager = new CacheManagerImpl(FEATURE_PASSPORT_SECRET_KEY);
      try {
        if (matrix.existsAndFetch(cacheManager, Collections.singletonList("Cache Value"))) {
          return cacheManager.getValue();
        } else {
          return "";
        }
      } catch (MQLException e) {
        logger.error("MQLException", e);
        return "";
      }
    });
  }

  @Override
  public void resetPassportSecretKey() {
    cache.remove(FEATURE_PASSPORT_SECRET_KEY);
  }

  @Override
  public void savePassportSecretKey(String passportSecretKey) {
    // Uses the same fetch-then-create order as savePassportOnbehalfKey. Both failures are only
    // logged, and the memo is cleared either way, so the next findPassportSecretKey reads storage
    // again.
    CacheManagerImpl cacheManager = new CacheManagerImpl(FEATURE_PASSPORT_SECRET_KEY);
    try {
      matrix.existsAndFetch(cacheManager);
    } catch (MQLException e) {
      logger.error("MQLException", e);
    }
    cacheManager.setKey(FEATURE_PASSPORT_SECRET_KEY);
    cacheManager.setValue(passportSecretKey);
    try {
      matrix.create(cacheManager);
    } catch (MQLException e) {
      logger.error("MQLException", e);
    }
    resetPassportSecretKey();
  }

  @Override
  public void removePassportSecretKey() {
    // Deletes the stored entry, then clears the memo even if the delete failed, so the next read
    // reflects whatever storage still holds.
    CacheManagerImpl cacheManager = new CacheManagerImpl(FEATURE_PASSPORT_SECRET_KEY);

    try {
      matrix.delete(cacheManager);
    } catch (MQLException e) {
      logger.error("MQLException", e);
    }
    resetPassportSecretKey();
  }

  @Override
  public Set<String> getAdminRolesConfigurationToInviteOnPublicPlatform() {
    // A fixed set with no storage read. A new HashSet is built on each call, so one caller's
    // changes never reach another.
    return new HashSet<>(Arrays.asList("PRA", "PRS"));
  }

  @Override
  public void resetRolesConfigurationToInviteOnPublicPlatform() {
    // Only the memo is removed and the stored configuration is untouched, so the next call
    // rebuilds the map from storage or from the defaults.
    cache.remove(FEATURE_ALLOWED_ROLE_TO_INVITE_ON_PUBLIC_PLATFORM);
  }

  @Override
  public void resetUserRoleFlatTableActivated() {
    cache.remove(USER_ROLE_FLAT_TABLE);
  }

  @Override
  public void resetUserUIDActivated() {
    cache.remove(USER_UID_KEY);
  }

  @Override
  public void resetUserUIDSynchroActivated() {
    cache.remove(USER_UID_SYNCHRO_KEY);
  }

  public static void resetPassportUuidActivated() {
    cache.remove(FEATURE_PASSPORT_UUID);
  }

  /**
   * Removes any key from the shared memo; passing one of the constant strings above, such as
   * "PUSH_SGI", clears that value. A key that is not present is ignored.
   */
  public static void resetFeature(final String feature) {
    cache.remove(feature);
  }

  @Override
  public void resetIndustryRoleFeature() {
    // Removes the memoized flag, then expires the named cache entries tagged PRODUCT for this
    // instance's matrix. The portfolio reset does the same pair of steps.
    cache.remove(FEATURE_INDUSTRY_ROLE);
    Cache.named.expireAll(matrix, CacheManagerRepository.CacheTag.PRODUCT);
  }

  @Override
  public void resetPortfolioFeature() {
    cache.remove(PORTFOLIO_URL);
    Cache.named.expireAll(matrix, CacheManagerRepository.CacheTag.PRODUCT);

  }

  @Override
  public String getDefaultLauncherUrlHttp() {
    // As with the portfolio URL, a miss memoizes an empty string. There is no dedicated reset, so
    // resetFeature("DEFAULT_LAUNCHER_URL_HTTP") is what clears it.
    return (String) cache.computeIfAbsent(DEFAULT_LAUNCHER_URL_HTTP, K -> {
      CacheManagerImpl cacheManager = new CacheManagerImpl(DEFAULT_LAUNCHER_URL_HTTP);
      try {
        if (matrix.existsAndFetch(cacheManager, Collections.singletonList("Cache Value"))) {
          return cacheManager.getValue();
        } else {
          return "";
        }
      } catch (MQLException e) {
        logger.error("MQLException", e);
        return "";
      }
    });
  }
}
