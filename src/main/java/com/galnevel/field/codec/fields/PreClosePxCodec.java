/*
 * Handles the preClosePx field of a snapshot item as decimal text or an eight-byte long, with the
 * scaled variants delegating to CommonUtils.
 */
package com.galnevel.field.codec.fields;

import com.galnevel.compress.CommonUtils;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.field.codec.ScaleConfig;

import io.netty.buffer.ByteBuf;

public class PreClosePxCodec implements FieldCodec<String, MarketSnapshot.SnapshotItem> {
  @Override
  public String format(MarketSnapshot.SnapshotItem item) {
    return String.valueOf(item.getPreClosePx());
  }

  @Override
  public void write(ByteBuf out, MarketSnapshot.SnapshotItem item) {
    out.writeLong(item.getPreClosePx());
  }

  @Override
  public String formatScaled(MarketSnapshot.SnapshotItem item, int maxLen, int scale) {
    // Passes maxLen and scale straight through; FieldAccessor supplies 0 for whichever attribute
    // is absent.
    return CommonUtils.formatNumber(item.getPreClosePx(), maxLen, scale);
  }

  @Override
  public void writeScaled(ByteBuf out, MarketSnapshot.SnapshotItem item, ScaleConfig scaleConfig) {
    // Clamped through the cached ScaleConfig, then written as eight bytes like the unscaled form.
    out.writeLong(CommonUtils.clampLong(item.getPreClosePx(), scaleConfig));
  }

  public static String getFieldName() {
    return FieldNames.preClosePx;
  }
}
