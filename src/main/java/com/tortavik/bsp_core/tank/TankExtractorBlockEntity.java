package com.tortavik.bsp_core.tank;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.plasma.Anchor;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.plasma.PlasmaNetwork;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Part attached to a tank's port that feeds the plasma network from one chosen pool of the tank:
 * plain, totem, or one mob.
 */
public class TankExtractorBlockEntity extends BlockEntity implements PlasmaNetwork.Reservoir {

    /** Mob pools that aren't on the totem. */
    public static final List<TotemUpgrades.Buff> MOB_POOLS =
            Arrays.stream(TotemUpgrades.Buff.values()).filter(b -> !b.onTotem()).toList();
    public static final int PLAIN = 0;
    public static final int TOTEM = 1;
    /** Pool count: plain + totem + one per mob pool. */
    public static final int POOLS = 2 + MOB_POOLS.size();

    /** The mob a pool index draws, or null for the plain / totem pools. */
    @Nullable
    public static TotemUpgrades.Buff mobOf(int pool) {
        // Pool 2 maps to MOB_POOLS index 0. Anything outside 2..POOLS-1 yields null and is then
        // treated as plain or totem.
        return pool >= 2 && pool < POOLS ? MOB_POOLS.get(pool - 2) : null;
    }

    public static Component poolName(int pool) {
        TotemUpgrades.Buff mob = mobOf(pool);
        return mob != null ? Component.m_237115_(mob.translationKey())
                : Component.m_237115_(pool == TOTEM ? "gui.bsp_core.pool.totem" : "gui.bsp_core.pool.plain");
    }

    private int pool;
    /** mB delivered on the last network tick (updated by {@link #serverTick}). */
    private int out;
    @Nullable
    private UUID owner;
    private final PlasmaNetwork network = new PlasmaNetwork(this, this);
    /** Master of the attached tank: its parts are excluded from receiving. */
    @Nullable
    private BlockPos tankMaster;

