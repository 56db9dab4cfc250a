/*
 * Sends notification e-mails from background threads. Each nested Thread subclass stores its
 * arguments in its constructor, and its run() calls a private static helper that builds one
 * message object, loads it into a MailSender through prepare or prepareWithIcon, and then calls
 * sendNonBlocking. Every constructor first wraps m.cloneContext() in a new Matrix, and every later
 * step uses that Matrix. Several helpers first call getIconFromSWYM, which POSTs a signed request
 * to the SWYM service of the environment's platform and returns the response text, or an empty
 * string, to attach under the name usericon. Checked failures are logged inside run(), and because
 * the work runs on its own thread nothing is thrown back to the code that called start().
 */
package com.lanvebex.i3dx.appsservices.mail;

import com.lanvebex.i3dx.appsmodel.AppsMngtConstants;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.util.ComputingEnvironmentUtil;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsservices.DSPassportServicesREST;
import com.lanvebex.i3dx.appsservices.url.URLServices;
import com.lanvebex.i3dx.appsservices.util.CASUtil;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.calnera.apps.domain.util.FrameworkException;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups the mail thread types and the icon helper they share; it holds only static members.
 */
public class MailThread {

	private static final Logger logger = LoggerFactory.getLogger(MailThread.class);
	/**
	 * HTTP read timeout in milliseconds.
	 */
	private static int httpTimeout = 10000;

	/**
	 * Mail sending thread
	 */
	public static class MailInvitationThread extends Thread {
		/**
		 * Matrix built over the cloned context. It stays null if cloning fails, because the
		 * constructor then returns before setting any other field.
		 */
		private Matrix m;
		private InternetAddress to;
		private Locale locale;
		private Person manager;
		private Person user;
		private ComputingEnvironment ce;
		private String signin;
		private String signup;
		private String text;
		private int casual;
		private boolean onpremise;

		/**
		 * Stores every argument for run(). The context is cloned first, so a cloning failure
		 * leaves all the fields at their defaults, and the thread can still be started.
		 */
		public MailInvitationThread(Matrix m, InternetAddress to, Locale locale, Person manager, Person user, ComputingEnvironment ce, String signin, String signup, String text, int casual, boolean onpremise) {
			// On MatrixException the constructor logs and returns at once. this.m, to, locale and
			// the rest keep their default null, zero or false values.
			try {
				this.m = new Matrix(m.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run MailThread", e);
				return;
			}
			this.to = to;
			this.locale = locale;
			this.manager = manager;
			this.user = user;
			this.ce = ce;
			this.signin = signin;
			this.signup = signup;
			this.text = text;
			this.casual = casual;
			this.onpremise = onpremise;
		}

		/**
		 * Builds the invitation with a passport flag and the manager's picture, then sends it. The
		 * passport lookup runs only when passportServices.isUp() returns true. Otherwise
		 * hasPassport stays false, and the mail is built as for a user without one.
		 */
		private static void sendMailInvitation(Matrix m, InternetAddress to, Locale locale, Person manager, Person user,
				ComputingEnvironment ce, String signin, String signup, String text, int casual, boolean onpremise) throws MessagingException, MQLException, IOException, MatrixException {
			MailSender ms = new MailSender(m);

			boolean hasPassport = false;
			DSPassportServicesREST passportServices = new DSPassportServicesREST(m, ce);
			if (passportServices.isUp()) {
				// Looks up the invited user by e-mail address. The user counts as having a
				// passport only if the returned map holds the CASUtil id attribute, so a map
				// without that key gives false.
				Map user3D = passportServices.getUserDetails(user.getEmailAddress(), DSPassportServicesREST.SearchType.email);
				hasPassport = user3D.containsKey(CASUtil.Attribute.id);
				logger.trace("hasPassport: {}", hasPassport);
			}
			// The picture belongs to the manager who sends the invitation, not to the invited
			// user. getIconFromSWYM returns an empty string when it could not fetch one.
			String icon = getIconFromSWYM(m, ce, manager);
			// With a picture, the message refers to it as usericon, and the same literal is given
			// to prepareWithIcon as the attachment name. Both literals must change together. The
			// attached bytes are the UTF-8 bytes of the response text exactly as it was returned.
			if (icon != null && !icon.isEmpty()) {
				ms.prepareWithIcon(
						new MailInvitation(to, locale, manager, user, "usericon", ce, signin, signup, text, casual, onpremise, hasPassport),
						icon.getBytes(StandardCharsets.UTF_8), "image/png", "usericon");
			} else {
				// Without a picture, the message gets an empty icon reference, and prepare is used
				// instead of prepareWithIcon.
				ms.prepare(new MailInvitation(to, locale, manager, user, "", ce, signin, signup, text, casual, onpremise, hasPassport));
			}
			// Called only after the message has been prepared on this same MailSender instance.
			ms.sendNonBlocking();
		}

		@Override
		public void run() {
			try {
				sendMailInvitation(m, to, locale, manager, user, ce, signin, signup, text, casual, onpremise);
			} catch (MessagingException | MQLException | RuntimeException | IOException | MatrixException e) {
				logger.error("FrameworkException during MailInvitationThread", e);
			}
		}
	}

