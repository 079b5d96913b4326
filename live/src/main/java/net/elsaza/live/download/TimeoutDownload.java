/*
 * Wraps a download so that its execute uses the tighter of this wrapper's timeout and the
 * caller's. Everything else is forwarded to the wrapped download and its handle, and a negative
 * timeout means no limit.
 */
package net.elsaza.live.download;

import java.io.OutputStream;

import net.elsaza.live.QueryDownload;

public class TimeoutDownload implements QueryDownload.ForwardDownload {
    private final QueryDownload download;
    private final long timeout;

    public TimeoutDownload(long timeout, QueryDownload download) {
        this.download = download;
        this.timeout = timeout;
    }

    @Override
    public QueryDownload delegate() {
        return download;
    }

    /**
     * Negative means unset, so minTimeout(-1, 500) is 500 and minTimeout(300, 500) is 300. When
     * both are negative, b is returned.
     */
    public static long minTimeout(long a, long b) {
        if (a < 0)
            return b;
        if (b < 0)
            return a;
        return Math.min(a, b);
    }

    @Override
    public QueryDownload.Handle prepare(QueryDownload.DownloadContext ctx, OutputStream stream) throws Exception {
        QueryDownload.Handle handle = download.prepare(ctx, stream);
        return new QueryDownload.ForwardHandle() {
            @Override
            public QueryDownload.Handle delegate() {
                return handle;
            }

            @Override
            public void execute(long timeout) throws Exception {
                // The qualifier is needed because the timeout parameter shadows the field.
                handle.execute(minTimeout(TimeoutDownload.this.timeout, timeout));
            }
        };
    }
}
