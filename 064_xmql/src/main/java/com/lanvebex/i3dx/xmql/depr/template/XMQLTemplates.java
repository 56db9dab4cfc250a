package com.lanvebex.i3dx.xmql.depr.template;

import com.lanvebex.i3dx.xmql.depr.engine.Input;
import com.lanvebex.i3dx.xmql.depr.engine.Language;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * XMQL Query templates management
 * 
 *         A template is a file that contains placeholders for variables delimited by ${}. For example ${table1} indicates that the placeholder "table1" must be replaced by
 *         the table 1 to process.
 *         
 *         <p>It's composed of 2 parts separated by an empty line:
 *         <ul> <li>Two lines header: first one for the language, second is mandatory if language is plmql or ipml to define the processor like in the following example:
 *         <pre>
 * 	Language: PLMQL
 * 	Processor: DownstreamChanges
 *         </pre>
 *         <li>Rest of the file is a query in the defined language and handle placeholders to substitute.
 */
public class XMQLTemplates {
	private final static XLogger LOGGER = XLoggerFactory.getXLogger(XMQLTemplates.class);
	// Template file _static attributes
	private static final String LANGUAGE_HEADER = "Language:";
	private static final String PROCESSOR_HEADER = "Processor:";
	private final List<File> _templateDirs;

	public XMQLTemplates(File templateDir) throws TemplateException {
		this(Collections.singletonList(templateDir));
	}

	/**
	 * Initializes the instance with template directories.
	 * @param templateDirs the list of directories that contains the templates in order of where to find them.
	 * @throws TemplateException
	 */
	public XMQLTemplates(List<File> templateDirs) throws TemplateException {
		// Directories that do not exist are dropped here, so later lookups and error messages only
		// see valid ones.
		_templateDirs = new ArrayList<>(templateDirs.size());
		for (File templateDir : templateDirs) {
			// Ignore the directory if not found
			if (templateDir.isDirectory()) {
				_templateDirs.add(templateDir);
			}
			else {
				LOGGER.warn("XMQLTemplates: {} is not a directory", templateDir.getAbsolutePath());
			}
		}
	}

	/**
	 * Generates the XMQL query based on the template with the given name and language
	 * @param name the template name (used as a file name search)
	 * @param language
	 * @param varMap A map of the value to set for each template var (without the ${})
	 * @return The input to pass to XMQLEngine
	 */
	public Input generate(String name, String language, Map<String, String> varMap) throws TemplateException, IOException {
		File template = getTemplateFile(name, language);
		if (template == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Template file not found in [");
			boolean first = true;
			for (File dir : _templateDirs) {
				if (first) {
					first = false;
				}
				else {
					sb.append(",");
				}
				sb.append(dir.toString());
			}
			sb.append("]");
			throw new TemplateException(sb.toString());
		}
		return generate(template, varMap);
	}

	/**
	 * @param templateName
	 * @param language
	 * @return the template file found in template dir for the given language and name
	 */
	public File getTemplateFile(String templateName, String language) {
		File file = null;
		StringBuilder sbPath = new StringBuilder();
		// E.g. name "changes" and language "plmql" give the file name "changes.plmql.fct".
		sbPath.append(templateName).append(".").append(language).append(".fct");
		String fileName = sbPath.toString();
		// The first directory holding the file wins, so list order sets precedence.
		for (File templateDir : _templateDirs) {
			File current = new File(templateDir, fileName);
			if (current.isFile()) {
				file = current;
				break;
			}
		}
		return file;
	}

	/**
	 * Generates the XMQL query based on the given template
	 * @param template
	 * @param varMap A map of the value to set for each template var (without the ${})
	 * @return The input to pass to XMQLEngine
	 */
	private Input generate(File template, Map<String, String> varMap)
	throws IOException, TemplateException {
		// Creates the reader and process the generation based on the template and var map
		BufferedReader reader = null;
		Language language;
		String processor;
		TemplateInputStream tis;
		try {
			reader = new BufferedReader(new FileReader(template));
			// Read the header
			String lineIn = reader.readLine();
			// readLine returns null on an empty file, so this throws NullPointerException there,
			// which the catch below still logs and rethrows after closing.
			if (!lineIn.startsWith(LANGUAGE_HEADER)) {
				throw new TemplateException(template.getAbsolutePath() + " does not start with \"" + LANGUAGE_HEADER +"\".");
			}
			// The value after the header must match a Language constant exactly in case; otherwise
			// valueOf throws IllegalArgumentException.
			language = Language.valueOf(lineIn.substring(LANGUAGE_HEADER.length()).trim());
			// If it's an IPML or a PLMQL, there must be a processor header
			if (language == Language.PLMQL || language == Language.IPML) {
				lineIn = reader.readLine();
				if (!lineIn.startsWith(PROCESSOR_HEADER)) {
					throw new TemplateException(template.getAbsolutePath() + " second line does not start with \"" + PROCESSOR_HEADER +"\".");
				}
				processor = lineIn.substring(PROCESSOR_HEADER.length()).trim();
			}
			else {
				processor = null;
			}
			lineIn = reader.readLine();
			// The blank separator line is consumed here, so the query stream starts at the first
			// query line.
			if (!lineIn.trim().isEmpty()) {
				throw new TemplateException(template.getAbsolutePath() + " must contain an empty line after its header.");
			}
			// From here the stream owns the reader; on success it is not closed in this method and
			// the returned Input keeps it open.
			tis = new TemplateInputStream(reader, varMap);
		}
		catch (Exception e) {
			LOGGER.catching(e);
			if (reader != null) {
				reader.close();
			}
			throw e;
		}
		return new Input(language, processor, tis, false);
	}
	
}
