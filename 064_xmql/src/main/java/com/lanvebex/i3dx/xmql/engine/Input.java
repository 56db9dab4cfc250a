package com.lanvebex.i3dx.xmql.engine;

import java.io.InputStream;

/**
 * Encapsulate an input source.
 */
public class Input
{
	private Language _language;
	private String _processorName;
	private InputStream _inputStream;

	/**
	 * Constructor.
	 * @param language The input language.
	 * @param processorName The name of the processor to use (if needed).
	 * @param inputStream The source itself.
	 */
	public Input(final Language language, final String processorName, final InputStream inputStream)
	{
		// Values are stored as given; no null checks are made.
		_language = language;
		_processorName = processorName;
		_inputStream = inputStream;
	}

	/**
	 * Get the input language.
	 * @return The input langage.
	 */
	public Language getLanguage()
	{
		return _language;
	}

	/**
	 * Get the processor name.
	 * @return THe processor name.
	 */
	public String getProcessorName()
	{
		return _processorName;
	}

	/**
	 * Get the input stream to read from.
	 * @return The input stream.
	 */
	public InputStream getInputStream()
	{
		return _inputStream;
	}
}
