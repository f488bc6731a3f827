package com.tortavik.bsp_core.coin;

import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.data.FactoryLedger;
import com.tortavik.bsp_core.machine.StructurePartBlock;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.team.Team;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.RegistryObject;

/**
 * One slice of the Coin Factory: the controller of a structure two blocks high and three deep
 * (frame and blank hatch behind it, a frame, the press and the power port above). Formed, it
 * takes a blank (or another team's coin, to re-press) from its lane and Forge Energy from its
 * pool, and after the tier's press time puts a coin stamped with its owner's team in the tray.
 * Time is counted by the wall clock, so a slice that was unloaded catches up when it next runs;
 * a slice over its owner's {@link FactoryCap} presses nothing from the moment it went over.
 */
public class CoinFactoryBlockEntity extends BlockEntity {

    /** What a face of a machine's port lets through. */
    public enum SideMode {
        NONE, INPUT, OUTPUT, BOTH;

        public boolean allowsInput() {
            return this == INPUT || this == BOTH;
        }
    }

    /** A part of the structure: where it belongs and which block it must be. */
    public record Part(BlockPos pos, Block block) {}

    public static final int LANE = 0;
    public static final int TRAY = 1;
    public static final int POOL_CAPACITY = 32_000;
    public static final int POOL_MAX_RECEIVE = 2_000;

    /** stateCode values, shown by the factory screen. */
    public static final int IDLE = 0, PRESSING = 1, NO_POWER = 2, NOT_FORMED = 3, TRAY_FULL = 4, OVER_CAP = 5,
            TRAY_OTHER_STAMP = 6, NEEDS_NO_REPRESS = 7;

