/*
 * Checked exception for a failed certificate operation. Along with the message and an optional
 * cause, it carries an ErrorCode naming the failing step: init, sign, certificate content, encrypt
 * or decrypt.
 */
package com.galnevel.exception;

/**
 * Failure of a certificate operation, with the step that failed.
 */
public class CertificationException extends Exception {

    public enum ErrorCode {
        INIT_ERROR,
        SIGN_ERROR,
        CERT_CONTENT_ERROR,
        ENCRYPT_ERROR,
        DECRYPT_ERROR
    }

    private final ErrorCode errorCode;

    public CertificationException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public CertificationException(String message, ErrorCode errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
