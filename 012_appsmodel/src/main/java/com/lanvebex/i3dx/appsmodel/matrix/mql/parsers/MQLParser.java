package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits an MQL result into entries. Blank lines are ignored. A line with the
 * same indentation as the first non blank line starts a new entry (its
 * header); more indented lines are added as properties of the current entry.
 */
public abstract class MQLParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(MQLParser.class);

	protected boolean skipFirstLine = false;

	public void skipFirstLine() {
		this.skipFirstLine = true;
	}

	protected void init() {

	}
	protected void end() {

	}

	/**
	 * Parses a full MQL result held in a string.
	 */
	public final void parse(String input) throws MQLException{
		parse(new StringReader(input));
	}

	public final void parse(Reader r) throws MQLException{
		parse(r,false);
	}

	/**
	 * Runs init, reads all entries, hands each parsed entry to handleEntry in input order, then
	 * runs end; an exception stops before end.
	 */
	public final void parse(Reader r, boolean isRelationshipBus) throws MQLException{
		init();
		List<MQLEntry> entries = this.read(r);

		// Over 500 entries only logs a debug message with the stack trace; parsing still goes on.
		if(entries.size() > 500) {
			LOGGER.debug("[BAD QUERY] - To Many result to parse ({}) {}",entries.size(),Thread.currentThread().getStackTrace());
		}

		for(MQLEntry entry: entries) {
			if(isRelationshipBus) {
				this.handleEntry(entry.parse(true));
			}else {
				this.handleEntry(entry.parse());
			}
		}	
		end();
	}

	protected abstract MQLEntry readEntry(String name);

	protected abstract void handleEntry(Object entry) throws MQLException;

	/**
	 * 
	 * @param r
	 * @return the list of entries contained in the input query result
	 * @throws MQLException 
	 */
	private List<MQLEntry> read(Reader r) throws MQLException{
		List<MQLEntry> result = new ArrayList<>();
		MQLEntry entry = null;
		// A value of -1 means the header indentation is not known yet; the first non blank line
		// sets it.
		int entryIndentation = -1;
		try {
			BufferedReader rdr = new BufferedReader(r);

			if(this.skipFirstLine) {
				rdr.readLine();
			}

			String line;

			while((line = rdr.readLine()) != null) {
				if(line.trim().isEmpty())
					continue;
				else{
					int currentLineIndentation = getIndentation(line);

					if(entryIndentation < 0) {
						entryIndentation = currentLineIndentation;
					}

					// Lines indented less than the header are also treated as properties, because
					// only equality starts an entry.
					if(currentLineIndentation == entryIndentation ) {
						entry = this.readEntry(line);
						result.add(entry);
					}else if(entry != null) {
						entry.addProperty(line);
					}
				}
			}
		} catch (IOException e) {
			throw new MQLException("MQLParser exception",e);
		}

		return result;
	}

	/**
	 * 
	 * @param str
	 * @return indentation of a string (the number of leading whitespace characters)
	 */
	private int getIndentation(String str) {
		// Example: "   name = x" gives 11 - 8 = 3.
		return str.length() - str.replaceFirst("^\\s*","").length();
	}

}
