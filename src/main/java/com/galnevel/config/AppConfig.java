/*
 * Holds the gateway's process-wide settings in static fields that start with built-in defaults and
 * are overwritten by load(). load() reads ./cfg/mdgw.properties, turns it into a string map
 * through ConfigValues, and replaces each field whose key is present and non-empty. The getters
 * return the current values, so a caller that reads before load() sees the defaults. The two
 * Charset fields are rebuilt from their name strings during load, and msgProcessPoolCapacity is
 * clamped to MessageConstant's capacity range. The fields are neither volatile nor locked, so Java
 * gives no visibility guarantee for values written by load() to threads that are already running.
 */
package com.galnevel.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 应用配置.
 *
 */
public final class AppConfig {
    /** Logger. */
    private static final Logger LOG = LogManager.getLogger(AppConfig.class);

    /** 配置文件相对路径. */
    private static final String CONFIG_PATH = "./cfg/mdgw.properties";

    /** EzEI 端口. */
    private static String fileTcpPort = "10@@8";
    /**
     * Like fileTcpPort above, every channel port is kept as a string and replaced, trimmed, from
     * its ezei.* key; nothing in this class parses or range-checks them.
     */
    private static String fileUdpCertPort = "10@@7";
    private static String fileUdpGroundPort = "37@@";
    private static String fileUdpSatePort = "38@@";
    private static String mdTcpPort = "10@@5";
    private static String mdUdpCertPort = "10@@6";
    private static String mdUdpGroundPort = "35@@";
    private static String mdUdpSatePort = "36@@";

    /**HttpServer 端口. */
    private static int httpServerPort = 9898;
    /**行情通道链路切换循环次数. */
    private static int linkSwitchLoopNum = 2;
    /**MTP行情文件序列号与链路编号对应偏移量. */
    private static int mtpMdFileOffset = 0;
    /**DTP行情文件序列号与链路编号对应偏移量. */
    private static int dtpMdFileOffset = 3;
    /**ATP行情文件序列号与链路编号对应偏移量. */
    private static int atpMdFileOffset = 1;

    /** MDGW version. */
    private static String mdgwVersion  = "Unknown";
    /** MDGW protocolversion. */
    private static String mdgwProtocolVersion = "Unknown";
    /**数据版本. */
    private static String vssApplVerId  = "Unknown";
    /**临时存储的目录. */
    private static String tmpDir = "./tmp/";
    /** 缓存大小. */
    private static int receiveBufSize = 4194304;
    /** 缓存大小上限. */
    private static int receiveBufLimit = 4194304;
    /** 消息处理池容量, 加载后限定在 [1000, 100000]. */
    private static int msgProcessPoolCapacity = 5000;
    /** 文件转出是本地缓存回流的报文个数. */
    private static int cacheBackflowLimit = 10;
    /** 网间UDP通道读取心跳包超时.*/
    private static int udpHeartbtReadTimeout = 5;
    /**行情文件扫描周期.*/
    private static int mdFileSchedulePeriod = 100;

    /** vss worker threadpool core size . */
    private static int vssWorkerThreadNum = 3;

    /** 厂商代码. */
    private static String mdgwCompId  =  "MDGW";
    /** default 默认字符集代码. */
    private static String defaultCharsetFormat  =  "UTF-8";
    /**
     * Built from defaultCharsetFormat during class initialization, so it is usable before load();
     * load() recomputes it, and Charset.forName throws for an unknown or unsupported name.
     */
    private static Charset defaultCharset  =  Charset.forName(defaultCharsetFormat);
    /** market 字符集代码. */
    private static String marketCharsetFormat  =  "GBK";
    /**
     * Rebuilt by load() right after marketCharsetFormat so the name and the Charset stay in step.
     */
    private static Charset marketCharset  =  Charset.forName(marketCharsetFormat);
    /** cert file路径. */
    private static String certFilePath  =  null;
    /** priv file路径. */
    private static String privFilePath  =  null;
    /** priv file 密码. */
    private static String privFilePin  =  null;
    /** pfx cert file路径. */
    private static String pfxCertFilePath  =  null;
    /** pfx 密码. */
    private static String pfxPin  =  null;
    /** 缺省待写入整数的高位标识. */
    private static byte byteFlag  =  0x1;

    /**
     * This group is read from tcp.conn.timeout, enable.multi.thread.template,
     * multi.thread.template.num, single.ctrl and enable.ts; the boolean keys count only a
     * case-insensitive "true" as true.
     */
    private static int tcpConnTimeout = 10000;
    private static boolean enableMultiThreadTemplate = false;
    private static int multiThreadTemplateNum = 4;
    private static int singleCtrl = 1;
    private static boolean enableTs = false;
    // retry interval 0.5s, timeout 3s
    public static final int RETRY_INTERVAL = 500;
    /**
     * Fixed in code rather than read from the properties; 3000 / 500 gives six retry intervals
     * within the timeout.
     */
    public static final int RETRY_TIMEOUT = 3000;

