/*
 * Stand-in for the PLM kernel's matrix.db.Visuals: display settings of a new object or connection,
 * which the in-memory kernel does not keep (see README: stubs/).
 */
package matrix.db;

public class Visuals {
}
