/*
 * Joins the values of a merge element's children into one string, separated by the mergeChar
 * attribute. Each child is resolved through ParserRegistry against the same snapshot item. A child
 * whose parser fails or is unsupported is logged, and the merge goes on with the remaining
 * children. Binary writing is refused.
 */
package com.galnevel.f.parser;

import io.netty.buffer.ByteBuf;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

/**
 * 字段Merge.根据Merge的字段配置
 */
class MergeParser implements ElementParser<Object> {
  private static final Logger LOG = LogManager.getLogger(MergeParser.class);

  private static final String MERGE_LABEL = "merge";
  private static final String MERGE_CHAR_ATTR = "mergeChar";

  @Override
  public String parse(Element parseField, Object snapshotItem) {
    String mergeChar = parseField.attributeValue(MERGE_CHAR_ATTR);
    Iterator<Element> childFields = parseField.elementIterator();
    if (null == mergeChar) {
      mergeChar = ""; // 默认为""
    }
    StringBuilder sb = new StringBuilder();
    // The first child is appended with no separator, so children yielding A, B and C with
    // mergeChar "-" give A-B-C rather than -A-B-C.
    if (childFields.hasNext()) {
      Element e = childFields.next();
      ElementParser<?> parser = ParserRegistry.getParser(e.getName());
      String value = null;
      try {
        value = ParserRegistry.parseValue(parser, e, snapshotItem);
      } catch (Exception ex) {
        LOG.error("extract Value fail. Element: {}", e.getName(), ex);
      }
      sb.append(value);
    }
    while (childFields.hasNext()) {
      Element e = childFields.next();
      ElementParser<?> parser = ParserRegistry.getParser(e.getName());
      String value = null;
      try {
        value = ParserRegistry.parseValue(parser, e, snapshotItem);
      } catch (Exception ex) {
        LOG.error("extract Value fail. Element: {}", e.getName(), ex);
      }
      sb.append(mergeChar).append(value);
    }
    // With no child elements the result is the empty string.
    return sb.toString();
  }

  @Override
  public void write(ByteBuf byteBuf, Element element, Object snapshotItem) throws Exception {
    throw new UnsupportedOperationException("MergeParsers do not support binnary operation.");
  }

  public static String getLabel() {
    return MERGE_LABEL;
  }
}
