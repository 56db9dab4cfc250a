package com.lanvebex.i3dx.appsservices.synchro;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.model.HasMembers.Role;
import com.lanvebex.i3dx.appsmodel.model.HasMembers.Visibility;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper to store information about a user that we are synchronizing For better encapsulation
 */
public class SynchroUserData {
    private String id;
    private Role role;
    private Visibility visibility;
    private final Set<License> licensesToAdd;
    private final Set<License> licensesToRemove;
    private Map<String, Set<License>> wizardLicenses;
    private String businessExperiencesToAdd;
    private boolean mail;
    /**
     * The removal level is kept as a string of digits, never null. The constructor and setRemove
     * store either "0", "1" or a caller's digit string, so the parseInt calls below get a
     * non-negative number. For example, "3" makes isRemove, isPseudonymize and isDeleted all true.
     */
    private String remove;
    private boolean passport;
    private boolean force;
    private Locale locale;
    private String text;
    private String company;
    private String location;
    private boolean valid;
    private int error;
    private int casual;

    /**
     * Gets the id.
     *
     * @return The id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Sets the id.
     *
     * @param id
     * The id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gets the role.
     *
     * @return The role
     */
    public Role getRole() {
        return this.role;
    }

    /**
     * Sets the role.
     *
     * @param role
     * The role to set
     */
    public void setRole(Role role) {
        // A null role is ignored, so the role set in the constructor (MEMBRE) or an earlier
        // non-null role stays in place. The getter never returns null.
        if (role != null) {
            this.role = role;
        }
    }

    /**
     * Gets the location.
     *
     * @return The location
     */
    public String getLocation() {
        return this.location;
    }

    /**
     * Sets the location.
     *
     * @param location
     * The location to set
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Gets the visibility.
     *
     * @return The visibility
     */
    public Visibility getVisibility() {
        return this.visibility;
    }

    /**
     * Sets the visibility.
     *
     * @param visibility
     * The visibility to set
     */
    public void setVisibility(Visibility visibility) {
        // A null visibility is ignored in the same way, so getVisibility never returns null.
        if (visibility != null) {
            this.visibility = visibility;
        }
    }

    /**
     * Gets the licensesToAdd.
     *
     * @return The licensesToAdd
     */
    public Set<License> getLicensesToAdd() {
        // This returns the live set, so callers that change it change this object's pending
        // additions.
        return this.licensesToAdd;
    }

    /**
     * Add license to licensesToAdd.
     *
     * @param pLicenses
     * All the licences to be added
     */
    public void addLicensesToAdd(Collection<License> pLicenses) {
        // Null entries are skipped. Because the target is a set, duplicates collapse. A null
        // collection throws before anything is added.
        for (License lLic : pLicenses) {
            if (lLic != null) {
                this.licensesToAdd.add(lLic);
            }
        }
    }

    /**
     * Adds the license to add.
     *
     * @param pLicense
     * The license to add
     */
    public void addLicenseToAdd(License pLicense) {
        if (pLicense != null) {
            this.licensesToAdd.add(pLicense);
        }
    }

    /**
     * Gets the licensesToRemove.
     *
     * @return The licensesToRemove
     */
    public Set<License> getLicensesToRemove() {
        // This returns the live set, so callers that change it change this object's pending
        // removals.
        return this.licensesToRemove;
    }

    /**
     * Add license to licensesToRemove.
     *
     * @param pLicenses
     * All the licences to be removed
     */
    public void addLicensesToRemove(Collection<License> pLicenses) {
        for (License lLic : pLicenses) {
            if (lLic != null) {
                this.licensesToRemove.add(lLic);
            }
        }
    }

    /**
     * Adds the license to remove.
     *
     * @param pLicense
     * The license to remove
     */
    public void addLicenseToRemove(License pLicense) {
        if (pLicense != null) {
            this.licensesToRemove.add(pLicense);
        }
    }

    /**
     * Sets the wizardLicenses.
     *
     * @param wizardLicenses
     * The wizardLicenses to set
     */
    public void setWizardLicenses(Map<String, Set<License>> wizardLicenses) {
        // A null map is ignored, keeping an empty map or an earlier one. A non-null map is stored
        // as the same instance, so later changes by the caller show here.
        if (wizardLicenses != null) {
            this.wizardLicenses = wizardLicenses;
        }
    }

    /**
     * Gets the wizardLicenses.
     *
     * @return The wizardLicenses
     */
    public Map<String, Set<License>> getWizardLicenses() {
        return this.wizardLicenses;
    }

    /**
     * Gets the businessExperiencesToAdd.
     *
     * @return The businessExperiencesToAdd
     */
    public String getBusinessExperiencesToAdd() {
        return this.businessExperiencesToAdd;
    }

    /**
     * Sets the businessExperiencesToAdd.
     *
     * @param businessExperiencesToAdd
     * The businessExperiencesToAdd to set
     */
    public void setBusinessExperiencesToAdd(String businessExperiencesToAdd) {
        this.businessExperiencesToAdd = businessExperiencesToAdd;
    }

    /**
     * Gets the mail.
     *
     * @return The mail
     */
    public boolean isMail() {
        return this.mail;
    }

    /**
     * Sets the mail.
     *
     * @param mail
     * The mail to set
     */
    public void setMail(boolean mail) {
        this.mail = mail;
    }

