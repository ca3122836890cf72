package it.valrebex.app.smartstoves.sdk;

/**
 * Exception class thrown from the SmartStoves API for Connection error
 */
public class SmartStovesIOException extends SmartStovesApiException {

    /**
     * Built only from a cause, so its error code is always 0.
     */
    private static final long serialVersionUID = -6836469127902524173L;

    public SmartStovesIOException(Throwable cause) {
        super(cause);
    }
}
