package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.link.Links;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The projector base: takes plasma from a network into a store of a minute of projector use, and
 * mob plasma into a store of its own beside it, so a full store still takes mob plasma. Each tick
 * it feeds the projector standing on it one tick's need, mob plasma first, with the powers that
 * dose carries (the totem powers of the store, and each mob power at the level of its plasma in
 * the dose: the level that paid for it).
 */
public class ProjectorBaseBlockEntity extends BlockEntity implements PlasmaReceiver {

    private final PlasmaStore store = new PlasmaStore(ProjectorBaseBlockEntity::capacity);
    private final PlasmaStore mobStore = new PlasmaStore(ProjectorBaseBlockEntity::capacity);
    private PlasmaAccess access = new PlasmaAccess();
    @Nullable
    private Anchor anchor;

    public ProjectorBaseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PROJECTOR_BASE.get(), pos, state);
    }

    /** A minute of a projector's use. */
    public static int capacity() {
        return BSPConfig.getOr(BSPConfig.PROJECTOR_USE, 20) * 20 * 60;
    }

    public PlasmaStore store() { return store; }

    /** mB held, mob plasma with the rest. */
    public int tank() {
        return (int) Math.min(Integer.MAX_VALUE, store.stored() + mobStore.stored());
    }

    /** The totem powers the store's plasma carries. */
    public int[] offered() { return store.offered(); }

    /** mB of mob plasma of this power at this level. */
    public long mob(TotemUpgrades.Buff buff, int level) { return mobStore.mob(buff, level); }

    /** Whose plasma it last took. */
    public PlasmaAccess access() { return access; }

    @Override
    public int wanted() {
        return (int) Math.min(Integer.MAX_VALUE, store.room());
    }

    @Override
    public int wantedMob() {
        return (int) Math.min(Integer.MAX_VALUE, mobStore.room());
    }

    @Override
    public void feed(BlockPos master, int[] offeredByOrdinal, int repeaters, int pressurePerTick, int movedMB,
                     PlasmaAccess access, @Nullable Anchor anchor) {
        feed(master, offeredByOrdinal, repeaters, pressurePerTick, movedMB, access, anchor, null);
    }

    @Override
    public void feed(BlockPos master, int[] offeredByOrdinal, int repeaters, int pressurePerTick, int movedMB,
                     PlasmaAccess access, @Nullable Anchor anchor, @Nullable long[][] mob) {
        long mobMb = mob == null ? 0 : Math.min(movedMB, MobPlasma.total(mob));
        long took = mobMb > 0 ? mobStore.add(mobMb, null, mob) : 0;
        took += store.add(movedMB - mobMb, offeredByOrdinal);
        if (took <= 0) return;
        this.access = access.copy();
        if (anchor != null) this.anchor = anchor;
        m_6596_();
    }

    /** Feeds the projector on top one tick's need, while the store holds it. */
    public void serverTick(ServerLevel level) {
        if (!(level.m_7702_(f_58858_.m_7494_()) instanceof TotemProjectorBlockEntity projector)
                || store.stored() + mobStore.stored() < projector.need()) return;
        int[] levels = store.offered();
        long[][] mob = MobPlasma.empty();
        long took = mobStore.drain(projector.need(), mob);
        took += store.drain(projector.need() - took);
        for (int i = 0; i < levels.length; i++) if (MobPlasma.isMob(i)) levels[i] = MobPlasma.level(mob, i);
        projector.feed(f_58858_, levels, 0, (int) took, access, anchor);
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        store.save(tag, "Plasma");
        mobStore.save(tag, "Mob");
        Links.saveAccess(tag, "Access", access);
        Anchor.save(tag, "Anchor", anchor);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        store.load(tag, "Plasma");
        mobStore.load(tag, "Mob");
        access = Links.loadAccess(tag, "Access");
        anchor = Anchor.load(tag, "Anchor");
    }
}
