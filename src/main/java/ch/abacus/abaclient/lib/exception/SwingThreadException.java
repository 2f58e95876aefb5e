package ch.abacus.abaclient.lib.exception;

/**
 * This exception is thrown when someone tries to use a method which isn't
 * allowed outside of the swing thread.
 */
public class SwingThreadException extends Exception {

    /**
     * Create new exception.
     */
    public SwingThreadException() {
        // The message is fixed; there is no constructor taking a message or cause.
        super("Not in swing thread");
    }
}
