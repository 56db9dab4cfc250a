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
 * Confirmation sent to the trial requester; the approval flag chooses which notice follows the
 * main message.
 */
public class MailSelfExpUser extends MailMultipart {

	/**
	 * Constructor of this object
	 * 
	 * @param address    the mail of the requester
	 * @param locale     the locale of the mail
	 * @param requester  the user which request a trial
	 * @param ce         the compute env which has its own role
	 * @param process    role which is usable
	 * @param approval   if an approval is needed
	 * @throws MessagingException if an issue happen
	 */
	public MailSelfExpUser(InternetAddress address, Locale locale, Person requester,
			ComputingEnvironment ce, Product process, boolean approval)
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
		String sujetSuffix = this.nls.getMessage("role.try.user.subject");
		// Falls back to a fixed English subject when the catalog entry is missing or empty.
		if (sujetSuffix == null || sujetSuffix.isEmpty()) {
			sujetSuffix = "3DEXPERIENCE platform - Role Trial Request Confirmation";
		}
		this.setSubjectSuffix(sujetSuffix);		

		// Other internal variables
		this.requester = requester;
		this.ce = ce;
		this.process = process;
		// Setup reads this flag to build the key: true gives "role.try.user.approval" and false
		// gives "role.try.user.noapproval".
		this.approval = approval;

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

		// Greets the requester by name only when both name parts are non-empty; a null name
		// throws.
		if (this.requester.getFirstName().isEmpty() || this.requester.getLastName().isEmpty()) {
			template.placeholder("dear", this.nls.getMessage("dear"));
		} else {
			template.placeholder("dear", this.nls.getMessage("dear.name", StringUtil.escape(this.requester.getFirstName() + " " + this.requester.getLastName())));
		}
		template.placeholder("regards", this.nls.getMessage("regards"));

		// Prepare paragraphs: trial message followed by the approval or no-approval notice
		template.placeholder("content", this.nls.getMessage("role.try.user.message", StringUtil.escape(this.process.getTitle()), StringUtil.escape(this.ce.getDisplayName()))
				+ " " + this.nls.getMessage("role.try.user." + (this.approval ? "" : "no") + "approval"));

		// Languages
		template.placeholder("languages", this.nls.getMessage("invitation.languages"));

		// Add the template to the content
		try {
			// Template failures are logged and wrapped in a MessagingException.
			this.setContent(template.process());
		} catch (IOException e) {
			final Logger logger = LoggerFactory.getLogger(MailSelfExpUser.class);
			logger.error("template process error", e);
			throw new MessagingException("MailTemplate error", e);
		}
	}

	private final NLSCatalog nls;
	private final Person requester;
	private final ComputingEnvironment ce;
	private final Product process;
	private final boolean approval;

}
