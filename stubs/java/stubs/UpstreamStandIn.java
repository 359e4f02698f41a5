/*
 * Parses the arguments into a map, where a key followed by another key or by nothing becomes the
 * value true, and draws one random mask that every connection and stream shares. Start then binds
 * a Netty server for each TCP port and schedules a multicast task for each UDP stream on a shared
 * two-thread timer. Both paths send through frame, which encodes with PacketCodec, rewrites the
 * version at offset 28, recomputes the tail checksum and, when given a mask, XORs the body after
 * the 30-byte header. Each Session keeps its own challenge, so a sign-in request must follow CERT
 * on the same connection.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.galnevel.ChannelType;
import com.galnevel.FileType;
import com.galnevel.cert.crypto.CipherAlgorithm;
import com.galnevel.cert.crypto.RsaCipher;
import com.galnevel.compress.CommonUtils;
import com.galnevel.net.link.codec.PacketCodec;
import com.galnevel.net.link.codec.PacketDecoder;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.CertMessage;
import com.galnevel.transport.protocol.message.HeartbeatMessage;
import com.galnevel.transport.protocol.message.LoginRequest;
import com.galnevel.transport.protocol.message.LoginResponse;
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

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * STAND-IN for the upstream market-data server, for tries and tests on this machine; it is not
 * the real server. It speaks the gateway's protocol through the gateway's own codecs:
 * <ul>
 * <li>TCP, on each port given: CERT is answered with fresh random data; SIGN_INSPECTION_REQ is
 * checked against the certificate sent with it and answered with the mask, encrypted with that
 * certificate's key; LOGIN_REQ is checked against the user and password given and answered with
 * the version notice; heartbeats are answered; FILE_SUB is answered with the files of the folder
 * given (one subfolder per file type, such as REFERENCE_FILE); MARKET_SUB is answered, then every
 * second each subscribed channel's market status and snapshot, built from the data file given
 * (lines channel|mdStreamId|securityId|symbol|preClosePx|totalVolumeTraded|numTrades|
 * totalValueTraded|tradingPhaseCode).</li>
 * <li>UDP, for each stream given as file|md:group:port:ground|sate: multicast every second on the
 * loopback interface of a heartbeat, a version notice and the files or the market data; ground
 * streams mask the market data with the mask the sign-in hands out.</li>
 * </ul>
 * Arguments: --tcp PORT[,PORT] --udp STREAM[,STREAM] --files DIR --md FILE --user U --password P
 * --refuse-sign (refuses every sign-in) --host IP (127.0.0.1).
 */
public final class UpstreamStandIn {

    private static final int VERSION = 3;
    private static final int ENCRYPTED_MASK = 0b100;
    private static final int GROUND = 0b00;
    private static final int SATELLITE = 0b01;
    private static final int HEADER_LENGTH = 30;
    private static final int BLOCK = 1024;

