// Stand-in for Minecraft's LocalPlayer (the client's own player): never made, as the no-op client joins no world.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/** The client's player. */
public class LocalPlayer extends AbstractClientPlayer {

    private LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public boolean m_7500_() {
        return false;
    }

    /** connection: none, as the no-op client joins no server. */
    public net.minecraft.client.multiplayer.ClientPacketListener f_108617_;

    /** Forge's getBlockReach: how far the player reaches blocks. */
    public double getBlockReach() {
        return 4.5;
    }

    /** getEyePosition: the eyes, 1.62 above the feet. */
    public Vec3 m_146892_() {
        Vec3 at = m_20182_();
        return new Vec3(at.f_82479_, at.f_82480_ + 1.62, at.f_82481_);
    }

    /** getViewVector: the unit vector the player looks along (level, towards its facing). */
    public Vec3 m_20252_(float partialTick) {
        return new Vec3(facing().m_122429_(), 0, facing().m_122431_());
    }

    /** swing: the arm swings, which nothing draws here. */
    public void m_6674_(InteractionHand hand) {
    }
}
