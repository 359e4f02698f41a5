/*
 * Sets the contract for configuration-element handlers: parse renders an element's value as text
 * from a context object, and write puts it into a Netty buffer.
 */
package com.galnevel.f.parser;

import io.netty.buffer.ByteBuf;

import org.dom4j.Element;

public interface ElementParser<T> {
    String parse(Element fieldElement, T object) throws Exception;

    void write(ByteBuf buf, Element fieldElement, T object) throws Exception;
}
