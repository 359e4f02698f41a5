/*
 * Handles the price of an IndexSnapshotBody entry: it becomes text either plainly or with a scale
 * and maximum length. It goes into a Netty buffer as an eight-byte long, either raw or clamped
 * through the ScaleConfig. It uses the same field key as the detail price.
 */
package com.galnevel.f.a.a.mdentryalt;

import com.galnevel.transport.protocol.message.market.MarketSnapshot.IndexSnapshotBody;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.field.codec.ScaleConfig;
import com.galnevel.compress.CommonUtils;

import io.netty.buffer.ByteBuf;

public class PxAltCodec implements FieldCodec<String, IndexSnapshotBody> {
    @Override
    public String format(IndexSnapshotBody body) {
        return String.valueOf(body.getPx());
    }

    @Override
    public void write(ByteBuf buf, IndexSnapshotBody body) {
        // The price is written as an eight-byte big-endian long.
        buf.writeLong(body.getPx());
    }

    @Override
    public String formatScaled(IndexSnapshotBody body, int maxLen, int scale) {

        return CommonUtils.formatNumber(body.getPx(), maxLen, scale);
    }

    @Override
    public void writeScaled(ByteBuf buf, IndexSnapshotBody body, ScaleConfig scaleConfig) {
        // The price is clamped with clampLong first, and it keeps the eight-byte width of write.
        buf.writeLong(CommonUtils.clampLong(body.getPx(), scaleConfig));
    }

    public static String getFieldName() {
        return FieldNames.mdEntryPx;
    }

}
