/*
 * Parses a time span string and falls back to PointSpan.NOW for null input and, in parseSafe, for
 * any PipeException.
 */
package net.elsaza.live.util;

import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.time.PointSpan;
import net.elsaza.pipes.time.TimeSpan;
import net.elsaza.pipes.time.TimeSpanParser;

public abstract class QuerySpan {
    public static TimeSpan parseSafe(String span) {
        try {
            return parse(span);
        } catch (PipeException ignore) {
            return PointSpan.NOW;
        }
    }

    public static TimeSpan parse(String span) throws PipeException {
        if (span == null) return PointSpan.NOW;
        // A new parser per call, so no parser state is shared between calls.
        return new TimeSpanParser().parse(span);
    }
}
