// Stand-in for the host platform's base runtime exception, carrying an error code and its data.
package oracle.iam.platform.utils;

import java.io.Serializable;

public class SuperRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private String errorCode;
    private Serializable[] errorData;

    public SuperRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Serializable[] getErrorData() {
        return errorData;
    }

    public void setErrorData(Serializable[] errorData) {
        this.errorData = errorData;
    }
}
