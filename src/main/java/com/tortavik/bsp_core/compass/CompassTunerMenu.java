/*
 * Lays out the tuner's five slots and the player's 36 inventory slots, and syncs sixteen ints of
 * tuner state to the client. On the server, serverData reads every value live off the block entity
 * each time it is asked. On the client, the accessors decode the synced copies back into levels,
 * enums, fractions and seconds. Button clicks and shift-clicks are handled only on the server.
 * There they are gated by the same owner check as the block.
 */
package com.tortavik.bsp_core.compass;

import com.tortavik.bsp_core.plasma.PlasmaBoost;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

/**
 * The Compass Tuner screen: the tuner's five slots above the player inventory. Slot 0 is
 * always shown; slots 1–4 show when their tier has materials or while they still hold
 * something.
 */
public class CompassTunerMenu extends AbstractContainerMenu {

    /** Screen size. */
    public static final int WIDTH = 240, HEIGHT = 354;

    // data: ladder levels — indices match CompassTunerBlockEntity.Ladder
    public static final int D_ACROSS = 0, D_DEPTH = 1, D_COOLDOWN = 2, D_SPEED = 3, D_TUNING = 4, D_STALL = 5;
    /**
     * Fractions are scaled to integers because each synced value must be a whole number. Progress
     * 0.2537 travels as 2537.
     */
    public static final int D_PROGRESS = 6;                  // tune completion, 0..10000
    /**
     * Synced container values only survive as shorts, so seconds are split. For 40000 s, LO is
     * 40000 & 0x7FFF = 7232 and HI is 40000 >> 15 = 1. The client rebuilds 1·32768 + 7232 = 40000.
     */
    public static final int D_LEFT_LO = 7, D_LEFT_HI = 8;    // seconds left, split into two 15-bit halves
    /**
     * Per-mille of capacity: 500 FE in a 2000 FE buffer sends 250.
     */
    public static final int D_FE = 9;                        // FE stored, 0..1000 of capacity
    public static final int D_PLASMA = 10;                   // plasma rate, 0..1000 of the top rate
    /**
     * A factor of 1.25 is sent as 125.
     */
    public static final int D_FACTOR = 11;                   // running plasma factor, hundredths
    public static final int D_CHECK = 12;                    // TuneCheck ordinal
    /**
     * The client checks only D_HAND_A for -1 to decide there is no handover.
     */
    public static final int D_HAND_A = 13, D_HAND_D = 14, D_HAND_C = 15; // handover values, -1 when none
    public static final int DATA_COUNT = 16;

    /**
     * On the client this is either the block entity found at the position or a detached
     * placeholder, so slots always have a handler to bind to.
     */
    private final @Nullable CompassTunerBlockEntity tuner;
    /**
     * On the server, a live view of the tuner. On the client, a plain array that the menu sync
     * fills in.
     */
    private final ContainerData data;

    /** Client constructor, opened by the menu sync. */
    public CompassTunerMenu(int id, Inventory inv, BlockPos pos) {
        // If the client world has no tuner at the position, a fresh one with the default state
        // stands in so the screen can still open.
        this(id, inv,
                inv.f_35978_.m_9236_().m_7702_(pos) instanceof CompassTunerBlockEntity t
                        ? t : new CompassTunerBlockEntity(pos, ModBlocks.COMPASS_TUNER.get().m_49966_()),
                new SimpleContainerData(DATA_COUNT));
    }

    /** Server constructor, opened by the block. */
    public CompassTunerMenu(int id, Inventory inv, CompassTunerBlockEntity tuner) {
        // The player is captured because D_CHECK is evaluated per player.
        this(id, inv, tuner, serverData(tuner, inv.f_35978_));
    }

