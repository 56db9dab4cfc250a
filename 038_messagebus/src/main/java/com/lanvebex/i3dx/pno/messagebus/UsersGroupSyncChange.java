package com.lanvebex.i3dx.pno.messagebus;

/**
 * One property change on a user group, recorded during a transaction.
 */
public class UsersGroupSyncChange {

    final String operation;      // event of the change
    final String predicate;      // uri of property modified   
    /**
     * Value of the changed property.
     */
    final String object;

    public UsersGroupSyncChange(String operation, String predicate, String object) {
        this.operation = operation;
        this.predicate = predicate;
        this.object = object;
    }

}
