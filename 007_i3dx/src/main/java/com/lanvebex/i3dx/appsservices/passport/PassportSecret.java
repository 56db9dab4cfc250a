/*
 * Plain holder that pairs a client id with its secret, with getters and setters and no validation.
 */
package com.lanvebex.i3dx.appsservices.passport;


/** Client id and secret of a passport client. */
public class PassportSecret {
    protected String clientId;
    protected String secret;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String value) {
        this.clientId = value;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String value) {
        this.secret = value;
    }
}
