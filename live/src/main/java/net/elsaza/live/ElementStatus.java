package net.elsaza.live;

/**
 * The outcome of a plain check of an element; {@link ElementState} adds messages and metrics.
 */
public enum ElementStatus {
    VALID(true, null);

    private final boolean valid;
    private final String message;

    ElementStatus(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public boolean valid() {
        return valid;
    }

    /**
     * Null when valid.
     */
    public String message() {
        return message;
    }
}
