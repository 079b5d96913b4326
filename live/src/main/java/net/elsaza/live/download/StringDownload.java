/*
 * Serves a fixed string as a plain-text download, in UTF-8 unless another charset is given.
 * prepare creates the writer, and the handle writes and flushes the whole string in one execute
 * call before reporting AFTER_STOP. The filename is always the caller's default.
 */
package net.elsaza.live.download;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.elsaza.live.DownloadStatus;
import net.elsaza.live.QueryDownload;

public class StringDownload implements QueryDownload {
    private final String str;
    private final Charset charset;

    public StringDownload(String str) {
        this(str, StandardCharsets.UTF_8);
    }

    public StringDownload(String str, Charset charset) {
        this.str = str;
        this.charset = charset;
    }

    @Override
    public String contentType() {
        return "text/plain; charset=" + charset.displayName(Locale.ROOT);
    }

    @Override
    public String filename(QueryDownload.DownloadContext ctx, String defaultName) {
        return defaultName;
    }

    @Override
    public QueryDownload.Handle prepare(QueryDownload.DownloadContext ctx, OutputStream stream) {
        OutputStreamWriter writer = new OutputStreamWriter(stream, charset);
        return new QueryDownload.Handle() {
            // volatile, so a status poll from another thread sees AFTER_STOP once execute has
            // finished.
            private volatile DownloadStatus status = DownloadStatus.BEFORE_START;

            @Override
            public DownloadStatus status() {
                return status;
            }

            @Override
            public void cancel(String reason) {
            }

            @Override
            public void execute(long timeout) throws Exception {
                // The timeout argument is ignored. If the write throws, the assignment below is
                // skipped and status stays BEFORE_START.
                writer.write(str);
                writer.flush();
                status = DownloadStatus.AFTER_STOP;
            }
        };
    }
}
