/*
 * Holds the parts of an outgoing mail and leaves the writing into a jakarta.mail MimeMessage to
 * subclasses. prepare and prepareWithIcon are the public entry points, and metadata, content and
 * the plaintext, html and multipart hooks are what subclasses implement to fill the message. The
 * subject is built lazily from prefix and suffix and cached in subject, and both subject setters
 * reset that cache.
 */
package com.lanvebex.i3dx.appsservices.mail;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;

/**
 * Fields of a mail (sender, recipient, subject made of a prefix and a suffix, charset, content and
 * MIME type) and the steps that write them into a MimeMessage.
 */
public abstract class MailAbstract {

    /** Body type of the mail. */
    public enum MIME {
        PLAINTEXT, HTML, MULTIPART
    }

    protected InternetAddress from;
    protected InternetAddress to;
    protected String subject;
    protected String subjectPrefix;
    protected String subjectSuffix;
    /**
     * Defaults to UTF-8 and an HTML body unless setMime changes the type.
     */
    protected String charset = "UTF-8";
    protected String content;
    protected MIME mime = MIME.HTML;

    public abstract void prepare(MimeMessage message) throws MessagingException;

    /**
     * Like prepare but also takes a MimeBodyPart, and may throw IOException as the multipart hook
     * may.
     */
    public abstract void prepareWithIcon(MimeMessage message, MimeBodyPart icon) throws MessagingException, IOException;

    protected abstract void metadata(MimeMessage message) throws MessagingException;

    protected abstract void content(MimeMessage message) throws MessagingException;

    protected abstract void plaintext(MimeMessage message) throws MessagingException;

    protected abstract void html(MimeMessage message) throws MessagingException;

    protected abstract void multipart(MimeMessage message) throws MessagingException, IOException;

    public void setFrom(InternetAddress from) {
        this.from = from;
    }

    public void setTo(InternetAddress to) {
        this.to = to;
    }

    public void setMime(MIME mime) {
        this.mime = mime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSubjectPrefix(String subjectPrefix) {
        this.subjectPrefix = subjectPrefix;
        // Clearing the cached subject makes the next getSubject rebuild it with the new prefix;
        // the suffix setter does the same.
        subject = null;
    }

    public void setSubjectSuffix(String subjectSuffix) {
        this.subjectSuffix = subjectSuffix;
        subject = null;
    }

    public String getSubjectSuffix() {
        return subjectSuffix;
    }

    /** "prefix - suffix", or whichever of the two is set. */
    public String getSubject() {
        // Builds only when the cache is null. An empty result "" is cached too and is not rebuilt
        // until a setter clears it.
        if (subject == null) {
            boolean p = subjectPrefix != null && !subjectPrefix.isEmpty();
            boolean s = subjectSuffix != null && !subjectSuffix.isEmpty();
            // Example: prefix "Alert" and suffix "Disk" give "Alert - Disk"; an empty prefix with
            // suffix "Disk" gives "Disk"; both null give "".
            subject = p && s ? subjectPrefix + " - " + subjectSuffix : p ? subjectPrefix : s ? subjectSuffix : "";
        }
        return subject;
    }
}
