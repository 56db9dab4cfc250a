/*
 * Stand-in for the SIDL server's m1sidlservlet.itf.IRequestRunner (host CAD server, see README: stubs/):
 * a request job that the chunked ping thread runs alongside.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

public interface IRequestRunner {
    void execute() throws Exception;

    void cancel() throws Exception;
}
