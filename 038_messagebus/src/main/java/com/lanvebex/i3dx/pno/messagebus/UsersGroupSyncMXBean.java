package com.lanvebex.i3dx.pno.messagebus;

import java.util.List;

/*
 * Management interface of the users group sync consumer.
 * It can be inspected with a JMX client, e.g.:
 * 
 * java -jar jmxterm-1.0-alpha-4-uber.jar
 * open localhost:9999
 * beans q=*:*
 * bean
 * domain = com.lanvebex.i3dx.pno.messagebus;
 * bean
 * com.lanvebex.i3dx.pno.messagebus:type=Consumer
 * get Message
 * 
*/
public interface UsersGroupSyncMXBean {
    /**
     * Operations exposed over JMX; names and signatures form the remote contract used by
     * UsersGroupSyncRecovery.
     */
    public int getCacheStatus();
    public String getMessage();

    public int synchronizeCache();
    public int invalidateCache();

    public List<String> getSyncJobInfo();

    public void reset();
    
    public void scheduleOn(boolean on);
}
