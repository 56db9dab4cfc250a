/*
 * Maps a business object of type "Computing Environment" to typed accessors. Each getter reads a
 * named attribute string from the inherited BusinessObject store, and each setter writes one back.
 * Boolean setters store "TRUE" or "FALSE", and boolean getters compare against "true" ignoring
 * case. The environment type lives both in the environmentType field and in the "Environment Type"
 * attribute, and the overridden setAttribute re-parses that attribute on every write to keep them
 * in step. The name constructor declares every attribute and seeds defaults; the copy constructor
 * and hydrate load from another object, derive the type, then call resetUpdatedAttributes last.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import java.util.Date;

import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

/**
 * Java binding of environment BO of type "Computing Environment".
 **/
public class ComputingEnvironment extends BusinessObject {
    /**
     * Passed as the business object type to the base constructor by the name constructor.
     */
    public static final String BO_TYPE = "Computing Environment";

    public static final String ATTR_NAME = "Environment Name";
    public static final String ATTR_LAST_UPDATED_USER = "LastUpdatedUser";

    /**
     * Kept in step with the environmentType field: writes through setAttribute re-parse it, and
     * writes from setEnvironmentType(Type) store the enum's exact constant name.
     */
    public static final String ATTR_TYPE = "Environment Type";

    public static final String ATTR_LINKED = "Linked Environment";
    public static final String ATTR_ONLINEINSTANCE = "Environment Onlineinstance";
    public static final String ATTR_LEVEL = "Environment Level";
    public static final String ATTR_OTT = "Environment OTT";
    public static final String ATTR_TOS = "Environment TOS";

    public static final String ATTR_DP = "Environment DP";
    public static final String ATTR_FOLDER = "Environment Folder";
    public static final String ATTR_FOLDER_LINUX = "Environment Folder Linux";
    public static final String ATTR_PRIVACY_MESSAGE = "Privacy Message";
    public static final String ATTR_PRIVACY_LANG = "Privacy Language";
    public static final String ATTR_COOKIES = "Environment Cookies";
    public static final String ATTR_COOKIES_MESSAGE = "Cookies Message";
    public static final String ATTR_COOKIES_LANG = "Cookies Language";
    public static final String ATTR_NOTIFY_COOKIES = "Cookies Notify";
    public static final String ATTR_COOKIES_VALIDITY = "Cookies Validity";
    public static final String ATTR_FOOTER_DISPLAY = "Footer Display";
    public static final String ATTR_LEGAL_INFOS = "Legal Infos";
    public static final String ATTR_SELF_EXPERIENCE = "SelfExperience";
    public static final String ATTR_SELF_EXPERIENCE_APPROVAL = "SelfExperienceApproval";
    public static final String ATTR_CROSSCOMPANY = "CrossCompany";
    public static final String ATTR_3DMESSAGING = "3DMessaging";
    public static final String ATTR_ROLE_REQUEST = "RoleRequest";
    /**
     * Private, so callers reach this attribute only through setGiveLicense and giveLicense, which
     * store and read it as "TRUE" or "FALSE".
     */
    private static final String ATTR_INVITE_MEMBER = "GiveLicense";
    private static final String ATTR_ENV_DEPLOYMENT = "Environment Deployment";
    public static final String ATTR_SHARE_ENABLED = "Share Enabled";
    public static final String ATTR_SHARE_VALIDATION = "Share Validation";
    public static final String ATTR_SHARE_ROLES = "Share Roles";
    public static final String ATTR_PUBLIC = "Environment Public";
    public static final String ATTR_LAUNCHERURL = "Launcher Url";
    public static final String ATTR_GEO = "Environment Geo";
    public static final String ATTR_SOURCE = "Environment Source";

    /**
     * Any non-empty value makes isStaging return true.
     */
    public static final String ATTR_PARENT = "ENVIRONMENT_PARENT";

    public static final String ATTR_CONTENT_INSTALLATION = "Environment Content Installation";


    public static final String ATTR_LOCK_INSTALLATION = "Environment Lock Installation";
    public static final String ATTR_LOCK_INSTALLATION_UPDATE = "Environment Lock Installation Update";
    public static final String ATTR_LOCK_UNINSTALLATION = "Environment Lock Uninstallation";

