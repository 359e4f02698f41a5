/*
 * Looks up one field in the first sub-body of a snapshot item whose values match every attribute
 * of a nested where element. It returns the defaultVal attribute when nothing matches or the field
 * formats to null. parse walks the sub-bodies in order, tests each index or detail body with the
 * matching overload, and formats the requested field through FieldAccessor. Binary writing is
 * refused.
 */
package com.galnevel.f.parser;

import com.galnevel.transport.protocol.message.market.MarketSnapshot.DetailSnapshotBody;
import com.galnevel.transport.protocol.message.market.MarketSnapshot.IndexSnapshotBody;
import com.galnevel.transport.protocol.message.market.MarketSnapshot.SnapshotBody;
import com.galnevel.transport.protocol.message.market.MarketSnapshot.SnapshotItem;
import com.galnevel.field.codec.fields.FieldAccessor;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

class SequenceParser implements ElementParser<SnapshotItem> {
  private static final Logger LOG = LogManager.getLogger(SequenceParser.class);

  private static final String SEQUENCE_LABEL = "sequence";
  private static final String FIELD_ATTR = "field";
  private static final String DEFAULT_VAL_ATTR = "defaultVal";
  private static final String WHERE_ELEMENT = "where";

  @Override
  public String parse(Element parseField, SnapshotItem snapshotItem) throws Exception {
    String field = parseField.attributeValue(FIELD_ATTR);
    Element where = parseField.element(WHERE_ELEMENT);
    String defaultVal = parseField.attributeValue(DEFAULT_VAL_ATTR);

    // Both the field attribute and the where child are required; if either is missing, a
    // NullPointerException is thrown before any body is read.
    Objects.requireNonNull(field);
    Objects.requireNonNull(where);

    List<SnapshotBody> bodies = snapshotItem.getSubItems();
    // defaultVal may itself be absent, in which case null is returned here and at the other
    // fallbacks.
    if (null == bodies || bodies.isEmpty()) {
      return defaultVal;
    }

    // The first matching body wins and later bodies are not examined; a where element with no
    // attributes matches the first index or detail body.
    for (SnapshotBody body : bodies) {
      if (body instanceof IndexSnapshotBody) {
        IndexSnapshotBody snapshotBody = (IndexSnapshotBody) body;
        if (matchesAttributes(snapshotBody, where)) {
          String val = FieldAccessor.formatField(parseField, field, snapshotBody);
          if (null == val) {
            val = defaultVal;
          }
          return val;
        }
        continue;
      } else if (body instanceof DetailSnapshotBody) {
        DetailSnapshotBody snapshotBody = (DetailSnapshotBody) body;
        if (matchesAttributes(snapshotBody, where)) {
          String val = FieldAccessor.formatField(parseField, field, snapshotBody);
          if (null == val) {
            val = defaultVal;
          }
          return val;
        }
        continue;
      }
      // A body that is neither index nor detail aborts the whole lookup, even if a later body
      // would have matched.
      LOG.error("unknown clazz {}", body.getClass());
      throw new ClassCastException("type error.");
    }
    return defaultVal;
  }

  /**
   * Each where attribute name is read as a field name on the body, and both values are trimmed
   * before comparing, so code=" 5 " matches a field formatted as "5 ". A field that formats to
   * null never equals an attribute value.
   */
  private boolean matchesAttributes(IndexSnapshotBody snapshotBody, Element where) throws IOException {
    Iterator<Attribute> attributes = where.attributeIterator();

    while (attributes.hasNext()) {
      Attribute attr = attributes.next();

      String expectedVal = attr.getValue().trim();
      String actualVal = FieldAccessor.formatField(where, attr.getName(), snapshotBody);
      if (null != actualVal) {
        actualVal = actualVal.trim();
      }

      if (!expectedVal.equals(actualVal)) {
        return false;

      }
    }
    return true;
  }

  /**
   * Same check for detail bodies, except the expected attribute value is compared as written. Only
   * the actual field value has its surrounding spaces removed.
   */
  private boolean matchesAttributes(DetailSnapshotBody snapshotBody, Element where) throws IOException {
    Iterator<Attribute> attributes = where.attributeIterator();

    while (attributes.hasNext()) {
      Attribute attr = attributes.next();

      String expectedVal = attr.getValue();
      String actualVal = FieldAccessor.formatField(where, attr.getName(), snapshotBody);
      if (null != actualVal) {
        actualVal = actualVal.trim();
      }
      if (!expectedVal.equals(actualVal)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void write(ByteBuf byteBuf, Element element, SnapshotItem snapshotItem) throws Exception {
    throw new UnsupportedOperationException("SequenceParsers do not support binary operation.");
  }

  public static String getLabel() {
    return SEQUENCE_LABEL;
  }
}
