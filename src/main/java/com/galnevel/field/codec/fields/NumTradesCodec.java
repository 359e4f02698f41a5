/*
 * Handles the numTrades field of a snapshot item as decimal text or an eight-byte long, with the
 * scaled variants delegating to CommonUtils.
 */
package com.galnevel.field.codec.fields;

import com.galnevel.compress.CommonUtils;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.field.codec.ScaleConfig;

import io.netty.buffer.ByteBuf;

public class NumTradesCodec implements FieldCodec<String, MarketSnapshot.SnapshotItem> {
  @Override
  public String format(MarketSnapshot.SnapshotItem item) {
    return String.valueOf(item.getNumTrades());
  }

  @Override
  public void write(ByteBuf out, MarketSnapshot.SnapshotItem item) {
    // Eight bytes in the buffer's byte order, which is big-endian by default in Netty.
    out.writeLong(item.getNumTrades());
  }

  @Override
  public String formatScaled(MarketSnapshot.SnapshotItem item, int maxLen, int scale) {
    return CommonUtils.formatNumber(item.getNumTrades(), maxLen, scale);
  }

  @Override
  public void writeScaled(ByteBuf out, MarketSnapshot.SnapshotItem item, ScaleConfig scaleConfig) {
    // Uses clampLong rather than clampInt, keeping the same eight-byte width as write.
    out.writeLong(CommonUtils.clampLong(item.getNumTrades(), scaleConfig));
  }

  public static String getFieldName() {
    return FieldNames.numTrades;
  }
}
