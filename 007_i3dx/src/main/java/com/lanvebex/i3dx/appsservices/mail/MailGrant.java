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
 * Getting-started mail for a user granted access; the wording depends on whether the access is
 * casual.
 */
public class MailGrant extends MailMultipart
{
  /** The nls. */
  private final NLSCatalog nls;

  /** The user. */
  // Person
  private final Person user;

  /** The ce. */
  // Infos
  private final ComputingEnvironment ce;

  /** The ifwe. */
  // IFWE
  private final String ifwe;

  /** The casual. */
  private final int casual;

  /** The service name */
  private final String serviceName;

  /**
   * Creates a new getting started mail.
   *
   * @param to
   *          Recipients address
   * @param locale
   *          message locale (user locale), use ENGLISH if none has been set (null)
   * @param user
   *          email recipient
   * @param ce
   *          computing environment
   * @param ifwe
   *          signing in link
   * @param casual
   *          number of days for casual connection - ( 0 for standard )
   * @throws MessagingException
   *           exception
   */
  public MailGrant(final InternetAddress to, Locale locale, final Person user, final ComputingEnvironment ce, final String ifwe, final int casual) throws MessagingException
  {
    // If no service name is given, "3DDashboard" is used.
    this(to, locale, user, ce, ifwe, casual, "3DDashboard");
  }

  /**
   * Creates a new getting started mail.
   *
   * @param to
   *          Recipients address
   * @param locale
   *          message locale (user locale), use ENGLISH if none has been set (null)
   * @param user
   *          email recipient
   * @param ce
   *          computing environment
   * @param ifwe
   *          signing in link
   * @param casual
   *          number of days for casual connection - ( 0 for standard )
   * @param serviceName
   *          service to use in the mail
   * @throws MessagingException
   *           exception
   */
  public MailGrant(final InternetAddress to, Locale locale, final Person user, final ComputingEnvironment ce, final String ifwe, final int casual, final String serviceName)
      throws MessagingException
  {
    if (locale == null)
      locale = Locale.ENGLISH;

    setTo(to);

    nls = new NLSCatalog("i3DXAppsMngtMail", locale);

    String subject = nls.getMessage("gettingstarted.subject");
    if (subject == null || subject.isEmpty())
    {
      subject = "3DExperience platform - Getting started"; //$NON-NLS-1$
    }
    setSubjectSuffix(subject);

    this.user = user;
    this.ce = ce;
    this.ifwe = ifwe;
    this.casual = casual;
    this.serviceName = serviceName;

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
    final MailTemplate mail = new MailTemplate("MailTemplate_GettingStarted.html");

    final String invitation;
    // A positive casual value gives the time-limited wording with the number of days; zero or a
    // negative value gives the full-access wording.
    if (casual > 0)
    {
      invitation = nls.getMessage("gettingstarted.platform.casual", StringUtil.escape(ce.getDisplayName()), Integer.toString(casual));
    }
    else
    {
      invitation = nls.getMessage("gettingstarted.platform.full", StringUtil.escape(ce.getDisplayName()));
    }

    mail.placeholder("subject", getSubjectSuffix());

    if (!user.getFirstName().isEmpty() && !user.getLastName().isEmpty())
    {
      mail.placeholder("dear", nls.getMessage("dear.name", StringUtil.escape(user.getFirstName() + " " + user.getLastName())));
    }
    else
    {
      mail.placeholder("dear", nls.getMessage("dear"));
    }

    mail.placeholder("regards", nls.getMessage("regards"));

    mail.placeholder("platform", invitation);

    // The link is passed as opening and closing anchor-tag arguments, so the catalog text decides
    // which words are linked; the link is inserted without escaping.
    mail.placeholder("get_started", nls.getMessage("gettingstarted.getstarted", "<a href=\"" + ifwe + "\">", "</a>", serviceName));

    mail.placeholder("bookmark", nls.getMessage("gettingstarted.bookmark", serviceName));

    mail.placeholder("languages", nls.getMessage("invitation.languages"));

    try
    {
      setContent(mail.process());
    }
    catch (final IOException e)
    {
      LoggerFactory.getLogger(MailGrant.class).error("template process error", e);
      throw new MessagingException("MailTemplate error", e);
    }
  }

}
