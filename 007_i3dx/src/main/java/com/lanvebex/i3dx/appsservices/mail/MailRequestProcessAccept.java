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
 * Mail sent to the requester once an admin accepts the role request; its second paragraph links to
 * the URL exactly as given.
 */
public class MailRequestProcessAccept extends MailMultipart {

	/**
	 * Constructor of this object
	 * 
	 * @param address    the "intended" receiver of the mail
	 * @param locale     the locale of the mail
	 * @param requester  the user which request for a role
	 * @param icon       icon of the user
	 * @param admin      the admin which accept the requester request
	 * @param ce         the compute env where the requester has a new role
	 * @param process    the role
	 * @param ifwe       apps module URL
	 * @throws MessagingException if an issue happen
	 */
	public MailRequestProcessAccept(InternetAddress address, Locale locale, Person requester, String icon, Person admin,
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
		String sujetSuffix = this.nls.getMessage("role.request.accept.subject");
		// Falls back to a fixed English subject when the catalog entry is missing or empty.
		if (sujetSuffix == null || sujetSuffix.isEmpty()) {
			sujetSuffix = "3DEXPERIENCE platform - Role Request Accepted";
		}
		this.setSubjectSuffix(sujetSuffix);
		
		// Other internal variables
		this.requester = requester;
		// All fields are set before setup runs, because setup reads them while building the
		// content.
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
			template = new MailTemplate("MailTemplate_2PWithIcon.html");
			template.placeholder("userIcon", this.icon);
		} else {
			template = new MailTemplate("MailTemplate_2P.html");
		}
		
		// Prepare common placeholders
		template.placeholder("subject", this.getSubjectSuffix());
		
		// The requester, not the admin, is the one greeted here; a null name throws at isEmpty.
		if (this.requester.getFirstName().isEmpty() || this.requester.getLastName().isEmpty()) {
			template.placeholder("dear", this.nls.getMessage("dear"));
		} else {
			template.placeholder("dear", this.nls.getMessage("dear.name", StringUtil.escape(this.requester.getFirstName() + " " + this.requester.getLastName())));
		}
		template.placeholder("regards", this.nls.getMessage("regards"));
		
		// Prepare paragraphs
		template.placeholder("paragraph1", this.nls.getMessage(
				"role.request.accept.message.wa",
				StringUtil.escape(this.admin.getFirstName() + " " + this.admin.getLastName()),
				StringUtil.escape(this.process.getTitle()),
				StringUtil.escape(this.ce.getDisplayName())));

		// Unlike the request mail, this link uses the URL exactly as given, with no slash or
		// anchor added.
		template.placeholder("paragraph2", this.nls.getMessage(
				"role.request.accept.getstarted",
				"<a href=\"" + this.ifwe + "\">",
				"</a>"));
		
		// Languages
		template.placeholder("languages", this.nls.getMessage("invitation.languages"));
		
		// Add the template to the content
		try {
			// Template failures become a MessagingException after being logged.
			this.setContent(template.process());
		} catch (IOException e) {
			final Logger logger = LoggerFactory.getLogger(MailRequestProcessAccept.class);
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
