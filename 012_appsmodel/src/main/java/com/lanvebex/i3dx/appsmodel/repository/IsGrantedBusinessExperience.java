/*
 * Declares the accessors of a relationship between a Person and a BusinessExperience that also
 * holds a platform value, with getters, setters and neighbour accessors on top of IRelationship.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.model.Person;

/** This class models the relationship 'is Granted Business Experience'. */
public interface IsGrantedBusinessExperience extends IRelationship {

  // Getters
  public String getAttrPlatform();

  public String getPlatform();

  // Setters
  public void setPlatform(String platform);

  // Neighboors
  public BusinessExperience getBusinessExperience();

  public void setBusinessExperience(BusinessExperience businessExperience);

  public Person getPerson();

  public void setPerson(Person computingEnvironment);
}
