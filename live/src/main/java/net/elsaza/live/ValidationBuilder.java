/*
 * Collects validation messages as an immutable chain in which each recorded message makes a new
 * builder pointing at the previous one. A failed required check clears the valid flag, while a
 * failed optional check only adds its message. push and pop bracket a section whose checks count
 * only when its condition and every enclosing one are true. toStatus turns the chain into an
 * ElementState.
 */
package net.elsaza.live;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ValidationBuilder {
    public static final String MUST_DEFINE = "Must define %s";
    private final String current;
    private final ValidationBuilder next;
    private final boolean valid;
    private final boolean pushed;
    /**
     * The builder from before the matching push; pop restores its pushed flag and its own saved
     * builder, which lets push and pop nest.
     */
    private final ValidationBuilder unpushed;

    public ValidationBuilder() {
        current = null;
        next = null;
        valid = true;
        pushed = true;
        unpushed = this;
    }

    private ValidationBuilder(String current, ValidationBuilder next, boolean valid, boolean pushed, ValidationBuilder unpushed) {
        this.current = current;
        this.next = next;
        this.valid = valid;
        this.pushed = pushed;
        this.unpushed = unpushed;
    }

    public ValidationBuilder requiredValue(Iterable value, String name) {
        final boolean isEmpty = value == null || (value instanceof Collection ? ((Collection) value).isEmpty() : !value.iterator().hasNext());
        return required(!isEmpty, MUST_DEFINE, name);
    }

    public ValidationBuilder requiredValue(String value, String name) {
        final boolean isNullOrEmpty = value == null || value.length() == 0;
        return required(!isNullOrEmpty, MUST_DEFINE, name);
    }

    public ValidationBuilder requiredNotNull(Object value, String name) {
        return required(value != null, MUST_DEFINE, name);
    }

    public ValidationBuilder required(boolean condition, String line, Object... objs) {
        return add(true, condition, line, objs);
    }

    public ValidationBuilder optional(boolean condition, String line, Object... objs) {
        return add(false, condition, line, objs);
    }

    private ValidationBuilder add(boolean required, boolean condition, String line, Object[] objs) {
        // Nothing is recorded when the check passes or an enclosing push condition is false; e.g.
        // push(false).required(false, "a").pop() leaves the builder valid with no messages.
        if (!pushed || condition)
            return this;
        return new ValidationBuilder(String.format(line, objs), this, !required && valid, pushed, unpushed);
    }

    public ValidationBuilder push(boolean condition) {
        return new ValidationBuilder(current, next, valid, pushed && condition, this);
    }

    public ValidationBuilder pop() {
        return new ValidationBuilder(current, next, valid, unpushed.pushed, unpushed.unpushed);
    }

    public boolean valid() {
        return valid;
    }

    private void addTo(Collection<String> msgs) {
        // The root has no next and carries no message, so recursion stops there; recursing before
        // adding puts the oldest message first.
        if (next == null)
            return;
        next.addTo(msgs);
        msgs.add(current);
    }

    public ElementState toStatus() {
        List<String> list = new LinkedList<>();
        addTo(list);
        return new ElementState(valid, list);
    }
}
