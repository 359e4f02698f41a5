/*
 * Collects timestamps per key and, every ten seconds on one background thread, logs how many keys
 * have at least two timestamps and the average gap between the first two. The singleton is built
 * on the first getInstance call through the holder class, which also starts the reporter. Each
 * report swaps in a fresh map, so every window starts empty and keys with fewer than two
 * timestamps are dropped.
 */
package com.galnevel.compress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimingStats {

    private static final Logger LOG = LogManager.getLogger(TimingStats.class);

    private static final long     REPORT_PERIOD_SECONDS=10;

    private Map<String, List<Long>>               timings;

    private ScheduledExecutorService scheduler;

    public static TimingStats getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private TimingStats() {
        timings = new ConcurrentHashMap<>();
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    public static String joinWithDash(Number lhs, Number rhs) {
        return String.valueOf(lhs) + "-" + String.valueOf(rhs) ;
    }


    /**
     * 记录某个包或任务的进入、结束时间.
     * @param key 包或任务的标识
     * @param timestamp 时间
     */

    public void record(String key, long timestamp) {

        // computeIfAbsent creates the list once per key and the timestamp is appended, so the
        // first call for a key carries the start time and the second the end time.
        timings.computeIfAbsent(key, k -> new ArrayList<>());
        List<Long> keyTimings =  timings.get(key);
        if (null != keyTimings) {
            keyTimings.add(timestamp);
        }
    }

    public void startReporting() {
        LOG.info("count|avg(us)");
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // Swapping in a new map makes each report cover only what was recorded since the
                // previous one.
                Map<String, List<Long>> snapshot = this.timings;
                this.timings = new ConcurrentHashMap<>();
                long count = 0;
                long totalDuration = 0;
                for (Map.Entry<String, List<Long>> entry : snapshot.entrySet()) {
                    List<Long> listDuration = entry.getValue();
                    if (listDuration.size() >= 2) {
                        count += 1;
                        // Only the first two timestamps count; later ones for the same key are
                        // ignored.
                        totalDuration += listDuration.get(1) - listDuration.get(0);
                    }
                }
                // print Avg
                if (0 != count) {
                    // Dividing by count times 1000 gives the microsecond average named in the
                    // header line when timestamps are nanoseconds, e.g. 3 keys totalling 6,000,000
                    // log "3|2000".
                    LOG.info("{}|{}", count, totalDuration / (count * 1000));
                }
            } catch (Throwable tr) {
                LOG.error("error during log timestamp", tr);
            }
            // run every 10 seconds
        }, 0, REPORT_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Class loading builds INSTANCE and starts the scheduler once, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final TimingStats INSTANCE;
        static {
            INSTANCE = new TimingStats();
            INSTANCE.startReporting();
        }
    }
}
