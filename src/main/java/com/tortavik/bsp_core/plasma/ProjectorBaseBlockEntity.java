package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.link.Links;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The projector base: takes plasma from a network into a store of a minute of projector use, and
 * each tick feeds the projector standing on it one tick's need, with the powers that dose carries
 * (the totem powers of the store, and each mob power at the level of its plasma in the dose).
 */
public class ProjectorBaseBlockEntity extends BlockEntity implements PlasmaReceiver {

    private final PlasmaStore store = new PlasmaStore(ProjectorBaseBlockEntity::capacity);
    private PlasmaAccess access = new PlasmaAccess();
    @Nullable
    private Anchor anchor;

    public ProjectorBaseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PROJECTOR_BASE.get(), pos, state);
    }

    /** A minute of a projector's use. */
    public static long capacity() {
        return BSPConfig.getOr(BSPConfig.PROJECTOR_USE, 20) * 20L * 60L;
    }

    public PlasmaStore store() { return store; }

    @Override
    public int wanted() {
        return (int) Math.min(Integer.MAX_VALUE, store.room());
    }

    @Override
    public void feed(BlockPos master, int[] offeredByOrdinal, int repeaters, int pressurePerTick, int movedMB,
                     PlasmaAccess access, @Nullable Anchor anchor) {
        feed(master, offeredByOrdinal, repeaters, pressurePerTick, movedMB, access, anchor, null);
    }

    @Override
    public void feed(BlockPos master, int[] offeredByOrdinal, int repeaters, int pressurePerTick, int movedMB,
                     PlasmaAccess access, @Nullable Anchor anchor, @Nullable long[][] mob) {
        if (store.add(movedMB, offeredByOrdinal, mob) <= 0) return;
        this.access = access.copy();
        if (anchor != null) this.anchor = anchor;
        m_6596_();
    }

    /** Feeds the projector on top one tick's need, while the store holds it. */
    public void serverTick(ServerLevel level) {
        if (!(level.m_7702_(f_58858_.m_7494_()) instanceof TotemProjectorBlockEntity projector)
                || store.stored() < projector.need()) return;
        int[] levels = store.offered();
        long[][] mob = MobPlasma.empty();
        long took = store.drain(projector.need(), mob);
        for (int i = 0; i < levels.length; i++) if (MobPlasma.isMob(i)) levels[i] = MobPlasma.level(mob, i);
        projector.feed(f_58858_, levels, 0, (int) took, access, anchor);
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        store.save(tag, "Plasma");
        Links.saveAccess(tag, "Access", access);
        Anchor.save(tag, "Anchor", anchor);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        store.load(tag, "Plasma");
        access = Links.loadAccess(tag, "Access");
        anchor = Anchor.load(tag, "Anchor");
    }
}
