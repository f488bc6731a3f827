package com.tortavik.bsp_core.link;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.machine.StructurePartBlock;
import com.tortavik.bsp_core.network.LinkViewPacket;
import com.tortavik.bsp_core.plasma.Anchor;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.plasma.PlasmaReceiver;
import com.tortavik.bsp_core.plasma.PlasmaStore;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * The Accelerator intake.
 *
 * Plasma is fed into it like any other machine. Once a second it shares what it holds, up to
 * {@link #acceleratorMax} mB per tick's worth, among the decelerators it is linked to in other
 * worlds, and spends one second of stored RF when it sends anything.
 */
public class AcceleratorBlockEntity extends BlockEntity implements PlasmaReceiver {

    /**
     * These are (right, up) offsets from the controller at (0, 0). The seven frames and the hole
     * at (0, 1) make a 3 by 3 square with the controller at the bottom centre.
     */
    static final int[][] RING = {
            {-1,0},{1,0},{-1,1},{1,1},{-1,2},{0,2},{1,2}
    };
    static final int[] HOLE = {0, 1};

    private boolean formed;
    private boolean checked;
    private final List<GlobalPos> links = new ArrayList<>();   // each pin is one link
    private int expanders;                                     // expanders fitted

    private PlasmaAccess access = new PlasmaAccess();
    private final PlasmaStore store = new PlasmaStore(AcceleratorBlockEntity::capacity);
    private final LinkEnergy energy = new LinkEnergy(AcceleratorBlockEntity::rfPerTick, this::m_6596_);
    private final LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    @Nullable
    private Anchor anchorTotem;

    // Game time of the last feed.
    private long fedAt = -1000;

    // Feeds gathered over the current second; committed at the next hop.
    private PlasmaAccess window = new PlasmaAccess();
    private final List<Anchor> windowAnchors = new ArrayList<>();
    private final List<Integer> windowLevels = new ArrayList<>();
    private int windowFeeds;

    private int inAcc;
    private int receivedThisSecond;
    private int inRate;
    private int outRate;

    private final Map<GlobalPos, Links.Report> reports = new LinkedHashMap<>();

    // Game time of the last wake that woke anything.
    private long lastWake = Long.MIN_VALUE;

    /** Linked positions this intake woke, and the game time each wake lapses. */
    private final Map<GlobalPos, Long> wokenUntil = new HashMap<>();

    private int clientState;

    /** How long a wake ticket keeps a far chunk loaded, in ticks. */
    public static final int WAKE_TICKS = 100;

    /** Minimum ticks between two wakes. */
    public static final int WAKE_COOLDOWN = 1200;

    public static final net.minecraft.server.level.TicketType<net.minecraft.world.level.ChunkPos>
            WAKE = net.minecraft.server.level.TicketType.m_9465_("bsp_core_link_wake",
            java.util.Comparator.comparingLong(net.minecraft.world.level.ChunkPos::m_45588_), WAKE_TICKS);

    // Every accelerator currently loaded on the server side.
    private static final java.util.Set<AcceleratorBlockEntity> LOADED = new java.util.LinkedHashSet<>();

    public AcceleratorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ACCELERATOR.get(), pos, state);
    }

    public boolean isFormed() { return formed; }

    public static int baseLinks() { return BSPConfig.getOr(BSPConfig.ACCELERATOR_LINKS, 1); }

    public static int expanderMax() { return BSPConfig.getOr(BSPConfig.LINK_EXPANDER_MAX, 2); }

    public static int acceleratorMax() { return BSPConfig.getOr(BSPConfig.ACCELERATOR_MAX, 3000); }

    public static int rfPerTick() { return BSPConfig.getOr(BSPConfig.ACCELERATOR_RF, 1000); }

    // Two seconds of the maximum rate.
    public static long capacity() { return acceleratorMax() * 20L * 2L; }

    public static boolean wakeAllowed() { return BSPConfig.getOr(BSPConfig.LINK_WAKE, false); }

    // Does this world tick machines at all: any players, or any forced chunks?
    public static boolean runsMachines(net.minecraft.server.level.ServerLevel level) {
        return !level.m_6907_().isEmpty() || net.minecraftforge.common.world.ForgeChunkManager.hasForcedChunks(level);
    }

    // Is the chunk at `at` ticking, in a world that runs machines?
    public static boolean awake(net.minecraft.server.level.ServerLevel far, BlockPos at) {
        // True only if the chunk is ticking and the world has players or forced chunks.
        return far.m_7726_().m_143239_(net.minecraft.world.level.ChunkPos.m_151388_(at)) && runsMachines(far);
    }

    // A snapshot of the loaded accelerators, dropping removed ones first.
    public static java.util.List<AcceleratorBlockEntity> loaded() {
        // Removed entities are pruned here, not on removal alone. Callers get a copy they may hold
        // while the set changes.
        LOADED.removeIf(BlockEntity::m_58901_);
        return new java.util.ArrayList<>(LOADED);
    }

    static void forgetLoaded() { LOADED.clear(); }

    /** Did this intake wake `at`, and has that wake not lapsed yet? */
    public boolean woken(GlobalPos at, net.minecraft.server.level.ServerLevel far) {
        Long until = wokenUntil.get(at);
        // The check is strict, so the wake counts as lapsed at the tick it expires. The expiry is
        // in the far world's game time.
        return until != null && far.m_46467_() < until;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server-side instances are tracked.
        if (f_58857_ instanceof net.minecraft.server.level.ServerLevel && !m_58901_()) LOADED.add(this);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (f_58857_ instanceof net.minecraft.server.level.ServerLevel) LOADED.remove(this);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (f_58857_ instanceof net.minecraft.server.level.ServerLevel) LOADED.remove(this);
    }

    public static double loss() { return BSPConfig.getOr(BSPConfig.LINK_LOSS, 0.0); }

    public PlasmaStore store() { return store; }
    public LinkEnergy energy() { return energy; }
    public PlasmaAccess access() { return access; }

    @Nullable
    public Anchor anchorTotem() { return anchorTotem; }

    /** Drops the anchor once the stored plasma no longer offers the anchor buff. */
    private void forgetAnchor() {
        if (anchorTotem != null && store.offered()[TotemUpgrades.Buff.ANCHOR.ordinal()] <= 0) {
            anchorTotem = null;
            m_6596_();
        }
    }
    public int inRate() { return inRate; }
    public int outRate() { return outRate; }

    // Was plasma fed in within the last hop?
    public boolean fedLately() {
        // 45 ticks covers the feed, one 20-tick hop and slack.
        return f_58857_ != null && f_58857_.m_46467_() - fedAt <= 45;   // feed, 1 s hop, slack
    }

    // What the intake shows, synced to the client only when it changes:
    //   0  unformed, or formed without a second of RF
    //   1  formed with a second of RF stored
    //   2  formed and delivering
    public int clientState() { return clientState; }

    // Glow, sound and particles for the current state.
    private void show(net.minecraft.server.level.ServerLevel sl) {
        // Delivering outranks the RF check, so state 2 shows even though the hop has just spent
        // the second of RF.
        int now = !formed ? 0 : outRate > 0 ? 2 : energy.hasSecond() ? 1 : 0;

        BlockState st = m_58900_();
        // The glow changes only if the block has that property and the value differs.
        if (st.m_61138_(AcceleratorIntakeBlock.GLOW) && st.m_61143_(AcceleratorIntakeBlock.GLOW) != now) {
            sl.m_7731_(f_58858_, st.m_61124_(AcceleratorIntakeBlock.GLOW, now), 3);
        }

        if (now != clientState) {
            clientState = now;
            m_6596_();
            // Push to clients nearby.
            sl.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }

        // A hum while running, louder while delivering, and a crackle at the hole.
        if (now >= 1 && sl.m_46467_() % 60 == 0) {
            sl.m_5594_(null, f_58858_, net.minecraft.sounds.SoundEvents.f_11737_,
                    net.minecraft.sounds.SoundSource.BLOCKS, now == 2 ? 0.6f : 0.3f, now == 2 ? 0.7f : 0.5f);
        }

        if (now == 2) {
            BlockPos h = hole();
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123760_,
                    h.m_123341_() + 0.5, h.m_123342_() + 0.5, h.m_123343_() + 0.5,
                    12, 0.3, 0.3, 0.3, 0.02);
            if (sl.m_46467_() % 100 == 0) sl.m_5594_(null, f_58858_,
                    net.minecraft.sounds.SoundEvents.f_12286_, net.minecraft.sounds.SoundSource.BLOCKS, 0.4f, 0.8f);
        }
    }

    public Links.Report report(GlobalPos core) {
        return reports.getOrDefault(core, Links.Report.NONE);
    }

    @Override
    public int wanted() {
        // Room left, capped at one second of the maximum rate.
        return formed ? (int) Math.min(store.room(), Math.max(0, acceleratorMax() * 20L - receivedThisSecond)) : 0;
    }

    @Override
    public boolean accepts(BlockPos from, BlockState state, Direction d) {
        return formed;
    }

    @Override
    public void feed(BlockPos source, int[] offeredByOrdinal, int repeaters, int pressurePerTick,
                     int movedMB, PlasmaAccess access, @Nullable Anchor anchorTotem) {
        feed(source, offeredByOrdinal, repeaters, pressurePerTick, movedMB, access, anchorTotem, null);
    }

    @Override
    public void feed(BlockPos source, int[] offeredByOrdinal, int repeaters, int pressurePerTick,
                     int movedMB, PlasmaAccess access, @Nullable Anchor anchorTotem,
                     @Nullable long[][] mob) {
        store.add(movedMB, offeredByOrdinal, mob);
        receivedThisSecond += movedMB;
        inAcc += pressurePerTick;

        // Merge while feeds keep coming; after a gap, start over from this feed.
        if (fedLately()) this.access.addAll(access); else this.access = access.copy();
        // First anchor holds.
        if (anchorTotem != null && this.anchorTotem == null) this.anchorTotem = anchorTotem;
        // The second's window is built from the feeds themselves.
        window.addAll(access);
        windowFeeds++;
        if (anchorTotem != null) {
            windowAnchors.add(anchorTotem);
            int a = TotemUpgrades.Buff.ANCHOR.ordinal();
            // windowAnchors and windowLevels are only added to together, so their indices line up.
            // The level is 0 when the offered array is missing or too short.
            windowLevels.add(offeredByOrdinal != null && a < offeredByOrdinal.length ? offeredByOrdinal[a] : 0);
        }
        // The anchor is dropped as soon as the store stops offering the anchor buff.
        forgetAnchor();

        fedAt = f_58857_ == null ? 0 : f_58857_.m_46467_();
        m_6596_();
    }

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ENERGY) return energyCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
    }

    /** What a wake request came back with. */
    public record Wake(Wake.Result result, int woken, int idleWorlds) {
        public enum Result { OFF, TOO_SOON, ASKED }
    }

    // Asks the far chunks of sleeping links to load for a while, and remembers which it woke.
    public Wake wakeNow() {
        if (f_58857_ instanceof net.minecraft.server.level.ServerLevel sl) {
            if (!wakeAllowed()) return new Wake(Wake.Result.OFF, 0, 0);
            long now = sl.m_46467_();
            // The Long.MIN_VALUE sentinel is checked first because now - Long.MIN_VALUE would
            // overflow and wrongly report the cooldown as still running.
            if (lastWake != Long.MIN_VALUE && now - lastWake < WAKE_COOLDOWN) return new Wake(Wake.Result.TOO_SOON, 0, 0);
            int woken = 0, idle = 0;
            for (GlobalPos at : links) {
                net.minecraft.server.level.ServerLevel far = sl.m_7654_().m_129880_(at.m_122640_());
                // Missing worlds and chunks that are already awake are neither woken nor counted
                // as idle.
                if (far == null || awake(far, at.m_122646_())) continue;
                // A world that runs no machines is not woken; it is only counted.
                if (!runsMachines(far)) { idle++; continue; }
                net.minecraft.world.level.ChunkPos chunk = new net.minecraft.world.level.ChunkPos(at.m_122646_());
                far.m_7726_().m_8387_(WAKE, chunk, 2, chunk);
                // The expiry uses the far world's clock, matching woken().
                wokenUntil.put(at, far.m_46467_() + WAKE_TICKS);
                woken++;
            }
            // The cooldown only starts once something was actually woken.
            if (woken > 0) lastWake = now;
            return new Wake(Wake.Result.ASKED, woken, idle);
        }
        return new Wake(Wake.Result.OFF, 0, 0);
    }

    public void unlink(int index) {
        // This does nothing on the client or for an index out of range.
        if (index < 0 || index >= links.size() || !(f_58857_ instanceof net.minecraft.server.level.ServerLevel sl)) return;
        GlobalPos at = links.get(index);
        net.minecraft.server.level.ServerLevel far = sl.m_7654_().m_129880_(at.m_122640_());
        if (far != null) {
            // Load the far chunk so the card can be taken out of the core.
            far.m_46865_(at.m_122646_());
            // The card is taken only if the core still names this intake. The stack is dropped at
            // the core's position.
            if (far.m_7702_(at.m_122646_()) instanceof DeceleratorBlockEntity core && here().equals(core.accelerator())) {
                ItemStack card = core.unplug();
                if (!card.m_41619_()) Block.m_49840_(far, at.m_122646_(), card);
            }
        }
        // The link is removed even when the far world is missing or the core is gone.
        removeLink(at);
        reports.remove(at);
    }

    public LinkViewPacket view() {
        List<LinkViewPacket.Power> powers = new ArrayList<>();
        int[] offered = store.offered();
        for (int i = 0; i < offered.length; i++)
            if (offered[i] > 0) powers.add(new LinkViewPacket.Power(i, offered[i]));

        List<LinkViewPacket.Link> out = new ArrayList<>();
        for (GlobalPos at : links) {
            Links.Report r = report(at);
            out.add(new LinkViewPacket.Link(at.m_122640_().m_135782_().toString(), at.m_122646_(),
                    r.state().ordinal(), r.rate()));
        }
        return new LinkViewPacket(f_58858_, here().m_122640_().m_135782_().toString(),
                formed, inRate, outRate, energy.getEnergyStored(), LinkEnergy.capacity(),
                maxLinks(), expanders, powers, out);
    }

    // ─── The hop: hands each core its share, once a second ──────────────────────────

    private void hop(ServerLevel sl) {
        // This drops wake records for links that have since been removed.
        wokenUntil.keySet().retainAll(links);

        // Commit the finished second's feeds. An empty second commits nothing.
        if (windowFeeds > 0) {
            access = window;
            Anchor picked = Anchor.pick(windowAnchors, windowLevels, window.editors, anchorTotem);
            // A null pick keeps the current anchor.
            if (picked != null) anchorTotem = picked;
            window = new PlasmaAccess(); windowAnchors.clear(); windowLevels.clear(); windowFeeds = 0;
            m_6596_();
        }
        // All rates restart every hop. inRate becomes the sum of pressurePerTick over the second
        // just ended.
        inRate = inAcc; inAcc = 0; receivedThisSecond = 0;
        outRate = 0;
        reports.clear();

        List<DeceleratorBlockEntity> live = new ArrayList<>();
        List<GlobalPos> liveAt = new ArrayList<>();
        // This loops over a copy because links that no longer point here are removed during the
        // loop.
        for (GlobalPos at : new ArrayList<>(links)) {
            net.minecraft.server.level.ServerLevel far = sl.m_7654_().m_129880_(at.m_122640_());
            if (far == null) { reports.put(at, new Links.Report(Links.State.NO_WORLD, 0)); continue; }
            if (!awake(far, at.m_122646_())) { reports.put(at, new Links.Report(Links.State.ASLEEP, 0)); continue; }
            if (far.m_7702_(at.m_122646_()) instanceof DeceleratorBlockEntity core && here().equals(core.accelerator())) {
                if (!core.isFormed()) { reports.put(at, new Links.Report(Links.State.UNFORMED_THERE, 0)); continue; }
                if (!core.energy().hasSecond()) { reports.put(at, new Links.Report(Links.State.NO_RF_THERE, 0)); continue; }
                if (core.store().room() <= 0) { reports.put(at, new Links.Report(Links.State.FULL_THERE, 0)); continue; }
                live.add(core); liveAt.add(at);
            } else {
                links.remove(at); changed();   // the core is gone, or no longer linked here
            }
        }

        Links.State idle = !formed ? Links.State.UNFORMED_HERE : !energy.hasSecond() ? Links.State.NO_RF_HERE : Links.State.IDLE;
        // At most one second of the maximum rate leaves per hop. With the default of 3000 that is
        // 60000 mB, half of the default capacity.
        long available = formed ? Math.min(store.stored(), acceleratorMax() * 20L) : 0;
        // When nothing can be sent, the reachable cores are reported with this side's reason.
        // Unreachable ones already hold their own report.
        if (live.isEmpty() || available <= 0 || idle != Links.State.IDLE) {
            for (GlobalPos at : liveAt) reports.put(at, new Links.Report(idle, 0));
            return;
        }

        // Split evenly, smallest room first, so what one core cannot take passes to the rest.
        Integer[] order = new Integer[live.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Sorting by room ascending is what lets the leftover from small cores reach the larger
        // ones. Index order is kept so share[i] still lines up with live and liveAt.
        java.util.Arrays.sort(order, java.util.Comparator.comparingLong(i -> live.get(i).store().room()));
        long[] share = new long[live.size()];
        long left = available;
        for (int k = 0; k < order.length; k++) {
            int i = order[k];
            // Each core takes the smaller of its room and an even split of what is left, so a core
            // with little room hands its unused part to the larger ones. For example, 9000 among
            // rooms 1000, 5000 and 10000 gives 1000, then min(5000, 8000/2) = 4000, then 4000.
            // Integer remainders also carry forward: 10 among three gives 3, 3 and 4.
            share[i] = Math.min(live.get(i).store().room(), left / (order.length - k));
            left -= share[i];
        }

        int[] offered = store.offered();
        long total = 0;
        for (int i = 0; i < live.size(); i++) {
            // A core whose share came out at zero is reported idle.
            if (share[i] <= 0) { reports.put(liveAt.get(i), new Links.Report(Links.State.IDLE, 0)); continue; }
            // Mob plasma moves with its share and takes the same loss.
            long[][] mob = com.tortavik.bsp_core.plasma.MobPlasma.empty();
            // What is taken may be less than the share.
            long took = store.drain(share[i], mob);
            // Loss is applied per core and rounded. With a loss of 0.25, 1000 taken gives 750
            // arrived.
            long arrived = Math.round(took * (1.0 - loss()));
            live.get(i).receive(arrived, offered,
                    com.tortavik.bsp_core.plasma.MobPlasma.scaled(mob, 1.0 - loss()),
                    access.copy(), anchorTotem, here());
            total += took;
            reports.put(liveAt.get(i), new Links.Report(Links.State.DELIVERING, (int) (arrived / 20)));
        }
        // Draining can lower what the store offers, so the anchor is checked again.
        forgetAnchor();
        // Sending spends one second of RF, however many cores were fed.
        if (total > 0) {
            energy.useSecond();
            // outRate counts what left the store before loss, while each report's rate counts what
            // arrived. Both are per tick, so 1000 over the second shows as 50.
            outRate = (int) (total / 20);
            m_6596_();
        }
    }

    public GlobalPos here() {
        return GlobalPos.m_122643_(f_58857_ == null ? Level.f_46428_ : f_58857_.m_46472_(), f_58858_);
    }

    // ─── Links ────────────────────────────────────────────────────────────────────

    public List<GlobalPos> links() { return Collections.unmodifiableList(links); }

    public int expanders() { return expanders; }
    /**
     * With the defaults of 1 base link and up to 2 expanders, this is at most 3.
     */
    public int maxLinks() { return baseLinks() + expanders; }

    /** Fit an expander. Refused past the cap. */
    public boolean fitExpander() {
        if (expanders >= expanderMax()) return false;
        expanders++;
        changed();
        return true;
    }

    /** Pull an expander out, only if the links still fit without it. */
    public boolean takeExpander() {
        // After removal the links must still fit. For example, with base 1 and one expander, two
        // links block removal.
        if (expanders <= 0 || links.size() > maxLinks() - 1) return false;
        expanders--;
        changed();
        return true;
    }

    /** May this player link here? Open when no users are set; admins always may. */
    public boolean mayLink(net.minecraft.world.entity.player.Player player) {
        return access.users.isEmpty() || access.users.contains(player.m_20148_()) || Admins.isAdmin(player);
    }

    // Adds a link if there is room; an existing link counts as success.
    public boolean addLink(GlobalPos core) {
        // A duplicate link is not added again.
        if (links.contains(core)) return true;
        if (links.size() >= maxLinks()) return false;
        links.add(core); changed(); return true;
    }

    public boolean hasLink(GlobalPos core) { return links.contains(core); }

    public void removeLink(GlobalPos core) { if (links.remove(core)) changed(); }

    private void changed() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_)
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    /** Takes every fitted expander back out as items. */
    public List<ItemStack> takeAllExpanders() {
        List<ItemStack> out = new ArrayList<>();
        // All expanders come back as a single stack, and the count resets to 0.
        if (expanders > 0) { out.add(new ItemStack(ModItems.LINK_EXPANDER.get(), expanders)); expanders = 0; }
        return out;
    }

    // ─── The shape ────────────────────────────────────────────────────────────────

    public Direction facing() {
        return m_58900_().m_61138_(AcceleratorIntakeBlock.FACING)
                ? m_58900_().m_61143_(AcceleratorIntakeBlock.FACING) : Direction.NORTH;
    }

    public BlockPos cell(int right, int up) {
        // Steps right along the direction turned from facing, then up. The shape therefore turns
        // with the block.
        return f_58858_.m_5484_(facing().m_122427_(), right).m_6630_(up);
    }

    public List<BlockPos> framePositions() {
        List<BlockPos> out = new ArrayList<>(RING.length);
        for (int[] c : RING) out.add(cell(c[0], c[1]));
        return out;
    }

    public BlockPos hole() { return cell(HOLE[0], HOLE[1]); }

    /** The frame positions not holding an accelerator frame; empty means complete. */
    public List<BlockPos> missingFrames() {
        List<BlockPos> missing = new ArrayList<>();
        if (f_58857_ != null) for (BlockPos p : framePositions())
            if (!f_58857_.m_8055_(p).m_60713_(ModBlocks.ACCELERATOR_FRAME.get())) missing.add(p);
        return missing;
    }

    private boolean ringComplete(ServerLevel sl) {
        for (BlockPos p : framePositions()) {
            // A frame in an unloaded chunk counts as missing, so the ring unforms while part of it
            // is unloaded.
            if (!sl.m_46749_(p) || !sl.m_8055_(p).m_60713_(ModBlocks.ACCELERATOR_FRAME.get())) return false;
        }
        BlockPos h = hole();
        // The hole must be loaded and empty.
        return sl.m_46749_(h) && sl.m_8055_(h).m_60795_();
    }

    public void serverTick(ServerLevel sl) {
        // The first tick always runs, whatever the game time. After that the check runs only on
        // game times divisible by 20.
        if (checked && sl.m_46467_() % 20 != 0) return;   // one structural recheck per second
        checked = true;

        // The order matters. The structure is checked before the hop so the hop sees the current
        // shape, and show runs after the hop so it sees this second's outRate.
        setFormed(sl, ringComplete(sl));
        hop(sl);
        show(sl);
    }

    private void setFormed(ServerLevel sl, boolean now) {
        // While formed, every part is pointed at this controller on each check.
        if (now) for (BlockPos p : framePositions())
            if (sl.m_7702_(p) instanceof LinkPartBlockEntity part) part.setController(f_58858_);

        if (now == formed) return;
        this.formed = now;
        showParts(sl, now);
        m_6596_();
        sl.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    private void showParts(ServerLevel sl, boolean now) {
        // Sync the FORMED block state of the frames and the controller; unforming also frees the parts.
        List<BlockPos> all = new ArrayList<>(framePositions());
        all.add(f_58858_);
        for (BlockPos p : all) {
            if (!sl.m_46749_(p)) continue;
            BlockState st = sl.m_8055_(p);
            if (st.m_61138_(StructurePartBlock.FORMED) && st.m_61143_(StructurePartBlock.FORMED) != now
                    && (st.m_60713_(ModBlocks.ACCELERATOR_FRAME.get()) || p.equals(f_58858_))) {
                sl.m_7731_(p, st.m_61124_(StructurePartBlock.FORMED, now), 3);
            }
            // Unforming clears the controller of every part at these positions.
            if (!now && sl.m_7702_(p) instanceof LinkPartBlockEntity part) part.setController(null);
        }
    }

    /** A part was broken: unform. */
    void partBroken() {
        if (f_58857_ instanceof ServerLevel sl) setFormed(sl, false);
    }

    /** Unform without marking changed or sending a block update. */
    void unform() {
        // Unlike partBroken, this does not go through setFormed.
        if (f_58857_ instanceof ServerLevel sl) { formed = false; showParts(sl, false); }
    }

    // ─── Sync & persistence ───────────────────────────────────────────────────────

    @Override
    public AABB getRenderBoundingBox() {
        // Give the whole ring room.
        return new AABB(f_58858_).m_82400_(2);
    }

    private void write(CompoundTag tag) {
        tag.m_128379_("Formed", formed);
        tag.m_128405_("Expanders", expanders);
        tag.m_128405_("Energy", energy.getEnergyStored());
        tag.m_128405_("InRate", inRate);
        tag.m_128405_("OutRate", outRate);
        tag.m_128344_("Show", (byte) clientState);
        store.save(tag, "Plasma");
        Links.saveAccess(tag, "Access", access);
        ListTag list = new ListTag();
        for (GlobalPos p : links) { CompoundTag t = new CompoundTag(); Links.save(t, "", p); list.add(t); }
        tag.m_128365_("Links", list);
    }

    @Override
    protected void m_183515_(CompoundTag tag) { super.m_183515_(tag); write(tag); Anchor.save(tag, "Anchor", anchorTotem); }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        formed = tag.m_128471_("Formed");
        expanders = tag.m_128451_("Expanders");
        energy.load(tag.m_128451_("Energy"));
        inRate = tag.m_128451_("InRate");
        outRate = tag.m_128451_("OutRate");
        // Stored as a byte, with values 0 to 2.
        clientState = tag.m_128445_("Show");
        store.load(tag, "Plasma");
        anchorTotem = Anchor.load(tag, "Anchor");
        access = Links.loadAccess(tag, "Access");
        links.clear();
        // Type 10 selects compound entries only.
        for (net.minecraft.nbt.Tag t : tag.m_128437_("Links", 10)) {
            GlobalPos p = Links.load((CompoundTag) t, "");
            // On load, null and duplicate entries are skipped and the saved order is kept.
            if (p != null && !links.contains(p)) links.add(p);
        }
    }

    @Override
    public CompoundTag m_5995_() { CompoundTag tag = super.m_5995_(); write(tag); return tag; }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
}
