/*
 * Stand-in for the PLM kernel's matrix.db.ErrorObject: the base of kernel objects (see README: stubs/).
 */
package matrix.db;

public class ErrorObject<T> {
}
