package com.priritor.atlasplugins.samlsso;

/**
 * Thrown when establishing a session fails for another reason than an unknown user.
 */
public class AuthenticatorHookException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Always takes a cause; there is no message-only constructor, so every failure carries the
     * exception behind it.
     */
    public AuthenticatorHookException(String message, Throwable cause) {
        super(message, cause);
    }

}
