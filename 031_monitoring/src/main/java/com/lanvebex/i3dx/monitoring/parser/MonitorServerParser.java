package com.lanvebex.i3dx.monitoring.parser;

import java.io.IOException;
import java.io.StringReader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses the XML answer of "monitor server xml" and logs it as one event of the kernel monitoring
 * logger: each figure of the answer (a child element of the root) is an MDC value under its element
 * name, with the server name, the command's duration in ms and the answer's date (epoch ms), so that
 * the JsonLayout of the logback configuration writes them as one JSON line.
 */
public final class MonitorServerParser {

    private static final Logger MONITORING_LOGGER = LoggerFactory.getLogger("i3DXMonitoringKernel");

    private MonitorServerParser() {
    }

    public static void parse(String xml, long durationMs, String server) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A DOCTYPE in the answer makes parse throw SAXException, so no DTD or external entity is
        // read. A factory that lacks this feature throws ParserConfigurationException here.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        // Records every MDC key put, so the finally block removes exactly those. Without it they
        // would stay on this thread and show up in later log events.
        List<String> keys = new ArrayList<>();
        try {
            put(keys, "server", server);
            put(keys, "duration", String.valueOf(durationMs));
            // A missing date attribute gives an empty string and a DateTimeParseException; server
            // and duration are already set and are still removed.
            put(keys, "date", String.valueOf(Instant.parse(root.getAttribute("date")).toEpochMilli()));
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    // A child named server, duration or date overwrites that value. Duplicate
                    // names keep the last text; removing the key twice is harmless.
                    put(keys, n.getNodeName(), n.getTextContent().trim());
                }
            }
            // Logged at debug, so nothing is written unless the monitoring logger is at DEBUG.
            MONITORING_LOGGER.debug("monitor server");
        } finally {
            keys.forEach(MDC::remove);
        }
    }

    private static void put(List<String> keys, String key, String value) {
        MDC.put(key, value);
        keys.add(key);
    }
}
