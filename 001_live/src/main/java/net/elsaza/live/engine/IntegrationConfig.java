package net.elsaza.live.engine;

import net.elsaza.live.ValidationBuilder;

import java.util.Set;

/**
 * A parsed integration configuration that reports its summary, roles and validation result.
 */
public interface IntegrationConfig {
    String summarize();

    Set<IntegrationRole> roles();

    ValidationBuilder validate();
}
