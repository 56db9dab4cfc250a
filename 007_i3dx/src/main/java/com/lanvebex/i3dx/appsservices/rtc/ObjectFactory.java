package com.lanvebex.i3dx.appsservices.rtc;

import com.lanvebex.i3dx.appsservices.rtc.type.data.ErrorType;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the com/lanvebex/collaborationinfra/tigasews/userservice/type/message package.
 *
 */
@XmlRegistry
public class ObjectFactory {

  /**
   * The element name "error" in this namespace is the same one OperationError declares as its
   * fault element, so a SOAP fault detail unmarshals to ErrorType through createError.
   */
  private final static QName _Error_QNAME = new QName("com/lanvebex/collaborationinfra/tigasews/userservice/type/message", "error");

  /**
   * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com/lanvebex/collaborationinfra/tigasews/userservice/type/message
   *
   */
  public ObjectFactory() {
  }

  /**
   * Create an instance of {@link UserToAddEntry }
   *
   */
  public UserToAddEntry createUserToAddEntry() {
    // Used by JAXB through the registry; a plain constructor call gives the same empty object.
    return new UserToAddEntry();
  }

  /**
   * Create an instance of {@link UserToAddResponse }
   *
   */
  public UserToAddResponse createUserToAddResponse() {
    return new UserToAddResponse();
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}{@link ErrorType }{@code >}
   *
   */
  @XmlElementDecl(namespace = "com/lanvebex/collaborationinfra/tigasews/userservice/type/message", name = "error")
  public JAXBElement<ErrorType> createError(ErrorType value) {
    // The null scope makes this a global element declaration rather than one local to an enclosing
    // type.
    return new JAXBElement<ErrorType>(_Error_QNAME, ErrorType.class, null, value);
  }

}
