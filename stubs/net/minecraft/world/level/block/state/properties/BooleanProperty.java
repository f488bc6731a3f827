// Stand-in for Minecraft's BooleanProperty: only the members bsp_core calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {

    private BooleanProperty(String name) {
        super(name, List.of(true, false));
    }

    /** create. */
    public static BooleanProperty m_61465_(String name) { return new BooleanProperty(name); }
}
