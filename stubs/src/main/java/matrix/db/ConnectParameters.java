/*
 * Stand-in for the PLM kernel's matrix.db.ConnectParameters: a connection to make from or to an object
 * (type, other end, direction) (see README: stubs/).
 */
package matrix.db;

import matrix.util.ParamsBase;

public class ConnectParameters extends ParamsBase<ConnectParameters> {

    private String _source;
    private String target, relType;
    private boolean from;

    public String getSource() { return _source; }
    public ConnectParameters setSource(String v) { _source = v; return this; }
    public String getTarget() { return target; }
    public ConnectParameters setTarget(String v) { target = v; return this; }
    public String getRelType() { return relType; }
    public ConnectParameters setRelType(String v) { relType = v; return this; }
    public boolean getFrom() { return from; }
    public ConnectParameters setFrom(boolean v) { from = v; return this; }
}
