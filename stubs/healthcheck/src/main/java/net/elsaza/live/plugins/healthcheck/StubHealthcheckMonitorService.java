// Stand-in for the absent healthcheck plugin: the host registers it as the HealthcheckMonitorService plugin
// service when its config asks for it. It starts each registered monitor with the configured HealthcheckConfig,
// and writes each mail to a file in its mail folder instead of sending it.
package net.elsaza.live.plugins.healthcheck;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.elsaza.live.Live;
import net.elsaza.live.plugins.healthcheck.api.HealthcheckConfig;
import net.elsaza.live.plugins.healthcheck.api.HealthcheckMonitor;
import net.elsaza.live.plugins.healthcheck.api.HealthcheckMonitorService;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the absent healthcheck plugin's monitor service.
 * <p>
 * {@link #registerMonitor} starts the monitor at once with the configured {@link HealthcheckConfig};
 * closing the returned action (or {@link #close()} at shutdown) stops it.
 * {@link #sendEmailWithAttachments} writes each mail to {@code <mailDirectory>/mail-<n>-<millis>.txt}.
 */
public class StubHealthcheckMonitorService implements HealthcheckMonitorService, AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(StubHealthcheckMonitorService.class);

    /**
     * The first line of each mail file.
     */
    public static final String MAIL_HEADER = "# Stand-in for the absent healthcheck plugin: this mail was written here, not sent.";

    private final HealthcheckConfig config;
    private final Path mailDirectory;
    private final List<Registered> monitors = new CopyOnWriteArrayList<>();
    private final AtomicLong mailCount = new AtomicLong();

    /**
     * @param config        given to each monitor it starts
     * @param mailDirectory where the mails are written (the host passes {@code <dataDir>/mails}); made when needed
     */
    public StubHealthcheckMonitorService(@NotNull HealthcheckConfig config, @NotNull Path mailDirectory) {
        this.config = config;
        this.mailDirectory = mailDirectory;
    }

    @Override
    public Live.Action registerMonitor(@NotNull Live live, @NotNull HealthcheckMonitor monitor) throws Exception {
        LOGGER.info("Starting healthcheck monitor {} with {}", monitor.getClass().getName(), config);
        monitor.start(live, config);
        Registered registered = new Registered(live, monitor);
        monitors.add(registered);
        return () -> {
            if (monitors.remove(registered))
                registered.stop();
        };
    }

    /**
     * Writes the mail (subject, recipients, body, each attachment) to a new file in the mail folder.
     *
     * @param attachments file name to content, in order
     * @return the file written
     */
    public synchronized Path sendEmailWithAttachments(String subject, List<String> recipients, String body,
                                                      Map<String, String> attachments) throws IOException {
        Files.createDirectories(mailDirectory);
        long n = mailCount.incrementAndGet();
        long now = System.currentTimeMillis();
        Path file = mailDirectory.resolve(String.format("mail-%04d-%d.txt", n, now));

        StringBuilder sb = new StringBuilder();
        sb.append(MAIL_HEADER).append('\n');
        sb.append("Date: ").append(Instant.ofEpochMilli(now)).append('\n');
        sb.append("To: ").append(String.join(", ", recipients)).append('\n');
        sb.append("Subject: ").append(subject).append('\n');
        sb.append("Attachments: ").append(String.join(", ", attachments.keySet())).append('\n');
        sb.append('\n');
        sb.append(body).append('\n');
        for (Map.Entry<String, String> attachment : attachments.entrySet()) {
            sb.append('\n');
            sb.append("--- attachment: ").append(attachment.getKey()).append(" ---").append('\n');
            sb.append(attachment.getValue()).append('\n');
        }
        Files.write(file, sb.toString().getBytes(StandardCharsets.UTF_8));
        LOGGER.info("Healthcheck mail '{}' to {} written to {}", subject, recipients, file);
        return file;
    }

    /**
     * Stops every monitor still running.
     */
    @Override
    public void close() {
        List<Registered> all = new ArrayList<>(monitors);
        monitors.clear();
        for (Registered r : all)
            r.stop();
    }

    private static final class Registered {
        final Live live;
        final HealthcheckMonitor monitor;

        Registered(Live live, HealthcheckMonitor monitor) {
            this.live = live;
            this.monitor = monitor;
        }

        void stop() {
            try {
                monitor.stop(live);
            } catch (Exception e) {
                LOGGER.warn("Error stopping healthcheck monitor {}", monitor.getClass().getName(), e);
            }
        }
    }
}