    public static final String ATTR_AUTO_REMOVE_EXPIRED_ROLE = "AUTO_REMOVE_EXPIRED_ROLE";
    public static final String ATTR_ADMINISTRATE_LOCATION_LIST_ENABLE = "ADMINISTRATE_LOCATION_LIST_ENABLE";
    public static final String ATTR_ADMINISTERED_LOCATION_LIST = "ADMINISTERED_LOCATION_LIST";

    public static final String ATTR_CATENV_LIST = "CATENV_LIST";

    public static final String ATTR_CATENV_LINUX_LIST = "CATENV_LINUX_LIST";

    public static final String ATTR_NATIVE_APPS_SCRIPTS = "NATIVE_APPS_SCRIPTS";


    public static final String ATTR_AGREEMENT_ID = "AGREEMENT_ID";
    public static final String ATTR_AGREEMENT_VERSION = "AGREEMENT_VERSION";
    public static final String ATTR_AGREEMENT_CATEGORY = "AGREEMENT_CATEGORY";
    public static final String ATTR_AGREEMENT_DATE = "AGREEMENT_DATE";
    public static final String ATTR_AGREEMENT_URL = "AGREEMENT_URL";
    public static final String ATTR_AGREEMENT_DOWNLOAD_URL = "AGREEMENT_DOWNLOAD_URL";
    public static final String ATTR_AGREEMENT_ACCEPT_USER_ID = "AGREEMENT_ACCEPT_USER_ID";
    public static final String ATTR_AGREEMENT_ACCEPT_DATE = "AGREEMENT_ACCEPT_DATE";
    public static final String ATTR_AGREEMENT_ACCEPT_TIMESTAMP = "AGREEMENT_ACCEPT_TIMESTAMP";



    /**
     * The constant names are the exact text written to the type attribute through toString, and
     * the only text setEnvironmentType(String) accepts, ignoring case.
     */
    public enum Type {Platform, WU}

    /**
     * Starts as Platform and changes only when a non-null Type is applied; null, empty or
     * unrecognised input leaves the last valid value in place.
     */
    private Type environmentType = Type.Platform;

    /**
     * Reads the "Environment Name" attribute, which is separate from the name passed to the base
     * constructor.
     */
    public final String getDisplayName() {
        return getAttribute(ATTR_NAME);
    }

    public final void setDisplayName(String value) {
        setAttribute(ATTR_NAME, value);
    }

    public final String getLinkedEnvironment() {
        return getAttribute(ATTR_LINKED);
    }

    public final void setLinkedEnvironment(String value) {
        setAttribute(ATTR_LINKED, value);
    }

    public final String getOnlineInstance() {
        return getAttribute(ATTR_ONLINEINSTANCE);
    }

    public final void setOnlineInstance(String value) {
        setAttribute(ATTR_ONLINEINSTANCE, value);
    }


    /**
     * A non-null date is formatted with the generic date format from matrix.util, and null stores
     * an empty string rather than clearing the attribute.
     */
    public final void setLastUpdatedUser(Date value) throws MatrixException {
        if (value != null)
            setAttribute(ATTR_LAST_UPDATED_USER, DateFormatUtil.getGenericDateFormat().format(value));
        else
            setAttribute(ATTR_LAST_UPDATED_USER, "");
    }


    public final String getLevel() {
        return getAttribute(ATTR_LEVEL);
    }

    public final void setLevel(String value) {
        setAttribute(ATTR_LEVEL, value);
    }

    public final String getOTT() {
        return getAttribute(ATTR_OTT);
    }

    public final void setOTT(String value) {
        setAttribute(ATTR_OTT, value);
    }

    public final String getTOS() {
        return getAttribute(ATTR_TOS);
    }

    public final void setTOS(String value) {
        setAttribute(ATTR_TOS, value);
    }

    public final String getDP() {
        return getAttribute(ATTR_DP);
    }

    public final void setDP(String value) {
        setAttribute(ATTR_DP, value);
    }

    public final String getFolder() {
        return getAttribute(ATTR_FOLDER);
    }

    public final void setFolder(String value) {
        setAttribute(ATTR_FOLDER, value);
    }

