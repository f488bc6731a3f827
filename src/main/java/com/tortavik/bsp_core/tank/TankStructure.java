package com.tortavik.bsp_core.tank;

import com.tortavik.bsp_core.chamber.ChamberSpawner;
import com.tortavik.bsp_core.chamber.ChamberView;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TankViewPacket;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * How tanks form and come apart, and who has a tank's screen open.
 *
 * <p>A tank is a hollow box of tank blocks, 3 to {@link #maxSide()} blocks a side: casing on every
 * edge and corner, glass, ports or spawn grates on the faces, nothing inside. Its master is the
 * part at the lowest corner. A spawn grate makes it a mob chamber. When a block of a formed tank
 * changes, the tank comes apart and its data waits in the {@link TankLedger} until a tank forms
 * over the same box again.
 */
public final class TankStructure {

    private static final int MAX_SIDE = 16;
    /** How far outside its box a player may stand and still change a tank whose screen they opened. */
    private static final double REACH = 8.0;
    /** Tank players have the screen of. */
    private static final Map<UUID, GlobalPos> OPEN = new HashMap<>();

    private TankStructure() {}

    public static int maxSide() { return MAX_SIDE; }

    /**
     * A tank block at {@code pos} was placed or broken: the tanks it touched come apart (broken, a
     * chamber's loot falls out there), and, when {@code form}, the tank blocks around it form a tank
     * where they make one.
     */
    static void changed(ServerLevel level, BlockPos pos, boolean form) {
        Set<BlockPos> near = new LinkedHashSet<>(List.of(pos));
        for (Direction d : Direction.values()) near.add(pos.m_121945_(d));
        boolean broken = !(level.m_8055_(pos).m_60734_() instanceof TankBlock);
        for (BlockPos p : near)
            if (level.m_7702_(p) instanceof TankPartBlockEntity part && part.masterEntity() != null) {
                if (broken) spill(level, part.masterEntity(), pos);
                unform(level, part.masterEntity());
            }
        if (!form) return;
        Set<BlockPos> done = new HashSet<>();
        for (BlockPos p : near) {
            if (done.contains(p) || !(level.m_8055_(p).m_60734_() instanceof TankBlock)) continue;
            Set<BlockPos> parts = connected(level, p);
            done.addAll(parts);
            tryForm(level, parts, pos);
        }
    }

    /** The loot in the tank falls out at {@code at}. */
    private static void spill(ServerLevel level, TankPartBlockEntity master, BlockPos at) {
        for (int i = 0; i < master.loot().getSlots(); i++) {
            Block.m_49840_(level, at, master.loot().getStackInSlot(i).m_41777_());
            master.loot().setStackInSlot(i, ItemStack.f_41583_);
        }
    }

    /** The master's tank comes apart: its data goes to the ledger, its parts go back to plain blocks. */
    private static void unform(ServerLevel level, TankPartBlockEntity master) {
        BlockPos min = master.m_58899_();
        int w = master.w(), h = master.h(), d = master.d();
        if (master.chamber()) ChamberSpawner.wake(level, min, w, h, d);
        TankLedger.get(level).put(min, w, h, d, master.takeTank());
        for (BlockPos p : box(min, w, h, d)) {
            if (level.m_7702_(p) instanceof TankPartBlockEntity part && min.equals(part.master())) part.setMaster(null);
            BlockState st = level.m_8055_(p);
            if (st.m_60734_() instanceof TankBlock && st.m_61143_(TankBlock.FORMED))
                level.m_7731_(p, st.m_61124_(TankBlock.FORMED, false), 3);
        }
    }

    /** The tank blocks joined face to face to {@code start}, as far as one tank could reach. */
    private static Set<BlockPos> connected(ServerLevel level, BlockPos start) {
        Set<BlockPos> seen = new LinkedHashSet<>(List.of(start));
        ArrayDeque<BlockPos> todo = new ArrayDeque<>(seen);
        while (!todo.isEmpty()) {
            BlockPos p = todo.poll();
            for (Direction d : Direction.values()) {
                BlockPos at = p.m_121945_(d);
                if (Math.abs(at.m_123341_() - start.m_123341_()) >= MAX_SIDE
                        || Math.abs(at.m_123342_() - start.m_123342_()) >= MAX_SIDE
                        || Math.abs(at.m_123343_() - start.m_123343_()) >= MAX_SIDE) continue;
                if (level.m_8055_(at).m_60734_() instanceof TankBlock && seen.add(at)) todo.add(at);
            }
        }
        return seen;
    }

    private static List<BlockPos> box(BlockPos min, int w, int h, int d) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                for (int z = 0; z < d; z++)
                    if (x == 0 || y == 0 || z == 0 || x == w - 1 || y == h - 1 || z == d - 1) out.add(min.m_7918_(x, y, z));
        return out;
    }

    /** Forms the tank these blocks make, if they make one. */
    private static void tryForm(ServerLevel level, Set<BlockPos> parts, BlockPos origin) {
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (BlockPos p : parts) {
            x0 = Math.min(x0, p.m_123341_()); y0 = Math.min(y0, p.m_123342_()); z0 = Math.min(z0, p.m_123343_());
            x1 = Math.max(x1, p.m_123341_()); y1 = Math.max(y1, p.m_123342_()); z1 = Math.max(z1, p.m_123343_());
        }
        int w = x1 - x0 + 1, h = y1 - y0 + 1, d = z1 - z0 + 1;
        if (Math.min(w, Math.min(h, d)) < 3 || Math.max(w, Math.max(h, d)) > MAX_SIDE) return;
        BlockPos min = new BlockPos(x0, y0, z0);
        List<BlockPos> shell = box(min, w, h, d);
        if (shell.size() != parts.size()) return;
        boolean chamber = false;
        for (BlockPos p : shell) {
            if (!parts.contains(p) || !(level.m_8055_(p).m_60734_() instanceof TankBlock block)) return;
            int edges = (p.m_123341_() == x0 || p.m_123341_() == x1 ? 1 : 0)
                    + (p.m_123342_() == y0 || p.m_123342_() == y1 ? 1 : 0)
                    + (p.m_123343_() == z0 || p.m_123343_() == z1 ? 1 : 0);
            if ((edges >= 2) != (block.kind == TankBlock.Kind.CASING)) return;
            chamber |= block.kind == TankBlock.Kind.GRATE;
        }
        for (int x = 1; x < w - 1; x++)
            for (int y = 1; y < h - 1; y++)
                for (int z = 1; z < d - 1; z++) if (!level.m_8055_(min.m_7918_(x, y, z)).m_60795_()) return;
        if (!(level.m_7702_(min) instanceof TankPartBlockEntity master)) return;
        for (BlockPos p : shell) {
            if (level.m_7702_(p) instanceof TankPartBlockEntity part) part.setMaster(min);
            BlockState st = level.m_8055_(p);
            if (!st.m_61143_(TankBlock.FORMED)) level.m_7731_(p, st.m_61124_(TankBlock.FORMED, true), 3);
        }
        master.formAs(w, h, d, chamber, origin);
        master.absorb(TankLedger.get(level).takeWithin(min, w, h, d));
    }

    // ---- the screen ---------------------------------------------------------------------

    /** A player uses a block of a formed tank: the screen opens, and changes from it are theirs to make. */
    public static void open(ServerPlayer player, BlockPos pos) {
        if (!(player.m_9236_().m_7702_(pos) instanceof TankPartBlockEntity part) || part.masterEntity() == null) return;
        OPEN.put(player.m_20148_(), GlobalPos.m_122643_(player.m_9236_().m_46472_(), part.master()));
        sendView(player, pos);
    }

    /** Whether the player opened this tank's screen and still stands near it. */
    public static boolean mayUse(ServerPlayer player, TankPartBlockEntity master) {
        GlobalPos open = OPEN.get(player.m_20148_());
        if (open == null || master.m_58904_() == null || !open.m_122640_().equals(master.m_58904_().m_46472_())
                || !open.m_122646_().equals(master.m_58899_())) return false;
        BlockPos m = master.m_58899_();
        AABB near = new AABB(m.m_123341_(), m.m_123342_(), m.m_123343_(),
                m.m_123341_() + master.w(), m.m_123342_() + master.h(), m.m_123343_() + master.d()).m_82400_(REACH);
        return player.m_9236_() == master.m_58904_() && near.m_82390_(player.m_20182_());
    }

    /** The player's screen is gone (they left). */
    public static void closed(UUID player) {
        OPEN.remove(player);
    }

    /** The open screen asks again. */
    public static void refresh(ServerPlayer player, BlockPos pos) {
        if (OPEN.containsKey(player.m_20148_())) sendView(player, pos);
    }

    /** Sends the tank's view: its size and plasma, its ports, each power held and, for a chamber, the chamber tab. */
    public static void sendView(ServerPlayer player, BlockPos pos) {
        if (!(player.m_9236_().m_7702_(pos) instanceof TankPartBlockEntity part)) return;
        TankPartBlockEntity m = part.masterEntity();
        if (m == null) return;
        List<TankViewPacket.Port> ports = new ArrayList<>();
        for (BlockPos p : box(m.m_58899_(), m.w(), m.h(), m.d()))
            if (player.m_9236_().m_7702_(p) instanceof TankPortBlockEntity port)
                ports.add(new TankViewPacket.Port(p, port.mode().ordinal(), port.in(), port.out() / 20));
        List<TankViewPacket.Power> powers = new ArrayList<>();
        TankPools pools = m.pools();
        long now = player.m_9236_().m_46467_();
        for (TotemUpgrades.Buff b : TotemUpgrades.Buff.values())
            if (pools.mb(b) > 0)
                powers.add(new TankViewPacket.Power(b.ordinal(), pools.level(b), pools.mb(b), now - pools.fedAt(b.ordinal()) <= 100));
        BSPNetwork.sendTo(player, new TankViewPacket(m.m_58899_(), m.w(), m.h(), m.d(), m.stored(), m.capacity(),
                pools.plain(), pools.totem(), ports, List.of(), powers,
                m.chamber() ? ChamberView.build(player.m_284548_(), m) : null));
    }
}
