/*
 * Renders market data as separated text for the file templates: a header with BeginString, Version
 * and BodyLength, one body line per snapshot chosen by its mdStreamId, and a tail that may end in
 * a checksum. The constructor indexes the root's properties, head, body and tail elements and
 * loads the separator. buildHeader updates bodyLength in bizHeader from the bytes it produces, and
 * buildTail checksums only bytes already in the buffer.
 */
package com.galnevel.template;

import com.galnevel.exception.TemplateException;
import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.ValueFormatter;
import com.galnevel.config.AppConfig;
import com.galnevel.config.MessageConstant;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.field.codec.FieldMap;
import com.galnevel.field.codec.FieldNames;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public abstract class TextTemplate extends BaseTemplate {
    private static final Logger logger = LogManager.getLogger(TextTemplate.class);
    private static final String BEGIN_STRING_TAG = "BeginString";
    private static final String VERSION_TAG = "Version";
    private static final String BODY_LENGTH_TAG = "BodyLength";
    /**
     * Fixed width applied to the checksum when formatting it with the tail element's own rules
     * throws.
     */
    private static final int fallbackWidth = 3;
    protected final Element propertiesElement;
    protected final Element headElement;
    /**
     * Body templates keyed by their mdStreamId attribute; a repeated id keeps the last body
     * element, and a body without the attribute is stored under a null key.
     */
    protected final Map<String, Element> bodyElements = new HashMap<>();
    protected final Element tailElement;
    protected TemplateType templateType;
    /**
     * Default field separator, replaced by the properties splitChar value when one is present.
     */
    protected String separator = "|";

    TextTemplate(TemplateType templateType, Document document) throws TemplateException {
        if (null == document.getRootElement()) {
            logger.error("{} template error.", templateType);
            throw new TemplateException("template error." + templateType);
        }

        this.templateType = templateType;

        Element root = document.getRootElement();
        this.propertiesElement = root.element(TemplateKeys.getPropertiesName());
        this.headElement = root.element(TemplateKeys.getHeadName());

        List<Element> bodyElements = root.elements(TemplateKeys.getBodyName());
        for (Element body : bodyElements) {
            String mdStreamId = body.attributeValue(TemplateKeys.getMdStreamIdName());
            this.bodyElements.put(mdStreamId, body);
        }

        this.tailElement = root.element(TemplateKeys.getTailName());

        loadSeparator(this.propertiesElement);
    }

    private void loadSeparator(Element propertiesElement) {
        Element splitChar = propertiesElement.element(TemplateKeys.getSplitCharName());
        if (null == splitChar || null == splitChar.attribute("value")) {
            return;
        }
        separator = ValueFormatter.binaryToString(splitChar.attributeValue("value"));
    }

    /**
     * Wraps the text already in msg: other head fields are appended after it, then a line
     * separator, then BodyLength, Version and BeginString are each inserted at the front, so they
     * end up in reverse order of insertion. With an empty msg and a head of BeginString, Version,
     * X, BodyLength, the result is begin, separator, version, "|", length, separator, x, line
     * separator. A head with no BodyLength element throws IllegalStateException.
     */
    public void buildHeader(StringBuilder msg, FieldMap bizHeader) {
        if (null == headElement) {
            return;
        }

        // default values, used when the head has no such elements.
        String beginStringElem = "HEADER|";
        String versionElem = separator + "ATP1.0.0";
        Element bodyLengthElement = null;

        Iterator<Element> headElementList = headElement.elementIterator();
        // When the head has children, the first one must be BeginString (in any letter case);
        // otherwise an IllegalStateException is thrown.
        if (headElementList.hasNext()) {
            Element beginElement = headElementList.next();
            if (!BEGIN_STRING_TAG.equalsIgnoreCase(beginElement.getName())) {
                logger.error("{}, template fail. need BeginString.", templateType);
                throw new IllegalStateException(templateType + " template error.");
            }
            beginStringElem = buildContent(beginElement, bizHeader);
        }
        while (headElementList.hasNext()) {
            Element elem = headElementList.next();
            if (VERSION_TAG.equalsIgnoreCase(elem.getName())) {
                versionElem = separator + buildContent(elem, bizHeader);
            } else if (BODY_LENGTH_TAG.equalsIgnoreCase(elem.getName())) {
                bodyLengthElement = elem;
            } else {
                msg.append(separator).append(buildContent(elem, bizHeader));
            }
        }

        if (null == bodyLengthElement) {
            logger.error("{}, template fail. need BodyLength", templateType);
            throw new IllegalStateException(templateType + " template error.");
        } else {
            // The line separator is appended first, so its bytes count toward bodyLength.
            msg.append(MessageConstant.getLineSeparator());

            // bodyLength += byte length of the current message - 1.
            bizHeader.put(FieldNames.bodyLength, (Integer) bizHeader.get(FieldNames.bodyLength) +
                    msg.toString().getBytes(AppConfig.getMarketCharset()).length - 1);
            // bizHeader must already hold an Integer bodyLength, which grows by msg's byte count
            // in the market charset minus one; e.g. 40 plus a 12-byte msg gives 51. It is
            // formatted only after this update.
            String bodyLengthElem = buildContent(bodyLengthElement, bizHeader);
            msg.insert(0, "|" + bodyLengthElem);
        }

        msg.insert(0, versionElem);
        msg.insert(0, beginStringElem);
    }

    /**
     * encoding to text format.
     *
     * @param bizBody  encoded content, result put the content to this buffer
     * @param snapshot mdProduct object
     */
    public void buildBody(StringBuilder bizBody, MarketSnapshot.SnapshotItem snapshot) {
        // pick the body template by the product's mdStreamId.
        String mdStreamId = snapshot.getMdStreamId();
        Element instrumentElement = bodyElements.get(mdStreamId);
        // A snapshot whose id has no body template, or that MessageConstant reports as an other
        // code, adds nothing to bizBody, not even a line separator.
        if (null == instrumentElement || MessageConstant.isOtherCode(mdStreamId)) {
            logger.warn("unknown mdStreamId {}. ignore mdProduct.", mdStreamId);
            return;
        }

        Iterator<Element> bodyList = instrumentElement.elementIterator();
        // Fields are joined with the separator, and none trails the last field; an empty field
        // still keeps its separator, so with "|" contents "A", "", "B" give "A||B" followed by the
        // line separator.
        if (bodyList.hasNext()) {
            bizBody.append(buildContent(bodyList.next(), snapshot));
        }
        while (bodyList.hasNext()) {
            bizBody.append(separator);
            bizBody.append(buildContent(bodyList.next(), snapshot));
        }
        bizBody.append(MessageConstant.getLineSeparator());
    }

    /**
     * Renders tail fields with a null product, joined by the separator. A checksum element ends
     * the tail: the fields before it are written first, the checksum is computed over everything
     * then in msg, and it is written with a line separator, while any later tail fields are
     * ignored. Without a checksum, the tail is written with no line separator.
     */
    public void buildTail(ByteBuf msg) {
        if (null == tailElement) {
            return;
        }

        StringBuilder buf = new StringBuilder();
        Iterator<Element> trailerList = tailElement.elementIterator();
        if (trailerList.hasNext()) { // build first property.
            Element elem = trailerList.next();
            // When the checksum is the first field, buf is still empty, so the checksum covers
            // only what msg already held.
            if (isChecksum(elem)) {
                // local checksum
                String localCheckSum = String.valueOf(CommonUtils.checksumBuffer(msg));

                try {
                    localCheckSum = ValueFormatter.formatElementValue(elem, localCheckSum);
                } catch (Exception e) {
                    logger.error("Format Error. value:{}, element:{}, content:{}", localCheckSum, elem.getName(), e);
                    // Falls back to fallbackWidth when the element's format rules throw.
                    localCheckSum = ValueFormatter.formatFixedLength(localCheckSum, fallbackWidth);
                }

                // must write string directly, because checksum need calculate before new data write.
                writeString(msg, localCheckSum + MessageConstant.getLineSeparator());
                return;
            } else {
                buf.append(buildContent(elem, null));
            }
        }
        while (trailerList.hasNext()) { // build left properties.
            // The separator goes before each later field, a checksum included, so the checksum is
            // preceded by one.
            buf.append(separator);
            Element elem = trailerList.next();
            if (isChecksum(elem)) {
                // Flushed before checksumming, so the preceding tail fields are included in the
                // sum.
                writeString(msg, buf.toString());

                // local checksum
                String localCheckSum = String.valueOf(CommonUtils.checksumBuffer(msg));

                try {
                    localCheckSum = ValueFormatter.formatElementValue(elem, localCheckSum);
                } catch (Exception e) {
                    logger.error("Format Error. value:{}, element:{}, content:{}", localCheckSum, elem.getName(), e);
                    localCheckSum = ValueFormatter.formatFixedLength(localCheckSum, fallbackWidth);
                }

                // must write string directly, because checksum need calculate before new data write.
                writeString(msg, localCheckSum + MessageConstant.getLineSeparator());
                return;
            } else {
                buf.append(buildContent(elem, null));
            }
        }
        writeString(msg, buf.toString());
    }

    private void writeString(ByteBuf msg, String content) {
        if (null == content || content.isEmpty()) {
            return;
        }

        msg.writeBytes(content.getBytes(AppConfig.getMarketCharset()));
    }

    private boolean isChecksum(Element elem) {
        String elementName = elem.getName();
        if (TemplateKeys.getChecksumName().equalsIgnoreCase(elementName)) {
            return true;
        } else {
            return false;
        }
    }
}