    private final Map<String, String> options = new LinkedHashMap<>();
    private final byte[] mask = new byte[16];
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    private final AtomicInteger taskNo = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000));
    private EventLoopGroup group;

    private UpstreamStandIn(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String key = args[i].replaceFirst("^--", "");
            boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
            options.put(key, flag ? "true" : args[++i]);
        }
        random.nextBytes(mask);
    }

    public static void main(String[] args) throws Exception {
        new UpstreamStandIn(args).start();
    }

    /**
     * Starts the stand-in in this JVM; close() ends it.
     */
    public static UpstreamStandIn launch(String... args) throws Exception {
        UpstreamStandIn standIn = new UpstreamStandIn(args);
        standIn.start();
        return standIn;
    }

    public void close() {
        timer.shutdownNow();
        group.shutdownGracefully();
    }

    private String option(String key, String fallback) {
        return options.getOrDefault(key, fallback);
    }

    private void start() throws Exception {
        group = new NioEventLoopGroup(2);
        String host = option("host", "127.0.0.1");
        for (String port : option("tcp", "").split(",")) {
            if (!port.isEmpty()) {
                new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                        .childHandler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel ch) {
                                ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(1 << 20, 0, 4, -4, 0))
                                        .addLast(new PacketDecoder("stand-in"))
                                        .addLast(new FrameEncoder())
                                        .addLast(new Session());
                            }
                        }).bind(host, Integer.parseInt(port)).sync();
                System.out.println("stand-in listening on tcp " + host + ":" + port);
            }
        }
        for (String stream : option("udp", "").split(",")) {
            if (!stream.isEmpty()) {
                multicast(stream.split(":"), host);
            }
        }
    }

    // ---- frames

    /**
     * One frame through the gateway's codec; a version other than the default is patched in and
     * the tail checksum taken again, and a mask is applied to the body after it.
     */
    static ByteBuf frame(BaseMessage body, long sequence, int version, byte[] mask) throws Exception {
        ByteBuf buffer = Unpooled.buffer();
        PacketCodec.encodePacket(Packet.create(body), sequence, buffer);
        int tail = buffer.writerIndex() - 4;
        buffer.setShort(28, version);
        buffer.setInt(tail, CommonUtils.checksumRange(buffer, 0, tail));
        for (int i = HEADER_LENGTH; null != mask && i < tail; i++) {
            buffer.setByte(i, buffer.getByte(i) ^ mask[(i - HEADER_LENGTH) % mask.length]);
        }
        return buffer;
    }

    /** Outgoing frames of one TCP session, numbered from 1. */
    private static final class FrameEncoder extends MessageToByteEncoder<Object> {
        private long sequence;

        @Override
        protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
            BaseMessage body = msg instanceof Packet ? ((Packet) msg).getBody() : (BaseMessage) msg;
            int version = body instanceof SignInspectionResponse ? VERSION | ENCRYPTED_MASK : VERSION;
            ByteBuf frame = frame(body, ++sequence, version, null);
            out.writeBytes(frame);
            frame.release();
        }
    }

    // ---- TCP session

    private final class Session extends SimpleChannelInboundHandler<Packet> {
        private byte[] challenge;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Packet packet) throws Exception {
            String type = packet.getHeader().getMsgType();
            BaseMessage body = packet.getBody();
            if (MessageType.CERT.getCode().equals(type)) {
                challenge = new byte[CertMessage.CERT_LENGTH];
                random.nextBytes(challenge);
                CertMessage cert = new CertMessage();
                cert.setCertData(challenge);
                ctx.writeAndFlush(cert);
            } else if (MessageType.SIGN_INSPECTION_REQ.getCode().equals(type)) {
                ctx.writeAndFlush(signResponse((SignInspectionRequest) body));
            } else if (MessageType.LOGIN_REQ.getCode().equals(type)) {
                ctx.writeAndFlush(loginResponse((LoginRequest) body));
            } else if (MessageType.HEARTBEAT_REQRESP.getCode().equals(type)) {
                ctx.writeAndFlush(new HeartbeatMessage());
            } else if (MessageType.FILE_SUB.getCode().equals(type)) {
                FileSubResponse response = new FileSubResponse();
                response.setResponseCode((short) 0);
                response.setResponseText("file sub ok");
                ctx.writeAndFlush(response);
                for (BaseMessage message : files(((FileSubMessage) body).getFileTypes())) {
                    ctx.write(message);
                }
                ctx.flush();
            } else if (MessageType.MARKET_SUB.getCode().equals(type)) {
                MarketSubResponse response = new MarketSubResponse();
                response.setResponseCode((short) 0);
                response.setResponseText("md sub ok");
                ctx.writeAndFlush(response);
                List<ChannelType> channels = ((MarketSubMessage) body).getSecurityTypes();
                Channel channel = ctx.channel();
                timer.scheduleAtFixedRate(() -> {
                    if (channel.isActive()) {
                        for (BaseMessage message : marketData(channels)) {
                            channel.write(message);
                        }
                        channel.flush();
                    }
                }, 0, 1, TimeUnit.SECONDS);
            }
        }

        private SignInspectionResponse signResponse(SignInspectionRequest request) throws Exception {
            SignInspectionResponse response = new SignInspectionResponse();
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(request.getCert()));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(cert.getPublicKey());
            signature.update(challenge);
            boolean signed = !options.containsKey("refuse-sign") && signature.verify(request.getSignature());
            byte[] data = signed ? RsaCipher.getInstance().encrypt(mask, cert.getPublicKey()) : new byte[0];
            response.setResponseCode((short) (signed ? 0 : 1));
            response.setResponseText(signed ? "sign ok" : "sign refused");
            response.setResultFlag(CipherAlgorithm.RSA.getType());
            response.setDataLength((short) data.length);
            response.setData(data);
            return response;
        }

        private LoginResponse loginResponse(LoginRequest request) {
            boolean known = option("user", "mdgw").equals(request.getDeviceId().trim())
                    && option("password", "mdgw").equals(request.getToken().trim());
            LoginResponse response = new LoginResponse();
            response.setResponseCode((short) (known ? 0 : 1));
            response.setSessionTimeout((short) 2);
            response.setSessionId(known ? notice() + "text=welcome|" : "text=unknown user|");
            return response;
        }
    }

    private String notice() {
        return "v1=" + option("lowest-version", "1.0.0") + "|v2=" + option("upgrade-version", "1.0.0") + "|";
    }

    // ---- content

    /** Each file of the folder of a subscribed type: its attribute, then its data blocks. */
    private List<BaseMessage> files(List<FileType> types) throws IOException {
        List<BaseMessage> messages = new ArrayList<>();
        for (FileType type : types) {
            File[] files = new File(option("files", "stubs/data/files"), type.name()).listFiles(File::isFile);
            for (File file : null == files ? new File[0] : files) {
                int number = taskNo.incrementAndGet();
                byte[] content = Files.readAllBytes(file.toPath());
                FileAttributeMessage attribute = new FileAttributeMessage();
                attribute.setInstrumentId(file.getName());
                attribute.setExchangeCode("STANDIN");
                attribute.setFileName(file.getName());
                attribute.setAttributeCount(content.length);
                attribute.setFlag(type.getFileType());
                attribute.setFileType((byte) 0);
                attribute.setFileStatus((byte) 0);
                attribute.setCreateTime(number);
                attribute.setModifyTime((int) (file.lastModified() / 1000));
                messages.add(attribute);
                for (int offset = 0; offset < content.length || 0 == offset; offset += BLOCK) {
                    byte[] block = Arrays.copyOfRange(content, offset, Math.min(content.length, offset + BLOCK));
                    FileDataMessage data = new FileDataMessage();
                    data.setFileId(number);
                    data.setFlag(type.getFileType());
                    data.setOffset(offset);
                    data.setBlockSize(content.length);
                    data.setDataLength((short) block.length);
                    data.setData(block);
                    messages.add(data);
                }
            }
        }
        return messages;
    }

    /** Each subscribed channel of the data file: its status, then its snapshot. */
    private List<BaseMessage> marketData(List<ChannelType> channels) {
        Map<ChannelType, List<MarketSnapshot.SnapshotItem>> items = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(new File(option("md", "stubs/data/md.txt")).toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\|");
                if (line.trim().isEmpty() || line.startsWith("#") || f.length < 9) {
                    continue;
                }
                MarketSnapshot.SnapshotItem item = new MarketSnapshot.SnapshotItem();
                item.setMdStreamId(f[1]);
                item.setSecurityId(f[2]);
                item.setSymbol(f[3]);
                item.setPreClosePx(Long.parseLong(f[4]));
                item.setTotalVolumeTraded(Long.parseLong(f[5]));
                item.setNumTrades(Long.parseLong(f[6]));
                item.setTotalValueTraded(Long.parseLong(f[7]));
                item.setTradingPhaseCode(f[8]);
                item.setLastUpdateTime(Integer.parseInt(new SimpleDateFormat("HHmmssSS").format(new Date())));
                item.setSubItems(new ArrayList<>());
                item.setItemLength(item.length());
                items.computeIfAbsent(ChannelType.valueOf(f[0]), k -> new ArrayList<>()).add(item);
            }
        } catch (IOException e) {
            System.err.println("stand-in md data unreadable: " + e);
        }
        List<BaseMessage> messages = new ArrayList<>();
        for (ChannelType channel : channels) {
            List<MarketSnapshot.SnapshotItem> channelItems = items.get(channel);
            if (null == channelItems) {
                continue;
            }
            MarketStatusMessage status = new MarketStatusMessage();
            status.setSecurityType(channel.getType());
            status.setTradeSesMode((byte) 1);
            status.setTradingSessionId("T1");
            status.setTotNoRelatedSym(channelItems.size());
            messages.add(status);
            MarketSnapshot snapshot = new MarketSnapshot();
            snapshot.setMarketState(channel.getType());
            snapshot.setTradeState((byte) 1);
            snapshot.setSnapshotTime(CommonUtils.currentTimestamp());
            snapshot.setTradeDate(Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date())));
            snapshot.setUpdateType("001");
            snapshot.setItems(channelItems);
            snapshot.setEntryCount(channelItems.size());
            messages.add(snapshot);
        }
        return messages;
    }

    // ---- UDP

    /** stream = kind:group:port:transport, multicast every second on the host's interface. */
    private void multicast(String[] stream, String host) throws IOException {
        boolean file = "file".equals(stream[0]);
        boolean ground = "ground".equals(stream[3]);
        InetSocketAddress target = new InetSocketAddress(stream[1], Integer.parseInt(stream[2]));
        DatagramChannel channel = DatagramChannel.open(StandardProtocolFamily.INET);
        channel.setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByInetAddress(InetAddress.getByName(host)));
        long[] sequence = {0};
        int version = VERSION & ~0b11 | (ground ? GROUND : SATELLITE);
        timer.scheduleAtFixedRate(() -> {
            try {
                List<BaseMessage> messages = new ArrayList<>();
                messages.add(new HeartbeatMessage());
                NoticeMessage notice = new NoticeMessage();
                notice.setNoticeText(notice());
                messages.add(notice);
                messages.addAll(file ? files(Arrays.asList(FileType.values()))
                        : marketData(Arrays.asList(ChannelType.values())));
                for (BaseMessage message : messages) {
                    boolean masked = ground && (message instanceof MarketStatusMessage || message instanceof MarketSnapshot);
                    ByteBuf frame = frame(message, ++sequence[0], masked ? version | ENCRYPTED_MASK : version,
                            masked ? mask : null);
                    channel.send(frame.nioBuffer(), target);
                    frame.release();
                }
            } catch (Exception e) {
                System.err.println("stand-in multicast " + target + " failed: " + e);
            }
        }, 0, 1, TimeUnit.SECONDS);
        System.out.println("stand-in multicasting " + stream[0] + " on " + target + (ground ? " (ground)" : " (satellite)"));
    }
}
