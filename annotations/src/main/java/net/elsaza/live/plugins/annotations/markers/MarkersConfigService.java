/*
 * Saves the marker type as its enum name under the settings path markers/config/type. It reads the
 * type back through MarkerType.typeof, so a missing or unknown stored value comes back as
 * PLOT_VALUE.
 */
package net.elsaza.live.plugins.annotations.markers;

import net.elsaza.live.SettingsNode;
import net.elsaza.live.plugins.annotations.api.marker.MarkerType;

public class MarkersConfigService {
    private static final String CONFIG_PATH = "markers/config/type";
    private final SettingsNode home;

    public MarkersConfigService(SettingsNode home) {
        this.home = home;
    }

    public void setMarkerType(MarkerType markerType) {
        home.cd(CONFIG_PATH).set(markerType.toString());
    }

    public MarkerType getMarkerType() {
        return MarkerType.typeof(home.cd(CONFIG_PATH).get(String.class));
    }
}
