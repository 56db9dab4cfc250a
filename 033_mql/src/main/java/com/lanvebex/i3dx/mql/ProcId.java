package com.lanvebex.i3dx.mql;

/**
 * Names a stored procedure: the "Program" name and its version; the kernel program is name.version.
 */
public class ProcId {

	private final String name;
	private final String version;

	public ProcId(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		// ProcId("t2", "w") gives "t2.w"; a null part is written as the text "null".
		return name + "." + version;
	}
}
