package com.lanvebex.i3dx.appsservices.rtc.type.data;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the com/lanvebex/collaborationinfra/tigasews/userservice/type/data package.
 *
 */
@XmlRegistry
public class ObjectFactory {

  /**
   * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com/lanvebex/collaborationinfra/tigasews/userservice/type/data
   *
   */
  public ObjectFactory() {
  }

  /**
   * Create an instance of {@link ErrorType }
   *
   */
  public ErrorType createErrorType() {
    // JAXB finds these types through this registry, which UserServicePortType lists in
    // @XmlSeeAlso; a new data type needs a factory method here to be known to the context.
    return new ErrorType();
  }

  /**
   * Create an instance of {@link UserType }
   *
   */
  public UserType createUserType() {
    return new UserType();
  }

  /**
   * Create an instance of {@link AddressType }
   *
   */
  public AddressType createAddressType() {
    return new AddressType();
  }

}
