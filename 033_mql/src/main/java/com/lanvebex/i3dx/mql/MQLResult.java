/*
 * Immutable outcome of one MQL run: a success flag with optional result and error text, all fixed
 * at construction.
 */
package com.lanvebex.i3dx.mql;

public class MQLResult {
	private boolean _isSuccess;
	private String _result;
	private String _error;

	public MQLResult(boolean isSuccess, String result, String error) {
		_isSuccess = isSuccess;
		_result = result;
		_error = error;
	}

	/**
	 * Result and error stay null; MQLServices uses this when no result text was requested.
	 */
	public MQLResult(boolean isSuccess) {
		this(isSuccess, null, null);
	}

	public boolean isSuccess() {
		return _isSuccess;
	}

	public String getResult() {
		return _result;
	}

	public String getError() {
		return _error;
	}
}
