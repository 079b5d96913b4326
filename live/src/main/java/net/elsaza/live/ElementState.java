/*
 * Holds an element's health: a valid flag, a list of messages and a map of metrics, with shared
 * constants for the common states. Every constructor ends in the three-argument one, which copies
 * its inputs and drops nulls. merge combines two states into a new one, and equals and hashCode
 * compare all three parts by value.
 */
package net.elsaza.live;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.elsaza.live.util.Iterables;

public class ElementState {
    public static final ElementState OK = new ElementState(true);
    public static final ElementState UNKNOWN =
            new ElementState(false, "The element is unknown to the engine.");
    public static final ElementState UNSUPPORTED =
            new ElementState(false, "No service in this engine can handle this type of element.");
    public static final ElementState INACTIVE =
            new ElementState(false, "The selected element is inactive.");
    public static final ElementState STARTING =
            new ElementState(false, "The selected element is still starting.");
    public static final ElementState TIMEOUT =
            new ElementState(false, "The selected element didn't start in time.");

    private final boolean valid;
    private final List<String> messages;
    private final Map<String, Object> metrics;

    /**
     * Valid exactly when the status is; an invalid status brings its message.
     */
    public ElementState(ElementStatus status) {
        // A status whose message is null ends up with no messages, because the main constructor
        // skips null entries.
        this(status.valid(), Collections.singletonList(status.message()));
    }

    public ElementState(boolean valid, Map<String, Object> metrics) {
        this(valid, Collections.EMPTY_LIST, metrics);
    }

    public ElementState(boolean valid, String... messages) {
        this(valid, Arrays.asList(messages));
    }

    public ElementState(boolean valid, Iterable<String> messages) {
        this(valid, messages, null);
    }

    public ElementState(boolean valid, Iterable<String> messages, Map<String, Object> metrics) {
        this.valid = valid;
        this.messages = new ArrayList<>();
        // The messages are copied into a new list, so later changes to the caller's collection do
        // not reach this state; null messages are dropped.
        if (messages != null) for (String message : messages)
            if (message != null) this.messages.add(message);
        this.metrics = new HashMap<>();
        // Metric entries are skipped when their key or their value is null.
        if (metrics != null) for (String key : metrics.keySet()) if (key != null) {
            Object value = metrics.get(key);
            if (value != null) this.metrics.put(key, value);
        }
    }

    public static ElementState fromException(Throwable e) {
        return new ElementState(false, messageFrom(e));
    }

    public static String messageFrom(Throwable e) {
        // For example, "IOException: disk full"; a throwable without a message gives "IOException:
        // null".
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /**
     * The result is valid only when both states are. Messages keep their order: this state's
     * first, then the other's. When both hold the same metric key, the other's value wins because
     * it is put last.
     */
    public ElementState merge(ElementState other) {
        ArrayList<String> messages = new ArrayList<>();
        messages.addAll(this.messages);
        messages.addAll(other.messages());

        HashMap<String,Object> metrics = new HashMap<>();
        metrics.putAll(this.metrics);
        metrics.putAll(other.metrics());
        return new ElementState(valid && other.valid(), messages, metrics);
    }

    public boolean valid() {
        return valid;
    }

    public List<String> messages() {
        return messages;
    }

    public Map<String, Object> metrics() {
        return metrics;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ElementState)) return false;
        ElementState that = (ElementState) o;
        // Message order counts, so the same messages in another order make the states unequal.
        return Objects.equals(valid, that.valid) &&
                Objects.equals(messages, that.messages) &&
                Objects.equals(metrics, that.metrics);
    }

    @Override
    public int hashCode() {
        return Objects.hash(valid, messages, metrics);
    }

    @Override
    public String toString() {
        // A valid state with no messages and no metrics prints "OK!".
        return (valid ? "OK" : "ERROR")
                + (messages.isEmpty() ? "!" : ": {" + Iterables.join(", ", messages) + "}")
                + (metrics.isEmpty() ? "" : " " + metrics);
    }
}
