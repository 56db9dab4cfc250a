/*
 * Represents an admin object of type "set"; the constructor only passes that type and stores the
 * given name.
 */
package com.lanvebex.i3dx.appsmodel.matrix.admin;

import com.lanvebex.i3dx.appsmodel.matrix.AdminObject;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;

public class Set extends AdminObject {
    private static final MQLFactory F = new MQLFactory();

    public Set(String name) {
        super("set");
        this.setName(name);
    }
}
