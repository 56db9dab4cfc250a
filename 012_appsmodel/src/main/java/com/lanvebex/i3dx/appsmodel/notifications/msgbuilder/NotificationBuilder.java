package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.JsonArray;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.Event.EventType;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.MessageActions.ActionType;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.Notification.NotifType;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.NotificationService.AppId;

/**
 * Static factory that turns recipients, message parts and service ids into the JSON string of one
 * notification. Every builder here dereferences platformId, so callers pass "" rather than null to
 * mean no platform.
 */
public class NotificationBuilder {
	private static final Logger logger = LoggerFactory.getLogger(NotificationBuilder.class);

	/**
	 * Created alert notification Use icon
	 * 
	 * @param type		   | Notification non transient Type : NOTIF_ALERT or
	 *                      | NOTIF_ALERT_RESPONSE
	 * 
	 * @param platformId   | Platform id associated to the notification, default
	 *                      | value can be empty
	 * 
	 * @param user         | - Targeted user
	 * @param iconUrl      | - Url of the icon to display
	 * @param iconName     | - Name of the icon to display
	 * @param nls          | - Text used
	 * @param data         | List of data for the text
	 * @param appId        | Applicative application identifier associated to the
	 *                      | notification
	 * 
	 * @param notification | Notification identifier regarding to the user's
	 *                      | settings behavior
	 * 
	 * @return JSON String
	 * 
	 * @throws NotificationBuilderException
	 */
	static public String createAlert(NotifType type, String platformId, String user, String iconUrl, String iconName, String nls, Set<Map.Entry<String, String>> data, AppId appId, String notification) throws NotificationBuilderException {
		// The single user is wrapped in a set so this overload can delegate to the set-based
		// createAlert. A null user is added as a null entry rather than being rejected here.
		Set<String> users = new HashSet<>();
		users.add(user);
		MessageIcon icon = new MessageIcon(iconUrl, iconName);
		com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.MessageNLS nlsMsg = new com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.MessageNLS(nls);
		// data must not be null, since it is iterated without a check. Pass an empty set when the
		// text has no parameters. Entries are copied in the set's iteration order.
		for (Entry<String, String> entry : data) {
			nlsMsg.addData(entry.getKey(), entry.getValue());
		}
		NotifMessage message = new NotifMessage();
		message.setIcon(icon);
		message.setNls(nlsMsg);
		// Delegates with no email and bForGroup false, like the other single-user overloads.
		return createAlert(type, platformId, users, message, appId, notification);
	}

	/**
	 * Created alert notification Use icon and iconStyle
	 * 
	 * @param type		   | Notification non transient Type : NOTIF_ALERT or
	 *                      | NOTIF_ALERT_RESPONSE
	 * 
	 * @param platformId   | Platform id associated to the notification, default
	 *                      | value can be empty
	 * 
	 * @param user         | - Targeted user
	 * @param iconUrl      | - Url of the icon to display
	 * @param iconName     | - Name of the icon to display
	 * @param iconStyle    | - Style of the icon to display
	 * @param nls          | - Text used
	 * @param data         | List of data for the text
	 * @param appId        | Applicative application identifier associated to the
	 *                      | notification
	 * 
	 * @param notification | Notification identifier regarding to the user's
	 *                      | settings behavior
	 * 
	 * @return JSON String
	 * 
	 * @throws NotificationBuilderException
	 */
	static public String createAlert(NotifType type, String platformId, String user, String iconUrl, String iconName, String iconStyle, String nls, Set<Map.Entry<String, String>> data, AppId appId, String notification) throws NotificationBuilderException {
		// Same flow as the icon-only overload. The only difference is that the icon is built with
		// a style.
		Set<String> users = new HashSet<>();
		users.add(user);
		MessageIcon icon = new MessageIcon(iconUrl, iconName, iconStyle);
		com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.MessageNLS nlsMsg = new com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.MessageNLS(nls);
		for (Entry<String, String> entry : data) {
			nlsMsg.addData(entry.getKey(), entry.getValue());
		}
		NotifMessage message = new NotifMessage();
		message.setIcon(icon);
		message.setNls(nlsMsg);
		return createAlert(type, platformId, users, message, appId, notification);
	}

