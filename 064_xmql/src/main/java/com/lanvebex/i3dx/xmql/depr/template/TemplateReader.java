package com.lanvebex.i3dx.xmql.depr.template;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * A reader that substitutes template variables and removes escaping characters.
 */
class TemplateReader extends Reader {

	private final Reader _reader;
	private final Map<String, String> _valMap;
	private String _val = null;
	private int _valOffset = 0;
	/**
	 * Must list the same characters as the pattern below; the noescape form builds its pattern
	 * from this array while the plain form uses the pattern.
	 */
	private final static char[] DEFAULT_CHARS_TO_ESCAPE = new char[] {'"', '\'', ';', '\\', ' ', '#'};
	private final static Pattern DEFAULT_CHARS_TO_ESCAPE_PATTERN = Pattern.compile("[\"\';\\\\ #]");
	private final static String NOESCAPE_TOKEN = ",noescape=";
	private final XLogger _log = XLoggerFactory.getXLogger(getClass());

	public TemplateReader(Reader reader, Map<String, String> valMap) throws FileNotFoundException {
		_reader = reader;
		_valMap = valMap;
	}

	@Override
	public int read() throws IOException {
		try {
			if (isInValue()) {
				return readInVal();
			}
			else {
				int ch = _reader.read();
				switch (ch) {
					case '$':
						return processVar();
					case '\\':
						// A backslash outside a variable is dropped and the next character is
						// passed through as is, so "\$" yields a literal dollar sign.
						return _reader.read();
					default:
						return ch;
				}
			}
		}
		catch (IOException e) {
			_log.catching(e);
			throw e;
		}
	}

	/**
	 * Processes a reference to a variable to replace. Such reference is like ${toto} or ${toto,noescape=;'} where toto is the name 
	 * of variable and "noescape" a list of default characters that aren't escaped in the value while substituting (default is "\"';\\ \#")  
	 * @return the first char to read in the value if there is a substitution else what read in the reader.
	 */
	private int processVar() throws IOException {
		// A "$" not followed by "{" is consumed and only the following character is returned, so a
		// lone "$" disappears from the output.
		int ch = _reader.read();
		if (ch == '{') {
			StringBuilder sb = new StringBuilder();
			boolean backslash = false;
			while (true) {
				ch = _reader.read();
				if (ch == '}' && !backslash) {
					String str = sb.toString();
					// Only the first ",noescape=" splits the text; everything after it is the set
					// of characters to leave unescaped.
					int pos = str.indexOf(NOESCAPE_TOKEN);
					// Use the regular set of chars to escape
					String key;
					Pattern escapePattern;
					if (pos < 0) {
						key = str;
						escapePattern = DEFAULT_CHARS_TO_ESCAPE_PATTERN;
					}
					// build a character set for escaping
					else {
						key = str.substring(0,pos);
						String toNotEscape = str.substring(pos + NOESCAPE_TOKEN.length());
						// Each kept character is prefixed with a backslash inside the class; with
						// all six excluded the class would be "[]", which Pattern rejects, so a
						// pattern that never matches is used instead.
						StringBuilder chSet = new StringBuilder();
						chSet.append("[");
						for (char c : DEFAULT_CHARS_TO_ESCAPE) {
							if (toNotEscape.indexOf(c) < 0) {
								chSet.append("\\").append(c);
							}
						}
						chSet.append("]");
						String escapedCharsRe = chSet.length() > 2 ? chSet.toString() : "(?!)";
						escapePattern = Pattern.compile(escapedCharsRe);
					}
					String val = _valMap.get(key);
					if (val == null) {
						// A missing key fails the read; an empty string value is allowed and
						// substitutes nothing.
						throw new IOException("No value found for variable " + key);
					}
					if (!val.isEmpty()) {
						_val = sanitize(escapePattern, val);
						_valOffset = 0;
						int firstVal = readInVal();
						// The value is non-empty here, so readInVal always returns a character and
						// the read() branch is never taken.
						return (firstVal >= 0) ? firstVal : read();
					}
					else {
						_val = null;
						return read();
					}
				}
				else if (ch == '\\' && !backslash) {
					backslash = true;
				}
				else if (ch < 0) {
					// End of input inside "${" ends the stream and drops the partial name.
					return ch;
				}
				else {
					// Escaped characters are kept without their backslash, so "\}" puts a "}" into
					// the name.
					sb.append((char)ch);
					backslash = false;
				}
			}
		}
		else {
			return ch;
		}
	}

	private int readInVal() {
		// Callers guarantee _val is non-empty; clearing it after the last character lets read()
		// switch back to the underlying reader.
		char ch = _val.charAt(_valOffset++);
		if (_valOffset >= _val.length()) {
			_val = null;
		}
		return ch;
	}

	private boolean isInValue() {
		return _val != null;
	}
	
	@Override
	public void close() throws IOException {
		_reader.close();
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			int ch = read();
			if (ch < 0) {
				// Returns -1 only when nothing was read, as the Reader contract requires.
				return i != 0 ? i : ch;
			}
			else {
				cbuf[off + i] = (char)ch;
			}
		}
		return len;
	}

	/**
	 * Escape the string according to the char set defined
	 * @param escapePattern the pattern matching the chars to escape
	 * @param val the value to escape
	 * @return the escaped value
	 */
	private String sanitize(Pattern escapePattern, String val) {
		// "$0" is the whole match, so each matched character gets one backslash before it, e.g.
		// a'b becomes a\'b.
		return escapePattern.matcher(val).replaceAll("\\\\$0");
	}

}
