package com.lanvebex.i3dx.appsservices.notifications.nomatrix;

import com.lanvebex.i3dx.appsservices.notifications.exception.NotifException;

import jakarta.jms.DeliveryMode;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NotificationBasicUtil *
 * Allow you to send a payload to the NotificationService
 * You can specify if you want to use queue and Topic notification treatment and or Web service call
 *
 * You have to configure it by using the NotifConf.init(...) 
 * NotifConf.init allows you to choose what to use, WS, Queue or both. 
 * 
 */
public class NotificationBasicUtil {

    /**
     * 300000 ms, which is 5 minutes, before an unconsumed request expires.
     */
    private static final long TTL = 300000;

    private final static Logger logger = LoggerFactory.getLogger(NotificationBasicUtil.class);
    public static final String TOPICNAME = "Notifications.3DNotifications/results";
    public static final String QUEUENAME = "Notifications.3DNotifications/notifications";

    /**
     * Returns lowercase hex of the SHA-1 digest of the UTF-8 bytes, always 40 characters long.
     */
    private static String sha1(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest mDigest = MessageDigest.getInstance("SHA1");
        byte[] result = mDigest.digest(input.getBytes("UTF-8"));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < result.length; i++) {
            // Adding 0x100 and dropping the first digit keeps leading zeros. For example, byte
            // 0x0a becomes "10a", then "0a".
            sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    public static String sendWSNotification(NotifConf notifconf, String payload) throws NotifException {
        String messagedelivered = null;
        String signature = null;
        URL obj = null;
        HttpURLConnection conn = null;
        OutputStreamWriter out = null;
        logger.debug("IN sendWSNotification");

        try {
            // Using the Web Service you have to call this urls
            obj = new URL(notifconf.getNotifWSUrl());

            // The key is 3dnotification
            // Generation of the UI signature with Key = x-3dnotification
            signature = sha1("33646e6f746966636174696f6e" + payload);

            // Start of the Connexion
            // Creation of the information that need to be put in the header
            conn = (HttpURLConnection) obj.openConnection();
            // Required before getOutputStream() so the POST body can be written.
            conn.setDoOutput(true);
            conn.setReadTimeout(notifconf.getHttpTimeout()); // waiting the answer for X millisecond
            conn.setConnectTimeout(notifconf.getConnectTimeout()); // waiting the connection for X millisecond

            // We use the POST method
            conn.setRequestMethod("POST");

            // The message needs to be in Json Format
            conn.setRequestProperty("Content-Type", "application/json");

            // The key is 3dnotification
            // Signature = SHA1 with salt value "33646e6f746966636174696f6e" The key needs to be the HEX associated with "3dnotification"
            // (hex 33 64 6e 6f 74 69 66 63 61 74 69 6f 6e)
            // Put the Header here
            conn.setRequestProperty("x-3dnotification", signature);

            // MessageFormat
            out = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);

            // Send the json payload to the Notification Service
            out.write(payload);
            out.flush();
            out.close();
            Integer status = conn.getResponseCode();
            // On any status other than 200, the body is read from the error stream instead of the
            // input stream.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String status_code = null;
                String status_response = null;
                String sout = new BufferedReader(new InputStreamReader(conn.getErrorStream())).lines().collect(Collectors.joining("\n"));
                // The regex stops at the first comma after statusCode, so a value containing a
                // comma is cut short.
                Matcher matcher = Pattern.compile("statusCode\":(.*?),").matcher(sout);
                if (matcher.find()) {
                    status_code = matcher.group(1);
                }
                matcher = Pattern.compile("statusResponse\":\"(.*?)\",").matcher(sout);
                if (matcher.find()) {
                    status_response = matcher.group(1);
                }
                // If the body has no statusCode, a one-element JSON array is built from the HTTP
                // status line instead.
                if (status_code == null) {
                    status_code = status.toString();
                    status_response = conn.getResponseMessage();
                    messagedelivered = "[{\"statusCode\":" + conn.getResponseCode() + ",\"statusResponse\":\"" + conn.getResponseMessage() +
                        "\"}]";
                } else {
                    messagedelivered = sout;
                }
            } else {
                messagedelivered = new BufferedReader(new InputStreamReader(conn.getInputStream())).lines().collect(Collectors.joining("\n"));
                // The check is case-insensitive. It assumes the reply has a second comma-separated
                // field ending in a quote, and appends the note before that quote.
                if (payload.toLowerCase().contains("notif_ui") && !payload.toLowerCase().contains("platformid")) {
                    String mssg[] = messagedelivered.split(",");
                    mssg[1] = mssg[1].substring(0, mssg[1].length() - 1) + " but platformID is missing\"";
                    messagedelivered = String.join(",", mssg);
                }
            }
            conn.disconnect();
        } catch (SocketTimeoutException e) {
            // Timeouts are rethrown without logging, separately from other I/O failures.
            throw new NotifException("SocketTimeoutException while using web service :", e);
        } catch (IOException | NoSuchAlgorithmException e) {
            logger.error("Exception in sendNotification", e);
            throw new NotifException("Exception in sendNotification while using web service", e);
        }
        logger.debug("sendWSNotification OUT");
        return messagedelivered;

    }

    private static String sendReceiveNotificationMBC(NotifConf notifConf, String payload) throws NotifException {
        logger.debug("============== IN sendReceiveNotificationNEW ===============");
        if (!notifConf.isInit()) {
            logger.error("Configuration object is not initialized");
            throw new NotifException("Configuration object is not initialized");
        }
        Session session = null;
        try {
            /*
             *  Get a singleton MessageBusClient of the notification server. In case of failure, on next call, MBCInstance will return a subsequent client into *momClient* 
             */
            session = MBCInstance.getInstance().createSession("", false, Session.AUTO_ACKNOWLEDGE);
            // Requests go to a queue, but replies come back on a shared topic.
            Queue requestDestination = session.createQueue(QUEUENAME);
            Topic replyDestination = session.createTopic(TOPICNAME);

            TextMessage msg = session.createTextMessage();
            msg.setText(payload);

            /* 
             * Set message to receive a reply
             */
            msg.setJMSReplyTo(replyDestination);

            /* 
             * Set a matching CorrelationID
             */
            String correlationId = "3DNotif" + ":" + MessagingUtil.createRandomString();
            msg.setJMSCorrelationID(correlationId);

            MessageProducer producer = session.createProducer(requestDestination);
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            producer.setTimeToLive(TTL);

            // Created before send because a non-durable topic subscriber misses messages published
            // before it exists. The selector keeps only this request's reply.
            MessageConsumer consumer = session.createConsumer(replyDestination, "JMSCorrelationID = '" + correlationId + "'");

            producer.send(msg);

            // Waits at most 2000 ms and returns null on timeout, which is reported below as a 418
            // status.
            Message result = consumer.receive(2000);

            if (result == null) {
                logger.debug("ReceiveNotification RESULT : no message received");
                return "[{\"statusCode\":418,\"statusResponse\":\"notification received result is null\"}]";
            } else {
                // Assumes the reply is a TextMessage, otherwise the cast throws. An empty text
                // falls through to the "empty" 418 result.
                if (!((TextMessage) result).getText().isEmpty()) {
                    String messagedelivered = "";
                    JsonReader jsonReader = Json.createReader(new ByteArrayInputStream(((TextMessage) result).getText().getBytes()));
                    JsonObject object = jsonReader.readObject();
                    // toString() matches "200" only when code is a JSON number. A string code
                    // keeps its quotes and reaches default.
                    String status = object.get("code").toString();

                    // "message" may be an array, which is serialised, or a plain string. Any other
                    // JSON type throws.
                    String status_response = (object.get("message") instanceof JsonArray) ? object.get("message").toString()
                            : object.getString("message");
                    switch (status) {
                    // success
                    case "200":
                        if (payload.toLowerCase().contains("notif_ui") && !payload.toLowerCase().contains("platformid")) {
                            String res[] = status_response.split(",");
                            res[1] = res[1].substring(0, res[1].length() - 1) + " but platformID is missing\"";
                            status_response = String.join(",", res);
                        }
                        logger.debug("sendNotification RESULT status : 200 message : {}", status_response);
                        return status_response;
                        // error
                    case "40":
                        logger.debug("sendNotification RESULT status : 40 message : {}", status_response);
                        return status_response;
                    default:
                        logger.debug("ReceiveNotification error : {}", status_response);
                        return status_response;
                    }

                }
                logger.debug("ReceiveNotification from MOM result : {}", result.toString());
                return "[{\"statusCode\":418,\"statusResponse\":\"notification received result is empty\"}]";
            }
        } catch (JMSException | NamingException e) {
            logger.error("Exception in sendNotification while using MOM");
            throw new NotifException("Exception in sendNotification while using MOM", e);
        } finally {
            // A failure while closing replaces the method's return value or earlier exception with
            // a new NotifException.
            try {
                if (null != session) {
                    session.close();
                }
            } catch (JMSException e) {
                logger.error("Exception during closing session");
                throw new NotifException("Exception during closing session", e);
            }
        }
    }

    private static String sendReceiveNotificationMoMAndWS(NotifConf notifConf, String mail) throws NotifException {
        logger.debug("sendReceiveNotificationMoMAndWS Input : {}", mail);
        String status = "";
        // Payloads longer than 6389 characters never use the queue. They go through the web
        // service, with one retry.
        if (mail.length() > 6389) {
            try {
                status = sendWSNotification(notifConf, mail);
            } catch (NotifException e) {
                // Large payloads go through the web service only; retry it once
                status = sendWSNotification(notifConf, mail);
            }
        } else {
            try {
                status = sendReceiveNotificationMBC(notifConf, mail);
            } catch (NotifException e) {
                // Queue and Topic treatment failed. Try to correct with WS
                logger.error("Exception in sendStartupNotification while using MOM, try correction using WS ", e);
                // A second failure here is not caught, so the web service's exception reaches the
                // caller.
                status = sendWSNotification(notifConf, mail);
            }
        }
        return status;
    }

    /**
     * Send a payload (in a Json format) to the Notification Server
     * WS or queue&topic are possible methods
     * You need to initialize your NotifConf (singleton) with one of its init methods.
     * 
     * @param notifConf the notification configuration
     * @param payload the payload
     * @throws NotifException if the configuration is not usable or sending fails
     */
    public static String sendNotification(NotifConf notifConf, String payload) throws NotifException {

        if (notifConf.isInit()) {
            // Type 0 can occur only when isInit was set through setInit(true) without any init()
            // call.
            switch (notifConf.getType()) {
            case 1:
                // Using MOM
                return sendReceiveNotificationMBC(notifConf, payload);
            case 2:
                // Using WS
                return sendWSNotification(notifConf, payload);
            case 3:
                // Try MOM, falling back to WS
                return sendReceiveNotificationMoMAndWS(notifConf, payload);
            default:
                throw new NotifException("NotifConf is in a wrong state");
            }

        } else {
            throw new NotifException("NotifConf was not initialized");
        }
    }
}
