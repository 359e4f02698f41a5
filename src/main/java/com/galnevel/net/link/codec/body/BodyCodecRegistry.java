/*
 * Maps message type codes to the singleton codec for each body type. The map is built once when
 * the class loads and is only read after that. A null, empty or unregistered code falls back to
 * EmptyBodyCodec, which writes no body bytes and decodes to a bare BaseMessage.
 */
package com.galnevel.net.link.codec.body;

import com.galnevel.transport.protocol.MessageType;
import com.galnevel.protocol.binary.codec.packet.file.AckBodyCodec;
import com.galnevel.protocol.binary.codec.packet.file.ListBodyCodec;
import com.galnevel.protocol.binary.codec.packet.file.LoginBodyCodec;
import com.galnevel.protocol.binary.codec.packet.file.QueryBodyCodec;
import com.galnevel.protocol.binary.codec.packet.market.GroupBodyCodec;
import com.galnevel.protocol.binary.codec.packet.market.MarketDataBodyCodec;
import com.galnevel.protocol.binary.codec.packet.market.MarketStatusBodyCodec;
import com.galnevel.protocol.binary.codec.packet.market.TextBodyCodec;
import com.galnevel.transport.protocol.message.BaseMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * description: BodyCodecRegistry
 */
public class BodyCodecRegistry {
    /**
     * Keys are the string codes from MessageType. If a code is put twice, only the last codec is
     * kept.
     */
    private static final Map<String, BodyCodec<? extends BaseMessage>> codecs;

    static {
        codecs = new HashMap<>();
        codecs.put(MessageType.CERT.getCode(), CertCodec.getInstance());
        codecs.put(MessageType.SIGN_INSPECTION_REQ.getCode(), SignInspectionReqCodec.getInstance());
        codecs.put(MessageType.SIGN_INSPECTION_RESP.getCode(), SignInspectionRespCodec.getInstance());
        codecs.put(MessageType.LOGIN_REQ.getCode(), LoginReqCodec.getInstance());
        codecs.put(MessageType.LOGIN_RESP.getCode(), LoginRespCodec.getInstance());
        codecs.put(MessageType.LOGOUT.getCode(), LogoutCodec.getInstance());
        codecs.put(MessageType.HEARTBEAT_REQRESP.getCode(), HeartbeatCodec.getInstance());
        codecs.put(MessageType.NOTICE.getCode(), NoticeCodec.getInstance());

        codecs.put(MessageType.FILE_ATTRIBUTE.getCode(), LoginBodyCodec.getInstance());
        codecs.put(MessageType.FILE_DATA.getCode(), AckBodyCodec.getInstance());
        codecs.put(MessageType.FILE_SUB.getCode(), ListBodyCodec.getInstance());
        codecs.put(MessageType.FILE_SUB_RESP.getCode(), QueryBodyCodec.getInstance());

        codecs.put(MessageType.MARKET_SUB.getCode(), GroupBodyCodec.getInstance());
        codecs.put(MessageType.MARKET_SUB_RSP.getCode(), TextBodyCodec.getInstance());

        codecs.put(MessageType.MARKET_STATUS.getCode(), MarketStatusBodyCodec.getInstance());
        codecs.put(MessageType.MARKET_SNAPSHOT.getCode(), MarketDataBodyCodec.getInstance());
    }

    /**
     * For example, the heartbeat code returns HeartbeatCodec. A code with no entry, such as an
     * unknown incoming type, returns EmptyBodyCodec instead of failing.
     */
    public static BodyCodec<? extends BaseMessage> getCodec(String code) {
        if (null == code || code.isEmpty()) {
            return EmptyBodyCodec.getInstance();
        }
        if (codecs.containsKey(code)) {
            return codecs.get(code);
        }
        return EmptyBodyCodec.getInstance();
    }

}
