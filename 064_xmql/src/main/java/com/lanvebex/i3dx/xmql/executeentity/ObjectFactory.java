/*
 * Supplies a no-argument factory method for each of the four bound types, each returning a new,
 * empty instance.
 */
package com.lanvebex.i3dx.xmql.executeentity;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * Marks this class so JAXB uses its create methods as the package's element factories.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public ExecuteSequence createExecuteSequence() {
        return new ExecuteSequence();
    }

    public Execute createExecute() {
        return new Execute();
    }

    public Params createParams() {
        return new Params();
    }

    public Param createParam() {
        return new Param();
    }

}
