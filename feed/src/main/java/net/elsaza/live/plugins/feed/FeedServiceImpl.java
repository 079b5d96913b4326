/*
 * Turns a FeedDef into QueryRequests for the "pipes" language. Each item becomes a reversed
 * filter, the items are OR-ed in parentheses, and the feed's pipes are chained after them with "
 * => ". A null partial marks a following realtime query with no time span; any partial produces a
 * bounded window with a "#partial" span.
 */
package net.elsaza.live.plugins.feed;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.List;
import java.util.stream.Collectors;

import net.elsaza.live.QueryRequest;
import net.elsaza.live.plugins.feed.api.FeedDef;
import net.elsaza.live.plugins.feed.api.FeedService;

public class FeedServiceImpl implements FeedService {
    @Override
    public QueryRequest realtimeQuery(FeedDef feed) {
        return query(feed, null, null, null);
    }

    @Override
    public QueryRequest windowQuery(FeedDef feed, int partial, Long end) {
        return windowQuery(feed, partial, null, end);
    }

    @Override
    public QueryRequest windowQuery(FeedDef feed, int partial, Long start, Long end) {
        return query(feed, partial, start, end);
    }

    private static QueryRequest query(FeedDef feed, Integer partial, Long start,
                                      Long end) {
        String expression = expression(feed);
        String span = null;

        // Only realtimeQuery passes a null partial, so follow is true just for it, and span() is
        // reached only with a non-null partial.
        boolean follow = partial == null;
        if (!follow) {
            span = span(partial, start, end);
        }

        // The follow flag is passed in two argument positions.
        return new QueryRequest("pipes", expression,
                follow, false, null, span, feed.getDescription(), feed.getUrl(), true, follow, null, null);
    }


    private static String expression(FeedDef feed) {
        return filter(feed) + pipe(feed);
    }

    private static String filter(FeedDef feed) {
        // Two items, "A" with filter "x>1" and "B" with none, give "(A x>1 .flags:reversed | B
        // .flags:reversed)"; an empty item list gives "()".
        return '('+Joiner.on(" | ").join(feed.getItems().stream().map(FeedServiceImpl::filter).iterator())+ ')';
    }

    private static String filter(FeedDef.FeedItem item) {
        StringBuilder sb = new StringBuilder().append(item.getType());
        if (!Strings.isNullOrEmpty(item.getFilter()))
            sb.append(' ').append(item.getFilter());

        if (!Strings.isNullOrEmpty(item.getTimestamp()))
            sb.append(" .timestamp:").append(item.getTimestamp());
        sb.append(" .flags:reversed");
        return sb.toString();
    }

    private static String pipe(FeedDef feed) {
        List<String> pipes = feed.getPipes();
        if(pipes == null || pipes.isEmpty()) {
            return "";
        }
        // The empty check is needed because joining with a " => " prefix would still yield " => "
        // for no pipes; ["head 5"] yields " => head 5".
        return pipes.stream().collect(Collectors.joining(" => ", " => ", ""));
    }

    private static String span(Integer partial, Long start, Long end) {
        StringBuilder sb = new StringBuilder();
        // No start and no end gives "since ts 0 #partial='N'"; start 100 and end 200 give "since
        // ts 100 until ts 200 #partial='N'"; an end alone gives just "until ts 200 #partial='N'".
        if(start != null || end == null)
            sb.append("since ts ").append(start != null ? start : 0).append(' ');
        if(end != null)
            sb.append("until ts ").append(end).append(' ');
        sb.append("#partial='").append(partial.intValue()).append('\'');
        return sb.toString();
    }
}
