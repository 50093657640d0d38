/*
 * Reports service lifecycle, audit and failure events to a telemetry endpoint as query parameters
 * of a URL. The constructor gathers identity values from settings, the environment and two JSON
 * files. started builds the fixed part of the URL, probing the internal server first and then the
 * production one, and records where that fixed part ends. Each consumed message then reuses the
 * one shared baseUrl buffer: ping cuts it back to that length, appends the event's parameters and
 * sends it, retrying until it succeeds. If neither server answered at start, baseUrlPos stays 0
 * and messages are ignored.
 */
package com.lanretro.dx.stats;

import com.lanretro.lib.app.ConsumerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packaged consumer module for telemetry: sending events to endpoint.
 */
@SuppressWarnings("Duplicates")
public class TelemetryForwarderModule extends ConsumerModule<Message> {

    private static final Logger logger =
            LoggerFactory.getLogger(TelemetryForwarderModule.class);

    private static final String ERROR = "error";
    private static final String UNKNOWN = "unknown";
    private static final String VERSION = "version";
    private static final String EVENT_TIME = "t";
    private static final String SERVICE_NAME = "name";
    private static final String SERVICE_PATH = "p";
    private static final String SERVICE_UUID = "u";
    private static final String MESSAGE = "m";
    private static final String STATUS_EXCEPTION = "status_exception";
    private static final String STATUS_STACK_TRACE = "status_stack_trace";
    private static final String SEVERITY_ID = "s";
    private static final String STATUS_THREAD_NAME = "n";
    private static final String SUBFEATURE_NAME = "c";
    private static final String INTERNAL_SERVER_URL = "https://ping.vendor.example/n/p?";
    private static final String PROD_SERVER_URL = "https://telemetry.vendor.example/sed/ping?";
    /**
     * Minutes to wait between retries of a failed send, read from retry_timeout.
     */
    private long timeout = RETRY_TIMEOUT;
    private static final long RETRY_TIMEOUT = 60L;

    /**
     * Shared buffer holding the fixed base URL followed by the parameters of the event being sent;
     * every builder writes into it.
     */
    private final StringBuilder baseUrl = new StringBuilder(10240);
    // position of the first character after the base URL
    private int baseUrlPos;

    private final String icdxInstance;
    private final String machineUid;
    private final String icdxVersion;
    private final String os;
    private final String osVersion;
    private final String language;
    private final boolean enabled;
    private final String internalServerUrl;
    private final String prodServerUrl;

    /**
     * Creates instance of consumer module for telemetry data.
     */
    public TelemetryForwarderModule(final Settings settings,
                                    final Source<Message> input)
    {
        super(settings, input);
        // Only a Boolean true enables sending; any other value, a string included, leaves it off.
        this.enabled = Boolean.TRUE.equals(settings.get("enabled"));
        this.timeout = settings.get("retry_timeout", RETRY_TIMEOUT);
        this.internalServerUrl = settings.getString("internal_server_url", INTERNAL_SERVER_URL);
        this.prodServerUrl = settings.getString("prod_server_url", PROD_SERVER_URL);
        this.language = System.getenv("LANG");
        final Settings versions = readIcdxVersions();
        this.icdxVersion = versions.getString(VERSION, UNKNOWN);
        this.os = versions.getSettings("os_release").getString("name", UNKNOWN);
        this.osVersion = versions.getSettings("os_release").getString("version", UNKNOWN);
        final Settings info = readIcdxInfo();
        this.machineUid = info.getString("device_uid", UNKNOWN);
        this.icdxInstance = info.getString("icdx_uid", UNKNOWN);
    }

    @Override
    protected
    void started() {
        super.started();
        try {
            // The probe appends error=1 after the fixed part. baseUrlPos is recorded before that,
            // so ping later cuts the probe parameter off.
            buildBaseUrl(internalServerUrl);
            baseUrlPos = baseUrl.length();
            appendParam(baseUrl, ERROR, "1");
            callUrl(baseUrl.toString());
        } catch (final Exception e) {
            logger.debug("Testing telemetry server is unavailable, will use production.", e);
            try {
                buildBaseUrl(prodServerUrl);
                baseUrlPos = baseUrl.length();
                appendParam(baseUrl, ERROR, "1");
                callUrl(baseUrl.toString());
            } catch (final Exception ex) {
                logger.warn("Production telemetry server is unavailable. Error:", ex);
                // Zero makes consume skip every message, and the cleared buffer holds no URL.
                baseUrlPos = 0;
                baseUrl.setLength(0);
            }
        }
    }

