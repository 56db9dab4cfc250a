/*
 * Sends UI alerts about changes in platform access to the notifications service. For each entry of
 * responseToMap with a known state code, sendStates builds an alert that names the platform and
 * carries a message key for that code. It then sends the alert to the cluster whose name
 * responseToClientName gives for the same key. A failure on one entry is logged and the loop moves
 * on to the next.
 */
package com.lanvebex.i3dx.appsservices.util;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.Notification;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.NotificationBuilder;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.NotificationBuilderException;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.NotificationService;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.client.notifications.exception.NotifException;
import com.lanvebex.i3dx.client.notifications.nomatrix.NotifConf;
import com.lanvebex.i3dx.client.notifications.nomatrix.NotificationClientBasicUtil;
import com.calnera.apps.domain.util.FrameworkException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class provides Services to communicate with the notification Platform
 */
public class NotificationServices {

	private static final Logger logger = LoggerFactory.getLogger(NotificationServices.class);

    
    public static void sendStates(Matrix m, Map<String,Integer> responseToMap, Map<String,String> responseToClientName , String memberId) {
		final String STATEID = "X3DPMMR_AP";
		String title = "";
		for (Map.Entry<String, Integer> entry : responseToMap.entrySet()) {
			Set values = new HashSet<>();
			String message = null;
			// A null code skips the entry. An Integer's text is never empty, so the null test is
			// the one that matters.
			if (entry.getValue() != null && !entry.getValue().toString().isEmpty()) {
				// The same lookup supplies both the platform name in the alert and the cluster
				// used for sending.
				values.add(NotificationBuilder.createEntry("platform", responseToClientName.get(entry.getKey())));
				// Codes 0 to 3 choose the reactivated, removed, deleted and expired message keys
				// in that order.
				switch (entry.getValue()) {
				case 0:
					message = "platform.reactivated.access";
					break;
				case 1:
					message = "platform.removed.access";
					
					break;
				
				case 2:
					message = "platform.deleted.access";
					break;
	
				case 3:
					message = "platform.expired.access";
					
					break;
	
				default:
					// Any other code sends no alert for this entry.
					continue;
				}
				try {
					String alert = NotificationBuilder.createAlert(Notification.NotifType.NOTIF_UI, entry.getKey(), memberId, "appID", STATEID,
							message, values, NotificationService.AppId.X3DPMMR_AP, "role.platform.state");
					sendToNotification(alert, m, responseToClientName.get(entry.getKey()));
				} catch (FrameworkException | NotifException | NotificationBuilderException e) {
					// Catching here lets the other entries still be notified.
					logger.error("NotifException:{}", e);
				}
			}
		}
	}    

    public static void sendToNotification(String message,Matrix m,String clusterName) throws NotifException, FrameworkException
    { 
        // Service URLs are looked up for each call, keyed by cluster, with the cloud flag taken
        // from the Matrix context.
        Map<?,?> URLs = URLServices.getServiceURL(m, clusterName, (EnvPropertyUtil.isCloud(m.getContext())));
        // If the map has no entry under this key, the string concatenation yields
        // "null/api/notify".
        String notificationsURL = (String) URLs.get("3DNotifications".toUpperCase())+"/api/notify";
        NotifConf conf = NotifConf.getInstance();
        // NotifConf is a shared instance, so holding its lock keeps init and send together and
        // stops another thread from swapping the URL before this send.
        synchronized (conf) {
            conf.init(notificationsURL,10000);
            NotificationClientBasicUtil.sendNotification(conf, message);
        }
    }
    
   
}
