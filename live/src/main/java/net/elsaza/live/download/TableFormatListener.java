/*
 * Base class for tabular output that needs the full column list before it writes any row. Events
 * are buffered until bufferSize of them arrive, or until finish or an error. The columns from the
 * start info and from every buffered row then form the header, and the buffered rows are replayed
 * after it. Later rows are written directly, and columns first seen after the header never join
 * it. All entry points are synchronized, so the subclass write methods run under the listener's
 * lock.
 */
package net.elsaza.live.download;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.StartInfo;

public abstract class TableFormatListener extends QueryListener.Empty implements FileDownload.FormatListener {
    /**
     * Insertion order keeps columns in the order they were first seen, apart from the regrouping
     * in finishFields.
     */
    private final LinkedHashSet<String> fields = new LinkedHashSet<>();
    private final int bufferSize;
    /**
     * Becomes null once the header is written, and null means rows go straight to writeEvent.
     */
    private Queue<QueryEvent> buffer = new ArrayDeque<>();

    public TableFormatListener(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public abstract void writeHeader(List<String> header) throws IOException;

    public abstract void writeEvent(QueryEvent event) throws IOException;

    public abstract void writeError(Throwable exception) throws IOException;

    public abstract void writeFinish() throws IOException;

    @Override
    public synchronized void onStart(StartInfo event) {
        fields.addAll(event.fields().keySet());
    }

    @Override
    public synchronized void onEvent(QueryEvent event, boolean history) throws IOException {
        if (buffer != null) {
            buffer.add(event);
            // With bufferSize 100, the hundredth event triggers the header. A bufferSize of 0 or 1
            // triggers it on the first event.
            if (buffer.size() >= bufferSize)
                flushHeaders();
        } else {
            writeEvent(event);
        }
    }

    /**
     * After the first run this returns at once, so finish and notifyError can call it without
     * writing a second header.
     */
    private void flushHeaders() throws IOException {
        if (buffer == null)
            return;

        for (QueryEvent oldEvent : buffer)
            for (Map<String, Object> singleOldEvent : oldEvent)
                fields.addAll(singleOldEvent.keySet());

        writeHeader(finishFields());

        for (QueryEvent event : buffer)
            writeEvent(event);

        buffer = null;
    }

    private List<String> finishFields() {
        List<String> finalFields = new ArrayList<>();
        // Order is timestamp first if present, then "__" fields, then the rest, each group in
        // first-seen order. For example, {a, __id, timestamp} gives [timestamp, __id, a].
        if (fields.remove("timestamp"))
            finalFields.add("timestamp");
        for (String field : fields) {
            if (!field.startsWith("__"))
                continue;
            finalFields.add(field);
        }

        for (String field : fields) {
            if (field.startsWith("__"))
                continue;
            finalFields.add(field);
        }

        return finalFields;
    }

    @Override
    public synchronized void finish() throws Exception {
        try {
            flushHeaders();
        } finally {
            writeFinish();
        }
    }

    @Override
    public synchronized void notifyError(Throwable exception) throws Exception {
        try {
            flushHeaders();
        } finally {
            // The error is written even if flushing the buffered rows fails.
            writeError(exception);
        }
    }
}
