/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

/** An EKL function or method: execute hands the arguments to executeInternal. */
public abstract class KweSignatureMethodAdapter implements IKweSignatureMethod {

    protected abstract IKweValue executeInternal(Object context, IKweValue[] arguments) throws KweEvaluationException;

    @Override
    public IKweValue execute(Object context, IKweValue[] arguments) throws KweEvaluationException {
        return executeInternal(context, arguments);
    }
}
