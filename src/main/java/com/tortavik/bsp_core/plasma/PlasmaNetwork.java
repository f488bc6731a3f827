package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.network.TankViewPacket;
import com.tortavik.bsp_core.projector.TotemCableBlock;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The flow that carries plasma from a reservoir to the {@link PlasmaReceiver}s its run reaches.
 *
 * <p>From its owner the run goes through Totem Cables, valves along their axis and repeaters from
 * input to output; every receiver beside the run takes a share. Once a second ({@link #tick}) the
 * reservoir gives up to a second of its flow ({@link Reservoir#flow} mB/t), split evenly among the
 * receivers, smallest want first so that what one cannot take passes to the rest; a valve lets
 * through no more than its limit. A plasma interface's network draws from the batteries (drums)
 * beside the joined interfaces, and only the interface that masters the group runs it.
 */
public class PlasmaNetwork {

    /** A plasma source a network draws from. */
    public interface Reservoir {
        /** mB/t it may give. */
        int flow();

        /** mB it holds. */
        int tank();

        /** Takes up to {@code mB}; returns what was taken. */
        int drain(int mB);

        /** As {@link #drain(int)}, adding the taken plasma's mob breakdown into {@code mob}; it gives none by default. */
        default int drain(int mB, long[][] mob) {
            return drain(mB);
        }

        /** Whether what it gives is mob plasma, which receivers take by {@link PlasmaReceiver#wantedMob}. */
        default boolean sendsMob() {
            return false;
        }

        /** Whether the network at {@code by} may draw from it; any may by default. */
        default boolean claim(BlockPos by) {
            return true;
        }

        /** Whose plasma it is. */
        PlasmaAccess access();

        /** The levels of the powers its plasma carries, by buff ordinal. */
        int[] offered();

        /** The totem it draws on; none by default. */
        @Nullable
        default BlockPos totemPos() {
            return null;
        }

        /** How far it hides what it gives; not at all by default. */
        default int cloak() {
            return 0;
        }

        @Nullable
        Anchor anchor();
    }

    /** The most blocks one run reaches. */
    private static final int MAX_NODES = 4096;

    /** A block of the run, with the one it was reached from and the repeaters on the way. */
    private record Node(BlockPos pos, @Nullable Node from, int repeaters) {}

    /** A receiver beside the run, and the run block it is fed from. */
    private record Fed(PlasmaReceiver receiver, BlockPos at, Node node) {}

    private final BlockEntity owner;
    @Nullable
    private final Reservoir reservoir;
    private Predicate<BlockPos> receiverFilter = p -> true;

    private List<Node> run = List.of();
    private Set<BlockPos> runStarts = Set.of();
    private long runStamp = -1;

    private int lastDelivered;
    private int[] lastOffered = new int[TotemUpgrades.Buff.values().length];
    private final Map<BlockPos, Integer> delivered = new LinkedHashMap<>();
    private final Map<BlockPos, Integer> flows = new LinkedHashMap<>();

    /** The network of a plasma interface, drawing from the drums beside its group. */
    public PlasmaNetwork(PlasmaInterfaceBlockEntity owner) {
        this(owner, null);
    }

    public PlasmaNetwork(BlockEntity owner, @Nullable Reservoir reservoir) {
        this.owner = owner;
        this.reservoir = reservoir;
    }

    /** Only positions the filter passes may receive. */
    public void receiverFilter(Predicate<BlockPos> filter) {
        this.receiverFilter = filter;
    }

    /** mB moved by the last run. */
    public int lastDeliveredTotal() {
        return lastDelivered;
    }

    // ---- the interface group ----------------------------------------------------------

    /** The interfaces joined to this one, face to face, smallest position first. */
    private List<BlockPos> group(ServerLevel level) {
        Set<BlockPos> seen = new LinkedHashSet<>(List.of(owner.m_58899_()));
        ArrayDeque<BlockPos> todo = new ArrayDeque<>(seen);
        while (!todo.isEmpty() && seen.size() < MAX_NODES) {
            BlockPos p = todo.poll();
            for (Direction d : Direction.values()) {
                BlockPos at = p.m_121945_(d);
                if (level.m_8055_(at).m_60734_() instanceof PlasmaInterfaceBlock && seen.add(at)) todo.add(at);
            }
        }
        List<BlockPos> out = new ArrayList<>(seen);
        out.sort(Comparator.comparingLong(BlockPos::m_121878_));
        return out;
    }

    /** The batteries on the drum faces of the group, as one reservoir. */
    private static Reservoir drums(ServerLevel level, List<BlockPos> group) {
        Set<PlasmaBatteryBlockEntity> found = new LinkedHashSet<>();
        for (BlockPos p : group)
            for (Direction d : Direction.values())
                if (level.m_7702_(p.m_121945_(d)) instanceof PlasmaBatteryBlockEntity b) found.add(b);
        return new Drums(new ArrayList<>(found));
    }

    /** Batteries drained one after another; each gives at most a twentieth of its charge per tick. */
    private record Drums(List<PlasmaBatteryBlockEntity> batteries) implements Reservoir {
        @Override
        public int flow() {
            long sum = 0;
            for (PlasmaBatteryBlockEntity b : batteries)
                sum += Math.min(BSPConfig.getOr(BSPConfig.INTERFACE_SIDE_MAX, 1000), b.stored() / 20);
            return (int) Math.min(Integer.MAX_VALUE, sum);
        }

        @Override
        public int tank() {
            long sum = 0;
            for (PlasmaBatteryBlockEntity b : batteries) sum += b.stored();
            return (int) Math.min(Integer.MAX_VALUE, sum);
        }

        @Override
        public int drain(int mB) {
            int took = 0;
            for (PlasmaBatteryBlockEntity b : batteries) if (took < mB) took += b.take(mB - took);
            return took;
        }

        @Override
        public int drain(int mB, long[][] mob) {
            return drain(mB);
        }

        @Override
        public boolean claim(BlockPos by) {
            return true;
        }

        @Override
        public PlasmaAccess access() {
            return new PlasmaAccess();
        }

        @Override
        public int[] offered() {
            int[] out = new int[TotemUpgrades.Buff.values().length];
            for (PlasmaBatteryBlockEntity b : batteries) {
                int[] p = b.powers();
                for (int i = 0; i < out.length && i < p.length; i++) out[i] = Math.max(out[i], p[i]);
            }
            return out;
        }

        @Nullable
        @Override
        public BlockPos totemPos() {
            return null;
        }

        @Override
        public int cloak() {
            return 0;
        }

        @Nullable
        @Override
        public Anchor anchor() {
            return null;
        }
    }

    // ---- the run ----------------------------------------------------------------------

    /** Whether plasma leaves the run block at {@code pos} towards {@code d}. */
    private static boolean leaves(BlockState state, Direction d, boolean start) {
        if (start) return true;
        if (state.m_60734_() instanceof PlasmaRepeaterBlock) return PlasmaRepeaterBlock.output(state) == d;
        if (state.m_60734_() instanceof PlasmaValveBlock) return PlasmaValveBlock.joins(state, d);
        return true;
    }

    /** Whether plasma coming in along {@code d} enters the block {@code state} as part of the run. */
    private static boolean enters(BlockState state, Direction d) {
        if (state.m_60734_() instanceof TotemCableBlock) return true;
        if (state.m_60734_() instanceof PlasmaValveBlock) return PlasmaValveBlock.joins(state, d);
        return state.m_60734_() instanceof PlasmaRepeaterBlock
                && PlasmaRepeaterBlock.input(state) == d.m_122424_();
    }

    /** A number that changes whenever a valve, repeater or cable is placed or broken near the run. */
    private static long stamp(ServerLevel level, List<Node> run) {
        RunChanges changes = RunChanges.get(level);
        Set<Long> chunks = new HashSet<>();
        for (Node n : run) {
            ChunkPos c = new ChunkPos(n.pos());
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) chunks.add(ChunkPos.m_45589_(c.f_45578_ + dx, c.f_45579_ + dz));
        }
        long sum = 0;
        for (long c : chunks) sum += changes.count(new BlockPos(ChunkPos.m_45592_(c) << 4, 0, ChunkPos.m_45602_(c) << 4));
        return sum;
    }

    private List<Node> walk(ServerLevel level, Set<BlockPos> starts) {
        List<Node> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>(starts);
        ArrayDeque<Node> todo = new ArrayDeque<>();
        for (BlockPos s : starts) todo.add(new Node(s, null, 0));
        while (!todo.isEmpty() && out.size() < MAX_NODES) {
            Node n = todo.poll();
            out.add(n);
            BlockState here = level.m_8055_(n.pos());
            for (Direction d : Direction.values()) {
                BlockPos at = n.pos().m_121945_(d);
                if (seen.contains(at) || !leaves(here, d, n.from() == null)) continue;
                BlockState there = level.m_8055_(at);
                if (!enters(there, d)) continue;
                seen.add(at);
                todo.add(new Node(at, n, n.repeaters() + (there.m_60734_() instanceof PlasmaRepeaterBlock ? 1 : 0)));
            }
        }
        return out;
    }

    /** The run from {@code starts}, walked again only when a part of it changed. */
    private List<Node> run(ServerLevel level, Set<BlockPos> starts) {
        if (!starts.equals(runStarts) || runStamp != stamp(level, run)) {
            run = walk(level, starts);
            runStarts = starts;
            runStamp = stamp(level, run);
        }
        return run;
    }

    private List<Fed> receivers(ServerLevel level, List<Node> run) {
        Map<BlockPos, Fed> out = new LinkedHashMap<>();
        Set<BlockPos> onRun = new HashSet<>();
        for (Node n : run) onRun.add(n.pos());
        for (Node n : run) {
            BlockState here = level.m_8055_(n.pos());
            for (Direction d : Direction.values()) {
                BlockPos at = n.pos().m_121945_(d);
                if (onRun.contains(at) || out.containsKey(at) || !leaves(here, d, n.from() == null)) continue;
                if (level.m_7702_(at) instanceof PlasmaReceiver r && r != owner && receiverFilter.test(at)
                        && r.accepts(n.pos(), here, d.m_122424_())) {
                    out.put(at, new Fed(r, at, n));
                }
            }
        }
        return new ArrayList<>(out.values());
    }

    // ---- a run ------------------------------------------------------------------------

    /** Moves up to a second of the reservoir's flow to the receivers the run reaches. */
    public void tick(ServerLevel level) {
        Set<BlockPos> starts;
        Reservoir source = reservoir;
        List<BlockPos> group = null;
        if (owner instanceof PlasmaInterfaceBlockEntity self) {
            group = group(level);
            BlockPos master = group.get(0);
            for (BlockPos p : group)
                if (level.m_7702_(p) instanceof PlasmaInterfaceBlockEntity member) member.setMaster(master);
            if (!master.equals(owner.m_58899_())) {
                lastDelivered = 0;
                return;
            }
            source = drums(level, group);
            starts = new LinkedHashSet<>(group);
            self.setMaster(master);
        } else {
            starts = Set.of(owner.m_58899_());
        }
        List<Node> nodes = run(level, starts);
        List<Fed> fed = receivers(level, nodes);
        boolean claimed = source.claim(owner.m_58899_());
        move(level, source, claimed ? fed : List.of(), nodes);
        if (group != null) showGroup(level, group, !claimed);
    }

    private void move(ServerLevel level, Reservoir source, List<Fed> fed, List<Node> nodes) {
        delivered.clear();
        flows.clear();
        lastDelivered = 0;
        int[] offered = source.offered();
        lastOffered = offered.clone();
        long budget = Math.min(source.flow() * 20L, source.tank());
        long[] share = new long[fed.size()];
        if (budget > 0 && !fed.isEmpty()) {
            long[] want = new long[fed.size()];
            for (int i = 0; i < want.length; i++) {
                PlasmaReceiver r = fed.get(i).receiver();
                want[i] = Math.max(0, source.sendsMob() ? r.wantedMob() : r.wanted());
            }
            Integer[] order = new Integer[fed.size()];
            for (int i = 0; i < order.length; i++) order[i] = i;
            Arrays.sort(order, Comparator.comparingLong(i -> want[i]));
            long left = budget;
            for (int k = 0; k < order.length; k++) {
                int i = order[k];
                share[i] = Math.min(want[i], left / (order.length - k));
                left -= share[i];
            }
            capAtValves(level, fed, share);
        }
        long total = 0;
        for (long s : share) total += s;
        long[][] mob = MobPlasma.empty();
        int took = total <= 0 ? 0 : source.drain((int) Math.min(Integer.MAX_VALUE, total), mob);
        PlasmaAccess access = took > 0 ? source.access() : new PlasmaAccess();
        Anchor anchor = took > 0 ? source.anchor() : null;
        long given = 0;
        for (int i = 0; i < share.length; i++) {
            int part = (int) (total <= 0 ? 0 : share[i] * took / total);
            if (i == share.length - 1) part = (int) (took - given);
            given += part;
            if (part <= 0) continue;
            Fed f = fed.get(i);
            f.receiver().feed(owner.m_58899_(), offered.clone(), f.node().repeaters(), part / 20, part,
                    access.copy(), anchor, MobPlasma.scaled(mob, (double) part / took));
            delivered.put(f.at(), part / 20);
            for (Node n = f.node(); n != null; n = n.from()) flows.merge(n.pos(), part / 20, Integer::sum);
        }
        lastDelivered = took;
        for (Node n : nodes) {
            int flow = flows.getOrDefault(n.pos(), 0);
            if (level.m_7702_(n.pos()) instanceof PlasmaRepeaterBlockEntity rep) rep.report(flow);
            else if (level.m_7702_(n.pos()) instanceof PlasmaValveBlockEntity valve) valve.report(flow, access);
        }
    }

    /** Cuts the shares through each valve down to what the valve lets through in a second. */
    private static void capAtValves(ServerLevel level, List<Fed> fed, long[] share) {
        Map<PlasmaValveBlockEntity, List<Integer>> through = new LinkedHashMap<>();
        for (int i = 0; i < fed.size(); i++)
            for (Node n = fed.get(i).node(); n != null; n = n.from())
                if (level.m_7702_(n.pos()) instanceof PlasmaValveBlockEntity v)
                    through.computeIfAbsent(v, k -> new ArrayList<>()).add(i);
        through.forEach((valve, behind) -> {
            long cap = valve.passes() * 20L;
            long sum = 0;
            for (int i : behind) sum += share[i];
            if (sum <= cap) return;
            for (int i : behind) share[i] = share[i] * cap / sum;
        });
    }

    /** The group lights while plasma moves; the master shows a refused claim. */
    private void showGroup(ServerLevel level, List<BlockPos> group, boolean refused) {
        for (BlockPos p : group)
            if (level.m_7702_(p) instanceof PlasmaInterfaceBlockEntity member) member.setLit(lastDelivered > 0);
        BlockState st = level.m_8055_(owner.m_58899_());
        if (st.m_61138_(PlasmaInterfaceBlock.REFUSED) && st.m_61143_(PlasmaInterfaceBlock.REFUSED) != refused)
            level.m_7731_(owner.m_58899_(), st.m_61124_(PlasmaInterfaceBlock.REFUSED, refused), 3);
    }

    // ---- the view and saving ----------------------------------------------------------

    /**
     * What the screen shows of this network: what its reservoir holds, each receiver as a port with
     * the mB/t it took, the run's blocks with their flow, and the powers the plasma carried.
     */
    public TankViewPacket view(ServerLevel level) {
        Reservoir source = reservoir;
        long capacity = 0;
        if (owner instanceof PlasmaInterfaceBlockEntity) {
            List<BlockPos> group = group(level);
            Drums drums = (Drums) drums(level, group);
            for (PlasmaBatteryBlockEntity b : drums.batteries()) capacity += b.capacity();
            source = drums;
        }
        List<TankViewPacket.Port> ports = new ArrayList<>();
        delivered.forEach((p, rate) -> ports.add(new TankViewPacket.Port(p, 0, rate, 0)));
        List<TankViewPacket.Cable> cables = new ArrayList<>();
        for (Node n : run) cables.add(new TankViewPacket.Cable(n.pos(), flows.getOrDefault(n.pos(), 0)));
        List<TankViewPacket.Power> powers = new ArrayList<>();
        for (int i = 0; i < lastOffered.length; i++)
            if (lastOffered[i] > 0) powers.add(new TankViewPacket.Power(i, lastOffered[i], lastDelivered, lastDelivered > 0));
        return new TankViewPacket(owner.m_58899_(), 0, 0, 0, source == null ? 0 : source.tank(), capacity, 0, 0,
                ports.subList(0, Math.min(1024, ports.size())), cables.subList(0, Math.min(4096, cables.size())),
                powers, null);
    }

    public void save(CompoundTag tag) {
        tag.m_128405_("Delivered", lastDelivered);
    }

    public void load(CompoundTag tag) {
        lastDelivered = tag.m_128451_("Delivered");
    }
}
