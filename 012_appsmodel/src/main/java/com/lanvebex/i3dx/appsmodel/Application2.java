/*
 * Represents an application definition stored as an AppDefinition business object in vault
 * "eService Production", and maps between that object and Java fields. The instance methods
 * create, update and delete change the object through positional MQL commands built with
 * MatrixMQLPattern, while the private load fills the fields through a Query limited to one object.
 * The static fetch methods run one temp query, parse its text output line by line into instances,
 * and can keep only a given set of names. Identity for equals, hashCode and the returned Sets is
 * the name field alone, while compareTo orders by display name. Errors that MQL reports through
 * getError are logged to the "mqlerror" logger and turned into false or an empty set.
 */
package com.lanvebex.i3dx.appsmodel;

import com.lanvebex.i3dx.appsmodel.util.MatrixMQLPattern;
import com.lanvebex.i3dx.appsmodel.util.MatrixUtil;
import com.lanvebex.i3dx.appsmodel.util.Profiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.SelectList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <symbol name="object">
 *   <object type="AppDefinition" relationship="" attribute=""/>
 *   <relationship relationship="" attribute=""/>
 *   <attribute attribute=""/>
 *   <policy>MyApps_Policy</policy>
 *   <description></description>
 * </symbol>
 */
public class Application2 implements Comparable {

    /**
     * Only Web, Native and Widget can come out of setType(String); Unknown is both the fallback
     * and the constructor default.
     */
    public enum Type {Web,Native,Widget,Unknown}
    /**
     * serviceIs checks these against exact stored strings, and IFWE is compared with "Ifwe".
     */
    public enum Service {IFWE,CollaborativePlatform,Swym};
    /**
     * The constant name is written as-is to "App Quadrant" by create and update, and fetchAll and
     * fetchMultiple leave out objects whose quadrant is None.
     */
    public enum Quadrant {North,East,South,West,Play,None};

    /**
     * Business object name, used as the lookup key by load, exists, update and delete, and the
     * only field used by equals and hashCode.
     */
    private String name;
    /**
     * Value of the "App Name" attribute, kept separate from the object name held in name.
     */
    private String appName;
    private String displayName;
    private Quadrant quadrant;
    private String section;
    private String brand;
    private String supportedOS;
    private String workbench;
    private String icon;
    private Type type;
    private String state;
    private String url;
    private String exe;
    private String installationType;
    private String service;
    private String config;
    /**
     * The constructor leaves this null, unlike the other strings, so create and update skip it
     * until it is set.
     */
    private String description;

    // state management
    private boolean loaded = false;

