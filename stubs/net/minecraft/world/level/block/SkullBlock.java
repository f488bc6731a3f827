// Stand-in for Minecraft's SkullBlock (mob and player heads): only the kind of head bsp_core names.
package net.minecraft.world.level.block;

public final class SkullBlock {

    private SkullBlock() {}

    /** Type: a kind of head. */
    public interface Type {
    }

    /** Types: the heads there are. */
    public enum Types implements Type {
        PLAYER
    }
}
