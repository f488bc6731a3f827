package com.tortavik.bsp_core.compass;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.plasma.PlasmaBoost;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.team.Teams;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public class CompassTunerBlockEntity extends BlockEntity {

    public static final String ACROSS = "Across";
    public static final String DEPTH = "Depth";
    public static final String COOLDOWN = "Cooldown";
    public static final String SPEED = "Speed";

    /** Slot 0 holds the compass; slots 1..MATERIAL_SLOTS are tune materials. */
    public static final int COMPASS_SLOT = 0;
    public static final int MATERIAL_SLOTS = 4;
    public static final int SLOTS = 1 + MATERIAL_SLOTS;

    private UUID owner;
    private String ownerName = "";
    private int across;
    private int depth;
    private int cooldown;
    private int speed;
    /** Plasma rate reaching this tuner, refreshed once a second by {@link PlasmaBoost}. */
    private int plasmaRate;
    /** The tune-speed multiplier that {@link #plasmaRate} gives. */
    private double plasmaFactor = 1.0;
    private boolean clientCompass;
    private boolean clientPlasma;
    /** What was last sent to the client for plasma presence; re-send only on change. */
    private boolean sentPlasma;

    // --- The live tune ---
    private boolean tuning;
    /** 0 = nothing applied yet, 1 = fully tuned. */
    private double progress;
    /** Wall-clock (ms) the tune last advanced to. */
    private long lastMs;
    private int targetAcross;
    private int targetDepth;
    private int targetCooldown;
    /** Fractional FE owed but not yet charged, carried to the next advance. */
    private double feCarry;

    /** Per-second rate of the last broadcast. */
    private double sentRate = -1;
    /** The stall last broadcast, so a transition forces an immediate packet. */
    private Stall sentStall = Stall.NONE;
    private double clientRate;
    private long clientAt;
    private Stall stall = Stall.NONE;
    /** Set server-side whenever a still-upgraded compass hands its levels over. */
    @Nullable
    private int[] handover;

    /** Why a tune is not advancing. */
    public enum Stall { NONE, NO_FE, NO_MATERIALS }

    /** The tuner's power buffer, exposed as the energy capability. */
    private final Buffer energy = new Buffer();
    private final LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

    /** A plain {@link EnergyStorage} whose capacity follows the live config value. */
    private final class Buffer extends EnergyStorage {
        Buffer() {
            // Stored power can never be pulled out from outside, because maxExtract is 0. The
            // 10,000 receive limit only holds until the first sync, which raises maxReceive to the
            // full capacity.
            super(BSPConfig.getOr(BSPConfig.TUNER_ENERGY_CAPACITY, 200_000), 10_000, 0);
        }

        /** Drains power, never below zero. */
        void use(int fe) {
            // This writes the stored amount directly, so internal spending works even though
            // maxExtract is 0.
            energy = Math.max(0, energy - fe);
        }

        /** Picks up a capacity change from the config, clamping stored power to it. */
        void sync() {
            capacity = BSPConfig.getOr(BSPConfig.TUNER_ENERGY_CAPACITY, 200_000);
            maxReceive = capacity;
            energy = Math.min(energy, capacity);
        }

        /** Marks the block entity dirty whenever power is actually received. */
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // The capacity is synced first, so a reloaded config value limits this insert.
            sync();
            int got = super.receiveEnergy(maxReceive, simulate);
            if (got > 0 && !simulate) {
                m_6596_();
            }
            return got;
        }
    }

    /**
     * Slot 0 is the compass, the rest are materials. Changing the compass
     * cancels a live tune and takes over any old upgrades it carries.
     */
    private final ItemStackHandler items = new ItemStackHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            // This only runs server-side. It cancels a live tune before taking any old upgrades,
            // so swapping compasses can never finish a tune on a different compass.
            if (slot == COMPASS_SLOT && f_58857_ != null && !f_58857_.f_46443_) {
                if (tuning) {
                    cancelTune();
                }
                // Cleared first so that handover() only ever describes the compass now in the
                // slot.
                handover = null;
                takeOldUpgrades(getStackInSlot(COMPASS_SLOT));
                changed();
            }
            m_6596_();
        }

        @Override
        public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
            if (slot == COMPASS_SLOT) {
                return stack.m_41720_() instanceof TotemCompassItem;
            }
            // Material slots are 1-based in this handler, while TunerMaterials entries are
            // 0-based.
            TunerMaterials.Entry entry = TunerMaterials.forSlot(slot - 1);
            return entry != null && entry.matches(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            // The compass slot holds a single item; each material slot holds up to 64.
            return slot == COMPASS_SLOT ? 1 : 64;
        }
    };

    /**
     * Pipe-facing view of the material slots only: inserts are allowed,
     * nothing can be extracted.
     */
    private final IItemHandler piped = new IItemHandler() {
        @Override
        public int getSlots() {
            return MATERIAL_SLOTS;
        }

        @Override
        @Nonnull
        public ItemStack getStackInSlot(int slot) {
            // Pipe slot 0 maps to handler slot 1, so pipes can never reach the compass.
            return items.getStackInSlot(COMPASS_SLOT + 1 + slot);
        }

        @Override
        @Nonnull
        public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
            return items.insertItem(COMPASS_SLOT + 1 + slot, stack, simulate);
        }

        @Override
        @Nonnull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction always yields nothing, so pipes can only add materials.
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return items.getSlotLimit(COMPASS_SLOT + 1 + slot);
        }

        @Override
        public boolean isItemValid(int slot, @Nonnull ItemStack stack) {
            return items.isItemValid(COMPASS_SLOT + 1 + slot, stack);
        }
    };
    private final LazyOptional<IItemHandler> itemCap = LazyOptional.of(() -> piped);

    public CompassTunerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COMPASS_TUNER.get(), pos, state);
    }

    @Nullable
    public UUID getOwner() {
        return owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public boolean isOwner(Player player) {
        return owner != null && owner.equals(player.m_20148_());
    }

    /**
     * Who may use the tuner: the owner, or a teammate when teams are enabled.
     * A client has no team data, so it trusts the teammate list the server
     * pushes. No owner yet means anyone may use it.
     */
    public boolean mayUse(Player player) {
        // An unowned tuner is open to anyone.
        if (owner == null || isOwner(player)) {
            return true;
        }
        if (f_58857_ != null && f_58857_.f_46443_) {
            // The client never checks teams itself. It only knows the teammate set from the last
            // update packet.
            return clientTeam.contains(player.m_20148_());
        }
        return player.m_20194_() != null && Teams.enabled()
                && BspTeams.sameTeam(player.m_20194_(), owner, player.m_20148_());
    }

    /** The owner's current teammates, or none when teams are off or there is no owner. */
    private List<UUID> team() {
        if (owner == null || !(f_58857_ instanceof ServerLevel serverLevel) || !Teams.enabled()) {
            return List.of();
        }
        return BspTeams.teammates(serverLevel.m_7654_(), owner);
    }

    /** Client side: who the last teammate packet said may use the screen. */
    private Set<UUID> clientTeam = Set.of();

    /** The teammate list the last broadcast carried, so a team change forces a packet. */
    private List<UUID> sentTeam = List.of();

    public void setOwner(Player player) {
        this.owner = player.m_20148_();
        this.ownerName = player.m_36316_().getName();
        record();
        changed();
    }

    /** Registers this tuner's position and owner in the ledger; needs a server level. */
    private void record() {
        if (f_58857_ instanceof ServerLevel serverLevel && owner != null) {
            TunerLedger.get(serverLevel.m_7654_())
                    .put(GlobalPos.m_122643_(serverLevel.m_46472_(), f_58858_), owner);
        }
    }

    /** Re-records this tuner in the ledger whenever it loads. */
    @Override
    public void onLoad() {
        super.onLoad();
        record();
    }

    public int across() {
        return across;
    }

    public int depth() {
        return depth;
    }

    public int cooldown() {
        return cooldown;
    }

    public int speed() {
        return speed;
    }

    /** The four things this tuner sells a level in, in screen order. */
    public enum Ladder {
        ACROSS, DEPTH, COOLDOWN, SPEED;

        /** How deep the ladder goes. */
        public int max() {
            return switch (this) {
                case ACROSS, DEPTH -> TotemCompassItem.maxRangeLevel();
                case COOLDOWN -> TotemCompassItem.maxLevel();
                case SPEED -> maxSpeedLevel();
            };
        }

        /** What the next level of this ladder costs, or -1 when it is already at max. */
        public int cost(int level) {
            // Out-of-range levels return -1, which buy treats as not for sale. The cap from max()
            // also keeps the SPEED list lookup in bounds.
            if (level < 0 || level >= max()) return -1;
            return switch (this) {
                case ACROSS, DEPTH -> TotemCompassItem.rangeCost(level);
                case COOLDOWN -> TotemCompassItem.cooldownCost(level);
                case SPEED -> BSPConfig.getOr(BSPConfig.TUNER_SPEED_COSTS, java.util.List.of()).get(level);
            };
        }

        /** Which coin pays for the next level. */
        public CoinTier coin(int level) {
            return switch (this) {
                case ACROSS, DEPTH -> TotemCompassItem.rangeCoin(level);
                case COOLDOWN -> TotemCompassItem.upgradeCoin(level);
                // This passes level + 1, which is the same offset tuneMinutes uses for its list.
                case SPEED -> tier(BSPConfig.levelValue(BSPConfig.getOr(BSPConfig.TUNER_SPEED_TIERS,
                        java.util.List.of()), level + 1, "gold"));
            };
        }
    }

    private static CoinTier tier(String key) {
        for (CoinTier value : CoinTier.values()) {
            if (value.key.equals(key)) return value;
        }
        return CoinTier.GOLD; // unknown keys fall back to gold
    }

    /**
     * Speed levels are capped by both the minutes list (minus its base entry)
     * and the cost list.
     */
    public static int maxSpeedLevel() {
        // The first minutes entry is the base speed, not a level. For example, 4 minutes entries
        // and 5 costs give a max of 3. An empty minutes list gives -1, which is clamped to 0.
        int minutes = BSPConfig.getOr(BSPConfig.TUNER_MINUTES, java.util.List.of()).size() - 1;
        return Math.max(0, Math.min(minutes, BSPConfig.getOr(
                BSPConfig.TUNER_SPEED_COSTS, java.util.List.of()).size()));
    }

    /** How many real minutes a tune at this Speed level takes. */
    public static int tuneMinutes(int level) {
        // A negative level reads as level 0, and 120 minutes is the fallback.
        return BSPConfig.levelValue(BSPConfig.getOr(BSPConfig.TUNER_MINUTES,
                java.util.List.of()), Math.max(0, level) + 1, 120);
    }

    public int level(Ladder ladder) {
        return switch (ladder) {
            case ACROSS -> across;
            case DEPTH -> depth;
            case COOLDOWN -> cooldown;
            case SPEED -> speed;
        };
    }

    public int nextCost(Ladder ladder) {
        return ladder.cost(level(ladder));
    }

    /**
     * Buy the next level of one ladder with coins from the player's own
     * inventory. Creative players pay nothing.
     */
    public boolean buy(ServerPlayer player, Ladder ladder) {
        int level = level(ladder);
        int price = ladder.cost(level);
        // Price is checked before permission, so a maxed ladder reports false even for its owner.
        if (price < 0 || !mayUse(player)) return false;
        if (!player.m_7500_()) {
            Item coin = ladder.coin(level).coin();
            // Coins are counted before anything is removed, so a short purse loses nothing.
            if (player.m_150109_().m_18947_(coin) < price) return false;
            player.m_150109_().m_36022_(
                    stack -> stack.m_150930_(coin), price, player.f_36095_.m_39730_());
        }
        // Only one level is ever added per call, whatever the price paid.
        switch (ladder) {
            case ACROSS -> across = level + 1;
            case DEPTH -> depth = level + 1;
            case COOLDOWN -> cooldown = level + 1;
            case SPEED -> speed = level + 1;
        }
        changed();
        BSPCore.LOGGER.info("{} bought {} level {} on {}'s Compass Tuner at {} ({} {} coins)",
                player.m_36316_().getName(), ladder, level + 1, ownerName,
                f_58858_, player.m_7500_() ? 0 : price, ladder.coin(level).key);
        return true;
    }

    /** Sets all four levels directly, clamped at zero. */
    public void setLevels(int across, int depth, int cooldown, int speed) {
        this.across = Math.max(0, across);
        this.depth = Math.max(0, depth);
        this.cooldown = Math.max(0, cooldown);
        this.speed = Math.max(0, speed);
        changed();
    }

    public int energyStored() {
        return energy.getEnergyStored();
    }

    public int energyCapacity() {
        // Capacity is re-read from the live config so a reload's new value is what the screen shows.
        energy.sync();
        return energy.getMaxEnergyStored();
    }

    /** Takes the given FE if the buffer holds that much. */
    public boolean takeEnergy(int fe) {
        // Takes either the full amount or nothing, never a partial draw.
        if (energy.getEnergyStored() < fe) {
            return false;
        }
        energy.use(fe);
        m_6596_();
        return true;
    }

    /** Adds FE to the buffer, up to its capacity. */
    public void putEnergy(int fe) {
        energy.sync();
        energy.receiveEnergy(fe, false);
        m_6596_();
    }

    /** The plasma rate reaching this tuner, per the last scan. */
    public int plasmaRate() {
        return plasmaRate;
    }

    /** The tune-speed multiplier that rate gives right now, scale applied. */
    public double plasmaFactor() {
        return plasmaFactor;
    }

    /** Sets the plasma fields by hand, for tests. */
    public void plasmaForTest(int rate, double factor) {
        plasmaRate = rate;
        plasmaFactor = factor;
    }

    /** The full inventory, compass slot included. */
    public ItemStackHandler getItems() {
        return items;
    }

    /**
     * Takes over the levels an old, pre-tuner compass carries, keeping
     * whichever is higher, and marks the compass as handed over.
     * @return whether anything was handed over
     */
    public boolean takeOldUpgrades(ItemStack compass) {
        if (!TotemCompassItem.upgradedBeforeTuner(compass)) {
            return false;
        }
        int gotAcross = TotemCompassItem.rangeLevel(compass, TotemCompassItem.Range.ACROSS);
        int gotDepth = TotemCompassItem.rangeLevel(compass, TotemCompassItem.Range.DEPTH);
        int gotCooldown = TotemCompassItem.level(compass);
        // Hand over, never discard: whatever this tuner already knows stands.
        across = Math.max(across, gotAcross);
        depth = Math.max(depth, gotDepth);
        cooldown = Math.max(cooldown, gotCooldown);
        TotemCompassItem.markHandedOver(compass);
        handover = new int[]{gotAcross, gotDepth, gotCooldown};
        changed();
        BSPCore.LOGGER.info("An old compass handed its upgrades (across {}, up or down {}, cooldown {}) to {}'s Compass Tuner at {}; it now has {}, {}, {}",
                gotAcross, gotDepth, gotCooldown, ownerName, f_58858_, across, depth, cooldown);
        return true;
    }

    /** The last handover; cleared whenever the compass slot changes. */
    @Nullable
    public int[] handover() {
        return handover;
    }

    /** Why a tune cannot start right now, in the order they are checked. */
    public enum TuneCheck { OK, NOT_ALLOWED, TUNING, NO_COMPASS, NOTHING_TO_TUNE, NO_MATERIALS, NO_FE }

    public boolean isTuning() {
        return tuning;
    }

    public double progress() {
        return progress;
    }

    public Stall stall() {
        return stall;
    }

    /** The levels a compass would be raised to: this tuner's, capped at the compass's own ceiling. */
    public int[] targetFor(ItemStack compass) {
        int ceilingAcross = TotemCompassItem.rangeTop(TotemCompassItem.Range.ACROSS);
        int ceilingDepth = TotemCompassItem.rangeTop(TotemCompassItem.Range.DEPTH);
        int ceilingCooldown = TotemCompassItem.cooldownTop();
        return new int[]{
                Math.max(TotemCompassItem.rangeLevel(compass, TotemCompassItem.Range.ACROSS),
                        Math.min(across, ceilingAcross)),
                Math.max(TotemCompassItem.rangeLevel(compass, TotemCompassItem.Range.DEPTH),
                        Math.min(depth, ceilingDepth)),
                Math.max(TotemCompassItem.level(compass),
                        Math.min(cooldown, ceilingCooldown))
        };
    }

    /** What the current (or most recent) tune is tuning toward. */
    public int[] target() {
        return new int[]{targetAcross, targetDepth, targetCooldown};
    }

    public boolean nothingToTune(ItemStack compass) {
        int[] target = targetFor(compass);
        // True when applying the target would change nothing on any of the three levels.
        return target[0] == TotemCompassItem.rangeLevel(compass, TotemCompassItem.Range.ACROSS)
                && target[1] == TotemCompassItem.rangeLevel(compass, TotemCompassItem.Range.DEPTH)
                && target[2] == TotemCompassItem.level(compass);
    }

    public boolean hasMaterials() {
        List<TunerMaterials.Entry> need = TunerMaterials.entries();
        for (int i = 0; i < need.size(); i++) {
            ItemStack have = items.getStackInSlot(COMPASS_SLOT + 1 + i);
            // A null entry means that slot needs nothing. Otherwise the slot must match and hold
            // at least the required count.
            if (need.get(i) != null && (!need.get(i).matches(have) || have.m_41613_() < need.get(i).count())) {
                return false;
            }
        }
        return true;
    }

    public int fePerTick() {
        // The plasma multiplier scales power too, so faster tuning costs
        // proportionally more FE. ceil so odd rates can only come out higher.
        return (int) Math.ceil(BSPConfig.getOr(BSPConfig.TUNER_FE_PER_TICK, 100) * plasmaFactor);
    }

    /** How long a full tune takes at the current Speed level, in milliseconds. */
    public long tuneMs() {
        // For example, a 120-minute level gives 120 * 60,000 = 7,200,000 ms.
        return tuneMinutes(speed) * 60_000L;
    }

    /** Whether (and why not) a tune can start. */
    public TuneCheck checkTune(@Nullable Player player) {
        if (player != null && !mayUse(player)) {
            return TuneCheck.NOT_ALLOWED;
        }
        if (tuning) {
            return TuneCheck.TUNING;
        }
        ItemStack compass = items.getStackInSlot(COMPASS_SLOT);
        if (!(compass.m_41720_() instanceof TotemCompassItem)) {
            return TuneCheck.NO_COMPASS;
        }
        if (nothingToTune(compass)) {
            return TuneCheck.NOTHING_TO_TUNE;
        }
        if (!hasMaterials()) {
            return TuneCheck.NO_MATERIALS;
        }
        // A tune can only start if the buffer covers at least one tick's worth of FE.
        if (energy.getEnergyStored() < fePerTick()) {
            return TuneCheck.NO_FE;
        }
        return TuneCheck.OK;
    }

    /** Begin tuning the compass in the compass slot, if every precondition holds. */
    public TuneCheck startTune(@Nullable Player player) {
        return startTune(player, System.currentTimeMillis());
    }

    /** Test seam: the wall clock is passed in, so tune time can be driven by hand. */
    public TuneCheck startTune(@Nullable Player player, long nowMs) {
        TuneCheck check = checkTune(player);
        if (check != TuneCheck.OK) {
            return check;
        }
        // The target is fixed here. Levels bought after this point do not change a running tune.
        int[] target = targetFor(items.getStackInSlot(COMPASS_SLOT));
        targetAcross = target[0];
        targetDepth = target[1];
        targetCooldown = target[2];
        tuning = true;
        progress = 0;
        // Starting from now means a new tune gets no away-time credit.
        lastMs = nowMs;
        stall = Stall.NONE;
        changed();
        BSPCore.LOGGER.info("{} started a compass tune on {}'s Compass Tuner at {} (across {}, up or down {}, cooldown {})",
                player == null ? "A machine" : player.m_36316_().getName(),
                ownerName, f_58858_, target[0], target[1], target[2]);
        return TuneCheck.OK;
    }

    /** Stops the tune and drops its progress; FE already spent is not refunded. */
    public void cancelTune() {
        if (!tuning) {
            return;
        }
        tuning = false;
        progress = 0;
        stall = Stall.NONE;
        changed();
    }

    /** At most this much elapsed time per advance is charged FE; the rest counts as time away. */
    private static final long LIVE_TICK_MS = 1000;

    /**
     * Advance the tune to {@code nowMs} (server-called; a {@code nowMs} in the
     * past is clamped to no elapsed time). Up to {@link #LIVE_TICK_MS} of the
     * elapsed time must be paid in FE or the tune stalls; time beyond that
     * advances it without FE. A full bar finishes the tune once the materials
     * are present.
     */
    public void advance(long nowMs) {
        if (!tuning) {
            return;
        }
        // A clock that went backwards gives zero elapsed time rather than negative progress or a
        // negative FE charge.
        long elapsed = Math.max(0, nowMs - lastMs);
        // lastMs moves forward before the FE check, so time spent stalled for lack of FE is
        // neither charged later nor credited to progress.
        lastMs = nowMs;
        // Only the first second of any gap is paid for. For example, 5,000 ms since the last
        // advance gives ticking 1,000 and away 4,000; after a reload the saved LastMs makes the
        // whole unloaded stretch count as away.
        long ticking = Math.min(elapsed, LIVE_TICK_MS);
        long away = elapsed - ticking;
        // The max(1, ...) guards against a zero tune time. A 120-minute tune is 7,200,000 ms, so
        // perMs is about 1.39e-7.
        double perMs = 1.0 / Math.max(1, tuneMs());

        // Time away advances the tune without drawing FE.
        if (progress < 1 && away > 0) { progress = Math.min(1, progress + away * perMs); }

        if (progress < 1 && ticking > 0) {
            // FE is charged as if the game ran 50 ms ticks. With 100 FE per tick and ticking at
            // 1,000 ms, that is 100 * 1000 / 50 = 2,000 FE. Any fraction below one FE is carried
            // into feCarry instead of being rounded away.
            double owed = fePerTick() * ticking / 50.0 + feCarry;
            int due = (int) Math.floor(owed);
            // The charge is all or nothing. If the buffer cannot cover the whole due amount,
            // nothing is drawn, feCarry is left as it was, and progress does not move.
            if (energy.getEnergyStored() >= due) {
                energy.use(due);
                feCarry = owed - due;
                // plasmaFactor scales only the paid part; away time always advances at the plain
                // rate.
                progress = Math.min(1, progress + ticking * perMs * plasmaFactor);
                stall = Stall.NONE;
            } else {
                stall = Stall.NO_FE;
            }
        }
        // A full bar without materials leaves the tune running with progress held at 1. Every
        // later advance checks the materials again and finishes the moment they are present.
        if (progress >= 1) {
            if (hasMaterials()) {
                finishTune();
            } else {
                stall = Stall.NO_MATERIALS;
            }
        }
        m_6596_();
    }

    /** Raise the compass in the compass slot to the target levels and spend the materials. */
    private void finishTune() {
        ItemStack compass = items.getStackInSlot(COMPASS_SLOT);
        tuning = false;
        progress = 0;
        stall = Stall.NONE;
        // With no compass present, the tune ends without applying levels or spending materials.
        if (!(compass.m_41720_() instanceof TotemCompassItem)) {
            // No compass to apply to; the materials stay untouched.
            changed();
            return;
        }
        TotemCompassItem.applyTune(compass, targetAcross, targetDepth, targetCooldown);
        List<TunerMaterials.Entry> need = TunerMaterials.entries();
        for (int i = 0; i < need.size(); i++) {
            if (need.get(i) != null) {
                // Each slot shrinks by exactly its entry's count. advance only calls this after
                // hasMaterials has just passed.
                items.getStackInSlot(COMPASS_SLOT + 1 + i).m_41774_(need.get(i).count());
            }
        }
        changed();
        BSPCore.LOGGER.info("A compass tune finished on {}'s Compass Tuner at {} (across {}, up or down {}, cooldown {})",
                ownerName, f_58858_, targetAcross, targetDepth, targetCooldown);
    }

    /** Tuning progress per second at the current speed (0 when not making headway). */
    public double ratePerSecond() {
        if (!tuning || stall != Stall.NONE) {
            return 0;
        }
        // At 120 minutes and a factor of 1, this is 1000 / 7,200,000, about 0.000139 of the bar
        // per second. Away time and FE stalls are not reflected here.
        return 1000.0 * plasmaFactor / Math.max(1, tuneMs());
    }

    private static final String PLASMA = "Plasma";

    /**
     * Once a second refreshes the plasma scan and broadcasts rate, stall or
     * team changes; every tick advances a live tune.
     */
    public void serverTick(ServerLevel level) {
        // This scan and the broadcast below sit on either side of advance, so the broadcast
        // reflects any stall that this tick's advance set.
        if (level.m_46467_() % 20L == 0) {
            List<BlockPos> self = List.of(f_58858_);
            plasmaRate = PlasmaBoost.rate(level, self);
            plasmaFactor = PlasmaBoost.apply(
                    PlasmaBoost.factor(plasmaRate), PlasmaBoost.scale(level, self));
            // Only a change in whether plasma is present forces an update.
            if (sentPlasma != plasmaRate > 0) {
                sentPlasma = plasmaRate > 0;
                changed();
            }
        }

        if (tuning) {
            advance(System.currentTimeMillis());
        }
        if (level.m_46467_() % 20L == 0) {
            double rate = ratePerSecond();
            // Broadcast only when the rate, the stall or the team changed.
            List<UUID> mates = team();
            // The 1e-12 tolerance absorbs floating-point noise. Because sentRate starts at -1, the
            // first check always sends.
            if (Math.abs(rate - sentRate) > 1e-12 || stall != sentStall || !mates.equals(sentTeam)) {
                sentRate = rate;
                sentStall = stall;
                sentTeam = mates;
                changed();
            }
        }
    }

    /** Whether the last update reported a stalled tune. */
    public boolean clientStalled() {
        return clientStall != Stall.NONE;
    }

    public Stall clientStall() {
        return clientStall;
    }

    private Stall clientStall = Stall.NONE;

    /** Whether the last update reported a compass in the tuner. */
    public boolean clientCompass() {
        return clientCompass;
    }

    /** Whether the last update reported plasma reaching the tuner. */
    public boolean clientPlasma() {
        return clientPlasma;
    }

    /** Last broadcast progress plus the broadcast rate times the time since. */
    public double clientProgress() {
        if (!tuning) {
            return 0;
        }
        // The client extrapolates from the last packet between broadcasts, capped at a full bar.
        double estimate = progress
                + clientRate * (System.currentTimeMillis() - clientAt) / 1000.0;
        return Math.min(1, estimate);
    }

    public double clientRate() {
        return clientRate;
    }

    /** Removes the tuner from the ledger and drops its inventory. */
    public void onBroken(ServerLevel sl) {
        TunerLedger.get(sl.m_7654_())
                .remove(GlobalPos.m_122643_(sl.m_46472_(), f_58858_));
        for (int i = 0; i < SLOTS; i++) {
            Containers.m_18992_(sl,
                    f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(),
                    items.getStackInSlot(i));
            // Emptying slot 0 runs the compass-slot handler, which cancels any live tune.
            items.setStackInSlot(i, ItemStack.f_41583_);
        }
    }

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ENERGY) {
            return energyCap.cast();
        }
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return itemCap.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
        itemCap.invalidate();
    }

    private void changed() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            // Flag 3 both notifies neighbours (1) and sends the change to clients (2).
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    private void writeLevels(CompoundTag tag) {
        tag.m_128405_(ACROSS, across);
        tag.m_128405_(DEPTH, depth);
        tag.m_128405_(COOLDOWN, cooldown);
        tag.m_128405_(SPEED, speed);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
            tag.m_128359_("OwnerName", ownerName);
        }
        writeLevels(tag);
        tag.m_128365_("Energy", energy.serializeNBT());
        // Tune fields are only written while tuning. Otherwise they read back as defaults, with
        // tuning false and progress 0. feCarry is never saved, so a reload drops its fraction of
        // under one FE.
        if (tuning) {
            tag.m_128379_("Tuning", true);
            tag.m_128347_("Progress", progress);
            // This is saved as wall-clock time, so time spent unloaded is counted as away on the
            // next advance.
            tag.m_128356_("LastMs", lastMs);
            tag.m_128385_("Target", new int[]{targetAcross, targetDepth, targetCooldown});
        }
        tag.m_128365_("Items", items.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128403_("Owner")) {
            owner = tag.m_128342_("Owner");
            ownerName = tag.m_128461_("OwnerName");
        }
        // Negative stored levels read as zero.
        across = Math.max(0, tag.m_128451_(ACROSS));
        depth = Math.max(0, tag.m_128451_(DEPTH));
        cooldown = Math.max(0, tag.m_128451_(COOLDOWN));
        speed = Math.max(0, tag.m_128451_(SPEED));
        if (tag.m_128441_("Energy")) {
            energy.deserializeNBT(tag.m_128423_("Energy"));
        }
        tuning = tag.m_128471_("Tuning");
        // A tag corrupted or hand-edited out of [0,1] must not render an
        // impossible bar; progress at 1 finishes the tune on the next advance.
        progress = Math.max(0, Math.min(1, tag.m_128459_("Progress")));
        lastMs = tag.m_128454_("LastMs");
        // Each missing entry in a short or absent array reads as level 0.
        int[] t = tag.m_128465_("Target");
        targetAcross = t.length > 0 ? t[0] : 0;
        targetDepth = t.length > 1 ? t[1] : 0;
        targetCooldown = t.length > 2 ? t[2] : 0;
        if (tag.m_128441_("Items")) {
            items.deserializeNBT(tag.m_128469_("Items"));
        }
    }

    /** Levels, owner, team and tune state: everything the screen mirrors. */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        tag.m_128359_("OwnerName", ownerName);
        writeLevels(tag);
        tag.m_128379_("Tuning", tuning);
        tag.m_128347_("Progress", progress);
        tag.m_128347_("Rate", ratePerSecond());
        tag.m_128405_("Stall", tuning ? stall.ordinal() : 0); // off a tune, a latched stall is nothing the player sees
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        ListTag mates = new ListTag();
        for (UUID mate : team()) {
            mates.add(NbtUtils.m_129226_(mate));
        }
        tag.m_128365_("Team", mates);
        tag.m_128379_("HasCompass", items.getStackInSlot(COMPASS_SLOT).m_41720_() instanceof TotemCompassItem);
        // Whether plasma currently reaches the tuner.
        tag.m_128379_(PLASMA, plasmaRate > 0);
        return tag;
    }

    /** The client mirror of every field above. */
    public void handleUpdateTag(CompoundTag tag) {
        ownerName = tag.m_128461_("OwnerName");
        across = tag.m_128451_(ACROSS);
        depth = tag.m_128451_(DEPTH);
        cooldown = tag.m_128451_(COOLDOWN);
        speed = tag.m_128451_(SPEED);
        tuning = tag.m_128471_("Tuning");
        progress = tag.m_128459_("Progress");
        clientRate = tag.m_128459_("Rate");
        // This timestamp is the zero point for clientProgress's extrapolation.
        clientAt = System.currentTimeMillis();
        Stall[] statuses = Stall.values();
        // An out-of-range ordinal is clamped rather than thrown on.
        clientStall = statuses[Math.max(0, Math.min(statuses.length - 1, tag.m_128451_("Stall")))];
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        Set<UUID> mates = new HashSet<>();
        // Only elements of tag type 11 are read. The team list built in m_5995_ must keep using
        // that element type.
        for (Tag element : tag.m_128437_("Team", 11)) {
            mates.add(NbtUtils.m_129233_(element));
        }
        clientTeam = mates;
        clientCompass = tag.m_128471_("HasCompass");
        clientPlasma = tag.m_128471_(PLASMA);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        // A packet without a tag leaves the client mirror unchanged.
        if (pkt.m_131708_() != null) {
            handleUpdateTag(pkt.m_131708_());
        }
    }
}
