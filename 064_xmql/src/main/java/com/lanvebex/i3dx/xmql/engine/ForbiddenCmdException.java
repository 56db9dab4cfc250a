/*
 * Checked exception whose only state is the message passed to Exception.
 */
package com.lanvebex.i3dx.xmql.engine;

public class ForbiddenCmdException extends Exception
{
	private static final long serialVersionUID = -3537163536118394904L;

	public ForbiddenCmdException(final String message)
	{
		super(message);
	}
}
