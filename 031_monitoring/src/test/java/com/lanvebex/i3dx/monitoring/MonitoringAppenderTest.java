/*
 * Tests MonitoringAppender and JsonLayout. The appender holds events that carry a requestId MDC
 * value and passes on only the last one of each request: at END, or once the request's delay runs
 * out. Events without a requestId pass straight through. A ListAppender attached as its child
 * records what gets written, so out.list is the output.
 */
package com.lanvebex.i3dx.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.monitoring.logger.JsonLayout;
import com.lanvebex.i3dx.monitoring.logger.MonitoringAppender;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.read.ListAppender;

class MonitoringAppenderTest {

    /**
     * A private LoggerContext keeps these appenders off the application's logging configuration.
     */
    final LoggerContext lc = new LoggerContext();
    final ListAppender<ILoggingEvent> out = new ListAppender<>();
    final MonitoringAppender appender = new MonitoringAppender();

    /**
     * Builds an event by hand, with level, message and MDC map, so no logger or MDC state is
     * involved.
     */
    static ILoggingEvent event(String message, Map<String, String> mdc) {
        LoggingEvent e = new LoggingEvent();
        e.setLevel(Level.INFO);
        e.setMessage(message);
        e.setMDCPropertyMap(mdc);
        return e;
    }

    /**
     * The child appender is started before it is attached. The short delay lets the expiry test
     * finish inside its bounded wait.
     */
    @BeforeEach
    void start() {
        out.setName("list");
        out.start();
        appender.setContext(lc);
        appender.addAppender(out);
        appender.setDelay(100);
    }

    /**
     * Stops the appender after each test so nothing it still holds outlives the test.
     */
    @AfterEach
    void stop() {
        appender.stop();
    }

    @Test
    void onlyTheLastEventOfARequestIsWrittenAtItsEnd() {
        // BEGIN and step belong to request r1 and are held, while the event without a requestId is
        // written at once.
        appender.start();
        appender.doAppend(event("BEGIN", Map.of("requestId", "r1")));
        appender.doAppend(event("step", Map.of("requestId", "r1")));
        appender.doAppend(event("no request", Map.of()));
        assertEquals(List.of("no request"), out.list.stream().map(ILoggingEvent::getFormattedMessage).toList());
        appender.doAppend(event("END", Map.of("requestId", "r1")));
        // At END only END is written. BEGIN and step, being earlier events of r1, are dropped.
        assertEquals(List.of("no request", "END"), out.list.stream().map(ILoggingEvent::getFormattedMessage).toList());
        assertTrue(appender.isCorrectEnd());
    }

    /**
     * Request r2 never sends END. The loop polls at most 50 times, 20 ms apart, until the held
     * step is written on expiry.
     */
    @Test
    void aRequestWithoutEndIsWrittenWhenItsDelayExpires() throws InterruptedException {
        appender.start();
        appender.doAppend(event("step", Map.of("requestId", "r2")));
        for (int i = 0; i < 50 && out.list.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of("step"), out.list.stream().map(ILoggingEvent::getFormattedMessage).toList());
    }

    @Test
    void jsonLayoutWritesTheListedMdcKeysAsOneJsonLine() {
        JsonLayout layout = new JsonLayout();
        layout.setMDCKeys("server,threads,missing,role");
        // A HashMap is used because Map.of refuses null values, and role needs to map to null.
        Map<String, String> mdc = new HashMap<>(Map.of("threads", "7", "server", "s1", "other", "x"));
        mdc.put("role", null);
        // Only listed keys are written, in the listed order. A missing key and a null value are
        // skipped, and the unlisted key "other" is ignored. The line ends with a newline.
        assertEquals("{\"server\":\"s1\",\"threads\":\"7\"}\n", layout.doLayout(event("monitor server", mdc)));
    }
}
