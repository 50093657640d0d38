/*
 * Keeps a fixed ring of per-minute event counts and reads them back as a series ending at the
 * current minute. The array holds pairs of minute number and count, and curr indexes the minute
 * slot of the newest pair. enqueue either adds to that pair or claims the next one, overwriting
 * the oldest, while samples walks backwards from curr and leaves zeros for minutes that have no
 * pair.
 */
package com.lanretro.dx.stats;

import com.lanretro.lib.util.TimeUtils;

import java.util.Arrays;

/**
 * Use array for storing information about collected events/minute.
 */
final class CircularStatsQueue {
    /**
     * Pairs start at even indexes: data[i] is a minute number as made by timeToMinutes, and
     * data[i+1] is its count.
     */
    private final int[] data;
    private final int size;
    private int curr;

    CircularStatsQueue(final int maxSize) {
        this(maxSize, System.currentTimeMillis());
    }

    final void enqueue(final long time, final int count) {
        final int minutes = timeToMinutes(time);
        if (data[curr] == minutes) {
            data[curr + 1] += count;
        } else {
            // A new minute takes the next pair even when minutes were skipped, so gaps leave no
            // pair. The 2 * (maxSize + 2) ints give maxSize + 2 pairs before the oldest is reused.
            curr = (curr + 2) % data.length;
            data[curr] = minutes;
            data[curr + 1] = count;
        }
    }

    static class Samples {
        final int           time;
        final int[]         data;

        Samples(final int time, final int[] data) {
            this.time = time;
            this.data = data;
        }

        @Override
        public String toString() {
            return "{time:" + TimeUtils.toIso8601String(minutesToTime(time)) + ", data=" + Arrays.toString(data) + '}';
        }
    }

    final Samples samples(final int limit) {
        final int now = timeToMinutes(System.currentTimeMillis());
        int pos = curr;
        int time = now;
        // Skips pairs stamped later than now, which enqueue stores when handed a future time, so
        // the series starts at now.
        while (data[pos] > now) {
            pos = dec(pos, data.length);
            // Every minute lies ahead of now: the search stops after one turn and all counters
            // stay zero.
            if (pos == curr) {
                break;
            }
        }
        final int[] counters = new int[Math.min(limit, size)];
        for (int i=0; i<counters.length; i++) {
            final int t = data[pos];
            if (time == t) {
                counters[i] = data[pos+1];
                pos = dec(pos, data.length);
                time--;
            } else if (time > t) {
                // Minutes between time and t have no pair, so their counters stay zero. Example:
                // time 100 and t 97 move i on by 2 here and 1 more in the loop header. Counters
                // for 100, 99 and 98 stay zero, and minute 97 lands at its own index.
                i += (time - t - 1);
                time = t;
            }
        }
        return new Samples(now, counters);
    }

    CircularStatsQueue(final int maxSize, final long time) {
        this.size = maxSize;
        this.data = init(new int[ 2 * (maxSize + 2) ], time);
        curr = data.length - 2;
    }

    private static int[] init(final int[] data, final long time) {
        // Pre-fills consecutive minutes with zero counts, ending one minute before time. For
        // maxSize 60 the 62 pairs hold minutes now-62 through now-1.
        int t = timeToMinutes(time) - data.length / 2;
        for (int i=0; i<data.length;) {
            data[i] = t;
            i += 2;
            t++;
        }
        return data;
    }

    private static int dec(final int pos, final int len) {
        return ( pos >= 2 ? pos : len ) - 2;
    }

    private static int timeToMinutes(final long time) {
        return (int) (time / 60000L);
    }

    static long minutesToTime(final int minutes) {
        return minutes * 60000L;
    }
}
