/*
 * Base for the market-data processors: it holds the task name used in logs and statistics and
 * declares packet intake, builder-style attachment of file sources, market-data sources and
 * consumer threads, and shutdown.
 */
package com.galnevel.md.processor;

import com.galnevel.md.MdProcessor;
import com.galnevel.md.source.FileSource;
import com.galnevel.md.source.MdConsumer;
import com.galnevel.md.source.MdSource;
import com.galnevel.transport.protocol.message.Packet;

public abstract class AbstractMdProcessor implements MdProcessor {
    protected final String taskName;

    public AbstractMdProcessor(String taskName) {
        this.taskName = taskName;
    }

    public abstract void process(Packet packet);

    /**
     * Each with-method returns the processor so calls can be chained; a subclass may throw for
     * kinds it does not support.
     */
    public abstract AbstractMdProcessor withFileProcessor(FileSource fileSource);

    public abstract AbstractMdProcessor withMdProcessor(MdSource mdSource);

    public abstract AbstractMdProcessor withMdThreads(MdConsumer mdConsumer, int svrThreads);

    public abstract void shutdown();
}
