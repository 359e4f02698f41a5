/*
 * Handles the entry type string of an IndexSnapshotBody. format returns the string unchanged, and
 * write puts its bytes, encoded in the market charset, into the buffer. Both scaled variants throw
 * UnsupportedOperationException because a string has no numeric scale, so only the plain methods
 * work for this field.
 */
package com.galnevel.f.a.a.mdentryalt;

import com.galnevel.config.AppConfig;
import com.galnevel.transport.protocol.message.market.MarketSnapshot.IndexSnapshotBody;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.field.codec.ScaleConfig;

import io.netty.buffer.ByteBuf;

public class TypeAltCodec implements FieldCodec<String, IndexSnapshotBody> {
    @Override
    public String format(IndexSnapshotBody body) {
        return body.getMdEntryType();
    }

    @Override
    public void write(ByteBuf buf, IndexSnapshotBody body) {
        // No length prefix or padding is written, so the number of bytes depends on the string and
        // the charset.
        buf.writeBytes(body.getMdEntryType().getBytes(AppConfig.getMarketCharset()));
    }

    @Override
    public String formatScaled(IndexSnapshotBody body, int maxLen, int scale) {
        throw new UnsupportedOperationException("MdEntryType is string type");
    }

    @Override
    public void writeScaled(ByteBuf buf, IndexSnapshotBody body, ScaleConfig scaleConfig) {
        throw new UnsupportedOperationException("MdEntryType is string type");
    }

    public static String getFieldName() {
        return FieldNames.mdEntryType;
    }
}
