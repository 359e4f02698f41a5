/*
 * Handles the price of a DetailSnapshotBody entry: it becomes text either plainly or with a scale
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

public class PxCodec implements FieldCodec<String, DetailSnapshotBody> {
    @Override
    public String format(DetailSnapshotBody body) {
        return String.valueOf(body.getPx());
    }

    @Override
    public void write(ByteBuf buf, DetailSnapshotBody body) {
        // Netty's writeLong always writes eight bytes, big-endian.
        buf.writeLong(body.getPx());
    }

    @Override
    public String formatScaled(DetailSnapshotBody body, int maxLen, int scale) {

        return CommonUtils.formatNumber(body.getPx(), maxLen, scale);
    }

    @Override
    public void writeScaled(ByteBuf buf, DetailSnapshotBody body, ScaleConfig scaleConfig) {
        // writeLong gives the same eight-byte width as write, so scaled and unscaled prices take
        // the same space.
        buf.writeLong(CommonUtils.clampLong(body.getPx(), scaleConfig));
    }

    public static String getFieldName() {
        return FieldNames.mdEntryPx;
    }
}
