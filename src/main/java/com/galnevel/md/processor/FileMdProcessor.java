/*
 * Feeds packets into one single-thread queue that serves file sources only, reporting rejected and
 * pending counts to the stats registry after each offer. The queue is created in the constructor,
 * so no null checks are needed, and both market-data attachment methods always throw.
 */
package com.galnevel.md.processor;

import com.galnevel.md.processor.queue.ProcessorFactory;
import com.galnevel.md.processor.queue.ProcessorQueue;
import com.galnevel.md.source.FileSource;
import com.galnevel.md.source.MdConsumer;
import com.galnevel.md.source.MdSource;
import com.galnevel.transport.protocol.message.Packet;
import com.galnevel.stats.QuotaStatsRegistry;

import java.util.concurrent.ThreadFactory;

/**
 * 只处理文件
 */
public class FileMdProcessor extends AbstractMdProcessor {

    private final ProcessorQueue processor;

    /**
     * 创建FileMdProcessor实例
     */
    public FileMdProcessor(String taskName, ThreadFactory threadFactory) {
        super(taskName);
        processor = ProcessorFactory.createProcessor(taskName, threadFactory);
    }

    @Override
    public boolean isIdle() {
        return this.processor.isIdle();
    }

    @Override
    public boolean isDrained() {
        return this.processor.isDrained();
    }

    @Override
    public void process(Packet packet) {
        // The rejected count is written only when the offer fails; the pending count is written
        // for every packet.
        if (!this.processor.offer(packet)) {
            QuotaStatsRegistry.getInstance().setMsgRejecteNum(taskName, processor.rejectedCount());
        }
        QuotaStatsRegistry.getInstance().setMsgPendingNum(taskName, processor.pendingCount());
    }

    @Override
    public FileMdProcessor withFileProcessor(FileSource fileSource) {
        // Every file source is added to the same queue created in the constructor.
        this.processor.addFileSource(fileSource);
        return this;
    }

    @Override
    public FileMdProcessor withMdProcessor(MdSource mdSource) {
        throw new UnsupportedOperationException("File have not md processor.");
    }

    @Override
    public FileMdProcessor withMdThreads(MdConsumer mdConsumer, int svrThreads) {
        throw new UnsupportedOperationException("File have not md processor.");
    }


    @Override
    public void shutdown() {
        this.processor.shutdown();
    }
}
