package com.lanvebex.i3dx.monitoring.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.LayoutBase;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

public class JsonLayout extends LayoutBase<ILoggingEvent> {
    String[] mdcKeys = null;
    boolean printThreadName = true;
    
    private static JsonBuilderFactory factory = Json.createBuilderFactory(null);
    public void setMDCKeys(String keyString) {
        // Keys are not trimmed, so "a, b" looks up " b"; doLayout throws if this setter was never
        // called, since mdcKeys stays null.
        mdcKeys = keyString.split(",");
    }
    
    @Override
    public String doLayout(ILoggingEvent event) {
        
        
        JsonObjectBuilder builder = factory.createObjectBuilder(); 
        
        // Output holds only the listed MDC keys that have a value, in list order; message, level and
        // timestamp are not written, and printThreadName is not read.
        for(String key : mdcKeys) {
            if (event.getMDCPropertyMap().get(key) != null) {
                builder.add(key, event.getMDCPropertyMap().get(key));
            }           
        }
        
        // Every event ends with a newline, giving one JSON object per line.
        return builder.build().toString() + "\n";
    }   
}
