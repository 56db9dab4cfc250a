package com.lanvebex.i3dx.xmql.engine;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import matrix.db.Context;

/**
 * This class contains a map to involve the appropriate Parser depending on the processor name, then calls "parse"
 * method on it and commits or aborts the transaction depending on some parameters.
 * This is only used for PLMQL and IPML languages.
 */
public class PlmqlIpmlRunner
{
	private static final String PARSER_MAPPING_PROPERTIES_FILENAME = "ParserMapping.properties";

	/**
	 * Map to involve the appropriate Parser depending on the processor name.
	 */
	private static Map<String, ParserProperties> _parserMapping;
	/**
	 * Mode for transaction.
	 */
	private enum TransactionMode
	{UPDATE, READ_ONLY, NONE}
	/**
	 * Properties of parser.
	 */
	private static class ParserProperties
	{
		/**
		 * Value format is "<class name>;<mode>", for example "a.B;UPDATE"; a missing mode part
		 * throws ArrayIndexOutOfBoundsException and an unknown mode throws
		 * IllegalArgumentException.
		 */
		ParserProperties(String strParserProperties) throws ClassNotFoundException
		{
			String parserProps[] = strParserProperties.split(";");
			_parserClass = Class.forName(parserProps[0]);
			_transactionMode = TransactionMode.valueOf(parserProps[1]);
		}
		private Class<?> _parserClass;
		private TransactionMode _transactionMode;
	}

	/**
	 * Static constructor.
	 * Initializes the parser mapping.
	 */
	static
	{
		try
		{
			// Load the parser mapping

			_parserMapping = new HashMap<>();
			Properties props = new Properties();
			// Any load or parse failure makes class initialization fail, so every later use of
			// this class throws NoClassDefFoundError.
			props.load(PlmqlIpmlRunner.class.getResourceAsStream(PARSER_MAPPING_PROPERTIES_FILENAME));

			for (Entry<Object, Object> entry : props.entrySet())
			{
				// The key is the processor name
				// The value is the parser class name and the transaction mode, separated by ';'

				String pkgName = (String) entry.getKey();
				ParserProperties parserProperties = new ParserProperties((String) entry.getValue());
				_parserMapping.put(pkgName, parserProperties);
			}
		}
		catch (Exception e)
		{
			// Stop if the properties could not be loaded as the parser will not function properly
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the parser mapped to the processor name; the processor must be a key of the properties
	 * file.
	 */
	public static void run(Context ctx, String processor, InputStream inputStream, OutputStream outputStream) throws Exception
	{
		ParserProperties parserProperties = _parserMapping.get(processor);

		if (parserProperties == null)
			throw new Exception("Parser not found for " + processor + " in " + PARSER_MAPPING_PROPERTIES_FILENAME);

		TransactionMode txnMode = parserProperties._transactionMode;
		// NONE starts no transaction, so neither commit nor abort is called on success.
		if (txnMode == TransactionMode.UPDATE)
		{
			ctx.start(true);
		}
		else if (txnMode == TransactionMode.READ_ONLY)
		{
			ctx.start(false);
		}
		try
		{
			Class<?> parserClass;
			parserClass = parserProperties._parserClass;

			Class<?>[] argClassTable = new Class<?>[] {Context.class, InputStream.class, OutputStream.class};
			Object[] valClassTable = new Object[] {ctx, inputStream, outputStream};

			try
			{
				// parse is static in this case
				Method m = parserClass.getMethod("parse", argClassTable);

				m.invoke(null, valClassTable);
			}
			catch (NoSuchMethodException e)
			{
				// parse is not static
				Constructor<?> c = parserClass.getConstructor(InputStream.class, String.class);
				Object parser = c.newInstance(inputStream, "UTF-8");
				Method m;

				argClassTable = new Class<?>[] {Context.class, OutputStream.class};
				valClassTable = new Object[] {ctx, outputStream};
				m = parserClass.getMethod("init", argClassTable);
				m.invoke(parser, valClassTable);

				m = parserClass.getMethod("parse");
				m.invoke(parser);
			}

			if (txnMode == TransactionMode.UPDATE)
			{
				ctx.commit();
			}
			else if (txnMode == TransactionMode.READ_ONLY)
			{
				// Read-only work is aborted rather than committed, so nothing it did is kept.
				ctx.abort();
			}
		}
		catch (Exception exception)
		{
			// Abort is called on any failure, including in NONE mode where no transaction was
			// started here.
			ctx.abort();
			throw exception;
		}
	}
}
