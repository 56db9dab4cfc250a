/*
 * Typed view of an IsGrantedBusinessExperience relationship whose from end is a BusinessExperience
 * and whose to end is a Person. The platform id is kept in the "Business Experience Platform Id"
 * attribute. Both constructor argument orders build the same link. The IRelationship constructor
 * wraps a stored relationship, copies the attribute and then resets updated attributes. Getters
 * wrap raw ends lazily and keep the wrapped object.
 */
package com.lanvebex.i3dx.appsmodel.repository.mql;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.repository.BusinessExperience;
import com.lanvebex.i3dx.appsmodel.repository.IsGrantedBusinessExperience;

/**
 * IsGrantedBusinessExperience relationship implementation.
 */
public class IsGrantedBusinessExperienceImpl extends Relationship implements IsGrantedBusinessExperience {

  public static final String REL_TYPE = "IsGrantedBusinessExperience";
  public static final String ATTR_PLATFORM_ID = "Business Experience Platform Id";

  private IsGrantedBusinessExperienceImpl(String platformId) {
    super(REL_TYPE);
    setPlatform(platformId);
  }

  protected IsGrantedBusinessExperienceImpl(Person person, BusinessExperience businessExperience, String platformId) {
    this(platformId);
    setPerson(person);
    setBusinessExperience(businessExperience);
  }

  /**
   * Only the argument order differs: this delegates to the person-first constructor, so the
   * business experience always ends up as the from end.
   */
  protected IsGrantedBusinessExperienceImpl(BusinessExperience businessExperience, Person person, String platformId) {
    this(person, businessExperience, platformId);
  }

  protected IsGrantedBusinessExperienceImpl(IRelationship relationship) {
    super(relationship);
    setFromBusinessobject(new BusinessExperienceImpl(getFromBusinessobject()));
    setToBusinessobject(new Person(getToBusinessobject()));
    setPlatform(getAttribute(ATTR_PLATFORM_ID));
    resetUpdatedAttributes();
  }

  @Override
  public String getAttrPlatform() {
    return ATTR_PLATFORM_ID;
  }

  @Override
  public String getPlatform() {
    return getAttribute(ATTR_PLATFORM_ID);
  }

  @Override
  public void setPlatform(String platform) {
    setAttribute(ATTR_PLATFORM_ID, platform);
  }

  @Override
  public final BusinessExperience getBusinessExperience() {
    // The test is against the BusinessExperience interface, so any implementation already set is
    // kept as is; only other objects are wrapped in BusinessExperienceImpl.
    if (!(getFromBusinessobject() instanceof BusinessExperience)) {
      setFromBusinessobject(new BusinessExperienceImpl(getFromBusinessobject()));
    }
    return (BusinessExperience) getFromBusinessobject();
  }

  @Override
  public void setBusinessExperience(BusinessExperience businessExperience) {
    setFromBusinessobject(businessExperience);
  }

  /**
   * Declared final, like getBusinessExperience and setPerson, so subclasses cannot change which
   * end holds the person.
   */
  @Override
  public final Person getPerson() {
    if (!(getToBusinessobject() instanceof Person)) {
      setToBusinessobject(new Person(getToBusinessobject()));
    }
    return (Person) getToBusinessobject();
  }

  @Override
  public final void setPerson(Person person) {
    setToBusinessobject(person);
  }
}