	/**
	 * Mail sending thread
	 */
	public static class MailInvitation3DDriveThread extends Thread {
		private Matrix m;
		private InternetAddress to;
		private Locale locale;
		private Person manager;
		private Person user;
		private ComputingEnvironment ce;
		private String signin;
		private String signup;
		private String mySolidWorksURL;
		private String text;

		/**
		 * Takes no recipient argument. The address is built from user.getEmailAddress(), and the
		 * portal URL is read from environment properties before the thread starts.
		 */
		public MailInvitation3DDriveThread(Matrix m, Locale locale, Person manager, Person user, ComputingEnvironment ce, String signin, String signup, String text) {
			try {
				this.m = new Matrix(m.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run MailThread", e);
				return;
			}
			this.signin = signin;
			this.signup = signup;
			try {
				// Reads through this.m, so it must come after the context clone above. A
				// FrameworkException logs and returns, leaving to, locale, manager, user, ce and
				// text null while signin and signup are already stored.
				mySolidWorksURL = EnvPropertyUtil.getSolidworksURL(this.m.getContext());
			} catch (FrameworkException e) {
				logger.error("Cannot getSolidworksURL to run MailThread", e);
				return;
			}
			try {
				// If the user's address does not parse, the constructor ends here: the URL is
				// already stored, but the remaining fields stay null.
				to = new InternetAddress(user.getEmailAddress());
			} catch (AddressException e) {
				logger.error("Cannot build the to run MailThread", e);
				return;
			}
			this.locale = locale;
			this.manager = manager;
			this.user = user;
			this.ce = ce;
			this.text = text;
		}

		/**
		 * The URL read in the constructor arrives here as myOnePortalURL and is passed to
		 * MailInvitation3DDrive. This mail never carries a picture.
		 */
		private static void sendMailInvitation3DDrive(Matrix m, InternetAddress to, Locale locale, Person manager,
				Person user, ComputingEnvironment ce, String myOnePortalURL, String signin, String signup, String text)
				throws MessagingException, FrameworkException {
			MailSender ms = new MailSender(m);
			ms.prepare(new MailInvitation3DDrive(to, locale, manager, user, ce, myOnePortalURL, signin, signup, text));
			ms.sendNonBlocking();
		}

		@Override
		public void run() {
			try {
				sendMailInvitation3DDrive(m, to, locale, manager, user, ce, mySolidWorksURL, signin, signup, text);
			} catch (MessagingException | FrameworkException e) {
				logger.error("FrameworkException during MailInvitation3DDriveThread", e);
			}
		}
	}

	/**
	 * Mail sending thread
	 */
	public static class MailUngrantThread extends Thread {
		private Matrix m;
		private InternetAddress to;
		private Locale locale;
		private Person user;
		private ComputingEnvironment ce;

