/*
 * Lists the marker kinds; typeof maps a name to its constant and falls back to PLOT_VALUE when the
 * name is null or matches none.
 */
package net.elsaza.live.plugins.annotations.api.marker;

import org.jetbrains.annotations.Nullable;

public enum MarkerType {
    STATIC("STATIC"),
    PLOT_VALUE("PLOT_VALUE");

    private String type;

    MarkerType(String type) {
        this.type = type;
    }

    public static MarkerType typeof(@Nullable String name){
        try {
            return MarkerType.valueOf(name);
        } catch (Exception e){
            return PLOT_VALUE;
        }
    }
}
