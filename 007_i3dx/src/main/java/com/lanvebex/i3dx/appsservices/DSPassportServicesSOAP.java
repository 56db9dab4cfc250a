package com.lanvebex.i3dx.appsservices;

import com.lanvebex.i3dx.appsmodel.cache.Cache;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.SOAPUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.PropertyUtil;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import matrix.db.Context;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client for the passport SOAP service. It only sends getUserDetails_3ds and
 * addUpdateNotificationTargetURL once up is true. Each of these calls reuses the ssocas fetched at
 * construction as its skey.
 */
public class DSPassportServicesSOAP {

    /**
     * Empty until the constructor picks a URL. It stays empty when only PASSPORT_URL is configured
     * and the platform is not on premise. Later calls then fail inside sendMessage and are logged.
     */
    private String passportUrl = "";
    /**
     * Set only when a non-null ssocas has been obtained. If checkPing is true and the ping fails,
     * it stays false without throwing.
     */
    private boolean up = false;
    /**
     * Key sent as skey in every request. It can come from the shared cache and be filled by
     * another instance.
     */
    private String ssocas = "";

    /** Full constructor for Passport SOAP service client
     * Use the provided Passport URL, otherwise PASSPORT_URL_WSDL from the property table,
     * otherwise PASSPORT_URL from the property table with api/wsdl appended (on premise only)
     * If checkPing == true:
     *  - Ping passport and, only if it answers, fetch the ssocas for futurs call
     * Else:
     *  - Fetch the ssocas for futurs call
     * @param context: the context in which the queries will be performed
     * @param passportURL: full URL to the passport SOAP url (may not be passed, then fetched from the property table)
     * @param checkPing: ping the passport url first to ensure it is alive (if the ping fails, the service stays down)
     * @throws FrameworkException
     * @throws Exception if no passport url is configured or if getLogin failed
     */
    public DSPassportServicesSOAP(Context context, String passportURL, boolean checkPing) throws FrameworkException, Exception {
        // Only FrameworkException is caught and logged here. The plain Exceptions thrown below
        // reach the caller without being logged by this constructor.
        Logger log = LoggerFactory.getLogger(DSPassportServicesSOAP.class);     
        try {
            // First, reach out to the passport service (using provided one or conf one)
            if (null != passportURL && !passportURL.isEmpty()) {
                log.debug("Use input passport url {}", passportURL);
                this.passportUrl = passportURL;
            } else {
                log.debug("No input passport url, fetch passport url from conf");
                String passportURL_WSDL = PropertyUtil.getEnvironmentProperty(context, "PASSPORT_URL_WSDL");
                // If passport wsdl is defined, simply call it
                if (null != passportURL_WSDL && !passportURL_WSDL.isEmpty()) {
                    this.passportUrl = passportURL_WSDL;
                    log.debug("Set passport url to {}", this.passportUrl);

                    // If passport wsdl not defined in conf, continue on to check passport url and add /api/wsdl
                } else {
                    String passportURL_Conf = PropertyUtil.getEnvironmentProperty(context, "PASSPORT_URL");
                    // If passport url not defined in conf, throw an error
                    if (null == passportURL_Conf || passportURL_Conf.isEmpty()) {
                        log.error("No passport URL found in conf");
                        throw new Exception("Passport url is missing from configuration");
                    }

                    // for on-prem, append api/wsdl
                    if (EnvPropertyUtil.isOnPremisse(context)) {
                        this.passportUrl = URLUtil.addSlashIfNeeded(passportURL_Conf) + "api/wsdl";
                    }
                }
            }
                
            // Then, set up the pre-computed ssocas
            if (checkPing) {
                // If ping went ok, set up pre-computed ssocas if any
                if (ping()) {
                    // A null ssocas throws even after a successful ping. A failed ping skips this
                    // block and leaves the instance down without an exception.
                    this.ssocas = getLoginCached();
                    if (null == ssocas) {
                        throw new Exception("Call to DSPassport getLogin failed");
                    }
                    this.up = true;
                }
            } else {
                // Set up pre-computed ssocas if any
                this.ssocas = getLoginCached();
                if (null == ssocas) {
                    throw new Exception("Call to DSPassport getLogin failed");
                }
                this.up = true;
            }
            
        } catch (FrameworkException e) {
            log.error("Exception in DSPassportServicesSOAP constructor", e);
            throw e;
        }
    }

