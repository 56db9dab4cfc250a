/*
 * Stand-in for the PLM kernel's matrix.db.CreateParameters: what BusinessObject.create needs (see README: stubs/).
 */
package matrix.db;

public class CreateParameters extends CreateParametersBase<CreateParameters> {
}
