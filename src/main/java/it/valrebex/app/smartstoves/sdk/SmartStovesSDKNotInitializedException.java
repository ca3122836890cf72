/*
 * Unchecked error that extends RuntimeException directly, so catching SmartStovesException does
 * not catch it.
 */
package it.valrebex.app.smartstoves.sdk;

public class SmartStovesSDKNotInitializedException extends RuntimeException {

    private static final long serialVersionUID = 4621425871099567299L;

    public SmartStovesSDKNotInitializedException(final String message) {
        super(message);
    }
}
