/*
 * Supplies the literal value attribute of a constant element. parse returns it as text, and write
 * puts its bytes, encoded in the market charset, into the buffer; the object argument is not read.
 */
package com.galnevel.f.parser;

import com.galnevel.config.AppConfig;

import io.netty.buffer.ByteBuf;

import org.dom4j.Element;

class ConstantParser implements ElementParser<Object> {
    private static final String CONSTANT_TAG = "constant";
    private static final String VALUE_ATTR = "value";

    @Override
    public String parse(Element fieldElement, Object object) {
        return fieldElement.attributeValue(VALUE_ATTR);
    }

    @Override
    public void write(ByteBuf buf, Element fieldElement, Object object) throws Exception {
        buf.writeBytes(fieldElement.attributeValue(VALUE_ATTR).getBytes(AppConfig.getMarketCharset()));
    }

    public static String getTagName() {
        return CONSTANT_TAG;
    }
}
