/*
 * Web service contract for adding a user: addUser sends a UserToAddEntry and gets back a
 * UserToAddResponse, or an OperationError carrying the server's ErrorType.
 */
package com.lanvebex.i3dx.appsservices.rtc.userservice;

import com.lanvebex.i3dx.appsservices.rtc.UserToAddEntry;
import com.lanvebex.i3dx.appsservices.rtc.UserToAddResponse;
import com.lanvebex.i3dx.appsservices.rtc.type.data.ObjectFactory;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * With BARE style the entry element itself is the SOAP body, with no wrapping operation element,
 * so the WebParam and WebResult names must match the schema's root elements.
 */
@WebService(name = "UserServicePortType", targetNamespace = "com/lanvebex/collaborationinfra/tigasews/userservice")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
        // Lists both factories so the JAXB context also knows UserType, ErrorType and the error
        // element.
        ObjectFactory.class,
        com.lanvebex.i3dx.appsservices.rtc.ObjectFactory.class
})
public interface UserServicePortType {

  /**
   *
   * @param pAddParam
   * @return returns com.lanvebex.i3dx.appsservices.rtc.UserToAddResponse
   * @throws OperationError
   */
  @WebMethod(action = "/addUser")
  @WebResult(name = "userToAddResponse", targetNamespace = "com/lanvebex/collaborationinfra/tigasews/userservice/type/message", partName = "pAddResult")
  public UserToAddResponse addUser(@WebParam(name = "userToAddEntry", targetNamespace = "com/lanvebex/collaborationinfra/tigasews/userservice/type/message", partName = "pAddParam") UserToAddEntry pAddParam)
          throws OperationError
  ;

}
