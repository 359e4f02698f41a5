/*
 * Turns one field of a source object into a value or buffer bytes, optionally scaled.
 */
package com.galnevel.field.codec;

import io.netty.buffer.ByteBuf;

public interface FieldCodec<V, T> {
  V format(T source);

  void write(ByteBuf out, T source);

  V formatScaled(T source, int maxLen, int scale);

  void writeScaled(ByteBuf out, T source, ScaleConfig config);
}
