/*
 * Builds a complete sample UI notification and returns its JSON text. Data goes into an event, and
 * the event and a label go into an action. The action, nls and icon form the message, which is
 * combined with users and a service into the notification.
 */
package com.lanvebex.i3dx.appsservices.notifications;

import javax.json.JsonObject;

public class NotificationExample {

	public static String test() {

		MessageNLS nls = new MessageNLS("test.node.nls");
		MessageNLS nls1 = new MessageNLS("test.node.renew");

		DataOption data = new DataOption();
		data.addData("action", "startChat");
		data.addData("login", "abc");
		data.addData("tenant", "DSQAL002");
		data.addData("username", "Alex Sample");

		Event e = new Event("bus");
		e.setTopic("im.ds.com");
		e.setData(data);

		MessageActions actions = new MessageActions("button");
		// The label is a second nls object, separate from the message's own nls.
		actions.setLabel(nls1.getJsonObject());
		actions.setEvent(e);

		NotifMessage message = new NotifMessage();
		message.setIcon(new MessageIcon("login", "ABC"));
		message.setNls(nls);
		message.addAction(actions);

		Notification n = new Notification();
		n.setType(Notification.NotifType.NOTIF_UI);
		n.addUser("u1x");
		n.addUser("u2y");
		n.addUser("user@mail.example");
		n.setMessage(message);
		n.setService(new NotificationService(NotificationService.AppId.X3DOPMR_AP, "Message Sending"));

		JsonObject o = n.getJsonObject().build();

		return o.toString();

	}

}
