/*
 * Writes market data in binary form into a Netty buffer, using the status, addition and product
 * sections that StructuredTemplate loads. Each child of a section is an item, and each item's own
 * children are written in order through BaseTemplate.writeElements, so the buffer layout follows
 * the template's element order.
 */
package com.galnevel.template;

import com.galnevel.exception.TemplateException;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.field.codec.FieldMap;

import io.netty.buffer.ByteBuf;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class BinaryTemplate extends StructuredTemplate<ByteBuf> {
    private static final Logger logger = LogManager.getLogger(BinaryTemplate.class);

    public BinaryTemplate(Document document) throws TemplateException {
        super(TemplateType.BINARY, document);
    }

    @Override
    public void writeStatus(ByteBuf byteBuf, FieldMap body) {
        // Status is optional in the template; without it nothing is written and the buffer is left
        // untouched.
        if (null == statusElement) {
            logger.error("not have statusElement");
            return;
        }

        if (null == byteBuf) {
            logger.error("ByteBuf is null");
            return;
        }

        // extract Value
        Iterator<Element> elementIterator = statusElement.elementIterator();
        while (elementIterator.hasNext()) {
            // An item's fields follow directly after the previous item's fields, with no separator
            // written between them.
            writeElements(byteBuf, elementIterator.next(), body);
        }
    }

    /**
     * Same layout as writeStatus, but fed from the addition element nested under products.
     */
    @Override
    public void writeAdditional(ByteBuf byteBuf, FieldMap body) {
        if (null == additionalElement) {
            logger.error("not have additionalElement");
            return;
        }

        if (null == byteBuf) {
            logger.error("ByteBuf is null");
            return;
        }

        // extract Value
        Iterator<Element> elementIterator = additionalElement.elementIterator();
        while (elementIterator.hasNext()) {
            writeElements(byteBuf, elementIterator.next(), body);
        }
    }

    /**
     * Relies on the template defining a product element under products.
     */
    @Override
    public void writeProduct(ByteBuf byteBuf, MarketSnapshot.SnapshotItem mdProduct) {
        if (null == byteBuf) {
            logger.error("ByteBuf is null");
            return;
        }

        // extract Value
        Iterator<Element> elementIterator = productElement.elementIterator();
        while (elementIterator.hasNext()) {
            writeElements(byteBuf, elementIterator.next(), mdProduct);
        }
    }

    public static TemplateType getTemplateType() {
        return TemplateType.BINARY;
    }
}
