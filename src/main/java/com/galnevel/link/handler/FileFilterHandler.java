/*
 * Filters decoded file-transfer packets per file type, treating the createTime of the latest
 * accepted file attribute message as the current task number. An attribute older than the stored
 * value for its type is dropped; an equal or newer one replaces it and is forwarded. A file data
 * message is forwarded only when its fileId equals the stored value for its type, so data arriving
 * before any attribute of that type, or carrying another number, is dropped. All other message
 * types pass through untouched.
 */
package com.galnevel.link.handler;

import com.galnevel.FileType;
import com.galnevel.transport.protocol.MessageType;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.transport.protocol.message.file.FileAttributeMessage;
import com.galnevel.transport.protocol.message.file.FileDataMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.EnumMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileFilterHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LogManager.getLogger(FileFilterHandler.class);

    /**
     * One entry per file type decoded from each message's flag, holding the last accepted
     * attribute createTime.
     */
    private final Map<FileType, Integer> lastTaskNoByType = new EnumMap<>(FileType.class);

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Packet packet = (Packet) msg;
        String msgType = packet.getHeader().getMsgType();
        if(MessageType.FILE_ATTRIBUTE.getCode().equals(msgType)) {
            FileAttributeMessage attrPck = (FileAttributeMessage) packet.getBody();
            FileType fileType = FileType.fromCode(attrPck.getFlag());

            final Integer lastTaskNo = lastTaskNoByType.get(fileType);
            if(null != lastTaskNo) {
                // Example: with 5 stored, an attribute carrying 3 returns here without being
                // forwarded, while 5 or 7 is stored and forwarded.
                if(lastTaskNo > attrPck.getCreateTime()) {
                    logger.warn("FileName {} receive expire FileAttribute msg. last taskNo[{}] > receive[{}].", attrPck.getInstrumentId(), lastTaskNo, attrPck.getCreateTime());
                    return;
                }
            }
            lastTaskNoByType.put(fileType, attrPck.getCreateTime());
        }else if(MessageType.FILE_DATA.getCode().equals(msgType)) {
            FileDataMessage dataPck = (FileDataMessage) packet.getBody();
            FileType fileType = FileType.fromCode(dataPck.getFlag());

            final Integer lastTaskNo = lastTaskNoByType.get(fileType);
            if(null == lastTaskNo) {
                logger.debug("FileType {} FileData taskNo unequal. last taskNo[{}]!=receive[{}]", dataPck.getFlag(), null, dataPck.getFileId());
                return;
            } else if(lastTaskNo != dataPck.getFileId()) {
                logger.warn("FileType {} FileData taskNo unequal. last taskNo[{}]!=receive[{}]", dataPck.getFlag(), lastTaskNo, dataPck.getFileId());
                return;
            }
        }
        ctx.fireChannelRead(msg);
    }
}
