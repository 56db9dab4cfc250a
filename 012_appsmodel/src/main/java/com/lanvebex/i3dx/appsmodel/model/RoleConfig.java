/*
 * Holds the settings for one role, keyed by its trigram: the trigrams required for users and
 * requesters, the platform type, and whether the role is public and needs a DSLS requirement
 * check. It is a plain holder with no logic; getId simply exposes the trigram given to the
 * constructor, and the other fields stay null or false until their setters are called.
 */
package com.lanvebex.i3dx.appsmodel.model;

public class RoleConfig {

	private String trigram;
	
	private String userRequiredTrigram;

	private String requesterRequiredTrigram;

	private ComputingEnvironment.Type platformType;
	
	private boolean isPublic;

	private boolean checkDSLSReq;
	
	public void setTrigram(String trigram) {
		this.trigram = trigram;
	}

	public void setCheckDSLSReq(boolean checkDSLSReq) {
		this.checkDSLSReq = checkDSLSReq;
	}

	public RoleConfig(final String trigram) {
		this.trigram = trigram;
	}

	/**
	 * Returns the trigram, which serves as this config's identifier.
	 */
	public String getId() {
		return trigram;
	}
	
	public String getUserRequiredTrigram() {
		return userRequiredTrigram;
	}

	public void setUserRequiredTrigram(String userRequiredTrigram) {
		this.userRequiredTrigram = userRequiredTrigram;
	}

	public String getRequesterRequiredTrigram() {
		return requesterRequiredTrigram;
	}

	public void setRequesterRequiredTrigram(String requesterRequiredTrigram) {
		this.requesterRequiredTrigram = requesterRequiredTrigram;
	}

	public ComputingEnvironment.Type getPlatformType() {
		return platformType;
	}

	public void setPlatformType(ComputingEnvironment.Type platformType) {
		this.platformType = platformType;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isCheckDSLSReq() {
		return checkDSLSReq;
	}
	
}
