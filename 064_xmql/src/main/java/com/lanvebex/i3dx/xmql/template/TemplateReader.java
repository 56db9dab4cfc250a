package com.lanvebex.i3dx.xmql.template;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TemplateReader extends Reader
{
	private final Reader _reader;
	private final Map<String,String> _valMap;
	private String _val = null;
	private int _valOffset = 0;

	/**
	 * Double quote, single quote, semicolon, backslash and space are escaped in substituted
	 * values.
	 */
	private static Pattern CHARS_TO_ESCAPE = Pattern.compile("[\"';\\\\ ]");

	public TemplateReader(final Reader reader, final Map<String,String> valMap) throws FileNotFoundException
	{
		_reader = reader;
		_valMap = valMap;
	}

	@Override
	public int read() throws IOException
	{
		int c;

		if(isInValue())
			return readInVal();

		c = _reader.read();
		switch(c)
		{
		case '$':
			return processVar();
		case '\\':
			// A backslash outside a variable drops itself and yields the next character unchanged,
			// so "\$" gives a literal "$".
			return _reader.read(); // escaping $
		default:
			return c;
		}
	}

	/**
	 * Case where c='$'.
	 * @return The next character to deliver.
	 * @throws IOException When no value is found for the variable.
	 */
	private int processVar() throws IOException
	{
		int c = _reader.read();

		// A "$" not followed by "{" is dropped and the next character is returned.
		if(c!='{')
			return c;

		StringBuilder sb = new StringBuilder();
		boolean esc = false;

		for(;;)
		{
			c = _reader.read();
			if(c=='}' && !esc)
				break;
			// Inside "${...}" a backslash lets "}" or "\" be part of the name.
			if(c=='\\' && !esc)
			{
				esc = true;
				continue;
			}
			if(c<0)
				return c; // error case: EOF before trailing '}'

			sb.append((char)c);
			esc = false;
		}

		String varName = sb.toString();
		String val = _valMap.get(varName);
		if(val==null)
			throw new IOException("No value found for variable "+varName);

		// For example "a b" becomes "a\ b".
		_val = sanitize(val);
		_valOffset = 0;
		c = readInVal();

		if(c<0)
			return read();
		else
			return c;
	}

	private int readInVal()
	{
		// an empty value yields no character
		if(_val.isEmpty())
		{
			_val = null;
			return -1;
		}

		char ret = _val.charAt(_valOffset++);
		if(_valOffset>=_val.length())
			_val = null;

		return ret;
	}

	private boolean isInValue()
	{
		return _val!=null;
	}

	@Override
	public void close() throws IOException
	{
		_reader.close();
	}

	@Override
	public int read(final char[] cbuf, final int off, final int len) throws IOException
	{
		int i;
		for(i=0; i<len; ++i)
		{
			int c = read();
			if(c<0)
			{
				// Returns -1 only when no character was read, as Reader requires.
				if(i==0)
					return c;
				return i;
			}
			cbuf[off+i] = (char)c;
		}

		return len;
	}

	/**
	 * Sanitize a value by prefixing some chars by '\'
	 * @param val The value to sanitize.
	 * @return The escaped value.
	 */
	private String sanitize(final String val)
	{
		Matcher m = CHARS_TO_ESCAPE.matcher(val);
		return m.replaceAll("\\\\$0");
	}
}
