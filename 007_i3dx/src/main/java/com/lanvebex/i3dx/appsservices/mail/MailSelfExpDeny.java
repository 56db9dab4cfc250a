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
 * Mail telling the requester that an admin rejected the role trial; it uses a single content block
 * and no icon.
 */
public class MailSelfExpDeny extends MailMultipart {

	/**
	 * Constructor of this object
	 * 
	 * @param address    the "intended" receiver of the mail
	 * @param locale     the locale of the mail
	 * @param requester  user who need to be notified
	 * @param admin      admin which deny the role trial
	 * @param ce         the compute env of the role
	 * @param process    the role
	 * @throws MessagingException if an issue happen
	 */
	public MailSelfExpDeny(InternetAddress address, Locale locale, Person requester, Person admin,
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
		String sujetSuffix = this.nls.getMessage("role.try.deny.subject");
		// Falls back to a fixed English subject when the catalog entry is missing or empty.
		if (sujetSuffix == null || sujetSuffix.isEmpty()) {
			sujetSuffix = "3DEXPERIENCE platform - Role Trial Request Rejected";
		}
		this.setSubjectSuffix(sujetSuffix);

		// Other internal variables
		this.requester = requester;
		// Fields are set before setup, which reads them.
		this.admin = admin;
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

		// Greets the requester by name only when both names are non-empty.
		if (this.requester.getFirstName().isEmpty() || this.requester.getLastName().isEmpty()) {
			template.placeholder("dear", this.nls.getMessage("dear"));
		} else {
			template.placeholder("dear", this.nls.getMessage("dear.name", StringUtil.escape(this.requester.getFirstName() + " " + this.requester.getLastName())));
		}
		template.placeholder("regards", this.nls.getMessage("regards"));

		// Prepare paragraphs
		template.placeholder("content", this.nls.getMessage(
				"role.try.deny.message",
				StringUtil.escape(this.admin.getFirstName() + " " + this.admin.getLastName()),
				StringUtil.escape(this.process.getTitle()),
				StringUtil.escape(this.ce.getDisplayName())));

		// Languages
		template.placeholder("languages", this.nls.getMessage("invitation.languages"));

		// Add the template to the content
		try {
			// Template failures are logged and wrapped in a MessagingException.
			this.setContent(template.process());
		} catch (IOException e) {
			final Logger logger = LoggerFactory.getLogger(MailSelfExpDeny.class);
			logger.error("template process error", e);
			throw new MessagingException("MailTemplate error", e);
		}
	}

	private final NLSCatalog nls;
	private final Person requester;
	private final Person admin;
	private final ComputingEnvironment ce;
	private final Product process;

}