	/**
	 * 
	 * Create a notification of type alert in a generic way.
	 * <p>
	 * For the moment, only individual user notification is supported
	 * 
	 * @param type		   | Notification non transient Type : NOTIF_ALERT or
	 *                      | NOTIF_ALERT_RESPONSE
	 *                      | <p>
	 * @param platformId   | Platform id associated to the notification, default
	 *                      | value can be empty
	 *                      | <p>
	 * @param users        | List of users to notify.
	 *                      | <p>
	 * @param message      | The Notification message
	 *                      | <p>
	 * @param appId        | Applicative application identifier associated to the
	 *                      | notification
	 *                      | <p>
	 * @param notification | Notification identifier regarding to the user's
	 *                      | settings behavior
	 * 
	 *                      | <p>
	 * @return The String representation of the Json Notification message
	 * @throws NotificationBuilderException
	 */
	static public String createAlert(NotifType type, String platformId, Set<String> users, NotifMessage message, AppId appId, String notification) throws NotificationBuilderException {
		return createAlert(type, platformId, users, message, appId, notification, null, false);
	}

	/**
	 * 
	 * Create a notification of type alert in a generic way.
	 * <p>
	 * For the moment, only individual user notification is supported
	 * 
	 * @param type		   | Notification non transient Type : NOTIF_ALERT or
	 *                      | NOTIF_ALERT_RESPONSE
	 *                      | <p>
	 * @param platformId   | Platform id associated to the notification, default
	 *                      | value can be empty
	 *                      | <p>
	 * @param users        | List of users to notify.
	 *                      | <p>
	 * @param message      | The Notification message
	 *                      | <p>
	 * @param appId        | Applicative application identifier associated to the
	 *                      | notification
	 *                      | <p>
	 * @param notification | Notification identifier regarding to the user's
	 *                      | settings behavior
	 * 
	 * @param email        | Notification email content
	 * 
	 *                      | <p>
	 * @return The String representation of the Json Notification message
	 * @throws NotificationBuilderException
	 */
	static public String createAlert(NotifType type, String platformId, Set<String> users, NotifMessage message, AppId appId, String notification, NotificationEmail email)
			throws NotificationBuilderException {
		return createAlert(type, platformId, users, message, appId, notification, email, false);
	}

	/**
	 * Core alert builder that the other createAlert overloads reach. Its exceptions are not
	 * wrapped, so a RuntimeException such as a null platformId propagates unchanged. createLink
	 * and createSysNotif wrap theirs.
	 */
	static public String createAlert(NotifType type, String platformId, Set<String> users, NotifMessage message, AppId appId, String notification, NotificationEmail email, boolean bForGroup)
			throws NotificationBuilderException {

		Notification notifMsg = new Notification();
		notifMsg.setType(type);

		// Each user is added in the set's iteration order. An empty set still builds a
		// notification with no user entries.
		for (String user : users) {
			notifMsg.addUser(user);
		}

		// platformId must be non-null. An empty value only skips the field and logs a warning, so
		// the notification is still built.
		if (!platformId.isEmpty()) {
			notifMsg.setPlatformId(platformId);
		} else {
			logger.warn("Notification of type {} for the app {} generated with an empty platformId", type, appId);
		}
		notifMsg.setMessage(message);

		// The service object is always attached. Its JSON step throws NotificationBuilderException
		// when appId or notification is null, so both must be set.
		NotificationService notifService = new NotificationService(appId, notification);
		notifMsg.setService(notifService);
		if (email != null) {
			notifMsg.setEmail(email);
		}

		// bForGroup is passed to Notification's JSON builder. Only this path selects its group
		// form, and the other builders use the default.
		String alert = notifMsg.getJsonObject(bForGroup).build().toString();
		logger.debug("alert : {}", alert);
		return alert;
	}

