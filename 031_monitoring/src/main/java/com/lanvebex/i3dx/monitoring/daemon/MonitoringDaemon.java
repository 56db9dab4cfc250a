/*
 * Periodically runs the MQL command "monitor server" with the xml argument through a shared static
 * Context and passes the XML output, the measured call duration and this JVM's runtime name to
 * MonitorServerParser.parse. The constructor creates the first context, and each run recreates it
 * when it is missing or has served 50 commands, shutting the old one down first. Work happens only
 * while the i3DXMonitoringKernel logger has debug enabled, and output is dropped when its byte
 * length reaches max_size.
 */
package com.lanvebex.i3dx.monitoring.daemon;

import com.lanvebex.i3dx.monitoring.parser.MonitorServerParser;
import com.lanvebex.i3dx.util.ContextUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.time.format.DateTimeParseException;

import javax.xml.parsers.ParserConfigurationException;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.xml.sax.SAXException;

public class MonitoringDaemon implements Runnable {
    private static final XLogger _i3DXMonitoringLogger = XLoggerFactory.getXLogger("i3DXMonitoringKernel");
    private static final XLogger _logger = XLoggerFactory.getXLogger(MonitoringDaemon.class);
    private static Context _ctx;
    private static int _counter = 0;
    
    // Default size limit: 20 MB (20971520 bytes)
    private static int max_size = 20971520;

    private static final String _server;

    static {
        // The RuntimeMXBean name of this JVM, passed to the parser as the server identifier.
        _server = ManagementFactory.getRuntimeMXBean().getName();
        // Read size limit from environment variable if available
        String envSize = System.getenv("MAXIMUM_SIZE_MONITOR_SERVER");
        if (envSize != null) {
            max_size = Integer.valueOf(envSize);
        }
    }

    public MonitoringDaemon() {
        initializeContext();
    }

    private void initializeContext() {
        try {
            Context oldCtx = _ctx;
            // Cleared before the old context is shut down, so if building the new one throws, _ctx
            // stays null and the next run tries again.
            this._ctx = null;
            if (oldCtx != null ) {
                oldCtx.shutdown();
            }
            Context ctx = new Context("");
            ContextUtil.pushContext(ctx);
            this._ctx = ctx;
            this._counter = 0 ;    
        } catch (Exception e) {
            _logger.catching(e);
        }
    }

    @Override
    public void run() {
        try {
            if (!_i3DXMonitoringLogger.isDebugEnabled()) return;
            long duration = 0;
            String results = null;
            // Recreate the context after 50 runs
            if ((_ctx == null) || (_counter >= 50)) {
                initializeContext();
            }
            if (_ctx != null) {
                MQLCommand mqlCmd = new MQLCommand();
                try {
                    // Counted before the command runs, so failed commands also count toward the
                    // 50.
                    _counter++;
                    // The measured duration covers open and executeCommand, but not close.
                    duration = System.currentTimeMillis();
                    mqlCmd.open(_ctx);
                    mqlCmd.executeCommand(_ctx, "monitor server $1", new String[] { "xml"});
                    duration = System.currentTimeMillis() - duration;
                    results = mqlCmd.getResult();
                    mqlCmd.close(_ctx);
                } catch (MatrixException e) {
                    _logger.catching(e);
                }

                // The size uses the platform default charset. A result of exactly max_size bytes
                // is rejected because the check below is strictly less than.
                long xmlSize = results != null ? results.getBytes().length : 0;

                // Check if results are not null and size is within limit
                if (results != null) {
                    if (xmlSize < max_size) {
                        try {
                            MonitorServerParser.parse(results, duration, _server);
                        } catch (ParserConfigurationException | DateTimeParseException | IOException | SAXException e) {
                            _logger.catching(e);
                            _logger.error("Monitor server XML causing the issue: \n "+results);
                        }
                    } else {
                        _logger.error("Monitor server XML size exceeds the maximum allowed size: {} (max {})", xmlSize, max_size);
                    }
                } else {
                    _logger.error("failed to get monitor server");
                }
            } else {
                _logger.error("_ctx is null");
            }
        } catch (Exception e) {
            _logger.error("unexpected exception in MonitoringDaemon");
            _logger.catching(e);
        }
    }

}
