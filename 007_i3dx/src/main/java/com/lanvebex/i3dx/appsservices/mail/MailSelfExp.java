package com.lanvebex.i3dx.appsservices.mail;

import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.lanvebex.i3dx.appsservices.util.URLUtil;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mail sent to an admin when a user requests a role trial; the link is placed inside the single
 * content block.
 */
public class MailSelfExp extends MailMultipart {

	/**
	 * Constructor of this object
	 * 
	 * @param address    the "intended" receiver of the mail
	 * @param locale     the locale of the mail
	 * @param requester  the user which request a trial
	 * @param icon       icon of the user
	 * @param admin      admin which receive the request
	 * @param ce         the compute env
	 * @param process    the role
	 * @param ifwe       apps module URL
	 * @throws MessagingException if an issue happen
	 */
	public MailSelfExp(InternetAddress address, Locale locale, Person requester, String icon, Person admin,
			ComputingEnvironment ce, Product process, String ifwe)
					throws MessagingException {

		// Use English if locale is not specified
		if (locale == null) {
			locale = Locale.ENGLISH;
		}

		// Set to
		this.setTo(address);

		// Create NLS catalog
		this.nls = new NLSCatalog("i3DXAppsMngtMail", locale);

		// Set subjectSuffix
		String sujetSuffix = this.nls.getMessage("role.try.admin.subject");
		// Falls back to a fixed English subject when the catalog entry is missing or empty.
		if (sujetSuffix == null || sujetSuffix.isEmpty()) {
			sujetSuffix = "3DEXPERIENCE platform - Role Trial Request";
		}
		this.setSubjectSuffix(sujetSuffix);

		// Other internal variables
		this.requester = requester;
		// Fields are set before setup, which reads them.
		this.admin = admin;
		this.ce = ce;
		this.process = process;
		this.ifwe = ifwe;
		this.icon = icon;

		// Run the setup routine
		setup();
	}

	/**
	 * Setup content mail 
	 * @throws MessagingException
	 */
	private void setup() throws MessagingException {
		// Prepare the template
		MailTemplate template;
		// Both null and empty icons select the template without an icon.
		if (this.icon != null && !this.icon.isEmpty()) {
			template = new MailTemplate("MailTemplate_1PWithIcon.html");
			template.placeholder("userIcon", this.icon);
		} else {
			template = new MailTemplate("MailTemplate_1P.html");
		}

		// Prepare common placeholders
		template.placeholder("subject", this.getSubjectSuffix());

		// Greets the admin by name only when both names are non-empty.
		if (this.admin.getFirstName().isEmpty() || this.admin.getLastName().isEmpty()) {
			template.placeholder("dear", this.nls.getMessage("dear"));
		} else {
			template.placeholder("dear", this.nls.getMessage("dear.name", StringUtil.escape(this.admin.getFirstName() + " " + this.admin.getLastName())));
		}
		template.placeholder("regards", this.nls.getMessage("regards"));

		// Prepare paragraphs
		template.placeholder("content", this.nls.getMessage(
				"role.try.admin.message",
				StringUtil.escape(this.requester.getFirstName() + " " + this.requester.getLastName()),
				StringUtil.escape(this.process.getTitle()),
				StringUtil.escape(this.ce.getDisplayName()),
				"<a href=\"" + URLUtil.addSlashIfNeeded(this.ifwe) + "#myapps\">",
				"</a>"));

		// Languages
		template.placeholder("languages", this.nls.getMessage("invitation.languages"));

		// Add the template to the content
		try {
			// Template failures are logged and wrapped in a MessagingException.
			this.setContent(template.process());
		} catch (IOException e) {
			final Logger logger = LoggerFactory.getLogger(MailSelfExp.class);
			logger.error("template process error", e);
			throw new MessagingException("MailTemplate error", e);
		}
	}

	private final NLSCatalog nls;
	private final Person requester;
	private final Person admin;
	private final ComputingEnvironment ce;
	private final Product process;
	private final String ifwe;
	private final String icon;
}