	/**
	 * JSON String of a Notification of Link Type, which is transient
	 * 
	 * @param type		  | Notification Type : NOTIF_LINK
	 * 
	 * @param platformId   | Platform id associated to the notification, default
	 *                      | value can be empty
	 * 
	 * @param user         | - Targeted user
	 * @param message      | - MessageNLS JSON
	 * @param uriSuffix    | - URI suffix
	 * @param method       | - HTTP Method
	 * @param appId        | Applicative application identifier associated to the
	 *                      | notification
	 * 
	 * @param notification | Notification identifier regarding to the user's
	 *                      | settings behavior
	 * 
	 * @return JSON String
	 * 
	 * @throws NotificationBuilderException
	 */
	static public String createLink(NotifType type, String platformId, String user, NotifMessage message, String uriSuffix, String method, AppId appId, String notification)
			throws NotificationBuilderException {

		// Wraps the single user in a set and delegates to the set-based createLink with no email.
		Set<String> users = new HashSet<>();
		users.add(user);
		return createLink(type, platformId, users, message, uriSuffix, method, appId, notification);
	}

	/**
	 * JSON String of a Notification of Link Type, which is transient
	 * 
	 * @param type		  | Notification non transient Type : NOTIF_ALERT or
	 *                      | NOTIF_ALERT_RESPONSE
	 * 
	 * @param platformId   | Platform id associated to the notification, default
	 *                      | value can be empty
	 * 
	 * @param users        | Set of Targeted user
	 * @param message      | - MessageNLS JSON
	 * @param uriSuffix    | - URI suffix
	 * @param method       | - HTTP Method
	 * @param appId        | Applicative application identifier associated to the
	 *                      | notification
	 * 
	 * @param notification | Notification identifier regarding to the user's
	 *                      | settings behavior
	 * 
	 * @return JSON String
	 * 
	 * @throws NotificationBuilderException
	 */
	static public String createLink(NotifType type, String platformId, Set<String> users, NotifMessage message, String uriSuffix, String method, AppId appId, String notification)
			throws NotificationBuilderException {
		return createLink(type, platformId, users, message, uriSuffix, method, appId, notification, null);
	}

	/**
	 * JSON String of a Notification of Link Type, which is transient
	 * 
	 * @param type		  | Notification non transient Type : NOTIF_ALERT or
	 *                      | NOTIF_ALERT_RESPONSE
	 * 
	 * @param platformId   | Platform id associated to the notification, default
	 *                      | value can be empty
	 * 
	 * @param users        | Set of Targeted user
	 * @param message      | - MessageNLS JSON
	 * @param uriSuffix    | - URI suffix
	 * @param method       | - HTTP Method
	 * @param appId        | Applicative application identifier associated to the
	 *                      | notification
	 * 
	 * @param notification | Notification identifier regarding to the user's
	 *                      | settings behavior
	 * 
	 * @param email        | Notification email content
	 * 
	 * @return JSON String
	 * 
	 * @throws NotificationBuilderException
	 */
	static public String createLink(NotifType type, String platformId, Set<String> users, NotifMessage message, String uriSuffix, String method, AppId appId, String notification, NotificationEmail email)
			throws NotificationBuilderException {

		// Any RuntimeException below, including a null platformId or message, is rethrown as
		// NotificationBuilderException. The message text names CreateSysNotif even on this link
		// path.
		try {
			// The link event is an url event built from "/", the caller's uriSuffix and method,
			// and a fixed "GET".
			EventOptions eventOptions = new EventOptions("/", uriSuffix, method, "GET");
			Event event = new Event(EventType.url, eventOptions);
			MessageActions messageAction = new MessageActions(ActionType.link);
			messageAction.setEvent(event);
			// This mutates the caller's message. Reusing the same NotifMessage across calls adds
			// one more link action each time.
			message.addAction(messageAction);
			Notification notifMsg = new Notification();
			notifMsg.setType(type);
			for (String user : users) {
				notifMsg.addUser(user);
			}
			if (!platformId.isEmpty()) {
				notifMsg.setPlatformId(platformId);
			} else {
				logger.warn("Notification of type {} for the app {} generated with an empty platformId", type, appId);
			}
			notifMsg.setMessage(message);

			NotificationService notifService = new NotificationService(appId, notification);
			notifMsg.setService(notifService);

			if (email != null) {
				notifMsg.setEmail(email);
			}

			// Uses the default JSON form, so bForGroup is not available for links.
			String link = notifMsg.getJsonObject().build().toString();
			logger.debug(link);
			return link;
		} catch (RuntimeException e) {
			throw new NotificationBuilderException("error in CreateSysNotif.", e);
		}
	}

