/*
 * Stand-in for the PLM kernel's matrix.db.BusinessInterface: a named interface (a set of attributes an
 * object can take) of the in-memory kernel (see README: stubs/).
 */
package matrix.db;

import matrix.util.MatrixException;

public class BusinessInterface extends ErrorObject<BusinessInterface> {

    private final String name;

    public BusinessInterface(String name, Vault vault) {
        this.name = name;
    }

    public BusinessInterface(String name, String vault) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Every interface some object of the kernel carries. */
    public static BusinessInterfaceList getBusinessInterfaces(Context context) throws MatrixException {
        BusinessInterfaceList all = new BusinessInterfaceList();
        Kernel k = Kernel.get();
        synchronized (k) {
            k.objects.values().stream().flatMap(b -> b.interfaces.stream()).distinct()
                    .forEach(n -> all.add(new BusinessInterface(n, (Vault) null)));
        }
        return all;
    }

    @Override
    public String toString() {
        return name;
    }
}
