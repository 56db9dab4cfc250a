/*
 * Assembles the multipart/mixed body used by the template mails: the HTML content part, two inline
 * logo images read from the classpath, and an optional icon part. The constructor fixes the MIME
 * kind to MULTIPART and sets the subject prefix, so subclasses only set the recipient, subject
 * suffix and content. This multipart replaces the base version and is reached through content when
 * the message is prepared.
 */
package com.lanvebex.i3dx.appsservices.mail;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailMultipart extends Mail
{
  private static final Logger logger = LoggerFactory.getLogger(MailMultipart.class);

  /**
   * Mail with multipart MIME type.
   */
  public MailMultipart()
  {
    // Choosing MULTIPART here makes content dispatch to the override below.
    setMime(MIME.MULTIPART);
    setSubjectPrefix("3DEXPERIENCE platform");
  }

  /**
   * Attachment(s) are preloaded as MimeBodyPart and added to the multipart body.
   *
   * @param message
   *          MimeMessage to process
   * @throws MessagingException
   *           if any
   * @throws IOException
   *           if any
   */
  @Override
  public void multipart(final MimeMessage message) throws MessagingException, IOException
  {
    logger.debug("Content-type: multipart/mixed");

    final Multipart multipart = new MimeMultipart();

    final MimeBodyPart contentPart = new MimeBodyPart();
    // The HTML part is added first, ahead of the images and icon, and uses the inherited charset.
    contentPart.setContent(content, "text/html; charset=\"" + charset + "\"");
    multipart.addBodyPart(contentPart);
    logger.debug("Content part OK");

    {
      // Add 3dexperience image to mail header
      final String resource = "3ds_white_logo.jpg";
      // Loading through the class loader resolves the name from the classpath root.
      try (InputStream stream = getClass().getClassLoader().getResourceAsStream(resource))
      {
        if (stream != null)
        {
          logger.debug("Header image stream OK");

          // ByteArrayDataSource reads the whole stream into memory, so the part stays usable after
          // the stream is closed.
          final DataSource ds = new ByteArrayDataSource(stream, "image/jpeg");
          stream.close();

          MimeBodyPart imgPart = new MimeBodyPart();
          imgPart.setDataHandler(new DataHandler(ds));
          imgPart.setDisposition(Part.INLINE);
          imgPart.setFileName(resource);
          imgPart.setContentID("<header@3ds.com>");
          logger.debug("Attachment part created");

          multipart.addBodyPart(imgPart);
          logger.debug("Attachment part header added");
        }
        else
        {
          logger.error("Resource file {} not found", resource);
          // A missing logo ends the build with IOException, which content rethrows as
          // MessagingException, so preparation fails rather than producing a mail without the
          // logo.
          throw new IOException("Resource file " + resource + " not found");
        }
      }
    }

    {
      // Add 3dexperience image to mail footer
      final String resource = "3ds_steelblue_logo.jpg";
      try (InputStream stream = getClass().getClassLoader().getResourceAsStream(resource))
      {
        if (stream != null)
        {
          logger.debug("Header image stream OK");

          final DataSource ds = new ByteArrayDataSource(stream, "image/jpeg");
          stream.close();

          MimeBodyPart imgPart = new MimeBodyPart();
          imgPart.setDataHandler(new DataHandler(ds));
          imgPart.setDisposition(Part.INLINE);
          imgPart.setFileName(resource);
          imgPart.setContentID("<footer@3ds.com>");
          logger.debug("Attachment part created");

          multipart.addBodyPart(imgPart);
          logger.debug("Attachment part footer added");
        }
        else
        {
          logger.error("Resource file {} not found", resource);
          throw new IOException("Resource file " + resource + " not found");
        }
      }
    }

    // The icon set by prepareWithIcon, if any, is appended last, after both logos.
    if (icon != null)
    {
      multipart.addBodyPart(icon);
      logger.debug("User Icon part added");
    }

    message.setContent(multipart);
    logger.debug("setContent multipart OK");
  }
}
