package com.lanvebex.i3dx.appsmodel.notifications.msgbuilder;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

/*******************************************************************************
 * Object to define JSON Options object
 * 
 *******************************************************************************/
public class Options {
	private MessageNLS nls;
	private MessageIcon icon;
	private MessageLink link;
	

	/**
	 * Option with only icon
	 * 
	 * @param icon
	 *            | - Icon
	 * 
	 */
	public Options(MessageIcon icon) {
		this.icon = icon;
	}

	/**
	 * Option with only nls
	 * 
	 * @param nls
	 *            | - Nls
	 * 
	 */
	public Options(MessageNLS nls) {
		this.nls = nls;
	}

	/**
	 * Create Options with Icon and Nls
	 * 
	 * @param icon
	 *            | - Icon
	 * @param nls
	 *            | - Nls
	 * 
	 */
	public Options(MessageIcon icon, MessageNLS nls) {
		this.icon = icon;
		this.nls = nls;
	}

	/**
	 * Create Options with Link
	 * 
	 * @param link
	 *            | - Link
	 * 
	 */
	public Options(MessageLink link) {
		this.link = link;
	}

	/*******************************************************************************
	 * GET JSON for 'OPTIONS' object json
	 * 
	 * @return JsonObjectBuilder | - JsonObjectBuilder
	 * @throws NotificationBuilderException
	 *******************************************************************************/
	public JsonObjectBuilder getJsonObject() throws NotificationBuilderException {
		JsonObjectBuilder options = Json.createObjectBuilder();
		if ((icon != null) && (nls != null)) {
			options.add("image", icon.getJsonObject());
			JsonObjectBuilder text = Json.createObjectBuilder();
			text.add("nls", nls.getJsonObject());
			options.add("text", text);
		} else if (icon != null) {
			options = icon.getJsonObject();
		} else if (nls != null) {
			options.add("nls", nls.getJsonObject());
		} else if (link != null) {
			options = link.getJsonObject();
		} else {
			// When nothing is set, it throws with an empty message. The constructors can only
			// leave every field null if a null argument is passed.
			throw new NotificationBuilderException("");
		}

		return options;

	}

}
