/*
 * Moves a task's packet handling off the caller's thread. offer puts a packet into a bounded
 * ArrayBlockingQueue without blocking, and worker threads started in the constructor poll that
 * queue. Each worker passes every packet to each file source, md source and md consumer, in that
 * order. An unfinished counter is raised before the enqueue and lowered after dispatch or on
 * rejection, so isIdle can tell an empty queue from one whose last packet is still being handled.
 * shutdown clears the running flag and interrupts the workers.
 */
package com.galnevel.md.processor.queue;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.galnevel.md.source.FileSource;
import com.galnevel.md.source.MdConsumer;
import com.galnevel.md.source.MdSource;
import com.galnevel.transport.protocol.message.Packet;

/**
 * A bounded queue of packets with its worker threads; each packet taken is handed to every
 * source and consumer added.
 */
public class ProcessorQueue {

    private static final Logger LOG = LogManager.getLogger(ProcessorQueue.class);

    /**
     * Workers wake at least this often to recheck the running flag, even when no packet arrives.
     */
    private static final long POLL_MILLIS = 100;

    private final String taskName;
    private final BlockingQueue<Packet> queue;
    private final List<FileSource> fileSources = new CopyOnWriteArrayList<>();
    private final List<MdSource> mdSources = new CopyOnWriteArrayList<>();
    private final List<MdConsumer> mdConsumers = new CopyOnWriteArrayList<>();
    /**
     * Counts packets that offer turned away because the queue was full or shut down.
     */
    private final AtomicInteger rejected = new AtomicInteger();
    /** Packets accepted and not yet handled, those being handled included. */
    private final AtomicInteger unfinished = new AtomicInteger();
    private final Thread[] workers;
    private volatile boolean running = true;

    /**
     * Workers start here, so a source or consumer added later only sees packets dispatched after
     * it was added; capacity must be at least 1, or ArrayBlockingQueue throws.
     */
    ProcessorQueue(String taskName, int threads, int capacity, ThreadFactory threadFactory) {
        this.taskName = taskName;
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.workers = new Thread[threads];
        for (int i = 0; i < threads; i++) {
            workers[i] = threadFactory.newThread(this::work);
            workers[i].start();
        }
    }

    /**
     * Never blocks: a full or shut down queue rejects the packet and counts it.
     */
    public boolean offer(Packet packet) {
        // Raised before the enqueue, so a worker that takes and finishes the packet at once can
        // never push the counter below zero, and isIdle never reads zero while the packet is in
        // flight.
        unfinished.incrementAndGet();
        if (running && queue.offer(packet)) {
            return true;
        }
        // Undoes the increment for a packet that never entered the queue.
        unfinished.decrementAndGet();
        rejected.incrementAndGet();
        return false;
    }

    public int rejectedCount() {
        return rejected.get();
    }

    public int pendingCount() {
        return queue.size();
    }

    /**
     * Can be false while isDrained is true: while the last packet is being dispatched the queue is
     * empty but unfinished is 1.
     */
    public boolean isIdle() {
        return 0 == unfinished.get();
    }

    public boolean isDrained() {
        return queue.isEmpty();
    }

    public void addFileSource(FileSource fileSource) {
        fileSources.add(fileSource);
    }

    public void addMdSource(MdSource mdSource) {
        mdSources.add(mdSource);
    }

    public void addMdConsumer(MdConsumer mdConsumer) {
        mdConsumers.add(mdConsumer);
    }

    /**
     * Stops the workers and the md file writers; packets still queued are dropped.
     */
    public void shutdown() {
        // Cleared first so that offer rejects from now on and the worker loops exit; the interrupt
        // wakes any worker blocked in poll.
        running = false;
        for (Thread worker : workers) {
            worker.interrupt();
        }
        mdSources.forEach(MdSource::stop);
    }

    private void work() {
        while (running) {
            try {
                Packet packet = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (null != packet) {
                    dispatch(packet);
                    // Lowered only after every listener has run; dispatch catches runtime
                    // exceptions, so a throwing listener does not skip this decrement.
                    unfinished.decrementAndGet();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends this worker; packets still queued are left
                // unhandled.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void dispatch(Packet packet) {
        try {
            fileSources.forEach(source -> source.onPacket(packet));
            mdSources.forEach(source -> source.onPacket(packet));
            mdConsumers.forEach(consumer -> consumer.onPacket(packet));
        } catch (RuntimeException e) {
            // A listener that throws stops the remaining listeners for this packet, but the worker
            // carries on with the next packet.
            LOG.error("task {} process packet {} fail", taskName, packet.getHeader().getMsgType(), e);
        }
    }
}
