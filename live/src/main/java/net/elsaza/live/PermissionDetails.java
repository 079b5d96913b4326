package net.elsaza.live;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A permission a plugin adds ({@code live.auth().addPermission}): its name (the authority that
 * NeedsAuthority checks) and a description, with translations by language.
 */
public class PermissionDetails {
    private final String name;
    private final String description;
    private final Map<String, String> descriptions = new LinkedHashMap<>();

    public PermissionDetails(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public PermissionDetails addDescription(String language, String description) {
        descriptions.put(language, description);
        return this;
    }
}
