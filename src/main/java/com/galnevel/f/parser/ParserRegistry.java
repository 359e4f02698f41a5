/*
 * Maps element tag names to one shared parser instance each, filled once when the class loads. It
 * dispatches a parse call to that parser's typed parse method. getParser resolves a tag, and
 * parseValue then casts the snapshot argument to the type the parser expects, so callers must pass
 * a matching parser and object together.
 */
package com.galnevel.f.parser;

import com.galnevel.transport.protocol.message.market.MarketSnapshot.SnapshotItem;
import com.galnevel.field.codec.FieldMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

public final class ParserRegistry {
  private static final Logger LOG = LogManager.getLogger(ParserRegistry.class);

  private static final String DEFAULT_LABEL = EmptyParser.getTagName();
  /**
   * Keys come from each parser's own static label method; if two parsers returned the same label,
   * the later put would replace the earlier one.
   */
  private static final Map<String, ElementParser<?>> PARSERS = new HashMap<>();

  static {
    PARSERS.put(BranchParser.getTagName(), new BranchParser());
    PARSERS.put(ConstantParser.getTagName(), new ConstantParser());
    PARSERS.put(EmptyParser.getTagName(), new EmptyParser());
    PARSERS.put(MergeParser.getLabel(), new MergeParser());
    PARSERS.put(SequenceParser.getLabel(), new SequenceParser());
    PARSERS.put(TimeParser.getLabel(), new TimeParser());
    PARSERS.put(DateTimeParser.getTagName(), new DateTimeParser());
    PARSERS.put(UmdParser.getLabel(), new UmdParser());
    PARSERS.put(AdditionalParser.getTagName(), new AdditionalParser());
    PARSERS.put(ListParser.getTagName(), new ListParser());
  }

  private ParserRegistry() {
    throw new IllegalAccessError("static class");
  }

  public static ElementParser<?> getParser(String label) {
    // An unknown tag is logged and answered with the parser registered under EmptyParser's tag
    // instead of null.
    if (!PARSERS.containsKey(label)) {
      LOG.error("Unknown Label: {}", label);
      return PARSERS.get(DEFAULT_LABEL);
    }
    return PARSERS.get(label);
  }

  /**
   * Only ConstantParser, EmptyParser, AdditionalParser, UmdParser and SequenceParser are accepted;
   * any other registered parser, MergeParser and TimeParser included, reaches the final throw.
   * AdditionalParser needs a FieldMap and UmdParser and SequenceParser need a SnapshotItem,
   * otherwise the cast throws ClassCastException.
   */
  public static String parseValue(ElementParser<?> parser, Element element, Object snapshotItem) throws Exception {
    if (parser instanceof ConstantParser) {
      return ((ConstantParser) parser).parse(element, snapshotItem);
    } else if (parser instanceof EmptyParser) {
      return ((EmptyParser) parser).parse(element, snapshotItem);
    } else if (parser instanceof AdditionalParser) {
      return ((AdditionalParser) parser).parse(element, (FieldMap) snapshotItem);
    } else if (parser instanceof UmdParser) {
      return ((UmdParser) parser).parse(element, (SnapshotItem) snapshotItem);
    } else if (parser instanceof SequenceParser) {
      return ((SequenceParser) parser).parse(element, (SnapshotItem) snapshotItem);
    }
    LOG.error("merge label unsupport parsers: {}", parser.getClass());
    throw new Exception("merge unsupport sub parsers");
  }
}
