/*
 * Checked exception that carries only a message, with no cause.
 */
package com.galnevel.exception;

public class TemplateException extends Exception {

    public TemplateException(String message) {
        super(message);
    }
}
