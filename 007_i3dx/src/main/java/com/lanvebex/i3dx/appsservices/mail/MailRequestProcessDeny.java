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
 * Mail sent to the requester when an admin rejects the role request; it takes no URL and fills a
 * single content block.
 */
public class MailRequestProcessDeny extends MailMultipart {

	/**
	 * Constructor of this object
	 * 
	 * @param address    the "intended" receiver of the mail
	 * @param locale     the locale of the mail
	 * @param requester  the user which request for a role
	 * @param icon       icon of the user
	 * @param admin      the admin which deny the requester request
	 * @param ce         the compute env of the requested role
	 * @param process    the role
	 * @throws MessagingException if an issue happen
	 */
	public MailRequestProcessDeny(InternetAddress address, Locale locale, Person requester, String icon, Person admin,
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
		String sujetSuffix = this.nls.getMessage("role.request.deny.subject");
		// Falls back to a fixed English subject when the catalog entry is missing or empty.
		if (sujetSuffix == null || sujetSuffix.isEmpty()) {
			sujetSuffix = "3DEXPERIENCE platform - Role Request Rejected";
		}
		this.setSubjectSuffix(sujetSuffix);
		
		// Other internal variables
		this.requester = requester;
		// These fields must be set before setup, which reads them.
		this.admin = admin;
		this.ce = ce;
		this.process = process;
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
		// The icon decides between the one-paragraph templates; both null and empty mean no icon.
		if (this.icon != null && !this.icon.isEmpty()) {
			template = new MailTemplate("MailTemplate_1PWithIcon.html");
			template.placeholder("userIcon", this.icon);
		}
		else {
			// Prepare the template
			template = new MailTemplate("MailTemplate_1P.html");
		}
		
		// Prepare common placeholders
		template.placeholder("subject", this.getSubjectSuffix());
		
		// Greets the requester by name only when both the first and last names are non-empty.
		if (this.requester.getFirstName().isEmpty() || this.requester.getLastName().isEmpty()) {
			template.placeholder("dear", this.nls.getMessage("dear"));
		} else {
			template.placeholder("dear", this.nls.getMessage("dear.name", StringUtil.escape(this.requester.getFirstName() + " " + this.requester.getLastName())));
		}
		template.placeholder("regards", this.nls.getMessage("regards"));
		
		// Prepare paragraphs
		template.placeholder("content", this.nls.getMessage(
				"role.request.deny.message.wa",
				StringUtil.escape(this.admin.getFirstName() + " " + this.admin.getLastName()),
				StringUtil.escape(this.process.getTitle()),
				StringUtil.escape(this.ce.getDisplayName())));
		
		// Languages
		template.placeholder("languages", this.nls.getMessage("invitation.languages"));
		
		// Add the template to the content
		try {
			// Template failures are logged, then wrapped in a MessagingException.
			this.setContent(template.process());
		} catch (IOException e) {
			final Logger logger = LoggerFactory.getLogger(MailRequestProcessDeny.class);
			logger.error("template process error", e);
			throw new MessagingException("MailTemplate error", e);
		}
	}
	
	private final NLSCatalog nls;
	private final Person requester;
	private final Person admin;
	private final ComputingEnvironment ce;
	private final Product process;
	private final String icon;

}
