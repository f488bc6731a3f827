/*
 * Runs the receiving core of a linked pair. The far accelerator pushes plasma in through receive,
 * which fills the plasma store, copies the access rules and any anchor, stamps the feed time and
 * spends one second of RF from the buffer. The installed link card names the far accelerator, and
 * plug and unplug add or remove this core on that accelerator's link list. The server tick checks
 * about once a second that the port block sits behind the core. It flips the FORMED look on both
 * blocks and works out the three-level display state. Every saved field except the anchor also
 * goes into the client update tag.
 */
package com.tortavik.bsp_core.link;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.machine.StructurePartBlock;
import com.tortavik.bsp_core.plasma.Anchor;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.plasma.PlasmaStore;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * THE RECEIVING END — the mirror of the Accelerator's intake.
 *
 * It takes in plasma fed by the linked far Accelerator and holds it for the
 * grid beyond to draw.
 */
public class DeceleratorBlockEntity extends BlockEntity {
    /**
     * Whether the port block was found behind the core at the last check. It is saved and mirrored
     * onto the FORMED property of both blocks.
     */
    private boolean formed;
    /**
     * Not saved and false until the first server tick, so a newly placed or loaded core checks its
     * structure at once rather than waiting for the next multiple of 20 ticks.
     */
    private boolean checked;

    /**
     * The single installed link card, or the empty stack when unlinked. Its written target is the
     * only record of which accelerator this core pairs with.
     */
    private ItemStack card = ItemStack.f_41583_;

    /** The far accelerator's feed, by species. Plasma for the grid to draw. */
    private final PlasmaStore store = new PlasmaStore(AcceleratorBlockEntity::capacity);
    /** The RF buffer; each feed received spends from it. */
    private final LinkEnergy energy = new LinkEnergy(DeceleratorBlockEntity::rfPerTick,
            this::m_6596_);
    /**
     * Offers the energy buffer as the Forge energy capability. It is invalidated along with the
     * other capabilities in invalidateCaps.
     */
    private final LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    /** Access rules passed on by the far accelerator's last feed. */
    private PlasmaAccess access = new PlasmaAccess();
    /**
     * Replaced by feeds that carry an anchor and kept through feeds that carry none. It is saved
     * with the world but left out of the client update tag.
     */
    private @Nullable Anchor anchorTotem;
    /** Game time the far machine last fed us. */
    private long fedAt = -1000;
    /** Intake rate from the last feed. */
    private int inRate;
    /** Rate last reported through the port. */
    private int outRate;
    /** 0 unformed or idle · 1 formed with a second of charge · 2 fed lately. */
    private int clientState;

