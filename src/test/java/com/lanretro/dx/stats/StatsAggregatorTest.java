/*
 * Runs the stats aggregator module over JSON lines from ModuleInput and checks the replies it
 * produces. Lines with type_id 1001 carry a device's counters, keyed by device_ip and path. A
 * type_id 22 line asks for a report whose limit sets how many per-minute points each counter gets.
 * Each reply is round-tripped through JSON as the host prints it. Helpers pick a source by
 * device_ip and a counter by name out of a report's body, and points() builds the expected
 * three-point series from the minute captured before each test. The last test drives
 * CircularStatsQueue directly.
 */
package com.lanretro.dx.stats;

import static com.lanretro.dx.stats.ModuleInput.REPLY_TO;
import static com.lanretro.dx.stats.ModuleInput.source;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanretro.lib.event.Severity;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("unchecked")
public class StatsAggregatorTest {
    /**
     * A report request for three points per counter, matching the three minutes points() writes.
     */
    private static final String REPORT = "{\"type_id\":22,\"limit\":3}";

    /**
     * Minutes since the epoch, read after any wait in awaitFreshMinute. Expected series use it as
     * their minute keys, so it has to be the minute the module counts in.
     */
    private long minute;

    /**
     * Counts are timed by the minute; a test starting in a minute's last seconds waits for the next.
     */
    @Before
    public void awaitFreshMinute() throws InterruptedException {
        Thread.sleep(Math.max(0, System.currentTimeMillis() % 60000 - 54900));
        // Read after the sleep, so the value reflects the minute the test actually runs in.
        minute = System.currentTimeMillis() / 60000;
    }

    @Test
    public void collectsCountersPerSourceAndMinute() throws Exception {
        // Source 1 sends 2 stamped one minute back through device_time, then 4 and 3 with no
        // device_time. Source 2 sends 9. A last id 4 line for source 1 carries 50 and is expected
        // to leave the series unchanged.
        final Map<String, Object> report = run(
            "{\"type_id\":1001,\"id\":3,\"device_ip\":\"1\",\"path\":\"a_col_dx\",\"device_time\":"
                + ((minute - 1) * 60000) + ",\"stats\":[{\"name\":\"Info\",\"count\":2}]}",
            counters("1", "a_col_dx", "{\"name\":\"Info\",\"count\":4}"),
            counters("1", "a_col_dx", "{\"name\":\"Info\",\"count\":3}"),
            counters("2", "a_col_dx", "{\"name\":\"Info\",\"count\":9}"),
            "{\"type_id\":1001,\"id\":4,\"device_ip\":\"1\",\"path\":\"a_col_dx\",\"stats\":[{\"name\":\"Info\",\"count\":50}]}",
            REPORT).get(0);
        // 4 + 3 in the current minute gives 7, and the device_time line puts 2 one minute earlier;
        // 50 from the id 4 line appears nowhere.
        assertEquals(points(0, 2, 7), data(report, "1", "Info"));
        // Source 2's 9 stays apart from source 1, although both use the same path and counter
        // name.
        assertEquals(points(0, 0, 9), data(report, "2", "Info"));
    }

    @Test
    public void reportsIdentityAndColouredCountersOldestFirst() throws Exception {
        // The counter line adds device_name, name, start_time and an extra secret field. It is
        // followed by one report with limit 3 and one with no limit.
        final List<Map<String, Object>> replies = run(
            "{\"type_id\":1001,\"id\":3,\"device_ip\":\"1\",\"device_name\":\"edge\",\"name\":\"Syslog\",\"path\":\"a_col_dx\","
                + "\"start_time\":7,\"secret\":\"x\",\"stats\":[{\"name\":\"Critical\",\"count\":2}]}",
            REPORT,
            "{\"type_id\":22}");
        // The counter line gets no reply; each of the two report requests gets one.
        assertEquals(2, replies.size());
        assertEquals(200, replies.get(0).get("status"));
        final Map<String, Object> source = entry(replies.get(0), "1");
        // Drops a null-valued entry so the exact map comparison below does not depend on it.
        source.values().remove(null);
        // Compares with Json.parse output because run() round-trips replies through JSON, so
        // numbers and lists have parsed types on both sides.
        assertEquals(Map.of("name", "Critical", "color", Severity.Critical.color, "data", Json.parse(points(0, 0, 2))),
                     ((List<?>) source.remove("stats")).get(0));
        // The kept identity fields are expected to hold uuid "default", although no uuid was sent,
        // and to leave out secret.
        assertEquals(Map.of("device_ip", "1", "device_name", "edge", "name", "Syslog", "path", "a_col_dx",
                            "uuid", "default", "start_time", 7), source);
        // A report with no limit is expected to give 60 points per counter.
        assertEquals(60, ((List<?>) counter(replies.get(1), "1", "Critical").get("data")).size());
    }

