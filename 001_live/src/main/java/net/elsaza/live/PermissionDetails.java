package net.elsaza.live;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A permission a plugin adds ({@code live.auth().addPermission}): its name (the authority that
 * NeedsAuthority checks) and a description, with translations by language.
 */
public class PermissionDetails {
    private final String name;
    private final String description;
    private final Map<String, String> descriptions = new LinkedHashMap<>();

    public PermissionDetails(String name, String description) {
        this.name = Objects.requireNonNull(name, "name");
        this.description = description;
    }

    public PermissionDetails addDescription(String language, String description) {
        descriptions.put(language, description);
        return this;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The description in the given language, or the default one when it has none.
     */
    public String getDescription(String language) {
        return descriptions.getOrDefault(language, description);
    }

    public Map<String, String> getDescriptions() {
        return Collections.unmodifiableMap(descriptions);
    }

    @Override
    public String toString() {
        return name;
    }
}
