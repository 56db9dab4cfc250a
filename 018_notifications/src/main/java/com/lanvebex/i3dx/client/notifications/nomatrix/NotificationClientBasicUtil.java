/*
 * Carries notifications over two transports: a JMS request/reply exchange and an HTTP POST. It
 * also has a dispatcher that picks one of them, or a JMS-then-HTTP mix, from a NotifConf type. The
 * JMS methods send a text message to a fixed queue and name a fixed topic as the reply
 * destination. They tag the message with a random correlation ID and wait briefly for a matching
 * reply on that topic. The reply JSON's "message" value becomes the result. A missing or empty
 * reply is turned into a synthetic status-418 JSON array. The connection factory found by JNDI
 * lookup is kept in a static field and reused by later calls.
 */
package com.lanvebex.i3dx.client.notifications.nomatrix;

import com.lanvebex.i3dx.client.notifications.exception.NotifException;

import jakarta.annotation.Resource;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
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
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationClientBasicUtil {
	
	private final static Logger logger = LoggerFactory.getLogger(NotificationClientBasicUtil.class);
	
	public static final String TOPICNAME = "Notifications.3DNotifications/results";
	public static final String QUEUENAME = "Notifications.3DNotifications/notifications";	
	/**
	 * Time to live in milliseconds (300000 ms is five minutes); a request not consumed from the
	 * queue within that time expires.
	 */
	private static final long TTL = 300000;
	
	/**
	 * Annotated for container injection. The one-argument JMS method fills it by JNDI lookup when
	 * it is still null. After that, the same factory serves every later call, including the
	 * fallback paths in NotificationClientUtil.
	 */
	@Resource(name = "MOMConnectionFactory", type = ConnectionFactory.class)
	private static ConnectionFactory connectionFactory = null;	
	
	/**
	 * Returns the SHA-1 digest as 40 lowercase hex characters. Adding 0x100 and dropping the first
	 * character pads each byte to two digits; for example, byte 0x0a gives 10+256=266, which is
	 * "10a" and becomes "0a".
	 */
	private static String sha1(String input)throws NoSuchAlgorithmException,UnsupportedEncodingException {
        MessageDigest mDigest = MessageDigest.getInstance("SHA1");
        byte[] result = mDigest.digest(input.getBytes("UTF-8"));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < result.length; i++) {
            sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
	}	
	
	/**
	 * Send a notification using JMS Provider if existing using new MBC mode
	 * @param notification : the string body of the webservice
	 * @return the response
	 * @throws NotifException
	 */
	public static String sendReceiveNotificationMBC(String notification) throws NotifException {
		logger.info("============== ###### IN sendReceiveNotification New MBC with MDB ===============");
		// Lookup happens only on the first call that finds no factory; a NamingException becomes a
		// NotifException so callers can fall back.
		if(connectionFactory == null) {
			try {
				InitialContext context = new InitialContext();
		
				connectionFactory = (ConnectionFactory) context
						.lookup("java:comp/env/MOMConnectionFactory");
			} catch (NamingException ex) {
				logger.error("Exception in sendNotification while using MOM");
				throw new NotifException("Exception in sendNotification while using MOM", ex);
			}
		}
		// Try-with-resources closes the session and then the connection on every exit, including
		// the early returns. start() is needed or the consumer would receive nothing.
		try (Connection conn = connectionFactory.createConnection();) {
			conn.start();
			try (Session session = conn.createSession();) {
				Queue queue = session.createQueue(QUEUENAME);
				Topic topic = session.createTopic(TOPICNAME);
				// Create the producer
				MessageProducer producer = session.createProducer(queue);
				producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				producer.setTimeToLive(TTL);
				
				Message message = session.createTextMessage(notification);
				message.setJMSReplyTo(topic);
				message.setJMSCorrelationID("3DNotif:" + createRandomString());
				
				// The consumer is created before the send because a non-durable topic subscriber
				// only gets messages published after it exists. The selector keeps only the reply
				// carrying this request's correlation ID. The hex suffix has no quote characters,
				// so the selector string stays well formed.
				MessageConsumer consumer = session.createConsumer(topic, "JMSCorrelationID = '" + message.getJMSCorrelationID() + "'");
				
				// Send the message to MDB
				producer.send(message);
				// Waits at most 2000 ms; on timeout receive returns null and the caller gets a 418
				// array rather than an exception.
				TextMessage replyMessage = (TextMessage) consumer.receive(2000);
	            if(replyMessage==null) {
	            	logger.debug("ReceiveNotification RESULT : no message received");
	            	return "[{\"statusCode\":418,\"statusResponse\":\"notification received result is null\"}]";
	            }
	            
	            if(!replyMessage.getText().isEmpty()){
		            String result="";

					JsonObject json =  Json.createReader(new ByteArrayInputStream(replyMessage.getText().getBytes())).readObject();
		            // The code is the JSON value's text form. A numeric 200 gives "200" and
		            // matches the first case, whereas a JSON string "200" would keep its quotes
		            // and fall to default.
		            String code = json.get("code").toString();
		            String replyText;
		            // An array "message" is returned as serialised JSON text; otherwise it is read
		            // as a JSON string.
		            if(json.get("message") instanceof JsonArray) {
		            	replyText = json.get("message").toString();
		            }else {
		            	 replyText = json.getString("message");
		            }
		            
		            // Every branch returns replyText; only code "200" can alter it, and the other
		            // two cases differ just in their log line.
		            switch (code) {
		            case "200":             		
		            	result=replyText;
		        		// A notif_ui notification without a platformID gets this noted in the second field of the result
		        		if(notification.toLowerCase().contains("notif_ui") && !notification.toLowerCase().contains("platformid")){
		        				String[] split = replyText.split(",");
		        				split[1]=split[1].substring(0,split[1].length()-1)+" but platformID is missing\"";
		        				result=String.join(",", split);
		        		
		        		}
		        		
		        		logger.debug("sendNotification RESULT status : 200 message : {}", result);
		            	break;
		            case "40":
		            	result=replyText;
		            	logger.debug("sendNotification RESULT status : 40 message : {}", replyText);
		            	break;
		            default: 
		            	result=replyText;
		            	logger.debug("ReceiveNotification error : {}", replyText);
		            }
		            return result;
	            }
	            else{
	            	logger.debug("ReceiveNotification from MOM result : {}", replyMessage.toString());
			        return "[{\"statusCode\":418,\"statusResponse\":\"notification received result is empty\"}]";
	            }
			}
		} catch (JMSException ex) {
			logger.error("Exception in sendNotification while using MOM");
			throw new NotifException("Exception in sendNotification while using MOM", ex);
		}
	}
	
	/**
	 * Send a message using JMS Provider if a Pre Existing ConnectionFactory connectionFactory is given  
	 * @param connectionFactory : the connection factory to use
	 * @param notification : the string body of the webservice
	 * @return the response
	 * @throws NotifException
	 */
	public static String sendReceiveNotificationMBC(ConnectionFactory connectionFactory, String notification) throws NotifException {
		logger.info("============== ###### IN sendReceiveNotification New MBC with Existing ConnectionFactory ===============");
		
		// The parameter shadows the static field, so this overload never looks up or caches a
		// factory. Apart from that, the exchange and reply handling match the one-argument
		// version.
		try (Connection conn = connectionFactory.createConnection();) {
			conn.start();
			try (Session session = conn.createSession();) {
				Queue queue = session.createQueue(QUEUENAME);
				Topic topic = session.createTopic(TOPICNAME);
				// Create the producer
				MessageProducer producer = session.createProducer(queue);
				producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				producer.setTimeToLive(TTL);
				
				Message message = session.createTextMessage(notification);
				message.setJMSReplyTo(topic);
				message.setJMSCorrelationID("3DNotif:" + createRandomString());
				
				MessageConsumer consumer = session.createConsumer(topic, "JMSCorrelationID = '" + message.getJMSCorrelationID() + "'");
				
				// Send the message to MDB
				producer.send(message);
				TextMessage replyMessage = (TextMessage) consumer.receive(2000);
	            if(replyMessage==null) {
	            	logger.debug("ReceiveNotification RESULT : no message received");
	            	return "[{\"statusCode\":418,\"statusResponse\":\"notification received result is null\"}]";
	            }
	            
	            if(!replyMessage.getText().isEmpty()){
		            String result="";

					JsonObject json =  Json.createReader(new ByteArrayInputStream(replyMessage.getText().getBytes())).readObject();
		            String code = json.get("code").toString();
		            String replyText;
		            if(json.get("message") instanceof JsonArray) {
		            	replyText = json.get("message").toString();
		            }else {
		            	 replyText = json.getString("message");
		            }
		            
		            switch (code) {
		            case "200":             		
		            	result=replyText;
		        		// A notif_ui notification without a platformID gets this noted in the second field of the result
		        		if(notification.toLowerCase().contains("notif_ui") && !notification.toLowerCase().contains("platformid")){
		        				String[] split = replyText.split(",");
		        				split[1]=split[1].substring(0,split[1].length()-1)+" but platformID is missing\"";
		        				result=String.join(",", split);
		        		
		        		}
		        		
		        		logger.debug("sendNotification RESULT status : 200 message : {}", result);
		            	break;
		            case "40":
		            	result=replyText;
		            	logger.debug("sendNotification RESULT status : 40 message : {}", replyText);
		            	break;
		            default: 
		            	result=replyText;
		            	logger.debug("ReceiveNotification error : {}", replyText);
		            }
		            return result;
	            }
	            else{
	            	logger.debug("ReceiveNotification from MOM result : {}", replyMessage.toString());
			        return "[{\"statusCode\":418,\"statusResponse\":\"notification received result is empty\"}]";
	            }
			}
		} catch (JMSException ex) {
			logger.error("Exception in sendNotification while using MOM");
			throw new NotifException("Exception in sendNotification while using MOM", ex);
		}
	}	
	
	/**
	 *  Notifications by a simple web service call
	 * @param conf 
	 *  @contains :
	 * 		notifWSUrl : "http://localhost:3000/3DNotifications"
	 * 		httpTimeout : 10000
	 * 		connectTimeout : 30000
	 * @param notification : the string body of the webservice
	 * @return the response
	 * @throws NotifException
	 */
	public static String sendWSNotification(NotifConf conf,String notification) throws NotifException {
		URL url = null;
		String responseString = null;
		HttpURLConnection httpCon = null;
		Integer responseCode = null;

		logger.debug("IN sendWSNotification");
		try {
			url = new URL(conf.getNotifWSUrl());
			// The header value is the SHA-1 hex of a fixed prefix followed by the exact body text,
			// so any change to the body changes the header.
			String notificationKey = sha1("33646e6f746966636174696f6e" + notification);
			httpCon = (HttpURLConnection)url.openConnection();
			// Needed before getOutputStream so the connection can carry a request body.
			httpCon.setDoOutput(true);
			
            // Both timeouts come from conf in milliseconds. Exceeding either raises
            // SocketTimeoutException, which is handled separately below.
            httpCon.setReadTimeout(conf.getHttpTimeout());
            httpCon.setConnectTimeout(conf.getConnectTimeout());
            
			httpCon.setRequestMethod("POST");
			httpCon.setRequestProperty("Content-Type", "application/json");
			httpCon.setRequestProperty("x-3dnotification", notificationKey);
			
			OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream(), StandardCharsets.UTF_8);
			out.write(notification);
			out.flush();
			// Closing the writer finishes the body before getResponseCode sends the request and
			// reads the status.
			out.close();
			
			responseCode = httpCon.getResponseCode();
 
			if (httpCon.getResponseCode() != 200) {
			    String errorMessage = httpCon.getErrorStream() == null ? "" : new BufferedReader(
			      new InputStreamReader(httpCon.getErrorStream())).lines()
			      .collect(Collectors.joining("\n"));
				  
				String code = null;
				String message = null;
			    // The lazy group captures everything between statusCode": and the next comma. For
			    // example, {"statusCode":404,"statusResponse":"Not found",...} gives code "404".
			    Matcher codeMatcher = Pattern.compile("statusCode\":(.*?),").matcher(errorMessage);
			    if (codeMatcher.find())
			    {
			    	code=codeMatcher.group(1);
			    }
			    Matcher messageMatcher = Pattern.compile("statusResponse\":\"(.*?)\",").matcher(errorMessage);
			    if (messageMatcher.find())
			    {
			       message = messageMatcher.group(1);
			    }

			    // If the error body has no statusCode, a status array is built from the HTTP
			    // status and reason phrase, e.g. [{"statusCode":503,"statusResponse":"Service
			    // Unavailable"}]. Otherwise the error body is returned unchanged.
			    if(code==null) {
			    	responseCode.toString();
					responseString = "[{\"statusCode\":"+ httpCon.getResponseCode() +",\"statusResponse\":\""+ httpCon.getResponseMessage() +"\"}]";
			    }else{
			    	responseString = errorMessage;
			    }
			}else{
				// Response lines are rejoined with "\n", so the original line endings are
				// normalised.
				responseString = new BufferedReader(
				      new InputStreamReader(httpCon.getInputStream())).lines()
				      .collect(Collectors.joining("\n"));
				
				// A notif_ui notification without a platformID gets this noted in the second field of the response
				if(notification.toLowerCase().contains("notif_ui") && !notification.toLowerCase().contains("platformid")){
						String[] split = responseString.split(",");
						split[1]=split[1].substring(0,split[1].length()-1)+" but platformID is missing\"";
						responseString=String.join(",", split);
				
				}
			}
		    httpCon.disconnect();
		} catch (SocketTimeoutException e) {
			throw new NotifException("SocketTimeoutException while using web service :", e);
		} catch (IOException | NoSuchAlgorithmException e) {
			logger.error("Exception in sendNotification", e);
			throw new NotifException("Exception in sendNotification while using web service", e);
		}
		logger.debug("sendWSNotification OUT");
		return responseString;
	}

	/**
	 * @param notification : the string body of the webservice
	 * @return the response
	 * @throws NotifException
	 */
	private static String sendReceiveNotificationMoMAndWS(NotifConf conf,String notification) throws NotifException {
		logger.debug("sendReceiveNotificationMoMAndWS Input : {}", notification);
		String result="";
		// Bodies longer than 6389 characters go only over HTTP, and one HTTP failure is followed
		// by a second attempt. Shorter bodies try JMS first and switch to HTTP when it throws
		// NotifException. In both cases, a failure on the last attempt propagates.
		if(notification.length()>6389){
			try{
					result= sendWSNotification(conf, notification);
			}catch(NotifException e2){
				result= sendWSNotification(conf, notification);	
			}
		}else{
			try{
				result= sendReceiveNotificationMBC(notification);

			}catch(NotifException e){
				logger.error("Exception in sendStartupNotification while using MOM, try correction using WS ", e);
				result= sendWSNotification(conf, notification);
			}		
		}    
		return result;
	}
	
	/**
	 * @param notifConf
	 * @param notification : the string body of the webservice
	 * @return the response
	 * @throws NotifException
	 */
	public static String sendNotification(NotifConf conf,String notification) throws NotifException {
		String result="";
		// init must have run first. Type 1 uses JMS with the cached or looked-up factory, type 2
		// uses HTTP and type 3 uses the size-based mix; any other type throws.
		if(conf.isInit()){
			switch (conf.getType()) {
			case 1:
				result= sendReceiveNotificationMBC(notification);
				break;
			case 2:
				result= sendWSNotification(conf,notification);
				break;
			case 3:
				result= sendReceiveNotificationMoMAndWS(conf,notification);
				break;
			default: 
				throw new NotifException("NotifConf is in a wrong state");
			}
		}else {
			throw new NotifException("NotifConf was not initialized");
		}
		return result;
	}	


	/**
	 * Supplies the correlation ID suffix. A random 64-bit value is written in hex without leading
	 * zeros, so -1 gives "ffffffffffffffff" and 255 gives "ff".
	 */
	public static String createRandomString() {
		Random random = new Random();
		long randomLong = random.nextLong();
		return Long.toHexString(randomLong);
	}
	
}
