package com.lanvebex.i3dx.client.notifications.nomatrix;

/**
 * Process-wide configuration singleton. type records which transports have been registered: 0
 * none, 1 MOM, 2 web service, 3 both. Each init adds its own transport, so a MOM init followed by
 * a web-service init gives 3.
 */
public final class NotifConf {
	private static NotifConf NOTIFCONF = new NotifConf();
	private boolean isInit=false;
	private int type=0;
	private String notifWSUrl="";
	/**
	 * Milliseconds, passed to HttpURLConnection as read and connect timeouts.
	 */
	private int httpTimeout=10000;
	private int connectTimeout=30000;

	private NotifConf() {
		super();
	}
	
	/**
	 *  Tech : MOM only
	 * @param hostMDB
	 * @param portMDB
	 * @param mdbUsername
	 */
	public void init( String hostMDB, String portMDB, String mdbUsername) {
		isInit = true;
		// Host, port and username are not stored; only isInit and type change.
		if(type==2 || type==3) {
			type = 3;
		}else{
			type = 1;
		}
	}
	
	/**
	 * Tech : Web service 
	 * @param notifWSUrl
	 * @param httpTimeout
	 */
	public void init(String notifWSUrl, int httpTimeout) {
		this.notifWSUrl=notifWSUrl;
		this.httpTimeout=httpTimeout;
		isInit = true;
		if(type==1 || type==3) {
			type = 3;
		}else{
			type = 2;
		}
	}
	
	/**
	 * Tech : Web service
	 * @param notifWSUrl
	 * @param httpTimeout
	 * @param connectTimeout
	 */
	public void init(String notifWSUrl, int httpTimeout,int connectTimeout) {
		this.notifWSUrl=notifWSUrl;
		this.httpTimeout=httpTimeout;
		this.connectTimeout=connectTimeout;
		isInit = true;
		if(type==1 || type==3) {
			type = 3;
		}else{
			type = 2;
		}
	}
	
	/**
	 * Tech : both MOM and web service
	 * @param hostMDB
	 * @param portMDB
	 * @param mdbUsername
	 * @param notifWSUrl
	 * @param httpTimeout
	 */
	public void init( String hostMDB, String portMDB, String mdbUsername,String notifWSUrl, int httpTimeout) {
		this.notifWSUrl=notifWSUrl;
		this.httpTimeout=httpTimeout;
		isInit = true;
		type = 3;
	}

	public static NotifConf getInstance() {
		return NOTIFCONF;
	}

	public boolean isInit() {
		return isInit;
	}


	public void setInit(boolean isInit) {
		this.isInit = isInit;
	}

	public String getNotifWSUrl() {
		return notifWSUrl;
	}

	public void setNotifWSUrl(String notifWSUrl) {
		this.notifWSUrl = notifWSUrl;
	}

	public int getHttpTimeout() {
		return httpTimeout;
	}

	public void setHttpTimeout(int httpTimeout) {
		this.httpTimeout = httpTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	public int getType() {
		return type;
	}
	
}
