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
 * Mail sent to an admin when a user requests a role; the setup step fills a two-paragraph template
 * whose second paragraph links to the apps page.
 */
public class MailRequestProcess extends MailMultipart {

	/**
	 * Constructor of this object
	 * 
	 * @param address    the "intended" receiver of the mail
	 * @param locale     the locale of the mail
	 * @param requester  the user which request for a role
	 * @param icon       icon of the user
	 * @param admin      the admin which receives the requester request
	 * @param ce         the compute env where the requester requests a role
	 * @param process    the role
	 * @param ifwe       apps module URL
	 * @throws MessagingException if an issue happen
	 */
	public MailRequestProcess(InternetAddress address, Locale locale, Person requester, String icon, Person admin,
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
		String sujetSuffix = this.nls.getMessage("role.request.admin.subject");
		// A missing or empty catalog entry falls back to a fixed English subject, so the mail
		// never goes out without a subject.
		if (sujetSuffix == null || sujetSuffix.isEmpty()) {
			sujetSuffix = "3DEXPERIENCE platform - New Role Request";
		}
		this.setSubjectSuffix(sujetSuffix);
		
		// Other internal variables
		this.requester = requester;
		// Every field must be assigned before setup runs, because setup reads them; moving the
		// setup call above these lines would make it see nulls.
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
		// A null icon and an empty icon both select the template without an icon, so the
		// "userIcon" placeholder is filled only when there is something to show.
		if (this.icon != null && !this.icon.isEmpty()) {
			template = new MailTemplate("MailTemplate_2PWithIcon.html");
			template.placeholder("userIcon", this.icon);
		} else {
			template = new MailTemplate("MailTemplate_2P.html");
		}
		
		
		// Prepare common placeholders
		template.placeholder("subject", this.getSubjectSuffix());
		
		// The admin is greeted by name only when both names are non-empty; a null name throws
		// here, since isEmpty is called on it directly.
		if (this.admin.getFirstName().isEmpty() || this.admin.getLastName().isEmpty()) {
			template.placeholder("dear", this.nls.getMessage("dear"));
		} else {
			template.placeholder("dear", this.nls.getMessage("dear.name", StringUtil.escape(this.admin.getFirstName() + " " + this.admin.getLastName())));
		}
		template.placeholder("regards", this.nls.getMessage("regards"));
		
		// Prepare paragraphs
		template.placeholder("paragraph1", this.nls.getMessage(
				"role.request.admin.request.wa",
				StringUtil.escape(this.requester.getFirstName() + " " + this.requester.getLastName()),
				StringUtil.escape(this.process.getTitle()),
				StringUtil.escape(this.ce.getDisplayName())));
		// The link tags are passed as message arguments and are not escaped, so the catalog text
		// decides where the link opens and closes.
		template.placeholder("paragraph2", this.nls.getMessage(
				"role.request.admin.response",
				"<a href=\"" + URLUtil.addSlashIfNeeded(this.ifwe) + "#myapps\">",
				"</a>"));
		
		// Languages
		template.placeholder("languages", this.nls.getMessage("invitation.languages"));
		
		// Add the template to the content
		try {
			// An IOException from template processing is logged and rethrown as a
			// MessagingException, so callers only deal with one exception type.
			this.setContent(template.process());
		} catch (IOException e) {
			final Logger logger = LoggerFactory.getLogger(MailRequestProcess.class);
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