		/**
		 * Same clone-then-store pattern as the other threads. No picture is fetched for this mail.
		 */
		public MailUngrantThread(Matrix m, InternetAddress to, Locale locale, Person user, ComputingEnvironment ce) {
			try {
				this.m = new Matrix(m.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run MailThread", e);
				return;
			}
			this.to = to;
			this.locale = locale;
			this.user = user;
			this.ce = ce;
		}

		private static void sendMailUngrant(Matrix m, InternetAddress to, Locale locale, Person user,
				ComputingEnvironment ce) throws MessagingException, FrameworkException {
			MailSender ms = new MailSender(m);
			// The recipient is built from the user's own e-mail address. A malformed address
			// raises AddressException, which is a MessagingException, so run() logs it.
			ms.prepare(new MailUngrant(new InternetAddress(user.getEmailAddress()), locale, user, ce));
			ms.sendNonBlocking();
		}

		@Override
		public void run() {
			try {
				sendMailUngrant(m, to, locale, user, ce);
			} catch (MessagingException | FrameworkException e) {
				logger.error("FrameworkException during MailUngrantThread", e);
			}
		}
	}

	/**
	 * Mail sending thread
	 */
	public static class MailGrantThread extends Thread {
		private Matrix m;
		private InternetAddress to;
		private Locale locale;
		private Person user;
		private ComputingEnvironment ce;
		private String ifwe;
		private int casual;
		private String serviceName;

		/**
		 * Delegates to the full constructor with a fixed default service name, so both
		 * constructors go through the same context clone.
		 */
		public MailGrantThread(Matrix m, InternetAddress to, Locale locale, Person user, ComputingEnvironment ce,
				String ifwe, int casual) {
			this(m, to, locale, user, ce, ifwe, casual, "3DDashboard");
		}

		public MailGrantThread(Matrix m, InternetAddress to, Locale locale, Person user, ComputingEnvironment ce,
				String ifwe, int casual, String serviceName) {
			try {
				this.m = new Matrix(m.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run MailThread", e);
				return;
			}
			this.to = to;
			this.locale = locale;
			this.user = user;
			this.ce = ce;
			this.ifwe = ifwe;
			this.casual = casual;
			this.serviceName = serviceName;
		}

		private static void sendMailGrant(Matrix m, InternetAddress to, Locale locale, Person user,
				ComputingEnvironment ce, String ifwe, int casual, String serviceName)
				throws MessagingException, FrameworkException {
			MailSender ms = new MailSender(m);
			// serviceName is passed to MailGrant together with ifwe and casual. No picture is
			// fetched for this mail.
			ms.prepare(new MailGrant(to, locale, user, ce, ifwe, casual, serviceName));
			ms.sendNonBlocking();
		}

		@Override
		public void run() {
			try {
				sendMailGrant(m, to, locale, user, ce, ifwe, casual, serviceName);
			} catch (MessagingException | FrameworkException e) {
				logger.error("FrameworkException during MailGrantThread", e);
			}
		}
	}

	/**
	 * Mail sending thread
	 */
	public static class MailErrorToAdminThread extends Thread {
		private Matrix m;
		private InternetAddress to;
		private Locale locale;
		private Person admin;
		private Person user;
		private ComputingEnvironment ce;
		private int errorcode;

		public MailErrorToAdminThread(Matrix m, InternetAddress to, Locale locale, Person admin, Person user, ComputingEnvironment ce, int errorcode) {
			try {
				this.m = new Matrix(m.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run MailThread", e);
				return;
			}
			this.to = to;
			this.locale = locale;
			this.admin = admin;
			this.user = user;
			this.ce = ce;
			this.errorcode = errorcode;
		}

		/**
		 * Fetches the picture of the user the error is about, not of the admin who receives the
		 * mail. errorcode is passed unchanged to MailErrorToAdmin.
		 */
		private static void sendErrorToAdmin(Matrix m, InternetAddress to, Locale locale, Person admin, Person user,
				ComputingEnvironment ce, int errorcode) throws MessagingException, MQLException, IOException, MatrixException {
			MailSender ms = new MailSender(m);
			String icon = getIconFromSWYM(m, ce, user);
			// Only an empty check is needed here: getIconFromSWYM returns either the response text
			// or an empty string, and never null, on every path that returns a value.
			if (!icon.isEmpty()) {
				ms.prepareWithIcon(
						new MailErrorToAdmin(to, locale, admin, user, "usericon", ce, errorcode),
						icon.getBytes(StandardCharsets.UTF_8), "image/png", "usericon");
			} else {
				ms.prepare(new MailErrorToAdmin(to, locale, admin, user, "", ce, errorcode));
			}

			ms.sendNonBlocking();
		}

		@Override
		public void run() {
			try {
				sendErrorToAdmin(m, to, locale, admin, user, ce, errorcode);
			} catch (MessagingException | MQLException | IOException | MatrixException e) {
				logger.error("FrameworkException during MailErrorToAdminThread", e);
			}
		}
	}

