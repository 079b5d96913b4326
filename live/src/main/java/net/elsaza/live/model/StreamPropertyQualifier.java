/*
 * Roles a stream property can have; Stream collects the IDENTIFIER ones.
 */
package net.elsaza.live.model;

import java.io.Serializable;

public enum StreamPropertyQualifier implements Serializable {
    IDENTIFIER,
    CATEGORIZED,
    VALUE,
    COUNTER,
    AGGREGATOR
}
