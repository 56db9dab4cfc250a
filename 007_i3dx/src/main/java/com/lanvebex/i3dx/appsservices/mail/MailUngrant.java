/*
 * Builds the HTML mail telling a person that their access to a computing environment has been
 * revoked. The constructor sets the recipient and a localized subject, then setup renders
 * MailTemplate_1P.html with greeting, body, sign-off and language texts from the catalog and
 * stores the result as the content. Template errors reach the caller as MessagingException.
 */
package com.lanvebex.i3dx.appsservices.mail;

import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class MailUngrant extends MailMultipart {

    private final NLSCatalog nls;
    private final Person user;
    private final ComputingEnvironment ce;

    /**
     * A null locale falls back to English. The subject comes from ungrant.subject, with a literal
     * fallback when that message is missing or empty. The subject, user and ce must all be set
     * before setup, which reads them.
     */
    public MailUngrant(InternetAddress to, Locale loc, Person user, ComputingEnvironment ce) throws MessagingException {
        if (loc == null) {
            loc = Locale.ENGLISH;
        }
        setTo(to);
        nls = new NLSCatalog("i3DXAppsMngtMail", loc); // $NON-NLS-1$
        String subjectSuffix = nls.getMessage("ungrant.subject"); // $NON-NLS-1$
        if (subjectSuffix == null || subjectSuffix.isEmpty()) {
            subjectSuffix = "Revoke access"; // $NON-NLS-1$
        }
        setSubjectSuffix(subjectSuffix);
        this.user = user;
        this.ce = ce;
        setup();
    }

    private void setup() throws MessagingException {
        MailTemplate template = new MailTemplate("MailTemplate_1P.html"); // $NON-NLS-1$

        template.placeholder("subject", getSubjectSuffix()); // $NON-NLS-1$
        // The personal greeting is used only when both names are non-empty. Names and the
        // environment display name are escaped before they go into the HTML.
        if (!user.getFirstName().isEmpty() && !user.getLastName().isEmpty()) {
            template.placeholder("dear", nls.getMessage("dear.name", new Object[] { StringUtil.escape(user.getFirstName() + " " + user.getLastName()) })); // $NON-NLS-1$ //$NON-NLS-2$
        } else {
            template.placeholder("dear", nls.getMessage("dear")); // $NON-NLS-1$
        }
        template.placeholder("regards", nls.getMessage("regards")); // $NON-NLS-1$
        template.placeholder("content", nls.getMessage("ungrant.content", new Object[] { StringUtil.escape(ce.getDisplayName()) })); // $NON-NLS-1$ //$NON-NLS-2$
        template.placeholder("languages", nls.getMessage("invitation.languages")); // $NON-NLS-1$

        // A missing or unreadable template surfaces as an IOException, which is wrapped here.
        try {
            setContent(template.process());
        } catch (IOException e) {
            LoggerFactory.getLogger(MailUngrant.class).error("template process error", e);
            throw new MessagingException("MailTemplate error", e);
        }

    }
}
