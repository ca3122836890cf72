package it.valrebex.app.smartstoves.sdk;

/**
 * Exception class thrown from the SmartStoves API for session token expired
 */
public class SmartStovesSessionExpiredException extends SmartStovesException {

    private static final long serialVersionUID = -6836469127902524173L;

    /**
     * Fixed message; carries no cause or code.
     */
    public SmartStovesSessionExpiredException() {
        super("Session expired");
    }
}
