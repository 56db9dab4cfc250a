package com.lanvebex.i3dx.xmql.depr.template;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.input.ReaderInputStream;

/**
 * Input stream to use with template. Based on ReaderInputStream from Apache Commons IO.
 */
class TemplateInputStream extends ReaderInputStream {

	TemplateInputStream(Reader reader, Map<String, String> valMap) throws FileNotFoundException {
		// The reader applies substitution first, then the substituted characters are encoded with
		// the platform default charset, not the template file's charset.
		super(new TemplateReader(reader, valMap), Charset.defaultCharset());
	}

}
