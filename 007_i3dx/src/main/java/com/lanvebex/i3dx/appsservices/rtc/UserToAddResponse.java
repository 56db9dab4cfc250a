package com.lanvebex.i3dx.appsservices.rtc;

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
 *         &lt;element name="result" type="{http://www.w3.org/2001/XMLSchema}int" nillable="true"/>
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
        "result"
})
@XmlRootElement(name = "userToAddResponse")
public class UserToAddResponse {

  // Nillable and boxed, so a null result is written as xsi:nil="true" instead of being dropped,
  // and callers must check for null before unboxing.
  @XmlElement(required = true, type = Integer.class, nillable = true)
  protected Integer result;

  /**
   * Gets the value of the result property.
   *
   * @return possible object is {@link Integer }
   *
   */
  public Integer getResult() {
    return result;
  }

  /**
   * Sets the value of the result property.
   *
   * @param value allowed object is {@link Integer }
   *
   */
  public void setResult(Integer value) {
    // Null is allowed and marshals as a nil element, not an absent one.
    this.result = value;
  }

}
