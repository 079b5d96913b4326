/*
 * Declares the live query client contract and turns raw message maps into typed listener calls.
 * The two query methods differ only in their callback: a MessageHandler gets each message map as
 * is, while a QueryListener is wrapped by createMessageHandler, which dispatches on the "type"
 * entry. Data events reach SilentListener.send with a row and a history flag. Stop, start,
 * progress and other known control types become ControlEvent objects sent the same way. Unknown
 * types are only logged. Numeric fields are cast to Double and truncated with longValue, so a
 * value of any other type throws ClassCastException.
 */
package net.elsaza.live.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.DestroyInfo;
import net.elsaza.live.EndHistoryInfo;
import net.elsaza.live.PerformanceInfo;
import net.elsaza.live.ProgressInfo;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;
import net.elsaza.live.SilentListener;
import net.elsaza.live.SkippedRealtimeInfo;
import net.elsaza.live.SpanInfo;
import net.elsaza.live.StartInfo;
import net.elsaza.live.StartRealTimeInfo;
import net.elsaza.live.StopInfo;
import net.elsaza.live.StopReason;
import net.elsaza.live.WarningInfo;

import org.eclipse.jetty.client.HttpRequestException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface LiveClient extends AutoCloseable {
  Logger LOGGER = LoggerFactory.getLogger(LiveClient.class);

  CompletableFuture<Void> query(
      String provider,
      String expression,
      String span,
      boolean follow,
      String description,
      MessageHandler handler)
      throws InterruptedException, ExecutionException, HttpRequestException, TimeoutException;

  CompletableFuture<Void> query(
      String provider,
      String expression,
      String span,
      boolean follow,
      String description,
      QueryListener listener)
      throws InterruptedException, ExecutionException, HttpRequestException, TimeoutException;

  /**
   * Receives one decoded message map per channel message, including data rows and control
   * messages.
   */
  interface MessageHandler {
    void onMessage(Map<String, Object> event);

    /**
     * The returned handler keeps no state, so each call decodes one message independently of
     * earlier ones.
     */
    static MessageHandler createMessageHandler(QueryListener listener) {
      return new MessageHandler() {
        public void onMessage(Map<String, Object> queryEvent) {
          Object type = queryEvent.get("type");
          if ("event".equals(type)) {
            Object content = queryEvent.get("content");
            boolean history =
                queryEvent.get("history") == null ? true : (boolean) queryEvent.get("history");
            QueryEvent event;
            // Content may arrive as an Object array or as a List. Arrays are wrapped with
            // Arrays.asList, so QueryEvent always receives a List.
            if (content.getClass().isArray()) {
              event = new QueryEvent(Arrays.asList((Object[]) content));
            } else event = new QueryEvent((List<Object>) content);
            SilentListener.send(listener, event, history);
            // Returning here keeps data events out of the control dispatch and the unrecognized
            // warning below.
            return;
          }
          ControlEvent controlEvent = null;
          if ("stop".equals(type)) {
            Object reason = queryEvent.get("reason");
            if ("NoRealtime".equals(reason)) {
              controlEvent = new StopInfo(new StopReason.NoRealtime());
            } else if ("Runtime".equals(reason)) {
              controlEvent = new StopInfo(new StopReason.Runtime((String) queryEvent.get("message")));
            } else if ("Error".equals(reason)) {
              controlEvent = new StopInfo(new StopReason.Error(new Exception((String) queryEvent.get("message"))));
            } else if ("Dependency".equals(reason)) {
              String text = (String) queryEvent.get("message");
              // Keeps the text after the first ": " and splits it on ", ". For example, "missing:
              // a, b" gives ["a", "b"].
              controlEvent = new StopInfo(new StopReason.Dependency(text.substring(text.indexOf(": ") + 2).split(", ")));
            } else if ("Partial".equals(reason)) {
              controlEvent = new StopInfo(new StopReason.Partial());
            } else if ("Remote".equals(reason)) {
              controlEvent = new StopInfo(new StopReason.Remote((String) queryEvent.get("message")));
            } else if ("Shutdown".equals(reason)) {
              controlEvent = new StopInfo(new StopReason.Shutdown());
            } else {
              // Any other reason, including a missing one, becomes Custom. The error, userAction
              // and message values are passed as they are and may be null.
              controlEvent = new StopInfo(new StopReason.Custom(
                  (Boolean) queryEvent.get("error"),
                  (Boolean) queryEvent.get("userAction"),
                  (String) queryEvent.get("message")));
            }
          } else if ("start".equals(type)) {
            Object fields = queryEvent.get("fields");
            Object group = queryEvent.get("group");
            Object select = queryEvent.get("select");
            Object info = queryEvent.get("info");
            // Field types are resolved by name with Class.forName. A name that cannot be loaded
            // throws a RuntimeException out of onMessage, which CometdLiveClient turns into a
            // failed query.
            controlEvent = new StartInfo(
                fields != null
                    ? ((Map<String, String>) fields)
                        .entrySet().stream()
                            .collect(
                                Collectors.toMap(
                                    Map.Entry::getKey,
                                    entry -> {
                                      try {
                                        return Class.forName(entry.getValue());
                                      } catch (Throwable t) {
                                        throw new RuntimeException(t);
                                      }
                                    }))
                    : null,
                group != null
                    ? (group.getClass().isArray()
                        ? (List<String>) (List) Arrays.asList((Object[]) group)
                        : (List<String>) group)
                    : null,
                select != null
                    ? (select.getClass().isArray()
                        ? (List<String>) (List) Arrays.asList((Object[]) select)
                        : (List<String>) select)
                    : null,
                info != null ? (Map<String, Object>) info : null);
          } else if ("endHistory".equals(type)) {
            // Both values are truncated toward zero. For example, a duration of 12.9 becomes 12.
            controlEvent =
                new EndHistoryInfo(
                    ((Double) queryEvent.get("timestamp")).longValue(),
                    ((Double) queryEvent.get("duration")).longValue());
          } else if ("progress".equals(type)) {
            controlEvent =
                new ProgressInfo(
                    ((Double) queryEvent.get("current")).longValue(),
                    ((Double) queryEvent.get("total")).longValue(),
                    (Boolean) queryEvent.get("estimate"),
                    ((Double) queryEvent.get("rate")).longValue(),
                    (String) queryEvent.get("message"));
          } else if ("warning".equals(type)) {
            // The severity must match an enum constant name exactly, or valueOf throws
            // IllegalArgumentException.
            controlEvent =
                new WarningInfo(
                    WarningInfo.Severity.valueOf((String) queryEvent.get("severity")),
                    (String) queryEvent.get("message"));
          } else if ("performance".equals(type)) {
            // Both the storage and live entries must be present. Each map in them becomes one
            // metrics record, added in the order received.
            List<PerformanceInfo.Storage> storageMetrics = new ArrayList<>();
            List<PerformanceInfo.Live> liveMetrics = new ArrayList<>();
            Object storage = queryEvent.get("storage");
            (storage.getClass().isArray()
                    ? (List<Map>) (List) Arrays.asList((Object[]) storage)
                    : (List<Map>) storage)
                .forEach(
                    data ->
                        storageMetrics.add(
                            new PerformanceInfo.Storage(
                                (String) data.get("q"),
                                (String) data.get("intervals"),
                                ((Double) data.get("expectedEvents")).longValue(),
                                ((Double) data.get("actualEvents")).longValue(),
                                ((Double) data.get("initCount")).longValue(),
                                ((Double) data.get("initTime")).longValue(),
                                ((Double) data.get("readCount")).longValue(),
                                ((Double) data.get("readTime")).longValue(),
                                ((Double) data.get("filterCount")).longValue(),
                                ((Double) data.get("filterTime")).longValue(),
                                ((Double) data.get("cacheReads")).longValue(),
                                ((Double) data.get("cacheWrites")).longValue())));
            Object live = queryEvent.get("live");
            (live.getClass().isArray()
                    ? (List<Map>) (List) Arrays.asList((Object[]) live)
                    : (List<Map>) live)
                .forEach(
                    data ->
                        liveMetrics.add(
                            new PerformanceInfo.Live(
                                (String) data.get("q"),
                                (String) data.get("url"),
                                ((Double) data.get("flowCount")).longValue(),
                                ((Double) data.get("flowTime")).longValue(),
                                ((Double) data.get("miscCount")).longValue(),
                                ((Double) data.get("miscTime")).longValue())));
            controlEvent =
                new PerformanceInfo(
                    ((Double) queryEvent.get("count")).longValue(),
                    ((Double) queryEvent.get("time")).longValue(),
                    storageMetrics,
                    liveMetrics);
          } else if ("skippedRealtime".equals(type)) {
            controlEvent = new SkippedRealtimeInfo(((Double) queryEvent.get("count")).longValue());
          } else if ("span".equals(type)) {
            controlEvent =
                new SpanInfo(
                    (((Double) queryEvent.get("begin")).longValue()),
                    ((Double) queryEvent.get("end")).longValue());
          } else if ("destroy".equals(type)) {
            controlEvent = new DestroyInfo();
          } else if ("startRealTime".equals(type)) {
            controlEvent = new StartRealTimeInfo();
          }
          // A type with no branch leaves controlEvent null and is only logged; the listener never
          // sees it.
          if (controlEvent != null) {
            SilentListener.send(listener, controlEvent);
          } else {
            LOGGER.warn("Query event not recognized: {}", queryEvent);
          }
        }
      };
    }
  }
}
