/*
 * Renders or writes a value that an additional element names by its field attribute, looking the
 * value up in a FieldMap. parse turns the value into text and lets ValueFormatter format it
 * against the element. When beginIndex is set, parse first drops the characters before that index,
 * so one string can be split across several labels. write puts the raw value into a Netty buffer
 * according to its Java type.
 */
package com.galnevel.f.parser;

import com.galnevel.config.AppConfig;
import com.galnevel.field.codec.FieldMap;
import com.galnevel.compress.ValueFormatter;

import io.netty.buffer.ByteBuf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

/*
<additional field="mdEntryPxStr" beginIndex="12"/>
 */
class AdditionalParser implements ElementParser<FieldMap> {
    private static final Logger logger = LogManager.getLogger(AdditionalParser.class);

    private static final String ADDITIONAL_TAG = "additional";

    private static final String FIELD_ATTR = "field";
    private static final String BEGIN_INDEX_ATTR = "beginIndex";

    @Override
    public String parse(Element fieldElement, FieldMap fieldMap) throws Exception {
        String fieldName = fieldElement.attributeValue(FIELD_ATTR);
        Object fieldValue = fieldMap.get(fieldName);
        // A field that is absent from the map gives null rather than text.
        if(null == fieldValue)
            return  null;

        String beginIndex = fieldElement.attributeValue(BEGIN_INDEX_ATTR);

        /*
            <additional field="mdEntryPxStr" beginIndex="12"/>
            从第12个字符串开始，所以同一字符串截取展现为Label可能分为多个
            <field name="ExecID"  desc="成交申报编号" len="20"/>
            <field name="PxStr"  desc="价格(String)" len="12"/>

            <Label name="ExecID" field="dynamic.execID" align="left" beginIndex="0" length="6" bound="EXEC_ID" />
            <Label name="PxStr" field="additional.mdEntryPxStr" align="left" beginIndex="12" length="2" />
         */
        try {
            // With beginIndex set, only the tail from that index on is kept. For example,
            // beginIndex 12 on a 14-character value leaves its last 2 characters.
            if (null != beginIndex) {
                // A non-numeric beginIndex throws here and lands in the catch below, which returns
                // the whole value unformatted.
                int startIndex = Integer.parseInt(beginIndex);
                String fullValue = String.valueOf(fieldValue);
                //补齐遍历的空值
                if(fullValue.length() <= startIndex)
                    return ValueFormatter.formatElementValue(fieldElement, "");

                // This line is reached only when the value is longer than startIndex; a shorter or
                // equal value is formatted as an empty string instead.
                String str = fullValue.substring(startIndex);
                return ValueFormatter.formatElementValue(fieldElement, str);
            } else {
                return ValueFormatter.formatElementValue(fieldElement, String.valueOf(fieldValue));
            }
        } catch (Exception e) {
            logger.error("Format Error. value:{}, element:{}", String.valueOf(fieldValue), fieldElement.getName(), e);
            // Any formatting failure is logged and the unformatted value is returned instead of
            // the exception being thrown on.
            return String.valueOf(fieldValue);
        }
    }

    @Override
    public void write(ByteBuf buf, Element fieldElement, FieldMap fieldMap) throws Exception {
        String fieldName = fieldElement.attributeValue(FIELD_ATTR);
        Object fieldValue = fieldMap.get(fieldName);
        // A missing value is logged and nothing is written, so the buffer lacks this field
        // entirely.
        if(null == fieldValue) {
            logger.error("fieldValue: {} is null", fieldName);
            return;
        }

        // The Java type decides the width: Byte takes 1 byte, Short 2, Integer 4 and Long 8. Byte
        // arrays are copied as they are, and Strings are encoded in the market charset; neither
        // gets a length.
        if(fieldValue instanceof Byte)
            buf.writeByte((byte) fieldValue);
        else if(fieldValue instanceof Short)
            buf.writeShort((short) fieldValue);
        else if(fieldValue instanceof Integer)
            buf.writeInt((int) fieldValue);
        else if(fieldValue instanceof Long)
            buf.writeLong((long) fieldValue);
        else if(fieldValue instanceof byte[])
            buf.writeBytes((byte[]) fieldValue);
        else if(fieldValue instanceof String)
            buf.writeBytes(((String) fieldValue).getBytes(AppConfig.getMarketCharset()));
        else {
            // Values of any other type are logged and skipped, so nothing is written for them.
            logger.error("unknown className: {}", fieldValue.getClass());
        }
    }

    public static String getTagName() {
        return ADDITIONAL_TAG;
    }
}
