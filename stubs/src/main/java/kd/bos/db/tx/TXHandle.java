// Stand-in of the platform class kd.bos.db.tx.TXHandle, for this project's callers.
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.stub.DataStore;

/** The outermost handle keeps a snapshot of the store and restores it on close when marked for rollback. */
public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<TXHandle> OUTERMOST = new ThreadLocal<>();

    private final TXHandle outer;
    private Map<String, List<Map<String, Object>>> snapshot;
    private boolean rollback;

    private TXHandle(TXHandle outer) {
        this.outer = outer;
    }

    static TXHandle begin() {
        TXHandle outer = OUTERMOST.get();
        TXHandle handle = new TXHandle(outer);
        if (outer == null) {
            handle.snapshot = DataStore.snapshot();
            OUTERMOST.set(handle);
        }
        return handle;
    }

    public void markRollback() {
        (outer == null ? this : outer).rollback = true;
    }

    @Override
    public void close() {
        if (outer == null) {
            OUTERMOST.remove();
            if (rollback) {
                DataStore.restore(snapshot);
            }
        }
    }
}