    public final String getFolderLinux() {
        return getAttribute(ATTR_FOLDER_LINUX);
    }

    public final void setFolderLinux(String value) {
        setAttribute(ATTR_FOLDER_LINUX, value);
    }

    public final String getPrivacyMessage() {
        return getAttribute(ATTR_PRIVACY_MESSAGE);
    }

    public final void setPrivacyMessage(String value) {
        setAttribute(ATTR_PRIVACY_MESSAGE, value);
    }

    public final String getPrivacyLanguage() {
        return getAttribute(ATTR_PRIVACY_LANG);
    }

    public final void setPrivacyLanguage(String value) {
        setAttribute(ATTR_PRIVACY_LANG, value);
    }

    public final String getCookies() {
        return getAttribute(ATTR_COOKIES);
    }

    public final void setCookies(String value) {
        setAttribute(ATTR_COOKIES, value);
    }

    public final String getCookiesMessage() {
        return getAttribute(ATTR_COOKIES_MESSAGE);
    }

    public final void setCookiesMessage(String value) {
        setAttribute(ATTR_COOKIES_MESSAGE, value);
    }

    public final String getCookiesLanguage() {
        return getAttribute(ATTR_COOKIES_LANG);
    }

    public final void setCookiesLanguage(String value) {
        setAttribute(ATTR_COOKIES_LANG, value);
    }

    /**
     * Any stored text other than "true" in some case, such as "yes" or "", reads as false.
     */
    public final boolean isCookiesNotify() {
        return getAttribute(ATTR_NOTIFY_COOKIES).equalsIgnoreCase("true");
    }

    public final void setCookiesNotify(boolean value) {
        setAttribute(ATTR_NOTIFY_COOKIES, value ? "TRUE" : "FALSE");
    }

    public final boolean isShareEnabled() {
        return getAttribute(ATTR_SHARE_ENABLED).equalsIgnoreCase("true");
    }

    public final void setShareEnabled(boolean value) {
        setAttribute(ATTR_SHARE_ENABLED, value ? "TRUE" : "FALSE");
    }

    public final boolean isShareValidation() {
        return getAttribute(ATTR_SHARE_VALIDATION).equalsIgnoreCase("true");
    }

    public final void setShareValidation(boolean value) {
        setAttribute(ATTR_SHARE_VALIDATION, value ? "TRUE" : "FALSE");
    }

    /**
     * Missing or empty text reads as 0, so "" gives 0 and "30" gives 30. Any other non-numeric
     * text makes Integer.parseInt throw NumberFormatException.
     */
    public final int getCookiesValidity() {
        String value = getAttribute(ATTR_COOKIES_VALIDITY);
        if ((value == null) || value.isEmpty())
            return 0;
        else
            return Integer.parseInt(value);
    }

    /**
     * Stored as decimal text, so 45 is written as "45" and -5 as "-5", which the getter parses
     * back unchanged.
     */
    public final void setCookiesValidity(int value) {
        setAttribute(ATTR_COOKIES_VALIDITY, Integer.toString(value));
    }

    public final boolean isFooterDisplay() {
        return getAttribute(ATTR_FOOTER_DISPLAY).equalsIgnoreCase("true");
    }

    public final void setFooterDisplay(boolean value) {
        setAttribute(ATTR_FOOTER_DISPLAY, value ? "TRUE" : "FALSE");
    }

    public final String getLegalInfos() {
        return getAttribute(ATTR_LEGAL_INFOS);
    }

    public final void setLegalInfos(String value) {
        setAttribute(ATTR_LEGAL_INFOS, value);
    }

    public final String getShareRoles() {
        return getAttribute(ATTR_SHARE_ROLES);
    }

    public final void setShareRoles(String value) {
        setAttribute(ATTR_SHARE_ROLES, value);
    }

    public final String getLauncherUrl() {
        return getAttribute(ATTR_LAUNCHERURL);
    }

    public final void setLauncherUrl(String value) {
        setAttribute(ATTR_LAUNCHERURL, value);
    }

    public final String getGeo() {
        return getAttribute(ATTR_GEO);
    }

    public final void setGeo(String value) {
        setAttribute(ATTR_GEO, value);
    }


