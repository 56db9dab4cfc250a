package com.lanvebex.i3dx.xmql.engine;

/**
 * Exception to thrown when we do not find an acceptable response type to return in a reply
 */
public class NotAcceptableException extends Exception
{
    /**
     * Carries no message; callers report it as HTTP 406.
     */
    private static final long serialVersionUID = -3754460209210138960L;
}