    /**
     * Construct the service with no ping
     *
     * @param context
     * @param passportURL
     * @throws FrameworkException
     * @throws Exception
     */
    public DSPassportServicesSOAP(Context context, String passportURL) throws FrameworkException, Exception {
        // Without a ping, a null ssocas still throws. So a constructed instance is always up.
        this(context, passportURL, false); // Do not ping passport right after passport URL fetched
    }

    /**
     * Construct the service with no ping and the passport URL fetched from configuration
     *
     * @param context
     * @throws FrameworkException
     * @throws Exception
     */
    public DSPassportServicesSOAP(Context context) throws FrameworkException, Exception {
        // A null URL makes the full constructor read the URL from the property table.
        this(context, null);
    }

    /**
     * False only after a failed ping in the checkPing variant. The other constructors either set
     * it to true or throw.
     */
    public boolean isUp() {
        return up;
    }

    
    // ====== REQUESTS TO PASSPORT SERVICE ======
    
    private boolean ping() {
        // Any failure, including an unreachable host or a bad URL, returns false instead of
        // throwing.
        Logger log = LoggerFactory.getLogger(DSPassportServicesSOAP.class);
        
        try {
            // A new default client is created on every ping and is never closed here. Only the
            // response is closed.
            CloseableHttpClient httpclient = HttpClients.createDefault();
            HttpPost httppost = new HttpPost(this.passportUrl);

            log.debug("Ping Passport url {} {}", this.passportUrl, httppost);

            try (CloseableHttpResponse response = httpclient.execute(httppost)) {
                log.debug("Passport ping response is {}", response.getStatusLine());

                int code = response.getStatusLine().getStatusCode();
                // Only exactly 200 counts as alive. Redirects and other 2xx codes are treated as
                // down.
                if (code != 200) {
                    log.error("Passport ping: return code is {}", code);
                    // The close call is redundant with try-with-resources. Closing twice is
                    // harmless.
                    response.close();
                    return false;
                }

                log.debug("Passport ping successful");
                response.close();
                return true;
            }
        } catch (Exception e) {
            log.error("Exception during Passport ping", e);
            return false;
        }
    }
    
