/*
 * Sends a notification text either as a JMS request/reply or as an HTTP web-service call, and
 * returns the reply text. The one-argument method uses JMS only and wraps any failure. The other
 * two pick the route from the url argument. When it is empty or contains "intf", they try JMS
 * first and fall back to the web service path only when JMS throws NotifException. Otherwise they
 * go straight to the web service. Both fallback and direct paths configure the shared NotifConf
 * singleton with url and timeout before handing it to NotificationClientBasicUtil.
 */
package com.lanvebex.i3dx.client.notifications;

import com.lanvebex.i3dx.client.notifications.exception.NotifException;
import com.lanvebex.i3dx.client.notifications.nomatrix.NotifConf;
import com.lanvebex.i3dx.client.notifications.nomatrix.NotificationClientBasicUtil;

import jakarta.jms.ConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationClientUtil {
	private final static Logger logger = LoggerFactory.getLogger(NotificationClientUtil.class);

	/**
	 * @param notification : to send
	 * @return : the response
	 * @throws NotifException
	 */
	public static String sendNotification(String notification) throws NotifException {
		String result = "";
		logger.debug("IN sendNotification");
		try {
			logger.debug("------------ type : {}------------------: MOM Only");
			// Uses the JMS factory cached or looked up by NotificationClientBasicUtil; there is no
			// fallback here, so a JMS failure always ends in a new NotifException wrapping the
			// original.
			result= NotificationClientBasicUtil.sendReceiveNotificationMBC(notification);
		} catch (NotifException e) {
			logger.error("Exception in sendNotification", e);
			throw new NotifException("Exception in sendNotification while using MOM", e);
		}
		return result;
	}
	
	/**
	 * @param notification : to send
	 * @param url : if no matrix on premise only
	 * @param httpTimeOut : if no matrix on premise only
	 * @return the response
	 * @throws NotifException
	 */
	public static String sendNotification(String notification,String url,int httpTimeOut) throws NotifException {
		String result = "";
		logger.debug("IN sendNotification");
		if(url.isEmpty() || url.contains("intf")){
			try {
				logger.debug("------------ type : {}------------------: " +"MOM");
				result= NotificationClientBasicUtil.sendReceiveNotificationMBC(notification);
			} catch (NotifException e) {
				logger.error("Exception in sendNotification using MOM",e);
				NotifConf conf = NotifConf.getInstance();
				// NotifConf is one shared instance, so init and send run under its lock; this
				// keeps another thread's init from changing the url or timeout between this
				// thread's init and its send.
				synchronized (conf) {
					conf.init( url, httpTimeOut); 
					logger.debug("------------ type : {}------------------",conf.getType());
					// The transport is chosen by conf.getType() after init. Types 1 and 3 may try
					// JMS again through the looked-up factory rather than the one that just
					// failed.
					result= NotificationClientBasicUtil.sendNotification(conf,notification);		
				}
			}
		}else{
			logger.debug("OnPremise env directly using webservice way");
			NotifConf conf = NotifConf.getInstance();
			synchronized (conf) {
				conf.init( url, httpTimeOut); 
				logger.debug("------------ type : {}------------------",conf.getType());
				result= NotificationClientBasicUtil.sendWSNotification(conf,notification);			
			}
		}
		return result;
	}
	
	/**
	 * @param factory : JMS connection factory
	 * @param notification : to send
	 * @param url : if no matrix on premise only
	 * @param httpTimeOut : if no matrix on premise only
	 * @return the response
	 * @throws NotifException
	 */
	public static String sendNotification(ConnectionFactory factory, String notification,String url,int httpTimeOut) throws NotifException {
		String result = "";
		logger.debug("IN sendNotification using Existing MOM");
		// Same routing as the two-argument overload, but the first JMS attempt uses the caller's
		// factory. The fallback through NotifConf does not receive that factory.
		if(url.isEmpty() || url.contains("intf")){
			try {
				logger.debug("------------ type : {}------------------: "+"MOM");
				result= NotificationClientBasicUtil.sendReceiveNotificationMBC(factory, notification);
			} catch (NotifException e) {
				logger.error("Exception in sendNotification using MOM",e);
				NotifConf conf = NotifConf.getInstance();
				synchronized (conf) {
					conf.init( url, httpTimeOut); 
					logger.debug("------------ type : {}------------------",conf.getType());
					result= NotificationClientBasicUtil.sendNotification(conf,notification);		
				}
			}
		}else{
			logger.debug("OnPremise env directly using webservice way");
			NotifConf conf = NotifConf.getInstance();
			synchronized (conf) {
				conf.init( url, httpTimeOut); 
				logger.debug("------------ type : {}------------------",conf.getType());
				result= NotificationClientBasicUtil.sendWSNotification(conf,notification);			
			}
		}
		return result;
	}	
	
}
