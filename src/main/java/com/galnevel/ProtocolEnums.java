package com.galnevel;

import com.galnevel.config.AppConfig;

/**
 * Enumerations of the upstream data source, the downstream encodings and their message types.
 */
public final class ProtocolEnums {

    private ProtocolEnums() {
    }

    /**
     * Source of the upstream data, from the low two bits of the version flag.
     */
    public enum DataSourceType {
        /**
         * Values run from 0 to 2. A low-two-bit value of 3 has no constant here.
         */
        GROUND_DATA(0, "ground"),
        SATELLITE_DATA(1, "satellite"),
        GENERAL_DATA(2, "general");

        private final int value;
        private final String desc;

        DataSourceType(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public int getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * Encoding of the downstream server a market-data task republishes through.
     */
    public enum EncodingMode {
        BINARY("binary"),
        STEP("step");

        private final String text;

        EncodingMode(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * STEP/FIX MsgType (tag 35) values.
     */
    public enum FixMsgType {
        /**
         * Values are case-sensitive: LOGIN is upper-case "A", while MARKET_STATUS is lower-case
         * "h".
         */
        HEART_BEAT("0"),
        TEST_REQUEST("1"),
        RESEND_REQUEST("2"),
        SESSION_REJECT("3"),
        SEQUENCE_RESET("4"),
        LOGOUT("5"),
        LOGIN("A"),
        MARKET_STATUS("h"),
        MARKET_SNAPSHOT("W");

        private final String msgType;

        FixMsgType(String msgType) {
            this.msgType = msgType;
        }

        public String getMsgType() {
            return msgType;
        }
    }

    /**
     * Message types of the downstream binary protocol, each exactly four bytes.
     */
    public enum SessionMsgType {
        LOGIN("LGIN"),
        LOGOUT("LGOT"),
        HEART_BEAT("HTBT"),
        MD_STATUS("MDST"),
        MD_SNAPSHOT("MDSP");

        private final String msgType;

        SessionMsgType(String msgType) {
            this.msgType = msgType;
        }

        public String getMsgType() {
            return msgType;
        }

        /**
         * Each call encodes again and returns a new array. The four-byte length holds only for a
         * market charset that keeps ASCII letters to one byte each.
         */
        public byte[] getMsgTypeBytes() {
            return msgType.getBytes(AppConfig.getMarketCharset());
        }
    }
}