    /**
     * @return The ssocas if it suceeds otherwise null
     */
    private String getLogin() {
        PCS pcs = new PCS("DSPassport getLogin");

        try {
            // Prepare soap request
            // <v:Envelope xmlns:v="http://schemas.xmlsoap.org/soap/envelope/" xmlns:c="http://schemas.xmlsoap.org/soap/encoding/" xmlns:d="http://www.w3.org/2001/XMLSchema" xmlns:i="http://www.w3.org/2001/XMLSchema-instance">
            // <v:Header/>
            // <v:Body>
            // <n0:getLogin id="o0" c:root="1" xmlns:n0="urn:3dscomauth">
            // <inputSKey i:type="d:string">ssocas</inputSKey>
            // </n0:getLogin>
            // </v:Body>
            // </v:Envelope>
            SOAPMessage soapRequest = SOAPUtil.newSOAPMessage();
            SOAPEnvelope soapEnvelope = soapRequest.getSOAPPart().getEnvelope();
            // The "urn" prefix resolves only because newSOAPMessage declares urn:3dscomauth on the
            // envelope. Building the message some other way would leave it unbound.
            SOAPBodyElement bodyElement = soapRequest.getSOAPBody().addBodyElement(soapEnvelope.createQName("getLogin", "urn"));
            bodyElement.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            bodyElement
            .addChildElement(soapEnvelope.createName("inputSKey"))
                .addAttribute(soapEnvelope.createQName("type", "xsi"), "xsd:string")
                .addTextNode("ssocas");
            pcs.lap("send");
            
            
            // Send and fetch response
            SOAPMessage soapResponse = SOAPUtil.sendMessage(soapRequest, this.passportUrl);
            pcs.lap("received");


            // Extract ssocas (it may be null)
            NodeList l = soapResponse.getSOAPBody().getElementsByTagName("return");
            // A response without a return element falls through to null, the same as a SOAP or URL
            // failure. The constructor turns that null into an exception.
            if (l.getLength() > 0) {
                Node n = l.item(0);
                pcs.lap("handled").log();
                return n.getTextContent();
            }
        } catch (SOAPException e) {
            LoggerFactory.getLogger(DSPassportServicesSOAP.class).error("SOAPException while 3DPassport getLogin", e);
        } catch (MalformedURLException e) {
            LoggerFactory.getLogger(DSPassportServicesSOAP.class).error("MalformedURLException while 3DPassport getLogin", e);
        }

        return null;
    }
    /**
     * @return The ssocas from request or cache Can be null if the call fails
     */

    private String getLoginCached() {
        // The ssocas lives under the global key "ssocas". So it is shared by every instance,
        // whatever passportUrl each one uses.
        PCS pcs = new PCS("getlogin-cached");

        // Search into cache
        String ssocas = (String) Cache.cache.get("ssocas");
        pcs.lap("get-cached");

        // If missing, call getLogin and store it
        if (null != ssocas && !ssocas.isEmpty()) {
            this.ssocas = ssocas;
        } else {
            this.ssocas = getLogin();
            pcs.lap("compute");
            // A null result from a failed getLogin is also put in the cache. The next lookup
            // treats that null as a miss and tries again. 43200 seconds is 12 hours, assuming the
            // cache counts in seconds.
            Cache.cache.put("ssocas", this.ssocas, 43200L);
            pcs.lap("put-cache");
        }

        pcs.lap("done").log();
        return this.ssocas; // Can be null if failed to get ssocas
    }

    /**
     *
     * @param UserToken
     * @return an empty map if passport is down or getLogin failed, otherwise the passport attributes read by CASUtil
     */
    
