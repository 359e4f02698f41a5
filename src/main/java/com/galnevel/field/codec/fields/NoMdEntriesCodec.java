/*
 * Handles the noMdEntries field of a snapshot item as decimal text or a two-byte short, with the
 * scaled variants delegating to CommonUtils.
 */
package com.galnevel.field.codec.fields;

import com.galnevel.compress.CommonUtils;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.field.codec.ScaleConfig;

import io.netty.buffer.ByteBuf;

public class NoMdEntriesCodec implements FieldCodec<String, MarketSnapshot.SnapshotItem> {
  @Override
  public String format(MarketSnapshot.SnapshotItem item) {
    return String.valueOf(item.getNoMdEntries());
  }

  @Override
  public void write(ByteBuf out, MarketSnapshot.SnapshotItem item) {
    // writeShort writes only the low 16 bits of the value, so the field occupies exactly two
    // bytes.
    out.writeShort(item.getNoMdEntries());
  }

  @Override
  public String formatScaled(MarketSnapshot.SnapshotItem item, int maxLen, int scale) {
    return CommonUtils.formatNumber(item.getNoMdEntries(), maxLen, scale);
  }

  @Override
  public void writeScaled(ByteBuf out, MarketSnapshot.SnapshotItem item, ScaleConfig scaleConfig) {
    // The result of CommonUtils.clampInt is also written as two bytes, matching the unscaled
    // layout.
    out.writeShort(CommonUtils.clampInt(item.getNoMdEntries(), scaleConfig));
  }

  public static String getFieldName() {
    return FieldNames.noMdEntries;
  }
}