	/**
	 * Mail sending thread
	 */
	public static class MailSelfExpThread extends Thread {
		private Matrix m;
		private InternetAddress to;
		private Locale locale;
		private Person requester;
		private Person admin;
		private ComputingEnvironment ce;
		private Product process;
		private String ifwe;

		public MailSelfExpThread(Matrix m, InternetAddress to, Locale locale, Person requester, Person admin,
				ComputingEnvironment ce, Product process, String ifwe) {
			try {
				this.m = new Matrix(m.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run MailThread", e);
				return;
			}
			this.to = to;
			this.locale = locale;
			this.requester = requester;
			this.admin = admin;
			this.ce = ce;
			this.process = process;
			this.ifwe = ifwe;
		}

		private static void sendMailSelfExp(Matrix m, InternetAddress to, Locale locale, Person requester,
				Person admin, ComputingEnvironment ce, Product process, String ifwe)
				throws MessagingException, MQLException, IOException, MatrixException {
			MailSender ms = new MailSender(m);

			// The embedded picture is the requester's. The admin is passed to the message but does
			// not supply the icon.
			String icon = getIconFromSWYM(m, ce, requester);
			if (icon != null && !icon.isEmpty()) {
				ms.prepareWithIcon(
						new MailSelfExp(to, locale, requester, "usericon", admin, ce, process, ifwe),
						icon.getBytes(StandardCharsets.UTF_8), "image/png", "usericon");
			} else {
				ms.prepare(new MailSelfExp(to, locale, requester, "", admin, ce, process, ifwe));
			}

			ms.sendNonBlocking();
		}

		@Override
		public void run() {
			try {
				sendMailSelfExp(m, to, locale, requester, admin, ce, process, ifwe);
			} catch (MessagingException | MQLException | IOException | MatrixException e) {
				logger.error("FrameworkException during MailSelfExpThread", e);
			}
		}
	}

	/**
	 * Mail sending thread
	 */
	public static class MailRequestProcessThread extends Thread {
		private Matrix m;
		private InternetAddress to;
		private Locale locale;
		private Person requester;
		private Person admin;
		private ComputingEnvironment ce;
		private Product process;
		private String ifwe;

		public MailRequestProcessThread(Matrix m, InternetAddress to, Locale locale, Person requester, Person admin,
				ComputingEnvironment ce, Product process, String ifwe) {
			try {
				this.m = new Matrix(m.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run MailThread", e);
				return;
			}
			this.to = to;
			this.locale = locale;
			this.requester = requester;
			this.admin = admin;
			this.ce = ce;
			this.process = process;
			this.ifwe = ifwe;
		}

		private static void sendMailRequestProcess(Matrix m, InternetAddress to, Locale locale, Person requester,
				Person admin, ComputingEnvironment ce, Product process, String ifwe)
				throws MessagingException, MQLException, IOException, MatrixException {
			MailSender ms = new MailSender(m);

			// Same icon choice as the self-exp mail: the requester's picture, attached as usericon
			// when the response text is not empty.
			String icon = getIconFromSWYM(m, ce, requester);
			if (icon != null && !icon.isEmpty()) {
				ms.prepareWithIcon(
						new MailRequestProcess(to, locale, requester, "usericon", admin, ce, process, ifwe),
						icon.getBytes(StandardCharsets.UTF_8), "image/png", "usericon");
			} else {
				ms.prepare(new MailRequestProcess(to, locale, requester, "", admin, ce, process, ifwe));
			}

			ms.sendNonBlocking();
		}

		@Override
		public void run() {
			try {
				sendMailRequestProcess(m, to, locale, requester, admin, ce, process, ifwe);
			} catch (MessagingException | MQLException | IOException | MatrixException e) {
				logger.error("FrameworkException during MailRequestProcessThread", e);
			}
		}
	}

