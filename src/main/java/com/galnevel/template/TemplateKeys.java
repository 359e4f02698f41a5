/*
 * Holds the XML element and attribute names that the template classes look up, exposed through
 * static getters so every reader uses the same spelling.
 */
package com.galnevel.template;

public final class TemplateKeys {

    // xml element and attribute names
    private static final String PROPERTIES_NAME = "properties";
    /**
     * head, body and tail are the sections of a text template that TextTemplate reads; a template
     * may contain several body elements.
     */
    private static final String HEAD_NAME = "head";
    private static final String BODY_NAME = "body";
    private static final String TAIL_NAME = "tail";
    /**
     * Attribute on each body element; TextTemplate keys its body map by this value and matches it
     * against a snapshot's mdStreamId.
     */
    private static final String MD_STREAM_ID_NAME = "mdStreamId";

    /**
     * The tail element name is compared case-insensitively, so "Checksum" or "CHECKSUM" also mark
     * the checksum field.
     */
    private static final String CHECKSUM_NAME = "checksum";

    // child of the properties element
    private static final String SPLIT_CHAR_NAME = "splitChar";

    /**
     * status sits directly under the root, while addition and product sit under products, as
     * StructuredTemplate reads them.
     */
    private static final String STATUS_NAME = "status";
    private static final String PRODUCTS_NAME = "products";
    private static final String ADDITION_NAME = "addition";
    private static final String PRODUCT_NAME = "product";
    private static final String TYPE_NAME = "type";

    private static final String CR_NAME = "CR";
    private static final String CL_NAME = "CL";
    private static final String NR_NAME = "NR";
    private static final String NL_NAME = "NL";
    private static final String LENGTH_NAME = "length";
    private static final String SCALE_NAME = "scale";
    private static final String FORCE_LEN_NAME = "forceLen";
    private static final String FILL_CHAR_NAME = "fillChar";

    /**
     * Throws, so no instance can be created, not even reflectively.
     */
    private TemplateKeys() {
        throw new IllegalAccessError("can not use constructor.");
    }

    public static String getPropertiesName() {
        return TemplateKeys.PROPERTIES_NAME;
    }

    public static String getHeadName() {
        return TemplateKeys.HEAD_NAME;
    }

    public static String getBodyName() {
        return TemplateKeys.BODY_NAME;
    }

    public static String getTailName() {
        return TemplateKeys.TAIL_NAME;
    }

    public static String getMdStreamIdName() {
        return MD_STREAM_ID_NAME;
    }

    public static String getChecksumName() {
        return CHECKSUM_NAME;
    }

    /**
     * Names the child of properties whose value attribute overrides the field separator in both
     * StepTemplate and TextTemplate.
     */
    public static String getSplitCharName() {
        return SPLIT_CHAR_NAME;
    }

    public static String getStatusName() {
        return STATUS_NAME;
    }

    public static String getProductsName() {
        return PRODUCTS_NAME;
    }

    public static String getAdditionName() {
        return ADDITION_NAME;
    }

    public static String getProductName() {
        return PRODUCT_NAME;
    }

    public static String getTypeName() {
        return TYPE_NAME;
    }

    public static String getCrName() {
        return CR_NAME;
    }

    public static String getClName() {
        return CL_NAME;
    }

    public static String getNrName() {
        return NR_NAME;
    }

    public static String getNlName() {
        return NL_NAME;
    }

    public static String getLengthName() {
        return LENGTH_NAME;
    }

    public static String getScaleName() {
        return SCALE_NAME;
    }

    public static String getForceLenName() {
        return FORCE_LEN_NAME;
    }

    public static String getFillCharName() {
        return FILL_CHAR_NAME;
    }
}