    public Map<CASUtil.Attribute, String> getUserDetails(String UserToken) {
        if (!this.up) {
            LoggerFactory.getLogger(DSPassportServicesSOAP.class).error("Passport is down or getLogin failed, cannot call getUserDetails_3ds at {}", this.passportUrl);
            // Callers rely on a non-null map. CASUtil.read is skipped here, so no CAS attributes
            // are produced.
            return new HashMap<>(); // We must return an empty map or all will collapse
        }

        PCS pcs = new PCS("DSPassport getUserDetails");
            // Stays empty if the call fails or has no return element. CASUtil.read then gets an
            // empty map.
            Map<String /* nodename */, Object /* value */> attributs = new HashMap<>();

            try {
                // Prepare soap request
//                <v:Envelope xmlns:v="http://schemas.xmlsoap.org/soap/envelope/" xmlns:c="http://schemas.xmlsoap.org/soap/encoding/" xmlns:d="http://www.w3.org/2001/XMLSchema" xmlns:i="http://www.w3.org/2001/XMLSchema-instance">
//                <v:Header/>
//                <v:Body>
//                <n0:getUserDetails_3ds id="o0" c:root="1" xmlns:n0="urn:3dscomauth">
//                <skey i:type="d:string">SKEY_PLACEHOLDER</skey>
//                <usertoken i:type="d:string">USER_TOKEN_PLACEHOLDER</usertoken>
//                </n0:getUserDetails_3ds>
//                </v:Body>
//                </v:Envelope>
                SOAPMessage soapRequest2 = SOAPUtil.newSOAPMessage();
                SOAPEnvelope soapEnvelope = soapRequest2.getSOAPPart().getEnvelope();
                SOAPBodyElement bodyElement = soapRequest2.getSOAPBody().addBodyElement(soapEnvelope.createQName("getUserDetails_3ds", "urn"));
                bodyElement.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
                // The skey must come before usertoken, matching the element order of the request
                // template above.
                SOAPUtil.addSKeyNode(soapEnvelope, bodyElement, this.ssocas);
                bodyElement
                .addChildElement(soapEnvelope.createName("usertoken"))
                    .addAttribute(soapEnvelope.createQName("type", "xsi"), "xsd:string")
                    .addTextNode(UserToken);
                pcs.lap("send");


                // Send and fetch response
                SOAPMessage soapResponse2 = SOAPUtil.sendMessage(soapRequest2, this.passportUrl);
                pcs.lap("received");


                // Iterate on result nodes and fill the attribute map of arguments
                NodeList l = soapResponse2.getSOAPBody().getElementsByTagName("return");
                if (l.getLength() > 0) {
                    Node n = l.item(0);
                    NodeList children = n.getChildNodes();
                    for (int j = 0; j < children.getLength(); j++) {
                        Node node = children.item(j);
                        // Every child node is read, including whitespace text nodes between
                        // elements. Those store their own node name, such as "#text", with an
                        // empty value. A later duplicate name overwrites an earlier one.
                        String nodeValue = node.getTextContent().trim();
                        String nodeName = node.getNodeName(); // As we do not have the namespace, nodeName should not contain prefix
                        // replaceAll treats the separator as a regex. It replaces only the
                        // server's own line separator, so on Unix a "\r\n" becomes "\r<br>".
                        nodeValue = nodeValue.replaceAll(System.getProperty("line.separator"), "<br>"); // Replace line breaks with <br>
                        attributs.put(nodeName, nodeValue);
                    }
                }
            } catch (SOAPException e) {
                LoggerFactory.getLogger(DSPassportServicesSOAP.class).error("SOAPException while 3DPassport getUserDetails", e);
            } catch (MalformedURLException e) {
                LoggerFactory.getLogger(DSPassportServicesSOAP.class).error("MalformedURLException while 3DPassport getUserDetails", e);
            }

        // This is dedicated to CAS
        pcs.lap("handled").log();
        return CASUtil.read(attributs);
    }

    /**
     * @param trigger_url
     * @return true according to the result of the call
     */
    
