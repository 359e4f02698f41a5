package com.galnevel.md.processor;

import static com.galnevel.Wire.snapshot;
import static com.galnevel.Wire.status;
import static com.galnevel.Wire.wire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galnevel.ChannelType;
import com.galnevel.FileType;
import com.galnevel.TaskManager;
import com.galnevel.compress.CommonUtils;
import com.galnevel.compress.ValueFormatter;
import com.galnevel.compress.ZipUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.TaskConfigWrapper;
import com.galnevel.config.task.TcpSecondaryTaskConfig;
import com.galnevel.config.task.TcpTaskConfig;
import com.galnevel.config.task.entity.TcpEzeiAddress.TcpAddressEntry;
import com.galnevel.f.parser.ParserRegistry;
import com.galnevel.field.codec.FieldMap;
import com.galnevel.md.processor.queue.ProcessorFactory;
import com.galnevel.md.processor.queue.ProcessorQueue;
import com.galnevel.md.source.FileSource;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.template.AtpFileTemplate;
import com.galnevel.template.TemplateManager;
import com.galnevel.transport.protocol.message.HeartbeatMessage;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.file.FileAttributeMessage;
import com.galnevel.transport.protocol.message.file.FileDataMessage;
import com.google.gson.reflect.TypeToken;

/**
 * The processors that TaskManager gives a task, fed as its link feeds them.
 */
public class ProcessingTest {

    private static final String ADDRESSES = "\"envNum\":\"1\",\"userName\":\"u\",\"password\":\"p\",\"flushFile\":true,"
            + "\"addressList\":[{\"remoteIp\":\"127.0.0.1\",\"localIp\":\"127.0.0.1\"}]";

    @BeforeClass
    public static void loadTemplates() throws Exception {
        TemplateManager.getInstance().loadTemplates();
    }

    private static String waitForFile(File file, String expected) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                String content = FileUtils.readFileToString(file, AppConfig.getMarketCharset());
                if (content.contains(expected)) {
                    return content;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(file + " never held " + expected);
    }

    @Test
    public void marketDataFileHoldsTheSnapshotAndANewTradeDateResetsIt() throws Exception {
        Type type = new TypeToken<TaskConfigWrapper<ChannelType, TcpAddressEntry>>() { }.getType();
        TcpSecondaryTaskConfig task = new TcpSecondaryTaskConfig();
        task.loadFromWrapper(CommonUtils.fromJson("{\"taskName\":\"md\",\"transportType\":1,\"serviceType\":2,"
                + "\"vssDataFlowPattern\":\"BINARY\",\"vssIp\":\"127.0.0.1\",\"vssPort\":9999,"
                + "\"fileStoreDir\":\"./data/md\",\"subTypeList\":[\"MTP\"]," + ADDRESSES + "}", type));
        QuotaStatsRegistry.getInstance().register("md");
        FileUtils.deleteDirectory(new File("data/md"));
        AbstractMdProcessor processor = TaskManager.createProcessor("md", task, TaskManager.createServer("md", task.getCommonConfig()));

        processor.process(wire(status(ChannelType.MTP, "T1", 2)));
        processor.process(wire(snapshot(ChannelType.MTP, 20261212, "600000", "600001")));
        File file = new File("data/md/mktdt00.txt");
        String first = waitForFile(file, "600001");
        assertTrue(first.startsWith("HEADER|MTP1.00|"));
        assertTrue(first.contains("|2|T1      |20261212|"));
        assertTrue(first.contains("MD002|600000  |S600000 |100000|100|3|1000000|T111    |93000000|0"));
        assertTrue(first.trim().matches("(?s).*TRAILER\\|\\d{3}"));

        processor.process(wire(snapshot(ChannelType.MTP, 20261213, "600002")));
        processor.process(wire(snapshot(ChannelType.MTP, 20261213, "600003")));
        String next = waitForFile(file, "600003");
        assertTrue(next.contains("|20261213|"));
        assertTrue(next.contains("600002"));
        assertFalse(next.contains("600000"));
        processor.shutdown();
    }

    private static FileAttributeMessage attribute(FileType type, int taskNo, String name, byte fileType) {
        FileAttributeMessage attribute = new FileAttributeMessage();
        attribute.setInstrumentId(name);
        attribute.setExchangeCode("e");
        attribute.setFileName(name);
        attribute.setFlag(type.getFileType());
        attribute.setFileType(fileType);
        attribute.setCreateTime(taskNo);
        return attribute;
    }

    private static FileDataMessage data(FileType type, int taskNo, int offset, int size, byte[] bytes) {
        FileDataMessage data = new FileDataMessage();
        data.setFileId(taskNo);
        data.setFlag(type.getFileType());
        data.setOffset(offset);
        data.setBlockSize(size);
        data.setDataLength((short) bytes.length);
        data.setData(bytes);
        return data;
    }

