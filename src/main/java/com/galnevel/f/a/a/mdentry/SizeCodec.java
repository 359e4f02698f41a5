/*
 * Handles the size of a DetailSnapshotBody entry: it becomes text either plainly or with a scale
 * and maximum length. It goes into a Netty buffer as an eight-byte long, either raw or clamped
 * through the ScaleConfig. getFieldName names the field key.
 */
package com.galnevel.f.a.a.mdentry;

import com.galnevel.transport.protocol.message.market.MarketSnapshot.DetailSnapshotBody;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.field.codec.ScaleConfig;
import com.galnevel.compress.CommonUtils;

import io.netty.buffer.ByteBuf;

public class SizeCodec implements FieldCodec<String, DetailSnapshotBody> {
    @Override
    public String format(DetailSnapshotBody body) {
        return String.valueOf(body.getSize());
    }

    @Override
    public void write(ByteBuf buf, DetailSnapshotBody body) {
        // The size is written as an eight-byte big-endian long.
        buf.writeLong(body.getSize());
    }

    @Override
    public String formatScaled(DetailSnapshotBody body, int maxLen, int scale) {

        return CommonUtils.formatNumber(body.getSize(), maxLen, scale);
    }

    @Override
    public void writeScaled(ByteBuf buf, DetailSnapshotBody body, ScaleConfig scaleConfig) {
        // The size is clamped with clampLong before it is written, and it keeps the eight-byte
        // width of write.
        buf.writeLong(CommonUtils.clampLong(body.getSize(), scaleConfig));
    }

    public static String getFieldName() {
        return FieldNames.mdEntrySize;
    }
}
