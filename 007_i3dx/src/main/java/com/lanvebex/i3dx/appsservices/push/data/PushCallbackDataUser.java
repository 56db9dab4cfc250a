/*
 * Carries the per-user settings of a push callback: role, visibility, state, casual count,
 * location, mail locale, licenses and groups, plus one-way flags for membership, license grants,
 * mail, switch to full and anonymization. A user is built from a Person, whose name becomes the
 * id, and is then filled in through setters. Every flag setter only turns its flag on, so a flag
 * cannot be cleared once it is set.
 */
package com.lanvebex.i3dx.appsservices.push.data;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PushCallbackDataUser
{
   private String id;

   /**
    * Role, visibility and state stay null until set, so callers must allow for null.
    */
   private HasMembers.Role role = null;
   private HasMembers.Visibility visibility = null;
   private HasMembers.State state = null;
   private int casual;
   private String location;
   private boolean membership;
   private boolean membershipWithoutGiveLicense;
   private boolean grantLicenses;
   private boolean sendmail;
   private boolean switchToFull;
   private boolean anonymized;
   private Locale locale;
   private Set<License> licenses;

   /**
    * Package-visible, and starts as an empty string rather than null.
    */
   String groups;

   /**
    * Private, so the Person constructor is the only way in; an id that is null or empty is refused
    * with an exception.
    */
   private PushCallbackDataUser(String pId) throws Exception
   {
      if (pId != null && !pId.isEmpty()) {
         id = pId;
      } else {
         throw new Exception("Cannot create PushCallbackDataUser object with null or empty id");
      }
      location = null;
      membership = false;
      membershipWithoutGiveLicense = false;
      anonymized = false;
      grantLicenses = false;
      sendmail = false;
      locale = Locale.ENGLISH;     // default mail locale
      licenses = new HashSet<>();
      groups = "";
   }

   /**
    * Uses the person's name as the id, so a person with a null or empty name makes this throw.
    */
   public PushCallbackDataUser(Person pPerson) throws Exception
   {
      this(pPerson.getName());
   }

   public String getId()
   {
      return id;
   }

   public HasMembers.Role getRole()
   {
      return role;
   }

   public void setRole(HasMembers.Role pRole)
   {
      role = pRole;
   }

   public HasMembers.Visibility getVisibility()
   {
      return visibility;
   }

   public void setVisibility(HasMembers.Visibility pVisibility)
   {
      visibility = pVisibility;
   }

   public HasMembers.State getState()
   {
      return state;
   }

   public void setState(HasMembers.State pState)
   {
      state = pState;
   }

   public int getCasual()
   {
      return casual;
   }

   public void setCasual(int pCasual)
   {
      casual = pCasual;
   }

   public String getLocation()
   {
      return location;
   }

   public void setLocation(String pLocation)
   {
      location = pLocation;
   }

   public boolean isMembership()
   {
      return membership;
   }

   public void setMembership()
   {
      membership = true;
   }

   public boolean isMembershipWithoutGiveLicense()
   {
      return membershipWithoutGiveLicense;
   }

   public void setMembershipWithoutGiveLicense()
   {
      membershipWithoutGiveLicense = true;
   }

   public boolean isGrantLicenses()
   {
      return grantLicenses;
   }

   public void setGrantLicenses()
   {
      grantLicenses = true;
   }

   public boolean isSendmail()
   {
      return sendmail;
   }

   public void setSendmail()
   {
      sendmail = true;
   }

   /**
    * Switches mail on; a null locale keeps the current one, which is English unless an earlier
    * call changed it.
    */
   public void setSendmail(Locale pLocale)
   {
      sendmail = true;
      if (pLocale != null) {
         locale = pLocale;
      }
   }

   public boolean isSwitchToFull()
   {
      return switchToFull;
   }

   public void setSwitchToFull()
   {
      switchToFull = true;
   }

   public boolean isAnonymized()
   {
      return anonymized;
   }

   public void setAnonymized()
   {
      anonymized = true;
   }

   public Locale getLocale()
   {
      return locale;
   }

   /**
    * Callers get a read-only view, so licenses can only be added through addLicense or
    * addLicenses.
    */
   public Set<License> getLicenses()
   {
      return Collections.unmodifiableSet(licenses);
   }

   public void addLicense(License pLicense)
   {
      if (pLicense != null) {
         licenses.add(pLicense);
      }
   }

   /**
    * Null sets and null licenses are ignored, and a license equal to one already held is not
    * stored twice.
    */
   public void addLicenses(Set<License> pLicenses)
   {
      if (pLicenses != null) {
         licenses.addAll(pLicenses);
      }
   }

   public String getGroups()
   {
      return groups;
   }

   public void setGroups(String pGroups)
   {
      groups = pGroups;
   }
}
