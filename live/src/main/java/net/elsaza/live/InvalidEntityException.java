package net.elsaza.live;

/**
 * An entity that fails validation and is not saved.
 */
public class InvalidEntityException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidEntityException(String message) {
        super(message);
    }
}
