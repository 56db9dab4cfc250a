package com.lanvebex.i3dx.xmql.template;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.input.ReaderInputStream;

class TemplateInputStream extends ReaderInputStream
{
	/**
	 * Constructor.
	 * @param reader Reader of the template.
	 * @param valMap Map of variables to inject in the template.
	 * @throws FileNotFoundException Declared by the template reader.
	 */
	TemplateInputStream(Reader reader, Map<String, String> valMap) throws FileNotFoundException
	{
		// Characters from the substituted template are encoded with the platform default charset.
		super(new TemplateReader(reader, valMap), Charset.defaultCharset());
	}
}
