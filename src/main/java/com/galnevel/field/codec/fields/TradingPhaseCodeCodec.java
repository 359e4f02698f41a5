/*
 * Handles the tradingPhaseCode string field of a snapshot item: returns it unchanged or writes it
 * as market-charset bytes, and refuses scaling.
 */
package com.galnevel.field.codec.fields;

import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.config.AppConfig;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.field.codec.ScaleConfig;

import io.netty.buffer.ByteBuf;

public class TradingPhaseCodeCodec implements FieldCodec<String, MarketSnapshot.SnapshotItem> {
  @Override
  public String format(MarketSnapshot.SnapshotItem item) {
    return item.getTradingPhaseCode();
  }

  @Override
  public void write(ByteBuf out, MarketSnapshot.SnapshotItem item) {
    // Writes exactly the encoded bytes with no fixed width, so the code's length in the buffer
    // follows its text and charset; a null code throws here.
    out.writeBytes(item.getTradingPhaseCode().getBytes(AppConfig.getMarketCharset()));
  }

  @Override
  public String formatScaled(MarketSnapshot.SnapshotItem item, int maxLen, int scale) {
    throw new UnsupportedOperationException("TradingPhaseCode is string type");
  }

  @Override
  public void writeScaled(ByteBuf out, MarketSnapshot.SnapshotItem item, ScaleConfig scaleConfig) {
    // FieldAccessor's writeWith catches this and performs the plain write instead.
    throw new UnsupportedOperationException("TradingPhaseCode is string type");
  }

  public static String getFieldName() {
    return FieldNames.tradingPhaseCode;
  }
}
