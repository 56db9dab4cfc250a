/*
 * Builds, sends and prints the SOAP messages used for the passport calls. newSOAPMessage returns
 * an empty envelope that already declares the urn, xsd and xsi prefixes; callers add their body
 * element and parameters on top of it, with addSKeyNode adding the skey parameter. sendMessage
 * then posts the finished message and returns the reply. dumpMessage turns a message into text for
 * the debug logs written around each send.
 */
package com.lanvebex.i3dx.appsservices.util;

import com.lanvebex.i3dx.appsmodel.util.PCS;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SOAPUtil {
    
    public static SOAPMessage newSOAPMessage() throws SOAPException {
        
        try {
            SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();

            soapMessage.getMimeHeaders().addHeader("Content-Type", "application/soap+xml");

            SOAPPart soapPart = soapMessage.getSOAPPart();
            SOAPEnvelope soapEnvelope = soapPart.getEnvelope();

            SOAPHeader soapHeader = soapEnvelope.getHeader();
            SOAPBody soapBody = soapEnvelope.getBody();

            // Replace the default envelope prefix by soapenv
            soapEnvelope.removeNamespaceDeclaration(soapEnvelope.getPrefix());
            // The header and body are renamed as well, otherwise they would keep the old prefix
            // whose declaration was just removed.
            soapEnvelope.setPrefix("soapenv");
            soapHeader.setPrefix("soapenv");
            soapBody.setPrefix("soapenv");
            
            // Change namespace declarations
            soapEnvelope.addNamespaceDeclaration("urn", "urn:3dscomauth");
            // Callers rely on these prefixes: createQName(name, "urn") and createQName("type",
            // "xsi") resolve against them, and the "xsd:string" attribute values name the xsd
            // prefix.
            soapEnvelope.addNamespaceDeclaration("xsd", "http://www.w3.org/2001/XMLSchema");
            soapEnvelope.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");

            soapEnvelope.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");

            return soapMessage;
            
        } catch (SOAPException e) {
            LoggerFactory.getLogger(SOAPUtil.class).error("SOAPException during newSOAPMessage", e);
            // The exception is logged and then rethrown, so callers still see the failure.
            throw e;
        }
    }

    /**
     * Appends a typed skey child as the body element's next child, so parameters end up in the
     * order of these calls; sSKey is written as given.
     */
    public static void addSKeyNode(SOAPEnvelope soapEnvelope, SOAPBodyElement bodyElement, String sSKey) throws SOAPException {
        bodyElement
                .addChildElement(soapEnvelope.createName("skey"))
                .addAttribute(soapEnvelope.createQName("type", "xsi"), "xsd:string")
                .addTextNode(sSKey);
    }

    /**
     * Sends the message to the given URL
     *
     * @param soapMessage
     * @param URL
     * @return the SOAP response
     * @throws SOAPException
     * @throws MalformedURLException 
     */
    public static SOAPMessage sendMessage(SOAPMessage soapMessage, String URL) throws SOAPException, MalformedURLException {
        // Declared outside the try so that the finally block can close the connection even when
        // the call or URL parsing fails.
        SOAPConnection soapConnection = null;
        Logger log = LoggerFactory.getLogger(SOAPUtil.class);
        
        try {
            // Create newSOAPMessage connection
            SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
            soapConnection = soapConnectionFactory.createConnection();
            
            // Both dumpMessage calls run even when debug logging is off, because their results are
            // arguments; each one serializes the whole message.
            log.debug("Sending SOAP message to url {}"
                    + "\n{}", URL, dumpMessage(soapMessage));
            
            // Send the message
            PCS pcs = new PCS("SOAPUtil sendMessage");
            // A new connection is opened and closed for each message. An invalid URL string raises
            // MalformedURLException here, which is logged and rethrown below.
            SOAPMessage soapResponse = soapConnection.call(soapMessage, new URL(URL));
            pcs.lap("response").log();
                                    
            log.debug("Received SOAP response from url {}"
                    + "\n{}", URL, dumpMessage(soapResponse));
            return soapResponse;

        } catch (SOAPException e) {
            LoggerFactory.getLogger(SOAPUtil.class).error("SOAPException during sendMessage", e);
            throw e;
        } catch (MalformedURLException e) {
            LoggerFactory.getLogger(SOAPUtil.class).error("MalformedURLException during sendMessage", e);
            throw e;
        } finally {

            if (soapConnection != null) {
                soapConnection.close();
            }
        }
    }

    /**
     * A SOAPException is rethrown, but an IOException is only logged. In that case the text
     * returned holds the BEGIN marker and no END marker.
     */
    public static String dumpMessage(SOAPMessage soapMessage) throws SOAPException {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("--- SOAP message dump BEGIN ---").append("\n");
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            soapMessage.writeTo(out);
            sb.append(out.toString());
            
            sb.append("\n--- SOAP message dump END ---");
        } catch (SOAPException e) {
            LoggerFactory.getLogger(SOAPUtil.class).error("SOAPException during dumpMessage", e);
            throw e;
        } catch (IOException e) {
            LoggerFactory.getLogger(SOAPUtil.class).error("IOException during dumpMessage", e);
        }

        return sb.toString();
    }
}
