package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * The auras of placed Shatter Totems: a totem with a power reaches the cube around it that the
 * power's level gives ({@link TotemUpgrades.Buff#reach}).
 */
public final class TotemAuras {

    private TotemAuras() {}

    /** The loaded totems of this level whose {@code buff} aura covers {@code pos}. */
    public static List<ShatterTotemBlockEntity> totemsCovering(ServerLevel level, BlockPos pos, TotemUpgrades.Buff buff) {
        List<ShatterTotemBlockEntity> out = new ArrayList<>();
        for (Set<GlobalPos> placed : TotemLedger.get(level.m_7654_()).allPlaced().values()) {
            for (GlobalPos at : placed) {
                if (!at.m_122640_().equals(level.m_46472_()) || !level.m_46749_(at.m_122646_())) continue;
                if (level.m_7702_(at.m_122646_()) instanceof ShatterTotemBlockEntity be) {
                    int reach = buff.reach(be.getUpgradeLevel(buff));
                    BlockPos c = at.m_122646_();
                    if (reach > 0 && Math.abs(pos.m_123341_() - c.m_123341_()) <= reach
                            && Math.abs(pos.m_123342_() - c.m_123342_()) <= reach
                            && Math.abs(pos.m_123343_() - c.m_123343_()) <= reach) {
                        out.add(be);
                    }
                }
            }
        }
        return out;
    }

    /** The loaded projectors of this level casting {@code buff} over {@code pos}. */
    public static List<TotemProjectorBlockEntity> projectorsCovering(ServerLevel level, BlockPos pos, TotemUpgrades.Buff buff) {
        List<TotemProjectorBlockEntity> out = new ArrayList<>();
        for (TotemProjectorBlockEntity p : TotemProjectorBlockEntity.loaded(level)) {
            int reach = buff.reach(p.level(buff));
            BlockPos c = p.m_58899_();
            if (reach > 0 && Math.abs(pos.m_123341_() - c.m_123341_()) <= reach
                    && Math.abs(pos.m_123342_() - c.m_123342_()) <= reach
                    && Math.abs(pos.m_123343_() - c.m_123343_()) <= reach) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * The highest level of {@code buff} among the totems and projectors whose aura covers
     * {@code pos}; 0 for none.
     */
    public static int levelInReach(ServerLevel level, BlockPos pos, TotemUpgrades.Buff buff) {
        int best = 0;
        for (ShatterTotemBlockEntity be : totemsCovering(level, pos, buff)) best = Math.max(best, be.getUpgradeLevel(buff));
        for (TotemProjectorBlockEntity p : projectorsCovering(level, pos, buff)) best = Math.max(best, p.level(buff));
        return best;
    }

    /** Whether the player stands within {@code radius} blocks of the point on every axis. */
    public static boolean inCube(Player player, double x, double y, double z, int radius) {
        var at = player.m_20182_();
        return Math.abs(at.f_82479_ - x) <= radius && Math.abs(at.f_82480_ - y) <= radius
                && Math.abs(at.f_82481_ - z) <= radius;
    }
}
