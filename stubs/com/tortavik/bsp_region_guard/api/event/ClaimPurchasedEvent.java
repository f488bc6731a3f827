// Stand-in for Region Guard's ClaimPurchasedEvent (a player bought land): only the members bsp_core calls.
package com.tortavik.bsp_region_guard.api.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ClaimPurchasedEvent extends PlayerEvent {

    public ClaimPurchasedEvent(Player player) {
        super(player);
    }
}
