/*
 * Shared rendering helpers for templates: each walks the child elements of a template item and
 * hands every child to the parser that ParserRegistry returns for that child's element name.
 * buildContent collects the parsed text for text formats, while writeElements lets each parser
 * write straight into a Netty buffer.
 */
package com.galnevel.template;

import com.galnevel.compress.ValueFormatter;
import com.galnevel.f.parser.ElementParser;
import com.galnevel.f.parser.ParserRegistry;

import io.netty.buffer.ByteBuf;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

abstract class BaseTemplate implements Template {
    private static final Logger logger = LogManager.getLogger(BaseTemplate.class);

    /**
     * Concatenates the parsed text of item's children in document order, then formats the whole
     * string using item itself; e.g. children yielding "12" and "5" give "125" before formatting.
     */
    protected <T> String buildContent(Element item, T mdProduct) {
        // extract Value
        Iterator<Element> it = item.elementIterator();
        StringBuilder result = new StringBuilder();
        while (it.hasNext()) {
            Element eItem = it.next();
            ElementParser parser = ParserRegistry.getParser(eItem.getName());

            String extractValue = null;
            try {
                // A child whose parser throws is logged and contributes nothing, and the remaining
                // children still render.
                extractValue = parser.parse(eItem, mdProduct);
            } catch (Exception e) {
                logger.error("extract Value fail. Element: {}, Product: {}", eItem.getName(), mdProduct, e);
            }

            if (null != extractValue) {
                result.append(extractValue);
            }
        }

        // Format Value
        String formatResult = result.toString();
        try {
            // If formatting throws, the unformatted concatenation is returned instead.
            formatResult = ValueFormatter.formatElementValue(item, formatResult);
        } catch (Exception e) {
            logger.error("Format Error. value:{}, element:{}, content:{}", formatResult, item.getName(), mdProduct, e);
        }
        return formatResult;
    }

    protected <T> void writeElements(ByteBuf byteBuf, Element item, T mdProduct) {
        Iterator<Element> it = item.elementIterator();
        while (it.hasNext()) {
            Element eItem = it.next();
            ElementParser parser = ParserRegistry.getParser(eItem.getName());
            try {
                parser.write(byteBuf, eItem, mdProduct);
            } catch (Exception e) {
                logger.error("extract Value fail. eName: {}, Product: {}", eItem.getName(), mdProduct, e);
            }
        }
    }
}
