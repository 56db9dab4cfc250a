/*
 * Checks that MonitoringDaemonManager, started and stopped through contextInitialized and
 * contextDestroyed with a null argument, runs a daemon that logs one "monitor server" event with
 * parsed figures as MDC values. It also checks that the daemon logs nothing when the monitoring
 * logger is not at DEBUG. A ListAppender attached to the i3DXMonitoringKernel logger before each
 * test, and detached after, captures the events.
 */
package com.lanvebex.i3dx.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import com.lanvebex.i3dx.monitoring.daemon.MonitoringDaemon;
import com.lanvebex.i3dx.monitoring.daemon.MonitoringDaemonManager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

class MonitoringDaemonTest {

    /**
     * Cast to the logback Logger to set its level and attach appenders, which the slf4j interface
     * does not offer.
     */
    final Logger monitoring = (Logger) LoggerFactory.getLogger("i3DXMonitoringKernel");
    final ListAppender<ILoggingEvent> events = new ListAppender<>();

    @BeforeEach
    void attach() {
        events.start();
        monitoring.addAppender(events);
    }

    @AfterEach
    void detach() {
        monitoring.detachAppender(events);
    }

    @Test
    void managerSchedulesTheDaemonThatLogsTheParsedMonitorServerAtDebug() throws Exception {
        // DEBUG is needed because MonitorServerParser logs its event at debug.
        monitoring.setLevel(Level.DEBUG);
        MonitoringDaemonManager manager = new MonitoringDaemonManager();
        manager.contextInitialized(null);
        try {
            // Polls at most 100 times, 50 ms apart. contextDestroyed runs in finally so the
            // schedule stops even if waiting fails.
            for (int i = 0; i < 100 && events.list.isEmpty(); i++) {
                Thread.sleep(50);
            }
        } finally {
            manager.contextDestroyed(null);
        }
        // The MDC holds the server name (expected to contain "@"), the date as epoch ms no later
        // than now, a duration of at least 0, and the threads and persons figures from the XML
        // answer.
        assertEquals(1, events.list.size());
        Map<String, String> mdc = events.list.get(0).getMDCPropertyMap();
        assertEquals("monitor server", events.list.get(0).getFormattedMessage());
        assertTrue(mdc.get("server").contains("@"), mdc.toString());
        assertTrue(Long.parseLong(mdc.get("date")) <= System.currentTimeMillis(), mdc.toString());
        assertTrue(Long.parseLong(mdc.get("duration")) >= 0 && Integer.parseInt(mdc.get("threads")) > 0
                && Integer.parseInt(mdc.get("persons")) > 0, mdc.toString());
    }

    /**
     * run is called directly on this thread. At INFO the daemon must log nothing.
     */
    @Test
    void daemonDoesNothingWhenTheMonitoringLoggerIsNotAtDebug() {
        monitoring.setLevel(Level.INFO);
        new MonitoringDaemon().run();
        assertTrue(events.list.isEmpty());
    }
}