    public final String getSource() {
        return getAttribute(ATTR_SOURCE);
    }

    /**
     * Decided solely by whether the parent attribute holds text. A parent of "ENV1" gives true,
     * and an empty parent gives false.
     */
    public final boolean isStaging()
    {
        return !getAttribute(ATTR_PARENT).isEmpty();
    }

    public final void setSource(String value) {
        setAttribute(ATTR_SOURCE, value);
    }

    public final String getParent() {
        return getAttribute(ATTR_PARENT);
    }

    public final void setParent(String value) {
        setAttribute(ATTR_PARENT, value);
    }
    
    /**
     * Returns the cached field rather than reading the attribute; the setAttribute override is
     * what keeps the two in agreement.
     */
    public final Type getEnvironmentType() {
        return this.environmentType;
    }

    public final boolean isPlatform() {
        return environmentType == Type.Platform;
    }

    public final boolean isWU() {
        return environmentType == Type.WU;
    }

    /**
     * A null value is ignored and leaves both the field and the attribute unchanged. The write
     * goes through super.setAttribute because the override would parse the text and call back into
     * this method, recursing without end.
     */
    public final void setEnvironmentType(Type value) {
        if (value != null) {
            this.environmentType = value;
            super.setAttribute(ATTR_TYPE, this.environmentType.toString());
        }
    }

    /**
     * Null or empty text is ignored without a log entry. Matching ignores case, so "wu" selects WU
     * and "PLATFORM" selects Platform, and the chosen constant is then written back in its exact
     * spelling.
     */
    public final void setEnvironmentType(String value) {
        if ((value != null) && !value.isEmpty()) {
            if (value.equalsIgnoreCase(Type.Platform.toString())) {
                setEnvironmentType(Type.Platform);
            } else if (value.equalsIgnoreCase(Type.WU.toString())) {
                setEnvironmentType(Type.WU);
            } else {
                // Unrecognised text such as "Cloud" is only logged, and the field keeps its
                // previous type. When the call comes from setAttribute, the raw text has already
                // been stored, so the attribute and the field then disagree.
                LoggerFactory.getLogger(ComputingEnvironment.class)
                        .warn("Tried to set environment type of " + this + " to '" + value + "' which is not a valid value");
            }
        }
    }

    public final boolean isContentInstallation() {
        return getAttribute(ATTR_CONTENT_INSTALLATION).equalsIgnoreCase("true");
    }

    public final void setContentInstallation(boolean value) {
        setAttribute(ATTR_CONTENT_INSTALLATION, value ? "TRUE" : "FALSE");
    }


    public final boolean isLockInstallation() {
        return getAttribute(ATTR_LOCK_INSTALLATION).equalsIgnoreCase("true");
    }

    public final void setLockInstallation(boolean value) {
        setAttribute(ATTR_LOCK_INSTALLATION, value ? "TRUE" : "FALSE");
    }

    public final boolean isLockInstallationUpdate() {
        return getAttribute(ATTR_LOCK_INSTALLATION_UPDATE).equalsIgnoreCase("true");
    }

    public final void setLockInstallationUpdate(boolean value) {
        setAttribute(ATTR_LOCK_INSTALLATION_UPDATE, value ? "TRUE" : "FALSE");
    }

    public final boolean isLockUninstallation() {
        return getAttribute(ATTR_LOCK_UNINSTALLATION).equalsIgnoreCase("true");
    }

    public final void setLockUninstallation(boolean value) {
        setAttribute(ATTR_LOCK_UNINSTALLATION, value ? "TRUE" : "FALSE");
    }

    public final boolean isSelfExperience() {
        return getAttribute(ATTR_SELF_EXPERIENCE).equalsIgnoreCase("true");
    }

    public final void setSelfExperience(boolean value) {
        setAttribute(ATTR_SELF_EXPERIENCE, value ? "TRUE" : "FALSE");
    }


    public final boolean isCrossCompany() {
        return getAttribute(ATTR_CROSSCOMPANY).equalsIgnoreCase("true");
    }

    public final void setCrossCompany(boolean value) {
        setAttribute(ATTR_CROSSCOMPANY, value ? "TRUE" : "FALSE");
    }

