package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.RoleConfig;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Features repository allowing to save, update, get, remove features.
 * </p>
 * 
 */
public interface FeatureRepository extends CrudRepository {

    /**
     * These are the keys under which the settings below are stored; changing a value orphans
     * settings already saved under the old key.
     */
    public static final String ALLOWED_ROLE_TO_INVITE_ON_PUBLIC_PLATFORM_KEY = "ALLOWED_ROLE_TO_INVITE_ON_PUBLIC_PLATFORM";
    /**
     * This key backs isUserRoleFlatTableActivated, which FactoryRepository caches to pick the user
     * role and relationship repositories.
     */
    public static final String USER_ROLE_FLAT_TABLE_KEY = "USER_ROLE_FLAT_TABLE";
    public static final String USER_UID_KEY = "USER_UID_KEY";
    public static final String USER_UID_SYNCHRO_KEY = "USER_UID_SYNCHRO_KEY";
    /**
     * This names the storage key only; the secret itself goes through findPassportSecretKey and
     * savePassportSecretKey.
     */
    public static final String PASSPORT_SECRET_KEY = "PASSPORT_SECRET_KEY";
    public static final String INDUSTRY_ROLE_KEY = "INDUSTRY_ROLE";
    public static final String PORTFOLIO_URL = "PORTFOLIO_URL";
    public static final String CONTACT_FORM_CONFIGURATION_KEY = "FEATURE_CONTACT_FORM_CONFIGURATION";
    public static final String PASSPORT_UUID = "PASSPORT_UUID";
    public static final String COMPASS_FEDERATION = "COMPASS_FEDERATION";
    public static final String DEFAULT_LAUNCHER_URL_HTTP = "DEFAULT_LAUNCHER_URL_HTTP";
    public static final String APP_FAMILY = "APP_FAMILY";
    public static final String PUSH_SGI = "PUSH_SGI";
    /**
     * Presumably the key used by savePassportOnbehalfKey.
     */
    public static final String ONBEHALF_KEY = "ONBEHALF_KEY";

    /**
     * Return the map of role configured which should be published to invite in
     * people page for tenant which are part of IndirectLicenseGroup.
     * 
     * @return the configured roles by name
     */
    Map<String, RoleConfig> getRolesConfigurationToInviteOnPublicPlatform();

    /**
     * Reset the config roles which should be published to invite in people page
     * for tenant which are part of IndirectLicenseGroup.
     */
    void resetRolesConfigurationToInviteOnPublicPlatform();

    /**
     * Return if flat table is activated
     * 
     * @return true if activated, false otherwise
     */
    boolean isUserRoleFlatTableActivated();

    /**
     * Return if user UID is activated
     * 
     * @return true if activated, false otherwise
     */
    boolean isUserUIDActivated();

    /**
     * Return if user UID synchro is activated
     * 
     * @return true if activated, false otherwise
     */
    boolean isUserUIDSynchroActivated();

    /**
     * Reset flat table flag
     */
    void resetUserRoleFlatTableActivated();

    /**
     * Reset User UID flag
     */
    void resetUserUIDActivated();

    /**
     * Reset User UID sync flag
     */
    void resetUserUIDSynchroActivated();

    /**
     * Remove Passport secret Key
     */
    public void removePassportSecretKey();

    /**
     * Method to retrieve the admin roles configured to invite on public platform
     * 
     * @return configured admin roles
     */
    Set<String> getAdminRolesConfigurationToInviteOnPublicPlatform();

    /**
     * Method to retrieve the passport secret key
     * 
     * @return the passport secret key
     */
    public String findPassportSecretKey();

    /**
     * Method to reset the passport secret key
     */
    void resetPassportSecretKey();

    /**
     * Method to save the passport secret key
     * 
     * @param passportSecretKey passport secret key to save
     */
    void savePassportSecretKey(String passportSecretKey);

    /**
     * Remove industry role feature
     */
    void resetIndustryRoleFeature();

    /**
     * Remove portfolio feature
     */
    void resetPortfolioFeature();

    /**
     * Save onBehalf key
     * @param matrix
     * @param onbehalfKey
     */
    void savePassportOnbehalfKey(Matrix matrix, String onbehalfKey);

    /**
     * Obtain default launcher url
     * @return launcher url
     */
    String getDefaultLauncherUrlHttp();

}