    @Override
    protected void consume(final Message message) throws InterruptedException {
        if (enabled && baseUrlPos > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Processing {}", message);
            }
            ping(message);
        }
    }

    private void processMessage(final UrlBuilder ub,
                                final String error) throws InterruptedException {
        // Appends error before the event's own fields, so each URL reads: base, then t, then
        // error, then the rest.
        appendParam(baseUrl, ERROR, error);
        ub.buildUrl();
        sendTelemetry(baseUrl);
    }

    private void ping(final Message message) throws InterruptedException {
        // Drops parameters left from the previous event or the start-up probe before adding this
        // one's.
        baseUrl.setLength(baseUrlPos);
        appendParam(baseUrl, EVENT_TIME, message.getString("time"));
        final int id = message.get("event_id", 0);
        // event_id picks both the builder and the error code. 2003 gives 5 and 2004 gives 6 with
        // lifecycle fields. 21003 gives 4 and 21001 gives 0 with audit fields. 1004 gives -1 with
        // failure fields.
        switch (id) {
            case 2003:
                processMessage(() -> buildServiceLifecycleUrl(message), "5");
                break;
            case 2004:
                processMessage(() -> buildServiceLifecycleUrl(message), "6");
                break;
            case 21003:
                processMessage(() -> buildServiceAuditUrl(message), "4");
                break;
            case 1004:
                processMessage(() -> buildServiceFailureUrl(message), "-1");
                break;
            case 21001:
                processMessage(() -> buildServiceAuditUrl(message), "0");
                break;
            default: {
                // Any other event is sent as a failure only when type_id is 2. Otherwise nothing
                // is sent, and the appended time is cut off at the next reset.
                if (message.get("type_id", 0) == 2) {
                    processMessage(() -> buildServiceFailureUrl(message), "-1");
                }
                break;
            }
        }
    }

    private void sendTelemetry(final StringBuilder sb) throws InterruptedException {
        final String url = sb.toString();
        // Retries without limit, blocking this consumer for timeout minutes between tries; only an
        // interrupt during the sleep ends the loop without a successful send.
        while (true) {
            try {
                callUrl(url);
                break;
            } catch (final Exception e) {
                logger.warn("Failed to send usage telemetry, will retry in {} minutes.", timeout, e);
                TimeUnit.MINUTES.sleep(timeout);
            }
        }
    }

    private void buildBaseUrl(final String url) {
        // Rebuilds the fixed part from scratch, so the retry with the production URL keeps nothing
        // from the first attempt.
        baseUrl.setLength(0);
        baseUrl.append(url);
        appendParam(baseUrl, "product", "ICDx");
        appendParam(baseUrl, "module", "17102");
        appendParam(baseUrl, "g", icdxInstance);
        appendParam(baseUrl, "mid", machineUid);
        appendParam(baseUrl, VERSION, icdxVersion);
        appendParam(baseUrl, "os", os);
        appendParam(baseUrl, "language", language);
        appendParam(baseUrl, "f", osVersion);
    }

    private void buildServiceAuditUrl(final Message message) {
        final Map<String, Object> entity = message.get("entity");
        // Audit events carry these values in a nested entity map; without one, no name, path or
        // uid is sent.
        if (entity != null) {
            appendParam(baseUrl, SERVICE_NAME, (String) entity.get("name"));
            appendParam(baseUrl, SERVICE_PATH, (String) entity.get("type"));
            appendParam(baseUrl, SERVICE_UUID, (String) entity.get("uid"));
        }
    }

    private void buildServiceLifecycleUrl(final Message message) {
        appendParam(baseUrl, SERVICE_NAME, message.get("feature_name"));
        appendParam(baseUrl, SERVICE_PATH, message.get("feature_path"));
        appendParam(baseUrl, SERVICE_UUID, message.get("feature_uid"));
    }

    private void buildServiceFailureUrl(final Message message) {
        appendParam(baseUrl, SERVICE_NAME, message.getString("feature_name"));
        appendParam(baseUrl, SERVICE_PATH, message.getString("feature_path"));
        appendParam(baseUrl, SERVICE_UUID, message.getString("feature_uid"));
        appendParam(baseUrl, MESSAGE, message.getString("message"));
        appendParam(baseUrl, STATUS_EXCEPTION, message.getString("status_exception"));
        appendParam(baseUrl, STATUS_STACK_TRACE, message.getString("status_stack_trace"));
        appendParam(baseUrl, SEVERITY_ID, message.getString("severity_id"));
        appendParam(baseUrl, STATUS_THREAD_NAME, message.getString("status_thread_name"));
        appendParam(baseUrl, SUBFEATURE_NAME, message.getString("subfeature_name"));
    }

    private void appendParam(final StringBuilder sb, final String key, final String value) {
        // Keeps the URL under 8192 characters. A parameter is skipped when fewer than key length
        // plus 5 characters remain, which is room for &, = and one percent-encoded character.
        final int remaining = 8192 - sb.length();
        final double urlEncodeOverheadCoef = 1.2;
        if (remaining < (1 + key.length() + 1 + 3)) {
            logger.warn("Can't append {}={}, URL is already too long {}", key, value, sb);
        } else if (!Strings.isEmpty(value)) {
            sb.append("&");
            sb.append(key);
            sb.append("=");
            try {
                // Encoded length is estimated as 1.2 times the raw length; when that exceeds what
                // remains, the value is cut to remaining / 1.2 characters. Example: 100 remaining
                // and a 200-character value give an estimate of 240, so 83 characters are encoded.
                final int maxValueLength = (int) (value.length() * urlEncodeOverheadCoef);
                final int substringSize = maxValueLength > remaining
                        ? (int) (remaining / urlEncodeOverheadCoef)
                        : value.length();

                sb.append(URLEncoder.encode(value.substring(0, substringSize), StandardCharsets.UTF_8.toString()));
            } catch (final UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                logger.error("Failed to encode url parameter. Error:", e);
            }
        }
    }

    private void callUrl(final String myUrl) throws IOException {
        logger.debug("Requested URL: {}", myUrl);
        final URL url = new URL(myUrl);
        // Sets a one-minute read timeout and reads the response body only to log it. Any I/O
        // failure goes to the caller, which the start-up probe and the retry loop depend on.
        final URLConnection urlConn = url.openConnection();
        if (urlConn != null) {
            urlConn.setReadTimeout(60 * 1000);
            final InputStream inputStream = urlConn.getInputStream();
            if (inputStream != null) {
                final StringBuilder sb = new StringBuilder();
                try (
                        final InputStreamReader in = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                        final BufferedReader bufferedReader = new BufferedReader(in)
                ) {
                    String s;
                    while ((s = bufferedReader.readLine()) != null) {
                        sb.append(s);
                    }
                }
                logger.debug("Response: {}", sb);
            }
        }
    }

    private Settings readIcdxVersions() {
        // Reads version and OS details from the portal configuration under SYMC_HOME. If the file
        // cannot be read, empty settings are returned instead of failing construction.
        final Path path = Paths.get(System.getenv("SYMC_HOME"), "portal_dx/icdx.json");
        try {
            return SimpleSettings.load(path.toString());
        } catch (final IOException e) {
            logger.warn("Failed to initialize portal settings from '{}'", path, e);
            return SimpleSettings.empty;
        }
    }

    private Settings readIcdxInfo() {
        try {
            return SimpleSettings.load("/etc/icdx/icdx-info.json");
        } catch (final IOException e) {
            logger.warn("Failed to initialize settings from /etc/icdx/icdx-info.json", e);
            return SimpleSettings.empty;
        }
    }

    /**
     * Works like Runnable but may throw InterruptedException, so processMessage can run each
     * builder between appending error and sending.
     */
    private interface UrlBuilder {
        void buildUrl() throws InterruptedException;
    }

}
