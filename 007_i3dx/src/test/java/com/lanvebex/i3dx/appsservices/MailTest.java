/*
 * Builds the ungrant mail for a user on a platform into a fresh MimeMessage, then checks the
 * subject and the serialized MIME text. prepare fills the message, and saveChanges runs before
 * writeTo so the headers are current when the message is written. The checks search the raw text,
 * so they find each value whichever body part carries it.
 */
package com.lanvebex.i3dx.appsservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsservices.mail.MailUngrant;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/** A mail job: the ungrant mail is built from its template, the message bundle and the logos. */
class MailTest {

    @Test
    void ungrantMailIsPreparedFromTheTemplate() throws Exception {
        Person user = new Person("jdoe");
        user.setFirstName("John");
        user.setLastName("Doe");
        ComputingEnvironment platform = new ComputingEnvironment("T1");
        // The ampersand here is expected back as &amp; in the mail, so platform names are
        // HTML-escaped in the template.
        platform.setDisplayName("R&D platform");
        MailUngrant mail = new MailUngrant(new InternetAddress("jdoe@example.com"), Locale.ENGLISH, user, platform);
        mail.setFrom(new InternetAddress("admin@example.com"));
        // An empty Properties session is enough because the message is only built and written to
        // memory, never sent.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        mail.prepare(message);
        message.saveChanges();

        assertEquals("3DEXPERIENCE platform - Revoke access", message.getSubject());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        String raw = out.toString();
        // The greeting joins first and last name with a space.
        assertTrue(raw.contains("Dear John Doe"), raw);
        assertTrue(raw.contains("R&amp;D platform"), raw);
        // The inline header image is expected as a body part with this Content-ID.
        assertTrue(raw.contains("Content-ID: <header@3ds.com>"), raw);
    }
}
