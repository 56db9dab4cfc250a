package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

/**
 * This class corresponds to the Company business object within the database.
 */
public class Company extends BusinessObject {
    /** BusinessObject TYPE value */
    public final static String BO_TYPE = "Company";
    /** BusinessObject attribute that holds the company's display name */
    public final static String ATTR_TITLE = "Title";

    /**
     * Get the company display name, used to describe it in public views.
     * @return company display name
     */
    public final String getDisplayName(){
        return this.getAttribute(Company.ATTR_TITLE);
    }

    /**
     * Set the company display name, used to describe it in public views.
     * @param displayName company public name
     */
    public final void setDisplayName(String displayName){
        this.setAttribute(Company.ATTR_TITLE, displayName);
    }

    /**
     * Create a Company business object specifying its company name.
     * @param companyName name of the company
     */
    public Company(String companyName) {
        // The revision is always "-", so the name alone identifies a company.
        super(BO_TYPE, companyName, "-");
        // Registers the title attribute with no value, so it exists before a display name is set.
        this.setAttribute(ATTR_TITLE);
    }

    /**
     * Create a Company business object from another instance.
     * @param business source instance
     */
    public Company(IBusinessObject business) {
        super(business);
        // A copied company starts with no pending changes, so only edits made after the copy are
        // saved.
        this.resetUpdatedAttributes();
    }

    @Override
    public void hydrate(IBusinessObject business) {
        // Reloading discards tracked changes, so the refreshed state is treated as unmodified.
        super.hydrate(business);
        this.resetUpdatedAttributes();
    }
}