	/**
	 * JSON String of a Notification of System Type, which is non transient
	 * 
	 * @param platformId    | Platform id associated to the notification, default
	 *                       | value can be empty
	 * 
	 * @param users         | List of Targeted user
	 * @param eventName     | - Name of the event to raise
	 * @param eventNlsCodes | - List of Nls Codes
	 * 
	 * @return JSON String
	 * 
	 * @throws NotificationBuilderException
	 */
	static public String createSysNotif(String platformId, Set<String> users, String eventName, Set<String> eventNlsCodes) throws NotificationBuilderException {
		// A RuntimeException from event building or body creation is rethrown as
		// NotificationBuilderException.
		try {
			EventOptions eventOptions = new EventOptions(eventName);
			// eventNlsCodes is handed to EventOptions as a set of codes. Its null handling depends
			// on EventOptions.addData.
			eventOptions.addData(eventNlsCodes);
			return createNotificationSystemBody(eventOptions, users, platformId);
		} catch (RuntimeException e) {
			throw new NotificationBuilderException("error in CreateSysNotif.", e);
		}
	}

	/**
	 * JSON String of a Notification of System Type, which is non transient
	 * 
	 * @param platformId     | Platform id associated to the notification,
	 *                        | default value can be empty
	 * 
	 * @param users          | List of Targeted user
	 * @param eventName      | Name of the event to raise
	 * @param eventNlsCodes  | List of Nls Codes
	 * @param bForUserId     | Build System Notif by user or by uuid
	 * @return JSON String
	 * 
	 * @throws NotificationBuilderException
	 */
	static public String createSysNotif(String platformId, Set<String> users, String eventName, Map<String, String> eventNlsCodes, boolean bForUserId) throws NotificationBuilderException {
		// bForUserId true addresses recipients as users, and false addresses them as uuids.
		try {
			EventOptions eventOptions = new EventOptions(eventName);
			eventOptions.addData(eventNlsCodes);
			return createNotificationSystemBody(eventOptions, users, platformId, bForUserId);

		} catch (RuntimeException e) {
			throw new NotificationBuilderException("error in CreateSysNotif.", e);
		}
	}

	/**
	 * JSON String of a Notification of System Type, which is non transient
	 * 
	 * @param platformId     | Platform id associated to the notification,
	 *                        | default value can be empty
	 * 
	 * @param users          | List of Targeted user
	 * @param eventName      | Name of the event to raise
	 * @param eventNlsCodes  | List of Nls Code
	 * @return JSON String
	 * 
	 * @throws NotificationBuilderException
	 */
	static public String createSysNotif(String platformId, Set<String> users, String eventName, JsonArray eventNlsCodes) throws NotificationBuilderException {
		try {
			EventOptions eventOptions = new EventOptions(eventName);
			eventOptions.addData(eventNlsCodes);
			return createNotificationSystemBody(eventOptions, users, platformId);
		} catch (RuntimeException e) {
			throw new NotificationBuilderException("error in CreateSysNotif.", e);
		}
	}

	/**
	 * JSON String of a Notification of System Type, which is non transient
	 * 
	 * @param platformId Platform id associated to the notification, default
	 *                    | value can be empty
	 * 
	 * @param user      | - Targeted user
	 * @param eventName | - Name of the event to raise
	 * 
	 * @return JSON String
	 * 
	 * @throws NotificationBuilderException
	 */
	static public String createSysNotif(String platformId, String user, String eventName) throws NotificationBuilderException {
		// Single-user variant with no event data. Collections.singleton keeps the one user without
		// a mutable set.
		logger.debug("IN createSysNotif");
		try {
			EventOptions eventOptions = new EventOptions(eventName);
			return createNotificationSystemBody(eventOptions, Collections.singleton(user), platformId);
		} catch (RuntimeException e) {
			throw new NotificationBuilderException("error in CreateSysNotif.", e);
		}
	}

