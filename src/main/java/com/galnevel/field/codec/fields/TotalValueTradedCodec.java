/*
 * Handles the totalValueTraded field of a snapshot item as decimal text or an eight-byte long,
 * with the scaled variants delegating to CommonUtils.
 */
package com.galnevel.field.codec.fields;

import com.galnevel.compress.CommonUtils;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.field.codec.ScaleConfig;

import io.netty.buffer.ByteBuf;

public class TotalValueTradedCodec implements FieldCodec<String, MarketSnapshot.SnapshotItem> {
  @Override
  public String format(MarketSnapshot.SnapshotItem item) {
    return String.valueOf(item.getTotalValueTraded());
  }

  @Override
  public void write(ByteBuf out, MarketSnapshot.SnapshotItem item) {
    // Eight bytes, in big-endian order unless the buffer was configured otherwise.
    out.writeLong(item.getTotalValueTraded());
  }

  @Override
  public String formatScaled(MarketSnapshot.SnapshotItem item, int maxLen, int scale) {
    return CommonUtils.formatNumber(item.getTotalValueTraded(), maxLen, scale);
  }

  @Override
  public void writeScaled(ByteBuf out, MarketSnapshot.SnapshotItem item, ScaleConfig scaleConfig) {
    // The scaling parameters come from the ScaleConfig that FieldAccessor caches per field name,
    // not from each call's element.
    out.writeLong(CommonUtils.clampLong(item.getTotalValueTraded(), scaleConfig));
  }

  public static String getFieldName() {
    return FieldNames.totalValueTraded;
  }
}
