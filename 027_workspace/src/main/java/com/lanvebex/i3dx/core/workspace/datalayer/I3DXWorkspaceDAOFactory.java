package com.lanvebex.i3dx.core.workspace.datalayer;

/** @exclude (Do not publish this class in the API documentation.) */
public class I3DXWorkspaceDAOFactory
{
	/**
	 * Null means no data layer has been chosen yet. getDataLayer fills it on first use, and
	 * setDataLayer can replace or clear it.
	 */
	private static I3DXWorkspaceDAO s_dataLayer = null; // Injectable, managed

	/**
	 * Set the {@link I3DXWorkspaceDAO} for this factory
	 *
	 * @param dataLayer
	 *            The new {@link I3DXWorkspaceDAO} to set to the factory
	 * @return {@link I3DXWorkspaceDAO} The old {@link I3DXWorkspaceDAO} if
	 *         set, null otherwise
	 */
	public synchronized static I3DXWorkspaceDAO setDataLayer(I3DXWorkspaceDAO dataLayer)
	{
		I3DXWorkspaceDAO previousDataLayer = s_dataLayer;
		s_dataLayer = dataLayer;
		return previousDataLayer;
	}

	/**
	 * Gets the actual data layer associated with this factory, by default the kernel flat tables
	 * when PPRIME_FORCE_FLATTABLE_IMPL is set (any value), else in memory.
	 *
	 * @return The data layer
	 */
	public synchronized static I3DXWorkspaceDAO getDataLayer()
	{
		// The environment variable is read only while no data layer is set. Once one is chosen,
		// later calls return that same instance until setDataLayer changes it.
		return (s_dataLayer == null) ? (s_dataLayer = System.getenv("PPRIME_FORCE_FLATTABLE_IMPL") != null
				? new I3DXWorkspaceDAOFlatTable() : new I3DXWorkspaceDAOMem()) : s_dataLayer;
	}
}