	/**
	 * Mail sending thread
	 */
	public static class MailRequestProcessUserThread extends Thread {
		private Matrix m;
		private InternetAddress to;
		private Locale locale;
		private Person requester;
		private ComputingEnvironment ce;
		private Product process;
		private String ifwe;

		public MailRequestProcessUserThread(Matrix m, InternetAddress to, Locale locale, Person requester,
				ComputingEnvironment ce, Product process, String ifwe) {
			try {
				this.m = new Matrix(m.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run MailThread", e);
				return;
			}
			this.to = to;
			this.locale = locale;
			this.requester = requester;
			this.ce = ce;
			this.process = process;
			this.ifwe = ifwe;
		}

		private static void sendMailRequestProcessUser(Matrix m, InternetAddress to, Locale locale, Person requester,
				ComputingEnvironment ce, Product process, String ifwe) throws MessagingException, FrameworkException {
			MailSender ms = new MailSender(m);
			// Notice addressed with the requester's details, sent with prepare and therefore
			// without a picture.
			ms.prepare(new MailRequestProcessUser(to, locale, requester, ce, process, ifwe));

			ms.sendNonBlocking();
		}

		@Override
		public void run() {
			try {
				sendMailRequestProcessUser(m, to, locale, requester, ce, process, ifwe);
			} catch (MessagingException | FrameworkException e) {
				logger.error("FrameworkException during MailRequestProcessUserThread", e);
			}
		}
	}

	/**
	 * Mail sending thread
	 */
	public static class MailSelfExpDenyThread extends Thread {
		private Matrix m;
		private InternetAddress to;
		private Locale locale;
		private Person requester;
		private Person admin;
		private ComputingEnvironment ce;
		private Product process;

		public MailSelfExpDenyThread(Matrix m, InternetAddress to, Locale locale, Person requester, Person admin,
				ComputingEnvironment ce, Product process) {
			try {
				this.m = new Matrix(m.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run MailThread", e);
				return;
			}
			this.to = to;
			this.locale = locale;
			this.requester = requester;
			this.admin = admin;
			this.ce = ce;
			this.process = process;
		}

		private static void sendMailSelfExpDeny(Matrix m, InternetAddress to, Locale locale, Person requester,
				Person admin, ComputingEnvironment ce, Product process) throws MessagingException, FrameworkException {
			MailSender ms = new MailSender(m);
			// Sent without a picture, unlike the request-process deny mail, which embeds the
			// admin's.
			ms.prepare(new MailSelfExpDeny(to, locale, requester, admin, ce, process));

			ms.sendNonBlocking();
		}

		@Override
		public void run() {
			try {
				sendMailSelfExpDeny(m, to, locale, requester, admin, ce, process);
			} catch (MessagingException | FrameworkException e) {
				logger.error("FrameworkException during MailSelfExpDenyThread", e);
			}
		}
	}

	/**
	 * Mail sending thread
	 */
	public static class MailRequestProcessDenyThread extends Thread {
		private Matrix m;
		private InternetAddress to;
		private Locale locale;
		private Person requester;
		private Person admin;
		private ComputingEnvironment ce;
		private Product process;

		public MailRequestProcessDenyThread(Matrix m, InternetAddress to, Locale locale, Person requester, Person admin,
				ComputingEnvironment ce, Product process) {
			try {
				this.m = new Matrix(m.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run MailThread", e);
				return;
			}
			this.to = to;
			this.locale = locale;
			this.requester = requester;
			this.admin = admin;
			this.ce = ce;
			this.process = process;
		}

		private static void sendMailRequestProcessDeny(Matrix m, InternetAddress to, Locale locale, Person requester,
				Person admin, ComputingEnvironment ce, Product process)
				throws MessagingException, MQLException, MatrixException, IOException {
			MailSender ms = new MailSender(m);

			// Here the picture comes from the admin rather than the requester. The requester and
			// process are still passed to MailRequestProcessDeny.
			String icon = getIconFromSWYM(m, ce, admin);
			if (icon != null && !icon.isEmpty()) {
				ms.prepareWithIcon(
						new MailRequestProcessDeny(to, locale, requester, "usericon", admin, ce, process),
						icon.getBytes(StandardCharsets.UTF_8), "image/png", "usericon");
			} else {
				ms.prepare(new MailRequestProcessDeny(to, locale, requester, "", admin, ce, process));
			}

			ms.sendNonBlocking();
		}

		@Override
		public void run() {
			try {
				sendMailRequestProcessDeny(m, to, locale, requester, admin, ce, process);
			} catch (MessagingException | MQLException | MatrixException | IOException e) {
				logger.error("FrameworkException during MailRequestProcessDenyThread", e);
			}
		}
	}

