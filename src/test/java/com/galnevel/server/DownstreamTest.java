package com.galnevel.server;

import static com.galnevel.Wire.snapshot;
import static com.galnevel.Wire.status;
import static com.galnevel.Wire.wire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.galnevel.ChannelType;
import com.galnevel.ProtocolEnums.SessionMsgType;
import com.galnevel.TaskManager;
import com.galnevel.compress.CommonUtils;
import com.galnevel.config.task.TaskConfigWrapper;
import com.galnevel.config.task.TcpSecondaryTaskConfig;
import com.galnevel.config.task.entity.TcpEzeiAddress.TcpAddressEntry;
import com.galnevel.handler.message.ByteBufWrapper;
import com.galnevel.handler.session.binary.BinaryEncoder;
import com.galnevel.md.processor.AbstractMdProcessor;
import com.galnevel.server.binary.BaseServer;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.template.TemplateManager;
import com.google.gson.reflect.TypeToken;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;

/**
 * Clients of the binary and the STEP server of a market-data task, whose processor is fed as its
 * link feeds it.
 */
public class DownstreamTest {

    private static final char SOH = '\u0001';

    /** The servers of this class run on epoll (-Depoll=true); the other tests' servers on NIO. */
    @BeforeClass
    public static void loadTemplates() throws Exception {
        System.setProperty("epoll", "true");
        TemplateManager.getInstance().loadTemplates();
    }

    private static int port;

