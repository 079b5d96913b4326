package net.elsaza.live;

/**
 * The last control event of a query: nothing follows it.
 */
public class DestroyInfo extends ControlEvent {
    public DestroyInfo() {
        super("destroy", null);
    }
}
