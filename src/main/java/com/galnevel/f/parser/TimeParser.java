/*
 * Produces a time string from a time element in one of two ways. It formats the current time, or
 * it rebuilds a date from the joined output of its child elements and reformats it from fromFormat
 * to format. A date that cannot be parsed falls back to the defaultVal attribute. Binary writing
 * is refused.
 */
package com.galnevel.f.parser;

import com.galnevel.compress.CommonUtils;
import com.galnevel.transport.protocol.message.market.MarketSnapshot.SnapshotItem;

import io.netty.buffer.ByteBuf;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

class TimeParser implements ElementParser<SnapshotItem> {
  private static final Logger LOG = LogManager.getLogger(TimeParser.class);

  private static final String TIME_LABEL = "time";
  private static final String FORMAT_ATTR = "format";
  private static final String FROM_FORMAT_ATTR = "fromFormat";
  private static final String VALUE_ATTR = "value";
  private static final String DEFAULT_VAL_ATTR = "defaultVal";

  @Override
  public String parse(Element parseField, SnapshotItem snapshotItem) throws Exception {
    Objects.requireNonNull(parseField, "fieldElement is null.");
    String format = parseField.attributeValue(FORMAT_ATTR);
    String fromFormat = parseField.attributeValue(FROM_FORMAT_ATTR);// 待转换的时间格式
    String valueAttr = parseField.attributeValue(VALUE_ATTR);
    String defaultValue = parseField.attributeValue(DEFAULT_VAL_ATTR);

    // 字段定义的value是sysdate, 就把当前时间格式化输出
    if ("sysdate".equals(valueAttr)) {
      // With value set to sysdate, the format attribute is mandatory and child elements are
      // ignored.
      Objects.requireNonNull(format, "Time format Label no find format:" + parseField.toString());
      return CommonUtils.formatNow(format);
    } else if (format != null && fromFormat != null) {
      // Children are parsed with their raw parser, not through ParserRegistry.parseValue, and
      // joined with no separator. Children yielding "12" and "30" give "1230" for fromFormat to
      // read.
      Iterator<Element> elementIt = parseField.elementIterator();
      StringBuilder sb = new StringBuilder();
      while (elementIt.hasNext()) {
        Element e = elementIt.next();
        ElementParser parser = ParserRegistry.getParser(e.getName());
        String val = parser.parse(e, snapshotItem);
        sb.append(val);
      }
      Date date = null;
      try {
        date = CommonUtils.parseDate(sb.toString(), fromFormat);
      } catch (ParseException e) {
        // 无法解析时返回默认值
      }
      if (null != date) {
        return CommonUtils.formatDate(date, format);
      }
      // Reached only on a failed parse, returning defaultVal, which is null when that attribute is
      // absent.
      return defaultValue;
    }
    // Reached when value is not sysdate and either format or fromFormat is missing.
    throw new NullPointerException("Time format Label no find format:" + parseField.toString());
  }

  @Override
  public void write(ByteBuf byteBuf, Element element, SnapshotItem snapshotItem) throws Exception {
    throw new UnsupportedOperationException("TimeParsers do not support binnary operation.");
  }

  public static String getLabel() {
    return TIME_LABEL;
  }
}
