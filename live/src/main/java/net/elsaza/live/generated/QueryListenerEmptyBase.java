/*
 * Splits QueryListener's single onControl callback into one default method per known control event
 * type, so an implementer overrides only the kinds it handles. onControl tests the event against
 * each type and calls the matching method. Unmatched events go to onCustom. Every per-type default
 * also forwards to onCustom, which does nothing, so overriding onCustom alone receives every event
 * that lacks a specific override.
 */
package net.elsaza.live.generated;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.DestroyInfo;
import net.elsaza.live.EndHistoryInfo;
import net.elsaza.live.PerformanceInfo;
import net.elsaza.live.ProgressInfo;
import net.elsaza.live.QueryListener;
import net.elsaza.live.SkippedRealtimeInfo;
import net.elsaza.live.SpanInfo;
import net.elsaza.live.StartInfo;
import net.elsaza.live.StartRealTimeInfo;
import net.elsaza.live.StopInfo;
import net.elsaza.live.WarningInfo;

@SuppressWarnings("unused")
public interface QueryListenerEmptyBase extends QueryListener {
    @Override
    default void onControl(ControlEvent event) throws Exception {
        // The first instanceof test that matches wins. An event that is an instance of two of
        // these types reaches only the earlier type's method, so reordering this chain changes
        // dispatch. Any exception a handler throws propagates out of onControl.
        if (event instanceof StopInfo)
            onStop((StopInfo)event);
        else if (event instanceof StartInfo)
            onStart((StartInfo)event);
        else if (event instanceof EndHistoryInfo)
            onEndHistory((EndHistoryInfo)event);
        else if (event instanceof ProgressInfo)
            onProgress((ProgressInfo)event);
        else if (event instanceof WarningInfo)
            onWarning((WarningInfo)event);
        else if (event instanceof PerformanceInfo)
            onPerformance((PerformanceInfo)event);
        else if (event instanceof SkippedRealtimeInfo)
            onSkippedRealtime((SkippedRealtimeInfo)event);
        else if (event instanceof SpanInfo)
            onSpan((SpanInfo)event);
        else if (event instanceof DestroyInfo)
            onDestroy((DestroyInfo)event);
        else if (event instanceof StartRealTimeInfo)
            onStartRealTime((StartRealTimeInfo)event);
        else
            onCustom(event);
    }

    /**
     * This is the sink for unknown event types and for every known type whose method is not
     * overridden. The empty default means an implementer that overrides nothing ignores all
     * events.
     */
    default void onCustom(ControlEvent event) throws Exception {
    }

    /**
     * Each per-type default passes the same event object on unchanged. An override that still
     * wants the catch-all behaviour must call onCustom itself.
     */
    default void onStop(StopInfo event) throws Exception {
        onCustom(event);
    }
    default void onStart(StartInfo event) throws Exception {
        onCustom(event);
    }
    default void onEndHistory(EndHistoryInfo event) throws Exception {
        onCustom(event);
    }
    default void onProgress(ProgressInfo event) throws Exception {
        onCustom(event);
    }
    default void onWarning(WarningInfo event) throws Exception {
        onCustom(event);
    }
    default void onPerformance(PerformanceInfo event) throws Exception {
        onCustom(event);
    }
    default void onSkippedRealtime(SkippedRealtimeInfo event) throws Exception {
        onCustom(event);
    }
    default void onSpan(SpanInfo event) throws Exception {
        onCustom(event);
    }
    default void onDestroy(DestroyInfo event) throws Exception {
        onCustom(event);
    }
    default void onStartRealTime(StartRealTimeInfo event) throws Exception {
        onCustom(event);
    }
}
