/*
 * Acts as a placeholder for the empty element: parse always yields the empty string and write
 * leaves the buffer untouched, whatever element or object it is given.
 */
package com.galnevel.f.parser;

import io.netty.buffer.ByteBuf;

import org.dom4j.Element;

/*
<field name="maxFloor" type="inc" length="1" scale="1" radix="10" prefix="|K=" appendTag="empty" appendExt="\n">
    <fast field="maxFloor"/>
</field>
 */
public class EmptyParser implements ElementParser<Object> {
    private static final String EMPTY_TAG = "empty";

    @Override
    public String parse(Element fieldElement, Object object) {
        return "";
    }

    @Override
    public void write(ByteBuf buf, Element fieldElement, Object object) throws Exception {
        return;
    }

    public static String getTagName() {
        return EMPTY_TAG;
    }
}