    public final boolean isSelfExperienceApproval() {
        return getAttribute(ATTR_SELF_EXPERIENCE_APPROVAL).equalsIgnoreCase("true");
    }

    public final void setSelfExperienceApproval(boolean value) {
        setAttribute(ATTR_SELF_EXPERIENCE_APPROVAL, value ? "TRUE" : "FALSE");
    }

    /**
     * Backed by the "Environment Public" attribute, using the same "TRUE"/"FALSE" encoding as the
     * other flags.
     */
    public final boolean isDSTenant() {
        return getAttribute(ATTR_PUBLIC).equalsIgnoreCase("true");
    }

    public final void setDSTenant(boolean value) {
        setAttribute(ATTR_PUBLIC, value ? "TRUE" : "FALSE");
    }

    public final boolean is3DMessaging() {
        return getAttribute(ATTR_3DMESSAGING).equalsIgnoreCase("true");
    }

    public final void set3DMessaging(boolean value) {
        setAttribute(ATTR_3DMESSAGING, value ? "TRUE" : "FALSE");
    }

    public final boolean isRoleRequest() {
        return getAttribute(ATTR_ROLE_REQUEST).equalsIgnoreCase("true");
    }

    public final void setRoleRequest(boolean value) {
        setAttribute(ATTR_ROLE_REQUEST, value ? "TRUE" : "FALSE");
    }

    public final void setGiveLicense(boolean value) {
        setAttribute(ATTR_INVITE_MEMBER, value ? "TRUE" : "FALSE");
    }
    /**
     * Reads the private "GiveLicense" attribute; any text other than "true" in some case reads as
     * false.
     */
    public final boolean giveLicense() {
        return getAttribute(ATTR_INVITE_MEMBER).equalsIgnoreCase("true");
    }

    /**
     * Final, and every setter in this class writes through it, so no typed setter can skip the
     * type sync. The attribute name must be non-null, because a switch on a null String throws
     * NullPointerException.
     */
    @Override
    public final void setAttribute(String attribute, String value) {
        super.setAttribute(attribute, value);
        // The raw value is stored first, then parsed. For "wu", the store briefly holds "wu" until
        // setEnvironmentType(Type) rewrites it as "WU". The match on the attribute name is exact
        // and case-sensitive.
        switch (attribute) {
            case ATTR_TYPE:
                setEnvironmentType(value);
                break;
            default:
                break;
        }
    }

