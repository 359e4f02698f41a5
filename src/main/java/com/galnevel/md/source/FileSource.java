package com.galnevel.md.source;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.FileType;
import com.galnevel.compress.ZipUtils;
import com.galnevel.config.AppConfig;
import com.galnevel.config.task.entity.CommonTaskConfig;
import com.galnevel.stats.QuotaStatsRegistry;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.file.FileAttributeMessage;
import com.galnevel.transport.protocol.message.file.FileDataMessage;

import io.netty.buffer.ByteBuf;

/**
 * Writes the received files of a file task. A FILE_ATTRIBUTE message announces a file of its type
 * (flag) and name (instrumentId) under its task number (createTime); FILE_DATA messages of that type and task number carry
 * its blocks (offset, and size for the whole content). The blocks are written under tmp.dir, and
 * the whole file, unzipped when the attribute's fileType is ZIPPED, is then moved into the task's
 * fileStoreDir, so no half file ever stands there. Nothing is written unless flushFile is set.
 */
public class FileSource {

    private static final Logger LOG = LogManager.getLogger(FileSource.class);

    /** fileType of an attribute whose content is zip compressed. */
    public static final byte ZIPPED = 1;

    private final String taskName;
    private final CommonTaskConfig config;
    /**
     * Holds the last attribute per file type. A new announcement of a type replaces the older one,
     * so blocks of the older file are dropped from then on.
     */
    private final Map<FileType, FileAttributeMessage> announced = new EnumMap<>(FileType.class);

    public FileSource(String taskName, CommonTaskConfig config) {
        this.taskName = taskName;
        this.config = config;
    }

    public void onPacket(Packet packet) {
        String msgType = packet.getHeader().getMsgType();
        if (MessageType.FILE_ATTRIBUTE.getCode().equals(msgType)) {
            FileAttributeMessage attribute = (FileAttributeMessage) packet.getBody();
            announced.put(FileType.fromCode(attribute.getFlag()), attribute);
            // Removes any leftover part file of that name, so the new file is not written over old
            // bytes.
            partFile(attribute).delete();
        } else if (MessageType.FILE_DATA.getCode().equals(msgType)) {
            FileDataMessage data = (FileDataMessage) packet.getBody();
            FileAttributeMessage attribute = announced.get(FileType.fromCode(data.getFlag()));
            // A block matches only the current announcement of its type, with createTime equal to
            // fileId.
            if (null == attribute || attribute.getCreateTime() != data.getFileId()) {
                LOG.warn("task {} drop file data of taskNo {}, no such file announced", taskName, data.getFileId());
                return;
            }
            // Without flushFile, blocks are accepted and counted but not written.
            if (config.isFlushFile()) {
                writeBlock(attribute, data);
            }
        } else {
            return;
        }
        // Counts attribute and data messages, including data not written because flushFile is off.
        // Dropped data returns before this.
        QuotaStatsRegistry.getInstance().recordFileProcess(taskName);
    }

    private void writeBlock(FileAttributeMessage attribute, FileDataMessage data) {
        File part = partFile(attribute);
        try {
            FileUtils.forceMkdirParent(part);
            try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
                // Each block is written at its own offset, so blocks may arrive in any order. The
                // "rw" mode creates the part file if absent.
                out.seek(data.getOffset());
                out.write(data.getData(), 0, data.getDataLength());
            }
            // Completion is judged from the end of this block alone. With blockSize 1000, a block
            // of 400 bytes at offset 600 finishes the file.
            if (data.getOffset() + data.getDataLength() < data.getBlockSize()) {
                return;
            }
            if (ZIPPED == attribute.getFileType()) {
                // The zipped part file is overwritten with its unzipped content before it is
                // moved.
                ByteBuf content = ZipUtils.unzipToBuf(FileUtils.readFileToByteArray(part));
                byte[] bytes = new byte[content.readableBytes()];
                content.readBytes(bytes);
                content.release();
                FileUtils.writeByteArrayToFile(part, bytes);
            }
            // The name is trimmed as in partFile, so the part file and the published file carry
            // the same name.
            publish(part, config.getFileStoreDir(), attribute.getInstrumentId().trim());
            LOG.info("task {} received file {}", taskName, attribute.getInstrumentId().trim());
        } catch (Exception e) {
            LOG.error("task {} write file {} fail", taskName, attribute.getInstrumentId(), e);
        }
    }

    private File partFile(FileAttributeMessage attribute) {
        // Part files live at tmp.dir/taskName/instrumentId.part.
        return new File(new File(AppConfig.getTmpDir(), taskName), attribute.getInstrumentId().trim() + ".part");
    }

    /**
     * Moves a whole file written under tmp.dir into place, replacing the one there.
     */
    static void publish(File whole, String dir, String name) throws IOException {
        File target = new File(dir, name);
        FileUtils.forceMkdirParent(target);
        // REPLACE_EXISTING overwrites an earlier file of the same name. Without it, the move fails
        // when the target exists.
        Files.move(whole.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
