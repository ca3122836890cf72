/*
 * Unchecked API error carrying a numeric code. Constructors without a code set it to 0, so 0 means
 * no code was supplied.
 */
package it.valrebex.app.smartstoves.sdk;

/**
 * Exception class thrown from the SmartStoves API
 */
public class SmartStovesApiException extends SmartStovesException {

    private static final long serialVersionUID = 867224894064020486L;
    private final int errorCode;

    /**
     * Only this constructor records a code given by the caller.
     */
    public SmartStovesApiException(final int errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public SmartStovesApiException(final String message) {
        super(message);
        this.errorCode = 0;
    }

    public SmartStovesApiException(final Throwable cause) {
        super(cause);
        this.errorCode = 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
