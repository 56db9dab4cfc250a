/*
 * Posts a JSON payload to a notification web service over HTTP and tags each request with a header
 * holding the SHA-1 hex digest of a fixed prefix plus the payload. The two public sendNotification
 * overloads check their config first. The NotifConf overload needs an initialized config of type 2
 * or 3, and the other needs a non-null config with a non-empty URL. Both pass the URL and timeout
 * through sendWSNotification into sendNotif. I/O and digest failures are logged and give back an
 * empty string, while a non-200 status throws a RuntimeException.
 */
package com.lanvebex.i3dx.appsservices.notifications.nomatrix;

import com.lanvebex.i3dx.appsservices.notifications.exception.NotifException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationLightClient {
    private static final Logger logger = LoggerFactory.getLogger(NotificationLightClient.class);

    public static final String TOPICNAME = "Notifications.3DNotifications/results"; //$NON-NLS-N$
    public static final String QUEUENAME = "Notifications.3DNotifications/notifications"; //$NON-NLS-N$

	/**
	 * Return SHA1 as a lowercase hex string
	 * @param input text to hash (UTF-8)
	 * @return hex digest
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException 
	 */
	private static String sha1(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		
	    MessageDigest mDigest = MessageDigest.getInstance("SHA1");
	    byte[] result = mDigest.digest(input.getBytes("UTF-8"));
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < result.length; i++) {
	        // Adding 0x100 makes every byte three hex digits, so substring(1) keeps a zero-padded
	        // pair; for example, byte 0x0a becomes 0x10a, then "10a", then "0a".
	        sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
	    }
	    
	    return sb.toString();
	    
	}

	
	/**
	 * Send notification with Webservice 
	 * @param config configuration holding the WS url and timeout
	 * @param payload JSON payload
	 */
	private static String sendWSNotification(NotifConf config, String payload) 
	{
		return sendNotif(config.getNotifWSUrl(),config.getHttpTimeout(),payload);
	
	}
	private static String sendWSNotification(NotificationLightClientConfig config, String payload) 
	{
		return sendNotif(config.getNotifWSUrl(),config.getHttpTimeout(),payload);
	
	}
	
	private static String sendNotif(String notifWSUrl, int httpTimeout, String payload ) {

		logger.debug("IN sendWSNotification");
		try {
			URL url = new URL(notifWSUrl);
			String magicWord = "33646e6f746966636174696f6e";
			// The digest covers the exact payload string, so the body written below must be that
			// same unchanged string for the header to match it.
			String hashedMagicWord = sha1(magicWord+payload);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			// Only the read timeout comes from the config; the connect step keeps the connection's
			// default timeout.
			conn.setReadTimeout(httpTimeout);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("x-3dnotification", hashedMagicWord);
	
			OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			out.write(payload);
			out.flush();
	
			// Check the response status
			if (conn.getResponseCode() != 200) {
				throw new RuntimeException("Failed : HTTP error code : " + conn.getResponseCode());
			}

			logger.debug("response from WS : {}", conn.getResponseMessage());
            
			conn.disconnect();
			return conn.getResponseMessage();
			
	        
		} catch (IOException | NoSuchAlgorithmException e) {
			logger.error("Exception in sendNotification", e);
		}	
		logger.debug("sendWSNotification OUT");
        return "";
	}


    /**
     * Send notification (wrapper inside)
     * @param payload JSON payload
     * @return response message of the WS, or an empty string on failure
     * @throws NotifException 
     */
    public static String sendNotification(NotifConf config, String payload) throws NotifException
    {
        if(config.isInit())
        {
            // Types 2 and 3 both take the web-service path, and every other type value is rejected
            // as a wrong state.
            switch (config.getType())
            {
                case 2 : 
                case 3 : 
                    return sendWSNotification(config, payload);
                 default : 
                    throw(new NotifException("NotifConf is in a wrong state"));
            }
        }
        else
        {
            throw(new NotifException("NotifConf was not initialized"));
        }
    }
    
    public static String sendNotification(NotificationLightClientConfig config, String payload) throws NotifException
    {
        if(config!=null && !config.getNotifWSUrl().isEmpty())
        {
        	return sendWSNotification(config, payload);            
        }
        else
        {
            throw(new NotifException("NotifConf was not initialized"));
        }
    }
	

}