	/**
	 * Mail sending thread
	 */
	public static class MailSelfExpUserThread extends Thread {
		private Matrix m;
		private InternetAddress to;
		private Locale locale;
		private Person requester;
		private ComputingEnvironment ce;
		private Product process;
		private boolean approval;

		public MailSelfExpUserThread(Matrix m, InternetAddress to, Locale locale, Person requester,
				ComputingEnvironment ce, Product process, boolean approval) {
			try {
				this.m = new Matrix(m.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run MailThread", e);
				return;
			}
			this.to = to;
			this.locale = locale;
			this.requester = requester;
			this.ce = ce;
			this.process = process;
			this.approval = approval;
		}

		private static void sendMailSelfExpUser(Matrix m, InternetAddress to, Locale locale, Person requester,
				ComputingEnvironment ce, Product process, boolean approval) throws MessagingException, FrameworkException {
			MailSender ms = new MailSender(m);
			// approval is passed straight to MailSelfExpUser. No picture is attached.
			ms.prepare(new MailSelfExpUser(to, locale, requester, ce, process, approval));

			ms.sendNonBlocking();
		}

		@Override
		public void run() {
			try {
				sendMailSelfExpUser(m, to, locale, requester, ce, process, approval);
			} catch (MessagingException | FrameworkException e) {
				logger.error("FrameworkException during MailSelfExpUserThread", e);
			}
		}
	}

	/**
	 * Mail sending thread
	 */
	public static class MailRequestProcessAcceptThread extends Thread {
		private Matrix m;
		private InternetAddress to;
		private Locale locale;
		private Person requester;
		private Person admin;
		private ComputingEnvironment ce;
		private Product process;
		private String ifwe;

		public MailRequestProcessAcceptThread(Matrix m, InternetAddress to, Locale locale, Person requester,
				Person admin, ComputingEnvironment ce, Product process, String ifwe) {
			try {
				this.m = new Matrix(m.cloneContext());
			} catch (MatrixException e) {
				logger.error("Cannot get frame context to run MailThread", e);
				return;
			}
			this.to = to;
			this.locale = locale;
			this.requester = requester;
			this.admin = admin;
			this.ce = ce;
			this.process = process;
			this.ifwe = ifwe;
		}

		private static void sendMailRequestProcessAccept(Matrix m, InternetAddress to, Locale locale, Person requester,
				Person admin, ComputingEnvironment ce, Product process, String ifwe)
				throws MessagingException, MQLException, MatrixException, IOException {
			MailSender ms = new MailSender(m);

			// As in the deny mail, the admin's picture is used, and ifwe is passed on as well.
			String icon = getIconFromSWYM(m, ce, admin);
			if (icon != null && !icon.isEmpty()) {
				ms.prepareWithIcon(
						new MailRequestProcessAccept(to, locale, requester, "usericon", admin, ce, process, ifwe),
						icon.getBytes(StandardCharsets.UTF_8), "image/png", "usericon");
			} else {
				ms.prepare(new MailRequestProcessAccept(to, locale, requester, "", admin, ce, process, ifwe));
			}

			ms.sendNonBlocking();
		}

		@Override
		public void run() {
			try {
				sendMailRequestProcessAccept(m, to, locale, requester, admin, ce, process, ifwe);
			} catch (MessagingException | MQLException | MatrixException | IOException e) {
				logger.error("FrameworkException during MailRequestProcessAcceptThread", e);
			}
		}
	}

