/*
 * Checked exception that carries only a message.
 */
package com.galnevel.exception;

public class CodecException extends Exception {

    public CodecException(String message) {
        super(message);
    }
}
