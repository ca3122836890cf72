package it.valrebex.app.smartstoves.sdk.internal.jwt;

/**
 * The exception that is thrown when decoding of a Token fails.
 */
public class JWTDecodeException extends RuntimeException {

    /**
     * Creates a new instance of JWTDecodeException.
     *
     * @param detailMessage the detail message used to create the exception.
     */
    JWTDecodeException(String detailMessage) {
        // Constructors are package-private, so only code in this jwt package creates it. It is
        // unchecked, so callers need not declare it.
        super(detailMessage);
    }

    /**
     * Creates a new instance of JWTDecodeException.
     *
     * @param detailMessage the detail message used to create the exception.
     * @param throwable     the throwable associated with this exception.
     */
    JWTDecodeException(String detailMessage, Throwable throwable) {
        // Keeps the underlying cause for the stack trace.
        super(detailMessage, throwable);
    }

}
