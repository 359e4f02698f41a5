/*
 * Names the result codes that upstream responses carry for each outcome; several constants share
 * code 0, so a code alone does not tell them apart.
 */
package com.galnevel.transport.link;

/**
 * Result codes of the upstream responses.
 */
public enum SignResult {
    SIGN_SUCCESS((short) 0),
    LOGIN_SUCCESS((short) 0),
    LOGIN_FORCE_UPDATING((short) 2),
    LOGOUT_SUCCESS((short) 0),
    FILE_SUB_SUCCESS((short) 0),
    MD_SUB_SUCCESS((short) 0);

    private final short code;

    SignResult(short code) {
        this.code = code;
    }

    public short getCode() {
        return code;
    }
}
