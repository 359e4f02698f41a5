/*
 * Holds the string keys that the field codecs return from getFieldName and that FieldAccessor uses
 * to look codecs up.
 */
package com.galnevel.field.codec;

public final class FieldNames {
  /**
   * Lookups match the string value, not the constant name, so callers must pass "mdStreamID" with
   * a capital ID; securityID and tradingSessionID follow the same pattern.
   */
  public static final String mdStreamId = "mdStreamID";
  public static final String securityId = "securityID";
  public static final String symbol = "symbol";
  public static final String preClosePx = "preClosePx";
  public static final String totalVolumeTraded = "totalVolumeTraded";
  public static final String numTrades = "numTrades";
  public static final String totalValueTraded = "totalValueTraded";
  public static final String tradingPhaseCode = "tradingPhaseCode";
  public static final String lastUpdateTime = "lastUpdateTime";
  /**
   * Key of the field that NoMdEntriesCodec writes as a two-byte short.
   */
  public static final String noMdEntries = "noMdEntries";
  public static final String mdEntryType = "mdEntryType";
  public static final String mdEntryPx = "mdEntryPx";
  public static final String mdEntrySize = "mdEntrySize";
  public static final String mdEntryPositionNo = "mdEntryPositionNo";
  public static final String securityType = "securityType";
  public static final String tradSesMode = "tradSesMode";
  public static final String tradingSessionId = "tradingSessionID";
  public static final String totNoRelatedSym = "totNoRelatedSym";
  public static final String tradeDate = "tradeDate";
  public static final String sendingTime = "sendingTime";
  public static final String securityProductsNum = "securityProductsNum";
  public static final String bodyLength = "bodyLength";
}
