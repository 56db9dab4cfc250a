/*
 * Declares the accessors of a relationship that links a Person to a ComputingEnvironment and
 * carries a business experience id, which is read by getBusinessExperience and written by
 * setBusinessExperience, on top of the IRelationship contract.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;

/** This class models the relationship 'is Authorized Business Experience'. */
public interface IsAuthorizedBusinessExperience extends IRelationship {

  // Getters
  public String getAttrBusinessExperienceId();

  public String getBusinessExperience();

  // Setters
  public void setBusinessExperience(String businessExperienceId);

  // Neighboors
  public Person getPerson();

  public void setPerson(Person computingEnvironment);

  public ComputingEnvironment getComputingEnvironment();

  public void setComputingEnvironment(ComputingEnvironment computingEnvironment);
}
