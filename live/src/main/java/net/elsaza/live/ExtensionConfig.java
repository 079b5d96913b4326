package net.elsaza.live;

import java.util.Set;

/**
 * A parsed extension configuration that reports its summary, roles and validation result.
 */
public interface ExtensionConfig {
    /**
     * One line describing the configured instance, with no secrets in it.
     */
    String summarize();

    Set<ExtensionRole> roles();

    /**
     * Adds this config's failed checks to the builder and returns the resulting builder.
     */
    ValidationBuilder validate(ValidationBuilder builder);

    default ValidationBuilder validate() {
        return validate(new ValidationBuilder());
    }

    /**
     * Replaces plain passwords in this config by the platform's encoded form
     * ({@code live.system().encodePassword}). Returns true when the config changed, so that the
     * caller keeps the new form.
     */
    default boolean encodePasswords(PrefixedLive live, ExtensionQualifier qualifier) throws Exception {
        return false;
    }
}