    /**
     * The one-argument setAttribute calls use an inherited overload, not the two-argument
     * override, so they do not trigger the type sync.
     */
    public ComputingEnvironment(String name) {
        super(BO_TYPE, name, "-");
        setAttribute(ATTR_NAME);
        setAttribute(ATTR_LAST_UPDATED_USER);
        setAttribute(ATTR_LINKED);
        setAttribute(ATTR_ONLINEINSTANCE);
        setAttribute(ATTR_LEVEL);
        setAttribute(ATTR_OTT);
        setAttribute(ATTR_TOS);
        setAttribute(ATTR_DP);
        setAttribute(ATTR_FOLDER);
        setAttribute(ATTR_FOLDER_LINUX);
        setAttribute(ATTR_PRIVACY_MESSAGE);
        setAttribute(ATTR_PRIVACY_LANG);
        setAttribute(ATTR_COOKIES);
        setAttribute(ATTR_COOKIES_LANG);
        setAttribute(ATTR_COOKIES_MESSAGE);
        setAttribute(ATTR_NOTIFY_COOKIES);
        setAttribute(ATTR_COOKIES_VALIDITY);
        setAttribute(ATTR_FOOTER_DISPLAY);
        setAttribute(ATTR_LEGAL_INFOS);
        setAttribute(ATTR_SELF_EXPERIENCE);
        setAttribute(ATTR_SELF_EXPERIENCE_APPROVAL);
        setAttribute(ATTR_CROSSCOMPANY);
        setAttribute(ATTR_3DMESSAGING);
        setAttribute(ATTR_ROLE_REQUEST);
        setAttribute(ATTR_INVITE_MEMBER);
        setAttribute(ATTR_ENV_DEPLOYMENT);
        setAttribute(ATTR_SHARE_ENABLED);
        setAttribute(ATTR_SHARE_VALIDATION);
        setAttribute(ATTR_SHARE_ROLES);
        setAttribute(ATTR_PUBLIC);
        setAttribute(ATTR_LAUNCHERURL);
        setAttribute(ATTR_SOURCE);
        setAttribute(ATTR_PARENT);
        setAttribute(ATTR_GEO);
        // Seeded in the same "TRUE"/"FALSE" form the setters write, so a new object reads true for
        // content installation and false for every lock and for the location-list flag.
        setAttribute(ATTR_CONTENT_INSTALLATION, "TRUE");
        setAttribute(ATTR_LOCK_INSTALLATION, "FALSE");
        setAttribute(ATTR_LOCK_INSTALLATION_UPDATE, "FALSE");
        setAttribute(ATTR_AUTO_REMOVE_EXPIRED_ROLE, "FALSE");
        setAttribute(ATTR_ADMINISTRATE_LOCATION_LIST_ENABLE, "FALSE");
        setAttribute(ATTR_ADMINISTERED_LOCATION_LIST);
        setAttribute(ATTR_CATENV_LIST);
        setAttribute(ATTR_CATENV_LINUX_LIST);
        setAttribute(ATTR_NATIVE_APPS_SCRIPTS);
        // The field already starts as Platform, but this call also writes "Platform" into the type
        // attribute, so a new object never has an empty type attribute.
        setEnvironmentType(Type.Platform);
        setAttribute(ATTR_LOCK_UNINSTALLATION, "FALSE");
        setAttribute(ATTR_AGREEMENT_ID);
        setAttribute(ATTR_AGREEMENT_CATEGORY);
        setAttribute(ATTR_AGREEMENT_VERSION);
        setAttribute(ATTR_AGREEMENT_URL);
        setAttribute(ATTR_AGREEMENT_DATE);
        setAttribute(ATTR_AGREEMENT_DOWNLOAD_URL);
        setAttribute(ATTR_AGREEMENT_ACCEPT_TIMESTAMP);
        setAttribute(ATTR_AGREEMENT_ACCEPT_USER_ID);
        setAttribute(ATTR_AGREEMENT_ACCEPT_DATE);;

    }

    /**
     * Field initializers run only after super(o) returns, so environmentType is Platform at this
     * point whatever the base constructor did. If the loaded type attribute is empty or
     * unrecognised, the type stays Platform.
     */
    public ComputingEnvironment(IBusinessObject o) {
        super(o);
        // A valid value such as "wu" also rewrites the attribute in canonical form ("WU") before
        // resetUpdatedAttributes runs.
        setEnvironmentType(getAttribute(ATTR_TYPE));
        resetUpdatedAttributes();
    }

    /**
     * Unlike the constructor, an empty or unrecognised type in the new data leaves environmentType
     * at its previous value rather than Platform. resetUpdatedAttributes runs after the type sync,
     * which may itself have written the type attribute.
     */
    @Override
    public void hydrate(IBusinessObject o) {
        super.hydrate(o);
        setEnvironmentType(getAttribute(ATTR_TYPE));
        resetUpdatedAttributes();
    }

