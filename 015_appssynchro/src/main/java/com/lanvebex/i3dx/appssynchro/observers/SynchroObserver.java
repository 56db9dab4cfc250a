/*
 * Turns a synchronization response into per-user outcomes: the status map records success or
 * failure for each user and the messages map holds the matching text. A non-200 reply marks every
 * user of the callback as failed, with the HTTP code as message. A 200 body is parsed line by
 * line, and users the body does not mention are marked failed with "Unknown status".
 */
package com.lanvebex.i3dx.appssynchro.observers;

import com.lanvebex.i3dx.appssynchro.requester.HTTPResponse;
import com.lanvebex.i3dx.appssynchro.synchro.HTTPResponseCallbackSynchro;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchroObserver implements Observer{

	/**
	 * Keyed by user; each update overwrites earlier entries for the same user, and the getters
	 * return these maps themselves.
	 */
	private ConcurrentHashMap<String, Boolean> status;
	private ConcurrentHashMap<String, String> messages;
	
	public SynchroObserver() {
		super();
		status = new ConcurrentHashMap<String, Boolean>();
		messages = new ConcurrentHashMap<String, String>();
	}

	/**
	 * @return the status
	 */
	public ConcurrentHashMap<String, Boolean> getStatus() {
		return status;
	}

	/**
	 * @return the messages
	 */
	public ConcurrentHashMap<String, String> getMessages() {
		return messages;
	}

	@Override
	public void update(Observable o, Object arg) {
		Logger logger = LoggerFactory.getLogger(SynchroObserver.class);
		if(o instanceof HTTPResponseCallbackSynchro) {
			if(arg instanceof HTTPResponse) {
				int code = ((HTTPResponse)arg).getCode();
				String body = ((HTTPResponse)arg).getBody();
				if(code!=200) {
					logger.error("Got a code {}", code);
					logger.error("Response is\n{}", body);
					HTTPResponseCallbackSynchro callback = (HTTPResponseCallbackSynchro)o;
					for(String user : callback.getUsers()) {
						status.put(user, false);
						messages.put(user, "HTTP Code " + code);
					}
				} else {
					logger.debug("Got a code {}", code);
					logger.debug("Response is\n{}", body);
					HTTPResponseCallbackSynchro callback = (HTTPResponseCallbackSynchro)o;
					// A line such as "OK alice done" gives status true, user "alice" and message
					// "done". Any prefix other than OK counts as false, and a line with no space
					// after its first three characters is ignored.
					for(String token : body.split("\n")) { 
						if(!token.isEmpty()) {
							boolean s = token.startsWith("OK");
							// Skip the status prefix and the following space
							String tokenWithoutStatus = token.substring(3);
							if(tokenWithoutStatus.indexOf(" ")>-1) {
								String u = tokenWithoutStatus.substring(0, tokenWithoutStatus.indexOf(" "));
								String m = tokenWithoutStatus.substring(tokenWithoutStatus.indexOf(" ")).trim();
								if(!u.isEmpty()) {
									status.put(u, s);
									messages.put(u, m);
									// Removing the reported user from the callback's list leaves
									// only unreported users for the loop below.
									callback.getUsers().remove(u);
								}
							}
						}
					}
					for(String user : callback.getUsers()) {
						status.put(user, false);
						messages.put(user, "Unknown status");
					}
				}
			} else {
				logger.error("{} updated with argument of class {} instead of class {}", SynchroObserver.class.getName(), arg.getClass().getName(), HTTPResponse.class.getName());
			}
		} else {
			logger.error("{} updated from class {} instead of class {}", SynchroObserver.class.getName(), o.getClass().getName(), HTTPResponseCallbackSynchro.class.getName());
		}
	}

	
}
