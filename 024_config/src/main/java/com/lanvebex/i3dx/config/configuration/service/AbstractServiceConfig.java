/*
 * Holds one service's connection and access settings as strings behind the ServiceConfig
 * interface. Subclasses fill them through protected setters, and most getters return the stored
 * value unchanged. The VPC blocking value falls back to the plain blocking value, and the one-time
 * token name is built from the OTT key.
 */
package com.lanvebex.i3dx.config.configuration.service;

import java.util.Optional;

/**
 *
 * Abstract service configuration.
 *
 */
public abstract class AbstractServiceConfig implements ServiceConfig {

    private String name;

    private String url;

    private String synchroUri;

    private String ticketUri;

    private String version;

    private String credentials;

    private String blocking;

    private String key;

    /**
     * Unlike the fields above, which stay null until a subclass sets them, these three start as
     * empty strings.
     */
    private String roles = "";
    
    private String ottKey = "";
    
    private String defaultPublicRoles = "";

    /**
     * Stays empty until setBlockingVpc is called; nothing in this class can reset it to empty
     * afterwards.
     */
    private Optional<String> blockingVpc = Optional.empty();

    protected AbstractServiceConfig() {
        // nothing
    }

    protected void setOttKey(String ottKey) {
        this.ottKey = ottKey;
    }

    @Override
    public String getOttKey() {
        return this.ottKey;
    }

    @Override
    public String getName() {
        return this.name;
    }

    protected void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    protected void setUrl(final String url) {
        this.url = url;
    }

    @Override
    public String getSynchroUri() {
        return this.synchroUri;
    }

    protected void setSynchroUri(final String synchroUri) {
        this.synchroUri = synchroUri;
    }

    @Override
    public String getTicketUri() {
        return this.ticketUri;
    }

    protected void setTicketUri(final String ticketUri) {
        this.ticketUri = ticketUri;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    protected void setVersion(final String version) {
        this.version = version;
    }

    @Override
    public String getCredentials() {
        return this.credentials;
    }

    protected void setCredentials(final String credentials) {
        this.credentials = credentials;
    }

    @Override
    public String getBlocking() {
        return this.blocking;
    }

    protected void setBlocking(final String blocking) {
        this.blocking = blocking;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    protected void setKey(final String key) {
        this.key = key;
    }

    @Override
    public String getRoles() {
        return this.roles;
    }

    protected void setRoles(String roles) {
        this.roles = roles;
    }
    
    @Override
    public String getPublicRoles() {
        // Reads the defaultPublicRoles field, which setPublicRoles writes.
        return this.defaultPublicRoles;
    }

    protected void setPublicRoles(String defaultPublicRoles) {
        this.defaultPublicRoles = defaultPublicRoles;
    }  
    

    @Override
    public String getBlockingVpc() {
        // When no VPC value was set, this returns whatever blocking holds, including null; for
        // example, blocking "true" with no VPC value gives "true".
        return this.blockingVpc.orElse(this.blocking);
    }

    /**
     * Public, unlike the other setters, so callers outside subclasses can override the VPC value;
     * Optional.of throws NullPointerException on a null argument.
     */
    public void setBlockingVpc(final String blockingValue) {
        this.blockingVpc = Optional.of(blockingValue);
    }
    
    /**
     * Generate an OneTimeToken name, prefixing the given suffix with the ott key
     * @return OneTimeToken key
     */
    @Override
    public String buildOTT(String suffix) {
        // Plain concatenation: OTT key "k1" and suffix "-a" give "k1-a", and with the default
        // empty key the result equals the suffix.
        return this.ottKey + suffix;
    }
}
