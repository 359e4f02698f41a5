/*
 * Dispatches a field name to its codec for one of three snapshot types, then either formats the
 * field as text or writes it into a Netty buffer. Each public entry point checks the name against
 * the map for its source type and delegates to a shared helper. That helper uses the XML element's
 * attributes to choose between plain and scaled output. Formatting reads the attributes on every
 * call, while writing parses them once per field name into a shared ScaleConfig cache, and any
 * failure in scaled handling is logged and replaced by plain output.
 */
package com.galnevel.field.codec.fields;

import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.ScaleConfig;
import com.galnevel.f.a.a.mdentry.PositionNoCodec;
import com.galnevel.f.a.a.mdentry.PxCodec;
import com.galnevel.f.a.a.mdentry.SizeCodec;
import com.galnevel.f.a.a.mdentry.TypeCodec;
import com.galnevel.f.a.a.mdentryalt.PxAltCodec;
import com.galnevel.f.a.a.mdentryalt.TypeAltCodec;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

public final class FieldAccessor {
  private static final Logger log = LogManager.getLogger(FieldAccessor.class);

  private static final String fMaxLenKey = "fMaxLen";
  private static final String fScaleKey = "fScale";

  /**
   * Keyed by field name alone, so the first element seen for a name fixes its scaling for all
   * later writes, whatever element is passed afterwards; only the write path consults it.
   */
  private static final Map<String, ScaleConfig> scaleCache = new ConcurrentHashMap<>(); // fieldName => ScaleConfig

  private static final Map<String, FieldCodec<String, MarketSnapshot.SnapshotItem>> entryCodecs;
  private static final Map<String, FieldCodec<String, MarketSnapshot.IndexSnapshotBody>> indexBodyCodecs;
  private static final Map<String, FieldCodec<String, MarketSnapshot.DetailSnapshotBody>> detailBodyCodecs;

  static {
    // Filled once at class load and only read afterwards; each map holds one codec instance per
    // field name, shared by all callers.
    entryCodecs = new HashMap<>();
    entryCodecs.put(MdStreamIdCodec.getFieldName(), new MdStreamIdCodec());
    entryCodecs.put(SecurityIdCodec.getFieldName(), new SecurityIdCodec());
    entryCodecs.put(SymbolCodec.getFieldName(), new SymbolCodec());
    entryCodecs.put(PreClosePxCodec.getFieldName(), new PreClosePxCodec());
    entryCodecs.put(TotalVolumeTradedCodec.getFieldName(), new TotalVolumeTradedCodec());
    entryCodecs.put(NumTradesCodec.getFieldName(), new NumTradesCodec());
    entryCodecs.put(TotalValueTradedCodec.getFieldName(), new TotalValueTradedCodec());
    entryCodecs.put(TradingPhaseCodeCodec.getFieldName(), new TradingPhaseCodeCodec());
    entryCodecs.put(LastUpdateTimeCodec.getFieldName(), new LastUpdateTimeCodec());
    entryCodecs.put(NoMdEntriesCodec.getFieldName(), new NoMdEntriesCodec());

    indexBodyCodecs = new HashMap<>();
    indexBodyCodecs.put(TypeAltCodec.getFieldName(), new TypeAltCodec());
    indexBodyCodecs.put(PxAltCodec.getFieldName(), new PxAltCodec());

    detailBodyCodecs = new HashMap<>();
    detailBodyCodecs.put(TypeCodec.getFieldName(), new TypeCodec());
    detailBodyCodecs.put(PxCodec.getFieldName(), new PxCodec());
    detailBodyCodecs.put(SizeCodec.getFieldName(), new SizeCodec());
    detailBodyCodecs.put(PositionNoCodec.getFieldName(), new PositionNoCodec());
  }

  private FieldAccessor() {
    throw new IllegalAccessError("static class.");
  }

  /**
   * Returns null after logging when the name has no entry codec; a null xml is allowed and selects
   * unscaled formatting.
   */
  public static String formatField(Element xml, String fieldName, MarketSnapshot.SnapshotItem item) {
    Objects.requireNonNull(fieldName);
    Objects.requireNonNull(item);
    if (!entryCodecs.containsKey(fieldName)) {
      log.error("unknown FieldName:{}", fieldName);
      return null;
    }

    return formatWith(entryCodecs.get(fieldName), xml, item);
  }

  public static String formatField(Element xml, String fieldName, MarketSnapshot.IndexSnapshotBody item) {
    Objects.requireNonNull(fieldName);
    Objects.requireNonNull(item);
    if (!indexBodyCodecs.containsKey(fieldName)) {
      log.error("unknown FieldName:{}", fieldName);
      return null;
    }

    return formatWith(indexBodyCodecs.get(fieldName), xml, item);
  }

