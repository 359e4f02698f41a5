/*
 * Provides the fast tag name through getTagName, but both parse and write throw
 * UnsupportedOperationException, so fast elements cannot be handled through this class's instance
 * methods.
 */
package com.galnevel.f.parser;

import io.netty.buffer.ByteBuf;

import org.dom4j.Element;

/*
<field name="date" length="8" desc="交易日期">
    <fast field="trade_date">
        <datetime format="yyyyMMdd" fromFormat="yyyyMMdd"/>
    </fast>
</field>
 */
class FastParser<T> implements  ElementParser<T>{

    private static final String FAST_TAG = "fast";

    @Override
    public String parse(Element fieldElement, T object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(ByteBuf buf, Element fieldElement, T object) throws Exception {
        throw new UnsupportedOperationException();
    }

    public static String getTagName() {
        return FAST_TAG;
    }
}
