/*
 * Handles the lastUpdateTime field of a snapshot item as decimal text or a four-byte int in the
 * buffer, with the scaled variants delegating to CommonUtils.
 */
package com.galnevel.field.codec.fields;

import com.galnevel.compress.CommonUtils;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.field.codec.ScaleConfig;

import io.netty.buffer.ByteBuf;

public class LastUpdateTimeCodec implements FieldCodec<String, MarketSnapshot.SnapshotItem> {
  @Override
  public String format(MarketSnapshot.SnapshotItem item) {
    return String.valueOf(item.getLastUpdateTime());
  }

  @Override
  public void write(ByteBuf out, MarketSnapshot.SnapshotItem item) {
    // Four bytes in the buffer's byte order, which is big-endian by default in Netty.
    out.writeInt(item.getLastUpdateTime());
  }

  @Override
  public String formatScaled(MarketSnapshot.SnapshotItem item, int maxLen, int scale) {
    return CommonUtils.formatNumber(item.getLastUpdateTime(), maxLen, scale);
  }

  @Override
  public void writeScaled(ByteBuf out, MarketSnapshot.SnapshotItem item, ScaleConfig scaleConfig) {
    // Keeps the same four-byte width as write, passing the value and the cached ScaleConfig to
    // CommonUtils.clampInt.
    out.writeInt(CommonUtils.clampInt(item.getLastUpdateTime(), scaleConfig));
  }

  public static String getFieldName() {
    return FieldNames.lastUpdateTime;
  }
}
