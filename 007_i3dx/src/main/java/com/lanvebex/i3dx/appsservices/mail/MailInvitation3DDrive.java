/*
 * Builds a multipart HTML 3DDrive invitation mail from a manager to a user. The constructor stores
 * the manager, invitee, computing environment, sign-in and sign-up links, profile URL and the
 * manager's text, then calls setup. setup fills the dedicated template with a greeting, the
 * invitation line, the manager's message, sign-in and sign-up instructions, steps that name the
 * environment and the profile URL, and guidance, then renders the result into the mail content.
 * The subject suffix is set before setup so the template can repeat it.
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

public class MailInvitation3DDrive extends MailMultipart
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

  /** The text. */
  // Extra message from manager
  private final String text;

  /**
   * Inserted, HTML-escaped, into the goto, signin2 and signup2 messages.
   */
  private final String mySolidworksURL;

  /**
   * Creates a new invitation mail.
   *
   * @param to
   *          Recipients address
   * @param user
   *          email recipient
   * @param mySolidworksURL
   *          my Solidworks URL
   * @param signin
   *          signing in link
   * @param signup
   *          signing up link
   * @param text
   *          optional message from the manager
   * @throws MessagingException
   */
  public MailInvitation3DDrive(final InternetAddress to, Locale locale, final Person manager, final Person user, final ComputingEnvironment ce, final String mySolidworksURL, final String signin,
      final String signup, final String text) throws MessagingException
  {
    if (locale == null)
      locale = Locale.ENGLISH;

    setTo(to);

    // The 3DDrive invitation strings are always taken in English
    nls = new NLSCatalog("i3DXAppsMngtMail", Locale.ENGLISH);

    String subject = nls.getMessage("invitation.subject");
    // A missing or empty catalogue entry falls back to a fixed subject, so the suffix passed on is
    // never empty.
    if (subject == null || subject.isEmpty())
    {
      subject = "3DEXPERIENCE platform - Invitation"; //$NON-NLS-1$
    }
    setSubjectSuffix(subject);

    this.signin = signin;
    this.signup = signup;

    this.manager = manager;
    this.mySolidworksURL = mySolidworksURL;
    this.user = user;
    this.ce = ce;
    this.text = text;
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
    LoggerFactory.getLogger(MailInvitation3DDrive.class).debug("MailInvitation3DDrive IN");
    final MailTemplate mail = new MailTemplate("MailTemplate_Invitation3DDrive.html");

    // The manager's full name is escaped before it goes into the message, as the user's name is in
    // the greeting.
    final String invitation = nls.getMessage("invitation.3ddrive.invite", StringUtil.escape(manager.getFirstName() + " " + manager.getLastName()));

    mail.placeholder("subject", getSubjectSuffix());

    // The named greeting needs both first and last name non-empty; otherwise the generic dear text
    // is used.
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

    // Existing <br> tags become line separators before escaping so that they survive it, and each
    // separator then becomes <br> again; for example "a<br>b" becomes a, separator, b, is escaped,
    // and comes back as "a<br>b", while any other markup in the text goes through escape.
    mail.placeholder("message", StringUtil.escape(text.replaceAll("<br>", System.getProperty("line.separator"))).replaceAll(System.getProperty("line.separator"), "<br>"));

    mail.placeholder("activation", nls.getMessage("invitation.3ddrive.activation"));
    mail.placeholder("loggin", nls.getMessage("invitation.3ddrive.loggin"));
    // Each link fills its own message key, so the template shows separate sign-in and sign-up
    // instructions.
    mail.placeholder("signin", nls.getMessage("invitation.3ddrive.signin", signin));
    mail.placeholder("signup", nls.getMessage("invitation.3ddrive.signup", signup));
    mail.placeholder("afterlogin", nls.getMessage("invitation.3ddrive.afterlogin", StringUtil.escape(ce.getDisplayName())));

    // The same escaped profile URL feeds three messages: the goto step and the second sign-in and
    // sign-up lines.
    mail.placeholder("goto", nls.getMessage("invitation.3ddrive.goto", StringUtil.escape(mySolidworksURL)));
    mail.placeholder("signin2", nls.getMessage("invitation.3ddrive.signin2", StringUtil.escape(mySolidworksURL)));
    mail.placeholder("signup2", nls.getMessage("invitation.3ddrive.signup2", StringUtil.escape(mySolidworksURL)));

    mail.placeholder("yourid", nls.getMessage("invitation.3ddrive.yourid"));

    mail.placeholder("guidance", nls.getMessage("invitation.guidance"));

    mail.placeholder("languages", nls.getMessage("invitation.languages"));

    try
    {
      setContent(mail.process());
    }
    catch (final IOException e)
    {
      // Rendering failures are logged under this class and rethrown as MessagingException, the
      // constructor's only declared checked exception.
      LoggerFactory.getLogger(MailInvitation3DDrive.class).error("template process error", e);
      throw new MessagingException("MailTemplate error", e);
    }
  }

}
