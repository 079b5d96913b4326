/*
 * Keeps at most one download handle per key. wrap decorates a download so that its handle is
 * registered under the key when it is prepared, and stop and status then look up that handle.
 * Starting another download under the same key cancels the previous one. The map is concurrent, so
 * different threads can register and query handles without extra locking.
 */
package net.elsaza.live.download;

import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

import net.elsaza.live.DownloadStatus;
import net.elsaza.live.QueryDownload;

public class SafeDownloadRegistry {
    /**
     * Entries are replaced but never removed, so a finished handle stays here and status reports
     * whatever that handle reports.
     */
    private final ConcurrentHashMap<Object, QueryDownload.Handle> downloads = new ConcurrentHashMap<>();

    public QueryDownload wrap(Object key, QueryDownload download) {
        // Wrapping again with the same registry and key returns the existing wrapper instead of
        // nesting, so one prepare registers only once. belongsTo compares keys by identity, so an
        // equal but distinct key object still gets a new wrapper.
        if (download instanceof RegisteredDownload && ((RegisteredDownload) download).belongsTo(this, key))
            return download;
        return new RegisteredDownload(download, key);
    }

    private QueryDownload.Handle get(Object key) {
        return downloads.get(key);
    }

    private void notifyStart(Object downloadKey, QueryDownload.Handle handle) {
        // put swaps in the new handle and returns the old one atomically, so only one caller
        // receives and cancels any given previous handle.
        QueryDownload.Handle old = downloads.put(downloadKey, handle);
        if (old != null)
            old.cancel("another download has started");
    }

    public void stop(Object key) {
        QueryDownload.Handle handle = get(key);
        if (handle == null)
            return;
        handle.cancel("download stopped by user");
    }

    public DownloadStatus status(Object key) {
        QueryDownload.Handle handle = get(key);
        // When nothing was ever registered under the key, the result is AFTER_STOP, not
        // BEFORE_START.
        if (handle == null)
            return DownloadStatus.AFTER_STOP;
        return handle.status();
    }

    private class RegisteredDownload implements QueryDownload.ForwardDownload {
        private final QueryDownload download;
        private final Object key;

        public RegisteredDownload(QueryDownload download, Object key) {
            this.download = download;
            this.key = key;
        }

        private boolean belongsTo(SafeDownloadRegistry registry, Object key) {
            return SafeDownloadRegistry.this == registry && this.key == key;
        }

        @Override
        public QueryDownload delegate() {
            return download;
        }

        @Override
        public QueryDownload.Handle prepare(QueryDownload.DownloadContext ctx, OutputStream stream) throws Exception {
            QueryDownload.Handle handle = download.prepare(ctx, stream);
            // Registration happens only after the inner prepare returns. If prepare throws, the
            // earlier handle stays registered and is not cancelled.
            notifyStart(key, handle);
            return handle;
        }
    }
}
