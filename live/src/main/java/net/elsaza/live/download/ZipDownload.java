/*
 * Packs several downloads into one zip archive, one entry each. Preparing creates a single
 * ZipOutputStream and prepares every inner download against it, so all of them write into the same
 * archive. execute runs them in list order, opening an entry before each one and closing it after.
 * One time budget is shared across the entries, and on failure an error entry is added before the
 * exception is rethrown.
 */
package net.elsaza.live.download;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.elsaza.live.DownloadStatus;
import net.elsaza.live.QueryDownload;

public class ZipDownload implements QueryDownload {
    private final List<QueryDownload> downloads;

    public ZipDownload(List<QueryDownload> downloads) {
        this.downloads = downloads;
    }

    @Override
    public String filename(QueryDownload.DownloadContext ctx, String defaultName) {
        // A single inner download keeps its own name plus ".zip", for example "report.csv.zip".
        // Otherwise the caller's default name gets the suffix.
        if (downloads.size() == 1)
            return downloads.get(0).filename(ctx, defaultName) + ".zip";
        return defaultName + ".zip";
    }

    @Override
    public String contentType() {
        return "application/zip";
    }

    @Override
    public QueryDownload.Handle prepare(QueryDownload.DownloadContext ctx, OutputStream stream) throws Exception {
        return new ZipHandle(ctx, stream);
    }

    public class ZipHandle implements QueryDownload.Handle {
        private final List<QueryDownload.Handle> handles;
        private final QueryDownload.DownloadContext ctx;
        private final ZipOutputStream zip;

        public ZipHandle(QueryDownload.DownloadContext ctx, OutputStream stream) throws Exception {
            this.ctx = ctx;
            this.zip = new ZipOutputStream(stream);
            handles = new ArrayList<>(downloads.size());
            // Handles are prepared in list order, so handles.get(i) matches downloads.get(i) in
            // execute. Each inner download writes into whichever entry is open at the time.
            for (QueryDownload download : downloads)
                handles.add(download.prepare(ctx, zip));
        }


        @Override
        public DownloadStatus status() {
            return DownloadStatus.fromMany(handles.stream().map(QueryDownload.Handle::status).collect(Collectors.toList()));
        }

        @Override
        public void cancel(String reason) {
            for (QueryDownload.Handle handle : handles)
                handle.cancel(reason);
        }

        @Override
        public void execute(long timeout) throws Exception {
            // The clock is read only when there is a budget; with a negative timeout, start is
            // unused.
            long start = timeout < 0 ? 0 : ctx.now();
            try {
                for (int i = 0; i < handles.size(); i++) {
                    // Inner downloads that return the default name get "data-1", "data-2" and so
                    // on.
                    zip.putNextEntry(new ZipEntry(downloads.get(i).filename(ctx, "data-" + (i + 1))));
                    try {
                        // Each entry gets what is left of the overall budget. With a budget of
                        // 1000 and 700 used by the first entry, the second gets 300. Once the
                        // budget is spent, later entries get 0 rather than a negative value, which
                        // would mean no limit.
                        handles.get(i).execute(timeout < 0 ? timeout : Math.max(0, start + timeout - ctx.now()));
                    } finally {
                        // The entry is closed even when execution fails, so the error entry below
                        // can be opened.
                        zip.closeEntry();
                    }
                }
            } catch (Throwable e) {
                String msg = "(" + e.getClass().getSimpleName() + ") " + e.getMessage();
                // After a failure the remaining downloads are skipped, and an entry holding the
                // exception's class and message is added.
                zip.putNextEntry(new ZipEntry("DOWNLOAD_ERROR"));
                try {
                    zip.write(msg.getBytes(StandardCharsets.UTF_8));
                } finally {
                    zip.closeEntry();
                }
                throw e;
            } finally {
                // finish writes the end of the archive so it can be read, without closing the
                // caller's stream.
                zip.finish();
            }
        }
    }
}