    public DeceleratorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DECELERATOR_CORE.get(), pos, state);
    }

    public boolean isFormed() { return formed; }

    /**
     * Read from config on each call, with 100 as the fallback given to getOr. It is also handed to
     * the energy buffer as its per-tick figure.
     */
    public static int rfPerTick() { return BSPConfig.getOr(BSPConfig.DECELERATOR_RF, 100); }

    public PlasmaStore store() { return store; }

    public LinkEnergy energy() { return energy; }

    public PlasmaAccess access() { return access; }

    /**
     * The anchor totem carried in on the far accelerator's feed, while the
     * store still offers the anchor buff.
     */
    public @Nullable Anchor anchorTotem() {
        // Checked on read, not just on receive.
        forgetAnchor();
        return anchorTotem;
    }

    /** Drops the anchor once the store no longer offers the ANCHOR buff. */
    private void forgetAnchor() {
        // Indexes the store's offered counts by the buff's ordinal. A count of zero or less means
        // the buff is gone, so the anchor is cleared and the change is marked for saving.
        if (anchorTotem != null
                && store.offered()[TotemUpgrades.Buff.ANCHOR.ordinal()] <= 0) {
            anchorTotem = null;
            m_6596_();
        }
    }

    /** Intake rate from the last feed. */
    public int inRate() { return inRate; }

    /** Did the far machine feed us within the last 45 ticks? */
    public boolean fedLately() {
        // fedAt starts at -1000, so a core that has never been fed reads as idle: at game time 0
        // the gap is 1000 ticks, far past 45. With no level it is never fed lately.
        return f_58857_ != null && f_58857_.m_46467_() - fedAt <= 45;
    }

    /** 0 dark · 1 humming (formed, charge held) · 2 running (fed lately). */
    public int clientState() { return clientState; }

    private void show(ServerLevel sl) {
        // Checked in priority order. Unformed always gives 0. A recent feed gives 2 even with an
        // empty buffer. Otherwise the result is 1 only while the buffer holds a second's worth of
        // RF.
        int now = !formed ? 0 : fedLately() ? 2 : energy.hasSecond() ? 1 : 0;
        // Only a change marks the entity and sends a block update, so a steady state costs
        // nothing.
        if (now != clientState) {
            clientState = now;
            m_6596_();
            sl.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
        // While running, four particles appear around the block centre on each call, which
        // serverTick makes once every 20 ticks.
        if (now == 2) {
            sl.m_8767_(ParticleTypes.f_123760_,
                    f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5,
                    4, 0.2, 0.2, 0.2, 0.02);
        }
    }

    /** Rate last reported through the port. */
    public int outRate() { return outRate; }

    /** Takes the port's rate; switching between idle and active also updates the client. */
    void portReport(int out) {
        // Crossing zero in either direction changes what clients show, so on the server it also
        // sends a block update. A change that keeps the same sign, or any change made off the
        // server, only updates the field. For example, 0 to 40 sends an update and 40 to 60 does
        // not.
        if ((outRate > 0) != (out > 0) && f_58857_ != null && !f_58857_.f_46443_) {
            outRate = out;
            m_6596_();
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        } else if (outRate != out) {
            outRate = out;
            m_6596_();
        }
    }

    public void receive(long mB, int[] offered, PlasmaAccess access, @Nullable Anchor anchorTotem,
                        GlobalPos from) {
        receive(mB, offered, null, access, anchorTotem, from);
    }

    /** Takes one feed from the far accelerator. */
    public void receive(long mB, int[] offered, @Nullable long[][] mob, PlasmaAccess access,
                        @Nullable Anchor anchorTotem, GlobalPos from) {
        // The plasma is added first, so forgetAnchor below sees the offered counts that include
        // this feed.
        store.add(mB, offered, mob);
        this.access = access;
        // A feed without an anchor keeps the previous one instead of clearing it.
        if (anchorTotem != null) this.anchorTotem = anchorTotem;
        forgetAnchor();
        this.fedAt = f_58857_ == null ? 0 : f_58857_.m_46467_();
        // Integer division of the long amount by 20: a 1,000 mB feed shows an in rate of 50, and
        // anything under 20 mB shows 0.
        this.inRate = (int) (mB / 20);
        // Every feed spends one second of RF, whatever amount was fed.
        energy.useSecond();
        m_6596_();
    }

    @Override
    public @Nonnull <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        // The buffer is offered on every side, because the side argument is never checked.
        if (cap == ForgeCapabilities.ENERGY) return energyCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
    }

    // ─── the accelerator-card link ───────────────────────────────────────────

    public GlobalPos here() {
        // Falls back to the dimension constant on Level when no level is set, so a position can
        // still be built.
        return GlobalPos.m_122643_(
                f_58857_ == null ? Level.f_46428_ : f_58857_.m_46472_(),
                f_58858_);
    }

    public boolean isLinked() { return LinkCardItem.isWritten(card); }
    public @Nullable GlobalPos accelerator() { return LinkCardItem.target(card); }
    public ItemStack card() { return card; }

    public @Nullable AcceleratorBlockEntity acceleratorEntity(boolean load) {
        // Returns null when unlinked, off the server, or when the target dimension does not exist.
        // With load false, an unloaded target chunk also gives null. With load true the chunk is
        // loaded first, so this call can pull a far chunk into memory.
        GlobalPos at = accelerator();
        if (at == null || !(f_58857_ instanceof ServerLevel sl)
                || sl.m_7654_() == null) return null;
        ServerLevel far = sl.m_7654_().m_129880_(at.m_122640_());
        if (far == null || (!load && !far.m_46749_(at.m_122646_()))) return null;
        if (load) far.m_46865_(at.m_122646_());
        // Gives null when the block entity there is not an accelerator.
        return far.m_7702_(at.m_122646_()) instanceof AcceleratorBlockEntity intake ? intake : null;
    }

    public Links.Plug plug(ItemStack stack) {
        // These checks change nothing and run in order: blank card, a card already installed, not
        // on the server, a card pointing at this core, and either dimension disallowed.
        GlobalPos at = LinkCardItem.target(stack);
        if (at == null) return Links.Plug.BLANK;
        if (isLinked()) return Links.Plug.ALREADY;
        if (!(f_58857_ instanceof ServerLevel sl)) return Links.Plug.NO_WORLD;
        if (at.m_122640_().equals(sl.m_46472_()) && at.m_122646_().equals(f_58858_)) return Links.Plug.SELF;
        if (!Links.allowed(at.m_122640_()) || !Links.allowed(sl.m_46472_()))
            return Links.Plug.BLACKLISTED;

        // A one-item copy is installed before the lookup, because acceleratorEntity reads its
        // target from the installed card. Each failure below restores the empty stack.
        ItemStack one = stack.m_255036_(1);
        this.card = one;
        AcceleratorBlockEntity intake = acceleratorEntity(true);
        if (intake == null) {
            this.card = ItemStack.f_41583_;
            // Tells a missing dimension apart from a dimension with no accelerator at the target.
            return sl.m_7654_().m_129880_(at.m_122640_()) == null
                    ? Links.Plug.NO_WORLD : Links.Plug.NO_ACCELERATOR;
        }
        // The accelerator can refuse the link, which is reported as FULL.
        if (!intake.addLink(here())) {
            this.card = ItemStack.f_41583_;
            return Links.Plug.FULL;
        }

        // The player's stack loses one card only after the link is made.
        stack.m_41774_(1);
        changed();
        return Links.Plug.LINKED;
    }

    public ItemStack unplug() { return unplug(true); }

    public ItemStack unplug(boolean load) {
        if (!isLinked()) return ItemStack.f_41583_;
        // The far side is told only when it can be reached. With load false, an unloaded
        // accelerator keeps its entry for this core.
        AcceleratorBlockEntity intake = acceleratorEntity(load);
        if (intake != null) intake.removeLink(here());
        ItemStack out = card;
        card = ItemStack.f_41583_;
        changed();
        return out;
    }

    /**
     * Marks the entity changed and, on the server, pushes a block update so clients see the new
     * card state.
     */
    private void changed() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    // ─── the multiblock: the core and the port behind it ─────────────────────

    public Direction facing() {
        // Uses NORTH when the current state lacks the facing property.
        return m_58900_().m_61138_(DeceleratorCoreBlock.FACING)
                ? m_58900_().m_61143_(DeceleratorCoreBlock.FACING)
                : Direction.NORTH;
    }

    /** The port position, behind the core's facing. */
    public BlockPos portPos() { return f_58858_.m_121945_(facing().m_122424_()); }

    private boolean complete(ServerLevel sl) {
        BlockPos p = portPos();
        // An unloaded port chunk counts as incomplete, so this check never loads chunks.
        return sl.m_46749_(p) && sl.m_8055_(p)
                .m_60713_(ModBlocks.DECELERATOR_PORT.get());
    }

    public void serverTick(ServerLevel sl) {
        // After the first run, the checks happen only on ticks whose game time is a multiple of
        // 20.
        if (checked && sl.m_46467_() % 20 != 0) return;
        checked = true;
        setFormed(sl, complete(sl));
        // Idle meters don't linger once feeds stop
        if (!fedLately() && inRate != 0) {
            // With no feed in the last 45 ticks, the shown in rate drops to 0 instead of keeping
            // the last feed's value.
            inRate = 0;
            m_6596_();
        }
        show(sl);
    }

    private void setFormed(ServerLevel sl, boolean now) {
        // While formed, the port is pointed back at this core on every check, not only when formed
        // flips.
        if (now && sl.m_7702_(portPos()) instanceof LinkPartBlockEntity port) {
            port.setController(f_58858_);
        }
        if (now == formed) return;
        formed = now;
        showParts(sl, now);
        m_6596_();
        // Flag 3 notifies neighbours as well as clients, whereas the other updates in this class
        // use flag 2.
        sl.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    private void showParts(ServerLevel sl, boolean now) {
        for (BlockPos p : new BlockPos[] {f_58858_, portPos()}) {
            if (sl.m_46749_(p)) {
                BlockState st = sl.m_8055_(p);
                // Rewrites a position only if it has FORMED, differs from the wanted value, and is
                // either the port block or the core itself. An unrelated block behind the core is
                // left alone.
                if (st.m_61138_(StructurePartBlock.FORMED)
                        && st.m_61143_(StructurePartBlock.FORMED) != now
                        && (st.m_60713_(ModBlocks.DECELERATOR_PORT.get())
                            || p.equals(f_58858_))) {
                    sl.m_7731_(p, st.m_61124_(StructurePartBlock.FORMED, now), 3);
                }
                // When unforming, any link part at either position forgets its controller.
                if (!now && sl.m_7702_(p) instanceof LinkPartBlockEntity part)
                    part.setController(null);
            }
        }
    }

    void partBroken() {
        // Takes the full setFormed path, so the core's own state is saved and sent to clients too.
        if (f_58857_ instanceof ServerLevel sl) setFormed(sl, false);
    }

    /** Core removed: clears the formed state on the parts. */
    void unform() {
        // Clears the flag and the part looks without marking the entity or sending its own update,
        // since the core block is being removed.
        if (f_58857_ instanceof ServerLevel sl) {
            formed = false;
            showParts(sl, false);
        }
    }

    // ─── persistence ─────────────────────────────────────────────────────────

    @Override
    public AABB getRenderBoundingBox() {
        // The render box reaches one block past the core on every side, giving 3 by 3 by 3.
        return new AABB(f_58858_).m_82400_(1.0);
    }

    /**
     * Shared by the world save and the client update tag. The card is written only when present.
     */
    private void write(CompoundTag tag) {
        tag.m_128379_("Formed", formed);
        if (!card.m_41619_()) tag.m_128365_("Card", card.m_41739_(new CompoundTag()));
        tag.m_128405_("Energy", energy.getEnergyStored());
        tag.m_128405_("InRate", inRate);
        tag.m_128405_("OutRate", outRate);
        tag.m_128344_("Show", (byte) clientState);
        store.save(tag, "Plasma");
        Links.saveAccess(tag, "Access", access);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        write(tag);
        // The anchor goes only into the full save, not the update tag.
        Anchor.save(tag, "Anchor", anchorTotem);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        formed = tag.m_128471_("Formed");
        // A missing Card key loads as the empty stack, matching write, which skips empty cards.
        card = tag.m_128441_("Card") ? ItemStack.m_41712_(tag.m_128469_("Card")) : ItemStack.f_41583_;
        energy.load(tag.m_128451_("Energy"));
        inRate = tag.m_128451_("InRate");
        outRate = tag.m_128451_("OutRate");
        clientState = tag.m_128445_("Show");
        store.load(tag, "Plasma");
        anchorTotem = Anchor.load(tag, "Anchor");
        access = Links.loadAccess(tag, "Access");
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        write(tag);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
