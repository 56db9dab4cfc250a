package com.lanvebex.i3dx.appsservices.mail;

import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mail telling the user that the role trial can now be used; no admin or link is involved.
 */
public class MailSelfExpAvailable extends MailMultipart {

	/**
	 * Constructor of this object
	 * 
	 * @param address    the "intended" receiver of the mail
	 * @param locale     the locale of the mail
	 * @param requester  user who need to be notified
	 * @param ce         the compute env which has its own role
	 * @param process    the role which is usable
	 * @throws MessagingException if an issue happen
	 */
	public MailSelfExpAvailable(InternetAddress address, Locale locale, Person requester,
			ComputingEnvironment ce, Product process)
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
		String sujetSuffix = this.nls.getMessage("role.try.available.subject");
		// Falls back to a fixed English subject when the catalog entry is missing or empty.
		if (sujetSuffix == null || sujetSuffix.isEmpty()) {
			sujetSuffix = "3DEXPERIENCE platform - Role Trial is Available";
		}
		this.setSubjectSuffix(sujetSuffix);

		// Other internal variables
		this.requester = requester;
		// Fields are set before setup, which reads them.
		this.ce = ce;
		this.process = process;

		// Run the setup routine
		setup();
	}

	/**
	 * Setup content mail 
	 * @throws MessagingException
	 */
	private void setup() throws MessagingException {
		// Prepare the template
		MailTemplate template = new MailTemplate("MailTemplate_1P.html");
		
		// Prepare common placeholders
		template.placeholder("subject", this.getSubjectSuffix());

		// Greets the user by name only when both name parts are non-empty; a null name throws.
		if (this.requester.getFirstName().isEmpty() || this.requester.getLastName().isEmpty()) {
			template.placeholder("dear", this.nls.getMessage("dear"));
		} else {
			template.placeholder("dear", this.nls.getMessage("dear.name", StringUtil.escape(this.requester.getFirstName() + " " + this.requester.getLastName())));
		}
		template.placeholder("regards", this.nls.getMessage("regards"));

		// Prepare paragraphs
		template.placeholder("content", this.nls.getMessage(
				"role.try.available.message.wa",
				StringUtil.escape(this.process.getTitle()),
				StringUtil.escape(this.ce.getDisplayName())));

		// Languages
		template.placeholder("languages", this.nls.getMessage("invitation.languages"));

		// Add the template to the content
		try {
			// Template failures are logged and wrapped in a MessagingException.
			this.setContent(template.process());
		} catch (IOException e) {
			final Logger logger = LoggerFactory.getLogger(MailSelfExpAvailable.class);
			logger.error("template process error", e);
			throw new MessagingException("MailTemplate error", e);
		}
	}

	private final NLSCatalog nls;
	private final Person requester;
	private final ComputingEnvironment ce;
	private final Product process;

}
