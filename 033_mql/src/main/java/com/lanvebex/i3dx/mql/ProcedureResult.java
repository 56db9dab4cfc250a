package com.lanvebex.i3dx.mql;

import java.util.ArrayList;

/**
 * List of {@link MQLResult} to handle the response by command. Each MQLResult
 * has its own result and error.
 * 
 * The other outputs that occur while running the program can be got using
 * {@link #getGlobalError()}
 */
public class ProcedureResult extends ArrayList<MQLResult> {

	private static final long serialVersionUID = -4452144154138130691L;
	private String _globalError;

	/**
	 * Raw error outputs.
	 * 
	 * @return Null if no output.
	 */
	public String getGlobalError() {
		return _globalError;
	}

	/**
	 * Set the raw error outputs.
	 */
	void setGlobalError(String globalError) {
		_globalError = globalError;
	}

}
