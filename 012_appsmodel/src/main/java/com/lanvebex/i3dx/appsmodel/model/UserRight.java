/*
 * Holds a HasMembers.Role together with a numeric synchro id, an NLS key and a display name, which
 * toString returns. The role decides which id is shown in the UI.
 */
package com.lanvebex.i3dx.appsmodel.model;

public class UserRight {

    private HasMembers.Role myAppsId;
    private int id;
    private String nlsKey;
    private String name;

    public UserRight(HasMembers.Role myAppId, int id, String nlsKey, String name) {
        this.myAppsId = myAppId;
        this.id = id;
        this.nlsKey = nlsKey;
        this.name = name;
    }

    public HasMembers.Role getId() {
        return myAppsId;
    }

    /**
     * For example, a MEMBRE right gives "0", an ADMIN right gives "1", and a right with id 7 and
     * any other role gives "7"; the member check runs first.
     */
    public String getUiId() {
        // Members and admins get fixed UI ids, other rights use their synchro id
        String uiId;
        if (isMember()) {
            uiId = "0";
        }
        else if (isAdmin()) {
            uiId = "1";
        } else {
            uiId = Integer.toString(id);
        }
        return uiId;
    }

    public int getSynchroId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getNlsKey() {
        return nlsKey;
    }

    public boolean isAdmin() {
        return this.myAppsId.equals(HasMembers.Role.ADMIN);
    }

    public boolean isMember() {
        return this.myAppsId.equals(HasMembers.Role.MEMBRE);
    }

    public boolean isDenied() {
        return this.myAppsId.equals(HasMembers.Role.DENIED);
    }
}