    private final ItemStackHandler items = new ItemStackHandler(2) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The tray is filled by the press alone; the lane takes blanks and coins to re-press.
            return slot == LANE && (tierOfBlank(stack) != null || needsRepress(stack));
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };
    /** The energy pool: filled through the power port, spent by the press alone. */
    private final class Pool extends EnergyStorage {
        Pool() {
            super(POOL_CAPACITY, POOL_MAX_RECEIVE, 0);
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int got = super.receiveEnergy(maxReceive, simulate);
            if (got > 0 && !simulate) m_6596_();
            return got;
        }

        void set(int stored) {
            energy = Math.max(0, Math.min(capacity, stored));
        }
    }

    private final Pool pool = new Pool();

    @Nullable
    private UUID owner;
    private boolean formed;
    @Nullable
    private CoinTier jobTier;
    private boolean repressing;
    private double progressMs;
    private long lastUpdateMs;
    /** The coin epoch ({@link SeasonData#coinEpoch}) the coins in the lane and tray were kept in; -1 until first seen. */
    private int coinEpoch = -1;

    public CoinFactoryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COIN_FACTORY.get(), pos, state);
    }

    // ---- owner ----

    @Nullable
    public UUID getOwner() {
        return owner;
    }

    /** Makes the player the owner and counts the slice in the factory ledger against their cap. */
    public void setOwner(Player player) {
        this.owner = player.m_20148_();
        if (f_58857_ instanceof ServerLevel level) {
            FactoryLedger.get(level.m_7654_()).add(owner, GlobalPos.m_122643_(level.m_46472_(), f_58858_));
        }
        m_6596_();
    }

    // ---- the structure ----

    private Direction facing() {
        return m_58900_().m_61138_(CoinFactoryBlock.FACING) ? m_58900_().m_61143_(CoinFactoryBlock.FACING) : Direction.NORTH;
    }

    /** Every part: frame and blank hatch behind the controller, frame, press and power port above. */
    public List<Part> parts() {
        Direction back = facing().m_122424_();
        BlockPos up = f_58858_.m_7494_();
        return List.of(
                new Part(f_58858_.m_5484_(back, 1), ModBlocks.FACTORY_FRAME.get()),
                new Part(f_58858_.m_5484_(back, 2), ModBlocks.FACTORY_BLANK_HATCH.get()),
                new Part(up, ModBlocks.FACTORY_FRAME.get()),
                new Part(up.m_5484_(back, 1), ModBlocks.FACTORY_PRESS.get()),
                new Part(up.m_5484_(back, 2), ModBlocks.FACTORY_POWER_PORT.get()));
    }

    /** The parts not in place. */
    public List<Part> missingParts() {
        List<Part> missing = new ArrayList<>();
        if (f_58857_ == null) return missing;
        for (Part part : parts()) {
            if (!f_58857_.m_8055_(part.pos()).m_60713_(part.block())) missing.add(part);
        }
        return missing;
    }

    /** Checks the parts; on a change the parts hide or show and the ports learn their controller. */
    public void checkStructure() {
        if (f_58857_ == null || f_58857_.f_46443_) return;
        boolean now = missingParts().isEmpty();
        if (now != formed) {
            formed = now;
            showParts(!now);
            m_6596_();
        }
        if (formed) {
            for (Part part : parts()) {
                if (f_58857_.m_7702_(part.pos()) instanceof FactoryPortBlockEntity port) port.link(f_58858_);
            }
        }
    }

    public boolean isFormed() {
        return formed;
    }

    /** Shows the parts' own models ({@code shown}) or hides them behind the formed factory. */
    public void showParts(boolean shown) {
        if (f_58857_ == null || f_58857_.f_46443_) return;
        List<BlockPos> positions = new ArrayList<>();
        for (Part part : parts()) positions.add(part.pos());
        positions.add(f_58858_);
        for (BlockPos pos : positions) {
            BlockState st = f_58857_.m_8055_(pos);
            if (st.m_61138_(StructurePartBlock.FORMED) && st.m_61143_(StructurePartBlock.FORMED) == shown) {
                f_58857_.m_7731_(pos, st.m_61124_(StructurePartBlock.FORMED, !shown), 3);
            }
        }
    }

    /** This slice and the formed slices beside it facing the same way, from left to right. */
    public List<CoinFactoryBlockEntity> group() {
        List<CoinFactoryBlockEntity> out = new ArrayList<>();
        if (f_58857_ == null) return List.of(this);
        Direction left = facing().m_122428_();
        BlockPos start = f_58858_;
        while (sameGroup(start.m_121945_(left))) start = start.m_121945_(left);
        for (BlockPos at = start; at.equals(f_58858_) || sameGroup(at); at = at.m_121945_(left.m_122424_())) {
            out.add((CoinFactoryBlockEntity) f_58857_.m_7702_(at));
        }
        return out;
    }

    private boolean sameGroup(BlockPos at) {
        return f_58857_.m_7702_(at) instanceof CoinFactoryBlockEntity f && f.formed && f.facing() == facing();
    }

    // ---- items, energy and side modes ----

    public ItemStackHandler getItems() {
        return items;
    }

    public int poolStored() {
        return pool.getEnergyStored();
    }

    /** Takes Forge Energy into the pool; returns how much it took. */
    public int poolReceive(int max, boolean simulate) {
        return pool.receiveEnergy(max, simulate);
    }

    /** The pool as the power port offers it. */
    EnergyStorage pool() {
        return pool;
    }

    /** The tier a blank presses into, or null when the stack is no blank. */
    @Nullable
    public static CoinTier tierOfBlank(ItemStack stack) {
        for (CoinTier tier : CoinTier.values()) {
            RegistryObject<Item> blank = ModItems.BLANKS.get(tier);
            if (stack.m_150930_(blank.get())) return tier;
        }
        return null;
    }

    /** The stamp this slice presses with: its owner's team, or "none" outside a team. */
    private String ownStamp() {
        Team team = f_58857_ == null || f_58857_.m_7654_() == null ? null : CoinStamp.teamOf(f_58857_.m_7654_(), owner);
        return team == null ? CoinStamp.NONE : team.id.toString();
    }

    /** A coin pressed by someone else's team (or outside one) that this slice would stamp anew. */
    private boolean needsRepress(ItemStack stack) {
        if (!(stack.m_41720_() instanceof ShatterCoinItem)) return false;
        String stamp = CoinStamp.of(stack);
        return stamp != null && !stamp.equals(ownStamp());
    }

    // ---- pressing ----

    @Nullable
    public CoinTier getJobTier() {
        return jobTier;
    }

    public boolean isRepressing() {
        return repressing;
    }

    private long jobMillis() {
        return jobTier == null ? 0 : repressing ? jobTier.pressMillis() / 2 : jobTier.pressMillis();
    }

    public float progressFraction() {
        long of = jobMillis();
        return of <= 0 ? 0f : (float) Math.min(1.0, progressMs / of);
    }

    /** Whether this slice is among the owner's slices over their cap. */
    public boolean isOverCap() {
        return owner != null && f_58857_ instanceof ServerLevel level
                && FactoryCap.overCap(level.m_7654_(), owner, GlobalPos.m_122643_(level.m_46472_(), f_58858_));
    }

    public boolean isWorking() {
        return formed && jobTier != null && !isOverCap();
    }

    /** What the slice is doing, as one of the state codes above. */
    public int stateCode() {
        if (!formed) return NOT_FORMED;
        if (isOverCap()) return OVER_CAP;
        if (jobTier != null) return progressMs >= jobMillis() ? trayState(jobTier) : PRESSING;
        ItemStack lane = items.getStackInSlot(LANE);
        if (lane.m_41619_()) return IDLE;
        CoinTier tier = laneTier(lane);
        if (tier == null) return NEEDS_NO_REPRESS;
        int tray = trayState(tier);
        if (tray != IDLE) return tray;
        return pool.getEnergyStored() < cost(tier, lane) ? NO_POWER : IDLE;
    }

    /** The tier the lane's stack presses into, or null when it is no blank and needs no re-press. */
    @Nullable
    private CoinTier laneTier(ItemStack lane) {
        CoinTier blank = tierOfBlank(lane);
        if (blank != null) return blank;
        return needsRepress(lane) ? ((ShatterCoinItem) lane.m_41720_()).tier : null;
    }

    private static int cost(CoinTier tier, ItemStack lane) {
        return lane.m_41720_() instanceof ShatterCoinItem ? tier.energyPerCoin() / 2 : tier.energyPerCoin();
    }

    /** IDLE when the tray can take a coin of the tier, else why it can't. */
    private int trayState(CoinTier tier) {
        ItemStack tray = items.getStackInSlot(TRAY);
        if (tray.m_41619_()) return IDLE;
        if (!tray.m_150930_(tier.coin())) return TRAY_OTHER_STAMP;
        String stamp = CoinStamp.of(tray);
        if (stamp != null && !stamp.equals(ownStamp())) return TRAY_OTHER_STAMP;
        return tray.m_41613_() >= tray.m_41741_() ? TRAY_FULL : IDLE;
    }

    /**
     * Runs the slice up to {@code nowMs}: the time since the last run goes into the job, a finished
     * coin goes to the tray and the next job starts. Time after the moment the slice went over its
     * owner's cap does not count.
     */
    public void advance(long nowMs) {
        long from = lastUpdateMs == 0 ? nowMs : lastUpdateMs;
        lastUpdateMs = Math.max(from, nowMs);
        if (!formed || f_58857_ == null || f_58857_.f_46443_) return;
        // Over the cap, a running job counts only the time until the slice went over, and no new
        // job starts.
        boolean over = isOverCap();
        long until = over ? Math.min(nowMs, FactoryCap.overSince(f_58857_.m_7654_(), owner,
                GlobalPos.m_122643_(f_58857_.m_46472_(), f_58858_))) : nowMs;
        double left = Math.max(0, until - from);
        while (true) {
            if (jobTier == null && (over || !startJob())) break;
            double need = jobMillis() - progressMs;
            if (left < need) {
                progressMs += left;
                break;
            }
            progressMs = jobMillis();
            left -= need;
            if (!finishJob()) break;
        }
        m_6596_();
    }

    private boolean startJob() {
        ItemStack lane = items.getStackInSlot(LANE);
        CoinTier tier = lane.m_41619_() ? null : laneTier(lane);
        if (tier == null || trayState(tier) != IDLE || pool.getEnergyStored() < cost(tier, lane)) return false;
        pool.set(pool.getEnergyStored() - cost(tier, lane));
        repressing = lane.m_41720_() instanceof ShatterCoinItem;
        jobTier = tier;
        progressMs = 0;
        items.extractItem(LANE, 1, false);
        return true;
    }

    /** Puts the finished coin in the tray, stamped for the owner's team; false while the tray can't take it. */
    private boolean finishJob() {
        if (trayState(jobTier) != IDLE) return false;
        Team team = CoinStamp.teamOf(f_58857_.m_7654_(), owner);
        ItemStack tray = items.getStackInSlot(TRAY);
        if (tray.m_41619_()) {
            items.setStackInSlot(TRAY, CoinStamp.stamp(new ItemStack(jobTier.coin()), team));
        } else {
            // Clean coins in the tray take the stamp; a renamed team's coins show the new name.
            ItemStack grown = CoinStamp.stamp(tray.m_41777_(), team);
            grown.m_41769_(1);
            items.setStackInSlot(TRAY, grown);
        }
        jobTier = null;
        repressing = false;
        progressMs = 0;
        return true;
    }

    public void serverTick(ServerLevel level) {
        int epoch = SeasonData.get(level.m_7654_()).coinEpoch;
        if (coinEpoch != epoch) {
            // A season reset raised the epoch: the coins of the ended season go, blanks stay.
            for (int i = 0; coinEpoch >= 0 && i < items.getSlots(); i++) {
                if (items.getStackInSlot(i).m_41720_() instanceof ShatterCoinItem) items.setStackInSlot(i, ItemStack.f_41583_);
            }
            coinEpoch = epoch;
            m_6596_();
        }
        if (level.m_46467_() % 20 == 0) checkStructure();
        advance(System.currentTimeMillis());
    }

    // ---- saving ----

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("Formed", formed);
        tag.m_128365_("Items", items.serializeNBT());
        tag.m_128405_("Energy", pool.getEnergyStored());
        if (jobTier != null) tag.m_128405_("JobTier", jobTier.ordinal());
        tag.m_128379_("Repressing", repressing);
        tag.m_128347_("ProgressMs", progressMs);
        tag.m_128356_("LastUpdateMs", lastUpdateMs);
        tag.m_128405_("CoinEpoch", coinEpoch);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        formed = tag.m_128471_("Formed");
        items.deserializeNBT(tag.m_128469_("Items"));
        pool.set(tag.m_128451_("Energy"));
        jobTier = tag.m_128441_("JobTier") ? CoinTier.byOrdinal(tag.m_128451_("JobTier")) : null;
        repressing = tag.m_128471_("Repressing");
        progressMs = tag.m_128459_("ProgressMs");
        lastUpdateMs = tag.m_128454_("LastUpdateMs");
        coinEpoch = tag.m_128441_("CoinEpoch") ? tag.m_128451_("CoinEpoch") : -1;
    }
}