    /**
     * Gets the remove.
     *
     * @return The remove
     */
    public boolean isRemove() {
        // remove = 0 : no action
        // remove = 1 : classic remove
        // remove = 2 : remove and pseudonymize
        // remove = 3 : quick remove while still having unique ID with pseudonym (without any pesudonymization)
        return Integer.parseInt(remove) >= 1;
    }

    /**
     * Sets the remove.
     *
     * @param remove
     * The remove to set
     */
    public void setRemove(String remove) {
        // There two ways yes and no : true and False (More readable way)
        // 0 and 1 (deprecated way but it still works) for retro compatibility
        final List<String> REMOVE_YES = Arrays.asList(new String[]{ "yes", "true", "remove", "1" });// yes
        // The word forms can only express levels 0 and 1. Levels 2 and 3 can be set only as digit
        // strings.
        final List<String> REMOVE_NO = Arrays.asList(new String[]{ "no", "false", "noremove", "0" });// no
        // A null argument resets the field to "0" rather than leaving it as it was.
        if (remove == null) {
            this.remove = "0";
        } else if (remove.matches("^[0-9]+$")) {
            this.remove = remove;
        } else if (REMOVE_YES.contains(remove)) {
            this.remove = "1";
        } else if (REMOVE_NO.contains(remove)) {
            this.remove = "0";
        }
    }

    /**
     * Gets the passport.
     *
     * @return The passport
     */
    public boolean isPassport() {
        return this.passport;
    }

    /**
     * Sets the passport.
     *
     * @param passport
     * The passport to set
     */
    public void setPassport(boolean passport) {
        this.passport = passport;
    }

    /**
     * Gets the force.
     *
     * @return The force
     */
    public boolean isForce() {
        return this.force;
    }

    /**
     * Sets the force.
     *
     * @param force
     * The force to set
     */
    public void setForce(boolean force) {
        this.force = force;
    }

    /**
     * Gets the locale.
     *
     * @return The locale
     */
    public Locale getLocale() {
        return this.locale;
    }

    /**
     * Sets the locale.
     *
     * @param locale
     * The locale to set
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Gets the text.
     *
     * @return The text
     */
    public String getText() {
        return this.text;
    }

    /**
     * Sets the text.
     *
     * @param text
     * The text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Gets the company.
     *
     * @return The company
     */
    public String getCompany() {
        return this.company;
    }

    /**
     * Sets the company.
     *
     * @param company
     * The company to set
     */
    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * Invalidate.
     *
     * @param pError
     * The error code
     */
    public void invalidate(int pError) {
        // No call sets valid back to true, so once invalidated the object stays invalid. A later
        // call only replaces the error code.
        this.valid = false;
        this.error = pError;

    }

    /**
     * Checks if is valid.
     *
     * @return true, if is valid
     */
    public boolean isValid() {
        return this.valid;
    }

    /**
     * Gets the error.
     *
     * @return The error
     */
    public int getError() {
        return this.error;
    }

    /**
     * Instantiates a new synchro user data.
     *
     * @param pId
     * The user ID
     */
    public SynchroUserData(String pId) {
        // A null id becomes the empty string, so getId is not null after construction. setId can
        // still store null.
        this.id = pId != null ? pId : "";
        this.role = Role.MEMBRE;
        this.visibility = Visibility.EMPLOYEE;
        this.licensesToAdd = new HashSet<License>();
        this.licensesToRemove = new HashSet<License>();
        this.wizardLicenses = new HashMap<String, Set<License>>();
        this.businessExperiencesToAdd = "";
        // Mail is on by default, so callers have to turn it off explicitly.
        this.mail = true;
        this.remove = "0";
        this.passport = false;
        this.force = false;
        // Without a call to setLocale, users default to English.
        this.locale = Locale.ENGLISH;
        this.text = "";
        // Company and location start as null, unlike text and businessExperiencesToAdd, which
        // start empty.
        this.company = null;
        // Objects start valid with error 0. An error code is meaningful only after invalidate.
        this.valid = true;
        this.error = 0;
        this.casual = 0;
    }

    public String getRemove() {
        return remove;
    }

    /**
     * True for levels 2 and above, so level 3 counts as pseudonymized here.
     */
    public boolean isPseudonymize() {
        // remove = 0 : no action
        // remove = 1 : classic remove
        // remove = 2 : remove and pseudonymize
        // remove = 3 : quick remove while still having unique ID with pseudonym
        return Integer.parseInt(remove) >= 2;
    }

    public boolean isDeleted() {
        // The levels are cumulative, so any value that is deleted is also removed and
        // pseudonymized. "3" gives true for all three checks, and "2" gives false here only.
        return Integer.parseInt(remove) >= 3;
    }

    public int getCasual() {
        return casual;
    }

    public void setCasual(int casual) {
        this.casual = casual;
    }

    @Override
    public String toString() {
        return "SynchroUserData{" +
                "id='" + id + '\'' +
                ", role=" + role +
                ", visibility=" + visibility +
                ", licensesToAdd=" + licensesToAdd +
                ", licensesToRemove=" + licensesToRemove +
                ", wizardLicenses=" + wizardLicenses +
                ", businessExperiencesToAdd='" + businessExperiencesToAdd + '\'' +
                ", mail=" + mail +
                ", remove='" + remove + '\'' +
                ", passport=" + passport +
                ", force=" + force +
                ", locale=" + locale +
                ", text='" + text + '\'' +
                ", company='" + company + '\'' +
                ", location='" + location + '\'' +
                ", valid=" + valid +
                ", error=" + error +
                ", casual=" + casual +
                '}';
    }
}
