/*
 * Checked exception that carries only a message; only code in this package can construct it.
 */
package com.lanvebex.i3dx.xmql.depr.template;

/**
 * Exception handled with template
 */
public class TemplateException extends Exception {
	private static final long serialVersionUID = 4901767571376250373L;
	TemplateException(String message) {
		super(message);
	}
}
