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
 * Invitation mail from a manager to a user, with an optional icon, a personal message and a
 * sign-in or sign-up link.
 */
public class MailInvitation extends MailMultipart
{
  /** The nls. */
  private final NLSCatalog nls;

  /** The manager. */
  // Person
  private final Person manager;

  /** The user. */
  private final Person user;

  /** The ce. */
  // Infos
  private final ComputingEnvironment ce;

  /** The signin. */
  // Signin Signup link
  private final String signin;

  /** The signup. */
  private final String signup;

  private final boolean onpremise;

  /** The text. */
  // Extra message from manager
  private final String text;

  /** The casual. */
  private final int casual;

  /** The icon. */
  private String icon;

  /** The has passport */
  private boolean hasPassport;

  /**
   * Creates a new invitation mail.
   *
   * @param to
   *          Recipients address
   * @param locale
   *          message locale (user locale), use ENGLISH if none has been set (null)
   * @param manager
   *          invite manager
   * @param user
   *          invite user
   * @param icon
   *          invite user icon (empty String if the user has no icon)
   * @param ce
   *          computing environment
   * @param signin
   *          signing in link
   * @param signup
   *          signing up link
   * @param text
   *          optional message from the manager
   * @param casual
   *          number of days for casual connection - ( 0 for standard )
   * @param onpremise
   *          true if on premise
   * @throws MessagingException
   */
  public MailInvitation(final InternetAddress to, Locale locale, final Person manager, final Person user, final String icon, final ComputingEnvironment ce, final String signin, final String signup,
      final String text, final int casual, final boolean onpremise) throws MessagingException
  {
    if (locale == null)
      locale = Locale.ENGLISH;

    setTo(to);

    nls = new NLSCatalog("i3DXAppsMngtMail", locale);

    String subject = nls.getMessage("invitation.subject");
    if (subject == null || subject.isEmpty())
    {
      subject = "Invitation"; //$NON-NLS-1$
    }
    setSubjectSuffix(subject);

    this.manager = manager;
    this.user = user;
    this.ce = ce;
    this.signin = signin;
    this.signup = signup;
    this.text = text;
    this.casual = casual;
    this.onpremise = onpremise;
    this.icon = icon;
    
    setup();
  }

  public MailInvitation(final InternetAddress to, Locale locale, final Person manager, final Person user, final String icon, final ComputingEnvironment ce, final String signin, final String signup,
      final String text, final int casual, final boolean onpremise, final boolean hasPassport) throws MessagingException
  {
    if (locale == null)
      locale = Locale.ENGLISH;

    setTo(to);

    nls = new NLSCatalog("i3DXAppsMngtMail", locale);

    String subject = nls.getMessage("invitation.subject");
    if (subject == null || subject.isEmpty())
    {
      subject = "Invitation"; //$NON-NLS-1$
    }
    setSubjectSuffix(subject);

    this.manager = manager;
    this.user = user;
    this.ce = ce;
    this.signin = signin;
    this.signup = signup;
    this.text = text;
    this.casual = casual;
    this.onpremise = onpremise;
    this.icon = icon;
    this.hasPassport = hasPassport;
    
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
      mail = new MailTemplate("MailTemplate_InvitationWithIcon.html");
      mail.placeholder("userIcon", this.icon);
    }
    else
    {
      mail = new MailTemplate("MailTemplate_Invitation.html");
    }

    final String invitation;
    // A positive casual value adds the number of days to the invitation; otherwise the full-access
    // wording is used.
    if (casual > 0)
    {
      invitation = nls.getMessage("invitation.invite.casual", StringUtil.escape(manager.getFirstName() + " " + manager.getLastName()), StringUtil.escape(ce.getDisplayName()), Integer.toString(casual));
    }
    else
    {
      invitation = nls.getMessage("invitation.invite.full", StringUtil.escape(manager.getFirstName() + " " + manager.getLastName()), StringUtil.escape(ce.getDisplayName()));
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

    mail.placeholder("invitation", invitation);

    // Manager text is escaped in this order: "<br>" is first turned into line separators so
    // escaping keeps it, then each separator becomes "<br></p>". An empty text yields no
    // paragraph.
    mail.placeholder("message",
        text.isEmpty() ? "" : "<p>" + StringUtil.escape(text.replaceAll("<br>", System.getProperty("line.separator"))).replaceAll(System.getProperty("line.separator"), "<br></p>"));

    // On-premise invitations leave the guidance block empty.
    if (!onpremise)
    {
      mail.placeholder("guidance", nls.getMessage("invitation.guidance"));
    }
    else
    {
      mail.placeholder("guidance", "");
    }
    mail.placeholder("note", nls.getMessage("invitation.note"));
    // The link goes to signin when the user has a passport and to signup otherwise.
    mail.placeholder("launch", nls.getMessage("invitation.launch", "<a style=\"text-decoration:underline\" href=\"" + (hasPassport ? signin : signup) + "\">", "</a>"));
    mail.placeholder("dashboard", nls.getMessage("invitation.dashboard"));

    mail.placeholder("languages", nls.getMessage("invitation.languages"));

    try
    {
      setContent(mail.process());
    }
    catch (final IOException e)
    {
      LoggerFactory.getLogger(MailInvitation.class).error("template process error", e);
      throw new MessagingException("MailTemplate error", e);
    }
  }

}
