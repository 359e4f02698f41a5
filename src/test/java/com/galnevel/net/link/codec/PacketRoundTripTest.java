package com.galnevel.net.link.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.galnevel.ChannelType;
import com.galnevel.FileType;
import com.galnevel.Wire;
import com.galnevel.compress.CommonUtils;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.CertMessage;
import com.galnevel.transport.protocol.message.HeartbeatMessage;
import com.galnevel.transport.protocol.message.LoginRequest;
import com.galnevel.transport.protocol.message.LoginResponse;
import com.galnevel.transport.protocol.message.LogoutRequest;
import com.galnevel.transport.protocol.message.NoticeMessage;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.SignInspectionRequest;
import com.galnevel.transport.protocol.message.SignInspectionResponse;
import com.galnevel.transport.protocol.message.file.FileAttributeMessage;
import com.galnevel.transport.protocol.message.file.FileDataMessage;
import com.galnevel.transport.protocol.message.file.FileSubMessage;
import com.galnevel.transport.protocol.message.file.FileSubResponse;
import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.transport.protocol.message.market.MarketStatusMessage;
import com.galnevel.transport.protocol.message.market.MarketSubMessage;
import com.galnevel.transport.protocol.message.market.MarketSubResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.EncoderException;


public class PacketRoundTripTest {

