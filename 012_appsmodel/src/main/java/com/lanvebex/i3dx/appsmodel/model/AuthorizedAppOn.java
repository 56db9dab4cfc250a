package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;

import org.slf4j.LoggerFactory;

/**
 * This class corresponds to the relationship between Application and ComputingEnvironment business objects within the database.
 * The carriers of the visibility & status flags for an application within the computing environment.
 */
public class AuthorizedAppOn extends Relationship {
    /** The default relation type */
    public final static String REL_TYPE = "AutorizedAppOn";
    /** The name field that holds the value for application visibility */
    public final static String ATTR_VISIBILITY = "App Visibility";
    /** Tells the visibility of the application */
    public enum Visibility {
        /** The application is public */
        Public,
        /** The application is private */
        Private
    }
    /**
     * Defaults to Public; the no-argument constructor also writes this default into the attribute
     * map.
     */
    private Visibility visibility = Visibility.Public;
    /** The name field that holds the value for application status */
    public final static String ATTR_STATUS = "App Status";
    /** Tells if the application is active or not */
    public enum Status {
        /** The application is active */
        Active,
        /** The application is inactive */
        Inactive
    }
    private Status status = Status.Active;

    /**
     * Get the visibility of the application for the given ComputingEnvironment.
     * @return one value of Visibility enumeration, Public by default
     */
    public Visibility getVisibility() {
        return this.visibility;
    }

    /**
     * Alias for {@code getVisibility() == Visibility.Public}.
     */
    public boolean isPublic() {
        return (this.getVisibility() == Visibility.Public);
    }

    /**
     * Alias for {@code getVisibility() == Visibility.Private}.
     */
    public boolean isPrivate() {
        return (this.getVisibility() == Visibility.Private);
    }

    /**
     * Set the new visibility for the given ComputingEnvironment.
     * @param visibility new value for the visibility
     */
    public final void setVisibility(Visibility visibility) {
        // A null argument is ignored, so the field and the stored attribute keep their previous
        // value.
        if(visibility != null) {
            this.visibility = visibility;
            // Calls the parent setter directly rather than the override, which would parse the
            // string and call this method again in an endless loop.
            super.setAttribute(ATTR_VISIBILITY, this.visibility.toString());
        }
    }

    /**
     * Set the new visibility for the given ComputingEnvironment.
     * @param visibility new value for the visibility
     */
    public final void setVisibility(String visibility){
        // Matching ignores case, so "public" or "PRIVATE" are accepted; null or empty input leaves
        // the value unchanged without a warning.
        if((visibility != null) && !visibility.isEmpty()) {
            if (visibility.equalsIgnoreCase(Visibility.Public.toString())) {
                this.setVisibility(Visibility.Public);
            } else if (visibility.equalsIgnoreCase(Visibility.Private.toString())) {
                this.setVisibility(Visibility.Private);
            } else {
                // An unrecognised string is only logged; the field keeps its previous value.
                LoggerFactory.getLogger(AuthorizedAppOn.class).warn("Tried to set app visibility of "+this+" to '"+visibility+"' which is not a valid value");
            }
        }
    }

    /**
     * Get the current status value of the application running in the given ComputingEnvironment.
     * @return the current status of the application
     */
    public Status getStatus() {
        return this.status;
    }

    /**
     * Alias for {@code getStatus() == Status.Active}.
     */
    public boolean isActive() {
        return (this.getStatus() == Status.Active);
    }

    /**
     * Alias for {@code getStatus() == Status.Inactive}.
     */
    public boolean isInactive() {
        return (this.getStatus() == Status.Inactive);
    }

    /**
     * Set the new status value of the application running in the given ComputingEnvironment.
     * @param status the current status of the application
     */
    public final void setStatus(Status status) {
        if(status != null) {
            this.status = status;
            super.setAttribute(ATTR_STATUS, this.status.toString());
        }
    }

    /**
     * Set the new status value of the application running in the given ComputingEnvironment.
     * @param status the current status of the application
     */
    public final void setStatus(String status) {
        if((status != null) && !status.isEmpty()) {
            if (status.equalsIgnoreCase(Status.Active.toString())) {
                this.setStatus(Status.Active);
            } else if (status.equalsIgnoreCase(Status.Inactive.toString())) {
                this.setStatus(Status.Inactive);
            } else {
                LoggerFactory.getLogger(AuthorizedAppOn.class).warn("Tried to set app status of "+this+" to '"+status+"' which is not a valid value");
            }
        }
    }

