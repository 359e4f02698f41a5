/*
 * Reads one named field of a snapshot item through FieldAccessor. The value is either returned as
 * text formatted by ValueFormatter with the element's own settings, or written into a binary
 * buffer.
 */
package com.galnevel.f.parser;

import com.galnevel.compress.ValueFormatter;
import com.galnevel.transport.protocol.message.market.MarketSnapshot.SnapshotItem;
import com.galnevel.field.codec.fields.FieldAccessor;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

class UmdParser implements ElementParser<SnapshotItem> {
  private static final Logger LOG = LogManager.getLogger(UmdParser.class);

  private static final String UMD_LABEL = "umd";
  private static final String FIELD_ATTR = "field";
  private static final String DEFAULT_VAL_ATTR = "defaultVal";

  @Override
  public String parse(Element parseField, SnapshotItem snapshotItem) throws Exception {
    Objects.requireNonNull(parseField);
    String fieldName = parseField.attributeValue(FIELD_ATTR);
    Objects.requireNonNull(fieldName);
    String value = FieldAccessor.formatField(parseField, fieldName, snapshotItem);
    // A missing field yields the defaultVal attribute, which may itself be null, and skips
    // formatting.
    if (null == value) {
      return parseField.attributeValue(DEFAULT_VAL_ATTR);
    } else {
      String replace;
      try {
        replace = ValueFormatter.formatElementValue(parseField, value);
      } catch (Exception e) {
        LOG.error("Format Error. value:{}, element:{}", value, parseField.getName(), e);
        replace = value;
      }
      return replace;
    }
  }

  @Override
  public void write(ByteBuf byteBuf, Element element, SnapshotItem snapshotItem) throws Exception {
    // Both the element and its field attribute are required; the byte layout is left entirely to
    // FieldAccessor.writeField.
    Objects.requireNonNull(element);
    String fieldName = element.attributeValue(FIELD_ATTR);
    Objects.requireNonNull(fieldName);
    FieldAccessor.writeField(byteBuf, element, fieldName, snapshotItem);
  }

  public static String getLabel() {
    return UMD_LABEL;
  }
}
