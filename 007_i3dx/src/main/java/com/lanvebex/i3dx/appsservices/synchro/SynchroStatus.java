package com.lanvebex.i3dx.appsservices.synchro;

/**
 * Outcome of the synchro of one user (or product): success flag, code ("0" success, "0/n" warning,
 * "1", "2/n", "3/n", "4/n" errors of the step that failed) and message.
 */
public class SynchroStatus {

    private final String user;
    private final boolean success;
    /**
     * The code is text because it carries the failing step and a sub-number, e.g. "2/3"; "0/n"
     * still goes with a success.
     */
    private final String code;
    private final String message;

    public SynchroStatus(String user, boolean success, String code, String message) {
        this.user = user;
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public String getUser() {
        return user;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Log form, e.g. "jdoe ko 2/3 message"; a null code or message prints as "null".
        return user + " " + (success ? "ok" : "ko") + " " + code + " " + message;
    }
}
