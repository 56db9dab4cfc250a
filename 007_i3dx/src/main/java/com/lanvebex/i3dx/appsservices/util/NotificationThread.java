/*
 * Builds notification payloads and posts them to a notification service from background threads.
 * Each nested Thread subclass clones the caller's Matrix context in its constructor and stores its
 * inputs. In run() it builds a payload string through NotificationBuilder, either a UI alert (NLS
 * key, icon and optional email blocks) or a system notification (topic plus data), then passes it
 * to sendToNotification. sendToNotification resolves the service URL for the platform and posts
 * through one shared NotifConf instance under a lock. The startup thread also creates, updates and
 * deletes ExpiringRole records and keeps a last-notified day in an affinity, so it runs its own
 * transactions.
 */
package com.lanvebex.i3dx.appsservices.util;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironment;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSInfosEnvironments;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSLicense;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.ExpiringRole;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.AffinityUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.model.util.HasMembersUtil;
import com.lanvebex.i3dx.appsmodel.model.util.InvitationUtil;
import com.lanvebex.i3dx.appsmodel.model.util.ProductUtil;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.EmailContent;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.MessageIcon;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.MessageLink;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.MessageNLS;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.NotifMessage;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.Notification.NotifType;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.NotificationBuilder;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.NotificationBuilderException;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.NotificationEmail;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.NotificationService.AppId;
import com.lanvebex.i3dx.appsmodel.notifications.msgbuilder.Options;
import com.lanvebex.i3dx.appsmodel.repository.Affinity;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;
import com.lanvebex.i3dx.appsservices.mail.MailExpiredLicenses;
import com.lanvebex.i3dx.appsservices.mail.MailSender;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.client.notifications.exception.NotifException;
import com.lanvebex.i3dx.client.notifications.nomatrix.NotifConf;
import com.lanvebex.i3dx.client.notifications.nomatrix.NotificationClientBasicUtil;
import com.calnera.apps.domain.util.FrameworkException;

import jakarta.json.JsonArray;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outer holder only: it is not a Thread itself, and each nested thread class calls the static
 * sendToNotification and getGuidanceContent helpers defined here.
 */
public class NotificationThread {
	/**
	 * One static logger serves the outer class and every nested thread class, so all their
	 * messages appear under this class name.
	 */
	final static private Logger logger = LoggerFactory.getLogger(NotificationThread.class);
	
	final static public String NOTIFQUEUE = "Notifications.3DNotifications/notifications";
	/**
	 * Service keys passed as the second argument of MessageLink. getSolidworksGoTo uses the first
	 * constant, and getGuidanceContent passes the same literal text as the second.
	 */
	public static final String NOTIFICATION_URL_SOLIDWORKS = "EXTERNE_SOLIDWORKS";
	public static final String NOTIFICATION_URL_3DS = "EXTERNE_3DS";

	/**
	 * Sends a role-grant alert to each listed user, then one system notification on the
	 * granted-role topic to all of them.
	 */
	static public class NotificationThreadSendGrant extends Thread {
		/**
		 * Runs on the caller's thread. If cloning the context fails, it logs and returns before
		 * assigning any field, so every field keeps its null default.
		 */
		public NotificationThreadSendGrant(Matrix context, String platformId, String userids, String nlsNode, Set<Map.Entry<String, String>> nlsList, Set<String> roles) {
			try {
				// The thread works on its own Matrix wrapped around a cloned context rather than
				// on the caller's context object.
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			this.platformId = platformId;
			this.userids = userids;
			this.nlsNode=nlsNode;
			this.nlsList=nlsList;
			this.roles=roles;
		}
		
		@Override
		public void run() {
			try {
				sendGrantNotification();
			} catch (FrameworkException | NotifException | NotificationBuilderException e) {
				logger.error("FrameworkException during NotificationThreadSendGrant", e);
			}
		}
		
		private Matrix m;
		private String platformId;
		private String userids;
		private String nlsNode;
		private Set<Map.Entry<String, String>> nlsList;
		private Set<String> roles;
	
		/**
		 * Reads userids as comma-separated text. Example: if Util.csvToList yields u1 and u2, two
		 * alerts are posted and then one system notification addressed to both, three posts in
		 * all.
		 */
		private void sendGrantNotification() throws FrameworkException, NotificationBuilderException, NotifException {
	
			List<String> userIdList = Util.csvToList(userids);
			
			for (String userId : userIdList) {
				// Each alert goes to a single user, uses that user's id as a login-type icon, and
				// carries the NLS node and values given to the constructor under the
				// role.grant.setting settings key.
				String notif = NotificationBuilder.createAlert(NotifType.NOTIF_UI, platformId, userId, "login", userId, nlsNode, nlsList, AppId.X3DPMMR_AP, "role.grant.setting");
				sendToNotification(notif, m, platformId);
			}
			
			// Sent only after every alert. If any alert post throws, the loop exits and this
			// system notification, which carries the roles set, is never sent.
			String notifSyst = NotificationBuilder.createSysNotif(platformId, Util.csvToSet(userids), "com.ds.compass:onGrantedRole", roles);
			sendToNotification(notifSyst, m, platformId);
		}

	}
	
	/**
	 * Shared by every thread. It builds the endpoint from the URL map returned for the platform
	 * (cloud or not, as EnvPropertyUtil reports) by taking the entry under the upper-cased service
	 * name and appending /api/notify. It then posts the prepared payload string unchanged.
	 */
	static public void sendToNotification(String notification, Matrix m, String platformId) throws NotifException, FrameworkException { 
		// The map lookup uses the upper-cased service name, so the map key must match that
		// upper-case form.
		String	urlNotif = URLServices.getServiceURL(m, platformId, EnvPropertyUtil.isCloud(m.getContext())).get("3DNotifications".toUpperCase()) + "/api/notify";
		NotifConf instance = NotifConf.getInstance();
		// NotifConf is one shared instance. init and send run under the same lock so that another
		// thread cannot re-point it at a different platform's URL between the two calls.
		synchronized (instance) {
			// 10000 is passed through as the second init argument, and the instance is
			// re-initialised on every send.
			instance.init(urlNotif, 10000);
			logger.debug("sendToNotification - url:{}, type:{}", urlNotif, instance.getType());
			NotificationClientBasicUtil.sendNotification(instance, notification);
		}
		logger.debug("sendToNotification - done");
	}

