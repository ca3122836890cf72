package it.valrebex.app.smartstoves.sdk;

/**
 * Exception class thrown from the SmartStoves API for no user logged in
 */
public class SmartStovesNotLoggedInException extends SmartStovesException {

    private static final long serialVersionUID = -6836469127902524173L;

    public SmartStovesNotLoggedInException() {
        // Fixed message; carries no cause.
        super("User not logged in");
    }
}
