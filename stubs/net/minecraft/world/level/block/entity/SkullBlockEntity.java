// Stand-in for Minecraft's SkullBlockEntity: only its profile lookup, and no profile service answers in the stand-in.
package net.minecraft.world.level.block.entity;

import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

public final class SkullBlockEntity {

    private SkullBlockEntity() {}

    /** updateGameprofile: fills in the skin of a profile; offline, the profile comes back as it was given. */
    public static void m_155738_(GameProfile profile, Consumer<GameProfile> then) {
        then.accept(profile);
    }
}
