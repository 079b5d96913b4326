// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.time;

import java.util.Collections;
import java.util.Map;

// A span that begins and ends at one instant. NOW is read from the system clock on each call.
public class PointSpan extends TimeSpan {
    public static final PointSpan NOW = new PointSpan(null, Collections.emptyMap());

    private final Long point;

    PointSpan(Long point, Map<String, String> flags) {
        super(0, 0, flags);
        this.point = point;
    }

    @Override
    public long begin() {
        return point != null ? point : Clock.SYSTEM.now();
    }

    @Override
    public long end() {
        return begin();
    }

    @Override
    public String toString() {
        return appendFlags(new StringBuilder(point != null ? "at ts " + point : "now")).toString();
    }
}