    /** Fixed-width strings come back space padded; the rest must be equal. */
    private static JsonElement trimmed(JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(e.getAsString().trim());
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                o.add(entry.getKey(), trimmed(entry.getValue()));
            }
            return o;
        }
        if (e.isJsonArray()) {
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(trimmed(x)));
            return a;
        }
        return e;
    }

    private static void roundTrip(BaseMessage body) {
        Packet packet = Wire.wire(body);
        assertEquals(body.getMsgType(), packet.getHeader().getMsgType());
        assertEquals(body.getClass(), packet.getBody().getClass());
        assertEquals(trimmed(new JsonParser().parse(CommonUtils.toJson(body))),
                trimmed(new JsonParser().parse(CommonUtils.toJson(packet.getBody()))));
    }

    private static MarketSnapshot snapshot() {
        MarketSnapshot.IndexSnapshotBody index = new MarketSnapshot.IndexSnapshotBody();
        index.setMdEntryType("3");
        index.setPx(3120_5000L);
        MarketSnapshot.SnapshotItem indexItem = item("MD001", "000001", Arrays.asList(index));

        List<MarketSnapshot.SnapshotBody> details = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            MarketSnapshot.DetailSnapshotBody detail = new MarketSnapshot.DetailSnapshotBody();
            detail.setMdEntryType(i == 0 ? "0" : "1");
            detail.setPx(10_5000L + i);
            detail.setSize(300 + i);
            detail.setPositionNo((byte) (i + 1));
            details.add(detail);
        }
        MarketSnapshot.SnapshotItem detailItem = item("MD002", "600000", details);

        MarketSnapshot snapshot = new MarketSnapshot();
        snapshot.setMarketState(ChannelType.MTP.getType());
        snapshot.setTradeState((byte) 1);
        snapshot.setSnapshotTime(20261212093000000L);
        snapshot.setTradeDate(20261212);
        snapshot.setUpdateType("001");
        snapshot.setItems(new ArrayList<>(Arrays.asList(indexItem, detailItem)));
        snapshot.setEntryCount(2);
        return snapshot;
    }

    private static MarketSnapshot.SnapshotItem item(String mdStreamId, String securityId,
            List<MarketSnapshot.SnapshotBody> bodies) {
        MarketSnapshot.SnapshotItem item = new MarketSnapshot.SnapshotItem();
        item.setMdStreamId(mdStreamId);
        item.setSecurityId(securityId);
        item.setSymbol("NAME" + securityId.substring(4));
        item.setPreClosePx(99_0000L);
        item.setTotalVolumeTraded(123456L);
        item.setNumTrades(789L);
        item.setTotalValueTraded(98765432L);
        item.setTradingPhaseCode("T111");
        item.setLastUpdateTime(93000000);
        item.setSubItems(bodies);
        item.setNoMdEntries(bodies.size());
        item.setItemLength(item.length());
        return item;
    }

    @Test
    public void aPlaceholderSubItemIsNeitherWrittenNorCounted() {
        MarketSnapshot withPlaceholder = snapshot();
        withPlaceholder.getItems().get(1).getSubItems().add(1, new MarketSnapshot.EmptySnapshotBody());
        assertEquals(trimmed(new JsonParser().parse(CommonUtils.toJson(snapshot()))),
                trimmed(new JsonParser().parse(CommonUtils.toJson(Wire.wire(withPlaceholder).getBody()))));
    }

    @Test
    public void aBodyThatFailsToEncodeFailsTheWriteAndSendsNothing() {
        EmbeddedChannel channel = new EmbeddedChannel(new PacketEncoder("test"));
        try {
            channel.writeOutbound(Packet.create(new NoticeMessage()));
            fail("a notice without text was written");
        } catch (EncoderException expected) {
            assertNull(channel.readOutbound());
        }
    }

    @Test
    public void everyRegisteredMessageComesBackEqual() {
        CertMessage cert = new CertMessage();
        cert.setCertData(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        roundTrip(cert);

        SignInspectionRequest signReq = new SignInspectionRequest();
        signReq.setType((byte) 0);
        signReq.setMode((byte) 1);
        signReq.setSignatureLength((short) 3);
        signReq.setSignature(new byte[] {9, 8, 7});
        signReq.setCertLength((short) 2);
        signReq.setCert(new byte[] {5, 6});
        roundTrip(signReq);

        SignInspectionResponse signResp = new SignInspectionResponse();
        signResp.setResponseCode((short) 0);
        signResp.setResponseText("ok");
        signResp.setResultFlag((byte) 1);
        signResp.setDataLength((short) 4);
        signResp.setData(new byte[] {1, 3, 5, 7});
        roundTrip(signResp);

        LoginRequest login = new LoginRequest();
        login.setAccountId("MDGW");
        login.setPassword("pw");
        login.setDeviceId("dev");
        login.setToken("tok");
        login.setVersion((short) 3);
        login.setClientIp("1.0");
        login.setClientMac("2.0");
        roundTrip(login);

        LoginResponse loginResp = new LoginResponse();
        loginResp.setResponseCode((short) 0);
        loginResp.setSessionTimeout((short) 5);
        loginResp.setSessionId("session");
        roundTrip(loginResp);

        LogoutRequest logout = new LogoutRequest();
        logout.setResultCode((short) 0);
        logout.setLogoutReason("bye");
        roundTrip(logout);

        roundTrip(new HeartbeatMessage());

        NoticeMessage notice = new NoticeMessage();
        notice.setNoticeText("1.0.0|1.2.0");
        roundTrip(notice);

        FileAttributeMessage attr = new FileAttributeMessage();
        attr.setInstrumentId("instr");
        attr.setExchangeCode("EX");
        attr.setFileName("ref.txt");
        attr.setAttributeCount(11);
        attr.setFlag(FileType.REFERENCE_FILE.getFileType());
        attr.setFileType((byte) 0);
        attr.setFileStatus((byte) 0);
        attr.setCreateTime(7);
        attr.setModifyTime(8);
        roundTrip(attr);

        FileDataMessage data = new FileDataMessage();
        data.setFileId(7);
        data.setFlag(FileType.REFERENCE_FILE.getFileType());
        data.setOffset(0);
        data.setBlockSize(11);
        data.setDataLength((short) 5);
        data.setData("hello".getBytes());
        roundTrip(data);

        FileSubMessage fileSub = new FileSubMessage();
        fileSub.setFileTypes(Arrays.asList(FileType.REFERENCE_FILE, FileType.NOTICE_FILE));
        fileSub.setSubCount((short) 2);
        roundTrip(fileSub);

        FileSubResponse fileSubResp = new FileSubResponse();
        fileSubResp.setResponseCode((short) 0);
        fileSubResp.setResponseText("sub ok");
        roundTrip(fileSubResp);

        MarketSubMessage mdSub = new MarketSubMessage();
        mdSub.setSecurityTypes(Arrays.asList(ChannelType.MTP, ChannelType.ATP));
        mdSub.setSubCount((short) 2);
        roundTrip(mdSub);

        MarketSubResponse mdSubResp = new MarketSubResponse();
        mdSubResp.setResponseCode((short) 0);
        mdSubResp.setResponseText("md ok");
        roundTrip(mdSubResp);

        MarketStatusMessage status = new MarketStatusMessage();
        status.setSecurityType(ChannelType.DTP.getType());
        status.setTradeSesMode((byte) 1);
        status.setTradingSessionId("T1");
        status.setTotNoRelatedSym(42);
        roundTrip(status);

        roundTrip(snapshot());
    }
}