    @Test
    public void refusesBadRequests() throws Exception {
        // Non-JSON text gets 400 "Invalid json object", and an unknown type_id gets 400 "Invalid
        // request". A type_id sent as the string "22" gets a 500 reply, whose error text is not
        // checked.
        final List<Map<String, Object>> replies = run("not json", "{\"type_id\":5}", "{\"type_id\":\"22\"}");
        assertEquals(List.of(Map.of("status", 400, "error", "Invalid json object"),
                             Map.of("status", 400, "error", "Invalid request")),
                     replies.subList(0, 2));
        assertEquals(500, replies.get(2).get("status"));
        // The same lines without reply-to metadata are expected to produce no replies at all.
        assertEquals(List.of(), run(source(Map.of(), "not json", "{\"type_id\":5}", "{\"type_id\":\"22\"}")));
    }

    @Test
    public void agesOutIdleSources() throws Exception {
        // Source 3 sends an empty stats list, followed by two reports.
        final Source<Message> lines = source(REPLY_TO, counters("3", "a_col_dx", ""), REPORT, REPORT);
        // A one-element array, so the lambda can count takes while the captured local stays
        // effectively final.
        final int[] taken = {0};
        // The second report waits past the first 15 s sweep.
        final List<Map<String, Object>> replies = run(() -> {
            if (++taken[0] == 3) {
                Thread.sleep(16000);
            }
            return lines.take();
        });
        // The first report still lists source 3, although it sent no counters; after the wait the
        // second report lists none.
        assertEquals(1, ((List<?>) replies.get(0).get("body")).size());
        assertEquals(List.of(), replies.get(1).get("body"));
    }

    @Test
    public void takesCountersByPath() throws Exception {
        // Lines from paths ending in _fwd_dx nest counters under subfeature_name. Lines from
        // audit_logger_dx and adapter/openc2 paths use flat lists, web_dx is expected to add
        // nothing, and c_col_dx sends a zero and a negative count.
        final Map<String, Object> report = run(
            counters("1", "a_fwd_dx", "{\"subfeature_name\":\"Reader\",\"counters\":[{\"name\":\"Info\",\"count\":100}]},"
                + "{\"subfeature_name\":\"forwarder\",\"counters\":[{\"name\":\"Info\",\"count\":3}]}"),
            counters("2", "b_fwd_dx", "{\"name\":\"Info\",\"count\":4}"),
            counters("3", "audit_logger_dx", "{\"name\":\"Info\",\"count\":5}"),
            counters("4", "adapter/openc2/x", "{\"name\":\"Info\",\"count\":6}"),
            counters("5", "web_dx", "{\"name\":\"Info\",\"count\":7}"),
            counters("6", "c_col_dx", "{\"name\":\"Info\",\"count\":0},{\"name\":\"Stats\",\"count\":-2}"),
            REPORT).get(0);
        // Only the "forwarder" subfeature's 3 counts; the Reader subfeature's 100 is expected to
        // be left out.
        assertEquals(points(0, 0, 3), data(report, "1", "Info"));
        assertEquals(points(0, 0, 4), data(report, "2", "Info"));
        assertEquals(points(0, 0, 5), data(report, "3", "Info"));
        assertEquals(points(0, 0, 6), data(report, "4", "Info"));
        // The web_dx source is still listed, with an empty stats list.
        assertEquals(List.of(), entry(report, "5").get("stats"));
        assertEquals(points(0, 0, 0), data(report, "6", "Info"));
        // The -2 count is expected to show as 0 in the current minute.
        assertEquals(points(0, 0, 0), data(report, "6", "Stats"));
    }

    @Test
    public void coloursCountersByFirstLetter() throws Exception {
        final String[] names = {"Fatal", "Critical", "Major", "Minor", "Warning", "Info", "Stats", "Unknown", "Debug"};
        // This has one entry fewer than names, so Debug's colour is never checked; Stats is
        // expected to get Info's colour.
        final Severity[] severities = {Severity.Fatal, Severity.Critical, Severity.Major, Severity.Minor,
                                       Severity.Warning, Severity.Info, Severity.Info, Severity.Unknown};
        final List<String> list = new ArrayList<>();
        for (final String name : names) {
            list.add("{\"name\":\"" + name + "\",\"count\":1}");
        }
        final Map<String, Object> report = run(counters("1", "a_col_dx", String.join(",", list)), REPORT).get(0);
        final List<String> colours = new ArrayList<>();
        // Colours are read in report order, so the test also expects the input order of counters
        // to be kept.
        for (final Map<String, Object> counter : (List<Map<String, Object>>) entry(report, "1").get("stats")) {
            colours.add(counter.get("name") + " " + counter.get("color"));
        }
        // Overwrites the first eight JSON strings in list with "name colour" expectations. The
        // ninth, Debug's, is left in place and cut off by the subList below.
        for (int i = 0; i < severities.length; i++) {
            list.set(i, names[i] + " " + severities[i].color);
        }
        assertEquals(list.subList(0, severities.length), colours);
    }

