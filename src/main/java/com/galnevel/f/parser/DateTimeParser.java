/*
 * Converts a date-time from one pattern to another for a datetime element. With value="sysdate" it
 * formats the current time using the format pattern. Otherwise it parses every child element
 * through ParserRegistry, joins the results, reads them with fromFormat and rewrites them with
 * format. When the text does not parse, it falls back to defaultVal. Binary writing is not
 * supported.
 */
package com.galnevel.f.parser;

import com.galnevel.field.codec.FieldMap;
import com.galnevel.compress.CommonUtils;

import io.netty.buffer.ByteBuf;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

/*
<field name="authStartDate" length="14" desc="授权开始日期">
    <datetime fromFormat="yyyyMMddHHmmss" format="yyyy-MM-dd HH:mm:ss">
        <fast length="14" field="data.authStartDate" type="inc" radix="10"/>
    </datetime>
</field>
 */
class DateTimeParser implements ElementParser<FieldMap> {
    private static final Logger logger = LogManager.getLogger(DateTimeParser.class);

    private static final String DATETIME_TAG = "datetime";
    private static final String FORMAT_ATTR = "format";
    private static final String FROM_FORMAT_ATTR = "fromFormat";
    private static final String VALUE_ATTR = "value";
    private static final String DEFAULT_VAL_ATTR = "defaultVal";

    @Override
    public String parse(Element fieldElement, FieldMap fieldMap) throws Exception {
        Objects.requireNonNull(fieldElement, "fieldElement is null.");

        String toFormat = fieldElement.attributeValue(FORMAT_ATTR);
        String fromFormat = fieldElement.attributeValue(FROM_FORMAT_ATTR);
        String value = fieldElement.attributeValue(VALUE_ATTR);
        String defaultVal = fieldElement.attributeValue(DEFAULT_VAL_ATTR);
        // The sysdate case needs only format; fromFormat, defaultVal and the children are ignored.
        if("sysdate".equals(value)) {
            Objects.requireNonNull(toFormat, "Time format Label no find format:" + fieldElement.toString());
            return CommonUtils.formatNow(toFormat);
        }

        // Conversion requires both patterns; a missing one throws NullPointerException before any
        // child is parsed.
        if(null == toFormat || null == fromFormat)
            throw new NullPointerException("Time format Label no find format:" + fieldElement.toString());

        Iterator<Element> it = fieldElement.elementIterator();
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            Element ele = it.next();
            String parserName = ele.getName();
            ElementParser elementParser = ParserRegistry.getParser(parserName);
            // An exception from a child parser is not caught and leaves parse. A null result is
            // appended as the text "null", which then fails to parse and leads to defaultVal.
            String str = elementParser.parse(ele, fieldMap);
            sb.append(str);
        }

        //当解析失败时，返回defaultVal
        Date date = null;
        try {
            // Only a ParseException is swallowed. The date then stays null, and defaultVal is
            // returned, which may itself be null.
            date = CommonUtils.parseDate(sb.toString(), fromFormat);
        } catch (ParseException e) {
            //do Nothing
        }
        if(null != date) {
            return CommonUtils.formatDate(date, toFormat);
        } else {
            return defaultVal;
        }
    }

    @Override
    public void write(ByteBuf byteBuf, Element element, FieldMap object) throws Exception {
        throw new UnsupportedOperationException("DateTimeParsers do not support binnary operation.");
    }

    public static String getTagName() {
        return DATETIME_TAG;
    }
}
