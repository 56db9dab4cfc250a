/*
 * Immutable holder that pairs an input stream with its Language, a processor name and a raw flag,
 * all fixed at construction. The getters return the stored references as they are.
 */
package com.lanvebex.i3dx.xmql.depr.engine;

import java.io.InputStream;

public class Input {
    private final Language _language;
    private final String _processorName;
    private final InputStream _inputStream;
    private final boolean _isRaw;

    public Input(Language language, String processorName, InputStream inputStream, boolean isRaw) {
        _language = language;
        _processorName = processorName;
        _inputStream = inputStream;
        _isRaw = isRaw;
    }

    public Language getLanguage() {
        return _language;
    }

    public String getProcessorName() {
        return _processorName;
    }

    public InputStream getInputStream() {
        return _inputStream;
    }

    public boolean isRaw() {
        return _isRaw;
    }
}
