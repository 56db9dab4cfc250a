/*
 * Stand-in for the PLM kernel's matrix.db.TransactionParameters: starts a transaction that ends with its
 * try block (see README: stubs/).
 */
package matrix.db;

import matrix.util.MatrixException;

public class TransactionParameters {

    private boolean update;

    public static TransactionParameters getParams() {
        return new TransactionParameters();
    }

    public TransactionParameters update() {
        update = true;
        return this;
    }

    public TransactionParameters setHistoryOff() {
        return this;
    }

    public SelfClosingTransaction start(Context ctx) throws MatrixException {
        ctx.start(update);
        return new SelfClosingTransaction(ctx);
    }

    /** Aborts the transaction on close when it was not committed. */
    public static class SelfClosingTransaction implements AutoCloseable {
        private final Context ctx;

        SelfClosingTransaction(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void close() throws MatrixException {
            if (ctx.isTransactionActive()) {
                ctx.abort();
            }
        }
    }
}
