package com.lanvebex.i3dx.core.contenttracker.datalayer;

/**
 * Holds one shared data layer for the whole process.
 */
public class I3DXContentTrackerDAOFactory {
    private static I3DXContentTrackerDAO dataLayer = null;

    // replaces the current data layer and returns the previous one
    public static synchronized I3DXContentTrackerDAO setDataLayer(I3DXContentTrackerDAO dataLayer) {
        I3DXContentTrackerDAO previousDAL = I3DXContentTrackerDAOFactory.dataLayer;
        I3DXContentTrackerDAOFactory.dataLayer = dataLayer;
        return previousDAL;
    }

    public static synchronized I3DXContentTrackerDAO getDataLayer() {
        // Created lazily under the class lock, so concurrent first calls share one layer: the
        // kernel flat tables when PPRIME_FORCE_FLATTABLE_IMPL is set (any value), else in memory.
        if (dataLayer == null) {
            dataLayer = System.getenv("PPRIME_FORCE_FLATTABLE_IMPL") != null ? new I3DXContentTrackerDAOFlatTable()
                    : new I3DXContentTrackerDAOMem();
        }
        return dataLayer;
    }
}
