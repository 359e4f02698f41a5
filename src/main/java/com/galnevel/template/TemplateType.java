/*
 * Identifies each template kind and carries a short type name, which toString returns.
 */
package com.galnevel.template;

/**
 * Template type.
 *
 */
public enum TemplateType {
    MTP_FILE("mtpTemplate"),
    DTP_FILE("dtpTemplate"),
    ATP_FILE("atpTemplate"),
    BINARY("binary"),
    STEP("step");

    private final String typeName;

    TemplateType(String typeName) {
        this.typeName = typeName;
    }

    public static TemplateType fromString(String templateTypeValue) {
        // Matches the constant name, such as "MTP_FILE", not the type name that toString returns;
        // an unknown name throws IllegalArgumentException.
        return TemplateType.valueOf(TemplateType.class, templateTypeValue);
    }

    public String getTypeName() {
        return typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
