/*
 * Stand-in for the PLM kernel's matrix.db.GlobalCloneReviseParameters (see README: stubs/).
 */
package matrix.db;

public class GlobalCloneReviseParameters {

    private boolean behaveAsRevision;

    /** A clone that behaves as a revision keeps the source's name and takes the next free revision. */
    public void setBehaveAsRevison(boolean v) { behaveAsRevision = v; }

    public boolean isBehaveAsRevison() { return behaveAsRevision; }
}