    @Test
    public void receivedFilesAreWrittenWholeAndDataOfAnotherTaskNoIsDropped() throws Exception {
        Type type = new TypeToken<TaskConfigWrapper<FileType, TcpAddressEntry>>() { }.getType();
        TcpTaskConfig task = new TcpTaskConfig();
        task.loadFromWrapper(CommonUtils.fromJson("{\"taskName\":\"file\",\"transportType\":1,\"serviceType\":1,"
                + "\"fileStoreDir\":\"./data/files\",\"subTypeList\":[\"REFERENCE_FILE\"]," + ADDRESSES + "}", type));
        QuotaStatsRegistry.getInstance().register("file");
        FileUtils.deleteDirectory(new File("data/files"));
        AbstractMdProcessor processor = TaskManager.createProcessor("file", task, null);

        byte[] hello = "hello ".getBytes(StandardCharsets.US_ASCII);
        byte[] world = "world".getBytes(StandardCharsets.US_ASCII);
        processor.process(wire(attribute(FileType.REFERENCE_FILE, 7, "bulletin_1.txt", (byte) 0)));
        processor.process(wire(data(FileType.REFERENCE_FILE, 7, 0, 11, hello)));
        processor.process(wire(data(FileType.REFERENCE_FILE, 8, 6, 11, "XXXXX".getBytes(StandardCharsets.US_ASCII))));
        assertFalse(new File("data/files/bulletin_1.txt").exists());
        processor.process(wire(data(FileType.REFERENCE_FILE, 7, 6, 11, world)));
        assertEquals("hello world", waitForFile(new File("data/files/bulletin_1.txt"), "hello world"));

        // a file announced as zipped whose data is no zip is not published as it came
        processor.process(wire(attribute(FileType.NOTICE_FILE, 10, "bulletin_3.txt", FileSource.ZIPPED)));
        processor.process(wire(data(FileType.NOTICE_FILE, 10, 0, 6, "no zip".getBytes(StandardCharsets.US_ASCII))));
        byte[] zipped = ZipUtils.zip("notice body".getBytes(StandardCharsets.US_ASCII));
        processor.process(wire(attribute(FileType.NOTICE_FILE, 9, "bulletin_2.txt", FileSource.ZIPPED)));
        processor.process(wire(data(FileType.NOTICE_FILE, 9, 0, zipped.length, zipped)));
        assertEquals("notice body", waitForFile(new File("data/files/bulletin_2.txt"), "notice body"));
        assertFalse(new File("data/files/bulletin_3.txt").exists());
        processor.shutdown();
    }

    @Test
    public void fieldsKeepTheirSignWidthAndAlignment() throws Exception {
        assertEquals("-5", CommonUtils.formatNumber(-5, 0, 0));
        assertEquals("-123.45", CommonUtils.formatNumber(-12345, 0, 2));
        Element checksum = DocumentHelper.createElement("checksum").addAttribute("type", "NR")
                .addAttribute("length", "3").addAttribute("fillChar", "0").addAttribute("forceLen", "true");
        assertEquals("007", ValueFormatter.formatElementValue(checksum, "7"));

        // "中文" is 4 bytes in the market charset (GBK) but 2 characters
        Element symbol = DocumentHelper.createElement("Symbol").addAttribute("type", "CL").addAttribute("length", "3");
        assertEquals("中", ValueFormatter.formatElementValue(symbol, "中文"));
        assertEquals("中", ValueFormatter.formatElementValue(symbol.addAttribute("type", "CR"), "中文"));
        assertEquals("中", ValueFormatter.formatFixedLength("中文", 3));

        // a value too short for its beginIndex gives an empty padded slice, not its start again
        Element slice = DocumentHelper.createElement("additional").addAttribute("field", "px")
                .addAttribute("beginIndex", "12").addAttribute("length", "2").addAttribute("forceLen", "true");
        FieldMap fields = new FieldMap();
        fields.put("px", "ABCDEFGHIJKL");
        assertEquals("  ", ParserRegistry.parseValue(ParserRegistry.getParser("additional"), slice, fields));
    }

    @Test
    public void aHeadWithoutVersionGetsTheDefaultVersionInItsPlace() throws Exception {
        Document template = DocumentHelper.parseText("<template><properties/><head>"
                + "<BeginString><constant value=\"HEADER\"/></BeginString>"
                + "<BodyLength><additional field=\"bodyLength\"/></BodyLength></head></template>");
        FieldMap header = new FieldMap();
        header.put("bodyLength", 0);
        StringBuilder msg = new StringBuilder("body");
        new AtpFileTemplate(template).buildHeader(msg, header);
        assertTrue(msg.toString(), msg.toString().startsWith("HEADER|ATP1.0.0|"));
    }

    @Test
    public void theQueueRejectsAndCountsPastCapacity() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        ThreadFactory threads = runnable -> new Thread(runnable, "queue-test");
        ProcessorQueue queue = ProcessorFactory.createProcessor("queue", threads);
        queue.addFileSource(new FileSource("queue", null) {
            @Override
            public void onPacket(Packet packet) {
                entered.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        Packet packet = wire(new HeartbeatMessage());
        assertTrue(queue.offer(packet));
        entered.await();
        int capacity = AppConfig.getMsgProcessPoolCapacity();
        int accepted = 0;
        for (int i = 0; i < capacity + 2; i++) {
            accepted += queue.offer(packet) ? 1 : 0;
        }
        assertEquals(capacity, accepted);
        assertEquals(2, queue.rejectedCount());
        assertEquals(capacity, queue.pendingCount());
        assertFalse(queue.isIdle());
        release.countDown();
        for (int i = 0; i < 100 && !queue.isIdle(); i++) {
            Thread.sleep(50);
        }
        assertTrue(queue.isDrained());
        assertTrue(queue.isIdle());
        queue.shutdown();
    }
}