	/**
	 * Sends only a system notification for a removed grant. It uses the same onGrantedRole topic
	 * string as the grant path and passes no role data.
	 */
	static public class NotificationThreadSendUnGrant extends Thread {
		public NotificationThreadSendUnGrant(Matrix context, String platformId, String userid) {
			try {
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			this.platformId = platformId;
			this.userid = userid;
		}
		
		@Override
		public void run() {
			try {
				// The three-argument createSysNotif receives the user id string directly rather
				// than a set.
				sendToNotification(NotificationBuilder.createSysNotif(platformId, userid, "com.ds.compass:onGrantedRole"), m, platformId);
			} catch (FrameworkException | NotifException | NotificationBuilderException e) {
				logger.error("FrameworkException during NotificationThreadSendUnGrant", e);
				try {
					// Rolls back any transaction left open on the cloned context. A failure here
					// is logged and not rethrown.
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private String platformId;
		private String userid;
	}
	
	/**
	 * Notifies one user that business experiences were granted, first with a UI alert and then
	 * with a system notification carrying the experiences array.
	 */
	static public class NotificationThreadSendGrantBusinessExperience extends Thread {
		public NotificationThreadSendGrantBusinessExperience(Matrix context, String platformId, String userid, String nlsNode, Set<Map.Entry<String, String>> nlsList,
				JsonArray businessExperiences) {
			try {
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			this.platformId = platformId;
			this.userid = userid;
			this.nlsNode=nlsNode;
			this.nlsList=nlsList;
			this.businessExperiences= businessExperiences;
		}
		
		@Override
		public void run() {
			try {
				sendGrantBusinessExperienceNotification();
			} catch (FrameworkException | NotifException| NotificationBuilderException e) {
				logger.error("Exception during NotificationThreadSendGrantBusinessExperience", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private String platformId;
		private String userid;
		private String nlsNode;
		private Set<Map.Entry<String, String>> nlsList;
		private JsonArray businessExperiences;
	
		/**
		 * Both posts share the cloned context. A failure in the first post skips the second, and
		 * run then aborts any open transaction.
		 */
		private void sendGrantBusinessExperienceNotification() throws FrameworkException, NotifException, NotificationBuilderException {
			String notif = "";
			// Alert variant with an icon of type url: a service key plus an image path, under the
			// business.experience.grant.setting settings key.
			notif = NotificationBuilder.createAlert(NotifType.NOTIF_UI, platformId, userid, "url", "3DCompass", "/widget/images/MyApps/ROLE_64_granted.png", nlsNode, nlsList, AppId.X3DPMMR_AP, "business.experience.grant.setting");
			sendToNotification(notif, m, platformId);
			// userid goes through Util.csvToSet here, but it was passed raw to the alert above.
			// Comma-separated text would therefore reach every listed user only through this
			// system notification.
			String notifSyst = NotificationBuilder.createSysNotif(platformId, Util.csvToSet(userid), "com.ds.compass:onGrantedBusinessExperience",businessExperiences);
			sendToNotification(notifSyst, m, platformId);
		}
	}
	/**
	 * Mirror of the grant-experience thread for removal. It sends only the system notification on
	 * the ungranted topic, carrying the same kind of JsonArray.
	 */
	static public class NotificationThreadSendUnGrantBusinessExperience extends Thread {
		public NotificationThreadSendUnGrantBusinessExperience(Matrix context, String platformId, String userid, JsonArray businessExperiences) {
			try {
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			this.platformId = platformId;
			this.userid = userid;
			this.businessExperiences= businessExperiences;
		}
		@Override
		public void run() {
			try {
				sendToNotification(NotificationBuilder.createSysNotif(platformId, Util.csvToSet( userid), "com.ds.compass:onUnGrantedBusinessExperience",businessExperiences), m, platformId);
			} catch (FrameworkException | NotifException| NotificationBuilderException e) {
				logger.error("Exception during NotificationThreadSendUnGrantBusinessExperience", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private String platformId;
		private String userid;
		private JsonArray businessExperiences;
	}

	/**
	 * Unlike the other threads, it builds the whole payload in the constructor on the caller's
	 * thread, so build errors reach the caller as thrown exceptions. run only posts the stored
	 * string.
	 */
	static public class NotificationThreadSendUpdate extends Thread {
		public NotificationThreadSendUpdate(Matrix context, String login, Person manager, ComputingEnvironment platform, String requestStatus, String role) throws MQLException, NotificationBuilderException {
			try {
				// platformId is assigned inside the try, so a cloning failure also leaves it
				// unset.
				m = new Matrix(context.cloneContext());
				this.notification = "";
				this.platformId = platform.getName();
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			
			// When manager is null, no alert is built and notification keeps its empty value,
			// which run still passes to sendToNotification.
			if (manager != null) {
				// Despite its name, this set holds only the login argument. The manager appears
				// only in the message values and the icon.
				Set<String> managerLoginList = new HashSet<>();
				managerLoginList.add(login);
				// Keys derive from requestStatus. Example: accepted gives role.request.accepted,
				// then role.request.accepted.email.content, .email.content.getstarted and
				// .email.subject.
				String nlsID = "role.request" +"." +requestStatus;
				Set<Map.Entry<String, String>> nlsValues = new HashSet<>();				
				nlsValues.add(NotificationBuilder.createEntry("managerlastname", manager.getLastName()));
				nlsValues.add(NotificationBuilder.createEntry("managerfirstname", manager.getFirstName()));
				nlsValues.add(NotificationBuilder.createEntry("role", role));
				
				MessageNLS messageNLS = new MessageNLS(nlsID);
				for (Map.Entry<String, String> nlsValue : nlsValues) {
					messageNLS.addData(nlsValue.getKey(), nlsValue.getValue());
				}
				
				// Reads the manager's login through the caller's context, not the clone, because
				// this code runs in the constructor.
				MessageIcon icon = new MessageIcon("login", manager.getLogin(context));
				NotifMessage notifMessage = new NotifMessage();
				notifMessage.setIcon(icon);
				notifMessage.setNls(messageNLS);
				
				List<EmailContent> contents = new ArrayList<>();
				
				MessageNLS nlsHelloContent = new MessageNLS(nlsID + ".email.content");
				
				Set<Map.Entry<String, String>> nlsContentValues = new HashSet<>();				
				nlsContentValues.add(NotificationBuilder.createEntry("managerlastname", manager.getLastName()));
				nlsContentValues.add(NotificationBuilder.createEntry("managerfirstname", manager.getFirstName()));
				nlsContentValues.add(NotificationBuilder.createEntry("role", role));
				// Only the email body receives the escaped platform display name; the UI message
				// above carries no platform value.
				nlsContentValues.add(NotificationBuilder.createEntry("platform", StringUtil.escape(platform.getDisplayName())));
				
				for (Map.Entry<String, String> entry : nlsContentValues) {
					nlsHelloContent.addData(entry.getKey(), entry.getValue());
				}
				Options optionsHelloContent = new Options(icon, nlsHelloContent);
				EmailContent content = new EmailContent(EmailContent.ContentType.IMAGE_TEXT, optionsHelloContent);
				contents.add(content);
				
				// requestStatus must be non-null, because equals is called on it. Only the
				// accepted status adds the get-started block with a link to the service root.
				if (requestStatus.equals("accepted")) {
					MessageNLS nlsGetStartedContent = new MessageNLS(nlsID + ".email.content.getstarted");
					
					MessageLink link = new MessageLink("url", "3DDashboard", "/");
					nlsGetStartedContent.addData("link1", link);
					Options optionsGetStartedContent = new Options(nlsGetStartedContent);
					EmailContent contentGetStarted = new EmailContent(EmailContent.ContentType.TEXT, optionsGetStartedContent);
					contents.add(contentGetStarted);
				}
				
				MessageNLS messageNLSEmail = new MessageNLS(nlsID + ".email.subject");

				// The same subject NLS object fills both of the first two email arguments.
				NotificationEmail email = new NotificationEmail(messageNLSEmail, messageNLSEmail, contents);
				
				// The email travels inside the alert payload, so one post delivers both the UI
				// notification and the email under role.request.setting.
				notification = NotificationBuilder.createAlert(NotifType.NOTIF_UI, platform.getName(), managerLoginList, notifMessage, AppId.X3DPMMR_AP, "role.request.setting", email);
			}
		}
		
		@Override
		public void run() {
			try {
				sendUpdateNotification();
			} catch (FrameworkException |NotifException e) {
				logger.error("FrameworkException during NotificationThreadSendGrant", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private String notification;
		private String platformId;
	
		private void sendUpdateNotification() throws FrameworkException, NotifException {
			sendToNotification(notification, m, platformId);
		}

	}
	
	/**
	 * Sends the requesting user a confirmation alert with an email. The requestStatus argument is
	 * stored as process and used as the role value.
	 */
	static public class NotificationThreadSendRoleRequestUser extends Thread {
		public NotificationThreadSendRoleRequestUser(Matrix context, ComputingEnvironment platform, Person user, String requestStatus) {
			try {
				this.m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			
			this.ce = platform;
			this.user = user;
			this.process = requestStatus;
		}
		
		@Override
		public void run() {
			try {
				sendRoleRequestUserNotification();
			} catch (FrameworkException |NotifException | NotificationBuilderException e) {
				logger.debug("Error in sendRoleRequestUserNotification {}", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private ComputingEnvironment ce;
		private Person user;
		private String process;
	
		public void sendRoleRequestUserNotification() throws FrameworkException, NotifException, NotificationBuilderException {
			// The escaped form goes only into the email. The UI message at role.request.msg gets
			// the raw process text.
			String escapedProcess = StringUtil.escape(process);
			String platform = ce.getDisplayName();
			platform = StringUtil.escape(platform);
			
			Set<String> userLogin = new HashSet<>();
			// The login is read through the cloned context, on the worker thread.
			userLogin.add(user.getLogin(m));
			
			MessageNLS nlsNotif = new MessageNLS("role.request.msg");
			Set<Map.Entry<String, String>> nlsNotifValues = new HashSet<>();
			
			nlsNotifValues.add(NotificationBuilder.createEntry("role", process));
			
			for (Map.Entry<String, String> entry : nlsNotifValues) {
				nlsNotif.addData(entry.getKey(), entry.getValue());
			}
			
			NotifMessage notifMessage = new NotifMessage();
			notifMessage.setIcon(new MessageIcon("login", user.getLogin(m)));
			notifMessage.setNls(nlsNotif);			
			
			MessageNLS nlsEmailSubject = new MessageNLS("role.request.confirmation.email.subject");
			
			String nlsEmailId = "role.request.confirmation.email.content";
			
			Set<Map.Entry<String, String>> nlsEmailValues = new HashSet<>();
			nlsEmailValues.add(NotificationBuilder.createEntry("role", escapedProcess));
			nlsEmailValues.add(NotificationBuilder.createEntry("platform", platform));
			
			MessageNLS nlsEmail = new MessageNLS(nlsEmailId);
			for (Map.Entry<String, String> entry : nlsEmailValues) {
				nlsEmail.addData(entry.getKey(), entry.getValue());
			}
			
			// A single TEXT block, passed to the NotificationEmail form that takes one content
			// instead of a list.
			EmailContent content = new EmailContent(EmailContent.ContentType.TEXT, new Options(nlsEmail));
			
			NotificationEmail email = new NotificationEmail(nlsEmailSubject, nlsEmailSubject, content);
			
			// ce.getName() serves both as the payload's platform and as the key for the URL lookup
			// in sendToNotification.
			String notificationToSend = NotificationBuilder.createAlert(NotifType.NOTIF_UI, ce.getName(), userLogin, notifMessage, AppId.X3DPMMR_AP, "role.request.setting", email);
			
			sendToNotification(notificationToSend, m, ce.getName());
		}
	
	}
	
	/**
	 * Tells the given manager logins that a user requested a role. The alert and the email link to
	 * the same app fragment.
	 */
	static public class NotificationThreadSendRoleRequestAdmin extends Thread {
		public NotificationThreadSendRoleRequestAdmin(Matrix context, ComputingEnvironment platform, Person user, String requestStatus, Set<String> managerLoginList) {
			try {
				this.m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			
			this.ce = platform;
			this.user = user;
			this.process = requestStatus;
			// The caller's set is stored as given and becomes the recipient set of the link
			// notification.
			adminSent = managerLoginList;
		}
		
		@Override
		public void run() {
			try {
				sendRoleRequestAdminNotification();
			} catch (FrameworkException |NotifException | NotificationBuilderException e) {
				logger.debug("Error in sendRoleRequestAdminNotification {}", e);

				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private ComputingEnvironment ce;
		private Person user;
		private String process;
		private Set<String> adminSent;
	
		public void sendRoleRequestAdminNotification() throws FrameworkException, NotifException, NotificationBuilderException {
			String escapedProcess = StringUtil.escape(process);
			String platform = ce.getDisplayName();
			platform = StringUtil.escape(platform);
			// The requesting user's login is the icon for both the UI message and the IMAGE_TEXT
			// email block.
			MessageIcon icon = new MessageIcon("login", user.getLogin(m));			
		
			MessageNLS nlsNotif = new MessageNLS("role.request.respond");
			
			MessageNLS nlsEmailSubject = new MessageNLS("role.request.respond.email.subject");
			
			// The unescaped first and last names go into both the UI message and the email
			// subject, while the email body below gets escaped copies.
			Set<Map.Entry<String, String>> nlsCommonValues = new HashSet<>();
			nlsCommonValues.add(NotificationBuilder.createEntry("userfirstname", user.getFirstName()));
			nlsCommonValues.add(NotificationBuilder.createEntry("userlastname", user.getLastName()));
			
			for (Map.Entry<String, String> entry : nlsCommonValues) {
				nlsNotif.addData(entry.getKey(), entry.getValue());
				nlsEmailSubject.addData(entry.getKey(), entry.getValue());
			}
			
			// role is added to the UI message only. The email body gets the escaped role through
			// nlsEmailValues.
			nlsNotif.addData("role", process);
			
			NotifMessage notifMessage = new NotifMessage();
			notifMessage.setIcon(icon);
			notifMessage.setNls(nlsNotif);			
			
			String nlsEmailId = "role.request.respond.email.content";
			
			Set<Map.Entry<String, String>> nlsEmailValues = new HashSet<>();
			nlsEmailValues.add(NotificationBuilder.createEntry("userfirstname", StringUtil.escape(user.getFirstName())));
			nlsEmailValues.add(NotificationBuilder.createEntry("userlastname", StringUtil.escape(user.getLastName())));
			nlsEmailValues.add(NotificationBuilder.createEntry("role", escapedProcess));
			nlsEmailValues.add(NotificationBuilder.createEntry("platform", platform));
						
			MessageNLS nlsEmail = new MessageNLS(nlsEmailId);
			for (Map.Entry<String, String> entry : nlsEmailValues) {
				nlsEmail.addData(entry.getKey(), entry.getValue());
			}
			
			// The email link and the createLink target below point to the same app fragment under
			// the same service key.
			MessageLink link = new MessageLink("url", "3DDashboard", "/#app:X3DOPMR_AP");
			nlsEmail.addData("link1",link);
			
			Options options = new Options(icon, nlsEmail);
			
			EmailContent content = new EmailContent(EmailContent.ContentType.IMAGE_TEXT, options);
			
			NotificationEmail email = new NotificationEmail(nlsEmailSubject, nlsEmailSubject, content);

			// createLink makes the UI notification open the given service and fragment, and
			// delivers to every login in adminSent.
			String notificationToSend = NotificationBuilder.createLink(NotifType.NOTIF_UI, ce.getName(), adminSent, notifMessage, "3DDashboard", "#app:X3DOPMR_AP", AppId.X3DOPMR_AP, "role.request.setting", email);
			String notifURL = EnvPropertyUtil.get3DNotificationsURL(m.getContext()) + "/api/notify";
			
			sendToNotification(notificationToSend, m, ce.getName());
		}

	}
	
	/**
	 * Runs two startup checks. For each tenant the user belongs to, it syncs ExpiringRole records
	 * with license expiry and warns admins. It then notifies admins of expired tenants at most
	 * once a day, as recorded in the user's affinity.
	 */
	static public class NotificationThreadSendStartup extends Thread {
		public NotificationThreadSendStartup(Matrix context, Person user, Set<String> expiredActive, List<HasMembers> hasMembers, DSLSInfosEnvironments dslsInfos, Set<String> tenantWithPMP) {
			try {
				this.m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThreadSendStartup", e);
				return;
			}
			
			this.user = user;
			this.expiredActive = expiredActive;
			this.activePMP = tenantWithPMP;
			this.hasMembersRelations = hasMembers;
			this.dslsActive = dslsInfos;
			
		}
		
		@Override
		public void run() {
			try {
				sendStartupNotification();
			} catch (Exception e) {
				logger.debug("Error in sendStartupNotification {}", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private Person user;
		private Set<String> expiredActive;
		private Set<String> activePMP;
		private List<HasMembers> hasMembersRelations;
		private DSLSInfosEnvironments dslsActive;
	
		/**
		 * Phase one opens and commits one transaction per tenant. Phase two opens one transaction
		 * that it commits only after sending, or aborts when the daily limit applies.
		 */
		public void sendStartupNotification() throws MatrixException, MQLException, ParseException, NotifException, NotificationBuilderException, MessagingException {
			logger.debug("IN sendStartupNotification");
			
			// Keeps relations with the admin or member role, active state and platform or WU
			// environment types, keyed by environment name, so each tenant is checked once.
			Map<String, HasMembers> members = HasMembersUtil.mapByComputingEnvironmentName(HasMembersUtil.filter(hasMembersRelations, HasMembersUtil.getRoleSetAdminAndMember(), HasMembersUtil.getStateSetActive(), null, ComputingEnvironmentUtil.getTypeSetPlatformAndWU()));
			
			logger.debug("Check expired tenant Active");
			// Despite the names, expirationDate holds the current time and now is moved 30 days
			// ahead. Example: a run at time T gives a window ending at T plus 30 days.
			Calendar now = Calendar.getInstance();
			Date expirationDate = new Date();
			now.setTime(expirationDate); 
			now.add( Calendar.DATE, 30);
			PackagingServices packagingServices = new PackagingServices();
			
			// Fetched once and reused to hydrate every license in both loops below.
			Map prerequisites = packagingServices.prerequisite();
			for (String tenant : members.keySet()) {
				// Tenants in activePMP and one hard-coded tenant id are skipped before any
				// transaction opens.
				if (activePMP.contains(tenant) || tenant.equals("R1132100503382")) continue;

				// Every transaction opened here reaches commit below, including the branch that
				// only logs. An exception leaves it open for run to abort.
				m.beginTransactionReadWrite();
				ComputingEnvironment peOrganism = new ComputingEnvironment(tenant);
				m.fetch(peOrganism);
				Date nextSendDate = AffinityUtil.getNextNotifDate(m, tenant);
				logger.trace("next notif send date = {} for {} environment", nextSendDate, tenant);
				// A null next date, or one not after the current time, means the tenant is
				// processed. A later date only logs, and the empty transaction still commits.
				if (nextSendDate != null && (nextSendDate.compareTo(expirationDate) > 0)) {
					logger.debug("---- already have sent an expiresoon notification on {} ",tenant);
				}else{
					Set<String> recipients = new HashSet<>();	
					Set<Person> peoples = new HashSet<>();
					Set<String> toBeRemoved = packagingServices.deprecatedLicenses();
					// Groups product titles by whole hours left until expiry, so licenses ending
					// in the same hour share one notification.
					Map<Integer, List<String>> licenseIn30days = new HashMap<>();
					List<String> accessExpired = new ArrayList<>();
					DSLSInfosEnvironment dsls30 = dslsActive.get(m, tenant);

					// Active and pending admins of the tenant. Map keys become notification
					// recipients, and the Person values receive the expired-access emails.
					Map<String, Person> userCed = ComputingEnvironmentUtil.fetchMembers(m, peOrganism, HasMembersUtil.getRoleSetAdmin(), HasMembersUtil.getStateSetActiveAndPending(), null, true);

					peoples.addAll(userCed.values());
					recipients.addAll(userCed.keySet());

					// First pass: each license DSLS reports for the tenant decides whether its
					// ExpiringRole record is created, updated or deleted.
					for (Map.Entry<License, DSLSLicense> ligne : dsls30.map().entrySet()) {
						License license = ligne.getKey();

						//Delete expiring role for deprecated license
						ExpiringRole role = new ExpiringRole(license.getTrigram() + "-" + tenant);
						// A deprecated trigram is deleted only when its record exists. A
						// deprecated license without a record falls to the else branch and is
						// processed like any other.
						if (toBeRemoved.contains(license.getTrigram()) && m.exists(role)) {
							m.delete(role);
							logger.debug("--------- {} license is removed from the system ", license.getTrigram());
						}else {

							license.hydrate(prerequisites);

							// A license that fails to hydrate against the prerequisites loses its
							// record in the final else branch.
							if (license.isHydrated()) {

								Date expire = ligne.getValue().getExpire();
								// Integer division truncates. Example: an expiry 50 hours ahead
								// gives 180,000,000 ms, so daysDiff is 2 and hoursDiff is 50. An
								// expiry in the past gives negative values.
								long difference = expire.getTime() - expirationDate.getTime();
								int daysDiff = (int)( difference / (1000*60*60*24));
								int hoursDiff = (int)( difference / (1000*60*60));
								logger.debug("--------- {} license will expire : {} /n daysLeft : {}",license.getProduct(), expire, daysDiff);
								// True for any expiry up to 30 days ahead, already-expired ones
								// included. Those licenses get a record holding the expiry date
								// and are queued for the warning.
								if (expire.compareTo(now.getTime())<=0) {
									if (!m.exists(role)) {
										role.setExpiration(expire);
										role.setTenant(tenant);
										role.setRoleTrigram(license.getTrigram());
										m.create(role);
									} else {
										m.fetch(role);
										// The record is written only when the stored expiration
										// differs, so repeated startups with the same date make no
										// update.
										if (!(expire.compareTo(role.getExpirationDate())==0)) {
											role.setExpiration(expire);
											m.update(role);
										}
									}
	
									// Titles sharing the same hour count are appended to one list.
									// Example: two licenses both 50 hours out end up together
									// under key 50.
									if (licenseIn30days.containsKey(hoursDiff)) {
										licenseIn30days.get(hoursDiff).add(license.getProduct().getTitle());
									}else {
										List<String> titleList = new ArrayList<>();
										titleList.add(license.getProduct().getTitle());
										licenseIn30days.put(hoursDiff, titleList);
									}
								}else{
									// An expiry beyond the 30-day window means the license was
									// renewed, so any leftover record is removed.
									if (m.exists(role)) {
										m.delete(role);
										logger.debug("--------- {} license is renewed ", license.getProduct());
									}
								}
							}else {
								if (m.exists(role)) {
									m.delete(role);
									logger.debug("--------- {} license is removed from Matrix Product ", license.getTrigram());
								}
							}
						}
					}
					// Second pass: licenses assigned in the environment that DSLS no longer
					// reports are treated as expired. Custom apps and unhydrated licenses are
					// ignored.
					Assignation existingAssignation = UserRoleUtil.getProductsForEnvironment(m, tenant);
					Set<License> dslsAssignedLicenses = dsls30.getLicenses();
					for (License license : existingAssignation.getLicenses()) {
						logger.debug("--------- {} license ", license.getTrigram());
						license.hydrate(prerequisites);
						// contains relies on License equality between the assignment and DSLS
						// objects.
						if (!dslsAssignedLicenses.contains(license)  && license.isHydrated() && !ProductUtil.isCustomApp(license.getProduct())) {
							ExpiringRole role = new ExpiringRole(license.getTrigram() + "-" + tenant);
							if (m.exists(role)) {
								m.delete(role);
							}
							accessExpired.add(license.getProduct().getTitle());
							logger.debug("--------- {} license is expired ", license.getTrigram());
						}
					}

					
					// One UI alert is posted per hour group, each to all admin recipients.
					if (!licenseIn30days.isEmpty()) {
						String nlsID;
						String serviceId = "X3DOPMR_AP";
						String link = "";
	
						MessageIcon icon = new MessageIcon("appID", serviceId); 
	
						for (Map.Entry<Integer, List<String>> licenseExpiringSoon : licenseIn30days.entrySet()) {
							logger.debug("--------- expiredLicense on {} hours : {} ",licenseExpiringSoon.getKey(), licenseExpiringSoon.getValue());
							
							int numberOfLicense = licenseExpiringSoon.getValue().size();
							int nbOfHours = licenseExpiringSoon.getKey();
							// Days come from whole hours divided by 24, truncating toward zero.
							// Examples: 50 hours gives 2 (soon), 30 gives 1 (lastday), and 5 gives
							// 0 (now, with the hour count). A negative value such as -5 also gives
							// 0.
							int numberOfDay = nbOfHours/24;
							Set<Map.Entry<String, String>> nlsLicenses = new HashSet<>();
							nlsLicenses.add(NotificationBuilder.createEntry("platform", peOrganism.getDisplayName()));
	
							// msg depending number of days and number of license
							if (numberOfLicense == 1) {
								nlsLicenses.add(NotificationBuilder.createEntry("role", licenseExpiringSoon.getValue().get(0)));
	
	
								if (numberOfDay == 0) {
									nlsID = "licence.expired.now.one.msg";
									nlsLicenses.add(NotificationBuilder.createEntry("hour", nbOfHours + ""));
								}else {
									if (numberOfDay ==1) {
										nlsID = "licence.expired.lastday.one.msg";
									}else {
										nlsID = "licence.expired.soon.one.msg";
									}
									nlsLicenses.add(NotificationBuilder.createEntry("days", numberOfDay + ""));
								}

							} else if (numberOfLicense == 2) {
								// role1 and role2 follow the list's insertion order from the first
								// pass.
								int index = 1;
								for (String string : licenseExpiringSoon.getValue()) {
									nlsLicenses.add(NotificationBuilder.createEntry("role" +index, string));
									index++;
								}
								if (numberOfDay == 0) {
									nlsID = "licence.expired.now.two.msg";
									nlsLicenses.add(NotificationBuilder.createEntry("hour", nbOfHours + ""));
								}else {
									if (numberOfDay ==1) {
										nlsID = "licence.expired.lastday.two.msg";
									}else {
										nlsID = "licence.expired.soon.two.msg";
									}
									nlsLicenses.add(NotificationBuilder.createEntry("days", numberOfDay + ""));
								}

							} else {
								if (numberOfDay == 0) {
									nlsID = "licence.expired.now.plural.msg";
									nlsLicenses.add(NotificationBuilder.createEntry("hour", nbOfHours + ""));
								}else {
									if (numberOfDay ==1) {
										nlsID = "licence.expired.lastday.plural.msg";
									}else {
										nlsID = "licence.expired.soon.plural.msg";
									}
									nlsLicenses.add(NotificationBuilder.createEntry("days", numberOfDay + ""));
								}
							}
	
							MessageNLS messageNLS = new MessageNLS(nlsID);
							for (Map.Entry<String, String> nlsLicense : nlsLicenses) {
								messageNLS.addData(nlsLicense.getKey(), nlsLicense.getValue());
							}
	
							NotifMessage notifMessage = new NotifMessage();
							notifMessage.setIcon(icon);
							notifMessage.setNls(messageNLS);
	
							// No email is attached here. Only the expired-access branch below
							// sends mail.
							String notification = NotificationBuilder.createAlert(NotifType.NOTIF_UI, tenant, recipients, notifMessage, AppId.X3DOPMR_AP, "licence.expire.soon.setting");
							sendToNotification(notification, m, tenant);
	
						}	
					}
					// Expired access is reported only for environments that are platforms, with
					// the plural key as the default for three or more titles.
					if (!accessExpired.isEmpty() && peOrganism.isPlatform()) {
						String NLSid = "licence.expired.plural.msg";
						String serviceNotifId = "X3DOPMR_AP";
						
						Set<Map.Entry<String, String>> nlsLicenses = new HashSet<>();
						nlsLicenses.add(NotificationBuilder.createEntry("platform", peOrganism.getDisplayName()));
						logger.debug("-------- platform {} is platform {}", peOrganism.getDisplayName(), peOrganism.isPlatform());
	
						// Only one or two titles are named in the message, as role or role1 and
						// role2. Larger lists keep the plural key with just the platform value.
						if (accessExpired.size() == 1) {
							NLSid = "licence.expired.one.msg";
							nlsLicenses.add(NotificationBuilder.createEntry("role", accessExpired.get(0)));
						} else if (accessExpired.size() == 2) {
							NLSid = "licence.expired.two.msg";
							int index = 1;
							for (String string : accessExpired) {
								nlsLicenses.add(NotificationBuilder.createEntry("role" +index, string));
								index++;
							}
						}
	
						MessageIcon icon = new MessageIcon("appID", serviceNotifId); 
	
						MessageNLS messageNLS = new MessageNLS(NLSid);
						for (Map.Entry<String, String> nlsLicense : nlsLicenses) {
							messageNLS.addData(nlsLicense.getKey(), nlsLicense.getValue());
						}
	
						NotifMessage notifMessage = new NotifMessage();
						notifMessage.setIcon(icon);
						notifMessage.setNls(messageNLS);
	
						String notification = NotificationBuilder.createAlert(NotifType.NOTIF_UI, tenant, recipients, notifMessage, AppId.X3DOPMR_AP, "licence.expire.soon.setting");
						
						sendToNotification(notification, m, tenant);	
						
						
						// Each active admin gets a mail in the locale of their consumed
						// invitation, built from the same values and key as the UI alert. Each
						// mail is sent non-blocking right after prepare.
						MailSender emailSender = new MailSender(m);
						for (Person people : peoples) {
							if (people.isActive()) {
								emailSender.prepare(new MailExpiredLicenses(new InternetAddress(people.getEmailAddress()), InvitationUtil.getLocaleFromConsumedInvitation(m, people, peOrganism), people, nlsLicenses, NLSid));
								emailSender.sendNonBlocking();
							}
						}
	
					}	
				}
				m.commit();
			}
			
			// Phase two runs only when the caller passed expired tenants, and it shares one
			// transaction across all of them.
			if (!expiredActive.isEmpty()) {
				logger.debug("Found expired tenants, remove tenants [{}]",Util.dump(expiredActive));
				m.beginTransactionReadWrite();
				Affinity affinity = AffinityUtil.fetch(m, user);
				
				Calendar nextSendDate = Calendar.getInstance();
				// Stored as yyyy/MM/dd. Example: day D parses to midnight of D, and adding one day
				// gives midnight of D+1, so only runs after that moment send again.
				String lastConnection = affinity.getAffinity("lastConnectionTry");
				logger.debug("lastConnectionTry : {}", lastConnection);
				if (!lastConnection.isEmpty()) {
					DateFormat df = new SimpleDateFormat("yyyy/MM/dd");			
					nextSendDate.setTime(df.parse(lastConnection));
					nextSendDate.add(Calendar.DATE, 1);
				}

				// notify at most once a day
				if (lastConnection.isEmpty() || nextSendDate.getTime().before(new Date())) {
					
					for (String tenantId : expiredActive) {
						logger.debug("Expired tenant exists");
						// The same hard-coded tenant id excluded in phase one is skipped here.
						if (!tenantId.equals("R1132100503382")) {
							if (m.exists(user)) {
								m.fetch(user);
								
								ComputingEnvironment oOrganism = new ComputingEnvironment(tenantId);
								if (m.exists(oOrganism)) {
									m.fetch(oOrganism);
									// Admins of each expired tenant become the recipients. The
									// platform value is the tenant id, not a display name.
									Map<String, Person> peopleCed = ComputingEnvironmentUtil.fetchAdmins(m, oOrganism);
									
									String nlsID = "licence.expired";
									Set<Map.Entry<String, String>> nlsValues = new HashSet<>();				
									nlsValues.add(NotificationBuilder.createEntry("platform", tenantId));
									nlsValues.add(NotificationBuilder.createEntry("userlastname", user.getLastName()));
									nlsValues.add(NotificationBuilder.createEntry("userfirstname", user.getFirstName()));

									String login = user.getLogin(m);
									String serviceIdAppToBeLaunched = "3DDashboard";
									String serviceAppId = "X3DOPMR_AP";
									String link = "#app:" + serviceAppId;									
									MessageNLS messageNLS = new MessageNLS(nlsID);
									
									for (Map.Entry<String, String> nlsValue : nlsValues) {
										messageNLS.addData(nlsValue.getKey(), nlsValue.getValue());
									}
									
									NotifMessage notifMessage = new NotifMessage();
									notifMessage.setIcon(new MessageIcon("login", login));
									notifMessage.setNls(messageNLS);
									// Link alert that opens the app fragment under the service
									// key, using the licence.expired.setting settings key.
									String notification = NotificationBuilder.createLink(NotifType.NOTIF_UI, tenantId, peopleCed.keySet(), notifMessage, serviceIdAppToBeLaunched, link, AppId.X3DOPMR_AP, "licence.expired.setting");
									sendToNotification(notification, m, tenantId);
								}
							}
						}
					}

					// Today's day is stored only after every tenant was handled. If a send throws
					// first, nothing is stored and the next startup tries again.
					DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
					Date date = new Date();
					AffinityUtil.setAffinity(m, user, "lastConnectionTry", df.format(date));
					m.commit();
				} else {
					logger.debug("---- already have sent an expire notification for {} ", user.getName());
					// Nothing was written in this branch, so the transaction is abandoned.
					m.abort();
				}
			}
			logger.debug("OUT sendStartupNotification");
		}

	}
	
	/**
	 * Tells the given admin logins that a user's email address changed, using one UI alert that
	 * carries both addresses.
	 */
	static public class NotificationThreadSendChangeEmail extends Thread {
		public NotificationThreadSendChangeEmail(Matrix context, String platformId, Person user, String originalEmail, String newEmail, Set<String> adminsRecipient) {
			try {
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			this.platformId = platformId;
			this.user = user;
			this.originalEmail = originalEmail;
			this.newEmail = newEmail;
			this.adminsRecipient = adminsRecipient;
		}
		
		@Override
		public void run() {
			try {
				sendNotification();
			} catch (FrameworkException | NotifException | NotificationBuilderException e) {
				logger.error("Error in NotificationThreadSendChangeEmail.sendNotification", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private String platformId;
		private Person user;
		private String originalEmail;
		private String newEmail;
		private Set<String> adminsRecipient;
	
		/**
		 * Builds a single alert with the user's login as icon and posts it under the
		 * user.id.update.setting settings key.
		 */
		public void sendNotification() throws FrameworkException, NotifException, NotificationBuilderException {
			String messageNLSid = "user.change.email";
			Set<Map.Entry<String, String>> nlsValues = new HashSet<>();
			
			nlsValues.add(NotificationBuilder.createEntry("userfirstname", user.getFirstName()));
			nlsValues.add(NotificationBuilder.createEntry("userlastname", user.getLastName()));
			nlsValues.add(NotificationBuilder.createEntry("originalemail", originalEmail));
			nlsValues.add(NotificationBuilder.createEntry("newemail", newEmail));
			
			MessageIcon icon = new MessageIcon("login", user.getLogin(m));
			
			MessageNLS messageNLS = new MessageNLS(messageNLSid);
			
			for (Map.Entry<String, String> nlsEntry : nlsValues) {
				messageNLS.addData(nlsEntry.getKey(), nlsEntry.getValue());
			}
			
			NotifMessage notifMessage = new NotifMessage();
			notifMessage.setIcon(icon);
			notifMessage.setNls(messageNLS);

			String notification = NotificationBuilder.createAlert(NotifType.NOTIF_UI, platformId, adminsRecipient, notifMessage, AppId.X3DOPMR_AP, "user.id.update.setting");
			sendToNotification(notification, m, platformId);
		}
	}
	
	/**
	 * Posts a system notification whose topic is the caller's notifType, carrying the file name
	 * and modification value as data.
	 */
	static public class NotificationThreadSendExportFinished extends Thread {
		public NotificationThreadSendExportFinished(Matrix context, String platformId, String userids, String fileName, String lastModified, String notifType) {
			try {
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThreadSendExportFinished", e);
				return;
			}
			this.platformId = platformId;
			this.userids = userids;
			this.fileName=fileName;
			this.lastModified=lastModified;
			this.notifType=notifType;
		}
		
		@Override
		public void run() {
			try {
				send();
			} catch (FrameworkException | NotifException | NotificationBuilderException e) {
				logger.error("FrameworkException during NotificationThreadSendExportFinished", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private String platformId;
		private String userids;
		private String notifType;
		private String fileName;
		private String lastModified;
	
		/**
		 * Recipients come from Util.csvToSet over the comma-separated userids, and the data map
		 * has exactly two keys.
		 */
		private void send() throws FrameworkException, NotifException, NotificationBuilderException {
			Map<String,String> dataMap = new HashMap<String,String>() ;
			dataMap.put("fileName", fileName) ;
			dataMap.put("lastModified", lastModified) ;
			// The flag handed to the builder is the inverse of whether passport UUIDs are
			// activated in the feature repository.
			boolean isCloud = !FeatureRepositoryImpl.isPassportUuidActivated(m);
			String notifSyst = NotificationBuilder.createSysNotif(platformId, Util.csvToSet(userids), notifType, dataMap, isCloud);
			logger.debug("value of notifSyst : {}",notifSyst);
			sendToNotification(notifSyst, m, platformId);
		}

	}
	

	/**
	 * Tells a list of users, through a system notification, that a platform was renamed.
	 */
	static public class NotificationThreadSendChangePlatformName extends Thread {
		public NotificationThreadSendChangePlatformName(Matrix context, String platformId, List<String> userList, String platformName) {
			try {
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			this.platformId = platformId;
			this.userids = userList;
			this.platformName = platformName;
		}
		
		@Override
		public void run() {
			try {
				sendPlatformNameChangeNotification();
			} catch (FrameworkException | NotifException | NotificationBuilderException e) {
				logger.error("FrameworkException during NotificationThreadSendGrant", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private String platformId;
		/**
		 * Fixed topic, set at field declaration, so it stays the same for every instance.
		 */
		private String topic = "com.ds.platform-control-center:onChangePlatformName";
		private String platformName;
		private List<String> userids;
	
		private void sendPlatformNameChangeNotification() throws FrameworkException, NotifException, NotificationBuilderException {
			Map<String, String> customDatas = new HashMap<>();
			customDatas.put("platformId", platformId);
			customDatas.put("name", platformName);
			
			// The list is converted to a set, so duplicate user ids collapse to one recipient.
			String notification = NotificationBuilder.createSysNotif(platformId, Util.listToSet(userids), topic, customDatas, AppId.X3DOPMR_AP, "user.id.update.setting");
			
			sendToNotification(notification, m, platformId);
		}

	}

	/**
	 * Tells admins that a user's passport was disabled. The alert carries a remove-access button
	 * and an email with a greeting and a launch button.
	 */
	static public class NotificationThreadSendPassportDisabled extends Thread{
		public NotificationThreadSendPassportDisabled(Matrix context, String platformId, Person user, Set<String> adminsRecipient) {
			try {
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			this.platformId = platformId;
			this.user = user;
			this.adminsRecipient = adminsRecipient;
		}

		@Override
		public void run() {
			try {
				sendNotification();
			} catch (FrameworkException | NotifException | NotificationBuilderException e) {
				logger.error("Error in NotificationThreadSendPassportDisabled.sendNotification", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}

		private Matrix m;
		private String platformId;
		private Person user;
		private Set<String> adminsRecipient;

		public void sendNotification() throws FrameworkException, NotifException, NotificationBuilderException {
			String messageNLSid = "user.passport.disabled";
			Set<Map.Entry<String, String>> nlsValues = new HashSet<>();

			// The UI message values use the platform id, not a display name.
			nlsValues.add(NotificationBuilder.createEntry("userfirstname", user.getFirstName()));
			nlsValues.add(NotificationBuilder.createEntry("userlastname", user.getLastName()));
			nlsValues.add(NotificationBuilder.createEntry("platform", platformId));
			
			// Separate values feed the remove-access button, identifying the user's login and the
			// platform.
			Set<Map.Entry<String, String>> removeNlsValues = new HashSet<>();
			removeNlsValues.add(NotificationBuilder.createEntry("user", user.getLogin(m)));
			removeNlsValues.add(NotificationBuilder.createEntry("platform", platformId));

			MessageIcon icon = new MessageIcon("login", user.getLogin(m));

			List<EmailContent> contents = new ArrayList<>();

			// The greeting block pairs the user's login icon with a key formed by appending .email
			// to the base id.
			MessageNLS nlsMsg = new MessageNLS(messageNLSid + ".email");

			Set<Map.Entry<String, String>> nlsValuesEmail = new HashSet<>();
			nlsValuesEmail.add(NotificationBuilder.createEntry("userfirstname", user.getFirstName()));
			nlsValuesEmail.add(NotificationBuilder.createEntry("userlastname", user.getLastName()));

			for (Map.Entry<String, String> entry : nlsValuesEmail) {
				nlsMsg.addData(entry.getKey(), entry.getValue());
			}

			Options optionsGetStartedContent = new Options(icon, nlsMsg);
			EmailContent contentGetStarted = new EmailContent(EmailContent.ContentType.IMAGE_TEXT, optionsGetStartedContent);
			contents.add(contentGetStarted);

			// The button uses the NLS key launch.3dexperience.platform as its label and points to
			// the root of the given service.
			MessageLink linkButton = new MessageLink("button", "3DDashboard", "/", new MessageNLS("launch.3dexperience.platform"));

			optionsGetStartedContent = new Options(linkButton);
			contentGetStarted = new EmailContent(EmailContent.ContentType.LINK, optionsGetStartedContent);
			contents.add(contentGetStarted);

			// Reassigning nlsMsg does not affect the greeting block, which keeps the earlier
			// object. The new object becomes the subject, with the platform id as data.
			nlsMsg = new MessageNLS(messageNLSid + ".email.subject");
			nlsMsg.addData("platform", platformId);

			NotificationEmail email = new NotificationEmail(nlsMsg, nlsMsg, contents);

			// The builder turns messageNLSid and nlsValues into the UI message itself, then adds
			// the button values and the email.
			String notification = NotificationBuilder.createAlertWithRemoveAccessButton(NotifType.NOTIF_UI, platformId, adminsRecipient, icon, messageNLSid, nlsValues, AppId.X3DOPMR_AP, "user.id.update.setting", removeNlsValues, email);

			sendToNotification(notification, m, platformId);
		}
	}
	
	
	/**
	 * Welcomes one user to a platform with a link alert and a localised email. The email's first
	 * block depends on whether casual is positive.
	 */
	static public class NotificationThreadSendGettingStarted extends Thread {
		public NotificationThreadSendGettingStarted(Matrix context, Person user, ComputingEnvironment platform, int casual, String serviceId, Locale locale) {
			try {
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			
			this.platform = platform;
			this.user=user;
			// casual is used only as a count. A positive value selects the casual email variant.
			this.casual = casual;
			this.serviceName = serviceId;
			this.locale = locale;
		}
		
		@Override
		public void run() {
			try {
				sendGettingStarted();
			} catch (FrameworkException |NotifException | NotificationBuilderException e) {
				logger.debug("Error in sendGettingStarted {}", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private ComputingEnvironment platform;
		private Person user;
		private int casual;
		private String serviceName;
		private Locale locale;
	
		public void sendGettingStarted() throws NotificationBuilderException, FrameworkException, NotifException {
			Set<String> userLogin = new HashSet<>();
			userLogin.add(user.getLogin(m));
			
			String platformName = platform.getDisplayName();
			
			MessageNLS nlsNotif = new MessageNLS("platform.getting.started");
			Set<Map.Entry<String, String>> nlsNotifValues = new HashSet<>();
			// The platform display name is inserted unescaped into both the UI message and the
			// email.
			nlsNotifValues.add(NotificationBuilder.createEntry("platform", platformName));

			for (Map.Entry<String, String> entry : nlsNotifValues) {
				nlsNotif.addData(entry.getKey(), entry.getValue());
			}
			
			MessageIcon icon = new MessageIcon("appID", AppId.X3DPMMR_AP.name()); 
			
			NotifMessage notifMessage = new NotifMessage();
			notifMessage.setIcon(icon);
			notifMessage.setNls(nlsNotif);
			
			List<EmailContent> contents = new ArrayList<>();

			Set<Map.Entry<String, String>> nlsContentValues = new HashSet<>();	
			nlsContentValues.add(NotificationBuilder.createEntry("platform", platformName));
			
			String messageNLSid = "platform.getting.started.email.content.";
			// Example: casual 3 gives the key ending in .casual with value 3. Zero or negative
			// gives the key ending in .full with no count.
			if (casual > 0) {
				messageNLSid += "casual";
				nlsContentValues.add(NotificationBuilder.createEntry("casual", Integer.toString(casual)));
			}else {
				messageNLSid += "full";
			}
			
			MessageNLS nlsHelloContent = new MessageNLS(messageNLSid);

			for (Map.Entry<String, String> entry : nlsContentValues) {
				nlsHelloContent.addData(entry.getKey(), entry.getValue());
			}
			
			Options optionsHelloContent = new Options(nlsHelloContent);
			EmailContent content = new EmailContent(EmailContent.ContentType.TEXT, optionsHelloContent);
			contents.add(content);
			
			
			MessageNLS nlsGetStartedContent = new MessageNLS("platform.getting.started.email.content.getstarted");
			// The get-started block links to the root of the service named by serviceId. The same
			// name also fills the bookmark block.
			MessageLink link1 = new MessageLink("url", serviceName, "/");
			nlsGetStartedContent.addData("link1", link1);
			Options optionsGetStartedContent = new Options(nlsGetStartedContent);
			EmailContent contentGetStarted = new EmailContent(EmailContent.ContentType.TEXT, optionsGetStartedContent);
			contents.add(contentGetStarted);
			
			
			MessageNLS nlsGetAppContent = new MessageNLS("platform.getting.started.email.content.bookmark");
			Set<Map.Entry<String, String>> nlsAppContentValues = new HashSet<>();	
			nlsAppContentValues.add(NotificationBuilder.createEntry("serviceName", serviceName));
			
			for (Map.Entry<String, String> entry : nlsAppContentValues) {
				nlsGetAppContent.addData(entry.getKey(), entry.getValue());
			}
			
			
			
			Options optionsGetAppContent = new Options(nlsGetAppContent);
			EmailContent contentGetApp = new EmailContent(EmailContent.ContentType.TEXT, optionsGetAppContent);
			contents.add(contentGetApp);
			

			MessageNLS nlsEmailSubject = new MessageNLS("platform.getting.started.email.subject");
			
			NotificationEmail email = new NotificationEmail(nlsEmailSubject, nlsEmailSubject, contents);
			// The caller's locale is set on the email. The UI message gets no locale here.
			email.setLocale(locale);
			
			// Link alert to the user's login, opening the given service with an empty path under
			// role.platform.state.
			String notificationToSend = NotificationBuilder.createLink(NotifType.NOTIF_UI, platform.getName(), userLogin, notifMessage, serviceName, "", AppId.X3DPMMR_AP, "role.platform.state", email);
			
			sendToNotification(notificationToSend, m, platform.getName());
		}
	
	}
	
	
	/**
	 * Invites a user to a platform by email address. The launch link depends on whether the
	 * passport service already knows that address.
	 */
	static public class NotificationThreadSendInvitation extends Thread {
		public NotificationThreadSendInvitation(Matrix context, Person manager, Person user, ComputingEnvironment platform, int casual, String message, boolean isCloud, String signup, Locale locale, String serviceId) {
			try {
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			
			this.platform = platform;
			this.user=user;
			this.manager=manager;
			this.casual = casual;
			this.text = message;
			this.isCloud = isCloud;
			this.signup = signup;
			this.locale = locale;
			// The service key the launch link opens when the invitee already has a passport.
			launchServiceId = serviceId;
		}
		
		@Override
		public void run() {
			try {
				sendInvitation();
			} catch (FrameworkException | NotifException | NotificationBuilderException e) {
				logger.debug("Error in sendInvitation {}", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private ComputingEnvironment platform;
		private Person user;
		private Person manager;
		private int casual;
		private String text;
		private boolean isCloud;
		private String signup;
		private Locale locale;
		private String launchServiceId;
	
		public void sendInvitation() throws NotificationBuilderException, FrameworkException, NotifException {

			Set<String> userEmail = new HashSet<>();
			// The recipient set holds the invitee's email address rather than a login.
			userEmail.add(user.getEmailAddress());

			String platformName = platform.getDisplayName();

			MessageNLS nlsNotif = new MessageNLS("platform.invitation");
			Set<Map.Entry<String, String>> nlsNotifValues = new HashSet<>();

			nlsNotifValues.add(NotificationBuilder.createEntry("managerfirstname", manager.getFirstName()));
			nlsNotifValues.add(NotificationBuilder.createEntry("managerlastname", manager.getLastName()));
			nlsNotifValues.add(NotificationBuilder.createEntry("platform", platformName));

			for (Map.Entry<String, String> entry : nlsNotifValues) {
				nlsNotif.addData(entry.getKey(), entry.getValue());
			}

			MessageIcon icon = new MessageIcon("login", manager.getLogin(m));			

			NotifMessage notifMessage = new NotifMessage();
			notifMessage.setIcon(icon);
			notifMessage.setNls(nlsNotif);

			List<EmailContent> contents = new ArrayList<>();

			Set<Map.Entry<String, String>> nlsContentValues = new HashSet<>();	
			nlsContentValues.add(NotificationBuilder.createEntry("managerfirstname", manager.getFirstName()));
			nlsContentValues.add(NotificationBuilder.createEntry("managerlastname", manager.getLastName()));
			nlsContentValues.add(NotificationBuilder.createEntry("platform", platformName));

			String messageNLSid = "platform.invitation.email.content.";
			// Same casual rule as the getting-started thread: a positive count selects the casual
			// block and adds the count.
			if (casual > 0) {
				messageNLSid += "casual";
				nlsContentValues.add(NotificationBuilder.createEntry("casual", Integer.toString(casual)));
			}else {
				messageNLSid += "full";
			}
			MessageNLS nlsHelloContent = new MessageNLS(messageNLSid);

			for (Map.Entry<String, String> entry : nlsContentValues) {
				nlsHelloContent.addData(entry.getKey(), entry.getValue());
			}

			Options optionsHelloContent = new Options(icon, nlsHelloContent);
			EmailContent content = new EmailContent(EmailContent.ContentType.IMAGE_TEXT, optionsHelloContent);
			contents.add(content);

			// text must be non-null. When present, <br> tags are turned into line separators, the
			// text is passed through StringUtil.escape, and separators are replaced with <br></p>
			// after a leading <p>.
			if (!text.isEmpty()) {
				text = "<p>" + StringUtil.escape(text.replaceAll("<br>", System.getProperty("line.separator"))).replaceAll(System.getProperty("line.separator"), "<br></p>");

				MessageNLS nlsGetStartedContent = new MessageNLS("platform.invitation.email.content.message");
				nlsGetStartedContent.addData("message", text);
				Options optionsGetStartedContent = new Options(nlsGetStartedContent);
				EmailContent contentGetStarted = new EmailContent(EmailContent.ContentType.TEXT, optionsGetStartedContent);
				contents.add(contentGetStarted);
			}

			// Stays false when the passport service is not up, which sends the invitee to the
			// signup link.
			boolean hasPassport = false;
			DSPassportServicesREST passportServices = new DSPassportServicesREST(m, platform);
			if (passportServices.isUp()) {
				// The invitee counts as having a passport when the email lookup returns a map
				// containing the id attribute.
				hasPassport = passportServices.getUserDetails(user.getEmailAddress(), DSPassportServicesREST.SearchType.email).containsKey(CASUtil.Attribute.id);
				logger.trace("hasPassport: {}", hasPassport);
			}

			MessageNLS nlsIntroductionContent = new MessageNLS("platform.invitation.email.content.note");
			Options optionsIntroductionContent = new Options(nlsIntroductionContent);
			EmailContent contentIntroduction = new EmailContent(EmailContent.ContentType.TEXT, optionsIntroductionContent);
			contents.add(contentIntroduction);

			MessageNLS nlsGetStartedContent = new MessageNLS("platform.invitation.email.content.launch");
			MessageLink link1;
			// With a passport, the link opens launchServiceId at its root. Otherwise it opens the
			// signup path given to the constructor under the passport service key.
			if (hasPassport) {
				link1 = new MessageLink("url", launchServiceId, "/");
			} else {
				link1 = new MessageLink("url", "3DPASSPORT", signup);
			}
			nlsGetStartedContent.addData("link1", link1);
			Options optionsGetStartedContent = new Options(nlsGetStartedContent);
			EmailContent contentGetStarted = new EmailContent(EmailContent.ContentType.TEXT, optionsGetStartedContent);
			contents.add(contentGetStarted);

			MessageNLS nlsGetAppContent = new MessageNLS("platform.invitation.email.content.dashboard");
			Options optionsGetAppContent = new Options(nlsGetAppContent);
			EmailContent contentGetApp = new EmailContent(EmailContent.ContentType.TEXT, optionsGetAppContent);
			contents.add(contentGetApp);

			// The guidance block with the support link is added only for cloud invitations.
			if (isCloud) {
				contents.add(getGuidanceContent());
			}

			MessageNLS nlsEmailSubject = new MessageNLS("platform.invitation.email.subject");

			NotificationEmail email = new NotificationEmail(nlsEmailSubject, nlsEmailSubject, contents);
			// Marks the email through setDSUser(true) and applies the caller's locale before
			// building.
			email.setDSUser(true);
			email.setLocale(locale);

			String notificationToSend = NotificationBuilder.createLink(NotifType.NOTIF_UI, platform.getName(), userEmail, notifMessage, "3DDashboard", "", AppId.X3DPMMR_AP, "role.platform.state", email);
			sendToNotification(notificationToSend, m, platform.getName());
		}
	
	}
	
	
	/**
	 * Builds the guidance TEXT block shared by both invitation threads, linking to a support path
	 * under the service key whose text matches NOTIFICATION_URL_3DS.
	 */
	static private EmailContent getGuidanceContent() throws NotificationBuilderException {
		MessageNLS nlsGuidanceContent = new MessageNLS("platform.invitation.email.content.guidance");
		MessageLink link = new MessageLink("url", "EXTERNE_3DS", "/support/3dexperience-platform-on-cloud-support");
		nlsGuidanceContent.addData("link1", link);
		Options optionsGuidanceContent = new Options(nlsGuidanceContent);
		return new EmailContent(EmailContent.ContentType.TEXT, optionsGuidanceContent);
	}
	
	
	/**
	 * Tells a user, by email address, that their access to a platform was removed, using an alert
	 * plus a one-block email.
	 */
	static public class NotificationThreadSendUngrantPlatform extends Thread {
		public NotificationThreadSendUngrantPlatform(Matrix context, Person user, ComputingEnvironment platform) {
			try {
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			
			this.platform = platform;
			this.user=user;
		}
		
		@Override
		public void run() {
			try {
				sendUngrantPlatform();
			} catch (FrameworkException | NotifException | NotificationBuilderException e) {
				logger.debug("Error in sendUngrantPlatform {}", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private ComputingEnvironment platform;
		private Person user;
	
		public void sendUngrantPlatform() throws NotificationBuilderException, FrameworkException, NotifException {

			Set<String> userEmail = new HashSet<>();
			userEmail.add(user.getEmailAddress());

			String platformName = platform.getDisplayName();

			MessageNLS nlsNotif = new MessageNLS("platform.ungrant");
			Set<Map.Entry<String, String>> nlsNotifValues = new HashSet<>();

			nlsNotifValues.add(NotificationBuilder.createEntry("platform", platformName));

			for (Map.Entry<String, String> entry : nlsNotifValues) {
				nlsNotif.addData(entry.getKey(), entry.getValue());
			}

			MessageIcon icon = new MessageIcon("appID", AppId.X3DPMMR_AP.name()); 

			NotifMessage notifMessage = new NotifMessage();
			notifMessage.setIcon(icon);
			notifMessage.setNls(nlsNotif);

			List<EmailContent> contents = new ArrayList<>();

			Set<Map.Entry<String, String>> nlsContentValues = new HashSet<>();	
			nlsContentValues.add(NotificationBuilder.createEntry("platform", platformName));

			String messageNLSid = "platform.ungrant.content";

			MessageNLS nlsHelloContent = new MessageNLS(messageNLSid);

			for (Map.Entry<String, String> entry : nlsContentValues) {
				nlsHelloContent.addData(entry.getKey(), entry.getValue());
			}

			Options optionsHelloContent = new Options(nlsHelloContent);
			EmailContent content = new EmailContent(EmailContent.ContentType.TEXT, optionsHelloContent);
			contents.add(content);

			MessageNLS nlsEmailSubject = new MessageNLS("platform.ungrant.subject");

			NotificationEmail email = new NotificationEmail(nlsEmailSubject, nlsEmailSubject, contents);

			// Plain alert under role.platform.state with no link target, sent to the email address
			// instead of a login.
			String notificationToSend = NotificationBuilder.createAlert(NotifType.NOTIF_UI, platform.getName(), userEmail, notifMessage, AppId.X3DPMMR_AP, "role.platform.state", email);
			sendToNotification(notificationToSend, m, platform.getName());
		}
	
	}
	
	
	/**
	 * Variant invitation whose email has fixed activation, login and go-to blocks. The guidance
	 * block is always included, with no cloud check.
	 */
	static public class NotificationThreadSendInvitation3DDrive extends Thread {
		public NotificationThreadSendInvitation3DDrive(Matrix context, Person manager, Person user, ComputingEnvironment platform, String message, String signup, Locale locale) {
			try {
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThread", e);
				return;
			}
			
			this.platform = platform;
			this.user=user;
			this.manager=manager;
			this.text = message;
			this.signup = signup;
			this.locale = locale;
		}
		
		@Override
		public void run() {
			try {
				sendInvitation3DDrive();
			} catch (FrameworkException | NotifException | NotificationBuilderException e) {
				logger.debug("Error in sendInvitation3DDrive {}", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private ComputingEnvironment platform;
		private Person user;
		private Person manager;
		private String text;
		private String signup;
		private Locale locale;
	
		public void sendInvitation3DDrive() throws NotificationBuilderException, FrameworkException, NotifException {

			Set<String> userEmail = new HashSet<>();
			userEmail.add(user.getEmailAddress());

			String platformName = platform.getDisplayName();
			// Unlike the other invitation thread, the escaped display name is used in the UI
			// message as well as in the email.
			platformName = StringUtil.escape(platformName);

			MessageNLS nlsNotif = new MessageNLS("platform.invitation");
			Set<Map.Entry<String, String>> nlsNotifValues = new HashSet<>();

			nlsNotifValues.add(NotificationBuilder.createEntry("managerfirstname", manager.getFirstName()));
			nlsNotifValues.add(NotificationBuilder.createEntry("managerlastname", manager.getLastName()));
			nlsNotifValues.add(NotificationBuilder.createEntry("platform", platformName));

			for (Map.Entry<String, String> entry : nlsNotifValues) {
				nlsNotif.addData(entry.getKey(), entry.getValue());
			}

			MessageIcon icon = new MessageIcon("login", manager.getLogin(m));			

			NotifMessage notifMessage = new NotifMessage();
			notifMessage.setIcon(icon);
			notifMessage.setNls(nlsNotif);

			List<EmailContent> contents = new ArrayList<>();

			Set<Map.Entry<String, String>> nlsContentValues = new HashSet<>();	
			nlsContentValues.add(NotificationBuilder.createEntry("managerfirstname", manager.getFirstName()));
			nlsContentValues.add(NotificationBuilder.createEntry("managerlastname", manager.getLastName()));

			String messageNLSid = "platform.invitation.3ddrive.email.content.invite";
			MessageNLS nlsHelloContent = new MessageNLS(messageNLSid);

			for (Map.Entry<String, String> entry : nlsContentValues) {
				nlsHelloContent.addData(entry.getKey(), entry.getValue());
			}

			Options optionsHelloContent = new Options(nlsHelloContent);
			EmailContent content = new EmailContent(EmailContent.ContentType.TEXT, optionsHelloContent);
			contents.add(content);

			// Same message handling as the other invitation thread: text must be non-null, and an
			// empty string adds no message block.
			if (!text.isEmpty()) {
				text = "<p>" + StringUtil.escape(text.replaceAll("<br>", System.getProperty("line.separator"))).replaceAll(System.getProperty("line.separator"), "<br></p>");

				MessageNLS nlsGetStartedContent = new MessageNLS("platform.invitation.email.content.message");
				nlsGetStartedContent.addData("message", text);
				Options optionsGetStartedContent = new Options(nlsGetStartedContent);
				EmailContent contentGetStarted = new EmailContent(EmailContent.ContentType.TEXT, optionsGetStartedContent);
				contents.add(contentGetStarted);
			}

			MessageNLS nlsIntroductionContent = new MessageNLS("platform.invitation.3ddrive.email.content.activation");
			Options optionsIntroductionContent = new Options(nlsIntroductionContent);
			EmailContent contentIntroduction = new EmailContent(EmailContent.ContentType.TEXT, optionsIntroductionContent);
			contents.add(contentIntroduction);

			// Email block order: invite, optional message, activation, login links, go-to links,
			// guidance.
			contents.add(getSolidworksLoggin(platformName));
			contents.add(getSolidworksGoTo());

			contents.add(getGuidanceContent());

			MessageNLS nlsEmailSubject = new MessageNLS("platform.invitation.email.subject");

			NotificationEmail email = new NotificationEmail(nlsEmailSubject, nlsEmailSubject, contents);
			email.setDSUser(true);
			email.setLocale(locale);

			String notificationToSend = NotificationBuilder.createAlert(NotifType.NOTIF_UI, platform.getName(), userEmail, notifMessage, AppId.X3DPMMR_AP, "role.platform.state", email);
			sendToNotification(notificationToSend, m, platform.getName());
		}
		
		/**
		 * Uses the signup field for the second link. The first link opens the root of the service
		 * key, and the escaped platform name is added as data.
		 */
		private EmailContent getSolidworksLoggin(String platformName) throws NotificationBuilderException {
			MessageNLS nlsGuidanceContent = new MessageNLS("platform.invitation.3ddrive.email.content.loggin");
			MessageLink link1;
			link1 = new MessageLink("url", "3DDashboard", "/");
			MessageLink link2 = new MessageLink("url", "3DPASSPORT", signup);
			nlsGuidanceContent.addData("link1", link1);
			nlsGuidanceContent.addData("link2", link2);
			nlsGuidanceContent.addData("platform", platformName);
			Options optionsGuidanceContent = new Options(nlsGuidanceContent);
			return new EmailContent(EmailContent.ContentType.TEXT, optionsGuidanceContent);
		}
	
		/**
		 * All three links use the NOTIFICATION_URL_SOLIDWORKS key. The first and third point to
		 * the same root path, and the second to a sign-in path with a return parameter.
		 */
		private EmailContent getSolidworksGoTo() throws NotificationBuilderException {
			MessageNLS nlsGuidanceContent = new MessageNLS("platform.invitation.3ddrive.email.content.goto");
			MessageLink link1;
			link1 = new MessageLink("url", NotificationThread.NOTIFICATION_URL_SOLIDWORKS, "/");
			MessageLink link2 = new MessageLink("url", NotificationThread.NOTIFICATION_URL_SOLIDWORKS, "/signin?scid=mysw_login_return&url=%2F");
			MessageLink link3 = new MessageLink("url", NotificationThread.NOTIFICATION_URL_SOLIDWORKS, "/");
			nlsGuidanceContent.addData("link1", link1);
			nlsGuidanceContent.addData("link2", link2);
			nlsGuidanceContent.addData("link3", link3);
			Options optionsGuidanceContent = new Options(nlsGuidanceContent);
			return new EmailContent(EmailContent.ContentType.TEXT, optionsGuidanceContent);
		}
	
	}
	
	
	/**
	 * Tells the listed users, through a system notification on a fixed topic, that a massive
	 * synchronisation finished.
	 */
	static public class NotificationThreadSendMassiveSynchroFinished extends Thread {
		public NotificationThreadSendMassiveSynchroFinished(Matrix context, String platformId, String userids) {
			try {
				m = new Matrix(context.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run NotificationThreadSendExportFinished", e);
				return;
			}
			this.platformId = platformId;
			this.userids = userids;
			// The topic is fixed here rather than passed in, unlike the export thread.
			this.notifType="com.ds.compass:massiveSynchroFinished";
		}
		
		@Override
		public void run() {
			try {
				send();
			} catch (FrameworkException | NotifException | NotificationBuilderException e) {
				logger.error("FrameworkException during NotificationThreadSendMassiveSynchroFinished", e);
				try {
					m.abortIfActive();
				} catch (MatrixException e1) {
					logger.error("Exception: abort", e1);
				}
			}
		}
		
		private Matrix m;
		private String platformId;
		private String userids;
		private String notifType;

		/**
		 * Uses the three-argument createSysNotif, which takes the raw comma-separated userids
		 * string instead of a set.
		 */
		private void send() throws FrameworkException, NotifException, NotificationBuilderException {
			String notifSyst = NotificationBuilder.createSysNotif(platformId, userids, notifType);
			sendToNotification(notifSyst, m, platformId);
		}

	}
}
