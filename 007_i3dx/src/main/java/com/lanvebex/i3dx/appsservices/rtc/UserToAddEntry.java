package com.lanvebex.i3dx.appsservices.rtc;

import com.lanvebex.i3dx.appsservices.rtc.type.data.UserType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{com/lanvebex/collaborationinfra/tigasews/userservice/type/data}userInfo"/>
 *         &lt;element name="tenant" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "userInfo",
        "tenant"
})
@XmlRootElement(name = "userToAddEntry")
public class UserToAddEntry {

  // Both fields are required by the schema, so they should be set before marshalling; JAXB itself
  // does not reject nulls here.
  @XmlElement(required = true)
  protected UserType userInfo;
  // Field access means JAXB reads these fields directly, and propOrder fixes userInfo before
  // tenant in the XML.
  @XmlElement(required = true)
  protected String tenant;

  /**
   * Gets the value of the userInfo property.
   *
   * @return possible object is {@link UserType }
   *
   */
  public UserType getUserInfo() {
    return userInfo;
  }

  /**
   * Sets the value of the userInfo property.
   *
   * @param value allowed object is {@link UserType }
   *
   */
  public void setUserInfo(UserType value) {
    this.userInfo = value;
  }

  /**
   * Gets the value of the tenant property.
   *
   * @return possible object is {@link String }
   *
   */
  public String getTenant() {
    return tenant;
  }

  /**
   * Sets the value of the tenant property.
   *
   * @param value allowed object is {@link String }
   *
   */
  public void setTenant(String value) {
    this.tenant = value;
  }

}
