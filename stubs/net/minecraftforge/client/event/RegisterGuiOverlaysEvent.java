// Stand-in for Forge's RegisterGuiOverlaysEvent (where HUD overlays are registered): kept, never drawn.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

/** Collects HUD overlays. */
public class RegisterGuiOverlaysEvent extends Event {

    private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        overlays.put(id, overlay);
    }

    /** Stand-in only: the overlays registered, by id. */
    public Map<String, IGuiOverlay> overlays() {
        return java.util.Collections.unmodifiableMap(overlays);
    }
}
