/*
 * Sends one chamber configuration change from a client to the server: a block position, an action
 * code, an integer value and an item id string. handle requires a sender, a passing level check on
 * the position and a TankPartBlockEntity there. It then resolves that part's master, requires the
 * master to be a chamber the player may use, applies the change through apply and sends the view
 * back. apply returns false for any rejected input rather than changing anything.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.chamber.ChamberSpawner;
import com.tortavik.bsp_core.chamber.MobPowers;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.tank.TankStructure;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Chamber-GUI in → server: one configuration change — the spawn mode, or the
 *  feed. The server walks from the named part to the master and applies it there. */
public record ChamberActionPacket(BlockPos pos, int action, int value, String item) {

    /**
     * These are the action codes carried in the action field; apply rejects any other code by
     * returning false.
     */
    public static final int MODE = 0;
    public static final int FEED = 1;
    public static final int FEED_OFF = 2;

    public static void encode(ChamberActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.action);
        buf.m_130130_(msg.value);
        // The item id is written with a 256 limit, and decode reads it with the same limit.
        buf.m_130072_(msg.item, 256);
    }

    public static ChamberActionPacket decode(FriendlyByteBuf buf) {
        return new ChamberActionPacket(buf.m_130135_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130136_(256));
    }

    public static void handle(ChamberActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null && player.m_9236_().m_46749_(msg.pos)
                && player.m_9236_().m_7702_(msg.pos) instanceof TankPartBlockEntity part) {
            // Changes go to the structure's master entity, not to the part that was clicked; a
            // null master means no change is made and no view is sent.
            TankPartBlockEntity m = part.masterEntity();
            if (m != null && m.chamber()
                    && TankStructure.mayUse(player, m)) {
                apply(m, msg.action, msg.value, msg.item);
                // The view for the clicked position is sent after the checks pass, whether apply
                // accepted the change or not.
                TankStructure.sendView(player, msg.pos);
            }
        }
        ctx.get().setPacketHandled(true);
    }

    public static boolean apply(TankPartBlockEntity m, int action, int value, String itemId) {
        switch (action) {
            case MODE -> {
                var modes = ChamberSpawner.Mode.values();
                // value indexes ChamberSpawner.Mode.values(), so it must lie from 0 up to one less
                // than the number of modes; a value of -1, or one equal to the mode count, is
                // rejected.
                if (value < 0 || value >= modes.length) {
                    return false;
                }
                m.setChamberMode(modes[value]);
                return true;
            }
            case FEED -> {
                Item item = item(itemId);
                // FEED needs a registered item that MobPowers.of recognises and a level from 1 to
                // 3; for example, value 4 is rejected even for a valid item.
                if (item == null
                        || MobPowers.of(item) == null
                        || value < 1 || value > 3) {
                    return false;
                }
                m.setFeed(item, value);
                return true;
            }
            case FEED_OFF -> {
                // This clears the feed item but passes the current feed level back, so the level
                // is kept.
                m.setFeed(null, m.feedLevel());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Nullable
    private static Item item(String id) {
        // If parsing yields null or the registry lacks the key, null is returned, and apply then
        // rejects the FEED action.
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        return rl != null && ForgeRegistries.ITEMS.containsKey(rl)
                ? ForgeRegistries.ITEMS.getValue(rl) : null;
    }
}
