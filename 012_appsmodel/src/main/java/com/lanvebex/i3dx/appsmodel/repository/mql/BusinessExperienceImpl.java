/*
 * Wraps a business object of type "Business Experience" whose id, version, title and data are
 * stored as named attributes on the inherited object. Granted users and platforms are kept only in
 * two in-memory sets on the instance. Every constructor fixes the type and the revision "-", and
 * each builds the object name in its own way. Accessors read and write attributes by name through
 * the superclass.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.repository.BusinessExperience;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BusinessExperienceImpl extends BusinessObject implements BusinessExperience {

    public static final String BO_TYPE = "Business Experience";
    
    public static final String ATTR_ID = "Business Experience Id";
    public static final String ATTR_VERSION = "Business Experience Version";
    public static final String ATTR_TITLE = "Business Experience Title";
    public static final String ATTR_DATA = "Business Experience Data";
    
    /**
     * These sets are never written as attributes, so they start empty in every constructor.
     * Duplicates collapse in the hash sets.
     */
    private Set<String> users;
    private Set<ComputingEnvironment> platforms;
    
    protected BusinessExperienceImpl(String id) {
        super(BO_TYPE, id, "-");
        setAttribute(ATTR_ID);
        setAttribute(ATTR_VERSION);
        setAttribute(ATTR_TITLE);
        setAttribute(ATTR_DATA);
        
        this.users = new HashSet<>();
        this.platforms = new HashSet<>();
    }
    
    protected BusinessExperienceImpl(String id, String version) {
        // The name joins id and version with an underscore, so id "A" and version "3" give the
        // name "A_3", while the id attribute stays "A".
        super(BO_TYPE, id + "_" + version, "-");
        setAttrId(id);
        setVersion(version);
        setAttribute(ATTR_TITLE);
        
        this.users = new HashSet<>();
        this.platforms = new HashSet<>();
    }
    
    protected BusinessExperienceImpl(IBusinessObject object) {
        // Copies the name and the four attribute values from the source object, but not its users
        // or platforms.
        super(BO_TYPE, object.getName(), "-");
        setAttribute(ATTR_ID, object.getAttribute(ATTR_ID));
        setAttribute(ATTR_VERSION, object.getAttribute(ATTR_VERSION));
        setAttribute(ATTR_TITLE, object.getAttribute(ATTR_TITLE));
        setAttribute(ATTR_DATA, object.getAttribute(ATTR_DATA));
        
        this.users = new HashSet<>();
        this.platforms = new HashSet<>();
    }

    @Override
    public final String getAttrId() {
        return getAttribute(ATTR_ID);
    }

    @Override
    public final void setAttrId(String id) {
        setAttribute(ATTR_ID, id);
    }

    @Override
    public final String getVersion() {
        return getAttribute(ATTR_VERSION);
    }

    @Override
    public final void setVersion(String version) {
        setAttribute(ATTR_VERSION, version);
    }
    
    @Override
    public final String getTitle() {
        return getAttribute(ATTR_TITLE);
    }

    @Override
    public final void setTitle(String title) {
        setAttribute(ATTR_TITLE, title);
    }
    
    @Override
    public final String getData() {
        return getAttribute(ATTR_DATA);
    }

    @Override
    public final void setData(String data) {
        setAttribute(ATTR_DATA, data);
    }
    
    @Override
    public Set<String> getUsers() {
        // Read-only view: callers cannot add users through it, but they do see later addAllUsers
        // calls.
        return Collections.unmodifiableSet(users);
    }

    @Override
    public void addAllUsers(Collection<String> newUsers) {
        // A null collection makes addAll throw a NullPointerException.
        this.users.addAll(newUsers);
        
    }

    @Override
    public boolean isGranted(String user) {
        // Exact, case-sensitive membership; an empty set grants nobody.
        return this.users.contains(user);
    }

    @Override
    public Set<ComputingEnvironment> getPlatforms() {
        return Collections.unmodifiableSet(platforms);
    }

    @Override
    public void addAllPlatforms(Collection<ComputingEnvironment> newPlatforms) {
        this.platforms.addAll(newPlatforms);
        
    }
    
}