	/**
	 * JSON String of a Notification of System Type, which is non transient
	 * 
	 * @param platformId     | Platform id associated to the notification,
	 *                        | default value can be empty
	 * 
	 * @param users          | List of Targeted user
	 * @param eventName      | Name of the event to raise
	 * @param eventNlsCodes  | List of Nls Codes
	 * 
	 * @param appId          | Applicative application identifier associated to
	 *                        | the notification
	 * 
	 * @param notification   | Notification identifier regarding to the user's
	 *                        | settings behavior
	 * 
	 * @return JSON String
	 * @throws NotificationBuilderException
	 */

	static public String createSysNotif(String platformId, Set<String> users, String eventName, Map<String, String> eventNlsCodes, AppId appId, String notification)
			throws NotificationBuilderException {
		// This path always addresses recipients by uuid, because the body builder it calls uses
		// addUuid only.
		try {
			EventOptions eventOptions = new EventOptions(eventName);
			eventOptions.addData(eventNlsCodes);
			return createNotificationSystemBody(eventOptions, users, platformId, appId, notification);

		} catch (RuntimeException e) {
			throw new NotificationBuilderException("error in CreateSysNotif.", e);
		}
	}

	/**
	 * JSON String of a Notification of System Type, which is non transient
	 * 
	 * @param eventOptions
	 * 
	 * @param users        | - Targeted users
	 * @param platformId   | Platform id associated to the notification, default
	 *                      | value can be empty
	 * 
	 * @return JSON String
	 * 
	 * @throws NotificationBuilderException
	 */
	static private String createNotificationSystemBody(EventOptions eventOptions, Set<String> users, String platformId) throws NotificationBuilderException {
		// Defaults to addressing recipients as users, not uuids.
		return createNotificationSystemBody(eventOptions, users, platformId, true);
	}

	/**
	 * System notifications are always NOTIF_SYSTEM with one system action carrying a bus event. No
	 * service is attached on this path.
	 */
	static private String createNotificationSystemBody(EventOptions eventOptions, Set<String> users, String platformId, boolean bForUserId) throws NotificationBuilderException {

		Event event = new Event(EventType.bus, eventOptions);
		// The guard avoids building the event JSON when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("---------------event : {}", event.getJsonObject());
		}
		MessageActions messageAction = new MessageActions(ActionType.system);
		messageAction.setEvent(event);
		NotifMessage nlsMessage = new NotifMessage();
		nlsMessage.addAction(messageAction);

		Notification notificationSystem = new Notification();
		notificationSystem.setType(NotifType.NOTIF_SYSTEM);

		for (String user : users) {
			if (bForUserId) {
				notificationSystem.addUser(user);
			} else {
				notificationSystem.addUuid(user);
			}
		}

		// An empty platformId silently omits the field, with no warning unlike the alert and link
		// builders.
		if (!platformId.isEmpty()) {
			notificationSystem.setPlatformId(platformId);
		}

		notificationSystem.setMessage(nlsMessage);

