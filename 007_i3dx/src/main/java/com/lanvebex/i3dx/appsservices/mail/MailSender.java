/*
 * Builds and sends MIME mail over SMTP. The constructor works out the sender address and SMTP host
 * from environment properties and binds a mail session. prepare or prepareWithIcon then creates a
 * new message in the shared message field and lets a MailAbstract fill it, and send or
 * sendNonBlocking transmits the message prepared most recently. A prepare call must therefore come
 * before either send call, and each new prepare replaces the earlier message. Non-blocking sends
 * run on their own thread, which logs failures instead of passing them on.
 */
package com.lanvebex.i3dx.appsservices.mail;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsservices.util.StringUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.PropertyUtil;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.commons.codec.Charsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailSender {
    private static final Logger logger = LoggerFactory.getLogger(MailSender.class);

    /**
     * Simple asynchronous sender This will launch and send the mail, but this will
     * ignore (and log) any error
     */
    private class MailAsynchronousSender extends Thread {

        /**
         * Message captured when the thread is created, so a later prepare on the sender does not
         * change what this thread sends.
         */
        private final MimeMessage m;

        public MailAsynchronousSender(MimeMessage m) {
            this.m = m;
        }

        @Override
        public void run() {
            try {
                // Calls the enclosing sender's send, which logs and rethrows; the rethrown
                // exception is caught and logged again here, so whoever started the thread never
                // sees it.
                send(m);
            } catch (MessagingException e) {
                LoggerFactory.getLogger(MailAsynchronousSender.class)
                        .error("MessagingException while sending message asynchronous", e);
            }
        }
    }

    /**
     * Bound once in the constructor; every prepared message is created from it.
     */
    private Session session;
    private InternetAddress from;
    /**
     * Written only by prepare and prepareWithIcon and read by both send methods; null until the
     * first prepare.
     */
    private MimeMessage message;

    /**
     * Passes no default sender, so the address is taken from the environment.
     */
    public MailSender(Matrix matrix) throws FrameworkException {
        this(matrix, null);
    }

    /**
     * A non-null defaultFrom is used as is; otherwise the address comes from MX_SMTP_SENDER, or
     * from a fixed address picked by whether the environment is a cloud one.
     */
    public MailSender(Matrix matrix, InternetAddress defaultFrom) throws FrameworkException {

        if (defaultFrom != null)
            from = defaultFrom;
        else {
            String mx_smtp_sender;
            try {
                mx_smtp_sender = PropertyUtil
                        .getEnvironmentProperty(matrix.getContext(), "MX_SMTP_SENDER");
                // The property is used only when it is non-null, non-empty and passes the lax
                // e-mail check; anything else falls through to the fixed addresses.
                if (mx_smtp_sender != null && !mx_smtp_sender.isEmpty()
                        && StringUtil.isValidEmailLax(mx_smtp_sender))
                    from = new InternetAddress(mx_smtp_sender, "Example Sender", Charsets.UTF_8.toString()); // $NON-NLS-1$
                                                                                                               // //$NON-NLS-2$
                else {
                    if (EnvPropertyUtil.isCloud(matrix.getContext())) {
                        from = new InternetAddress("mailer@cloud.example", "Example Sender", Charsets.UTF_8.toString()); // $NON-NLS-1$
                                                                                                                            // //$NON-NLS-2$
                    } else {
                        from = new InternetAddress("mailer@noreply.example", "Example Sender", Charsets.UTF_8.toString()); // $NON-NLS-1$
                                                                                                                             // //$NON-NLS-2$
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // An encoding failure is only logged, which leaves from null; that null is then
                // handed to every MailAbstract through setFrom.
                logger.error("UnsupportedEncodingException", e); // $NON-NLS-1$
            }
        }
        // Starts as localhost and is replaced only when MX_SMTP_HOST is set and non-empty.
        String host = "localhost";
        String mx_smtp_host;
        mx_smtp_host = PropertyUtil.getEnvironmentProperty(matrix.getContext(),
                "MX_SMTP_HOST");
        if (mx_smtp_host != null && !mx_smtp_host.isEmpty()) {
            host = mx_smtp_host;
            logger.debug("Override host with value from MX_SMTP_HOST which is {}",  mx_smtp_host);
        }

        // System.getProperties returns the JVM-wide properties, so setting mail.smtp.host changes
        // it for the whole process. Session.getDefaultInstance returns the shared default session,
        // and once that session exists, properties passed in later calls are not applied to it.
        Properties props = System.getProperties();
        props.setProperty("mail.smtp.host", host);

        // Get the default Session object.
        session = Session.getDefaultInstance(props);

        message = null;
    }

    /**
     * Logs and rethrows, so synchronous callers still receive the failure.
     */
    private void send(MimeMessage m2) throws MessagingException {
        try {
            logger.debug("Sending email");
            Transport.send(m2);
            logger.debug("Email Sent");
        } catch (MessagingException e) {
            logger.error("MessagingException while sending email", e); // $NON-NLS-1$
            throw e;
        }
    }

    /**
     * Each call starts a fresh message from the session, gives the sender address to ma, and then
     * lets ma fill in the headers and body.
     */
    public void prepare(MailAbstract ma) throws MessagingException {
        message = new MimeMessage(session);
        ma.setFrom(from);
        ma.prepare(message);
    }

    /**
     * Works like prepare, but first builds the inline icon part and passes it to
     * ma.prepareWithIcon.
     */
    public void prepareWithIcon(MailAbstract ma, byte[] uSesrProfileIcon, String maileType, String maileUUID)
            throws MessagingException, IOException {
        message = new MimeMessage(session);
        ma.setFrom(from);

        ma.prepareWithIcon(message, setIcon(uSesrProfileIcon, maileType, maileUUID));
    }

    /**
     * Builds a body part from the given bytes, with headers that declare maileType and base64
     * transfer encoding. The content ID wraps maileUUID in angle brackets, so a UUID of abc gives
     * <abc>, which HTML in the message can refer to as cid:abc.
     */
    private MimeBodyPart setIcon(byte[] uSesrProfileIcon, String maileType, String maileUUID)
            throws MessagingException {
        MimeBodyPart usericon;
        logger.debug("add user Icon");
        // create an InternetHeaders object and add MIME headers for the embedded
        // image
        InternetHeaders headers = new InternetHeaders();
        headers.addHeader("Content-Type", maileType); // $NON-NLS-1$
        headers.addHeader("Content-Transfer-Encoding", "base64"); // $NON-NLS-1$ //$NON-NLS-2$
        // create the MimeBodyPart object
        usericon = new MimeBodyPart(headers, uSesrProfileIcon);

        usericon.setContentID("<" + maileUUID + ">"); // $NON-NLS-1$ //$NON-NLS-2$
        usericon.setDisposition("inline"); // $NON-NLS-1$
        usericon.setFileName("userIcone.jpg");
        return usericon;
    }

    /**
     * Sends whatever the last prepare built; prepare must have been called first.
     */
    public void send() throws MessagingException {
        send(message);
    }

    /**
     * Returns right after starting the thread; the caller gets no result and no error from the
     * send.
     */
    public void sendNonBlocking() {
        logger.debug("Send asynchronous mail"); // $NON-NLS-1$
        MailAsynchronousSender mas = new MailAsynchronousSender(message);
        logger.debug("mail sent : \n{}", message);
        mas.start();
        logger.debug("Send asynchronous mail started"); // $NON-NLS-1$
    }
}
