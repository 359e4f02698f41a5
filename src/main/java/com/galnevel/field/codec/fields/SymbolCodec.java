/*
 * Handles the symbol string field of a snapshot item: returns it unchanged or writes it as bytes
 * in the market charset, and scaled calls throw.
 */
package com.galnevel.field.codec.fields;

import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.config.AppConfig;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.field.codec.ScaleConfig;

import io.netty.buffer.ByteBuf;

public class SymbolCodec implements FieldCodec<String, MarketSnapshot.SnapshotItem> {
  @Override
  public String format(MarketSnapshot.SnapshotItem item) {
    return item.getSymbol();
  }

  @Override
  public void write(ByteBuf out, MarketSnapshot.SnapshotItem item) {
    // The byte length varies with the charset, since multi-byte characters expand, and nothing
    // marks where the field ends.
    out.writeBytes(item.getSymbol().getBytes(AppConfig.getMarketCharset()));
  }

  @Override
  public String formatScaled(MarketSnapshot.SnapshotItem item, int maxLen, int scale) {
    // FieldAccessor catches this exception and falls back to the plain format or write.
    throw new UnsupportedOperationException("Symbol is string type");
  }

  @Override
  public void writeScaled(ByteBuf out, MarketSnapshot.SnapshotItem item, ScaleConfig scaleConfig) {
    throw new UnsupportedOperationException("Symbol is string type");
  }

  public static String getFieldName() {
    return FieldNames.symbol;
  }
}
