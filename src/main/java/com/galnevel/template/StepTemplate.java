/*
 * Encodes market data as delimited text into a StringBuilder: each item of the status, addition or
 * product section is rendered with buildContent and followed by the split character. The split
 * character defaults to MessageConstant's decoded tag and can be overridden by a splitChar value
 * in the template's properties. Product items with empty content are dropped, while status and
 * addition items are written even when empty.
 */
package com.galnevel.template;

import com.galnevel.exception.TemplateException;
import com.galnevel.compress.ValueFormatter;
import com.galnevel.config.MessageConstant;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.field.codec.FieldMap;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class StepTemplate extends StructuredTemplate<StringBuilder> {
    private static final Logger logger = LogManager.getLogger(StepTemplate.class);

    /**
     * Java runs this initializer after the super constructor returns and before loadSplitChar, so
     * the template's override is applied on top of this default.
     */
    private String splitChar = MessageConstant.getDecodedTag();

    public StepTemplate(Document document) throws TemplateException {
        super(TemplateType.STEP, document);
        loadSplitChar(propertiesElement);
    }

    /**
     * Keeps the default when properties has no splitChar child or that child has no value
     * attribute; propertiesElement itself must be present.
     */
    private void loadSplitChar(Element propertiesElement) {
        Element splitChar = propertiesElement.element(TemplateKeys.getSplitCharName());
        if (null == splitChar || null == splitChar.attribute("value")) {
            return;
        }
        this.splitChar = ValueFormatter.binaryToString(splitChar.attributeValue("value"));
    }

    @Override
    public void writeStatus(StringBuilder body, FieldMap mdStatus) {
        if (null == statusElement) {
            logger.error("not have statusElement.");
            return;
        }
        Iterator<Element> elementIterator = statusElement.elementIterator();
        while (elementIterator.hasNext()) {
            Element property = elementIterator.next();
            // extract Value
            String content = buildContent(property, mdStatus);

            body.append(content);
            // A splitter follows every field, including the last and empty ones; e.g. contents "A"
            // and "" give "A<s><s>", where <s> is splitChar.
            body.append(splitChar);   //Field splitter
        }
    }

    @Override
    public void writeAdditional(StringBuilder body, FieldMap mdAdditional) {
        if (null == additionalElement) {
            logger.error("not have additionalElement.");
            return;
        }
        // extract Value
        Iterator<Element> elementIterator = additionalElement.elementIterator();
        while (elementIterator.hasNext()) {
            Element property = elementIterator.next();
            // extract Value
            String content = buildContent(property, mdAdditional);

            body.append(content);
            body.append(splitChar);   //Field splitter
        }
    }

    @Override
    public void writeProduct(StringBuilder body, MarketSnapshot.SnapshotItem product) {
        Iterator<Element> elementIterator = productElement.elementIterator();

        while (elementIterator.hasNext()) {
            Element property = elementIterator.next();
            // Product fields that render to null or empty write neither content nor splitter, so
            // contents "A", "", "B" produce "A<s>B<s>".
            String content = buildContent(property, product);
            //Empty field is not encode
            if (null == content || content.equals("")) {
                continue;
            }
            body.append(content);
            body.append(splitChar);//Field splitter
        }
    }

    public static TemplateType getTemplateType() {
        return TemplateType.STEP;
    }
}