    @Test(timeout = 5000)
    public void samplesSkipGapsAndFutureMinutesAndWrap() {
        final long now = System.currentTimeMillis();
        // Five minute slots, with the newest sample first in data.
        final CircularStatsQueue queue = new CircularStatsQueue(5, now);
        queue.enqueue(now - 3 * 60000, 2);
        queue.enqueue(now, 5);
        queue.enqueue(now, 1);
        final CircularStatsQueue.Samples samples = queue.samples(10);
        assertEquals(minute, samples.time);
        // Slot 0 is the current minute with 5 + 1 = 6; the 2 enqueued three minutes back lands in
        // slot 3. samples(10) is cut to the queue's 5 slots.
        assertArrayEquals(new int[] {6, 0, 0, 2, 0}, samples.data);

        // Ten values, 1 through 10, go in at one per minute from nine minutes back up to now, into
        // three slots.
        final CircularStatsQueue ring = new CircularStatsQueue(3, now);
        for (int i = 9; i >= 0; i--) {
            ring.enqueue(now - i * 60000L, 10 - i);
        }
        assertArrayEquals(new int[] {10, 9}, ring.samples(2).data);
        // Only the three newest minutes survive, so asking for 10 still gives 10, 9, 8.
        assertArrayEquals(new int[] {10, 9, 8}, ring.samples(10).data);

        // A device clock an hour ahead fills every pair with future minutes.
        final CircularStatsQueue ahead = new CircularStatsQueue(2, now);
        // Minutes 60 to 63 ahead of now, each with 3, are expected to leave both samples at 0.
        for (int i = 60; i < 64; i++) {
            ahead.enqueue(now + i * 60000L, 3);
        }
        assertArrayEquals(new int[] {0, 0}, ahead.samples(2).data);
    }

    /**
     * Builds a counter line with id 3. The list argument is comma-joined stat objects and may be
     * empty.
     */
    private static String counters(final String ip, final String path, final String list) {
        return "{\"type_id\":1001,\"id\":3,\"device_ip\":\"" + ip + "\",\"path\":\"" + path + "\",\"stats\":[" + list + "]}";
    }

    /**
     * Lines carry REPLY_TO metadata so the module addresses its replies.
     */
    private static List<Map<String, Object>> run(final String... lines) throws Exception {
        return run(source(REPLY_TO, lines));
    }

    /**
     * Runs the module as the host does and gives each reply's payload as the host prints it.
     */
    private static List<Map<String, Object>> run(final Source<Message> source) throws Exception {
        final List<Map<String, Object>> replies = new ArrayList<>();
        final StatsAggregator module = new StatsAggregator(SimpleSettings.empty, source,
            reply -> replies.add(SimpleMessage.message(Json.toString(reply.toMap()), REPLY_TO).toMap()));
        module.init();
        // Returns once the source gives null, after every line has been consumed.
        module.run();
        return replies;
    }

    /**
     * Gives the first body entry with this device_ip, or null. A null result makes counter()
     * throw.
     */
    private static Map<String, Object> entry(final Map<String, Object> report, final String ip) {
        for (final Map<String, Object> source : (List<Map<String, Object>>) report.get("body")) {
            if (ip.equals(source.get("device_ip"))) {
                return source;
            }
        }
        return null;
    }

    private static Map<String, Object> counter(final Map<String, Object> report, final String ip, final String name) {
        for (final Map<String, Object> counter : (List<Map<String, Object>>) entry(report, ip).get("stats")) {
            if (name.equals(counter.get("name"))) {
                return counter;
            }
        }
        return null;
    }

    /**
     * JSON text of the points, so the result compares directly against a points() string.
     */
    private static String data(final Map<String, Object> report, final String ip, final String name) {
        return Json.toString(counter(report, ip, name).get("data"));
    }

    /**
     * The three points of a report with limit 3, the current minute last.
     */
    private String points(final int first, final int second, final int third) {
        // For minute 1000 with arguments 0, 2, 7 this gives [[998,0],[999,2],[1000,7]].
        return "[[" + (minute - 2) + "," + first + "],[" + (minute - 1) + "," + second + "],[" + minute + "," + third + "]]";
    }
}
