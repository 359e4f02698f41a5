/*
 * Exposes the extended id and text fields of a FIX message as typed accessors over
 * FixFieldMessage's tag-to-value map. create() builds an empty one and of() wraps an existing map.
 * Each setter returns the same object, so calls can be chained.
 */
package com.galnevel.message.fix;

import java.util.Map;

public class FixExtendedText extends FixFieldMessage<FixExtendedText> {

    private String extendedId = "1409";
    private String text = "58";

    private FixExtendedText() {
    }

    private FixExtendedText(Map<String, String> map) {
        super(map);
    }

    public static FixExtendedText of(Map<String, String> map) {
        return new FixExtendedText(map);
    }

    public static FixExtendedText create() {
        return new FixExtendedText();
    }

    public String getExtendedId() {
        return getField(extendedId);
    }

    public FixExtendedText setExtendedId(String value) {
        return putField(extendedId, value);
    }

    public String getText() {
        return getField(text);
    }

    public FixExtendedText setText(String value) {
        return putField(text, value);
    }
}
