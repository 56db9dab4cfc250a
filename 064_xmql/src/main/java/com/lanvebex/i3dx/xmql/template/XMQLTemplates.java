package com.lanvebex.i3dx.xmql.template;

import com.lanvebex.i3dx.xmql.engine.Input;
import com.lanvebex.i3dx.xmql.engine.Language;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Top level class to manage templates and run them with variable arguments.
 * Builds and manage an instance of the class.
 * Call "generate" methods to transform a template.
 */
public class XMQLTemplates
{
	private static final Logger LOGGER = Logger.getLogger("xMQLEngine.XMQLTemplates");

	private static final String LANGUAGE_HEADER = "Language:";
	private static final String PROCESSOR_HEADER = "Processor:";

	private final File _templateDir;

	public XMQLTemplates(final File templateDir) throws TemplateException
	{
		if(!templateDir.isDirectory())
		{
			LOGGER.log(Level.WARNING, "{0} is not a directory", templateDir.getAbsolutePath());
			throw new TemplateException(templateDir.getAbsolutePath()+" is not a directory");
		}
		_templateDir = templateDir;
	}

	/**
	 * Main method to generate an xMQL from a given template and parameters.
	 * @param templateName The name of the template.
	 * @param extension Extension part of the template file name (the file is templateName.extension.fct).
	 * @param valMap List of variables to substitute in the template.
	 * @return The generated input.
	 * @throws TemplateException Missing template file or invalid template header.
	 * @throws IOException Error while reading the template file.
	 */
	public Input generate(final String templateName, final String extension, final Map<String,String> valMap) throws TemplateException, IOException
	{
		return generate(getTemplateFile(templateName, extension), valMap);
	}

	private File getTemplateFile(String templateName, String extension) throws TemplateException
	{
		StringBuilder sb = new StringBuilder();

		// For example "foo" and "xml" give "foo.xml.fct".
		sb.append(templateName).append(".").append(extension).append(".fct");
		String completeTemplateName = sb.toString();
		File templateFile = new File(_templateDir, completeTemplateName);
		if (!templateFile.isFile())
			throw new TemplateException(templateFile.getAbsolutePath() + " is not a file.");
		return templateFile;
	}

	/**
	 * Main method to generate an xMQL from a given template and parameters.
	 * @param templateFile The template.
	 * @param valMap List of variables to substitute in the template.
	 * @return The generated input.
	 * @throws IOException Error while reading the template file.
	 * @throws TemplateException Invalid template header.
	 */
	private Input generate(final File templateFile, final Map<String,String> valMap) throws IOException, TemplateException
	{
		BufferedReader reader = null;

		try
		{
			// read file header in a fully buffered way to ease processing

			reader = new BufferedReader(new FileReader(templateFile));

			// A null first line (empty file) throws NullPointerException here, which closes the
			// reader below.
			String language = reader.readLine();
			if(!language.startsWith(LANGUAGE_HEADER))
				throw new TemplateException(templateFile.getAbsolutePath()+" does not start with \""+LANGUAGE_HEADER+"\".");

			// The header value must match a Language constant exactly, for example "Language:
			// xMQL"; otherwise IllegalArgumentException.
			Language lang = Language.valueOf(language.substring(LANGUAGE_HEADER.length()).trim());

			String processorName = null;

			if ( (lang == Language.PLMQL) || (lang == Language.IPML))
			{
				processorName = reader.readLine();
				if (!processorName.startsWith(PROCESSOR_HEADER))
					throw new TemplateException(templateFile.getAbsolutePath()+" second line does not start with \""+PROCESSOR_HEADER+"\".");

				processorName = processorName.substring(PROCESSOR_HEADER.length() ).trim();
			}

			// The header must be followed by a blank line; the template body starts after it.
			String blankLine = reader.readLine().trim();
			if(!blankLine.isEmpty())
				throw new TemplateException(templateFile.getAbsolutePath()+" must contain an empty line after its header.");

			// On success the reader stays open and is owned by the returned Input's stream.
			return new Input(lang, processorName, new TemplateInputStream(reader, valMap));
		}
		catch(Exception e)
		{
			// The reader is closed only on failure.
			if(reader!=null)
				reader.close();
			throw(e);
		}
	}
}