	/**
	 * Fetches a user's picture from the SWYM service of the platform linked to ce and returns the
	 * response body as text. The service address comes from URLServices, then a signed JSON POST
	 * is sent. Non-200 replies, I/O errors and hashing errors are logged and give an empty string.
	 * MQLException and MatrixException from the lookups propagate to the caller.
	 */
	private static String getIconFromSWYM(Matrix m, ComputingEnvironment ce, Person requester)
			throws MQLException, MatrixException {

		logger.debug("IN getIconFromSWYM");
		try {
			// Check if the ce is a platform
			if (!ce.isPlatform()) {
				logger.debug("Env {} is a WU ", ce.getName());
				// get the associated platform
				Set<ComputingEnvironment> platforms = ComputingEnvironmentUtil
						.retrieveLinkedPlatform(m, ce);
				if (platforms.size() > 0) {
					// With several linked platforms, the one picked depends on the iteration order
					// of the returned set.
					ce = platforms.iterator().next();// take the first linked platform
				}
			}

			List<String> fields = new ArrayList<String>();
			fields.add("Service CEnv");
			fields.add("Service Name");
			fields.add("Service URL");
			fields.add("Service Version");
			fields.add("Service Credentials");

			// getServiceURL receives the inverse of the on-premise setting read from the context.
			boolean onPremisse = EnvPropertyUtil.isOnPremisse(m.getContext());
			Map map = URLServices.getServiceURL(m,ce.getName(),!onPremisse);
			// The SWYM entry is keyed by the enum constant's name. An empty URL ends the method
			// here with an empty result, before any HTTP call.
			String SWYMUrl = (String) map.get(AppsMngtConstants.ServiceName.SWYM.name());
			if (SWYMUrl.isEmpty()){
				return "";
			}
			// The requester's name is placed in the query string together with fixed format=normal
			// and base64=true parameters. The body is later returned as a String without decoding.
			String url = SWYMUrl + "/admin/html/tenant/getuserpicture?username=" + requester.getName()+"&format=normal&base64=true";

			URL getURL = new URL(url);
			// The same URL is repeated in the JSON body. This body text is also the input of the
			// signature below, so the bytes written must match urlJsonised exactly.
			String urlJsonised = "{\"url\":\"" + url + "\"}";
			logger.debug("urlJsonised : {}",urlJsonised);
			// The signature is HashUtil.sha1 over a fixed prefix followed by the JSON body, and it
			// is sent in the X-3DNOTIFICATION header. Changing either the prefix or the body
			// format changes the signature.
			String key = "33646e6f746966636174696f6e";
			key += urlJsonised;
			String signedMsg = HashUtil.sha1(key);

			HttpURLConnection urlconnection = (HttpURLConnection) getURL.openConnection();

			// doOutput must be true before getOutputStream is called, or HttpURLConnection refuses
			// to open a request body.
			urlconnection.setDoOutput(true);
			// Only reading is bounded, at httpTimeout milliseconds (10000). Connection setup uses
			// the connection's default timeout.
			urlconnection.setReadTimeout(httpTimeout);
			urlconnection.setRequestMethod("POST");
			urlconnection.setRequestProperty("Content-Type", "application/json");
			urlconnection.setRequestProperty("X-3DNOTIFICATION", signedMsg);

			// This OutputStreamWriter uses the platform default charset. flush pushes the JSON
			// into the request before getResponseCode performs the exchange.
			OutputStreamWriter out = new OutputStreamWriter(urlconnection.getOutputStream());
			out.write(urlJsonised);
			out.flush();

			// Any status other than 200, including other 2xx codes, becomes an IOException, which
			// the catch below turns into an empty result.
			if (urlconnection.getResponseCode() != 200) {
				logger.debug("error : {} \nMessage : {} ",urlconnection.getErrorStream(),urlconnection.getResponseMessage());
				throw new IOException("Failed : HTTP error code : " + urlconnection.getResponseCode());
			}

			BufferedReader br = new BufferedReader(new InputStreamReader((urlconnection.getInputStream())));

			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line terminators, so a multi-line body is joined into one string; for
			// example, the lines abc and def give abcdef.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			String result = sb.toString();
			logger.debug("response from SWYM : {}",result);
			urlconnection.disconnect();
			return result;

		} catch (IOException | NoSuchAlgorithmException e) {
			// NoSuchAlgorithmException can come from HashUtil.sha1. Both it and I/O errors end in
			// an empty string, so callers fall back to a mail without a picture.
			logger.error("Exception in getIconFromSWYM : ", e);
		}
		logger.debug("getIconFromSWYM OUT");
		return "";
	}

}