    private CompassTunerMenu(int id, Inventory inv, CompassTunerBlockEntity tuner, ContainerData data) {
        super(ModMenus.COMPASS_TUNER.get(), id);
        this.tuner = tuner;
        this.data = data;

        // the tuner's slots
        for (int s = 0; s < 5; s++) {
            // A final copy for the anonymous slot class.
            final int slot = s;
            m_38897_(new SlotItemHandler(tuner.getItems(), s, SLOT_POS[s][0], SLOT_POS[s][1]) {
                // Flags the block entity as changed on every slot change so the new contents get
                // saved.
                @Override public void m_6654_() { super.m_6654_(); tuner.m_6596_(); }
                // Slot s maps to tier s - 1. A filled slot stays visible even if its tier has no
                // materials, so its items can't get stranded out of sight.
                @Override public boolean m_6659_() {
                    return slot == 0                                // always shown
                            || TunerMaterials.forSlot(slot - 1) != null // the tier has materials
                            || m_6657_();                           // still holds something
                }
            });
        }

        // player inventory, then hotbar
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inv,
                        col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
        // Hotbar row sits 58 px below the inventory origin: three 18 px rows plus a 4 px gap. Menu
        // indices end up as tuner 0–4, inventory 5–31, hotbar 32–40.
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inv, col, INV_X + col * 18, INV_Y + 58));

        // Registers the data with the menu so the server values are sent to the client copy.
        m_38884_(data);
    }

    /** Player inventory origin and the start-tuning button id. */
    public static final int INV_X = 39, INV_Y = 272, BTN_TUNE = 4;
    /** Dial geometry: center and radius. */
    public static final int DIAL_X = 72, DIAL_Y = 82, DIAL_R = 56;
    /** Tuner slot positions, slot 0 first. */
    public static final int[][] SLOT_POS = {
            { 63, 73 }, { 29, 57 }, { 97, 57 }, { 63, 113 }, { 63, 33 }
    };

    /** Server-side ContainerData: live reads off the tuner block entity. */
    private static ContainerData serverData(CompassTunerBlockEntity tuner, Player player) {
        return new ContainerData() {
            @Override public int m_6413_(int i) {
                // Fetched on every read, whatever index is asked for.
                int[] hand = tuner.handover();
                return switch (i) {
                    case D_ACROSS -> tuner.across();
                    case D_DEPTH -> tuner.depth();
                    case D_COOLDOWN -> tuner.cooldown();
                    case D_SPEED -> tuner.speed();
                    case D_TUNING -> tuner.isTuning() ? 1 : 0;
                    case D_STALL -> tuner.stall().ordinal();
                    case D_PROGRESS -> (int) Math.round(tuner.progress() * 10000);
                    case D_LEFT_LO -> leftSeconds(tuner) & 0x7FFF;
                    case D_LEFT_HI -> leftSeconds(tuner) >> 15;
                    // Computed in long so 1000 × a large stored amount can't overflow int. The
                    // max(1, …) guards against a zero capacity.
                    case D_FE -> (int) (1000L * tuner.energyStored() / Math.max(1, tuner.energyCapacity()));
                    // Capped at 1000 so a rate above the top rate still reads as full.
                    case D_PLASMA -> Math.min(1000,
                            1000 * tuner.plasmaRate() / Math.max(1, PlasmaBoost.topRate()));
                    case D_FACTOR -> (int) Math.round(tuner.plasmaFactor() * 100);
                    case D_CHECK -> tuner.checkTune(player).ordinal();
                    case D_HAND_A -> hand == null ? -1 : hand[0];
                    case D_HAND_D -> hand == null ? -1 : hand[1];
                    case D_HAND_C -> hand == null ? -1 : hand[2];
                    default -> 0;
                };
            }
            // Client writes are ignored; only the server sets these values.
            @Override public void m_8050_(int i, int v) { /* server-authored */ }
            @Override public int m_6499_() { return DATA_COUNT; }
        };
    }

    static int leftSeconds(CompassTunerBlockEntity tuner) {
        // Fraction of a full tune gained per second. With tuneMs 60000 and factor 1.0, per is
        // 1/60. Idle, that gives 60 s. Tuning at progress 0.25 gives 0.75 × 60 = 45 s.
        double per = 1000.0 * tuner.plasmaFactor() / Math.max(1, tuner.tuneMs()); // progress/sec
        double left = tuner.isTuning() ? 1 - tuner.progress() : 1;
        // A zero factor makes the division infinite. The cap of 2^30 − 1 then applies, which is
        // also the most that two 15-bit halves can carry.
        return (int) Math.min(1073741823, Math.ceil(left / per));
    }

    // ---- accessors (client screen + server logic share) -----------------------------

    public @Nullable CompassTunerBlockEntity tuner() { return tuner; }
    /**
     * Uses the Ladder ordinal directly as the data index, so the first four D_ constants must keep
     * Ladder's order.
     */
    public int level(CompassTunerBlockEntity.Ladder l) { return data.m_6413_(l.ordinal()); }
    public boolean tuning() { return data.m_6413_(D_TUNING) != 0; }
    public CompassTunerBlockEntity.Stall stall() {
        var all = CompassTunerBlockEntity.Stall.values();
        // Clamped so a stale or out-of-range synced value can't index past the enum.
        return all[Math.max(0, Math.min(all.length - 1, data.m_6413_(D_STALL)))];
    }
    public double progress() { return data.m_6413_(D_PROGRESS) / 10000.0; }
    /**
     * Reverses the split made for D_LEFT_LO and D_LEFT_HI.
     */
    public int leftSeconds() { return (data.m_6413_(D_LEFT_LO) & 0x7FFF) | (data.m_6413_(D_LEFT_HI) << 15); }
    public int fe() { return data.m_6413_(D_FE); }
    public int plasma() { return data.m_6413_(D_PLASMA); }
    public double factor() { return data.m_6413_(D_FACTOR) / 100.0; }
    public CompassTunerBlockEntity.TuneCheck check() {
        var all = CompassTunerBlockEntity.TuneCheck.values();
        return all[Math.max(0, Math.min(all.length - 1, data.m_6413_(D_CHECK)))];
    }
    @Nullable
    public int[] handover() {
        return data.m_6413_(D_HAND_A) < 0 ? null
                : new int[] { data.m_6413_(D_HAND_A), data.m_6413_(D_HAND_D), data.m_6413_(D_HAND_C) };
    }

    // ---- container behaviour --------------------------------------------------------

    /** Button ids: one per ladder = buy a level, BTN_TUNE = start tuning. */
    @Override
    public boolean m_6366_(Player player, int id) {
        // Only the server acts on clicks, and owners are checked again here because the packet can
        // come without the block's own check.
        if (tuner == null || !(player instanceof ServerPlayer sp) || !tuner.mayUse(sp)) return false;
        // Ladder ids are matched first, so BTN_TUNE only reaches its branch when it isn't below
        // the ladder count.
        if (id >= 0 && id < CompassTunerBlockEntity.Ladder.values().length) {
            return tuner.buy(sp, CompassTunerBlockEntity.Ladder.values()[id]);
        }
        if (id == BTN_TUNE) {
            // Reports success only if tuning actually started.
            return tuner.startTune(sp) == CompassTunerBlockEntity.TuneCheck.OK;
        }
        return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // On an empty or locked slot, EMPTY ends the shift-click loop.
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        int n = 5; // the tuner's slots; everything else is plain inventory
        // From a tuner slot, the stack goes to the player slots, filled from the end so the hotbar
        // comes first. From the player side, it goes into tuner slots 0–4.
        if (index < n ? !m_38903_(stack, n, f_38839_.size(), true)
                      : !m_38903_(stack, 0, n, false)) {
            return ItemStack.f_41583_;
        }
        // Clears a fully moved slot, or else marks the partial change so it syncs and saves.
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        // Returning the pre-move copy tells the caller something moved, so it repeats the
        // shift-click.
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Closes when the tuner is gone or the player strays more than 8 blocks (64 squared) from
        // the block's centre. The owner check is skipped on the client, where the server decides
        // it.
        return tuner != null && !tuner.m_58901_()
                && (player.m_9236_().f_46443_ || tuner.mayUse(player))
                && player.m_20238_(tuner.m_58899_().m_252807_()) <= 64.0; // 8 blocks
    }
}
