// Stand-in of the platform class kd.bos.metadata.exception.ErrorInfo, for this project's callers.
package kd.bos.metadata.exception;

public class ErrorInfo {

    private String error;

    public String getError() {
        return error;
    }
}
