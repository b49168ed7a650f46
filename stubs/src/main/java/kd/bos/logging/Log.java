// Stand-in of the platform class kd.bos.logging.Log, for this project's callers.
package kd.bos.logging;

public interface Log {

    /** Logs the message with each {} replaced by the next argument; a last Throwable is logged with it. */
    void error(String message, Object... args);
}
