/*
 * Fills a jakarta.mail MimeMessage from the sender, recipient, subject, charset, MIME kind and
 * body text held in inherited state. prepare sets the headers through metadata first, then the
 * body through content, which picks plaintext, html or multipart from mime. prepareWithIcon stores
 * an extra body part in icon before calling prepare, so multipart can append it. A missing
 * recipient stops preparation with a MessagingException before any body is written.
 */
package com.lanvebex.i3dx.appsservices.mail;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mail extends MailAbstract
{
  /**
   * Stays null until prepareWithIcon sets it and is not cleared afterwards, so later prepare calls
   * on the same instance still attach that part.
   */
  protected MimeBodyPart icon = null;
  private static final Logger logger = LoggerFactory.getLogger(Mail.class);

  @Override
  public void prepare(final MimeMessage message) throws MessagingException
  {
    metadata(message);
    content(message);
  }

  @Override
  public void prepareWithIcon(final MimeMessage message, final MimeBodyPart icon) throws MessagingException, IOException
  {
    logger.debug("prepareWithIcon : {}", icon.getContent());
    this.icon = icon;
    prepare(message);
  }

  @Override
  protected void metadata(final MimeMessage message) throws MessagingException
  {
    logger.debug("Prepare MimeMessage metadata");

    // Sender
    if (from != null)
    {
      logger.debug("From: {}", from);
      message.setFrom(from);
    }
    else
    {
      logger.warn("No sender set, using default sender (Set the RFC 822 \"From\" header field using the value of the InternetAddress.getLocalAddress method.)");
      message.setFrom();
    }

    // Recipient
    if (to != null)
    {
      logger.debug("To: {}", to);
      message.addRecipient(Message.RecipientType.TO, to);
    }
    else
    {
      logger.error("No recipient set");
      // Throwing here ends prepare before content runs, so no body is set on a message that has no
      // To address.
      throw new MessagingException("No recipient set");
    }

    // Subject
    if (getSubject() != null && !getSubject().isEmpty())
    {
      logger.debug("Subject: {}", subject);
      message.setSubject(getSubject(), charset);
    }
    else
    {
      // A null or empty subject only logs a warning, and preparation goes on without a Subject
      // being set here.
      logger.warn("No subject has been set");
    }
  }

  @Override
  protected void content(final MimeMessage message) throws MessagingException
  {
    logger.debug("Prepare MimeMessage content");
    switch (mime)
    {
      case PLAINTEXT:
        plaintext(message);
        break;

      case HTML:
        html(message);
        break;

      case MULTIPART:
        try
        {
          multipart(message);
        }
        catch (IOException e)
        {
          logger.error("multipart IOException", e);
          // Wrapping the IOException means content and prepare only ever throw MessagingException
          // to their callers.
          throw new MessagingException("multipart IOException", e);
        }
        break;

      default:
        throw new AssertionError(mime.name());
    }
  }

  @Override
  protected void plaintext(final MimeMessage message) throws MessagingException
  {
    logger.debug("Content-Type: text/plain; charset=\"{}\"", charset);
    message.setText(content, charset);
  }

  @Override
  protected void html(final MimeMessage message) throws MessagingException
  {
    logger.debug("Content-Type: text/html; charset=\"{}\"", charset);
    message.setContent(content, "text/html; charset=\"" + charset + "\"");
  }

  @Override
  protected void multipart(final MimeMessage message) throws MessagingException, IOException
  {
    logger.debug("Content-type: multipart/mixed");

    final BodyPart part = new MimeBodyPart();
    // In multipart mode the body is always sent as an HTML part, even though plaintext is a
    // separate case.
    part.setContent(content, "text/html; charset=\"" + charset + "\"");

    final Multipart multipart = new MimeMultipart();
    multipart.addBodyPart(part);

    // The icon goes after the body part, so the HTML stays the first part of the message.
    if (icon != null)
    {
      // Attachments here
      multipart.addBodyPart(icon);
    }
    message.setContent(multipart);
  }
}
