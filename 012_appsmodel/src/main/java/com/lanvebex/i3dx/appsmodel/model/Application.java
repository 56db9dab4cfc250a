/*
 * Models an application definition as a business object of type AppDefinition. Its values live in
 * named string attributes held by the parent class and are read and written through typed getters
 * and setters. Quadrant, type and service are also mirrored in enum fields: the overridden
 * setAttribute sends raw writes of those three attributes through the string setters, which parse
 * the text, update the field and write back the normalized constant name. The copy constructor and
 * hydrate parse the same three attributes from loaded data and then reset update tracking. Several
 * getters derive values with fallbacks, such as default icon paths, a default executable, and
 * isolation or transition flags chosen from fixed lists of names.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.util.Util;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.slf4j.LoggerFactory;

public class Application extends BusinessObject {

    /**
     * Isolation level indicate the level of sandboxing of the application.
     * 0 - inline, application run inside canvas or page without further segregation,
     * 1 - framed, application run into dedicated canvas inside an iframe
     */
    public static final Integer ISOLATION_LEVEL_INLINE = Integer.valueOf(0);
    public static final Integer ISOLATION_LEVEL_FRAMED = Integer.valueOf(1);

    /**
     * Names matched exactly, case included, against getName() by getIsolationLevel; a listed
     * application is inline (0) and any other is framed (1).
     */
    static final String[] INLINE_APPS =  new String[]{ "X3DSEAR_AP", "X3PSEAR_AP"};
    /**
     * Names checked by isTenantDependant with an exact match on getName().
     */
    static final String[] TENANT_DEP_APPS =  new String[]{ "SWXXDWI_AP", "CAT3DSH_AP","X3DXPLO_AP","CATXGD_AP"};
    /**
     * Names for which useTransition returns true whatever the transition attribute holds.
     */
    static final String[] TRANSITION_APPS =  new String[]{ "CAT3DCP_AP", "CAT3ANN_AP","CAT3ANI_AP","ENO3DRE_AP","CATC3D_AP",
													"CATA3E_AP","CATA3I_AP", "ENOR3D_AP","X3DPLAW_AP"};


    /**
     * Business object type application
     */
    public static final String BO_TYPE = "AppDefinition";

    /*
     * Application attributes
     */
    public static final String ATTR_NAME = "App Name";
    public static final String ATTR_DISPLAY_NAME = "App Display Name";
    public static final String ATTR_QUADRANT = "App Quadrant";
    public static final String ATTR_SECTION = "App Section";
    public static final String ATTR_BRAND = "App Brand";
    public static final String ATTR_OS = "App Supported OS";
    public static final String ATTR_WORKBENCH = "App Workbench";
    public static final String ATTR_ICON = "App Icon";
    public static final String ATTR_TYPE = "App Type";
    public static final String ATTR_STATE = "App State";
    public static final String ATTR_URL = "App URL";
    public static final String ATTR_EXE="App Exe";
    public static final String ATTR_SERVICE = "App Service";
    public static final String ATTR_CONFIG = "App Config";
    public static final String ATTR_DEPLOYMENT = "App Deployment";
    public static final String ATTR_LAUNCHER = "App Launcher";
    public static final String ATTR_INSTALLATION = "App Installation";
    public static final String ATTR_STANDALONE = "App Source";
    public static final String ATTR_TAGS= "App Tags";
    public static final String ATTR_COMPATIBILITY= "App Compatibility";
    public static final String ATTR_ADDIN="App Addin";
    public static final String ATTR_TRANSITION = "App Transition";
    public static final String ATTR_OPEN_COMMAND = "App OpenCommand";
    public static final String ATTR_SWYM_INTEGRATION = "App Swym Integration";
    public static final String ATTR_ERROR = "App Error";
    public static final String ATTR_EXCLUDED_CLUSTER_TYPE = "App Excluded Cluster Type";
    public static final String ATTR_APP_BUSINESS_METHOD = "App Business Method";
    public static final String ATTR_APP_FAMILY = "App Family";
    public static final String ATTR_SUB_TYPE = "App SubType";
    public static final String ATTR_DEFAULT_PAGE = "App Use Default Page";
    public static final String ATTR_PREVIEW_METHOD = "App Preview Method";
    public static final String ATTR_PREVIEW_PERSISTENT = "App Preview Persistent";

    /*
     * Application quadrant enumeration
     */
    public enum Quadrant {
        /**
         * setQuadrant(String) matches these constant names ignoring case and surrounding spaces,
         * so " west " selects West.
         */
        North, East, South, West, Play, None, Search,MultiWidget
    }

    /*
     * Application type
     */
    public enum Type {
        /**
         * The constructor argument is a display key returned by getDisplayName; the constant name
         * itself is what setAppType(Type) stores in the attribute.
         */
        Web("compass.app.web"),
        Native("compass.app.native"),
        Widget("compass.app.widget"),
        Aggregate("compass.app.aggregate"),
        Service("compass.app.service"),
        Unknown("compass.app.unknown"),
        a2x("compass.app.a2x");

        private String name;
        private Type(String name){
            this.name=name;
        } 

        public String getDisplayName(){
            return this.name;
        }

        /**
         * Returns the constant name, such as "Web", not the display key "compass.app.web".
         */
        public String getType(){
            return this.toString();
        }
    }

    /**
     * Matched by setService(String) on the constant name ignoring case; strings that match no
     * constant are still stored, as raw text.
     */
    public enum Service {
        IFWE, CollaborativePlatform, Swym, RemoteApps, OnePart, Search, GEOService, Globe, MyApps,
        GEO, Notification, IssueIntelligence, ChangeIntelligence, ProjectIntelligence, SelfServiceAnalytics,ScientificContent,XEngineeringApps, Unknown
    }

    /*
     * Quadrant of the application in the launchpad and catalog
     */
    private Quadrant quadrant = Quadrant.North;

    /**
     * Type of the application
     */
    private Type appType = Type.Unknown;

    /**
     * Service of the application
     */
    private Service service = Service.Unknown;
    /**
     * String form of the service: the enum constant name when recognized, otherwise the raw value
     * given to setService(String); it stays null until a non-empty service is set, and getSService
     * reports that as an empty string.
     */
    private String _service;

    /**
     * Name of the application
     * @return
     */
    public final String getAppName() {
        return getAttribute(ATTR_NAME);
    }

    public final void setAppName(String appName) {
        setAttribute(ATTR_NAME, appName);
    }

    /**
     * Display of the application, used to translate application name in UI
     * @return
     */
    public final String getDisplayName() {
        return getAttribute(ATTR_DISPLAY_NAME);
    }

    public final void setDisplayName(String displayName) {
        setAttribute(ATTR_DISPLAY_NAME, displayName);
    }

    /**
     * Reference quadrant location in the launchpad and catalog
     * @return
     */
    public final Quadrant getQuadrant() {
        return quadrant;
    }

    /**
     * Null is ignored. The write goes through super.setAttribute rather than this class's
     * override, because the override calls setQuadrant(String) for this attribute and would
     * recurse back here without end.
     */
    public final void setQuadrant(Quadrant quadrant) {
        if (quadrant != null) {
            this.quadrant = quadrant;
            super.setAttribute(ATTR_QUADRANT, this.quadrant.toString());
        }
    }

    /**
     * Null or empty input is ignored. A value matching no constant logs a warning and leaves the
     * quadrant field as it was; when called from setAttribute, the raw text has already been
     * stored in the attribute.
     */
    public final void setQuadrant(String sQuadrant) {
        if (sQuadrant != null && !sQuadrant.isEmpty()) {
            for (Quadrant quad : Quadrant.values()) {
                if (sQuadrant.trim().equalsIgnoreCase(quad.toString())) {
                    setQuadrant(quad);
                    return;
                }
            }
            LoggerFactory.getLogger(Application.class).warn("Tried to set application quadrant of " + this + " to '"
                    + sQuadrant + "' which is not a valid value");
        }
    }

    /**
     * Application location in the section of the catalog
     * @return
     */
    public final String getSection() {
        return getAttribute(ATTR_SECTION);
    }

    public final void setSection(String section) {
        setAttribute(ATTR_SECTION, section);
    }

    /**
     * Brand category of the application
     * @return
     */
    public final String getBrand() {
        return getAttribute(ATTR_BRAND);
    }

    public final void setBrand(String brand) {
        setAttribute(ATTR_BRAND, brand);
    }

    /**
     * Operating system supported by the application
     * @return
     */
    public final String getOS() {
        return getAttribute(ATTR_OS);
    }

    public final void setOS(String os) {
        setAttribute(ATTR_OS, os);
    }

    /**
     * Workbench of the application
     * @return
     */
    public final String getWorkbench() {
        return getAttribute(ATTR_WORKBENCH);
    }

    public final void setWorkbench(String workbench) {
        setAttribute(ATTR_WORKBENCH, workbench);
    }

    /**
     * Icon of the application
     * @return
     */
    public final String getIcon(String cdnUrl) {

        String iconUrl = getAttribute(ATTR_ICON);
        // An empty icon attribute falls back to a file under cdnUrl, which is concatenated as is
        // and so must end with its separator: custom apps get the generic default icon, others one
        // named after the object, e.g. cdnUrl "cdn/" and name "ABC_AP" give
        // "cdn/ABC_AP_AppIcon.svg".
        if(iconUrl.equals("")){
            iconUrl = (isCustom()) ?  cdnUrl + "3DExpPlatform_Default.svg" : cdnUrl + getName() + "_AppIcon.svg";
        }
        
        return iconUrl;
    }

    /**
     * Returns the raw attribute with no fallback, unlike the overloads taking a CDN URL.
     */
    public final String getIcon() {

        return getAttribute(ATTR_ICON);
    }    
    /**
     * Icon of the application considering the brand (generic or custom)
     * @return
     */
    public final String getIcon(String cdnUrl, String swymAPI) {
        String iconUrl = getAttribute(ATTR_ICON);
        // Same fallback as getIcon(String) when the attribute is empty.
        if(iconUrl.isEmpty()){
            iconUrl = (isCustom()) ?  cdnUrl + "3DExpPlatform_Default.svg" : cdnUrl + getName() + "_AppIcon.svg";
        }else if(isCustom() && iconUrl.startsWith("data:")){
            String modified="";
            try {
                // The version parameter is the hex MD5 of the modification value's string form, or
                // of an empty string when it is null, so the URL changes whenever the object is
                // modified; if MD5 is unavailable, a warning is logged and the version stays
                // empty.
                modified = Util.hexMD5(getModified()!=null?getModified().toString():"");
            } catch (NoSuchAlgorithmException e) {
                LoggerFactory.getLogger(Application.class).warn(e.getMessage());
            }
            iconUrl = swymAPI + "/api/v1/public/custom/application/icon/" + getName() + "?v=" + modified ;
        }
        return iconUrl;
    }

    /**
     * Application isolation level
     * @return
     */
    public final Integer getIsolationLevel() {
        // Uses the object name from getName(), not the App Name attribute; e.g. "X3PSEAR_AP"
        // yields 0 and any unlisted name yields 1.
        return Arrays.asList(INLINE_APPS).contains(this.getName()) ? ISOLATION_LEVEL_INLINE : ISOLATION_LEVEL_FRAMED;
    }

    /**
     * Display Transition for app
     * @return
     */
    public final Boolean useTransition() {

        // True when the transition attribute equals "true" in any case, or when the name is one of
        // TRANSITION_APPS, so listed apps cannot be turned off through the attribute.
        return  getAttribute(ATTR_TRANSITION).equalsIgnoreCase("TRUE") || Arrays.asList(TRANSITION_APPS).contains(this.getName()) ;
    }
    
    /**
     * Tenant specific app
     * @return
     */
    public final Boolean isTenantDependant() {

        return  Arrays.asList(TENANT_DEP_APPS).contains(this.getName());
    }


    public final void setIcon(String icon) {
        setAttribute(ATTR_ICON, icon);
    }

    /**
     * Application type
     * @return
     */
    public final Type getAppType() {
        return appType;
    }

    public final void setAppType(Type appType) {
        if (appType != null) {
            this.appType = appType;
            // Stores the constant name, e.g. "Web", through super.setAttribute for the same reason
            // as setQuadrant: calling the override would re-enter the string setter.
            super.setAttribute(ATTR_TYPE, this.appType.name());
        }
    }

    public final void setAppType(String sAppType) {
        if (sAppType != null && !sAppType.isEmpty()) {
            // Only these five words are recognized, ignoring case, with "webapp" as an alias for
            // Web; any other text, including the names Unknown and a2x, logs a warning and leaves
            // the type field unchanged.
            if (sAppType.equalsIgnoreCase("web") || sAppType.equalsIgnoreCase("webapp")) {
                setAppType(Type.Web);
            } else if (sAppType.equalsIgnoreCase("native")) {
                setAppType(Type.Native);
            } else if (sAppType.equalsIgnoreCase("widget")) {
                setAppType(Type.Widget);
            } else if (sAppType.equalsIgnoreCase("aggregate")) {
                setAppType(Type.Aggregate);
            } else if (sAppType.equalsIgnoreCase("service")) {
                setAppType(Type.Service);
            } else {
                LoggerFactory.getLogger(Application.class).warn("Tried to set application type of " + this + " to '"
                        + sAppType + "' which is not a valid value");
            }
        }
    }

    /*
     * Application state
     */
    public final String getState() {
        return getAttribute(ATTR_STATE);
    }

    public final void setState(String state) {
        setAttribute(ATTR_STATE, state);
    }

    /*
     * Application access URL
     * @return
     */
    public final String getUrl() {
        return getAttribute(ATTR_URL);
    }

    public final void setUrl(String url) {
        setAttribute(ATTR_URL, url);
    }

    
    /**
     * exe
     * @return
     */
    public final String getExe(){
        // Falls back to "3DEXPERIENCE.exe" when the attribute is null or empty.
        return (null!=getAttribute(ATTR_EXE) && !getAttribute(ATTR_EXE).isEmpty())? getAttribute(ATTR_EXE): "3DEXPERIENCE.exe";
    }

    public final void setExe(String exe){
        setAttribute(ATTR_EXE,exe);
    }
     

    /**
     * Application service
     * @return
     */
    public final Service getService() {
        return service;
    }

    /**
     * Unlike getService, this also reports services outside the enumeration, as the raw text they
     * were set with.
     */
    public final String getSService() {
        return (_service==null) ? "" : _service ;
    }

    public final void setService(Service service) {
        if (service != null) {
            this.service = service;
            // Keeps the string form in step with the enum so that getSService and the stored
            // attribute agree.
            this._service=this.service.toString();
            super.setAttribute(ATTR_SERVICE, _service);
        }
    }

    public final void setService(String sService) {
        if(sService != null && !sService.isEmpty()) {
            // Exact, case-sensitive alias: only "3DNotification" is rewritten, before matching, so
            // that it selects the Notification constant.
            if (sService.equals("3DNotification")) {
				sService = "Notification";
			}
            for (Service service : Service.values()) {
                if (sService.trim().equalsIgnoreCase(service.toString())) {
                    setService(service);
                    return;
                }
            } 
			// Services not in the enumeration are kept as plain strings
            this._service=sService;
            super.setAttribute(ATTR_SERVICE, sService);
        }
    }
    
    
    /**
     * Get da configurator workspace associated with the application
     * @return
     */
    public final String getConfig() {
        return getAttribute(ATTR_CONFIG);
    }

    public final void setConfig(String config) {
        setAttribute(ATTR_CONFIG, config);
    }

    /**
     * Get the deployment of the application
     * @return
     */
    public final String getDeployment() {
        return getAttribute(ATTR_DEPLOYMENT);
    }

    public final void setDeployment(String deployment) {
        setAttribute(ATTR_DEPLOYMENT, deployment);
    }

    /**
     * Get the launcher of the application, CATSTART when not set
     * @return
     */
    public final String getLauncher() {
        String launcher = getAttribute(ATTR_LAUNCHER);
        return  launcher.isEmpty() ? "CATSTART" : launcher ;
    }

    public final void setLauncher(String launcher) {
        setAttribute(ATTR_LAUNCHER, launcher);
    }

    /**
     * Get the installation identifier
     *
     * @return
     */
    public final String getInstallation() {
        return getAttribute(ATTR_INSTALLATION);
    }

    public final void setInstallation(String installation) {
        setAttribute(ATTR_INSTALLATION, installation);
    }

    /**
     * Get the application source
     *
     * @return
     */
    public final String getStandalone() {
        return getAttribute(ATTR_STANDALONE);
    }

    public final void setStandalone(String src) {
        setAttribute(ATTR_STANDALONE, src);
    }

    /**
     * Get the Tags attribute
     *
     * @return
     */
    public final String getTags() {
        return getAttribute(ATTR_TAGS);
    }

    public final void setTags(String tags) {
        setAttribute(ATTR_TAGS, tags);
    }
    
    /**
     * Get the compatibility attribute
     *
     * @return
     */
    public final String getCompatibility() {
        return getAttribute(ATTR_COMPATIBILITY);
    }

    public final void setCompatibility(String compatibility) {
        setAttribute(ATTR_COMPATIBILITY, compatibility);
    }

    public final String getAddin() {
		return getAttribute(ATTR_ADDIN);
	}
    
    public final void setAddin(String addin) {
    	setAttribute(ATTR_ADDIN, addin);
	}
    
    public final String getOpenCommand() {
		return getAttribute(ATTR_OPEN_COMMAND);
	}
    
    public final void setOpenCommand(String openCommand) {
		setAttribute(ATTR_OPEN_COMMAND, openCommand);
	}
   
    public final String getSwymIntegration() {
		return getAttribute(ATTR_SWYM_INTEGRATION);
    }
    
    public final void setExcludedClusterType(String excludedClusterType) {
		setAttribute(ATTR_EXCLUDED_CLUSTER_TYPE, excludedClusterType);
    }
    
    public final String getExcludedClusterType() {
		return getAttribute(ATTR_EXCLUDED_CLUSTER_TYPE);
    }
    
    public final void setSwymIntegration(String swymIntegration) {
		setAttribute(ATTR_SWYM_INTEGRATION, swymIntegration);
    }
    
    public final void setTransition(String transition) {
		setAttribute(ATTR_TRANSITION, transition);
    }
    
    public final String getError() {
		return getAttribute(ATTR_ERROR);
    }

    public final void setError(String error) {
		setAttribute(ATTR_ERROR, error);
    }

    /**
    * @return true if app is custom
    */  
    public final boolean isCustom(){
        // Compares the brand ignoring case, so "Custom" counts; the getIcon overloads use this to
        // pick the generic icon.
        return getBrand().equalsIgnoreCase("CUSTOM");
    }

    /**
    * @return true if app is an a2x
    */ 

    public final boolean isA2x(){
        // True when the sub type attribute is "a2x" in any case; this does not consult the a2x
        // constant of the type enum.
        return getSubType().equalsIgnoreCase("A2X");
    }
    
    public final void setBusinessMethod(String businessMethod) {
		setAttribute(ATTR_APP_BUSINESS_METHOD, businessMethod);
    }
    
    public final String getBusinessMethod() {
		return getAttribute(ATTR_APP_BUSINESS_METHOD);
    }

    public final void setFamily(String family) {
		setAttribute(ATTR_APP_FAMILY, family);
    }

    public final String getFamily() {
		return getAttribute(ATTR_APP_FAMILY);
	}

    /**
     * Stores the raw value first. For quadrant, type and service, the string setter then parses
     * it, updates the enum field and overwrites the attribute with the normalized name; e.g.
     * setAttribute(ATTR_QUADRANT, " east ") leaves the attribute as "East". An unparseable
     * quadrant or type stays stored raw while its field keeps the old value.
     */
    @Override
    public final void setAttribute(String attribute, String value) {
        super.setAttribute(attribute, value); // Make sure underlying attribute is updated
        switch (attribute) {
        case ATTR_QUADRANT:
            setQuadrant(value);
            break;
        case ATTR_TYPE:
            setAppType(value);
            break;
        case ATTR_SERVICE:
            setService(value);
            break;
        default:
            break;
        }
    }

    /**
     * The parent is given the AppDefinition type, the name and "-". With defaults, the field
     * initializers (North, Unknown, Unknown) have already run, so the three typed setters write
     * those values into the attributes; without defaults, the three attributes are only declared
     * like the rest.
     */
    public Application(String name, boolean defaults) {
        super(BO_TYPE, name, "-");
        
        // Initialize (un-hydrate, i.e unknown attributes)
        setAttribute(ATTR_NAME);
        setAttribute(ATTR_DISPLAY_NAME);
        if (defaults) {
            setQuadrant(quadrant);
            setAppType(appType);
            setService(service);
        } else {
            setAttribute(ATTR_QUADRANT);
            setAttribute(ATTR_TYPE);
            setAttribute(ATTR_SERVICE);
        }
        setAttribute(ATTR_SECTION);
        setAttribute(ATTR_BRAND);
        setAttribute(ATTR_OS);
        setAttribute(ATTR_WORKBENCH);
        setAttribute(ATTR_ICON);
        setAttribute(ATTR_STATE);
        setAttribute(ATTR_URL);
        setAttribute(ATTR_EXE);
        setAttribute(ATTR_SERVICE);
        setAttribute(ATTR_CONFIG);
        setAttribute(ATTR_DEPLOYMENT);
        setAttribute(ATTR_INSTALLATION);
        setAttribute(ATTR_LAUNCHER);
        setAttribute(ATTR_STANDALONE);
        setAttribute(ATTR_TAGS);
        setAttribute(ATTR_COMPATIBILITY);
        setAttribute(ATTR_TRANSITION);
        setAttribute(ATTR_OPEN_COMMAND);
        setAttribute(ATTR_ADDIN);
        setAttribute(ATTR_ERROR);
        setAttribute(ATTR_SWYM_INTEGRATION);
        setAttribute(ATTR_EXCLUDED_CLUSTER_TYPE);
        setAttribute(ATTR_APP_BUSINESS_METHOD);
        setAttribute(ATTR_APP_FAMILY);
        setAttribute(ATTR_SUB_TYPE);
        setAttribute(ATTR_DEFAULT_PAGE);
        setAttribute(ATTR_PREVIEW_METHOD);
        setAttribute(ATTR_PREVIEW_PERSISTENT);
    }

    /**
     * Same as Application(name, true), so quadrant, type and service start as North, Unknown and
     * Unknown.
     */
    public Application(String name) {
           this(name,true);
    }

    /**
     * Copies the given object, then parses type, service and quadrant from the copied attributes
     * into the enum fields; a missing or empty value keeps the field's default.
     * resetUpdatedAttributes comes last so that it follows the normalizing writes made by those
     * setters.
     */
    public Application(IBusinessObject application) {
        super(application);
        setAppType(getAttribute(ATTR_TYPE));
        setService(getAttribute(ATTR_SERVICE));
        setQuadrant(getAttribute(ATTR_QUADRANT));
        resetUpdatedAttributes();
    }

    @Override
    public void hydrate(IBusinessObject application){
        super.hydrate(application);
        setAppType(getAttribute(ATTR_TYPE));
        setService(getAttribute(ATTR_SERVICE));
        setQuadrant(getAttribute(ATTR_QUADRANT));
        resetUpdatedAttributes();
    }
        
    public final String getSubType() {
        return getAttribute(ATTR_SUB_TYPE);
    }

    public final void setSubType(String subType) {
        setAttribute(ATTR_SUB_TYPE, subType);
    }
    
    public final String getDefaultPage() {
        return getAttribute(ATTR_DEFAULT_PAGE);
    }

    public final void setDefaultPage(String value) {
        setAttribute(ATTR_DEFAULT_PAGE, value);
    }

    public final void setPreviewMethod(String previewMethod) {
		setAttribute(ATTR_PREVIEW_METHOD, previewMethod);
    }

    public final String getPreviewMethod() {
		return getAttribute(ATTR_PREVIEW_METHOD);
     }


     public final void setPersistent(String value) {
		setAttribute(ATTR_PREVIEW_PERSISTENT, value);
     }

    public final boolean isPersistent() {
        // True only for "true" in any case.
        return getAttribute(ATTR_PREVIEW_PERSISTENT).equalsIgnoreCase("TRUE");
    }
}