    /**
     * 加载配置文件.
     *
     * @throws IOException
     */
    public static void load() throws IOException {
        LOG.info("Reading configuration: {}", CONFIG_PATH);

        final Properties properties = new Properties();
        // The file is decoded with whatever defaultCharset holds before this call (UTF-8 on a
        // first load), because default.charset.format read below only applies afterwards; a
        // missing file throws out of load with every field unchanged.
        try (InputStreamReader fr = new InputStreamReader(new FileInputStream(new File(CONFIG_PATH)), getDefaultCharset())) {
            properties.load(fr);
        }

        // Each getter below passes the current field as its default, so an absent key keeps the
        // value; a malformed number throws NumberFormatException midway and leaves the fields
        // assigned before it already updated.
        final Map<String, String> map = ConfigValues.toMap(properties);

        fileTcpPort = ConfigValues.getString(map, "ezei.file.tcp.port", fileTcpPort);
        fileUdpCertPort = ConfigValues.getString(map, "ezei.file.udp.cert.port", fileUdpCertPort);
        fileUdpGroundPort = ConfigValues.getString(map, "ezei.file.udp.ground.port", fileUdpGroundPort);
        fileUdpSatePort = ConfigValues.getString(map, "ezei.file.udp.sate.port", fileUdpSatePort);
        mdTcpPort = ConfigValues.getString(map, "ezei.md.tcp.port", mdTcpPort);
        mdUdpCertPort = ConfigValues.getString(map, "ezei.md.udp.cert.port", mdUdpCertPort);
        mdUdpGroundPort = ConfigValues.getString(map, "ezei.md.udp.ground.port", mdUdpGroundPort);
        mdUdpSatePort = ConfigValues.getString(map, "ezei.md.udp.sate.port", mdUdpSatePort);

        // getInt does not trim, and Properties keeps trailing whitespace, so "9898 " here makes
        // the parse fail.
        httpServerPort = ConfigValues.getInt(map, "http.server.port", httpServerPort);
        linkSwitchLoopNum = ConfigValues.getInt(map, "link.switch.loop.num", linkSwitchLoopNum);
        mtpMdFileOffset = ConfigValues.getInt(map, "mtp.md.file.offset", mtpMdFileOffset);
        dtpMdFileOffset = ConfigValues.getInt(map, "dtp.md.file.offset", dtpMdFileOffset);
        atpMdFileOffset = ConfigValues.getInt(map, "atp.md.file.offset", atpMdFileOffset);

        mdgwVersion = ConfigValues.getString(map, "mdgw.version",   mdgwVersion);
        mdgwProtocolVersion = ConfigValues.getString(map, "mdgw.protocol.version", mdgwProtocolVersion);
        vssApplVerId = ConfigValues.getString(map, "vss.appl.ver.id", vssApplVerId);

        tmpDir = ConfigValues.getString(map, "tmp.dir", tmpDir);

        receiveBufSize = ConfigValues.getInt(map, "receive.buf.size", receiveBufSize);

        tcpConnTimeout = ConfigValues.getInt(map, "tcp.conn.timeout", tcpConnTimeout);
        // Any value other than a case-insensitive "true" sets false; an empty value keeps the
        // current setting.
        enableMultiThreadTemplate = ConfigValues.getBoolean(map, "enable.multi.thread.template", enableMultiThreadTemplate);
        multiThreadTemplateNum = ConfigValues.getInt(map, "multi.thread.template.num", multiThreadTemplateNum);
        singleCtrl = ConfigValues.getInt(map, "single.ctrl", singleCtrl);
        enableTs = ConfigValues.getBoolean(map, "enable.ts", enableTs);

        msgProcessPoolCapacity = ConfigValues.getInt(map, "msg.process.pool.capacity", msgProcessPoolCapacity);
        cacheBackflowLimit = ConfigValues.getInt(map, "cache.backflow.limit", cacheBackflowLimit);
        udpHeartbtReadTimeout = ConfigValues.getInt(map, "udp.heartbt.read.timeout", udpHeartbtReadTimeout);
        mdFileSchedulePeriod = ConfigValues.getInt(map, "md.file.schedule.period", mdFileSchedulePeriod);
        vssWorkerThreadNum = ConfigValues.getInt(map, "vss.worker.thread.num", vssWorkerThreadNum);

        mdgwCompId = ConfigValues.getString(map, "mdgw.comp.id", mdgwCompId);
        defaultCharsetFormat = ConfigValues.getString(map, "default.charset.format", defaultCharsetFormat);
        // Recomputed immediately so getDefaultCharset matches the new name; an invalid name throws
        // here and skips every assignment below.
        defaultCharset = Charset.forName(defaultCharsetFormat);
        marketCharsetFormat = ConfigValues.getString(map, "market.charset.format", marketCharsetFormat);
        marketCharset = Charset.forName(marketCharsetFormat);

        // The certificate paths and pins stay null unless their keys are present.
        certFilePath = ConfigValues.getString(map, "cert.path.certFile", certFilePath);
        privFilePath = ConfigValues.getString(map, "cert.path.privFile", privFilePath);
        privFilePin = ConfigValues.getString(map, "privFile.pin", privFilePin);
        pfxCertFilePath = ConfigValues.getString(map, "cert.path.pfxCertFile", pfxCertFilePath);
        pfxPin = ConfigValues.getString(map, "pfx.pin", pfxPin);

        // Clamps into [getMinCapacity(), getMaxCapacity()] = [1000, 100000]: 200000 becomes
        // min(100000, max(1000, 200000)) = 100000, and 500 becomes min(100000, max(1000, 500)) =
        // 1000.
        if (msgProcessPoolCapacity > MessageConstant.getMaxCapacity()
                || msgProcessPoolCapacity < MessageConstant.getMinCapacity()) {
            LOG.warn("msgProcessPoolCapacity exceed max or min value.");
            msgProcessPoolCapacity = Math.max(MessageConstant.getMinCapacity(), msgProcessPoolCapacity);
            msgProcessPoolCapacity = Math.min(MessageConstant.getMaxCapacity(), msgProcessPoolCapacity);
            LOG.warn("msgProcessPoolCapacity exceed max or min value. update min value:{}", msgProcessPoolCapacity);
        }

        // Logged only after every assignment succeeds, so its absence in the log points to a
        // failure earlier in load.
        LOG.info("mdgw v{}, protocol v{}", mdgwVersion, mdgwProtocolVersion);

    }

