/*
 * Typed view of an IsAuthorizedBusinessExperience relationship that runs from a Person to a
 * ComputingEnvironment and stores the business experience id in the "Business Experience Id"
 * attribute. New links come from the three-argument constructor, which sets the attribute through
 * the private constructor and then sets both ends. Existing relationships are wrapped by the
 * IRelationship constructor, which converts both ends to typed objects and copies the attribute.
 * The typed getters wrap an end lazily when a plain business object was set there.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.repository.IsAuthorizedBusinessExperience;

public class IsAuthorizedBusinessExperienceImpl extends Relationship implements IsAuthorizedBusinessExperience {

  public static final String REL_TYPE = "IsAuthorizedBusinessExperience";
  public static final String ATTR_BUSINESS_EXPERIENCE_ID = "Business Experience Id";

  private IsAuthorizedBusinessExperienceImpl(String businessExperience) {
    super(REL_TYPE);
    setBusinessExperience(businessExperience);
  }

  protected IsAuthorizedBusinessExperienceImpl(String businessExperience, Person person, ComputingEnvironment computingEnvironment) {
    this(businessExperience);
    setPerson(person);
    setComputingEnvironment(computingEnvironment);
  }

  protected IsAuthorizedBusinessExperienceImpl(IRelationship relationship) {
    super(relationship);
    setFromBusinessobject(new Person(getFromBusinessobject()));
    setToBusinessobject(new ComputingEnvironment(getToBusinessobject()));
    // Reads the attribute and writes it back through setBusinessExperience. resetUpdatedAttributes
    // runs last, so the values copied in here are not left among the updated attributes.
    setBusinessExperience(getAttribute(ATTR_BUSINESS_EXPERIENCE_ID));
    resetUpdatedAttributes();
  }

  @Override
  public String getAttrBusinessExperienceId() {
    return ATTR_BUSINESS_EXPERIENCE_ID;
  }

  @Override
  public String getBusinessExperience() {
    return getAttribute(ATTR_BUSINESS_EXPERIENCE_ID);
  }

  @Override
  public void setBusinessExperience(final String businessExperience) {
    setAttribute(ATTR_BUSINESS_EXPERIENCE_ID, businessExperience);
  }

  @Override
  public Person getPerson() {
    // The wrapped Person replaces the raw end, so repeated calls return the same instance instead
    // of wrapping again.
    if (!(getFromBusinessobject() instanceof Person)) {
      setFromBusinessobject(new Person(getFromBusinessobject()));
    }
    return (Person) getFromBusinessobject();
  }

  @Override
  public void setPerson(Person person) {
    setFromBusinessobject(person);
  }

  @Override
  public ComputingEnvironment getComputingEnvironment() {
    if (!(getToBusinessobject() instanceof ComputingEnvironment)) {
      setToBusinessobject(new ComputingEnvironment(getToBusinessobject()));
    }
    return (ComputingEnvironment) getToBusinessobject();
  }

  @Override
  public void setComputingEnvironment(ComputingEnvironment computingEnvironment) {
    setToBusinessobject(computingEnvironment);
  }
}
