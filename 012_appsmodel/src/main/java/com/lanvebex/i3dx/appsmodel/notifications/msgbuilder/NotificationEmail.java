/*
 * Collects the email part of a notification: a localized title and subject, an ordered list of
 * content blocks, an optional locale and a boolean flag. The getters turn each part into JSON,
 * wrapping title and subject under an "nls" key and emitting contents as an array in list order.
 */
package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationEmail {

	private boolean DSUser = false;
	private Locale locale;
	private MessageNLS title;
	private MessageNLS subject;
	private List<EmailContent> contents;

	public NotificationEmail(MessageNLS title, MessageNLS subject, List<EmailContent> emailContents) {
		this.title = title;
		this.subject = subject;
		this.contents = emailContents;
		this.locale = null;
	}

	public NotificationEmail(MessageNLS title, MessageNLS subject, EmailContent emailContent) {
		this.title = title;
		this.subject = subject;
		this.contents = new ArrayList<EmailContent>();
		this.contents.add(emailContent);
		this.locale = null;
	}

	public NotificationEmail(MessageNLS title, MessageNLS subject) {
		this.title = title;
		this.subject = subject;
		this.contents = new ArrayList<EmailContent>();
		this.locale = null;
	}

	/**
	 * Leaves title, subject and locale null, so getTitle and getSubject yield empty objects. The
	 * list is kept as passed, so a null list makes addContent and getContents throw
	 * NullPointerException.
	 */
	public NotificationEmail(List<EmailContent> content) {
		this.contents = content;
	}

	/**
	 * Appends to the stored list, so a list handed to the first or last constructor must be
	 * mutable.
	 */
	public void addContent(EmailContent content) {
		this.contents.add(content);
	}

	public boolean isDSUser() {
		return DSUser;
	}

	public void setDSUser(boolean dSUser) {
		DSUser = dSUser;
	}
	
	/**
	 * Returns an empty string when no locale is set. A bare Chinese locale with no country is
	 * replaced in the field by Locale.SIMPLIFIED_CHINESE, so later reads see zh_CN; e.g.
	 * Locale("zh") returns "zh" and Locale.FRANCE returns "fr".
	 */
	public String getLanguage() {
		String language = "";
		if (this.locale != null) {
			if (this.locale.getLanguage().equals("zh") && this.locale.getCountry().isEmpty()) {// Force SIMPLIFIED Chinese
				this.locale = Locale.SIMPLIFIED_CHINESE;
			}
			language = this.locale.getLanguage().toLowerCase();
		}
		return language;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public JsonObjectBuilder getTitle() throws NotificationBuilderException {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		if (null != this.title) {
			builder.add("nls", this.title.getJsonObject());
		}
		return builder;
	}

	public JsonObjectBuilder getSubject() throws NotificationBuilderException {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		if (null != this.subject) {
			builder.add("nls", this.subject.getJsonObject());
		}
		return builder;
	}

	public JsonArrayBuilder getContents() throws NotificationBuilderException {
		JsonArrayBuilder builder = Json.createArrayBuilder();
		for (EmailContent content : this.contents) {
			builder.add(content.getJsonObject());
		}
		return builder;
	}
}
