/*
 * Writes query output as newline-delimited JSON. wrap turns the byte stream into a writer in the
 * chosen charset and returns a listener that serializes each query event as one JSON line. When
 * the control flag is set, custom control events and a stop summary are also written, as lines
 * that start with "//". Errors are written as "//ERR" lines whatever the flag. The listener
 * callbacks are synchronized on the listener, so lines from concurrent callbacks do not
 * interleave.
 */
package net.elsaza.live.download;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.LiveJson;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.StopInfo;
import net.elsaza.live.StopReason;

public class JsonFileFormat implements FileDownload.Format {
    /**
     * One instance is shared by every listener, and each use of it happens inside a synchronized
     * listener method.
     */
    private static final Gson GSON = LiveJson.builder().create();
    private final Charset charset;
    private final boolean control;

    public JsonFileFormat() {
        this(StandardCharsets.UTF_8, false);
    }

    public JsonFileFormat(Charset charset, boolean control) {
        this.charset = charset;
        this.control = control;
    }

    @Override
    public String contentType() {
        // Using the root locale keeps the header independent of the server's default locale, so
        // UTF-8 gives "application/json; charset=UTF-8".
        return "application/json; charset=" + charset.displayName(Locale.ROOT);
    }

    @Override
    public String extension() {
        return "json";
    }

    @Override
    public FileDownload.FormatListener wrap(OutputStream stream) {
        Writer writer = new OutputStreamWriter(stream, charset);
        return new JsonListener(writer);
    }

    private class JsonListener extends QueryListener.Empty implements FileDownload.FormatListener {
        private final Writer writer;

        public JsonListener(Writer writer) {
            this.writer = writer;
        }

        @Override
        public synchronized void onEvent(QueryEvent event, boolean history) throws Exception {
            // Event lines are not flushed here; they reach the stream on the next control line or
            // in finish.
            GSON.toJson(event, writer);
            writer.write('\n');
        }

        @Override
        public synchronized void onCustom(ControlEvent event) throws Exception {
            writeControl(event);
        }

        /**
         * The "//" prefix lets a reader tell control lines from data lines. When control is off,
         * this writes nothing and does not flush.
         */
        private void writeControl(Object event) throws IOException {
            if (!control)
                return;
            writer.write("//");
            GSON.toJson(event, writer);
            writer.write('\n');
            writer.flush();
        }

        @Override
        public synchronized void onStop(StopInfo event) throws Exception {
            StopReason reason = event.reason();
            // The summary map is built even when control is off and then discarded.
            // ImmutableMap.of rejects null values, so a null message or null userAction throws
            // here.
            writeControl(ImmutableMap.of(
                    "type", "stop",
                    "message", reason.message(),
                    "reason", reason.getClass().getSimpleName(),
                    "user", reason.userAction()
            ));
        }

        @Override
        public synchronized void finish() throws Exception {
            writer.flush();
        }

        @Override
        public synchronized void notifyError(Throwable exception) throws Exception {
            // This line is written even when control is off and is not flushed. A null exception
            // message is written as "null" by the string concatenation.
            writer.write("//ERR (" + exception.getClass().getSimpleName() + ") " + exception.getMessage());
            writer.write('\n');
        }
    }
}
