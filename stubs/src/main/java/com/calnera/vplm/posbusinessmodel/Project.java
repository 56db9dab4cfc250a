/*
 * Stand-in for the PLM people model's project (collaborative space) object (see README: stubs/).
 */
package com.calnera.vplm.posbusinessmodel;

import com.calnera.apps.domain.DomainObject;

public class Project extends DomainObject {

    public Project() {
    }

    public Project(String id) {
        super(id);
    }
}
