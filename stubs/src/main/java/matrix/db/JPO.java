/*
 * Stand-in for the PLM kernel's Java program objects (matrix.db.JPO). The kernel stand-in compiles
 * no program code: a program of java kind runs the class its code names, whose method takes the
 * standard invoke arguments (the context first, then the arguments); any other program is refused
 * with its name (see README: stubs/).
 */
package matrix.db;

import matrix.util.MatrixException;

public class JPO {

    public static String[] packArgs(Object args) {
        return new String[] { String.valueOf(args) };
    }

    public static Object invoke(Context ctx, String program, String[] init, String method, Object[] args,
            Class<?> returnType) throws MatrixException {
        Kernel.Program g = Kernel.get().programs.get(program);
        if (g == null || !"java".equals(g.kind)) {
            throw new MatrixException("Program '" + program + "' (method " + method + ") cannot run in the kernel stand-in");
        }
        Object[] jpoArgs = new Object[args == null ? 1 : args.length + 1];
        jpoArgs[0] = ctx;
        if (args != null) {
            System.arraycopy(args, 0, jpoArgs, 1, args.length);
        }
        try {
            Class<?> c = Class.forName(g.code.trim(), true, JPO.class.getClassLoader());
            return c.getMethod(method, Object[].class).invoke(c.getConstructor().newInstance(), (Object) jpoArgs);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new MatrixException(program + ": " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new MatrixException("Program '" + program + "' (method " + method + "): " + e);
        }
    }
}
