/*
 * Stand-in for the PLM kernel's matrix.db.CreateParametersBase: the identity and place of an object to
 * create (type, name, revision, policy, state, vault, module, branch, orders) (see README: stubs/).
 */
package matrix.db;

import matrix.util.ParamsBase;

@SuppressWarnings("unchecked")
public abstract class CreateParametersBase<T extends CreateParametersBase<T>> extends ParamsBase<T> {

    private String type, name, revision, stateName, policy, vault, module, branch;
    private int majorOrder, minorOrder;

    public String getType() { return type; }
    public T setType(String v) { type = v; return (T) this; }
    public String getName() { return name; }
    public T setName(String v) { name = v; return (T) this; }
    public String getRevision() { return revision; }
    public T setRevision(String v) { revision = v; return (T) this; }
    public String getStateName() { return stateName; }
    public T setStateName(String v) { stateName = v; return (T) this; }
    public String getPolicy() { return policy; }
    public T setPolicy(String v) { policy = v; return (T) this; }
    public String getVault() { return vault; }
    public T setVault(String v) { vault = v; return (T) this; }
    public String getModule() { return module; }
    public T setModule(String v) { module = v; return (T) this; }
    public String getBranch() { return branch; }
    public T setBranch(String v) { branch = v; return (T) this; }
    public int getMajorOrder() { return majorOrder; }
    public T setMajorOrder(int v) { majorOrder = v; return (T) this; }
    public int getMinorOrder() { return minorOrder; }
    public T setMinorOrder(int v) { minorOrder = v; return (T) this; }
}
