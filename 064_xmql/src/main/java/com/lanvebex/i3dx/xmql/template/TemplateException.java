package com.lanvebex.i3dx.xmql.template;

/**
 * Fatal exceptions occurring when merging a template with some variables.
 */
public class TemplateException extends Exception
{
	private static final long serialVersionUID = 4901767571376250373L;
	/**
	 * Package-private: only template classes create this exception.
	 */
	TemplateException(String msg) { super(msg); }
}
