/*
 * Unchecked base exception of the SDK, whose toString shows only the message.
 */
package it.valrebex.app.smartstoves.sdk;

/**
 * Exceptions thrown by the SmartStoves SDK.
 */
public class SmartStovesException extends RuntimeException {

    private static final long serialVersionUID = 2626001365564430075L;

    public SmartStovesException() {
        super();
    }

    public SmartStovesException(final String message) {
        super(message);
    }

    /**
     * Formats with the default locale; for example, ("code %d", 5) gives "code 5".
     */
    public SmartStovesException(final String format, final Object... args) {
        this(String.format(format, args));
    }

    public SmartStovesException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public SmartStovesException(final Throwable cause) {
        super(cause);
    }

    @Override
    public String toString() {
        // Omits the class name. For the cause-only constructor the message is the cause's
        // toString, and the no-argument constructor yields null.
        return getMessage();
    }

}
