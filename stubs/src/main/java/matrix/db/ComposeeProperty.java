/*
 * Stand-in for the PLM kernel's matrix.db.ComposeeProperty: how the composees of a cloned object take their
 * ownership (see README: stubs/).
 */
package matrix.db;

public class ComposeeProperty {

    public enum OwnershipRule { DEFAULT, ORIGINAL }

    public static final ComposeeProperty NULL_COMPOSEE_PROPERTY = new ComposeeProperty();

    OwnershipRule owner = OwnershipRule.DEFAULT, project = OwnershipRule.DEFAULT, organization = OwnershipRule.DEFAULT;

    public void setOwnerFlag(OwnershipRule r) { owner = r; }
    public void setProjectFlag(OwnershipRule r) { project = r; }
    public void setOrganizationFlag(OwnershipRule r) { organization = r; }
}
