package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.looks.LookActions;
import com.tortavik.bsp_core.looks.LookOwner;
import com.tortavik.bsp_core.looks.TotemLook;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.LookActionPacket;
import com.tortavik.bsp_core.network.LookDataPacket;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** The client's copy of the looks data last sent by the server, and the sender of look actions. */
public final class ClientLooks {
    private ClientLooks() {}

    /**
     * These defaults hold until the first packet: origin position, an empty record and no look.
     */
    private static BlockPos pos = BlockPos.f_121853_;
    private static LookOwner record = new LookOwner();
    @Nullable private static TotemLook look;
    private static long waitUntil;
    private static int version;

    public static int version() { return version; }

    public static void accept(LookDataPacket msg) {
        // Bumped per packet so screens can tell that new data arrived.
        version++;
        pos = msg.pos();
        record = LookOwner.load(msg.record());
        look = TotemLook.load(msg.look());
        // The packet carries the remaining wait, which is anchored to the local clock here.
        waitUntil = System.currentTimeMillis() + msg.waitMs();
    }

    public static BlockPos pos() { return pos; }
    public static LookOwner record() { return record; }
    @Nullable public static TotemLook look() { return look; }
    /** Time left to wait, 0 once it has passed. */
    public static long waitMs() { return Math.max(0, waitUntil - System.currentTimeMillis()); }

    /**
     * Sends one look action to the server. Slot and hat are passed on as given.
     */
    public static void send(BlockPos at, LookActions.Action action, int slot, String hat, @Nullable TotemLook l) {
        // The look travels as NBT, or null when there is none.
        CompoundTag tag = l == null ? null : l.save();
        BSPNetwork.CHANNEL.sendToServer(new LookActionPacket(at, action, slot, hat, tag));
    }

    /** Asks the server for the looks data at {@code at}. */
    public static void request(BlockPos at) {
        // A request carries no slot, hat or look.
        send(at, LookActions.Action.REQUEST, 0, "", null);
    }
}
