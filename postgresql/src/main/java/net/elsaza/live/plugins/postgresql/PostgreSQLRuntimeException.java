/*
 * Unchecked exception for PostgreSQL plugin failures, offering the standard message and cause
 * constructors.
 */
package net.elsaza.live.plugins.postgresql;

public class PostgreSQLRuntimeException extends RuntimeException {
    public PostgreSQLRuntimeException() {
    }

    public PostgreSQLRuntimeException(String message) {
        super(message);
    }

    public PostgreSQLRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public PostgreSQLRuntimeException(Throwable cause) {
        super(cause);
    }
}
