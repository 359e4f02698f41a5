/*
 * Provides stateless helpers for message handling: date and timestamp formatting, an 8-bit
 * additive checksum over byte arrays and Netty buffers, skipping message bytes beyond the known
 * layout, JSON and XML loading, decoding bits of a flag byte, fixed-point number formatting,
 * clamping against ScaleConfig limits, and listing local IPv4 addresses. The only shared state is
 * the two Gson instances and the header and trailer lengths, all built once when the class loads.
 * Every checksum method sums bytes with wraparound and masks the result to 0..255, so a partial
 * result can be extended with addChecksum.
 */
package com.galnevel.compress;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galnevel.ProtocolEnums;
import com.galnevel.config.AppConfig;
import com.galnevel.transport.protocol.message.BaseMessage;
import com.galnevel.transport.protocol.message.MessageHeader;
import com.galnevel.transport.protocol.message.MessageTail;
import com.galnevel.transport.protocol.message.Sizable;
import com.galnevel.field.codec.ScaleConfig;

import io.netty.buffer.ByteBuf;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.quartz.CronExpression;
import org.xml.sax.SAXException;

public class CommonUtils {

    private static final Logger LOGGER  = LogManager.getLogger(CommonUtils.class);

    /**
     * Computed once at class load from fresh header and tail instances; checkLengthForMessage uses
     * them as fixed sizes for every message type.
     */
    private static final int     headerLength    = new MessageHeader().length();
    private static final int     trailerLength   = new MessageTail().length();

    /**
     * Only the low two bits of a flag byte select the data source in dataTypeOf: 0 is ground, 1 is
     * satellite, and 2 and 3 fall back to general.
     */
    private static final byte    TYPE_MASK       = 0b00000011;
    private static final byte    GROUND_DATA_TYPE     = 0b00000000;
    private static final byte    SATELLITE_DATA_TYPE     = 0b00000001;

    private static final byte DATA_TYPE_MASK        = 0b00000011;

    private static final byte    FLAG_BIT_4        = 0b00000100;

    private static final byte    FLAG_BIT_8        = 0b00001000;

    private static final int DEFAULT_SCALE = 3;
    private static final int MAX_LONG_DIGITS = 19;

    /**
     * Gson instances are thread-safe, so one compact and one pretty-printing instance are shared
     * by all callers.
     */
    private static final Gson gson = new GsonBuilder().create();

    private static final Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * 当前日期的时间戳
     *
     * @return 当前时间.
     */
    public static long currentTimestamp() {
            // LocalDateTime.now() without a zone reads the clock in the system default time zone.
            LocalDateTime now = LocalDateTime.now();
            return toTimestamp(now);
    }

    /**
     * transfer to ts:yyyyMMddHHmmssSSS
     * @param dateTime dateTime
     * @return timestamp
     */
    public static long toTimestamp(LocalDateTime dateTime) {
        // Packs the fields as decimal digits, year in front, then two digits each for month, day,
        // hour, minute and second, and three for milliseconds (nanoseconds divided down and
        // truncated); for example hour 13, minute 5, second 9 and 42 ms end the number in
        // 130509042, so larger numbers are later times.
        return (((((dateTime.getYear() * 100L + dateTime.getMonthValue()) * 100L + dateTime.getDayOfMonth()) * 100L + dateTime.getHour()) * 100L + dateTime.getMinute()) * 100L + dateTime.getSecond()) * 1000L + dateTime.getNano() / 1000 / 1000;
    }

    /**
     * Each call builds its own SimpleDateFormat, so no formatter state is shared between threads;
     * formatDate and formatNow do the same.
     */
    public static Date parseDate(String date, String format) throws ParseException {
        return new SimpleDateFormat(format).parse(date);
    }

