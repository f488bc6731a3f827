package com.tortavik.bsp_core.totem;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.team.Alliances;
import com.tortavik.bsp_core.team.Teams;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The placed Shatter Totem's core. It keeps who may use the totem: the owner's team,
 * and the allies with the perks their alliance seat gives them.
 */
public class ShatterTotemBlockEntity extends BlockEntity {

    /** The player the totem belongs to; null while nobody owns it. */
    @Nullable
    private UUID owner;
    private String ownerName = "";
    private final int[] levels = new int[TotemUpgrades.Buff.values().length];
    /** The owner's teammates, as of the last {@link #resyncAccess}. */
    private final Set<UUID> team = new HashSet<>();
    /** Each ally with a perk, and the perk flags the owner's team gives them. */
    private final Map<UUID, Integer> allyPerks = new HashMap<>();

    public ShatterTotemBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHATTER_TOTEM.get(), pos, state);
    }

    // ---- owner and access -------------------------------------------------------------

    public Optional<TotemOwner> getOwner() {
        return owner == null ? Optional.empty() : Optional.of(new TotemOwner(owner, ownerName));
    }

    public boolean isOwner(UUID player) {
        return player.equals(owner);
    }

    public int getUpgradeLevel(TotemUpgrades.Buff buff) {
        return buff.onTotem() ? levels[buff.ordinal()] : 0;
    }

    /**
     * Rebuilds who may use the totem: team, allies, perks. Called when a team or an
     * alliance changes; the client is told through a block update.
     */
    public void resyncAccess() {
        team.clear();
        allyPerks.clear();
        if (owner == null || !(f_58857_ instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();
        if (Teams.enabled()) team.addAll(BspTeams.teammates(server, owner));
        // Allies come off the alliance ledger; one whose team gives nothing holds no entry.
        for (UUID ally : Alliances.allies(server, owner)) {
            int perks = Alliances.perksFor(server, owner, ally);
            if (perks != 0) allyPerks.put(ally, perks);
        }
        level.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    /**
     * Takes the totem out of a dimension totems may never be in: the block is removed and no
     * longer counted as placed, and the totem, as a stack carrying what this block entity keeps of
     * it (its owner), goes back to its owner or to the Overworld spawn
     * ({@link TotemDimensions#leave}, {@link TotemDimensions#handOn}). Returns whether a totem was
     * handed on; a bare block or a dead copy gives nothing.
     */
    public boolean leaveForbiddenDimension(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        ItemStack totem = new ItemStack(ModItems.SHATTER_TOTEM.get());
        if (owner != null) {
            // The name as the server last knew it; the id stands in for a player it never saw.
            String name = server.m_129927_() == null ? owner.toString()
                    : server.m_129927_().m_11002_(owner).map(GameProfile::getName).orElse(owner.toString());
            new TotemOwner(owner, name).applyTo(totem);
        }
        TotemDimensions.Leaving leaving = TotemDimensions.leave(server, totem,
                level.m_46472_().m_135782_(), f_58858_);
        level.m_7471_(f_58858_, false);
        TotemLedger.get(server).recordRemoved(GlobalPos.m_122643_(level.m_46472_(), f_58858_));
        if (leaving == null) return false;
        TotemDimensions.handOn(server, leaving);
        return true;
    }
}
