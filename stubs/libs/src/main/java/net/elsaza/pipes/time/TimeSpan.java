// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.time;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

// A query's time span in epoch millis: begin inclusive, end exclusive, each possibly absent,
// plus the span's flags (#name or #name='value'; a bare flag has the value "").
public class TimeSpan {
    public static final long NO_BEGIN = Long.MIN_VALUE;
    public static final long NO_END = Long.MAX_VALUE;

    private final long begin;
    private final long end;
    private final Map<String, String> flags;

    public TimeSpan(long begin, long end, Map<String, String> flags) {
        this.begin = begin;
        this.end = end;
        this.flags = Collections.unmodifiableMap(new LinkedHashMap<>(flags));
    }

    // NO_BEGIN when the span has no lower bound.
    public long begin() {
        return begin;
    }

    // NO_END when the span has no upper bound.
    public long end() {
        return end;
    }

    public boolean hasBegin() {
        return begin() != NO_BEGIN;
    }

    public boolean hasEnd() {
        return end() != NO_END;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (hasBegin())
            sb.append("since ts ").append(begin());
        if (hasEnd())
            sb.append(sb.length() > 0 ? " " : "").append("until ts ").append(end());
        return appendFlags(sb).toString();
    }

    StringBuilder appendFlags(StringBuilder sb) {
        for (Map.Entry<String, String> flag : flags.entrySet()) {
            sb.append(sb.length() > 0 ? " #" : "#").append(flag.getKey());
            if (!flag.getValue().isEmpty())
                sb.append("='").append(flag.getValue().replace("\\", "\\\\").replace("'", "\\'")).append('\'');
        }
        return sb;
    }
}
