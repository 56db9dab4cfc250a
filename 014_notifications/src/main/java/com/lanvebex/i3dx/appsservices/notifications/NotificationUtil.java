package com.lanvebex.i3dx.appsservices.notifications;

import com.lanvebex.i3dx.appsservices.notifications.exception.NotifException;
import com.lanvebex.i3dx.appsservices.notifications.nomatrix.NotifConf;
import com.lanvebex.i3dx.appsservices.notifications.nomatrix.NotificationBasicUtil;

import java.io.BufferedReader;
import java.io.IOException;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic calls to server notification server
 */
public class NotificationUtil {

	private static final Logger logger = LoggerFactory.getLogger(NotificationUtil.class);

	/**
	 * Reads four properties of the eServiceSystemInformation.tcl program; the four arguments are
	 * property names, not values. Only the first line of each MQL result is used.
	 */
	private static NotifConf getConnectionData(Context context, String serverUrl, String technoVersion, String u,
			String p) throws NotifException {
		try {
			// get the value of MessagingURL
			String mql = "print program eServiceSystemInformation.tcl select property[" + serverUrl
					+ "].value dump |";
			BufferedReader result = new BufferedReader(MQLCommand.runCommandStream(context, mql));

			// readLine returns null when the command prints nothing; the checks further down
			// treat null the same as an empty value.
			String url = result.readLine();
			result.close();

			// get the value of MessagingFactory
			mql = "print program eServiceSystemInformation.tcl select property[" + technoVersion + "].value dump |";
			result = new BufferedReader(MQLCommand.runCommandStream(context, mql));

			String factory = result.readLine();
			result.close();

			// get the value of MessagingService
			mql = "print program eServiceSystemInformation.tcl select property[" + u + "].value dump |";
			result = new BufferedReader(MQLCommand.runCommandStream(context, mql));

			String user = result.readLine();
			result.close();

			// get the value of MessagingSecretKey
			mql = "print program eServiceSystemInformation.tcl select property[" + p + "].value dump |";
			result = new BufferedReader(MQLCommand.runCommandStream(context, mql));

			String credentials = result.readLine();
			result.close();

			logger.debug("value : \nurl = {} \nfactory = {} \nuser = {}", url, factory, user);
			// Url, factory and user are logged, but the credentials never are. Each empty value
			// fails with code 1 before the shared configuration is touched.
			if (url == null || url.isEmpty())
				throw new NotifException("url is not set", 1);
			if (factory == null || factory.isEmpty())
				throw new NotifException("factory is not set", 1);
			if (user == null || user.isEmpty())
				throw new NotifException("user is not set", 1);
			if (credentials == null || credentials.isEmpty())
				throw new NotifException("credentials are not set", 1);

			// The configuration is a shared instance that is reinitialised on every call, so the
			// senders hold this class's lock until they have sent. The factory value is checked
			// for emptiness but never passed to init.
			NotifConf instance = NotifConf.getInstance();
			instance.init(url, user, credentials);
			return instance;
		} catch (IOException | MatrixException e) {
			throw new NotifException("exception in getConnectionData()", 1, e);
		}
	}

	/**
	 * Send a notification to the Server using only MOM
	 * 
	 * @param context User Context data
	 * @param text    the text to send
	 * @return the response of the notification server
	 * @throws NotifException
	 */
	public static synchronized String sendNotification(Context context, String text) throws NotifException {
		logger.debug("IN sendNotification");
		/* -- get 4 mandatory environment properties */
		try {
			NotifConf conf = getConnectionData(context, "MessagingURL", "MessagingFactory", "MessagingService",
					"MessagingSecretKey");
			logger.debug("------------ type : {}------------------", conf.getType());
			return NotificationBasicUtil.sendNotification(conf, text);
		} catch (NotifException e) {
			logger.error("Exception in sendNotification", e);
			throw new NotifException("Exception in sendNotification while using MOM", e);
		}
	}

