/*
 * A command-line client that connects over JMX to the Consumer management bean on local port 9999
 * and calls one operation, chosen by the first argument. -info, -reset, -scheduleOn and
 * -scheduleOff each call their operation and exit with status 0. Any other argument, or none,
 * calls synchronizeCache.
 */
package com.lanvebex.i3dx.pno.messagebus;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.management.JMX;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class UsersGroupSyncRecovery {
    /**
     * The host part of the RMI address is empty, so the connection goes to the local host.
     */
    private static final String URL="service:jmx:rmi:///jndi/rmi://:9999/jmxrmi";
    public static void main(String[] args) {
        try {
            UsersGroupSyncMXBean bean=JMX.newMXBeanProxy(JMXConnectorFactory.connect(new JMXServiceURL(URL)).getMBeanServerConnection(),new ObjectName("com.lanvebex.i3dx.pno.messagebus:type=Consumer"), UsersGroupSyncMXBean.class);
            // After invalidateCache, -force does not exit, so it also reaches the synchronizeCache
            // call at the end.
            if (args.length>0 && args[0].equalsIgnoreCase("-force")) {
                System.out.println("UsersGroupSyncRecovery: invoking method invalidateCache...");            
                int time= Integer.valueOf(bean.invalidateCache());
                System.out.println("UsersGroupSyncRecovery: done. Result="+time);
            }
            if (args.length>0 && args[0].equalsIgnoreCase("-info")) {
                System.out.println("UsersGroupSyncRecovery: invoking method getSyncJobInfo...");
                String q=bean.getSyncJobInfo().stream().collect(Collectors.joining("\n"));
                System.out.println("UsersGroupSyncRecovery: done. Result=\n"+q);
                System.exit(0);
            }
            if (args.length>0 && args[0].equalsIgnoreCase("-reset")) {
                System.out.println("UsersGroupSyncRecovery: invoking method reset...");
                bean.reset();
                System.out.println("UsersGroupSyncRecovery: done.");
                System.exit(0);
            }
            // The flags are matched with equalsIgnoreCase, so "-SCHEDULEON" also works.
            if (args.length>0 && args[0].equalsIgnoreCase("-scheduleOn")) {
                System.out.println("UsersGroupSyncRecovery: invoking method scheduleOn...");
                bean.scheduleOn(true);
                System.out.println("UsersGroupSyncRecovery: done.");
                System.exit(0);
            }
            if (args.length>0 && args[0].equalsIgnoreCase("-scheduleOff")) {
                System.out.println("UsersGroupSyncRecovery: invoking method scheduleOn...");
                bean.scheduleOn(false);
                System.out.println("UsersGroupSyncRecovery: done.");
                System.exit(0);
            }
            System.out.println("UsersGroupSyncRecovery: invoking method synchronizeCache...");
            int time= Integer.valueOf(bean.synchronizeCache());
            System.out.println("UsersGroupSyncRecovery: done. Result="+time);
        } catch (IOException | MalformedObjectNameException e) {
            System.out.println("UsersGroupSyncRecovery: unexpected exception "+e.getMessage());
            // Connection and object-name failures exit with status 55. Other exceptions are not
            // caught here.
            System.exit(55);
        }
    }
}