    /**
     * Wraps the base dump and appends the cached type. Newlines in the base text become a newline
     * plus a tab, so a base dump of "a\nb" gives "ComputingEnvironment{\na\n\tb\nenvironmentType =
     * WU\n}". The base dump's first line is not indented.
     */
    @Override
    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb.append("ComputingEnvironment{\n");
        sb.append(super.dump().replaceAll("\n", "\n\t"));
        sb.append("\n");
        sb.append("environmentType = ").append(this.environmentType).append("\n");
        sb.append("}");
        return sb.toString();
    }
    /**
     * Defaults to "FALSE" in the name constructor, so a newly built object reads false here until
     * the flag is set.
     */
    public boolean isAutoRemoveExpiredRole(){
        return getAttribute(ATTR_AUTO_REMOVE_EXPIRED_ROLE).equalsIgnoreCase("true");
    }
    public void setAutoRemoveExpiredRole(boolean value) {
        setAttribute(ATTR_AUTO_REMOVE_EXPIRED_ROLE, value ? "TRUE" : "FALSE");
    }

    /**
     * Uses the same case-insensitive "true" test as the other flags; the name constructor seeds it
     * as "FALSE".
     */
    public final boolean isAdministrateLocationListEnabled() {return getAttribute(ATTR_ADMINISTRATE_LOCATION_LIST_ENABLE).equalsIgnoreCase("true");}

    public final void setAdministrateLocationListEnable(boolean value) { setAttribute(ATTR_ADMINISTRATE_LOCATION_LIST_ENABLE, value ? "TRUE" : "FALSE");}

    /**
     * The list is stored and returned as a single string, with no splitting or validation in this
     * class.
     */
    public final String getAdministeredLocationList() {return getAttribute(ATTR_ADMINISTERED_LOCATION_LIST);}

    public final void setAdministeredLocationList(String value) {setAttribute(ATTR_ADMINISTERED_LOCATION_LIST, value);}

    /**
     * Like the Linux variant and the native apps scripts below, this is plain text passed through
     * unchanged.
     */
    public final String getCatEnvList() {return getAttribute(ATTR_CATENV_LIST);}

    public final void setCatEnvList(String value) {setAttribute(ATTR_CATENV_LIST, value);}

    public final String getCatEnvLinuxList() {return getAttribute(ATTR_CATENV_LINUX_LIST);}

    public final void setCatEnvLinuxList(String value) {setAttribute(ATTR_CATENV_LINUX_LIST, value);}

    public final String getNativeAppsScripts() {return getAttribute(ATTR_NATIVE_APPS_SCRIPTS);}

    public final void setNativeAppsScripts(String value) {setAttribute(ATTR_NATIVE_APPS_SCRIPTS, value);}

    /**
     * The agreement fields are plain strings; dates and timestamps are stored as given, unlike
     * setLastUpdatedUser, which formats a Date.
     */
    public final String getAgreementId() {return getAttribute(ATTR_AGREEMENT_ID);}

    public final void setAgreementId(String value) {setAttribute(ATTR_AGREEMENT_ID, value);}

    public final String getAgreementVersion() {return getAttribute(ATTR_AGREEMENT_VERSION);}

    public final void setAgreementVersion(String value) {setAttribute(ATTR_AGREEMENT_VERSION, value);}

    public final String getAgreementCategory() {return getAttribute(ATTR_AGREEMENT_CATEGORY);}

    public final void setAgreementCategory(String value) {setAttribute(ATTR_AGREEMENT_CATEGORY, value);}

    public final String getAgreementDate() {return getAttribute(ATTR_AGREEMENT_DATE);}

    public final void setAgreementDate(String value) {setAttribute(ATTR_AGREEMENT_DATE, value);}

    public final String getAgreementUrl() {return getAttribute(ATTR_AGREEMENT_URL);}

    public final void setAgreementUrl(String value) {setAttribute(ATTR_AGREEMENT_URL, value);}

    public final String getAgreementDownloadUrl() {return getAttribute(ATTR_AGREEMENT_DOWNLOAD_URL);}

    public final void setAgreementDownloadUrl(String value) {setAttribute(ATTR_AGREEMENT_DOWNLOAD_URL, value);}

    public final String getAgreementAcceptUserId() {return getAttribute(ATTR_AGREEMENT_ACCEPT_USER_ID);}

    public final void setAgreementAcceptUserId(String value) {setAttribute(ATTR_AGREEMENT_ACCEPT_USER_ID, value);}

    public final String getAgreementAcceptDate() {return getAttribute(ATTR_AGREEMENT_ACCEPT_DATE);}

    public final void setAgreementAcceptDate(String date) {setAttribute(ATTR_AGREEMENT_ACCEPT_DATE, date);}

    /**
     * The timestamp text is stored exactly as passed, with no parsing or format check.
     */
    public final void setAgreementAcceptTimestamp(String timestamp) {setAttribute(ATTR_AGREEMENT_ACCEPT_TIMESTAMP, timestamp);}

    public final String getAgreementAcceptTimestamp() {return getAttribute(ATTR_AGREEMENT_ACCEPT_TIMESTAMP);}
}
