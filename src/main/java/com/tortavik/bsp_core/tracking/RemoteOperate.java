package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.RemoteLinkPacket;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Remote operation from the Holo Grid: a tagged machine's own screen, opened from afar through a powered Remote
 * Transmitter that covers both the player and the machine. The screen stays open while the transmitter keeps
 * paying its upkeep; without the transmitter's Inventory Link it is locked to the machine ({@link InventoryLink}).
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class RemoteOperate {

    /** A screen opened remotely: the machine behind it and the transmitter that serves it. */
    private record Remote(ServerPlayer player, BlockEntity machine, RemoteTransmitterBlockEntity tx) {}

    private static final Map<AbstractContainerMenu, Remote> OPEN = new WeakHashMap<>();

    private RemoteOperate() {}

    /** Opens the tagged machine's screen for its owner; null when it opened, else the refusal code. */
    @Nullable
    public static String open(ServerPlayer player, String tagId) {
        MinecraftServer server = player.f_8924_;
        TrackerRecord rec = TrackerOwners.get(server).peek(server, player.m_20148_());
        TrackedTag t = rec.tags.stream().filter(x -> x.id().equals(tagId)).findFirst().orElse(null);
        if (t == null) return "no_tag";
        if (!rec.remoteIn(TrackerOwners.season(server))) return "op_locked";
        ServerLevel level = player.m_284548_();
        // Only a machine in the player's own world is in reach of a transmitter there.
        if (!t.server().equals(TrackerRules.serverId()) || !level.m_46472_().m_135782_().equals(t.dim())) {
            return "op_no_transmitter";
        }
        BlockPos pos = t.pos();
        if (!TrackerAccess.isMachine(level, pos) || !TrackerRules.stillThere(level, t)) return "not_machine";
        if (!TrackerAccess.mayUse(level, pos, player)) return "no_access";
        RemoteTransmitterBlockEntity tx = transmitterFor(player, level, pos);
        if (tx == null) return "op_no_transmitter";
        if (!tx.operate()) return "op_no_power";

        // The machine's own right-click opens its screen, with the hand empty so nothing held is used on it.
        AbstractContainerMenu before = player.f_36096_;
        ItemStack held = player.m_21205_();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        try {
            level.m_8055_(pos).m_60664_(level, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        } finally {
            ItemStack now = player.m_21205_();
            player.m_21008_(InteractionHand.MAIN_HAND, held);
            if (!now.m_41619_()) player.m_150109_().m_150079_(now);
        }
        AbstractContainerMenu menu = player.f_36096_;
        if (menu == before || menu == player.f_36095_) return "not_machine";

        BlockEntity machine = level.m_7702_(pos);
        OPEN.put(menu, new Remote(player, machine, tx));
        boolean locked = !tx.inventoryLink();
        if (locked) InventoryLink.lock(menu, machine, player);
        BSPNetwork.sendTo(player, new RemoteLinkPacket(menu.f_38840_, locked));
        return null;
    }

    /**
     * Whether a remotely opened screen may stay open, paying this tick's upkeep; null for a screen not opened
     * remotely, which keeps its own check.
     */
    @Nullable
    public static Boolean stillValid(Player player, AbstractContainerMenu menu) {
        Remote r = OPEN.get(menu);
        if (r == null || r.player() != player) return null;
        return !r.machine().m_58901_() && !r.tx().m_58901_()
                && r.tx().covers(r.machine().m_58899_()) && r.tx().covers(player.m_20183_())
                && r.tx().operate();
    }

    /**
     * A transmitter in this level that the player may use and that covers both the player and the position: the
     * first powered one, else the first; null when none does.
     */
    @Nullable
    public static RemoteTransmitterBlockEntity transmitterFor(ServerPlayer player, ServerLevel level, BlockPos pos) {
        MinecraftServer server = player.f_8924_;
        RemoteTransmitterBlockEntity found = null;
        for (Map.Entry<GlobalPos, UUID> e : TransmitterLedger.get(server).all(server).entrySet()) {
            GlobalPos at = e.getKey();
            if (!at.m_122640_().equals(level.m_46472_()) || !level.m_46749_(at.m_122646_())
                    || !mayUse(server, e.getValue(), player.m_20148_())) continue;
            if (level.m_7702_(at.m_122646_()) instanceof RemoteTransmitterBlockEntity tx
                    && tx.covers(pos) && tx.covers(player.m_20183_())) {
                if (tx.powered()) return tx;
                if (found == null) found = tx;
            }
        }
        return found;
    }

    /** A transmitter serves its owner and the owner's team. */
    public static boolean mayUse(MinecraftServer server, UUID owner, UUID user) {
        return owner.equals(user) || BspTeams.sameTeam(server, owner, user);
    }

    /** Each tick a remote screen pays its transmitter's upkeep; one that may no longer stay open is closed. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || OPEN.isEmpty()) return;
        for (Map.Entry<AbstractContainerMenu, Remote> e : Map.copyOf(OPEN).entrySet()) {
            ServerPlayer player = e.getValue().player();
            if (player.f_36096_ != e.getKey() || player.m_9232_()) {
                OPEN.remove(e.getKey());
            } else if (!Boolean.TRUE.equals(stillValid(player, e.getKey()))) {
                OPEN.remove(e.getKey());
                player.m_6915_();
            }
        }
    }
}
