package com.galnevel;

/**
 * Kinds of files served by the file service; the byte code travels in subscriptions and in the
 * file messages.
 */
public enum FileType {

    REFERENCE_FILE((byte) 0x01),

    NOTICE_FILE((byte) 0x02),

    UNKNOWN_FILE((byte) 0x00);

    private final byte fileType;

    FileType(byte fileType) {
        this.fileType = fileType;
    }

    public byte getFileType() {
        return fileType;
    }

    /**
     * An unknown code gives UNKNOWN_FILE.
     */
    public static FileType fromCode(byte code) {
        // UNKNOWN_FILE itself answers code 0x00, so a zero code and an unmatched code give the
        // same result.
        for (FileType type : values()) {
            if (type.fileType == code) {
                return type;
            }
        }
        return UNKNOWN_FILE;
    }
}
