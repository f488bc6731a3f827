// Stand-in for Minecraft's GameEvent (what sculk sensors hear; nothing listens here): only the members bsp_core calls.
package net.minecraft.world.level.gameevent;

public final class GameEvent {

    private final String name;

    private GameEvent(String name) {
        this.name = name;
    }

    /** BLOCK_OPEN. */
    public static final GameEvent f_157796_ = new GameEvent("block_open");
    /** BLOCK_CLOSE. */
    public static final GameEvent f_157793_ = new GameEvent("block_close");

    @Override
    public String toString() { return name; }
}