    public boolean registerUserUpdateTrigger(String trigger_url) {

        // Being down returns false, the same as a failed or negative call. Callers cannot tell the
        // two apart.
        if (!this.up) {
            LoggerFactory.getLogger(DSPassportServicesSOAP.class).error("Passport is down or getLogin failed, cannot call addUpdateNotificationTargetURL at {}", this.passportUrl);
            return false;
        }

        PCS pcs = new PCS("DSPassport registerUserUpdateTrigger");

        try {
            // Prepare soap request
//            <v:Envelope xmlns:v="http://schemas.xmlsoap.org/soap/envelope/" xmlns:c="http://schemas.xmlsoap.org/soap/encoding/" xmlns:d="http://www.w3.org/2001/XMLSchema" xmlns:i="http://www.w3.org/2001/XMLSchema-instance">
//            <v:Header/>
//            <v:Body>
//            <n0:addUpdateNotificationTargetURL id="o0" c:root="1" xmlns:n0="urn:3dscomauth">
//            <skey i:type="d:string">SKEY_PLACEHOLDER</skey>
//            <service i:type="d:string">3dexperience</service>
//            <url i:type="d:string">blout</url>
//            </n0:addUpdateNotificationTargetURL>
//            </v:Body>
//            </v:Envelope>
            SOAPMessage soapRequest2 = SOAPUtil.newSOAPMessage();
            SOAPEnvelope soapEnvelope = soapRequest2.getSOAPPart().getEnvelope();
            SOAPBodyElement bodyElement = soapRequest2.getSOAPBody().addBodyElement(soapEnvelope.createQName("addUpdateNotificationTargetURL", "urn"));
            bodyElement.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            // The skey comes first, then service, then url, matching the template order.
            SOAPUtil.addSKeyNode(soapEnvelope, bodyElement, this.ssocas);
            bodyElement
                    .addChildElement(soapEnvelope.createName("service"))
                    .addAttribute(soapEnvelope.createQName("type", "xsi"), "xsd:string")
                    .addTextNode("3dexperience");
            bodyElement
                    .addChildElement(soapEnvelope.createName("url"))
                    .addAttribute(soapEnvelope.createQName("type", "xsi"), "xsd:string")
                    .addTextNode(trigger_url);
            pcs.lap("send");

            // Send and fetch response
            SOAPMessage soapResponse2 = SOAPUtil.sendMessage(soapRequest2, this.passportUrl);
            pcs.lap("received");

            // Extract OK or KO (in practice: true or false..)
            NodeList l = soapResponse2.getSOAPBody().getElementsByTagName("return");
            if (l.getLength() > 0) {
                Node n = l.item(0);
                pcs.lap("handled").log();
                // Only a return of "true" (any case, outer whitespace ignored) counts as success.
                // Any other text means false.
                return n.getTextContent().trim().equalsIgnoreCase("true");
            }
        } catch (SOAPException e) {
            LoggerFactory.getLogger(DSPassportServicesSOAP.class).error("SOAPException while 3DPassport addUpdateNotificationTargetURL", e);
        } catch (MalformedURLException e) {
            LoggerFactory.getLogger(DSPassportServicesSOAP.class).error("MalformedURLException while 3DPassport addUpdateNotificationTargetURL", e);
        }

        // Reached on a SOAP or URL failure, or when no return element is present.
        pcs.lap("handled").log();
        return false;
    }

    /**
     * Asks the passport service to invite the email on behalf of the manager.
     * @return the child elements of the return node by name (e.g. "hashkey"), empty if down or failed
     */
    public Map<String, Object> sendInvitation(Context context, String manager, String email) {
        Map<String, Object> result = new HashMap<>();
        if (!this.up) {
            LoggerFactory.getLogger(DSPassportServicesSOAP.class).error("Passport is down or getLogin failed, cannot call sendInvitation at {}", this.passportUrl);
            return result;
        }
        try {
            SOAPMessage soapRequest2 = SOAPUtil.newSOAPMessage();
            SOAPEnvelope soapEnvelope = soapRequest2.getSOAPPart().getEnvelope();
            SOAPBodyElement bodyElement = soapRequest2.getSOAPBody().addBodyElement(soapEnvelope.createQName("sendInvitation", "urn"));
            bodyElement.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            SOAPUtil.addSKeyNode(soapEnvelope, bodyElement, this.ssocas);
            bodyElement.addChildElement(soapEnvelope.createName("manager"))
                    .addAttribute(soapEnvelope.createQName("type", "xsi"), "xsd:string").addTextNode(manager);
            bodyElement.addChildElement(soapEnvelope.createName("email"))
                    .addAttribute(soapEnvelope.createQName("type", "xsi"), "xsd:string").addTextNode(email);
            NodeList l = SOAPUtil.sendMessage(soapRequest2, this.passportUrl).getSOAPBody().getElementsByTagName("return");
            if (l.getLength() > 0) {
                NodeList children = l.item(0).getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    result.put(children.item(j).getNodeName(), children.item(j).getTextContent().trim());
                }
            }
        } catch (SOAPException | MalformedURLException e) {
            LoggerFactory.getLogger(DSPassportServicesSOAP.class).error("Exception while 3DPassport sendInvitation", e);
        }
        return result;
    }
}
