// Stand-in for Region Guard's ClaimAbandonedEvent (a player gave up a claim): only the members bsp_core calls.
package com.tortavik.bsp_region_guard.api.event;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ClaimAbandonedEvent extends PlayerEvent {

    @Nullable
    private final ResourceKey<Level> dimension;
    private final String claimId;
    private final long refund;

    public ClaimAbandonedEvent(Player player, @Nullable ResourceKey<Level> dimension, String claimId, long refund) {
        super(player);
        this.dimension = dimension;
        this.claimId = claimId;
        this.refund = refund;
    }

    /** The claim's dimension. */
    @Nullable
    public ResourceKey<Level> dimension() { return dimension; }

    public String claimId() { return claimId; }

    /** What was paid back. */
    public long refund() { return refund; }
}
