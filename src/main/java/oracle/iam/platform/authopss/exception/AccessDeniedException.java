package oracle.iam.platform.authopss.exception;

import java.io.Serializable;

import oracle.iam.platform.utils.SuperRuntimeException;

/**
 * Thrown when the caller is not authorized for an action.
 */
public class AccessDeniedException extends SuperRuntimeException {
    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String errorCode, String message, Serializable[] errorData, Throwable cause) {
        super(message, cause);
        setErrorCode(errorCode);
        setErrorData(errorData);
    }
}
