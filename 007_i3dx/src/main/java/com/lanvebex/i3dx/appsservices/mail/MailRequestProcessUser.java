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
 * Confirmation mail sent to the requester after a role request; it always uses the two-paragraph
 * template without an icon.
 */
public class MailRequestProcessUser extends MailMultipart {

	/**
	 * Constructor of this object
	 * 
	 * @param address    the mail of the requester
	 * @param locale     the locale of the mail
	 * @param requester  the user which request for a role
	 * @param ce         the compute env where the requester requests a role
	 * @param process    the role
	 * @param ifwe       apps module URL
	 * @throws MessagingException if an issue happen
	 */
	public MailRequestProcessUser(InternetAddress address, Locale locale, Person requester,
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
		String sujetSuffix = this.nls.getMessage("role.request.user.subject");
		// Falls back to a fixed English subject when the catalog entry is missing or empty.
		if (sujetSuffix == null || sujetSuffix.isEmpty()) {
			sujetSuffix = "3DEXPERIENCE platform - New Role Request";
		}
		this.setSubjectSuffix(sujetSuffix);		

		// Other internal variables
		this.requester = requester;
		// Fields are set before setup, which reads them.
		this.ce = ce;
		this.process = process;
		this.ifwe = ifwe;
		
		// Run the setup routine
		setup();
	}

	/**
	 * Setup content mail 
	 * @throws MessagingException
	 */
	private void setup() throws MessagingException {
		// Prepare the template
		MailTemplate template = new MailTemplate("MailTemplate_2P.html");
		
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

		// Prepare paragraphs
		template.placeholder("paragraph1", this.nls.getMessage(
				"role.request.user.request.wa",
				StringUtil.escape(this.process.getTitle()),
				StringUtil.escape(this.ce.getDisplayName())));
		// The second paragraph is a fixed catalog message with no arguments.
		template.placeholder("paragraph2", this.nls.getMessage("role.request.user.response"));

		// Languages
		template.placeholder("languages", this.nls.getMessage("invitation.languages"));

		// Add the template to the content
		try {
			// Template failures are logged and wrapped in a MessagingException.
			this.setContent(template.process());
		} catch (IOException e) {
			final Logger logger = LoggerFactory.getLogger(MailRequestProcessUser.class);
			logger.error("template process error", e);
			throw new MessagingException("MailTemplate error", e);
		}
	}

	private final NLSCatalog nls;
	private final Person requester;
	private final ComputingEnvironment ce;
	private final Product process;
	/**
	 * The stored URL is not read by setup, so this mail carries no link.
	 */
	@SuppressWarnings("unused")
	private final String ifwe;

}
