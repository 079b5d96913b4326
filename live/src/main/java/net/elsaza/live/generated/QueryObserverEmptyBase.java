/*
 * Splits QueryObserver.Instance's two control hooks, onBeforeControl and onAfterControl, into
 * per-event-type default methods that take the same context plus the typed event. Both dispatchers
 * use the same type-test order and share no state. Each returns whatever boolean the chosen method
 * returns. Every per-type method falls back to onBeforeCustom or onAfterCustom, and each of those
 * returns true. An implementation that overrides nothing therefore answers true for every event
 * before and after, and overriding only a Custom method sets the answer for all types without
 * their own override.
 */
package net.elsaza.live.generated;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.DestroyInfo;
import net.elsaza.live.EndHistoryInfo;
import net.elsaza.live.PerformanceInfo;
import net.elsaza.live.ProgressInfo;
import net.elsaza.live.QueryObserver;
import net.elsaza.live.SkippedRealtimeInfo;
import net.elsaza.live.SpanInfo;
import net.elsaza.live.StartInfo;
import net.elsaza.live.StartRealTimeInfo;
import net.elsaza.live.StopInfo;
import net.elsaza.live.WarningInfo;

@SuppressWarnings("unused")
public interface QueryObserverEmptyBase extends QueryObserver.Instance {
    @Override
    default boolean onBeforeControl(QueryObserver.EventContext context, ControlEvent event) throws Exception {
        // The tests run top to bottom and each returns at once, so an event matching several types
        // uses only the first match. For example, an event that is both a StopInfo and a SpanInfo
        // goes to onBeforeStop and never reaches onBeforeSpan.
        if (event instanceof StopInfo)
            return onBeforeStop(context, (StopInfo)event);
        if (event instanceof StartInfo)
            return onBeforeStart(context, (StartInfo)event);
        if (event instanceof EndHistoryInfo)
            return onBeforeEndHistory(context, (EndHistoryInfo)event);
        if (event instanceof ProgressInfo)
            return onBeforeProgress(context, (ProgressInfo)event);
        if (event instanceof WarningInfo)
            return onBeforeWarning(context, (WarningInfo)event);
        if (event instanceof PerformanceInfo)
            return onBeforePerformance(context, (PerformanceInfo)event);
        if (event instanceof SkippedRealtimeInfo)
            return onBeforeSkippedRealtime(context, (SkippedRealtimeInfo)event);
        if (event instanceof SpanInfo)
            return onBeforeSpan(context, (SpanInfo)event);
        if (event instanceof DestroyInfo)
            return onBeforeDestroy(context, (DestroyInfo)event);
        if (event instanceof StartRealTimeInfo)
            return onBeforeStartRealTime(context, (StartRealTimeInfo)event);
        // Event types outside the ten listed above reach only this method, and they do so directly
        // without passing through any per-type method.
        return onBeforeCustom(context, event);
    }

    /**
     * The default true is the result for every event in the before phase unless an override
     * changes it. The context is passed through untouched and is not read here.
     */
    default boolean onBeforeCustom(QueryObserver.EventContext context, ControlEvent event) throws Exception {
        return true;
    }

    /**
     * Overriding one per-type method replaces the result for that type only. To keep the shared
     * Custom logic as well, the override must call onBeforeCustom itself.
     */
    default boolean onBeforeStop(QueryObserver.EventContext context, StopInfo event) throws Exception {
        return onBeforeCustom(context, event);
    }
    default boolean onBeforeStart(QueryObserver.EventContext context, StartInfo event) throws Exception {
        return onBeforeCustom(context, event);
    }
    default boolean onBeforeEndHistory(QueryObserver.EventContext context, EndHistoryInfo event) throws Exception {
        return onBeforeCustom(context, event);
    }
    default boolean onBeforeProgress(QueryObserver.EventContext context, ProgressInfo event) throws Exception {
        return onBeforeCustom(context, event);
    }
    default boolean onBeforeWarning(QueryObserver.EventContext context, WarningInfo event) throws Exception {
        return onBeforeCustom(context, event);
    }
    default boolean onBeforePerformance(QueryObserver.EventContext context, PerformanceInfo event) throws Exception {
        return onBeforeCustom(context, event);
    }
    default boolean onBeforeSkippedRealtime(QueryObserver.EventContext context, SkippedRealtimeInfo event) throws Exception {
        return onBeforeCustom(context, event);
    }
    default boolean onBeforeSpan(QueryObserver.EventContext context, SpanInfo event) throws Exception {
        return onBeforeCustom(context, event);
    }
    default boolean onBeforeDestroy(QueryObserver.EventContext context, DestroyInfo event) throws Exception {
        return onBeforeCustom(context, event);
    }
    default boolean onBeforeStartRealTime(QueryObserver.EventContext context, StartRealTimeInfo event) throws Exception {
        return onBeforeCustom(context, event);
    }

