/*
 * Base class of the FIX message classes: subclasses fill a map from tag-number string to value
 * through putField and read it through getField. encode turns the map into tag=value text, with
 * the separator from MessageConstant after each pair. The self-typed parameter lets the protected
 * setters return the concrete subclass, so setter calls can be chained.
 */
package com.galnevel.message.fix;

import com.galnevel.config.MessageConstant;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FixFieldMessage<T extends FixFieldMessage<T>> {

    private static final String delimiter = MessageConstant.getDecodedTag();

    private Map<String, String> fields;

    /**
     * A LinkedHashMap keeps insertion order, and encode relies on it: fields go out in the order
     * they were first set, and setting a tag again replaces its value but keeps its position.
     */
    FixFieldMessage() {
        this.fields = new LinkedHashMap<>();
    }

    FixFieldMessage(Map<String, String> fields) {
        // The given map is kept by reference, not copied, so setters write into the caller's map
        // and encode follows that map's iteration order.
        this.fields = fields;
    }

    protected T putField(String tag, String value) {
        // Rejects null or whitespace-only tags with IllegalArgumentException; the value is not
        // checked, so null may be stored.
        if (null == tag || tag.trim().isEmpty()) {
            throw new IllegalArgumentException("Tag null");
        }
        fields.put(tag, value);
        return self();
    }

    protected String getField(String tag) {
        // Same tag check as putField; returns null for a tag that was never set.
        if (null == tag || tag.trim().isEmpty()) {
            throw new IllegalArgumentException("Tag null");
        }
        return fields.get(tag);
    }

    public StringBuilder encode() {
        // Example: after setText("abc") and then setExtendedId("1") on a FixExtendedText, the
        // result is 58=abc, separator, 1409=1, separator. A null or empty map gives an empty
        // builder rather than null.
        if (null == fields || fields.isEmpty()) {
            return new StringBuilder();
        }

        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> entry : fields.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(delimiter);
        }
        return sb;
    }

    @SuppressWarnings("unchecked")
    public T self() {
        // The unchecked cast holds because each subclass names itself as T, as in FixHeader
        // extends FixFieldMessage<FixHeader>.
        return (T) this;
    }

    @Override
    public final String toString() {
        return fields.toString();
    }

}
