package com.lanvebex.i3dx.appsmodel.matrix.admin;

import com.lanvebex.i3dx.appsmodel.matrix.AdminObject;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;

public class Site extends AdminObject {
    private static final MQLFactory F = new MQLFactory();

    public Site(String name) {
        // The admin type passed is "site", so Site objects carry that type string.
        super("site");
        this.setName(name);
    }
}
