/*
 * Severity levels, stored by name on Notification, where INFO is the default.
 */
package net.elsaza.live.model;

import java.io.Serializable;

public enum SeverityLevel implements Serializable {
    INFO,
    WARN,
    ERROR,
    FATAL
}
