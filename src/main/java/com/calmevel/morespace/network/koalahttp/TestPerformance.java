/*
 * Keeps a singleton that offers elapsed-time measurement with SystemClock.elapsedRealtime, a
 * running average logged through StringPairLogger, and a helper that allocates memory blocks.
 * release() clears the map and drops the singleton, so the next getInstance builds a fresh one
 * with zeroed counters.
 */
package com.calmevel.morespace.network.koalahttp;

import android.os.SystemClock;

import com.calmevel.morespace.util.StringPairLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TestPerformance {

    private static volatile TestPerformance instance = null;
    private long count_e = 0;
    private long count_r = 0;
    private Map<Object, Performance> list = new ConcurrentHashMap<>();

    private TestPerformance() { }

    /**
     * Start is captured at construction. The first stop() freezes end and elapsed, so later calls
     * return the same value.
     */
    private static class Performance {
        private long start = 0;
        private long end = 0;
        private long elapsed = 0;

        private Performance() { start = SystemClock.elapsedRealtime(); }
        long stop() {
            if(end == 0) { end = SystemClock.elapsedRealtime(); }
            if(elapsed == 0) { elapsed = end - start; }
            return elapsed;
        }
    }

    public TestPerformance START(Object key) {
        return instance;
    }

    public void END(Object key) {

    }

    /**
     * count_e sums elapsed milliseconds and count_r counts samples; integer division truncates,
     * e.g. 10 ms and 15 ms give 25 / 2 = 12.
     */
    private void AVG(Performance pm) {
        count_e += pm.elapsed;
        count_r++;
        long avg = count_e / count_r;
        StringPairLogger.logInfo(TestPerformance.class.getSimpleName(), "AVG =======> elapsed time: " + avg);
    }

    public static TestPerformance getInstance() {
        if(instance == null) {
            synchronized (TestPerformance.class) {
                if(instance == null) {
                    instance = new TestPerformance();
                }
            }
        }
        return instance;
    }

    /**
     * Allocates count * 2 blocks of 512 KiB, i.e. count MiB, e.g. 3 gives six arrays. Zero or a
     * negative count gives an empty list. The returned list keeps the memory reachable.
     */
    public List<byte[]> malloc(int count) {
        List<byte[]> ret = new ArrayList<>();
        for(int i = 0; i < (count * 2); i++) {
            ret.add(new byte[512 * 1024]);
        }
        return ret;
    }

    public void release() {
        list.clear();
        instance = null;
    }

}
