package net.elsaza.live;

import java.util.List;
import java.util.function.Supplier;

/**
 * A node of the settings tree. Each node may hold a JSON value and have children; a node need not
 * exist to be reached. Paths are names joined by '/'; empty names are ignored.
 */
public interface SettingsNode {
    /**
     * The last name of the node's path ("" for the root).
     */
    String name();

    /**
     * The node at the given path below this one, existing or not.
     */
    SettingsNode cd(String path);

    /**
     * The value of the node bound to the given class (JSON bound by fields, as LiveJson does), or
     * null when the node holds none.
     */
    <T> T get(Class<T> type);

    /**
     * Stores the value (as JSON) at this node, creating the node and its parents as needed.
     */
    void set(Object value);

    /**
     * Removes the node with its value and all its children.
     */
    void delete();

    /**
     * The children of the node that exist, in order of name.
     */
    List<SettingsNode> children();

    /**
     * Runs the action with the given options applied to the writes it makes, and returns its result.
     */
    <T> T withOptions(SettingsOptions options, Supplier<T> action);
}
