/*
 * Holds one process-wide notification configuration, reached through getInstance, for a messaging
 * connection (URL, user, credential, JNDI factory) and a web-service endpoint (URL, HTTP timeout).
 * Each init overload stores its settings, marks the configuration initialized and updates the type
 * code. Calling the messaging and web-service overloads in either order therefore ends with type
 * 3. The setters change single values without touching the type.
 */
package com.lanvebex.i3dx.appsservices.notifications.nomatrix;

public final class NotifConf {

	private static NotifConf NOTIFCONF = new NotifConf();

	private boolean isInit = false;
	// 0: not set, 1: messaging only, 2: WS only, 3: messaging and WS
	private int type = 0;

	// Configuration for Notif Direct
	private String messagingURL = "";
	private String messagingFactory = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
	private String messagingUser = "";
	private String messagingCredential = "";

	// Configuration for Notif WS
	private String notifWSUrl = "";
	private int httpTimeout = 10000;

	private NotifConf() {
	};

	/**
	 * Stores the messaging settings. If the web-service part was already set (type 2 or 3), the
	 * type becomes 3, otherwise 1. For example, after init(url, 5000) this call moves the type
	 * from 2 to 3.
	 */
	public void init(String URL, String user, String credential) {
		this.messagingURL = URL;
		this.messagingUser = user;
		this.messagingCredential = credential;
		this.isInit = true;
		if (type == 2 || type == 3) {
			this.type = 3;
		} else {
			this.type = 1;
		}
	}

	/**
	 * Mirror of the messaging init: type 1 or 3 becomes 3, and any other value becomes 2. The
	 * timeout is stored as given, with no range check.
	 */
	public void init(String notifWSUrl, int timeout) {
		this.notifWSUrl = notifWSUrl;
		this.httpTimeout = timeout;
        this.isInit = true;
        if (type == 1 || type == 3) {
            this.type = 3;
        } else {
            this.type = 2;
        }
    }
	
	/**
	 * Sets both parts at once and forces type 3, whatever was set before.
	 */
	public void init(String messagingURL, String messagingUser, String messagingCredential, String notifWSUrl, int httpTimeout) {
		this.messagingURL = messagingURL;
		this.messagingUser = messagingUser;
		this.messagingCredential = messagingCredential;
		this.notifWSUrl = notifWSUrl;
        this.httpTimeout = httpTimeout;
		this.isInit = true;
		this.type = 3;
	}

	public static NotifConf getInstance() {
		return NotifConf.NOTIFCONF;
	}

    public boolean isInit() {
        return isInit;
    }

    /**
     * Only the flag changes; the type and the stored values stay as they are.
     */
    public void setInit(boolean isInit) {
        this.isInit = isInit;
    }

    public String getMessagingURL() {
        return messagingURL;
    }

    public void setMessagingURL(String messagingURL) {
        this.messagingURL = messagingURL;
    }

    public String getMessagingFactory() {
        return messagingFactory;
    }

    public void setMessagingFactory(String messagingFactory) {
        this.messagingFactory = messagingFactory;
    }

    public String getMessagingUser() {
        return messagingUser;
    }

    public void setMessagingUser(String messagingUser) {
        this.messagingUser = messagingUser;
    }

    public String getMessagingCredential() {
        return messagingCredential;
    }

    public void setMessagingCredential(String messagingCredential) {
        this.messagingCredential = messagingCredential;
    }

    public String getNotifWSUrl() {
        return notifWSUrl;
    }

    public void setNotifWSUrl(String notifBUrl) {
        this.notifWSUrl = notifBUrl;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    /**
     * Reads 0 until an init overload has run, since no setter changes the type.
     */
    public int getType() {
        return type;
    }
	
}
