/*
 * Reads, prints and serializes the position number of a DetailSnapshotBody entry. format and
 * formatScaled turn it into text, write and writeScaled put it into a Netty buffer, and
 * getFieldName gives the FieldNames key for this field.
 */
package com.galnevel.f.a.a.mdentry;

import com.galnevel.transport.protocol.message.market.MarketSnapshot.DetailSnapshotBody;
import com.galnevel.field.codec.FieldCodec;
import com.galnevel.field.codec.FieldNames;
import com.galnevel.field.codec.ScaleConfig;
import com.galnevel.compress.CommonUtils;

import io.netty.buffer.ByteBuf;

public class PositionNoCodec implements FieldCodec<String, DetailSnapshotBody> {
    @Override
    public String format(DetailSnapshotBody body) {
        return String.valueOf(body.getPositionNo());
    }

    @Override
    public void write(ByteBuf buf, DetailSnapshotBody body) {
        // Netty's writeByte keeps only the low eight bits of its int argument, so a position
        // number always takes exactly one byte on the wire.
        buf.writeByte(body.getPositionNo());
    }


    @Override
    public String formatScaled(DetailSnapshotBody body, int maxLen, int scale) {

        return CommonUtils.formatNumber(body.getPositionNo(), maxLen, scale);
    }

    @Override
    public void writeScaled(ByteBuf buf, DetailSnapshotBody body, ScaleConfig scaleConfig) {
        // The value is clamped against scaleConfig first, then written as a single byte like
        // write.
        buf.writeByte(CommonUtils.clampInt(body.getPositionNo(), scaleConfig));
    }

    public static String getFieldName() {
        return FieldNames.mdEntryPositionNo;
    }
}