    /**
     * Get the Application component of the relationship.
     * @return the application using the relation
     */
    public final Application getApplication() {
        // The from-end may hold a generic business object after loading, so it is wrapped as an
        // Application once and cached back into the relation.
        if(!(getFromBusinessobject() instanceof Application)) {
            setFromBusinessobject(new Application(getFromBusinessobject()));
        }
        return ((Application)getFromBusinessobject());
    }

    /**
     * Set the Application component of the relationship.
     * @param application application using the relation
     */
    public final void setApplication(Application application) {
        setFromBusinessobject(application);
    }

    /**
     * Get the ComputingEnvironment component of the relationship.
     * @return the computing environment in the relation
     */
    public final ComputingEnvironment getComputingEnvironment() {
        // Like the application end, the to-end is wrapped on first access, so later calls return
        // the same instance.
        if(!(getToBusinessobject() instanceof ComputingEnvironment)) {
            setToBusinessobject(new ComputingEnvironment(getToBusinessobject()));
        }
        return ((ComputingEnvironment)getToBusinessobject());
    }

    /**
     * Set the ComputingEnvironment component of the relationship.
     * @param computingEnvironment computing environment in the relation
     */
    public final void setComputingEnvironment(ComputingEnvironment computingEnvironment) {
        setToBusinessobject(computingEnvironment);
    }

    @Override
    public final void setAttribute(String attributeName, String attributeValue){
        super.setAttribute(attributeName, attributeValue);
        // Keeps the typed field in sync when these attributes are set by name. The raw string is
        // stored first, so an invalid value is kept in the attribute map while the field keeps its
        // old value.
        switch(attributeName) {
            case ATTR_VISIBILITY:
                this.setVisibility(attributeValue);
                break;

            case ATTR_STATUS:
                this.setStatus(attributeValue);
                break;
        }
    }

    /**
     * Create a new instance with default REL_TYPE.
     */
    public AuthorizedAppOn() {
        super(REL_TYPE);
        // Writes the default status and visibility into the attribute map, so a new relation
        // carries both values.
        setStatus(this.status);
        setVisibility(this.visibility);
    }

    /**
     * Create a new instance with default REL_TYPE from Application and ComputingEnvironment.
     * @param application the application associated to the environment
     * @param computingEnvironment the computing environment associated with the application
     */
    public AuthorizedAppOn(Application application, ComputingEnvironment computingEnvironment) {
        this();
        setApplication(application);
        setComputingEnvironment(computingEnvironment);
    }

    /**
     * Create a new instance with default REL_TYPE from ComputingEnvironment and Application.
     * @param computingEnvironment computing environment associated with the application
     * @param application application associated to the environment
     */
    public AuthorizedAppOn(ComputingEnvironment computingEnvironment, Application application) {
        // Same as the other order; it exists only so callers can pass the two ends either way
        // round.
        this(application, computingEnvironment);
    }

    /**
     * Create a new instance from another instance.
     * @param authorizedAppOn source instance
     */
    public AuthorizedAppOn(IRelationship authorizedAppOn) {
        super(authorizedAppOn);
        setApplication(new Application(getFromBusinessobject()));
        setComputingEnvironment(new ComputingEnvironment(getToBusinessobject()));
        // Copies the stored strings into the typed fields. A missing or invalid attribute leaves
        // the Public or Active default in place.
        setVisibility(getAttribute(ATTR_VISIBILITY));
        setStatus(getAttribute(ATTR_STATUS));
        // Done last, so the setter calls above are not counted as user changes to save.
        this.resetUpdatedAttributes();
    }

    @Override
    public void hydrate(IRelationship authorizedAppOn) {
        // Same steps as the copy constructor, so a reloaded relation has typed ends, synced fields
        // and no pending changes.
        super.hydrate(authorizedAppOn);
        setApplication(new Application(getFromBusinessobject()));
        setComputingEnvironment(new ComputingEnvironment(getToBusinessobject()));
        setVisibility(getAttribute(ATTR_VISIBILITY));
        setStatus(getAttribute(ATTR_STATUS));
        this.resetUpdatedAttributes();
    }
}
