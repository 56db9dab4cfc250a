package com.lanvebex.i3dx.appsservices.notifications.nomatrix;

/**
 * A factory for singleton for the notification project (WS, queue and Topic treatment)
 * You have to initialize it with on of the public init(). 
 * It allows you to rely on webservice or queue and topic messaging to send the notification. 
 * 
 */
public final class NotifConf {

    // Singleton instance
    private static NotifConf NOTIFCONF = new NotifConf();

    // Make sure to be initialized before try to use it
    private boolean isInit = false;
    
    // Type is 1 for queue and topic, 2 for ws, 3 for both
    private int type=0; 
    
    // Notification queue and topic treatment properties
    private String messagingURL = "";
    /**
     * JNDI factory used when nothing overrides it through setMessagingFactory.
     */
    private String messagingFactory = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
    private String messagingUser = "";
    private String messagingCredential = "";
    
    // Whether to use webservice and corresponding configuration 
    private String notifWSUrl = "";
    /**
     * Both timeouts are in milliseconds and are passed directly to HttpURLConnection.
     */
    private int httpTimeout = 10 * 1000; // webservice's parameter in milliseconds: 10 seconds by default.
    private int connectTimeout = 30 * 1000; // webservice's parameter in milliseconds: 30 seconds by default.

    // Private constructor ensures singleton.
    private NotifConf() {}

    /**
     * Enables the queue/topic path. If the web service was already configured, type becomes 3
     * (both) rather than 1.
     */
    public void init(String messagingURL, String messagingUser,
                     String messagingCredential) {
        this.messagingURL = messagingURL;
        this.messagingUser = messagingUser;
        this.messagingCredential = messagingCredential;
        this.isInit=true;
        if (this.type == 2 || this.type == 3 ) {
            this.type = 3;
        } else {
            this.type=1;
        }
    }

    /**
     * Enables the web service path. An earlier messaging init makes the type 3. connectTimeout
     * keeps its current value.
     */
    public void init(String notifWSUrl, int httpTimeout) {
        this.notifWSUrl = notifWSUrl;
        this.httpTimeout = httpTimeout;
        this.isInit=true;
        if (this.type == 1 || this.type == 3) {
            this.type = 3;
        } else {
            this.type=2;
        }
    }
    public void init(String notifWSUrl, int httpTimeout, int connectTimeout) {
        this.notifWSUrl = notifWSUrl;
        this.httpTimeout = httpTimeout;
        this.connectTimeout = connectTimeout;
        this.isInit=true;
        if (this.type == 1 || this.type == 3) {
            this.type = 3;
        } else {
            this.type=2;
        }
    }


    /**
     * Configures both paths at once, so type is always 3. connectTimeout is left unchanged.
     */
    public void init(String messagingURL, String messagingUser,
                     String messagingCredential, String notifWSUrl, int httpTimeout) {
        this.messagingURL = messagingURL;
        this.messagingUser = messagingUser;
        this.messagingCredential = messagingCredential;
        this.notifWSUrl = notifWSUrl;
        this.httpTimeout = httpTimeout;
        this.isInit=true;
        this.type=3;
    }

    public static NotifConf getInstance() {
        return NOTIFCONF;
    }

    public boolean isInit() {
        return isInit;
    }

    /**
     * Does not change type. Marking an object initialised without calling an init() leaves type 0,
     * which sendNotification rejects.
     */
    public void setInit(boolean isInit) {
        this.isInit = isInit;
    }

    public String getMessagingURL() {
        return messagingURL;
    }

    /**
     * Setters change values only. They never enable a path, because only the init() methods set
     * type.
     */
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

    public void setNotifWSUrl(String notifWSUrl) {
        this.notifWSUrl = notifWSUrl;
    }

    public int getHttpTimeout() {
        return this.httpTimeout;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }
    
    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getType() {
        return this.type;
    }

}
