/*
 * Client-side entry point for the user web service: it resolves the WSDL from the classpath once,
 * when the class loads, and passes it with the service name to the JAX-WS Service base class,
 * whose getPort calls then build UserServicePortType proxies. Constructors without a URL depend on
 * that class-load result, while the others use the caller's URL and skip the lookup.
 */
package com.lanvebex.i3dx.appsservices.rtc.userservice;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "UserService", targetNamespace = "com/lanvebex/collaborationinfra/tigasews/userservice", wsdlLocation = ".\\personService_V6.wsdl")
public class UserService extends Service {

  private final static URL USERSERVICE_WSDL_LOCATION;
  private final static WebServiceException USERSERVICE_EXCEPTION;
  private final static QName USERSERVICE_QNAME = new QName("com/lanvebex/collaborationinfra/tigasews/userservice", "UserService");

  static {
    // A failed lookup is not thrown here but kept in USERSERVICE_EXCEPTION, so the class still
    // loads and constructors given an explicit URL keep working.
    USERSERVICE_WSDL_LOCATION = UserService.class.getResource(".\\personService_V6.wsdl");
    WebServiceException e = null;
    if (USERSERVICE_WSDL_LOCATION == null) {
      e = new WebServiceException("Cannot find '.\\\\personService_V6.wsdl' wsdl. Place the resource correctly in the classpath.");
    }
    USERSERVICE_EXCEPTION = e;
  }

  /**
   * Throws the stored WebServiceException on every call when the WSDL resource was not found.
   */
  public UserService() {
    super(__getWsdlLocation(), USERSERVICE_QNAME);
  }

  public UserService(WebServiceFeature... features) {
    super(__getWsdlLocation(), USERSERVICE_QNAME, features);
  }

  public UserService(URL wsdlLocation) {
    super(wsdlLocation, USERSERVICE_QNAME);
  }

  public UserService(URL wsdlLocation, WebServiceFeature... features) {
    super(wsdlLocation, USERSERVICE_QNAME, features);
  }

  public UserService(URL wsdlLocation, QName serviceName) {
    super(wsdlLocation, serviceName);
  }

  public UserService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
    super(wsdlLocation, serviceName, features);
  }

  /**
   *
   * @return returns UserServicePortType
   */
  @WebEndpoint(name = "UserServicePort")
  public UserServicePortType getUserServicePort() {
    // Asks the base Service for a proxy of UserServicePortType bound to the UserServicePort port
    // of this service.
    return super.getPort(new QName("com/lanvebex/collaborationinfra/tigasews/userservice", "UserServicePort"), UserServicePortType.class);
  }

  /**
   *
   * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in the <code>features</code> parameter will have their default values.
   * @return returns UserServicePortType
   */
  @WebEndpoint(name = "UserServicePort")
  public UserServicePortType getUserServicePort(WebServiceFeature... features) {
    return super.getPort(new QName("com/lanvebex/collaborationinfra/tigasews/userservice", "UserServicePort"), UserServicePortType.class, features);
  }

  private static URL __getWsdlLocation() {
    if (USERSERVICE_EXCEPTION != null) {
      throw USERSERVICE_EXCEPTION;
    }
    return USERSERVICE_WSDL_LOCATION;
  }

}
