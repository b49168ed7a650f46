// Stand-in of the platform class kd.bos.db.tx.TX, for this project's callers.
package kd.bos.db.tx;

public class TX {

    /** Joins the current transaction, or begins one. */
    public static TXHandle required() {
        return TXHandle.begin();
    }
}