    /**
     * Every text field starts at "" except icon ("iconDefault.png") and section ("MyApps"), so a
     * fresh instance passed to create writes those two values plus Quadrant None and Type Unknown.
     */
    public Application2(String name){
        this.name = name;
        this.icon = "iconDefault.png";
        this.section = "MyApps";
        this.appName = "";
        this.displayName = "";
        this.quadrant = Quadrant.None;
        this.brand = "";
        this.supportedOS = "";
        this.workbench = "";
        this.type = Type.Unknown;
        this.state = "";
        this.url = "";
        this.exe = "";
        this.installationType = "";
        this.service = "";
        this.config = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Quadrant getQuadrant() {
        return quadrant;
    }

    public void setQuadrant(Quadrant quadrant) {
        this.quadrant = quadrant;
    }

    /**
     * set quadrant using a string value, with tolerance
     * "east" would result in Quadrant.East, i.e. character case is ignored
     * leading and trailing whitespaces are ignored
     * any other string value, including "", will be set to Quadrant.None
     * @param quadrant
     */
    public void setQuadrant(String quadrant) {
        // The field is reset first so that a string matching no constant leaves None; a null
        // argument throws NullPointerException at trim. Example: "  west " trims to "west" and
        // matches West, while "Northeast" matches nothing and gives None.
        this.quadrant = Quadrant.None;
        // No break is needed because the enum names differ, so at most one constant can match.
        for(Quadrant q : Quadrant.values()) {
            if(quadrant.trim().equalsIgnoreCase(q.toString())) {
                this.quadrant = q;
            }
        }
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getSupportedOS() {
        return supportedOS;
    }

    public void setSupportedOS(String supportedOS) {
        this.supportedOS = supportedOS;
    }

    public String getWorkbench() {
        return workbench;
    }

    public void setWorkbench(String workbench) {
        this.workbench = workbench;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Sets type using a string, with basic checking
     * "web" or "webapp" (case ignored) --> Web
     * "native" (case ignored) --> Native
     * "widget" (case ignored) --> Widget
     * otherwise, Unknown for every other value, including ""
     * @param type
     */
    public void setType(String type) {

        // sets the type only if it is among known Types; Unknown otherwise
        this.type = Type.Unknown;
        // Unlike setQuadrant, nothing is trimmed: " web" gives Unknown, "WebApp" gives Web, and a
        // null argument throws NullPointerException.
        if(type.equalsIgnoreCase("web") || type.equalsIgnoreCase("webapp")) {
            this.type = Type.Web;
        } else if(type.equalsIgnoreCase("native")) {
            this.type = Type.Native;
        } else if(type.equalsIgnoreCase("widget")) {
            this.type = Type.Widget;
        }
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExe() {
        return exe;
    }

    public void setExe(String exe) {
        this.exe = exe;
    }

    public String getInstallationType() {
        return installationType;
    }

    public void setInstallationType(String installationType) {
        this.installationType = installationType;
    }

    public String getService() {
        return service;
    }

    public boolean serviceIs(Service service) {
        boolean is = false;
        // The comparison is exact and case-sensitive, so a stored value of "IFWE" gives false for
        // Service.IFWE; a null argument throws NullPointerException at the switch.
        switch (service) {
            case IFWE:
                is = this.service.equals("Ifwe");
                break;
            case CollaborativePlatform:
                is = this.service.equals("CollaborativePlatform");
                break;
            case Swym:
                is = this.service.equals("Swym");
                break;
        }
        return is;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getConfig() {
        return config;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * loaded is set to true by create, by a successful load and by fetchOLD; apps built by
     * parseMQL keep false.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // Depends only on name, as equals does, so renaming an instance that is already in a
        // HashSet or used as a HashMap key makes it unfindable there.
        hash = 89 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class check, so an instance of a subclass is never equal to an Application2 with
        // the same name.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Application2 other = (Application2) obj;
        if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
            return false;
        }
        return true;
    }

    /**
     * Checks this instance's name through the static variant.
     */
    public boolean exists(Context context) throws MatrixException {
        return exists(context, name);
    }

    /**
     * Runs a temp query for AppDefinition with this name and revision "-", and answers whether the
     * text result contains the name; a null or empty name returns false without any query.
     */
    public static boolean exists(Context context, String name) throws MatrixException {

        if (name == null || name.isEmpty()) {
            return false;
        }

        MQLCommand mql = new MQLCommand();
        MatrixMQLPattern mmp = new MatrixMQLPattern()
                .tempQueryBus();
        List<String> arguments = new ArrayList<String>();
        // Positional arguments in the order type, name, revision, filling the pattern built by
        // tempQueryBus.
        arguments.add("AppDefinition");
        arguments.add(name);
        arguments.add("-");
        mql.executeCommand(context, mmp.pattern(), arguments);
        String result = mql.getResult();
        String error = mql.getError();
        Logger mqlerror = LoggerFactory.getLogger("mqlerror");
        // An MQL error is logged and reported as false, so a failed query looks the same as a
        // missing object.
        if (error != null && !error.isEmpty()) {
            mqlerror.error(error.trim());
        } else if (result != null) {
            // Substring test on the raw output; an empty result gives false.
            return result.contains(name);
        }
        return false;
    }

    /**
     * Reads the first matching object, at any revision, into this instance and records the outcome
     * in loaded; fetchOne is its caller in this class.
     */
    private boolean load(Context context) throws MatrixException {
        boolean loadedLocal = false;
        Query query = new Query();
        SelectList select = new SelectList();
        // The description is selected here so that it can be read below through
        // getSelectData("description").
        select.addDescription();
        select.addAttribute("App Name");
        select.addAttribute("App Display Name");
        select.addAttribute("App Quadrant");
        select.addAttribute("App Section");
        select.addAttribute("App Brand");
        select.addAttribute("App Supported OS");
        select.addAttribute("App Workbench");
        select.addAttribute("App Icon");
        select.addAttribute("App Type");
        select.addAttribute("App State");
        select.addAttribute("App URL");
        select.addAttribute("App Exe");
        select.addAttribute("App Installation Type");
        select.addAttribute("App Service");
        select.addAttribute("App Config");

        QueryIterator it = null;
        try {
            query.open(context);
            query.setBusinessObjectType("AppDefinition");
            query.setBusinessObjectName(this.name);
            // Revision "*" is used here, while create, update, delete and exists use "-".
            query.setBusinessObjectRevision("*");
            query.setVaultPattern("eService Production");
            // At most one object is read, so when several revisions match, only the first one
            // returned fills the fields.
            query.setObjectLimit((short) 1);
            it = query.getIterator(context, select, (short) 1);
            if (it.hasNext()) {
                // App found, fill this object with its attributes
                BusinessObjectWithSelect boWithSelect = it.next();
                setBrand(MatrixUtil.getAttribute(boWithSelect, "App Brand"));
                setConfig(MatrixUtil.getAttribute(boWithSelect, "App Config"));
                setDisplayName(MatrixUtil.getAttribute(boWithSelect, "App Display Name"));
                setExe(MatrixUtil.getAttribute(boWithSelect, "App Exe"));
                setIcon(MatrixUtil.getAttribute(boWithSelect, "App Icon"));
                setInstallationType(MatrixUtil.getAttribute(boWithSelect, "App Installation Type"));
                setAppName(MatrixUtil.getAttribute(boWithSelect, "App Name"));
                setQuadrant(MatrixUtil.getAttribute(boWithSelect, "App Quadrant"));
                setSection(MatrixUtil.getAttribute(boWithSelect, "App Section"));
                setService(MatrixUtil.getAttribute(boWithSelect, "App Service"));
                setState(MatrixUtil.getAttribute(boWithSelect, "App State"));
                setSupportedOS(MatrixUtil.getAttribute(boWithSelect, "App Supported OS"));
                setType(MatrixUtil.getAttribute(boWithSelect, "App Type"));
                setUrl(MatrixUtil.getAttribute(boWithSelect, "App URL"));
                setWorkbench(MatrixUtil.getAttribute(boWithSelect, "App Workbench"));

                setDescription(boWithSelect.getSelectData("description"));

                loadedLocal = true;
            } else {
                loadedLocal = false;
            }
        } finally {
            // The iterator and the query are closed even when the query throws; in that case
            // loaded keeps its old value because the assignment below is skipped.
            if (it != null) {
                it.close();
            }
            query.close(context);
        }
        // loaded is overwritten in both cases, so a reload that finds nothing sets it to false but
        // does not clear fields read earlier.
        loaded = loadedLocal;
        return loaded;
    }

    /**
     * Adds a new AppDefinition object with policy "MyApps_Policy" from the current fields. It
     * returns true and sets loaded when MQL reports no error; otherwise it logs the error and
     * returns false.
     */
    public boolean create(Context context) throws MatrixException, Exception {

        // check params
        if (type == null){
            // type is non-null after the constructor, so this check fires only after
            // setType((Type) null).
            throw new Exception("Application type is required");
        }
        if (brand == null || brand.isEmpty()) {
            // brand and displayName start as "", so a fresh instance is rejected until both are
            // set.
            throw new Exception("Application brand is required");
        }
        if (displayName == null || displayName.isEmpty()) {
            throw new Exception("Application displayName is required");
        }

        // build MQL expression
        MatrixMQLPattern pattern = new MatrixMQLPattern();

        // add new business object expression
        // add bus <Type> <Name> <Rev> policy <PolicyName> vault <VaultName> 'AttrName1' 'AttrValue1' ...
        pattern
                .addBus()
                .policy()
                .vault();

        // add arguments
        List<String> arguments = new ArrayList<String>();
        // rev is let to '-' as revision level is not managed for the time being
        arguments.add("AppDefinition"); // type = fixed
        // The arguments are positional: type, name, revision, policy and vault match the addBus,
        // policy and vault calls above, in that order, before any attribute couples.
        arguments.add(name); // name = application name
        arguments.add("-"); // rev = fixed
        arguments.add("MyApps_Policy"); // policy = fixed
        arguments.add("eService Production"); // vault = fixed

        // Each optional attribute adds one addCouple and exactly two arguments, name then value,
        // and this pairing keeps every later argument aligned with the pattern. Null or empty
        // values are left out of the command.
        if (appName != null && !appName.isEmpty()){
            pattern.addCouple();
            arguments.add("App Name");
            arguments.add(appName);
        }

        if (displayName != null && !displayName.isEmpty()){
            pattern.addCouple();
            arguments.add("App Display Name");
            arguments.add(displayName);
        }

        // quadrant is non-null unless it was set to null explicitly, so "App Quadrant" is always
        // written, as "None" for a fresh instance.
        if (quadrant != null){
            pattern.addCouple();
            arguments.add("App Quadrant");
            arguments.add(quadrant.toString());
        }

        if (section != null && !section.isEmpty()){
            pattern.addCouple();
            arguments.add("App Section");
            arguments.add(section);
        }

        if (brand != null && !brand.isEmpty()){
            pattern.addCouple();
            arguments.add("App Brand");
            arguments.add(brand);
        }

        if (supportedOS != null && !supportedOS.isEmpty()){
            pattern.addCouple();
            arguments.add("App Supported OS");
            arguments.add(supportedOS);
        }

        if (workbench != null && !workbench.isEmpty()){
            pattern.addCouple();
            arguments.add("App Workbench");
            arguments.add(workbench);
        }

        if (icon != null && !icon.isEmpty()){
            pattern.addCouple();
            arguments.add("App Icon");
            arguments.add(icon);
        }

        // This is always true because of the check at the top; the type is written by its enum
        // name, for example "Web" or "Unknown".
        if (type != null){
            pattern.addCouple();
            arguments.add("App Type");
            arguments.add(type.toString());
        }

        if (state != null && !state.isEmpty()){
            pattern.addCouple();
            arguments.add("App State");
            arguments.add(state);
        }

        if (url != null && !url.isEmpty()){
            pattern.addCouple();
            arguments.add("App URL");
            arguments.add(url);
        }

        if (exe != null && !exe.isEmpty()){
            pattern.addCouple();
            arguments.add("App Exe");
            arguments.add(exe);
        }

        if (installationType != null && !installationType.isEmpty()){
            pattern.addCouple();
            arguments.add("App Installation Type");
            arguments.add(installationType);
        }

        if (service != null && !service.isEmpty()){
            pattern.addCouple();
            arguments.add("App Service");
            arguments.add(service);
        }

        if (config != null && !config.isEmpty()){
            pattern.addCouple();
            arguments.add("App Config");
            arguments.add(config);
        }

        if (description != null && !description.isEmpty()){
            pattern.addCouple();
            // The lowercase key "description" is sent as a couple like the attributes; description
            // is null unless set, so it is usually skipped.
            arguments.add("description");
            arguments.add(description);
        }

        // create business object with mql
        MQLCommand mql = new MQLCommand();
        mql.executeCommand(context, pattern.pattern(), arguments);

        // retrieve result
        String error = mql.getError();
        Logger mqlerror = LoggerFactory.getLogger("mqlerror");
        // Only getError decides the outcome; the result text of the command is not read.
        if (error == null || error.isEmpty()){
            loaded = true;
            return true;
        } else {
            mqlerror.error(error.trim());
            return false;
        }
    }

    /**
     * Modifies the object named by name at revision "-" with every non-empty field; unlike create,
     * it validates nothing and leaves loaded unchanged.
     */
    public boolean update(Context context) throws MatrixException {

        // build MQL expression
        MatrixMQLPattern pattern = new MatrixMQLPattern();

        // modify bus <Type> <Name> <Rev> 'AttrName1' 'AttrValue1' ...
        pattern.modBus();

        // add arguments
        List<String> arguments = new ArrayList<String>();
        // rev is let to '-' as revision level is not managed for the time being
        arguments.add("AppDefinition"); // type = fixed
        arguments.add(name); // name = application name
        arguments.add("-"); // rev = fixed

        // Empty or null strings are not sent, so update cannot be used to set an attribute to an
        // empty value.
        if (appName != null && !appName.isEmpty()){
            pattern.addCouple();
            arguments.add("App Name");
            arguments.add(appName);
        }

        if (displayName != null && !displayName.isEmpty()){
            pattern.addCouple();
            arguments.add("App Display Name");
            arguments.add(displayName);
        }

        // Enum fields are always sent, so updating from an instance that was never loaded still
        // writes "App Quadrant" and "App Type", for example as None and Unknown, along with the
        // default icon and section.
        if (quadrant != null){
            pattern.addCouple();
            arguments.add("App Quadrant");
            arguments.add(quadrant.toString());
        }

        if (section != null && !section.isEmpty()){
            pattern.addCouple();
            arguments.add("App Section");
            arguments.add(section);
        }

        if (brand != null && !brand.isEmpty()){
            pattern.addCouple();
            arguments.add("App Brand");
            arguments.add(brand);
        }

        if (supportedOS != null && !supportedOS.isEmpty()){
            pattern.addCouple();
            arguments.add("App Supported OS");
            arguments.add(supportedOS);
        }

        if (workbench != null && !workbench.isEmpty()){
            pattern.addCouple();
            arguments.add("App Workbench");
            arguments.add(workbench);
        }

        if (icon != null && !icon.isEmpty()){
            pattern.addCouple();
            arguments.add("App Icon");
            arguments.add(icon);
        }

        if (type != null){
            pattern.addCouple();
            arguments.add("App Type");
            arguments.add(type.toString());
        }

        if (state != null && !state.isEmpty()){
            pattern.addCouple();
            arguments.add("App State");
            arguments.add(state);
        }

        if (url != null && !url.isEmpty()){
            pattern.addCouple();
            arguments.add("App URL");
            arguments.add(url);
        }

        if (exe != null && !exe.isEmpty()){
            pattern.addCouple();
            arguments.add("App Exe");
            arguments.add(exe);
        }

        if (installationType != null && !installationType.isEmpty()){
            pattern.addCouple();
            arguments.add("App Installation Type");
            arguments.add(installationType);
        }

        if (service != null && !service.isEmpty()){
            pattern.addCouple();
            arguments.add("App Service");
            arguments.add(service);
        }

        if (config != null && !config.isEmpty()){
            pattern.addCouple();
            arguments.add("App Config");
            arguments.add(config);
        }

        if (description != null && !description.isEmpty()){
            pattern.addCouple();
            arguments.add("description");
            arguments.add(description);
        }

        // update business object with mql
        MQLCommand mql = new MQLCommand();
        mql.executeCommand(context, pattern.pattern(), arguments);

        // retrieve result
        String error = mql.getError();
        Logger mqlerror = LoggerFactory.getLogger("mqlerror");
        if (error == null || error.isEmpty()){
            return true;
        } else {
            mqlerror.error(error.trim());
            return false;
        }
    }

    /**
     * Returns a new array with Web and Native on each call, so a caller may change it without
     * affecting later calls.
     */
    public static Type[] getSupportedCustomType(Context context) throws MatrixException {

        // TODO read the range values of 'App Type' ?
        Type[] supported = new Type[2];
        supported[0] = Type.Web;
        supported[1] = Type.Native;

        return supported;
    }

    /**
     * Deletes the AppDefinition with this name at revision "-"; the fields and the loaded flag
     * keep their values.
     */
    public boolean delete(Context context) throws MatrixException {

        // build MQL expression
        MatrixMQLPattern pattern = new MatrixMQLPattern();

        // delete bus <Type> <Name> <Rev>
        pattern.delBus();

        // add arguments
        List<String> arguments = new ArrayList<String>();
        arguments.add("AppDefinition"); // type = fixed
        arguments.add(name); // name = application name
        arguments.add("-"); // rev = fixed

        // delete business object with mql
        MQLCommand mql = new MQLCommand();
        mql.executeCommand(context, pattern.pattern(), arguments);

        String error = mql.getError();
        Logger mqlerror = LoggerFactory.getLogger("mqlerror");
        if (error == null || error.isEmpty()){
            return true;
        } else {
            mqlerror.error(error.trim());
            return false;
        }
    }


    /* STATIC SCOPE
    *******************************************************************************/

    // ------------------------------------------- LOADER --------------------------

    // TODO catch exception here or rethrow it?
    public static Application2 fetchOne(Context context, String name) throws MatrixException, Exception {

        // Null or empty names are rejected before any query is run.
        if (name == null || name.isEmpty()) {
            throw new Exception("Impossible to load Application with NULL or EMPTY name");
        }

        Application2 application = new Application2(name);
        // load both fills the new instance and reports whether an object was found; an instance
        // that was not found is discarded when the exception is thrown.
        boolean found = application.load(context);
        if(found == false) {
            throw new Exception("Application " + name + " does not exist");
        }
        return application;

    }

    public static Set<Application2> fetchLearnMoreAbout(Context context) throws MatrixException {
        // Keeps objects whose "App Section" matches LMA, by passing the where clause to fetch
        // without a name filter.
        String where = "(" + MatrixUtil.attribute("App Section") + " ~~ LMA)";
        return fetch(context, where, null);
    }

    public static Set<Application2> fetchAll(Context context) throws MatrixException {
        // Objects whose quadrant is None, such as those created from a fresh instance, are left
        // out.
        String where = "(" + MatrixUtil.attribute("App Quadrant") + " != None )";
        return fetch(context, where, null);
    }

    public static Set<Application2> fetchMultiple(Context context, Set<String> namesFilter) throws MatrixException {

        // This guard is needed because fetch treats a null or empty filter as no filter and would
        // return every app.
        if(namesFilter == null || namesFilter.isEmpty()) {
            return new HashSet<Application2>();
        }

        String where = "(" + MatrixUtil.attribute("App Quadrant") + " != None )";
        return fetch(context, where, namesFilter);
    }

    public static Set<Application2> fetchCustom(Context context) throws MatrixException {
        // Keeps only objects whose "App Brand" equals CUSTOM.
        String where = "( " + MatrixUtil.attribute("App Brand") + " == CUSTOM )";
        return fetch(context, where, null);
    }

    /**
     * Loads apps through the Query API instead of MQL text: any name, revision "-", an optional
     * where clause and limit, one object per iteration. Config, Exe, Installation Type, Supported
     * OS and the description are not selected, so those fields keep their constructor defaults.
     */
    private static Set<Application2> fetchOLD(Context context, String whereExpression, short objectLimit) throws MatrixException {

        Profiler profiler = new Profiler("fetch applications");

        Query query = new Query();

        SelectList select = new SelectList();
        select.addName();
        select.addAttribute("App Name");
        select.addAttribute("App Display Name");
        select.addAttribute("App Quadrant");
        select.addAttribute("App Section");
        select.addAttribute("App Brand");
        select.addAttribute("App Workbench");
        select.addAttribute("App Icon");
        select.addAttribute("App Type");
        select.addAttribute("App State");
        select.addAttribute("App URL");
        select.addAttribute("App Service");

        Set<Application2> apps = new HashSet<Application2>();

        QueryIterator it = null;

        profiler.checkpoint("arguments OK");

        try {

            query.open(context);
            query.setBusinessObjectType("AppDefinition");
            query.setBusinessObjectName("*");
            query.setBusinessObjectRevision("-");
            query.setVaultPattern("eService Production");

            // A null or empty where expression adds no restriction.
            if((whereExpression != null) && (!whereExpression.isEmpty())) {
                query.setWhereExpression(whereExpression);
            }

            // With zero or a negative value, no object limit is set on the query.
            if(objectLimit > 0) {
                query.setObjectLimit(objectLimit);
            }

            profiler.checkpoint("query ready");

            it = query.getIterator(context, select, (short) 1);

            profiler.checkpoint("getIterator OK");

            // The counter starts at 1, so the checkpoint subtracts 1: after three apps it holds 4
            // and the message reads "Processed 3 apps".
            int apploadcount = 1;
            while (it.hasNext()) {
                // Apps found, add them to returned object with its attributes and names

                BusinessObjectWithSelect o = it.next();

                Application2 application = new Application2(o.getSelectData("name"));
                application.setBrand(MatrixUtil.getAttribute(o, "App Brand"));
                application.setDisplayName(MatrixUtil.getAttribute(o, "App Display Name"));
                application.setIcon(MatrixUtil.getAttribute(o, "App Icon"));
                application.setAppName(MatrixUtil.getAttribute(o, "App Name"));
                application.setQuadrant(MatrixUtil.getAttribute(o, "App Quadrant"));
                application.setSection(MatrixUtil.getAttribute(o, "App Section"));
                application.setService(MatrixUtil.getAttribute(o, "App Service"));
                application.setState(MatrixUtil.getAttribute(o, "App State"));
                application.setType(MatrixUtil.getAttribute(o, "App Type"));
                application.setUrl(MatrixUtil.getAttribute(o, "App URL"));
                application.setWorkbench(MatrixUtil.getAttribute(o, "App Workbench"));

                // Marked as loaded because its fields came from the database.
                application.setLoaded(true);

                // The HashSet deduplicates by name, so a later object with the same name is not
                // added.
                apps.add(application);

                apploadcount++;
            }
            profiler.checkpoint("Processed " + (apploadcount-1) + " apps");

        } finally {
            // Cleanup also runs when the query throws, and the profiler records the close either
            // way.
            if (it != null) {
                it.close();
            }
            query.close(context);

            profiler.checkpoint("query closed");
        }

        profiler.checkpoint("done");
        profiler.log();

        return apps;
    }

    /**
     * Runs one temp query over all AppDefinition objects at revision "-", optionally restricted by
     * where, selecting all attributes, then parses the text output. A null namesFilter keeps every
     * app, and profiler checkpoints time the command and the parse separately.
     */
    public static Set<Application2> fetch(Context context, String where, Set<String> namesFilter) throws MatrixException {

        Profiler profiler = new Profiler("fetch2 applications");

        MQLCommand mql = new MQLCommand();

        // build MQL expression
        MatrixMQLPattern mmp = new MatrixMQLPattern();

        // temp query bus AppDefinition * -  where '(attribute[App Quadrant] != None )' select *;
        mmp.tempQueryBus();

        // add arguments
        List<String> arguments = new ArrayList<String>();
        arguments.add("AppDefinition");
        arguments.add("*");
        arguments.add("-");

        // The where placeholder and its argument are added together and only for a non-empty
        // clause, so the pattern and the argument list stay aligned.
        if (where != null && !where.isEmpty()) {
            mmp.where().addField();
            arguments.add(where.toString());
        }

        // The select placeholder and its argument are always present and come after the optional
        // where clause.
        mmp.select().addField();
        arguments.add(MatrixUtil.attribute("*"));

        profiler.checkpoint("before executeCommand");

        mql.executeCommand(context, mmp.pattern(), arguments);

        profiler.checkpoint("after executeCommand");

        // retrieve result
        String result = mql.getResult();
        String error = mql.getError();
        Logger mqlerror = LoggerFactory.getLogger("mqlerror");
        // On an MQL error, the error is logged and an empty set is returned, so callers cannot
        // tell a failure from having no matches.
        if (error != null && !error.isEmpty()) {
            mqlerror.error(error.trim());
            return new HashSet<Application2>();
        }

        Set<Application2> apps = parseMQL(result, namesFilter);

        profiler.checkpoint("parsed");

        profiler.log();

        return apps;
    }

    /**
     * Turns the text output of fetch into applications: a header line starts a new app, and the
     * attribute lines that follow fill it until the next header. Each line is trimmed before
     * matching.
     */
    private static Set<Application2> parseMQL(String s, Set<String> applicationNamesFilter) {

        Profiler profiler = new Profiler("Application2 parseMQL");

        Logger logger = LoggerFactory.getLogger(Application2.class);

        // read MQL query result
        String lines[] = s.trim().split("\n");

        // patterns
        Pattern pb = Pattern.compile("^businessobject\\s*AppDefinition\\s*(.*)\\s*-$");
        // pa splits "attribute[App Brand] = CUSTOM" into the name "App Brand" and the value
        // "CUSTOM"; pb takes "businessobject AppDefinition My App -" and captures "My App ", which
        // is trimmed below.
        Pattern pa = Pattern.compile("^attribute\\[(.*)\\]\\s*=\\s*(.*)$");

        // application object to be retrieved and added to the Set returned by this method
        Application2 application = null;
        Set<Application2> apps = new HashSet<Application2>();

        // parse MQL query result
        Matcher m;

        // A null filter is replaced by an empty set, which means every app is kept.
        if(applicationNamesFilter == null) {
            applicationNamesFilter = new HashSet<String>();
        }

        // Starts as true, so attribute lines before the first header reach the null check on
        // application and are ignored there.
        boolean considerTheApp = true;
        // assumes filter is empty hence all the Apps are to be considered
        boolean mustFilterApps = false;
        if(applicationNamesFilter.isEmpty()) {
            // if filter is empty, then keep all applications
        } else {
            // the filter is used
            mustFilterApps = true;
        }

        profiler.checkpoint("start for");

        // For an empty result, split yields one empty line; it matches nothing, is logged at
        // debug, and an empty set is returned.
        for (String l : lines) {
            l = l.trim();

            // determine if a new Application object starts on this line
            if ((m = pb.matcher(l)).matches()) {

                // new application --> create a new Application to be filled below and added in parsed result
                application = new Application2(m.group(1).trim());

                // determine to keep or drop this application from parsed results Set
                if (mustFilterApps) {
                    // Membership uses the filter's contains on the exact trimmed name, so a
                    // dropped app's attribute lines are skipped until the next header.
                    considerTheApp = applicationNamesFilter.contains(application.getName());
                } else {
                    considerTheApp = true;
                }

                if (considerTheApp) {
                    // A fresh instance is built for the set; if a name appears twice, the HashSet
                    // keeps the first instance, and the attribute lines that follow fill the new
                    // one, which is not in the set.
                    application = new Application2(m.group(1).trim());
                    apps.add(application);
                }
            } else if ((m = pa.matcher(l)).matches()) {
            // the current line may be a attribute line related to the current application object

                // only applications kept in the result get their attribute values
                if (considerTheApp) {

                    // get attribute name and value
                    String attrName = m.group(1).trim();
                    // Both groups are trimmed, so spaces around '=' and at the ends of the value
                    // do not matter.
                    String attrValue = m.group(2).trim();

                    // set the attribute only if an application has been started previously
                    if(attrValue != null) {
                        if(application != null) {

                            // Only known attribute names are copied, and any other name is
                            // ignored; the description is not read here and loaded stays false.
                            if (attrName.equals("App Brand")) {
                                application.setBrand(attrValue);
                            } else if (attrName.equals("App Config")) {
                                application.setConfig(attrValue);
                            } else if (attrName.equals("App Display Name")) {
                                application.setDisplayName(attrValue);
                            } else if (attrName.equals("App Exe")) {
                                application.setExe(attrValue);
                            } else if (attrName.equals("App Icon")) {
                                application.setIcon(attrValue);
                            } else if (attrName.equals("App Installation Type")) {
                                application.setInstallationType(attrValue);
                            } else if (attrName.equals("App Name")) {
                                application.setAppName(attrValue);
                            } else if (attrName.equals("App Quadrant")) {
                                application.setQuadrant(attrValue);
                            } else if (attrName.equals("App Section")) {
                                application.setSection(attrValue);
                            } else if (attrName.equals("App Service")) {
                                application.setService(attrValue);
                            } else if (attrName.equals("App State")) {
                                application.setState(attrValue);
                            } else if (attrName.equals("App Supported OS")) {
                                application.setSupportedOS(attrValue);
                            } else if (attrName.equals("App Type")) {
                                application.setType(attrValue);
                            } else if (attrName.equals("App URL")) {
                                application.setUrl(attrValue);
                            } else if (attrName.equals("App Workbench")) {
                                application.setWorkbench(attrValue);
                            }
                        }
                    }
                }
            } else {
                // Lines matching neither pattern are only logged at debug level.
                logger.debug("Line {} does not match any pattern", l);
            }
        }

        profiler.checkpoint("for end");

        profiler.log();

        return apps;
    }

    /**
     * One name per app; apps that share a name give one entry, and a null name is kept as a null
     * element.
     */
    public static Set<String> toNameSet(Set<Application2> applicationsSet) {

        Set<String> namesSet = new HashSet<String>();
        for (Application2 app : applicationsSet) {
            namesSet.add(app.getName());
        }

        return namesSet;
    }


    /**
     * Keeps the list order and any duplicates, one name per element.
     */
    public static List<String> toNameList(List<Application2> applicationList) {

        List<String> nameList = new ArrayList<String>();
        for (Application2 app : applicationList) {
            nameList.add(app.getName());
        }

        return nameList;
    }

    /**
     * returns a Map having Application.getName() as key and ref to Application object as value
     * @param applications Set of Application objects
     * @return Map having Application.getName() as key and ref to Application object as value
     * @throws MatrixException
     */
    public static Map<String, Application2> toMap(Set<Application2> applications) throws MatrixException {

        // If two apps share a name, the later one replaces the earlier; with equality by name, a
        // Set normally holds one app per name.
        Map<String, Application2> map = new HashMap<String, Application2>();
        for (Application2 app : applications) {
            map.put(app.getName(), app);
        }
        return map;
    }

    @Override
    public String toString() {
        // Returns the name only, which may be null.
        return getName();
    }

    /**
     * Debug text of the fields; the description is not included.
     */
    public String dump() {
        return "Application2{" + "name=" + name + ", appName=" + appName + ", displayName=" + displayName + ", quadrant=" + quadrant +
                ", section=" + section + ", brand=" + brand + ", supportedOS=" + supportedOS + ", workbench=" + workbench + ", icon=" + icon +
                ", type=" + type + ", state=" + state + ", url=" + url + ", exe=" + exe + ", installationType=" + installationType +
                ", service=" + service + "config=" + config + ", loaded=" + loaded + '}';
    }

    @Override
    public int compareTo(Object o) {
        if(o instanceof Application2) {
            Application2 otherApplication = (Application2)o;
            // Ordering uses the display name while equals uses the name, so two different apps
            // with the same display name compare as 0; a null display name on either side throws
            // NullPointerException.
            return this.getDisplayName().compareTo(otherApplication.getDisplayName());
        }
        return 0; // ambiguous result when o is not an Application2
    }


} // end of class Application2
