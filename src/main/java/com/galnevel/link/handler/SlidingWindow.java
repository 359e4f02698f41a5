/*
 * Holds out-of-order frames in a fixed array of slots indexed by sequence minus anchorSeq until
 * the gap before them is filled. The caller passes its next expected sequence to cacheMessage for
 * early frames and to flushFrom once that sequence advances; flushFrom then fires the contiguous
 * run of cached frames starting there. A frame beyond capacity forces every cached frame out in
 * slot order and empties the window. When the window is empty the next cacheMessage re-anchors it
 * at the caller's expected sequence.
 */
package com.galnevel.link.handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SlidingWindow {

    private static final Logger logger = LogManager.getLogger(SlidingWindow.class);

    private final int capacity;
    private int cachedCount;
    /**
     * Sequence held by slot 0; reset whenever a message is cached into an empty window.
     */
    private long anchorSeq;
    private ByteBuf[] slots;

    public SlidingWindow(int capacity) {
        this.capacity = capacity;
        this.cachedCount = 0;
        this.slots = new ByteBuf[capacity];
    }

    public int flushFrom(ChannelHandlerContext ctx, String taskId, long nextExpectSeqNum) {
        if(cachedCount <= 0) {
            return 0;
        }
        // Example: anchor 10 with 11 and 12 cached; flushFrom with 11 fires slots 1 and 2, stops
        // at empty slot 3 and returns 2. Fired buffers carry the reference taken in cacheMessage.
        int start = (int) (nextExpectSeqNum - anchorSeq);
        int fireCount = 0;
        while (start >= 0 && start < capacity) {
            if (slots[start] != null) {
                ctx.fireChannelRead(slots[start]);
                slots[start] = null;
                start++;
                cachedCount--;
                fireCount++;
            } else {
                break;
            }
        }
        logger.debug("task {} fire msg. needSeqNum {}, anchor{}, fireCount {}", taskId, nextExpectSeqNum, anchorSeq, fireCount);
        return fireCount;
    }

    /**
     * 缓存滑动窗口
     * 1.若超出窗口, 强制刷新窗口
     * 2.否则缓存当前包; 窗口为空时以nextExpectSeqNum为anchorSeq
     * @return boolean 是否已缓存当前包
     */
    public boolean cacheMessage(ChannelHandlerContext ctx, ByteBuf msg, String taskId, long nextExpectSeqNum, long seqNum) {
        if(0 == this.cachedCount) {
            anchorSeq = nextExpectSeqNum;
        }

        if(seqNum < anchorSeq) {
            logger.warn("task {} msg before slip window. lastMsgSeq {}, msgSeqNum {}, anchor {}, size {}", taskId, nextExpectSeqNum, seqNum, anchorSeq, cachedCount);
            return false;
        }

        // The triggering frame is not cached and false is returned, so the caller still owns it.
        if(seqNum - anchorSeq >= capacity) {
            logger.error("task {} reset slip window. lastMsgSeq {}, msgSeqNum {}, anchor {}, size {}", taskId, nextExpectSeqNum, seqNum, anchorSeq, cachedCount);
            forceFlush(ctx, taskId);
            return false;
        }

        // A second copy of a sequence already held is not kept; the caller releases it as cached.
        if (null != slots[(int) (seqNum - anchorSeq)]) {
            return true;
        }
        // Retained so the slot keeps its own reference after the caller releases the original.
        msg.retain();
        this.cachedCount += 1;
        int storeIndex = (int) (seqNum - anchorSeq);
        slots[storeIndex] = msg;
        logger.debug("task {} cache msg. msgSeqNum {}, storeIndex {}", taskId, seqNum, storeIndex);
        return true;
    }

    /**
     * 超出窗口时，强制刷新全部缓存
     */
    private void forceFlush(ChannelHandlerContext ctx, String taskId) {
        int fireCount = 0;
        for(int i=0; i<slots.length; i++) {
            if(null != slots[i]) {
                ctx.fireChannelRead(slots[i]);
                slots[i] = null;
                fireCount++;
            }
        }
        logger.error("task {} force fire msg. anchor {}, fireCount {}", taskId, anchorSeq, fireCount);
        cachedCount = 0;
        anchorSeq = 0L;
    }
}
