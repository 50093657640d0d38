/*
 * Collects per-minute counter values reported by services and answers requests for them as time
 * series. consume decodes each message. type_id 1001 with id 3 goes to process, which finds or
 * creates the Stats entry for its device_ip:path/uuid key and feeds one CircularStatsQueue per
 * counter name. type_id 22 goes to report, which replies with histogram's series. A timer task
 * every 15 seconds removes entries not updated for a minute, sharing the module's monitor with
 * process. Bad input gets a reply only when the request carries reply-to metadata.
 */
package com.lanretro.dx.stats;

import com.lanretro.lib.app.TransformerModule;
import com.lanretro.lib.event.Severity;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This module aggregates statistics counters per minute and provides them through
 * request message.
 */
public class StatsAggregator
    extends TransformerModule<Message, Message>
{
    private static final Logger logger = LoggerFactory.getLogger(StatsAggregator.class);
    private static final String UnknownIP = "0.0.0.0";
    private static final String ReplyTo = "reply-to";

    /**
     * Keyed by makeStatsKey. Entries are added by process and pruned by the timer task, both under
     * this module's monitor.
     */
    private final Map<String, Stats> stats =
        new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer =
        Executors.newSingleThreadScheduledExecutor();
    /**
     * Number of minute counters each CircularStatsQueue keeps, and the default number of minutes a
     * report returns.
     */
    private final int maxSize;

    private static final int ONE_MINUTE = 60000;

    public
    StatsAggregator(final Settings config, final Source<Message> source, final Sink<Message> sink) {
        super(config, source, sink);
        this.maxSize = config.get("max_size", 60); // 1 hour
    }

    @Override
    protected void terminated() {
        // Stops the eviction timer so its thread does not outlive the module.
        timer.shutdown();
        super.terminated();
    }

    @Override
    public
    void init()
        throws Exception
    {
        super.init();
        // Runs first after 15 seconds and then every 15 seconds. It drops any Stats whose updated
        // time is a minute or more old.
        timer.scheduleAtFixedRate(() -> {
            final long threshold = System.currentTimeMillis() - ONE_MINUTE;
            final Iterator<Map.Entry<String, Stats>> it = stats.entrySet().iterator();
            if (logger.isTraceEnabled()) {
                logger.trace("checking for zombies at {}", threshold);
            }
            // Holds the module's lock so that process never updates a Stats removed here.
            synchronized (this) {
                while (it.hasNext()) {
                    final Map.Entry<String, Stats> entry = it.next();
                    final long time = entry.getValue().updated;
                    if (logger.isTraceEnabled()) {
                        logger.trace("testing {}, time: {}", entry.getKey(), time);
                    }
                    if (time <= threshold) {
                        it.remove();
                        if (logger.isDebugEnabled()) {
                            logger.debug("removed {} , time: {}", entry.getKey(), time);
                        }
                    }
                }
            }
        }, 15, 15, TimeUnit.SECONDS);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected final
    void consume(final Message req)
        throws InterruptedException
    {
        final Map<String, Object> meta = req.metadata();
        if (logger.isTraceEnabled()) {
            logger.trace("request: {}", req);
        }
        try {
            final Message msg = SimpleMessage.message(req.decode(), meta);
            final int typeId = msg.get("type_id", -1);
            final int id = msg.get("id", -1);
            // Only id 3 of type 1001 is a stats update; other ids of that type are dropped without
            // any reply.
            if (typeId == 1001) {
                if (id == 3) {
                    process(msg);
                }
            } else if (typeId == 22) {
                report(msg);
            } else {
                logger.warn("You bad message! You very very bad message: {}", req);
                // Replies only when the request names somewhere to reply to.
                if (meta.containsKey(ReplyTo)) {
                    put(badRequestMessage("Invalid request", req));
                }
            }
        } catch (InterruptedException ex) {
            // Rethrown so that an interrupt still stops the module instead of turning into an
            // error reply.
            throw ex;
        } catch (IOException e) {
            logger.warn("invalid json", e);
            if (meta.containsKey(ReplyTo)) {
                put(badRequestMessage("Invalid json object", req));
            }
        } catch (Exception e) {
            logger.warn("unexpected failure", e);
            if (meta.containsKey(ReplyTo)) {
                put(serverErrorMessage(e.getMessage(), req));
            }
        }
    }

    private
    void report(final Message msg)
        throws InterruptedException
    {
        // The request may set limit; without it the full maxSize minutes are returned.
        put(okMessage(histogram(msg.get("limit", maxSize)), msg));
    }

    private
    List<Map<String, Object>>
    histogram(final int limit)
    {
        final List<Map<String, Object>> list = new ArrayList<>(stats.size());
        if (logger.isDebugEnabled()) {
            logger.debug("apps: {}", stats.size());
        }
        // Each Stats yields one map: its identity fields plus a stats list with one series per
        // counter name.
        for (final Stats s : stats.values()) {
            // Copies the identity fields held by Stats.
            final Map<String, Object> app = new HashMap<>(s);
            final List<Map<String, Object>> counters = new ArrayList<>(s.history.size());
            app.put("stats", counters);
            s.history.forEach((name, value) -> {
                final String color = color(name);
                // Counters whose names color does not map are left out of the report.
                if (color != null) {
                    final Map<String, Object> counter = new HashMap<>(4);
                    counter.put("name", name);
                    counter.put("color", color);
                    counter.put("data", buildData(value, limit));
                    counters.add(counter);
                }
            });
            list.add(app);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("stats: {}", Json.toString(list));
        }
        return list;
    }

    private static final
    String color(final String name) {
        if (Strings.isEmpty(name)) {
            return Severity.Unknown.color;
        }
        switch (name.charAt(0)) {
            case 'F': return Severity.Fatal.color;
            case 'C': return Severity.Critical.color;
            case 'W': return Severity.Warning.color;
            case 'U': return Severity.Unknown.color;
            case 'M': return name.length() > 1 && name.charAt(1) == 'i'
                             ? Severity.Minor.color
                             : Severity.Major.color;
            case 'I':
            case 'S': return Severity.Info.color;
        }
        return null;
    }

    private static
    long[][]
    buildData(final CircularStatsQueue queue, final int limit) {
        final CircularStatsQueue.Samples samples = queue.samples(limit);
        final int len = samples.data.length;
        // Samples come newest first. Points are reversed to oldest first, with x values in minutes
        // running from samples.time - len + 1 to samples.time.
        final int time = samples.time - len + 1;
        final long[][] data = new long[len][2];
        for (int i=0; i<len; i++) {
            data[i][0] = time + i;
            // Example: samples.time 100 with data [5, 0, 2] gives [[98, 2], [99, 0], [100, 5]].
            data[i][1] = samples.data[len - 1 - i];
        }
        return data;
    }

    private synchronized
    void process(final Message msg)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("stats: {}", msg);
        }
        final String path = msg.get("path");
        // Messages without a path are ignored and create no Stats.
        if (path == null) {
            return;
        }
        final String key = makeStatsKey(msg);
        Stats s = stats.get(key);
        if (s == null) {
            if (logger.isInfoEnabled()) {
                logger.info("add new app: {}", key);
            }
            // A new Stats takes its identity fields from this first message; later messages only
            // refresh name and last_event_time.
            stats.put(key, s = new Stats(msg, maxSize));
        }
        s.update(msg);
    }

    private static
    String makeStatsKey(final Message msg) {
        return msg.get("device_ip", UnknownIP)
             + ':'
             + msg.get("path", "no-path")
             + '/'
             + msg.get("uuid", "default");
    }

    static final
    class Stats extends HashMap<String, Object> {
        private static
        final String[] Names = {
            "device_name",
            "device_ip",
            "name",
            "path",
            "uuid",
            "start_time",
            "last_event_time"
        };

        final long started;
        /**
         * Set only when a message carries a non-empty counter list. It starts at 0, so a Stats
         * whose messages never do is removed by the next eviction pass.
         */
        transient long updated;
        private final int maxSize;
        /**
         * Insertion order makes the report list counters in the order their names were first seen.
         */
        final Map<String, CircularStatsQueue> history = new LinkedHashMap<>();

        Stats(final Message msg, final int maxSize) {
            super(ensureUuid(Maps.project(msg.toMap(), Names)));
            this.started = msg.get("start_time", System.currentTimeMillis());
            this.maxSize = maxSize;
        }

        private static
        final Map<String, Object> ensureUuid(final Map<String, Object> map) {
            // Uses the same default as makeStatsKey, so the reported uuid agrees with the key.
            map.putIfAbsent("uuid", "default");
            return map;
        }

        final
        void update(final Message msg) {
            put("name", msg.get("name"));
            put("last_event_time", msg.get("last_event_time"));
            final Collection<Map<String, Object>> stats;
            final String path = msg.get("path");
            // Forwarder paths nest counters per subfeature; the Forwarder subfeature's counters
            // list is used when present.
            if (path.endsWith("_fwd_dx")) {
                final Collection<Map<String, Object>> fwdStats = msg.get("stats");
                if (Lists.isEmpty(fwdStats)) {
                    return;
                }
                // without a Forwarder subfeature the whole list is used
                Collection<Map<String, Object>> counters = fwdStats;
                for (final Map<String, Object> feature : fwdStats) {
                    if ("Forwarder".equalsIgnoreCase((String)feature.get("subfeature_name"))) {
                        counters = (Collection<Map<String, Object>>) feature.get("counters");
                        break;
                    }
                }
                stats = counters;
            } else if (path.endsWith("_col_dx") ||
                       path.endsWith("logger_dx") ||
                       path.startsWith("adapter/openc2/")) {
                stats = msg.get("stats");
            } else {
                // Other paths contribute no counters and leave updated unchanged.
                return;
            }
            if (!Lists.isEmpty(stats)) {
                updated = System.currentTimeMillis();
                // Counts are bucketed by device_time when the message has one, else by receipt
                // time.
                final long time = msg.get("device_time", updated);
                for (final Map<String, Object> map : stats) {
                    update(time, map);
                }
            }
        }

        private final
        void update(final long time, final Map<String, Object> map) {
            final Object name  = map.get("name");
            final Object obj = map.get("count");
            if (name instanceof String && obj instanceof Number) {
                CircularStatsQueue queue = history.get(name);
                if (queue == null) {
                    // The queue is created even for a zero count, so the counter still appears in
                    // reports with zero samples.
                    history.put((String)name, queue = new CircularStatsQueue(maxSize));
                }
                // Counts are truncated to int; negative values, like zeros, add nothing to the
                // queue.
                final int count = ((Number)obj).intValue();
                if (count > 0) {
                    //Ignore zero values
                    queue.enqueue(time, count);
                }
            } else {
                logger.warn("invalid stats: {}", Json.format(map));
            }
        }
    }
}