    private static AbstractMdProcessor startTask(String name, String pattern) throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Type type = new TypeToken<TaskConfigWrapper<ChannelType, TcpAddressEntry>>() { }.getType();
        TcpSecondaryTaskConfig task = new TcpSecondaryTaskConfig();
        task.loadFromWrapper(CommonUtils.fromJson("{\"taskName\":\"" + name + "\",\"transportType\":1,\"serviceType\":2,"
                + "\"envNum\":\"1\",\"userName\":\"u\",\"password\":\"p\",\"vssDataFlowPattern\":\"" + pattern + "\","
                + "\"vssIp\":\"127.0.0.1\",\"vssPort\":" + port + ",\"flushFile\":false,\"subTypeList\":[\"MTP\"],"
                + "\"addressList\":[{\"remoteIp\":\"127.0.0.1\",\"localIp\":\"127.0.0.1\"}]}", type));
        QuotaStatsRegistry.getInstance().register(name);
        BaseServer<?> server = TaskManager.createServer(name, task.getCommonConfig());
        assertTrue(server.start());
        return TaskManager.createProcessor(name, task, server);
    }

    private static void feed(AbstractMdProcessor processor) {
        processor.process(wire(status(ChannelType.MTP, "T1", 2)));
        processor.process(wire(snapshot(ChannelType.MTP, 20261212, "600000", "600001")));
    }

    // ---- binary: header msgType(4) sendTime(8) seq(8) bodyLength(4), body, checksum(4)

    private static byte[] fixed(String text, int length) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), length);
    }

    private static byte[] frame(String msgType, byte[] body, int checksumDelta) {
        ByteBuffer buffer = ByteBuffer.allocate(24 + body.length + 4);
        buffer.put(fixed(msgType, 4)).putLong(System.currentTimeMillis()).putLong(1).putInt(body.length).put(body);
        byte sum = 0;
        for (int i = 0; i < buffer.position(); i++) {
            sum += buffer.get(i);
        }
        buffer.putInt((0xff & sum) + checksumDelta);
        return buffer.array();
    }

    public static byte[] login(String target, int checksumDelta) {
        ByteBuffer body = ByteBuffer.allocate(74);
        body.put(fixed("VSS01", 32)).put(fixed(target, 32)).putShort((short) 5).put(fixed("tag", 8));
        return frame("LGIN", body.array(), checksumDelta);
    }

    /** Reads frames up to one of the given type, and returns its body. */
    public static ByteBuffer readBinary(Socket socket, String msgType) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            byte[] type = new byte[4];
            in.readFully(type);
            in.readLong();
            in.readLong();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            in.readInt();
            if (msgType.equals(new String(type, StandardCharsets.US_ASCII))) {
                return ByteBuffer.wrap(body);
            }
        }
    }

    /** Reads snapshot frames up to the product of the given security. */
    public static void readBinaryProduct(Socket socket, String securityId) throws IOException {
        ByteBuffer product;
        do {
            product = readBinary(socket, "MDSP");
            product.position(10);
        } while (!securityId.equals(text(product, 8)));
    }

    public static String text(ByteBuffer body, int length) {
        byte[] bytes = new byte[length];
        body.get(bytes);
        return new String(bytes, StandardCharsets.US_ASCII).trim();
    }

    @Test
    public void binaryClientGetsLogonHeartbeatsStatusAndSnapshot() throws Exception {
        AbstractMdProcessor processor = startTask("md-binary", "BINARY");
        try (Socket client = new Socket("127.0.0.1", port); Socket second = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(10000);
            second.setSoTimeout(10000);
            client.getOutputStream().write(login("MDGW", 0));
            assertEquals("MDGW", text(readBinary(client, "LGIN"), 32));
            // the binary login answers before it takes the client slot
            Thread.sleep(300);
            second.getOutputStream().write(login("MDGW", 0));
            assertEquals(106, readBinary(second, "LGOT").getInt());

            feed(processor);
            ByteBuffer status = readBinary(client, "MDST");
            assertEquals(ChannelType.MTP.getType(), status.get());
            assertEquals(1, status.get());
            assertEquals("T1", text(status, 8));
            assertEquals(2, status.getInt());
            for (String securityId : new String[] {"600000", "600001"}) {
                ByteBuffer product = readBinary(client, "MDSP");
                assertEquals(ChannelType.MTP.getType(), product.get());
                assertEquals(20261212, product.getInt());
                assertEquals("MD002", text(product, 5));
                assertEquals(securityId, text(product, 8));
                assertEquals("S" + securityId, text(product, 8));
                assertEquals(10_0000L, product.getLong());
            }
            readBinary(client, "HTBT");
        }
    }

    @Test
    public void aFrameThatFailsToEncodeFailsItsWriteAndReleasesTheRestOfTheBodies() {
        ByteBuf rest = Unpooled.buffer(4);
        EmbeddedChannel channel = new EmbeddedChannel(new BinaryEncoder("md-binary"));
        ChannelFuture write = channel.writeOneOutbound(new ByteBufWrapper(SessionMsgType.MD_STATUS, Arrays.asList(null, rest)));
        assertTrue(write.isDone());
        assertFalse(write.isSuccess());
        assertEquals(0, rest.refCnt());
    }

    @Test
    public void binaryServerRefusesAWrongCompIdAndBadChecksums() throws Exception {
        startTask("md-binary-refuse", "BINARY");
        try (Socket wrongId = new Socket("127.0.0.1", port); Socket badSum = new Socket("127.0.0.1", port)) {
            wrongId.setSoTimeout(10000);
            badSum.setSoTimeout(10000);
            wrongId.getOutputStream().write(login("OTHER", 0));
            assertEquals(202, readBinary(wrongId, "LGOT").getInt());
            for (int i = 0; i < 4; i++) {
                badSum.getOutputStream().write(login("MDGW", 1));
            }
            assertEquals(102, readBinary(badSum, "LGOT").getInt());
        }
    }

    // ---- STEP: tag=value fields separated by SOH

    private static byte[] step(int checksumDelta, String... fields) {
        StringBuilder body = new StringBuilder();
        for (String field : fields) {
            body.append(field).append(SOH);
        }
        String head = "8=FIXT.1.1" + SOH + "9=" + body.length() + SOH + body;
        int sum = 0;
        for (byte b : head.getBytes(StandardCharsets.US_ASCII)) {
            sum += b;
        }
        return (head + "10=" + String.format("%03d", (sum + checksumDelta) & 0xff) + SOH).getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] logon(String target, int checksumDelta) {
        return step(checksumDelta, "35=A", "49=VSS01", "56=" + target, "34=1", "52=20261212-09:30:00.000",
                "98=0", "108=5", "141=Y", "1137=9");
    }

    /** Reads messages up to one holding the given field, and returns it. */
    public static String readStep(Socket socket, String field) throws IOException {
        while (true) {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            String text;
            do {
                int b = socket.getInputStream().read();
                if (b < 0) {
                    throw new IOException("closed before " + field);
                }
                message.write(b);
                text = new String(message.toByteArray(), StandardCharsets.US_ASCII);
            } while (!text.matches("(?s).*\u000110=\\d{3}\u0001"));
            if (text.contains(SOH + field + SOH)) {
                return text;
            }
        }
    }

    @Test
    public void stepClientGetsLogonHeartbeatsStatusAndSnapshot() throws Exception {
        AbstractMdProcessor processor = startTask("md-step", "STEP");
        try (Socket client = new Socket("127.0.0.1", port); Socket second = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(10000);
            second.setSoTimeout(10000);
            client.getOutputStream().write(logon("MDGW", 0));
            assertTrue(readStep(client, "35=A").contains(SOH + "56=VSS01" + SOH));
            second.getOutputStream().write(logon("MDGW", 0));
            assertTrue(readStep(second, "35=5").contains(SOH + "1409=106" + SOH));

            feed(processor);
            String status = readStep(client, "35=h");
            assertTrue(status.contains(SOH + "167=1" + SOH + "339=1" + SOH + "336=T1      " + SOH + "393=2" + SOH));
            assertTrue(readStep(client, "35=W").contains(SOH + "75=20261212" + SOH + "1500=MD002" + SOH + "48=600000  " + SOH));
            assertTrue(readStep(client, "35=W").contains(SOH + "48=600001  " + SOH));
            readStep(client, "35=0");

            // a Reject repeated as a PossDup below the next inbound number leaves that number as it is
            client.getOutputStream().write(step(0, "35=3", "49=VSS01", "56=MDGW", "34=2", "52=20261212-09:30:01.000", "45=1"));
            client.getOutputStream().write(step(0, "35=3", "49=VSS01", "56=MDGW", "34=2", "43=Y", "52=20261212-09:30:01.000", "45=1"));
            client.getOutputStream().write(step(0, "35=1", "49=VSS01", "56=MDGW", "34=3", "52=20261212-09:30:02.000", "112=T3"));
            assertTrue(readStep(client, "112=T3").contains(SOH + "35=0" + SOH));
        }
    }

    @Test
    public void stepServerRefusesAWrongCompIdAndBadChecksums() throws Exception {
        startTask("md-step-refuse", "STEP");
        try (Socket wrongId = new Socket("127.0.0.1", port); Socket badSum = new Socket("127.0.0.1", port)) {
            wrongId.setSoTimeout(10000);
            badSum.setSoTimeout(10000);
            wrongId.getOutputStream().write(logon("OTHER", 0));
            assertTrue(readStep(wrongId, "35=5").contains(SOH + "1409=202" + SOH));
            for (int i = 0; i < 4; i++) {
                badSum.getOutputStream().write(logon("MDGW", 1));
            }
            assertTrue(readStep(badSum, "35=5").contains(SOH + "1409=102" + SOH));
        }
    }
}
