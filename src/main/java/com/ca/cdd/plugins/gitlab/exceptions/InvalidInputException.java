/*
 * Unchecked exception that carries only a message, with no cause and no extra state.
 */
package com.ca.cdd.plugins.gitlab.exceptions;

public class InvalidInputException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidInputException(String message) {
        super(message);
    }
}
