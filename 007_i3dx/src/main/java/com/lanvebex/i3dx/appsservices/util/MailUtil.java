/*
 * Builds an HTML email telling a user that a platform product is now available to them, and sends
 * it through an SMTP host. The constructor resolves the host and the dashboard link once per
 * instance. sendGrantPlatformMail escapes the user-supplied text, wraps the fragment in the shared
 * mail template and passes it to sendMail. Address, encoding and messaging failures are logged and
 * reported as a false return rather than thrown.
 */
package com.lanvebex.i3dx.appsservices.util;

import com.lanvebex.i3dx.appsmodel.AppsMngtUser;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.MailTemplate;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.PropertyUtil;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import matrix.db.Context;

import org.apache.commons.codec.Charsets;
import org.slf4j.LoggerFactory;

public class MailUtil {

	/**
	 * Kept when the MX_SMTP_HOST environment property is null or empty.
	 */
	private String host = "localhost";
	private String IFWEURL;

	private enum ContentType {
		HTML, PLAINTEXT
	}

	public MailUtil(Context context) throws FrameworkException {
		String smtpHost = PropertyUtil.getEnvironmentProperty(context, "MX_SMTP_HOST");
		if (smtpHost != null && !smtpHost.isEmpty()) {
			host = smtpHost;
		}
		// Computed once from the configured apps URL and later placed as is in the email's link.
		this.IFWEURL = URLUtil.myAppsToIfWe(EnvPropertyUtil.getMyAppsURL(context));
	}

	/**
	 * Returns true only after Transport.send completes; a malformed recipient address or sending
	 * failure yields false.
	 */
	public boolean sendGrantPlatformMail(AppsMngtUser aUser, String aNewProductName) {
		try {
			InternetAddress to_ = new InternetAddress(aUser.getEmail());

			InternetAddress from_ = new InternetAddress("noreply@platform-mail.example", "Platform Mailer", Charsets.UTF_8.toString());

			String subject = "3DEXPERIENCE Platform - Getting Started";

			StringBuilder content = new StringBuilder();
			// The first name and product name are escaped so characters such as < or & show as
			// text instead of becoming markup.
			content.append("<p>Dear " + escapeHtml(aUser.getFirstname()) + ",</p>");
			content.append("<p>The <b>3D</b>EXPERIENCE Platform " + escapeHtml(aNewProductName) + " is now available to you.</p>");
			content.append("<p>To get started, <a href=\"" + this.IFWEURL
					+ "\">go to the 3DDashboard Apps</a>, the door to the <b>3D</b>EXPERIENCE Platform and your apps.</p>");
			content.append("<p>We recommend that you bookmark the 3DDashboard URL in your browser after you log in.</p>");
			content.append("<p>More information about the <b>3D</b>EXPERIENCE Platform : <a href=\"http://www.platform-vendor.example\">www.platform-vendor.example</a></p>");

			// The template wraps this paragraph fragment into the complete email body.
			String body = MailTemplate.getMailTemplate(content.toString());

			return sendMail(from_, to_, subject, body, ContentType.HTML);
		} catch (AddressException e) {
			LoggerFactory.getLogger(MailUtil.class).error("Exception in sendGrantPlatformMail", e);
		} catch (UnsupportedEncodingException e) {
			LoggerFactory.getLogger(MailUtil.class).error("Exception in sendGrantPlatformMail", e);
		}
		return false;
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. "A&B <x>" becomes "A&amp;B
	 * &lt;x&gt;". Null input returns null.
	 */
	private static String escapeHtml(String aText) {
		if (aText == null) {
			return null;
		}
		// Starts at the input length; the builder grows when entities lengthen the output.
		StringBuilder escaped = new StringBuilder(aText.length());
		for (int i = 0; i < aText.length(); i++) {
			char c = aText.charAt(i);
			switch (c) {
				case '<':
					escaped.append("&lt;");
					break;
				case '>':
					escaped.append("&gt;");
					break;
				case '&':
					escaped.append("&amp;");
					break;
				case '"':
					escaped.append("&quot;");
					break;
				case '\'':
					escaped.append("&#39;");
					break;
				default:
					escaped.append(c);
					break;
			}
		}
		return escaped.toString();
	}

	private boolean sendMail(InternetAddress aFrom, InternetAddress aTo, String aSubject, String aBody, ContentType aContentType) {

		// Getting mail properties
		Properties properties = System.getProperties();
		// System.getProperties is the JVM-wide object, so this host setting stays visible to the
		// whole process.
		properties.setProperty("mail.smtp.host", host);

		// Opening a mail session
		Session session = Session.getDefaultInstance(properties);

		// Session.getDefaultInstance creates the process-wide session on its first call and
		// returns that same session afterwards.
		try {
			// Creating a mime message
			MimeMessage message = new MimeMessage(session);
			message.setFrom(aFrom);
			message.addRecipient(Message.RecipientType.TO, aTo);
			message.setSubject(aSubject);

			switch (aContentType) {
				case HTML:
					// Sent as text/html with no charset parameter.
					message.setContent(aBody, "text/html");
					break;

				case PLAINTEXT:
					message.setText(aBody);
					break;
				// Not reachable with the two current constants; falls back to plain text.
				default:
					message.setText(aBody);
					break;
			}

			Transport.send(message);
			return true;
		} catch (MessagingException mex) {
			LoggerFactory.getLogger(MailUtil.class).error("Exception in sendMail", mex);
		}
		return false;
	}

}