    public TankExtractorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TANK_EXTRACTOR.get(), pos, state);
        // the block a feed drains from is no export target
        network.receiverFilter(p -> {
            // With no tank master recorded, no block is excluded.
            boolean src = f_58857_ != null
                    && f_58857_.m_7702_(p) instanceof TankPartBlockEntity part
                    && tankMaster != null && Objects.equals(part.master(), tankMaster);
            return !src;
        });
    }

    public int pool() { return pool; }

    public void setPool(int pool) {
        // Math.floorMod wraps any index into 0..POOLS-1, so stepping past either end cycles: with
        // POOLS = 5, setPool(-1) gives 4 and setPool(5) gives 0. The named level is cleared so the
        // old mob's level is never applied to the new pool.
        this.pool = Math.floorMod(pool, POOLS);
        sendingLevel = 0;
        m_6596_();
        // keep the block-state swirl in step with the pool
        if (f_58857_ != null && m_58900_().m_61138_(TankExtractorBlock.POOL)
                && m_58900_().m_61143_(TankExtractorBlock.POOL) != this.pool) {
            // Flag 3 updates neighbours and sends the new state to clients.
            f_58857_.m_7731_(f_58858_,
                    m_58900_().m_61124_(TankExtractorBlock.POOL, this.pool), 3);
        }
    }

    /** The level currently named for a mob pool (0 when none). */
    private int sendingLevel;

    public int out() { return out; }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        m_6596_();
    }

    @Nullable
    public UUID owner() { return owner; }

    @Nullable
    public TankPartBlockEntity attachedTank() {
        if (f_58857_ == null) {
            return null;
        }
        for (Direction d : Direction.values()) {
            BlockEntity be = f_58857_.m_7702_(f_58858_.m_121945_(d));
            // INPUT ports are skipped. The first other port with a master, in Direction order,
            // supplies the tank.
            if (be instanceof TankPortBlockEntity port
                    && port.mode() != TankPortBlockEntity.Mode.INPUT) {
                TankPartBlockEntity part = port.masterEntity();
                if (part != null) {
                    return part;
                }
            }
        }
        return null;
    }

    /** mB this part can release from the selected pool (0 without a tank). */
    public long available() {
        TankPartBlockEntity tank = attachedTank();
        if (tank == null) {
            return 0;
        }
        TotemUpgrades.Buff mob = mobOf(pool);
        if (mob != null) {
            // A named level of 0 falls back to the tank's current level for that mob.
            return tank.pools().mbAt(mob, sendingLevel > 0 ? sendingLevel : tank.pools().level(mob));
        }
        // Any pool that is neither a mob nor TOTEM reads the plain pool.
        return pool == TOTEM ? tank.pools().totem() : tank.pools().plain();
    }

    /** Fix the named level for a mob pool: the tank's current level for it, else 0. */
    public void nameLevel() {
        TankPartBlockEntity tank = attachedTank();
        TotemUpgrades.Buff mob = mobOf(pool);
        sendingLevel = tank == null || mob == null ? 0 : tank.pools().level(mob);
    }

    public void serverTick(ServerLevel level) {
        // The network runs once every 20 game ticks. That is why flow() hands out a twentieth of
        // the available amount per run.
        if (level.m_46467_() % 20 != 0) {
            return;
        }
        TankPartBlockEntity tank = attachedTank();
        // This is refreshed before network.tick so the receiver filter excludes the parts of the
        // tank attached right now.
        tankMaster = tank == null ? null : tank.master();
        // The mob level is fixed before ticking, so available(), drain() and offered() all use the
        // same level during this run.
        nameLevel();
        // With no tank or nothing to give, the network is not ticked at all.
        if (tank == null || flow() <= 0) {
            out = 0;
        } else {
            // lastDeliveredTotal = what actually moved
            network.tick(level);
            out = network.lastDeliveredTotal();
        }
    }

    /** Per-tick allowance: a twentieth of what's available, capped by the configured side max. */
    @Override
    public int flow() {
        // For example, 50,000 mB available gives 2,500, which is then capped to the side max (1000
        // by default). The inner min keeps the long-to-int cast from overflowing.
        return (int) Math.min(BSPConfig.getOr(BSPConfig.INTERFACE_SIDE_MAX, 1000),
                Math.min(Integer.MAX_VALUE, available() / 20));
    }

    @Override
    public int tank() {
        return (int) Math.min(Integer.MAX_VALUE, available());
    }

    @Override
    public int drain(int mB) {
        TankPartBlockEntity tank = attachedTank();
        if (tank == null || mB <= 0) {
            return 0;
        }
        TotemUpgrades.Buff mob = mobOf(pool);
        long did = mob != null
                ? tank.pools().drainMobAt(mob, sendingLevel > 0 ? sendingLevel
                : tank.pools().level(mob), mB)
                : pool == TOTEM ? tank.pools().drainTotem(mB) : tank.pools().drainPlain(mB);
        if (did > 0) {
            tank.m_6596_();
            tank.forgetFeeders();
        }
        return (int) did;
    }

    /** Whether the selected pool is a mob pool. */
    @Override
    public boolean sendsMob() {
        return mobOf(pool) != null;
    }

    /** Drains like {@link #drain(int)} and books the drained mB under the mob and its level. */
    @Override
    public int drain(int mB, long[][] mob) {
        TotemUpgrades.Buff buff = mobOf(pool);
        // The level is read before drain(mB), so the booking uses the level the mB was drawn at
        // even if draining changes the tank's level.
        int lvl = buff == null ? 0
                : sendingLevel > 0 ? sendingLevel
                : attachedTank() == null ? 0 : attachedTank().pools().level(buff);
        int took = drain(mB);
        if (buff != null && lvl > 0 && took > 0) {
            // mob is indexed [buff ordinal][level], so the caller's rows must be longer than any
            // level booked here.
            mob[buff.ordinal()][lvl] += took;
        }
        return took;
    }

    /** Any claim is accepted. */
    @Override
    public boolean claim(BlockPos by) {
        return true;
    }

    @Override
    public PlasmaAccess access() {
        // who may draw the feed: the owner, plus everyone with access to the attached tank
        PlasmaAccess acc = owner != null && f_58857_ instanceof ServerLevel sl
                ? PlasmaAccess.forPlayer(sl.m_7654_(), owner) : new PlasmaAccess();
        TankPartBlockEntity tank = attachedTank();
        if (tank != null) {
            acc.addAll(tank.fedBy());
        }
        return acc;
    }

    /** A mob pool offers exactly its named level; the totem pool offers what the tank offers. */
    @Override
    public int[] offered() {
        int[] offer = new int[TotemUpgrades.Buff.values().length];
        TankPartBlockEntity tank = attachedTank();
        if (tank == null) {
            return offer;
        }
        TotemUpgrades.Buff mob = mobOf(pool);
        if (mob != null) {
            offer[mob.ordinal()] = sendingLevel > 0 ? sendingLevel : tank.pools().level(mob);
        } else if (pool == TOTEM) {
            // The totem pool returns the tank's own array instead of the fresh one.
            return tank.pools().offered();
        }
        return offer;
    }

    /** No totem position. */
    @Override
    @Nullable
    public BlockPos totemPos() {
        return null;
    }

    /** Cloak 0: this feed is fully transparent. */
    @Override
    public int cloak() {
        return 0;
    }

    /** The tank's held anchor, only on the totem pool and when the owner is one of the tank's editors. */
    @Override
    @Nullable
    public Anchor anchor() {
        TankPartBlockEntity tank = attachedTank();
        return tank != null && pool == TOTEM && owner != null && tank.fedBy().editors.contains(owner)
                ? tank.heldAnchor() : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Stored as a byte, so this only holds while POOLS stays at or below 127.
        tag.m_128344_("Pool", (byte) pool);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        network.save(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A stored value outside the current pool range wraps into it. sendingLevel is not saved;
        // the next network tick sets it again.
        pool = Math.floorMod(tag.m_128445_("Pool"), POOLS);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        network.load(tag);
    }
}
