package net.elsaza.live;

import net.elsaza.live.generated.QueryListenerEmptyBase;

public interface QueryListener {
    void onEvent(QueryEvent event, boolean history) throws Exception;
    void onControl(ControlEvent event) throws Exception;

    /**
     * A listener that ignores whatever it does not override.
     */
    interface Default extends QueryListener {
        @Override
        default void onEvent(QueryEvent event, boolean history) throws Exception {
        }

        @Override
        default void onControl(ControlEvent event) throws Exception {
        }
    }

    /**
     * A listener whose control events are dispatched to one method per type.
     */
    class Empty implements QueryListenerEmptyBase {
        @Override
        public void onEvent(QueryEvent event, boolean history) throws Exception {
        }
    }
}
