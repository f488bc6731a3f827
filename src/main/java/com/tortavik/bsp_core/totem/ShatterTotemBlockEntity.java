package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.team.Alliances;
import com.tortavik.bsp_core.team.Teams;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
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
    /** The owner's teammates, as of the last {@link #resyncAccess}. */
    private final Set<UUID> team = new HashSet<>();
    /** Each ally with a perk, and the perk flags the owner's team gives them. */
    private final Map<UUID, Integer> allyPerks = new HashMap<>();

    public ShatterTotemBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHATTER_TOTEM.get(), pos, state);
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
}