		String body = notificationSystem.getJsonObject().build().toString();
		logger.debug(body);
		return body;
	}

	/**
	 * JSON String of a Notification of System Type, which is non transient
	 * 
	 * @param eventOptions
	 * 
	 * @param users        | - Targeted users
	 * @param platformId   | Platform id associated to the notification, default
	 *                      | value can be empty
	 * @param appId        | Applicative application identifier associated to the
	 *                      | notification
	 * 
	 * @param notification | Notification identifier regarding to the user's
	 *                      | settings behavior
	 * 
	 * @return JSON String
	 * 
	 * @throws NotificationBuilderException
	 */
	static private String createNotificationSystemBody(EventOptions eventOptions, Set<String> users, String platformId, AppId appId, String notification) throws NotificationBuilderException {

		Event event = new Event(EventType.bus, eventOptions);
		if (logger.isDebugEnabled()) {
			logger.debug("---------------event : {}", event.getJsonObject());
		}
		MessageActions messageAction = new MessageActions(ActionType.system);
		messageAction.setEvent(event);
		NotifMessage nlsMessage = new NotifMessage();
		nlsMessage.addAction(messageAction);

		Notification notificationSystem = new Notification();
		notificationSystem.setType(NotifType.NOTIF_SYSTEM);

		for (String user : users) {
			notificationSystem.addUuid(user);
		}

		if (!platformId.isEmpty()) {
			notificationSystem.setPlatformId(platformId);
		}

		notificationSystem.setMessage(nlsMessage);

		NotificationService service = new NotificationService(appId, notification);
		notificationSystem.setService(service);

		String body = notificationSystem.getJsonObject().build().toString();
		logger.debug(body);
		return body;
	}

	/**
	 * Convenience for the Set<Map.Entry> arguments taken by createAlert. For example,
	 * createEntry("0", "Alice") becomes one nls data item.
	 */
	static public Map.Entry<String, String> createEntry(String index, String value) {
		return new AbstractMap.SimpleEntry<>(index, value);
	}

	/**
	 * Create a notification of type alert with remove access button in a generic
	 * way.
	 * <p>
	 * For the moment, only individual user notification is supported
	 * 
	 * @param type         | Notification non transient Type
	 *                     | <p>
	 * @param platformId   | Platform id associated to the notification, default
	 *                     | value can be empty
	 *                     | <p>
	 * @param users        | List of users to notify.
	 *                     | <p>
	 * @param icon         | The Notification message icon
	 *                     | <p>
	 * @param nls          | The Notification message nls
	 *                     | <p>
	 * @param nlsDataSet   | The Notification message nls data
	 *                     | <p>
	 * @param appId        | Applicative application identifier associated to the
	 *                     | notification
	 *                     | <p>
	 * @param notification | Notification identifier regarding to the user's
	 *                     | settings behavior
	 * @param attachments
	 * @param email
	 * @return The String representation of the Json Notification message
	 * @throws NotificationBuilderException
	 */
	static public String createAlertWithRemoveAccessButton(NotifType type, String platformId, Set<String> users, MessageIcon icon, String nls, Set<Map.Entry<String, String>> nlsDataSet, AppId appId,
			String notification, Set<Map.Entry<String, String>> attachments, NotificationEmail email) throws NotificationBuilderException {

		// nlsDataSet must be non-null. It feeds both the message text and the removal confirmation
		// attachments.
		com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.MessageNLS nlsMsg = new com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.MessageNLS(nls);
		for (Entry<String, String> entry : nlsDataSet) {
			nlsMsg.addData(entry.getKey(), entry.getValue());
		}

		// Labels are nls keys, "remove.access.button" and "action.performed", resolved by the
		// client and not shown as literal text.
		MessageActions removeAccessButton = new MessageActions(ActionType.button);
		removeAccessButton.setLabel("remove.access.button");
		removeAccessButton.setActioned_Label("action.performed");
		// The button opens a UI event whose confirmation posts to "/resources/AppsMngt/user" with
		// method POST. The caller's attachments are passed on with the nls data.
		EventOptions eventOptions = new EventOptions(3);
		eventOptions.addTitleObject("confirmation.title", new HashMap<>());
		eventOptions.addAttachmentsForRemoveAccessModal(nlsDataSet, "remove.access.confirmation.question", "ok", "3DCompass", "/resources/AppsMngt/user", "POST", attachments);
		Event event = new Event(EventType.UI, eventOptions);
		removeAccessButton.setEvent(event);

		NotifMessage message = new NotifMessage();
		message.setIcon(icon);
		message.setNls(nlsMsg);
		message.addAction(removeAccessButton);

		Notification notifMsg = new Notification();
		notifMsg.setType(type);

		for (String user : users) {
			notifMsg.addUser(user);
		}

		// An empty platformId omits the field without any warning.
		if (!platformId.isEmpty()) {
			notifMsg.setPlatformId(platformId);
		}
		notifMsg.setMessage(message);

		NotificationService notifService = new NotificationService(appId, notification);
		notifMsg.setService(notifService);
		if (email != null) {
			notifMsg.setEmail(email);
		}

		String alert = notifMsg.getJsonObject().build().toString();
		logger.debug("alert : {}", alert);
		return alert;
	}

}
