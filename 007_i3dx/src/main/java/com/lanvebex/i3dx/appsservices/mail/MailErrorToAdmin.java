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

/**
 * Error notice to a company admin; the body is built once, in the constructor, from the error code
 * and the user's names.
 */
public class MailErrorToAdmin extends MailMultipart
{
  /** The nls. */
  private final NLSCatalog nls;

  /** The error user. */
  // Person
  private final Person user;

  /** The ce. */
  // Infos
  private final ComputingEnvironment ce;

  /** The error code. */
  private final int errorcode;

  /** The admin. */
  // Company Admin
  private final Person admin;

  /** The icon. */
  private final String icon;

  /**
   * Creates a new error mail to an admin.
   *
   * @param to
   *          Recipients address
   * @param locale
   *          message locale (user locale), use ENGLISH if none has been set (null)
   * @param admin
   *          company admin receiving the mail
   * @param user
   *          error user
   * @param icon
   *          user icon (empty String if the user has no icon)
   * @param ce
   *          computing environment
   * @param errorcode
   *          error code selecting the message content
   * @throws MessagingException
   *           exception
   */
  public MailErrorToAdmin(final InternetAddress to, Locale locale, final Person admin, final Person user, final String icon, final ComputingEnvironment ce, final int errorcode)
      throws MessagingException
  {
    // A null locale falls back to English before the message catalog is loaded.
    if (locale == null)
      locale = Locale.ENGLISH;

    setTo(to);

    this.nls = new NLSCatalog("i3DXAppsMngtMail", locale);

    String subject = this.nls.getMessage("errormessage.subject");
    // An empty or missing catalog entry falls back to a fixed subject, so the subject is never
    // empty.
    if (subject == null || subject.isEmpty())
    {
      subject = "3DExperience platform";
    }
    setSubjectSuffix(subject);

    this.user = user;
    this.ce = ce;
    this.errorcode = errorcode;

    this.admin = admin;

    this.icon = icon;

    setup();
  }

  /**
   * Creates the content.
   *
   * @throws MessagingException
   *           the messaging exception
   */
  private void setup() throws MessagingException
  {
    final MailTemplate mail;
    // The icon must not be null; an empty string selects the template without an icon.
    if (!this.icon.isEmpty())
    {
      mail = new MailTemplate("MailTemplate_1PWithIcon.html");
      mail.placeholder("userIcon", this.icon);
    }
    else
    {
      mail = new MailTemplate("MailTemplate_1P.html");
    }

    mail.placeholder("subject", this.getSubjectSuffix());

    // The personal greeting needs both names; if either is empty the generic greeting is used.
    if (!this.admin.getFirstName().isEmpty() && !this.admin.getLastName().isEmpty())
    {
      mail.placeholder("dear", this.nls.getMessage("dear.name", StringUtil.escape(this.admin.getFirstName() + " " + this.admin.getLastName())));
    }
    else
    {
      mail.placeholder("dear", this.nls.getMessage("dear"));
    }

    mail.placeholder("regards", this.nls.getMessage("regards"));

    if (!this.user.getFirstName().isEmpty())
    {
      // The message key is built from the error code, e.g. code 3 reads "errormessage.content.3";
      // each code used needs its own catalog entry.
      mail.placeholder("content",
          this.nls.getMessage("errormessage.content." + this.errorcode, StringUtil.escape(this.user.getFirstName() + " " + this.user.getLastName()), this.ce.getDisplayName()));
    }
    else
    {
      mail.placeholder("content", this.nls.getMessage("errormessage.content." + this.errorcode, StringUtil.escape(this.user.getName()), this.ce.getDisplayName()));
    }
    mail.placeholder("languages", this.nls.getMessage("invitation.languages"));

    try
    {
      this.setContent(mail.process());
    }
    catch (final IOException e)
    {
      LoggerFactory.getLogger(MailGrant.class).error("template process error", e);
      throw new MessagingException("MailTemplate error", e);
    }
  }

}