    /**
     * Mirrors onBeforeControl with the same test order, but routes to the onAfter family. Before
     * and after results are therefore independent: overriding onBeforeStop does not affect what
     * onAfterControl returns for a StopInfo.
     */
    @Override
    default boolean onAfterControl(QueryObserver.EventContext context, ControlEvent event) throws Exception {
        if (event instanceof StopInfo)
            return onAfterStop(context, (StopInfo)event);
        if (event instanceof StartInfo)
            return onAfterStart(context, (StartInfo)event);
        if (event instanceof EndHistoryInfo)
            return onAfterEndHistory(context, (EndHistoryInfo)event);
        if (event instanceof ProgressInfo)
            return onAfterProgress(context, (ProgressInfo)event);
        if (event instanceof WarningInfo)
            return onAfterWarning(context, (WarningInfo)event);
        if (event instanceof PerformanceInfo)
            return onAfterPerformance(context, (PerformanceInfo)event);
        if (event instanceof SkippedRealtimeInfo)
            return onAfterSkippedRealtime(context, (SkippedRealtimeInfo)event);
        if (event instanceof SpanInfo)
            return onAfterSpan(context, (SpanInfo)event);
        if (event instanceof DestroyInfo)
            return onAfterDestroy(context, (DestroyInfo)event);
        if (event instanceof StartRealTimeInfo)
            return onAfterStartRealTime(context, (StartRealTimeInfo)event);
        // Unknown event types land here directly, and so does every known type whose onAfter
        // method is not overridden.
        return onAfterCustom(context, event);
    }

    /**
     * This returns true by default, so with no overrides onAfterControl yields true for every
     * event.
     */
    default boolean onAfterCustom(QueryObserver.EventContext context, ControlEvent event) throws Exception {
        return true;
    }

    /**
     * Like the onBefore family, each per-type default here defers to the Custom catch-all and
     * returns its result unchanged.
     */
    default boolean onAfterStop(QueryObserver.EventContext context, StopInfo event) throws Exception {
        return onAfterCustom(context, event);
    }
    default boolean onAfterStart(QueryObserver.EventContext context, StartInfo event) throws Exception {
        return onAfterCustom(context, event);
    }
    default boolean onAfterEndHistory(QueryObserver.EventContext context, EndHistoryInfo event) throws Exception {
        return onAfterCustom(context, event);
    }
    default boolean onAfterProgress(QueryObserver.EventContext context, ProgressInfo event) throws Exception {
        return onAfterCustom(context, event);
    }
    default boolean onAfterWarning(QueryObserver.EventContext context, WarningInfo event) throws Exception {
        return onAfterCustom(context, event);
    }
    default boolean onAfterPerformance(QueryObserver.EventContext context, PerformanceInfo event) throws Exception {
        return onAfterCustom(context, event);
    }
    default boolean onAfterSkippedRealtime(QueryObserver.EventContext context, SkippedRealtimeInfo event) throws Exception {
        return onAfterCustom(context, event);
    }
    default boolean onAfterSpan(QueryObserver.EventContext context, SpanInfo event) throws Exception {
        return onAfterCustom(context, event);
    }
    default boolean onAfterDestroy(QueryObserver.EventContext context, DestroyInfo event) throws Exception {
        return onAfterCustom(context, event);
    }
    default boolean onAfterStartRealTime(QueryObserver.EventContext context, StartRealTimeInfo event) throws Exception {
        return onAfterCustom(context, event);
    }
}