	/**
	 * Send a notification to the Server using MOM on First try and WebService as
	 * Fallback
	 * 
	 * @param context User Context data
	 * @param text    the text to send
	 * @param url     the Web Service url used as fallback
	 * @param timeout the Web Service timeout
	 * @return String Result
	 * @throws NotifException
	 */
	public static synchronized String sendNotification(Context context, String text, String url, int timeout) throws NotifException {
		// Stays empty only if the fallback send returns an empty string. A failure in the fallback
		// propagates as NotifException.
		String ret = "";
		logger.debug("IN sendNotification");
		/* -- get 4 mandatory environment properties */
		try {
			NotifConf conf = getConnectionData(context, "MessagingURL", "MessagingFactory", "MessagingService",
					"MessagingSecretKey");
			logger.debug("------------ type : {}------------------", conf.getType());
			ret = NotificationBasicUtil.sendNotification(conf, text);
		} catch (NotifException e) {
			logger.error("Exception in sendNotification using MOM", e);
			NotifConf conf = NotifConf.getInstance();
			conf.init(url, timeout);
			logger.debug("------------ type : {}------------------", conf.getType());
			ret = NotificationBasicUtil.sendNotification(conf, text);
		}
		return ret;
	}

	/**
	 * Send a notification to the Server using MOM; the url is not used
	 * 
	 * @param context
	 * @param text
	 * @param notifurl
	 * @deprecated
	 * @throws NotifException
	 */
	@Deprecated
	public static synchronized void sendNotification(Context context, String text, String notifurl) throws NotifException {
		logger.debug("IN sendNotification");
		/* -- get 4 mandatory environment properties */
		try {
			NotifConf conf = getConnectionData(context, "MessagingURL", "MessagingFactory", "MessagingService",
					"MessagingSecretKey");
			NotificationBasicUtil.sendNotification(conf, text);
		} catch (NotifException e) {
			logger.error("Exception in sendNotification", e);
			throw new NotifException("Exception in sendNotification while using MOM", e);
		}
		logger.debug("sendNotification OUT");
	}

	/**
	 * Send a notification to the Notification Server using Web Service
	 * 
	 * @param text
	 * @param url
	 * @return the response of the notification server
	 * @throws NotifException
	 * @deprecated
	 */
	@Deprecated
	public static synchronized String sendWSNotification(String text, String url) throws NotifException {
		NotifConf conf = NotifConf.getInstance();
		// The timeout is fixed at 10000, the same value the other overload takes as a parameter.
		conf.init(url, 10000);
		return NotificationBasicUtil.sendNotification(conf, text);
	}

	/**
	 * Send a notification to the Server using MOM and return its response
	 * 
	 * @param context User Context data
	 * @param text    Text to display
	 * @return response from the NotificationServer
	 * @throws NotifException
	 * @deprecated
	 */
	@Deprecated
	public static synchronized String sendReceiveNotification(Context context, String text) throws NotifException {
		logger.debug("IN sendNotification");
		/* -- get 4 mandatory environment properties */
		try {
			NotifConf conf = getConnectionData(context, "MessagingURL", "MessagingFactory", "MessagingService",
					"MessagingSecretKey");
			return NotificationBasicUtil.sendNotification(conf, text);
		} catch (NotifException e) {
			logger.error("Exception in sendNotification while using MOM");
			throw new NotifException("Exception in sendNotification while using MOM", e);
		}
	}

	/**
	 * Send a notification to the Notification Server using MOM; the url is not
	 * used
	 * 
	 * @param context
	 * @param text
	 * @param notifurl
	 * @throws NotifException
	 * @deprecated
	 */
	@Deprecated
	public static String sendReceiveNotification(Context context, String text, String notifurl) throws NotifException {
		// The notifurl argument is ignored.
		return sendReceiveNotification(context, text);
	}

	/**
	 * Send a notification to the Server (MOM, or Web Service if MOM does not
	 * work)
	 * 
	 * @param context
	 * @param text
	 * @param notifurl
	 * @throws NotifException
	 * @deprecated
	 */
	@Deprecated
	public static String sendReceiveNotificationMoMAndWS(Context context, String text, String notifurl)
			throws NotifException {
		String ret = "";
		try {
			ret = sendReceiveNotification(context, text);
			return ret;
		} catch (NotifException e) {
			// Only a MOM failure triggers the web service call. An exception from that call
			// reaches the caller without the MOM one.
			logger.error("Exception in sendStartupNotification while using MOM, try correction using WS : {}", notifurl);
			ret = sendWSNotification(text, notifurl);
			return ret;
		}
	}

}
