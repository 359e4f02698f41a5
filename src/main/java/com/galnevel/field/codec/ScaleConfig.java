/*
 * Reads four optional scaling attributes from an XML element and precomputes powers of ten from
 * them for the scaled write path. FieldAccessor parses one instance per field name and caches it.
 */
package com.galnevel.field.codec;

import com.galnevel.compress.CommonUtils;

import org.dom4j.Element;

public class ScaleConfig {
  private static final String fMaxLenKey = "fMaxLen";
  private static final String fScaleKey = "fScale";
  private static final String toMaxLenKey = "toMaxLen";
  private static final String toScaleKey = "toScale";

  private boolean enabled;
  private int fMaxLen;
  private int fScale;
  private int toMaxLen;
  private int toScale;

  /**
   * Precomputed in parse; they stay at 1 when the config is never parsed or is disabled.
   */
  private long fFactor;
  private long toFactor;
  private int scaleDiffFactor;

  public ScaleConfig() {
    enabled = false;
    fMaxLen = 0;
    fScale = 0;
    toMaxLen = 0;
    toScale = 0;

    fFactor = 1;
    toFactor = 1;
    scaleDiffFactor = 1;
  }

  public void parse(Element xml) throws Exception {
    String fMaxLenValue = xml.attributeValue(fMaxLenKey);
    String fScaleValue = xml.attributeValue(fScaleKey);
    String toMaxLenValue = xml.attributeValue(toMaxLenKey);
    String toScaleValue = xml.attributeValue(toScaleKey);
    // Scaling is off only when all four attributes are absent; any one present enables it.
    if (null == fMaxLenValue && null == fScaleValue && null == toMaxLenValue && null == toScaleValue) {
      enabled = false;
      return;
    }

    enabled = true;
    // A present but blank attribute keeps its default 0, and a non-numeric one throws
    // NumberFormatException out of parse.
    if (!CommonUtils.isBlank(fMaxLenValue))
      fMaxLen = Integer.parseInt(fMaxLenValue);
    if (!CommonUtils.isBlank(fScaleValue))
      fScale = Integer.parseInt(fScaleValue);
    if (!CommonUtils.isBlank(toMaxLenValue))
      toMaxLen = Integer.parseInt(toMaxLenValue);
    if (!CommonUtils.isBlank(toScaleValue))
      toScale = Integer.parseInt(toScaleValue);

    // Example: fMaxLen=6 gives fFactor 1000000; fScale=4 with toScale=2 gives scaleDiffFactor 100,
    // and because the difference is absolute, fScale=2 with toScale=4 also gives 100.
    fFactor = (long) Math.pow(10, fMaxLen);
    toFactor = (long) Math.pow(10, toMaxLen);
    scaleDiffFactor = (int) Math.pow(10, Math.abs(fScale - toScale));
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getFMaxLen() {
    return fMaxLen;
  }

  public int getFScale() {
    return fScale;
  }

  public int getToMaxLen() {
    return toMaxLen;
  }

  public int getToScale() {
    return toScale;
  }

  public long getFFactor() {
    return fFactor;
  }

  public long getToFactor() {
    return toFactor;
  }

  public int getScaleDiffFactor() {
    return scaleDiffFactor;
  }
}