    public static String getFileTcpPort() {
        return fileTcpPort;
    }

    public static String getFileUdpCertPort() {
        return fileUdpCertPort;
    }

    public static String getFileUdpGroundPort() {
        return fileUdpGroundPort;
    }

    public static String getFileUdpSatePort() {
        return fileUdpSatePort;
    }

    public static String getMdTcpPort() {
        return mdTcpPort;
    }

    public static String getMdUdpCertPort() {
        return mdUdpCertPort;
    }

    public static String getMdUdpGroundPort() {
        return mdUdpGroundPort;
    }

    public static String getMdUdpSatePort() {
        return mdUdpSatePort;
    }

    public static int getHttpServerPort() {
        return httpServerPort;
    }
    public static int getLinkSwitchLoopNum() {
        return linkSwitchLoopNum;
    }
    public static int getMtpMdFileOffset() {
        return mtpMdFileOffset;
    }
    public static int getDtpMdFileOffset() {
        return dtpMdFileOffset;
    }
    public static int getAtpMdFileOffset() {
        return atpMdFileOffset;
    }

    public static String getDefaultCharsetFormat() {
        return defaultCharsetFormat;
    }

    /**
     * Also used by load() to decode the properties file and by TaskConfigManager to write the task
     * JSON files.
     */
    public static Charset getDefaultCharset() {
        return defaultCharset;
    }

    public static String getMarketCharsetFormat() {
        return marketCharsetFormat;
    }

    public static Charset getMarketCharset() {
        return marketCharset;
    }

    public static String getMdgwVersion() {
        return mdgwVersion;
    }

    public static String getMdgwProtocolVersion() {
        return mdgwProtocolVersion;
    }

    public static String getVssApplVerId() {
        return vssApplVerId;
    }

    public static String getTmpDir() {
        return tmpDir;
    }

    public static int getReceiveBufSize() {
        return receiveBufSize;
    }

    /**
     * load() reads no key for this, so it returns the initial 4194304.
     */
    public static int getReceiveBufLimit() {
        return receiveBufLimit;
    }

    /**
     * Within [1000, 100000] after load(); before load it returns the default 5000.
     */
    public static int getMsgProcessPoolCapacity() {
        return msgProcessPoolCapacity;
    }

    public static int getCacheBackflowLimit() {
        return cacheBackflowLimit;
    }

    public static int getUdpHeartbtReadTimeout() {
        return udpHeartbtReadTimeout;
    }

    public static int getMdFileSchedulePeriod() {
        return mdFileSchedulePeriod;
    }

    public static int getVssWorkerThreadNum() {
        return vssWorkerThreadNum;
    }

    public static String getMdgwCompId() {
        return mdgwCompId;
    }

    /**
     * null until load() finds cert.path.certFile; the same holds for the other certificate getters
     * below.
     */
    public static String getCertFilePath() {
        return certFilePath;
    }

    public static String getPrivFilePath() {
        return privFilePath;
    }

    public static int getTcpConnTimeout() {
        return tcpConnTimeout;
    }

    public static int getSingleCtrl() {
        return singleCtrl;
    }

    public static boolean isEnableMultiThreadTemplate() {
        return enableMultiThreadTemplate;
    }

    public static int getMultiThreadTemplateNum() {
        return multiThreadTemplateNum;
    }

    public static boolean isEnableTs() {
        return enableTs;
    }

    /**
     * Fixed at 0x1; load() does not change it.
     */
    public static byte getByteFlag() {
        return byteFlag;
    }

    public static String getPfxCertFilePath() {
        return pfxCertFilePath;
    }

    /**
     * Returns the trimmed value of pfx.pin, or null when the key is absent.
     */
    public static String getPfxPin() {
        return pfxPin;
    }

    public static String getPrivFilePin() {
        return privFilePin;
    }
}
