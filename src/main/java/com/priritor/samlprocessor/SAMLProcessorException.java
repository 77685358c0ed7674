package com.priritor.samlprocessor;

/**
 * Thrown when a SAML message can't be built or processed.
 */
public class SAMLProcessorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * For failures this code finds itself, with no underlying exception.
     */
    public SAMLProcessorException(String message) {
        super(message);
    }

    public SAMLProcessorException(String message, Throwable cause) {
        super(message, cause);
    }

}
