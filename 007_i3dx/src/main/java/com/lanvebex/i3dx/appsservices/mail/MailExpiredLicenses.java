/*
 * Builds a multipart HTML notice about expired licences for a manager, with text taken from the
 * message catalogue for the given locale, or English when the locale is null. The constructor sets
 * the recipient and subject, gathers the message arguments from the entitlement entries and stores
 * the key, then calls setup. setup fills the one-person template and stores the rendered HTML as
 * the mail content. setSubjectSuffix must run before setup because setup reads the suffix back.
 */
package com.lanvebex.i3dx.appsservices.mail;

import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsservices.util.NLSCatalog;
import com.lanvebex.i3dx.appsservices.util.StringUtil;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class MailExpiredLicenses extends MailMultipart
{
  /** The nls. */
  private final NLSCatalog nls;

  /** The manager. */
  // Person
  private final Person manager;

  /** The platform. */
  private String platform;

  /**
   * Arguments for the content message: the role values in entry order, followed by the platform
   * value.
   */
  List<String> nlsData = new ArrayList<>();

  String nlsNode;

  /**
   * Creates a new expired licenses mail.
   *
   * @param to
   *          Recipients address
   * @param locale
   *          message locale (user locale), use ENGLISH if none has been set (null)
   * @param manager
   *          email recipient
   * @param entitlements
   *          role,role1,role2,platform
   * @param nlsNode
   *          message key of the content
   * @throws MessagingException
   *           exception
   */
  public MailExpiredLicenses(final InternetAddress to, Locale locale, final Person manager, final Set<Map.Entry<String, String>> entitlements, final String nlsNode)
      throws MessagingException
  {
    if (locale == null)
      locale = Locale.ENGLISH;

    setTo(to);

    nls = new NLSCatalog("i3DXAppsMngtMail", locale);

    String subject = nls.getMessage("licence.expired.subject");
    if (subject == null || subject.isEmpty())
    {
      subject = "3DEXPERIENCE platform - Expired Licenses";
    }
    setSubjectSuffix(subject);

    this.manager = manager;

    // Entries keyed role, role1 and role2 are appended in the set's iteration order, so their
    // argument positions follow that order, and other keys are ignored. With several platform
    // entries the last one seen wins. With none, the appended platform argument is null.
    for (Map.Entry<String, String> entitlement :entitlements)
    {
      switch (entitlement.getKey())
      {
        case "role":
        case "role1":
        case "role2":
          nlsData.add(entitlement.getValue());
          break;

        case "platform":
          this.platform = entitlement.getValue();
          break;

        default:
          break;
      }
    }
    nlsData.add(platform);
    this.nlsNode = nlsNode;
    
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
    LoggerFactory.getLogger(MailExpiredLicenses.class).debug("MailInvitation3DDrive IN");
    final MailTemplate mail = new MailTemplate("MailTemplate_1P.html");

    mail.placeholder("subject", getSubjectSuffix());

    // The named greeting needs both names non-empty; otherwise the generic dear text is used.
    if (!manager.getFirstName().isEmpty() && !manager.getLastName().isEmpty())
    {
      mail.placeholder("dear", nls.getMessage("dear.name", StringUtil.escape(manager.getFirstName() + " " + manager.getLastName())));
    }
    else
    {
      mail.placeholder("dear", nls.getMessage("dear"));
    }

    mail.placeholder("regards", nls.getMessage("regards"));

    // The caller chooses the key, and the arguments are the gathered values; for example roles A
    // and B with platform P pass [A, B, P].
    mail.placeholder("content", nls.getMessage( nlsNode , nlsData.toArray()));

    mail.placeholder("languages", nls.getMessage("invitation.languages"));

    try
    {
      setContent(mail.process());
    }
    catch (final IOException e)
    {
      // Template rendering errors are rethrown as MessagingException, the only checked exception
      // the constructor declares.
      LoggerFactory.getLogger(MailExpiredLicenses.class).error("template process error", e);
      throw new MessagingException("MailTemplate error", e);
    }
  }

}
