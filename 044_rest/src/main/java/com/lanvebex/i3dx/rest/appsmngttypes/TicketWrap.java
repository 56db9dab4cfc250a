/*
 * Root element carrying a job ticket and a URL, bound through the fields under the element names
 * __fcs__jobTicket and __fcs__url, not the Java field names. The type is anonymous, so it appears
 * in XML only as the TicketWrap element.
 */
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "fcsJobTicket", "fcsUrl" })
@XmlRootElement(name = "TicketWrap")
public class TicketWrap {

	// The element name is set explicitly, so renaming the field leaves the XML name unchanged.
	@XmlElement(name="__fcs__jobTicket", required = true)
	protected String fcsJobTicket;
	
	@XmlElement(name="__fcs__url", required = true)
	protected String fcsUrl;
	
	public String getFcsJobTicket() {
		return fcsJobTicket;
	}
	public void setFcsJobTicket(String fcsJobTicket) {
		this.fcsJobTicket = fcsJobTicket;
	}
	public String getFcsUrl() {
		return fcsUrl;
	}
	public void setFcsUrl(String fcsUrl) {
		this.fcsUrl = fcsUrl;
	}
	
}
