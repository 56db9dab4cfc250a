/*
 * Stand-in for the SIDL server's SidlChunkedSharedData (host CAD server, see README: stubs/): the state
 * one SIDL request shares between its chunked input, chunked output and ping thread.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import jakarta.servlet.http.HttpServletResponse;

public class SidlChunkedSharedData {

    public SidlChunkedOutputStream _os;
    public SidlChunkedInputStream _is;
    Object compressMutex = new Object();
    Object pingMutex = new Object();
    HttpServletResponse response;
    boolean bigEndian;
    String sessionId;
    long readBeginTime;
    private boolean noPreAnswer;
    private boolean pingThreadMode;

    public void SetCompressMutex(Object mutex) { compressMutex = mutex; }
    public void SetPingMutex(Object mutex) { pingMutex = mutex; }
    public void SetResponse(HttpServletResponse r) { response = r; }
    public void SetBigEndian(boolean b) { bigEndian = b; }
    public void SetSessionId(String id) { sessionId = id; }
    public void SetReadBeginTime() { readBeginTime = System.currentTimeMillis(); }
    public boolean GetCATComSidlNoPreAnswer() { return noPreAnswer; }
    public void SetCATComSidlNoPreAnswer(boolean b) { noPreAnswer = b; }
    public void SetPingThreadMode(boolean b) { pingThreadMode = b; }
    public boolean IsPingThreadOn() { return pingThreadMode; }
}