  public static String formatField(Element xml, String fieldName, MarketSnapshot.DetailSnapshotBody item) {
    Objects.requireNonNull(fieldName);
    Objects.requireNonNull(item);
    if (!detailBodyCodecs.containsKey(fieldName)) {
      log.error("unknown FieldName:{}", fieldName);
      return null;
    }

    return formatWith(detailBodyCodecs.get(fieldName), xml, item);
  }

  /**
   * Example: fMaxLen="8" with no fScale gives formatScaled(item, 8, 0), and neither attribute
   * gives plain format. A non-numeric attribute, or a string codec's
   * UnsupportedOperationException, lands in the catch and yields plain format.
   */
  private static <T> String formatWith(FieldCodec<String, T> fieldAccess, Element xml, T item) {
    if (null == xml)
      return fieldAccess.format(item);

    try {
      String fMaxLen = xml.attributeValue(fMaxLenKey);
      String fScale = xml.attributeValue(fScaleKey);
      if (null == fMaxLen && null == fScale)
        return fieldAccess.format(item);

      // format with scale control.
      return fieldAccess.formatScaled(item,
          null == fMaxLen ? 0 : Integer.parseInt(fMaxLen),
          null == fScale ? 0 : Integer.parseInt(fScale));
    } catch (Exception e) {
      // Logs the element name, codec class and stack trace, then retries unscaled so a bad element
      // degrades to plain output.
      log.error("element wrong:{}, fieldAccess:{}", xml.getName(), fieldAccess.getClass(), e);
      return fieldAccess.format(item);
    }
  }

  /**
   * Only logs, writing nothing, when the name has no entry codec, so the buffer simply lacks that
   * field.
   */
  public static void writeField(ByteBuf out, Element xml, String fieldName, MarketSnapshot.SnapshotItem item) {
    Objects.requireNonNull(fieldName);
    Objects.requireNonNull(item);
    if (!entryCodecs.containsKey(fieldName)) {
      log.error("unknown FieldName:{}", fieldName);
      return;
    }

    writeWith(entryCodecs.get(fieldName), fieldName, out, xml, item);
  }

  public static void writeField(ByteBuf out, Element xml, String fieldName, MarketSnapshot.IndexSnapshotBody item) {
    Objects.requireNonNull(fieldName);
    Objects.requireNonNull(item);
    if (!indexBodyCodecs.containsKey(fieldName)) {
      log.error("unknown FieldName:{}", fieldName);
      return;
    }

    writeWith(indexBodyCodecs.get(fieldName), fieldName, out, xml, item);
  }

  public static void writeField(ByteBuf out, Element xml, String fieldName, MarketSnapshot.DetailSnapshotBody item) {
    Objects.requireNonNull(fieldName);
    Objects.requireNonNull(item);
    if (!detailBodyCodecs.containsKey(fieldName)) {
      log.error("unknown FieldName:{}", fieldName);
      return;
    }

    writeWith(detailBodyCodecs.get(fieldName), fieldName, out, xml, item);
  }

  /**
   * Unlike formatWith, this reads the element's attributes only on the first write for a field
   * name and reuses the cached ScaleConfig after that.
   */
  private static <T> void writeWith(FieldCodec<String, T> fieldAccess, String fieldName, ByteBuf out, Element xml, T item) {
    if (null == xml) {
      fieldAccess.write(out, item);
      return;
    }

    try {
      ScaleConfig scaleConfig = null;
      // Double-checked insertion: the lock is the codec instance, so only threads using the same
      // codec wait on each other, and the inner check stops a second parse once a racing thread
      // has cached a config.
      if (!scaleCache.containsKey(fieldName)) {
        synchronized (fieldAccess) {
          if (!scaleCache.containsKey(fieldName)) {
            scaleConfig = new ScaleConfig();
            // If parse throws, nothing is cached, so the next write for this name parses the
            // element again.
            scaleConfig.parse(xml);
            scaleCache.put(fieldName, scaleConfig);
          }
        }
      }

      // Read from the cache rather than the local variable, because a racing thread may have
      // inserted the config and left the local null.
      scaleConfig = scaleCache.get(fieldName);
      if (!scaleConfig.isEnabled()) {
        fieldAccess.write(out, item);
        return;
      }

      // write with scale control.
      fieldAccess.writeScaled(out, item, scaleConfig);
    } catch (Exception e) {
      // String codecs throw UnsupportedOperationException from writeScaled when scaling is enabled
      // for them, so they land here and write their raw bytes.
      log.error("element wrong:{}, fieldAccess:{}", xml.getName(), fieldAccess.getClass(), e);
      fieldAccess.write(out, item);
    }
  }
}