    public static String formatDate(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    public static String formatNow(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    /**
     * A null or empty pattern returns the input untouched; otherwise the string is parsed as a
     * BigDecimal, which throws NumberFormatException for non-numeric text, and formatted, e.g.
     * "3.14159" with pattern "0.00" gives "3.14".
     */
    public static String formatDecimal(String str, String pattern) {
        if (null != pattern && !pattern.isEmpty()) {
            BigDecimal bd = new BigDecimal(str);
            return new DecimalFormat(pattern).format(bd);
        }
        return str;
    }

    /**
     * Swaps ends toward the middle in place and returns the same array; with an odd length the
     * middle byte stays put, e.g. {1,2,3} becomes {3,2,1}.
     */
    public static byte[] reverse(byte[] bytes){
        int length = bytes.length;
        for (int i = 0; i < length / 2; i++) {
            byte e = bytes[i];
            bytes[i] = bytes[length - 1 - i];
            bytes[length - 1 - i] = e;
        }
        return bytes;
    }

    /**
     * Overwrites every element in place; null is rejected with IllegalArgumentException rather
     * than reaching Arrays.fill.
     */
    public static void fill(byte[] bytes, byte b) {
        if (null == bytes) {
            throw new IllegalArgumentException("byte[] is null");
        }
        Arrays.fill(bytes, b);
    }

    /**
     * msgLen is the declared total length; bytes beyond the header, msg.length() and trailer sizes
     * are skipped from the current reader index onward.
     */
    public static void checkLengthForMessage(ByteBuf buf, BaseMessage msg, int msgLen, String msgTypeStr) {
        int msgBodyLen = msg.length();
        // A declared length shorter than the known layout is only logged, and the reader index is
        // left where it is.
        if (msgLen < headerLength + msgBodyLen + trailerLength) {
            LOGGER.error("data input stream have problem. msgType:{}, msgLen:{}, cal:{}", msgTypeStr, msgLen, headerLength + msgBodyLen + trailerLength);
        } else {
            // Example: if header, body and trailer add up to 40 and msgLen is 48, 8 bytes are
            // skipped.
            int skipLen = msgLen - headerLength - msgBodyLen - trailerLength;
            long skipLenLong = skipBytes(buf, skipLen);
            // skipBytes returns the count actually moved, capped at the readable bytes, so the
            // warning fires only when something was skipped.
            if (0 != skipLenLong) {
                LOGGER.warn(" MDGW need upgrade. msgType {}, protocol version {}, skipLen {}", msgTypeStr, AppConfig.getMdgwProtocolVersion(), skipLen);
            }
        }
    }

    /**
     * Moves the reader index by exactly receiveLen minus body.length(), e.g. receiveLen 20 with a
     * 16-byte body moves it 4 bytes ahead; a zero difference leaves it in place and logs nothing.
     */
    public static void skipUnreadBody(ByteBuf buf, Sizable body, int receiveLen) {
        int skipLen = receiveLen - body.length();
        if (0 != skipLen) {
            LOGGER.warn("MDGW need upgrade. body Class {}, protocol version {}, {}, receiveLen {}, calLenth {}",
                    body.getClass(), AppConfig.getMdgwProtocolVersion(), skipLen, receiveLen, body.length());
        }

        // 按接收长度与消息体长度之差移动读指针
        buf.readerIndex(buf.readerIndex() + skipLen);
    }

    /**
     * Unlike skipUnreadBody, caps a positive count at the readable bytes so the reader index stops
     * at the writer index, and returns how many bytes it moved; a count of 0 returns at once.
     */
    private static long skipBytes(ByteBuf buf, long count){
        /**
         * See {@link InputStream#skip(long)}
         */
        int readIndex = buf.readerIndex();
        if (0L == count)
        {
            return 0;
        }
        int readable = buf.readableBytes();
        //如果当前byte中有小于输入的值，则跳到byte末尾
        if(readable<count)
        {
            count=readable;
        }
        buf.readerIndex((int) (readIndex+count));
        return count;
    }

    /**
     * Sums in a byte so the total wraps modulo 256, then masks to 0..255; e.g. 0x80 and 0x90 give
     * 0x110, kept as 0x10 = 16. Null logs an error and returns 0, the same result as an empty
     * array.
     */
    public static int checksumBytes(byte[] bytes) {

        if (null == bytes) {
            LOGGER.error("checkSum error. bytes is null");
            return 0;
        }
        byte sum = 0;
        for ( int i = 0; i < bytes.length; i++) {
           sum += bytes[i];
        }
        return (0xff & sum);
    }

    /**
     * Extends a previous checksum with more bytes under the same modulo-256 rule, e.g. 250 plus
     * bytes summing to 10 gives 4, which equals checksumBytes over both inputs joined.
     */
    public static int addChecksum(int checksum, byte[] bytes) {
        byte sum = (byte)checksum;
        return (0xff & (sum + (byte) checksumBytes(bytes)));
    }

    /**
     * Covers the readable region from reader to writer index; getBytes reads by absolute index, so
     * neither index moves.
     */
    public static int checksumBuffer(ByteBuf buf) {
        return checksumRange(buf, buf.readerIndex(), buf.writerIndex());
    }

    /**
     * Sums the readable bytes of every buffer into one modulo-256 total, copying by absolute index
     * so no buffer's indices move; no buffers give 0.
     */
    public static int checksumBuffers(ByteBuf ... buffers) {
        byte sum = 0;
        for (ByteBuf buf : buffers) {
            byte[] bytes = new byte[buf.readableBytes()];
            buf.getBytes(buf.readerIndex(), bytes);
            for (int i = 0; i < bytes.length; i++) {
                sum += bytes[i];
            }
        }
        return (0xff & sum);
    }

    /**
     * The checksum is 0..255, so its decimal text has at most three digits before
     * ValueFormatter.formatFixedLength sizes it to 3.
     */
    public static String checksumOfText(String str, Charset charset) {
        return ValueFormatter.formatFixedLength(String.valueOf(checksumBytes(str.getBytes(charset))), 3);
    }

    /**
     * Sums from start inclusive to end exclusive; a negative start or a start past end returns 0
     * with an error log, and end is capped at the writer index so only written bytes are summed.
     */
    public static int checksumRange(ByteBuf buf, int start, int end) {
        if (start < 0|| start > end) {
            LOGGER.error("checkSum error. startIndex: {}, endIndex: {}", start, end);
            return 0;
        }
        byte[] bytes = new byte[Math.min(end, buf.writerIndex()) - start];
        buf.getBytes(start, bytes);
        return checksumBytes(bytes);
    }

    /**
     * 读取配置文件
     */
    public static <T> T loadJsonFile(String url, Class<T> tClass) throws IOException {
        // The BOM stream, opened with include set to false, drops any listed byte order mark
        // before Gson sees the text, which is always decoded with AppConfig's default charset
        // whichever mark was found. IO failures are logged with the path and rethrown, and
        // try-with-resources closes the reader and both streams.
        try (FileInputStream inputStream = new FileInputStream(url);
             BOMInputStream bomInputStream = new BOMInputStream(inputStream, false,
                         ByteOrderMark.UTF_8,
                         ByteOrderMark.UTF_16BE,
                         ByteOrderMark.UTF_16LE,
                         ByteOrderMark.UTF_32BE,
                         ByteOrderMark.UTF_32LE);
             Reader reader = new InputStreamReader(bomInputStream, AppConfig.getDefaultCharset())){
            return gson.fromJson(reader, tClass);
        } catch (IOException ex) {
            LOGGER.error("load json file exception : {} ", url, ex);
            throw ex;
        }
    }

    /**
     * Same loading as loadJsonFile but takes a Type, so generic targets such as a parameterized
     * list can be built.
     */
    public static <T> T loadJsonFileAs(String url, Type type) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(url);
             BOMInputStream bomInputStream = new BOMInputStream(inputStream, false,
                     ByteOrderMark.UTF_8,
                     ByteOrderMark.UTF_16BE,
                     ByteOrderMark.UTF_16LE,
                     ByteOrderMark.UTF_32BE,
                     ByteOrderMark.UTF_32LE);
             Reader reader = new InputStreamReader(bomInputStream, AppConfig.getDefaultCharset())){
            return gson.fromJson(reader, type);
        } catch (IOException ex) {
            LOGGER.error("load json file exception : {} ", url, ex);
            throw ex;
        }
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * Uses the same default settings as toJson plus pretty printing, so the output differs only in
     * layout.
     */
    public static String toPrettyJson(Object obj) {
        return prettyGson.toJson(obj);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static Document readXmlResource(String resource) throws FileNotFoundException, DocumentException {

        // The name is looked up through FileDumper's class loader, so it is a classpath resource
        // path, not a file path; a missing resource becomes FileNotFoundException.
        InputStream inputStream = FileDumper.class.getClassLoader().getResourceAsStream(resource);
        if (inputStream == null) {
            throw new FileNotFoundException("Not found : " + resource);
        }

        SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ex) {
            // A parser that refuses these features only produces a warning, and parsing goes on
            // with its own defaults.
            LOGGER.warn("disable xml external entities failed", ex);
        }
        // try-with-resources closes the stream after parsing; an IOException is rethrown as
        // DocumentException so callers handle one error type.
        try (InputStream in = inputStream) {
            return reader.read(in);
        } catch (IOException e) {
            throw new DocumentException(e);
        }
    }

    /**
     * Tests the bit of value 4; the mask is positive, so a set bit gives a result above zero even
     * when the flag byte itself is negative.
     */
    public static boolean hasFlagBit4(byte flag) {
        return (flag & FLAG_BIT_4) > 0;
    }

    /**
     * E.g. 0b0101 has low bits 01 and maps to satellite data, while 0b0011 falls through to
     * general data.
     */
    public static ProtocolEnums.DataSourceType dataTypeOf(byte flag) {
        if ((flag & TYPE_MASK) == GROUND_DATA_TYPE) {
            return ProtocolEnums.DataSourceType.GROUND_DATA;
        } else if ((flag & TYPE_MASK) == SATELLITE_DATA_TYPE) {
            return ProtocolEnums.DataSourceType.SATELLITE_DATA;
        } else {
            // default return
            return ProtocolEnums.DataSourceType.GENERAL_DATA;
        }
    }

    /**
     * Same test as hasFlagBit4 for the bit of value 8.
     */
    public static boolean hasFlagBit8(byte flag) {
        return (flag & FLAG_BIT_8) > 0;
    }

    /**
     * Whitespace-only strings count as blank because trim removes leading and trailing characters
     * up to the space code.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Stops at the first blank string; calling with no arguments gives false.
     */
    public static boolean anyBlank(String... strings) {
        for (String str : strings) {
            if (isBlank(str)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmptyList(List<?> list) {
        return null == list || list.isEmpty();
    }

    /**
     * Blank input is rejected first, so null never reaches Quartz's
     * CronExpression.isValidExpression.
     */
    public static boolean isValidCronExpression(String cronExpression) {
        if (isBlank(cronExpression)) {
            return false;
        }
        return CronExpression.isValidExpression(cronExpression);
    }

    /**
     * Uniform over 500 to 3000 inclusive; the upper bound of nextInt is exclusive, hence the + 1.
     */
    public static int randomBackoff() {
        return ThreadLocalRandom.current().nextInt(500, 3000 + 1);
    }

    /**
     * Treats numValue as a fixed-point integer with precision fractional digits; a positive scale
     * caps the digit count, and values at or above 10^scale print as nines. Negative input is
     * logged, negated and given a leading minus.
     */
    public static String formatNumber(long numValue, int scale, int precision) {
        StringBuilder builder = new StringBuilder();
        if (numValue < 0) {
            LOGGER.error("receive negative num. {}", numValue);
            numValue = -numValue;
            builder.append("-");
        }
        if (precision <= 0) {
            return formatIntegerWithOverflow(builder, numValue, scale);
        }
        return formatDecimalWithOverflow(builder, numValue, scale, precision);
    }

    /**
     * Example: scale 3 with 1234 gives "999", scale 3 with 42 gives "42", and a scale of 0 or less
     * sets no limit.
     */
    private static String formatIntegerWithOverflow(StringBuilder builder, long numValue, int scale) {
        if (scale > 0 && numValue >= (long) Math.pow(10, scale)) {
            for (int i = 0; i < scale; i++) {
                builder.append("9");
            }
            LOGGER.warn("overflow: expected maximum 10^{} , received {} , formatted with {}",
                    scale, numValue, builder.toString());
            return builder.toString();
        }
        return builder.append(numValue).toString();
    }

    /**
     * Digits are inserted at start, so they come out most significant first without a separate
     * reversal.
     */
    private static String formatDecimalWithOverflow(StringBuilder builder, long numValue, int scale, int precision) {
        // digits go in after the sign, if there is one
        final int start = builder.length();
        // 溢出时的处理
        if (scale > 0 && numValue >= (long) Math.pow(10, scale)) {
            // Overflow keeps the digit count, split around the point: scale 5, precision 2 and
            // 123456 give "999.99".
            for (int i = 0; i < scale - precision; i++) {
                builder.append("9");
            }
            builder.append(".");
            for (int i = 0; i < precision; i++) {
                builder.append("9");
            }

            LOGGER.warn("overflow: expected maximum 10^{} , received {} , formatted with {}",
                    scale, numValue, builder.toString());
            return builder.toString();
        }
        // Peels off exactly precision digits as the zero-padded fraction: 12345 with precision 2
        // yields "45" and leaves 123.
        for (int i = 0; i < precision; i++) {
            builder.insert(start, numValue % 10);
            numValue /= 10;
        }

        // E.g. 5 with precision 2 leaves fraction "05" and 0 remaining, giving "0.05".
        if (0L == numValue) {
            // 整数部分为0时，补充前导 "0."
            return builder.insert(start, "0.").toString();
        } else {
            // Integer digits go in front of the point the same way, so the remaining 123 produces
            // "123.45".
            builder.insert(start, '.');
            while (0L < numValue) {
                builder.insert(start, numValue % 10);
                numValue /= 10;
            }
            return builder.toString();
        }
    }

    /**
     * Clamps without rescaling: first to one below the source factor when a source length is set,
     * then to one below the target factor when a target length is set; e.g. factors 1000 and 100
     * turn 1500 into 999 and then 99. Negative input is returned unchanged after an error log.
     */
    public static int clampInt(int fromValue, ScaleConfig scaleConfig) {
        int value = fromValue;
        if (value < 0) {
            LOGGER.error("receive negative num. {}", value);
            return fromValue;
        }
        int fromMaxLen = scaleConfig.getFMaxLen();
        if (fromMaxLen > 0) {
            int factor = (int)scaleConfig.getFFactor();
            if (value >= factor) {
                LOGGER.error("overflow fromMaxValue:{}, received:{}.set to maxValue", factor, value);
                value = factor - 1;
            }
        }

        int maxLength = scaleConfig.getToMaxLen();
        if (maxLength > 0) {
            int factor = (int)scaleConfig.getToFactor();
            if (value >= factor) {
                LOGGER.warn("overflow toMaxValue:{}, toMaxValue. value:{}", factor, value);
                return factor - 1;
            }
        }

        return value;
    }

    /**
     * Unlike clampInt, rescales between source and target scales between the two clamps; negative
     * input or a negative scale returns the input unchanged with an error log.
     */
    public static long clampLong(long fromValue, ScaleConfig scaleConfig) {
        long value = fromValue;
        if (value < 0) {
            LOGGER.error("receive negative num. {}", value);
            return fromValue;
        }
        if (scaleConfig.getFScale() < 0 || scaleConfig.getToScale() < 0) {
            LOGGER.error("fromScale or toScale is negative." + "fromScale:{}, toScale:{}", scaleConfig.getFScale(), scaleConfig.getToScale());
            return fromValue;
        }
        if (scaleConfig.getFMaxLen() > 0) {
            long factor = scaleConfig.getFFactor();
            if (value >= factor) {
                LOGGER.warn("overflow fromMaxValue:{}, received:{}.set to maxValue", factor, value);
                value = factor - 1;
            }
        }

        // 输出的最大长度不能超过极限
        if (scaleConfig.getFMaxLen() + scaleConfig.getToScale() - scaleConfig.getFScale() > MAX_LONG_DIGITS) {
            // E.g. source length 16, target scale 5 and source scale 1 give 20 digits, above the
            // 19 of Long.MAX_VALUE, so the value is returned after the source clamp only, neither
            // rescaled nor target-clamped.
            LOGGER.error("over Long Max Value. fromMaxLen:{},toMaxLen:{},fromScale:{},toScale:{}",
                    scaleConfig.getFMaxLen(), scaleConfig.getToMaxLen(), scaleConfig.getFScale(),
                    scaleConfig.getToScale());
            return value;
        }
        // 转换scale
        if (scaleConfig.getFScale() < scaleConfig.getToScale()) {
            // Raising the scale multiplies, e.g. a diff factor of 100 turns 123 into 12300.
            value = value * (long) scaleConfig.getScaleDiffFactor();
            LOGGER.debug("fromScale:{}, toScale:{}", scaleConfig.getFScale(), scaleConfig.getToScale());

        } else if (scaleConfig.getFScale() > scaleConfig.getToScale()) {
            // Lowering the scale divides and truncates, so with the same factor 12399 becomes 123.
            value = value / (long) scaleConfig.getScaleDiffFactor();
            LOGGER.debug("fromScale:{}, toScale:{}", scaleConfig.getFScale(), scaleConfig.getToScale());
        }
        if (scaleConfig.getToMaxLen() > 0) {
            long factor = scaleConfig.getToFactor();
            if (value >= factor) {
                LOGGER.warn("overflow toMaxValue:{}, toMaxValue. value:{}", factor, value);
                return factor - 1;
            }
        }

        return value;
    }



    /**
     * Collects the text form of every non-loopback IPv4 address on every interface the JVM
     * reports, without checking whether the interface is up. Any failure is logged and the
     * addresses gathered so far are returned, so the list may be empty but is not null.
     */
    public static List<String> listIPv4Addresses() {
        List<String> localIpList = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddress = networkInterface.getInetAddresses();
                while (inetAddress.hasMoreElements()) {
                    InetAddress inetAddr = inetAddress.nextElement();
                    if (null != inetAddr && !inetAddr.isLoopbackAddress() && inetAddr instanceof Inet4Address) {
                        localIpList.add(inetAddr.getHostAddress());
                    }
                }
            }
            LOGGER.info("IPv4 localIp List {}", localIpList);
        } catch (SocketException e) {
            LOGGER.error("fetch IPv4 wrong", e);
        } catch (Throwable tr) {
            LOGGER.error("fetch IPv4 exception caught", tr);
        }

        return localIpList;
    }

    /**
     * String.valueOf prints null as "null", so 3 and null give "3-null".
     */
    public static String joinWithDash(Number lhs, Number rhs) {
        return String.valueOf(lhs) + "-" + String.valueOf(rhs);
    }
}
