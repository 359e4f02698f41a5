/*
 * Handles the mdStreamID string field of a snapshot item: returns it unchanged or writes its bytes
 * in the market charset, and refuses scaling.
 */
package com.galnevel.field.codec.fields;

import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.config.AppConfig;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.field.codec.ScaleConfig;

import io.netty.buffer.ByteBuf;

public class MdStreamIdCodec implements FieldCodec<String, MarketSnapshot.SnapshotItem> {
  @Override
  public String format(MarketSnapshot.SnapshotItem item) {
    return item.getMdStreamId();
  }

  @Override
  public void write(ByteBuf out, MarketSnapshot.SnapshotItem item) {
    // Writes only the encoded bytes, with no length prefix or terminator, so the byte count
    // depends on the string and the charset.
    out.writeBytes(item.getMdStreamId().getBytes(AppConfig.getMarketCharset()));
  }

  @Override
  public String formatScaled(MarketSnapshot.SnapshotItem item, int maxLen, int scale) {
    // FieldAccessor catches this and falls back to format.
    throw new UnsupportedOperationException("MdStreamID is string type");
  }

  @Override
  public void writeScaled(ByteBuf out, MarketSnapshot.SnapshotItem item, ScaleConfig scaleConfig) {
    throw new UnsupportedOperationException("MdStreamID is string type");
  }

  public static String getFieldName() {
    return FieldNames.mdStreamId;
  }
}
