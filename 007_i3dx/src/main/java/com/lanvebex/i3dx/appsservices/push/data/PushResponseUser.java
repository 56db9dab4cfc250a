package com.lanvebex.i3dx.appsservices.push.data;

/** Answer of a push service for one user: id, code (0 success) and message. */
public class PushResponseUser {

    private final String id;
    /**
     * 0 means success; when the service's answer has no code for a user, the answer parser sets 3.
     */
    private final int code;
    private final String msg;

    public PushResponseUser(String id, int code, String msg) {
        this.id = id;
        this.code = code;
        this.msg = msg;
    }

    public String getId() {
        return id;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        // The int code is quoted like the two strings, e.g. {id='u1', code='0', msg='done'}.
        return "{id='" + id + "', code='" + code + "', msg='" + msg + "'}";
    }
}
