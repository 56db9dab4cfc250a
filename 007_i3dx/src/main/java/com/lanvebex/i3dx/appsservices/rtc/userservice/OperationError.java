/*
 * Checked exception that carries an ErrorType as the SOAP fault detail, so a caller of addUser can
 * read the server's error data through getFaultInfo.
 */
package com.lanvebex.i3dx.appsservices.rtc.userservice;

import com.lanvebex.i3dx.appsservices.rtc.type.data.ErrorType;

import javax.xml.ws.WebFault;

/**
 * Binds the fault to the error element of the message namespace, the same element name that
 * ObjectFactory.createError wraps.
 */
@WebFault(name = "error", targetNamespace = "com/lanvebex/collaborationinfra/tigasews/userservice/type/message")
public class OperationError extends Exception {

  /**
   * Java type that goes as soapenv:Fault detail element.
   *
   */
  private ErrorType faultInfo;

  public OperationError(String message, ErrorType faultInfo) {
    super(message);
    this.faultInfo = faultInfo;
  }

  public OperationError(String message, ErrorType faultInfo, Throwable cause) {
    super(message, cause);
    this.faultInfo = faultInfo;
  }

  /**
   *
   * @return returns fault bean: com.lanvebex.i3dx.appsservices.rtc.type.data.ErrorType
   */
  public ErrorType getFaultInfo() {
    return faultInfo;
  }

}
