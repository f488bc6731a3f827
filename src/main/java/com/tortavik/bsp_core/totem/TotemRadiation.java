package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.shield.TotemCoating;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * The reveal model with distance-fading shields.
 *
 * <p>Every totem projects two areas of mis-information:</p>
 *
 * <ul>
 *   <li>The <b>gate</b> ({@code seenAt}) — a radius, in blocks, within which
 *       the totem is seen at all.</li>
 *   <li>The <b>blur</b> — beyond half the gate the position handed out drifts
 *       with distance, up to a fraction of the distance itself. The drift's
 *       angle is stable per server day, deterministic from the totem's
 *       position and dimension.</li>
 * </ul>
 *
 * <p>The gate grows with the totem's level (tier plus upgrade levels) and
 * shrinks with every coated shield layer around it, up to the
 * {@link #countedLayers cap}.</p>
 *
 * <p>Everything is a config dial. All semantics sit behind
 * {@link #enabled()}.</p>
 */
public final class TotemRadiation {
    private TotemRadiation() {}

    private static final long DAY_MS = 86_400_000L;

    /** Master switch: off ⇒ every totem is fully seen ({@link Integer#MAX_VALUE}). */
    public static boolean enabled() {
        return BSPConfig.getOr(BSPConfig.RADIATION_ENABLED, true);
    }

    /** Radiation level: tier plus upgrade levels, each floored at zero. */
    public static int level(int tier, int upgradeLevels) {
        return Math.max(0, tier) + Math.max(0, upgradeLevels);
    }

    public static int level(TotemLedger ledger, GlobalPos totem) {
        return level(ledger.tierAt(totem), ledger.levelSum(totem));
    }

    /**
     * @return distance at which an unshielded totem is seen, 0 for no level,
     *         or {@link Integer#MAX_VALUE} when disabled.
     */
    public static int bareSeenAt(int level) {
        if (!enabled()) return Integer.MAX_VALUE;
        if (level <= 0) return 0;
        int full = BSPConfig.getOr(BSPConfig.RADIATION_FULL_LEVEL, 120);
        int cap = BSPConfig.getOr(BSPConfig.RADIATION_MAX_SEEN, 2500);
        double ratio = Math.min(1.0, level / (double) full);
        double curve = BSPConfig.getOr(BSPConfig.RADIATION_EXPONENT, 2.0);
        // Level 60 of 120 at exponent 2 gives 0.25 × 2500 = 625; at or past the full level it
        // stays at 2500.
        return (int) Math.round(cap * Math.pow(ratio, curve));
    }

    /** Layers counted by the fill: clamped to the configured cap. */
    public static int countedLayers(int layers) {
        int cap = BSPConfig.getOr(BSPConfig.RADIATION_MAX_LAYERS, 4);
        // Negative layer counts clamp to zero.
        return Math.max(0, Math.min(layers, cap));
    }

    /**
     * Each counted layer cuts the bare distance by a configured fraction,
     * multiplicatively.
     */
    public static int seenAt(int level, int counted) {
        int base = bareSeenAt(level);
        // The disabled and no-level values pass through untouched, so layers never make a disabled
        // totem hidden or a levelless one seen.
        if (base == Integer.MAX_VALUE || base == 0) return base;
        double cut = BSPConfig.getOr(BSPConfig.RADIATION_LAYER_CUT, 0.2);
        // With base 625, cut 0.2 and two layers: 625 × 0.8² = 400.
        return (int) Math.round(base * Math.pow(1.0 - cut, countedLayers(counted)));
    }

    public static int seenAt(TotemLedger ledger, GlobalPos totem) {
        return seenAt(level(ledger, totem), ledger.coatedLayers(totem));
    }

    /** {@link #seenAt} zeroed by new-player protection. */
    public static int seenAt(MinecraftServer server, TotemLedger ledger,
                             UUID owner, GlobalPos totem) {
        if (enabled() && NewPlayerProtection.hides(
                server, owner, ledger.tierAt(totem))) return 0;
        return seenAt(ledger, totem);
    }

    /** Whether {@code from} lies within the reveal distance; always true when disabled. */
    public static boolean sees(BlockPos from, BlockPos totem, int seenAt) {
        if (seenAt == Integer.MAX_VALUE) return true;
        // Squared distances are compared, and the double cast keeps the square from overflowing
        // int.
        return seenAt > 0 && from.m_123331_(totem) <= (double) seenAt * seenAt;
    }

    /**
     * Where a distant seeker's map should place the totem: the true
     * location up to half the reveal distance, then a blur that grows with
     * distance, its direction stable per server day.
     */
    public static BlockPos pointAt(GlobalPos totem, BlockPos from, int seenAt, long serverTime) {
        BlockPos truth = totem.m_122646_();
        if (seenAt == Integer.MAX_VALUE || seenAt <= 0) return truth;
        double dist = Math.sqrt(from.m_123331_(truth));
        double gate = seenAt / 2.0;
        // The ramp is 0 at half the gate and 1 at the full gate; with seenAt 200 and dist 150,
        // ramp is 0.5 and offset 0.2 × 150 × 0.5 = 15.
        double ramp = Math.max(0.0, Math.min(1.0, (dist - gate) / gate));
        double factor = BSPConfig.getOr(BSPConfig.RADIATION_BLUR, 0.2);
        double offset = factor * dist * ramp;
        if (offset < 1.0) return truth;
        // Integer division by a day in milliseconds makes the angle change once per day.
        double angle = direction(totem, serverTime / DAY_MS);
        return truth.m_7918_((int) Math.round(offset * Math.cos(angle)),
                0, (int) Math.round(offset * Math.sin(angle)));
    }

    /**
     * The displaced anchor for point effects ({@link #felt}): offset by the
     * blur fraction (at least 0.1) of the reveal distance, in a direction
     * stable per server day.
     */
    public static BlockPos feltFrom(GlobalPos totem, int seenAt, long serverTime) {
        BlockPos truth = totem.m_122646_();
        if (seenAt <= 0 || seenAt == Integer.MAX_VALUE) return truth;
        double factor = Math.max(0.1, BSPConfig.getOr(BSPConfig.RADIATION_BLUR, 0.2));
        double offset = factor * seenAt;
        long day = serverTime / DAY_MS;
        double angle = direction(totem, day);
        // The tilt lifts the offset out of the horizontal plane, within ±60°.
        double tilt = (direction(totem, day ^ 0x5DEECE66DL) / (2 * Math.PI) - 0.5) * (Math.PI * 2.0 / 3.0);
        double radial = offset * Math.cos(tilt);
        return truth.m_7918_((int) Math.round(radial * Math.cos(angle)),
                (int) Math.round(offset * Math.sin(tilt)),
                (int) Math.round(radial * Math.sin(angle)));
    }

    /** Whether {@code from} lies within the reveal distance of the displaced anchor. */
    public static boolean felt(GlobalPos totem, BlockPos from, int seenAt, long serverTime) {
        // Unlike sees, a disabled setting fires no point effect.
        if (seenAt <= 0 || seenAt == Integer.MAX_VALUE) return false;
        return from.m_123331_(feltFrom(totem, seenAt, serverTime)) <= (double) seenAt * seenAt;
    }

    /** Beyond this distance no totem point effect can fire. */
    public static double feltLimit() {
        // The anchor can sit up to factor × max seen from the totem, and the reach adds max seen;
        // 2500 × 1.2 + 2 = 3002, the 2 covering rounding.
        return BSPConfig.getOr(BSPConfig.RADIATION_MAX_SEEN, 2500)
                * (1.0 + Math.max(0.1, BSPConfig.getOr(BSPConfig.RADIATION_BLUR, 0.2))) + 2.0;
    }

    /**
     * Stable pseudo-random direction, 0..2π — hashed from position,
     * dimension, and server day with a murmur3-style mix.
     */
    static double direction(GlobalPos totem, long day) {
        BlockPos p = totem.m_122646_();
        long h = p.m_121878_() * -7046029254386353131L
                ^ totem.m_122640_().m_135782_().hashCode() * -4417276706812531889L
                ^ day * 1609587929392839161L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // The top 53 bits scaled by 2⁻⁵³ give a double in [0, 1).
        double unit = (h >>> 11) * 0x1.0p-53;
        return unit * Math.PI * 2.0;
    }

    /** Whether a block counts as a shield layer: coated, and not an open door. */
    public static boolean shields(BlockState state) {
        return TotemCoating.coated(state)
                && (!(state.m_60734_() instanceof DoorBlock) || !state.m_61143_(DoorBlock.f_52727_));
    }

    /**
     * The flood fill. Weighted BFS by shield count: Dijkstra by layer
     * count, expanding per distance bucket, from the totem through the cube
     * of edge {@code 2·horizon+1}.
     *
     * @return the fewest shields crossed to leave the cube or the world's
     *         height range (0..cap), 0 if no section in the cube holds a
     *         shield, or −1 if a chunk of the cube is not loaded
     */
    public static int countLayers(ServerLevel level, BlockPos totem, int horizon) {
        // Passing the largest int yields the configured cap, floored at zero.
        int cap = countedLayers(Integer.MAX_VALUE);
        if (cap <= 0 || horizon <= 0) return 0;
        int minX = totem.m_123341_() - horizon, minY = totem.m_123342_() - horizon, minZ = totem.m_123343_() - horizon;
        int side = 2 * horizon + 1;
        // Snapshot the chunk columns of the cube so the fill needs no
        // per-step chunk lookup.
        int c0x = minX >> 4, c0z = minZ >> 4;
        int c1x = (minX + side - 1) >> 4, c1z = (minZ + side - 1) >> 4;
        // The scanned section range is clamped to the world's height, so only sections that exist
        // are asked for.
        int minSY = Math.max(level.m_141937_(), minY);
        int maxSY = Math.min(level.m_151558_() - 1, minY + side - 1);
        LevelChunk[][] columns = new LevelChunk[c1x - c0x + 1][c1z - c0z + 1];
        boolean anySolid = false;
        for (int cx = c0x; cx <= c1x; cx++)
            for (int cz = c0z; cz <= c1z; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) return -1;
                columns[cx - c0x][cz - c0z] = chunk;
                // Quick scan: skip the fill when no section in the cube holds a shield.
                for (int cs = level.m_151564_(minSY); !anySolid && cs <= level.m_151564_(maxSY); cs++) {
                    LevelChunkSection section = chunk.m_183278_(cs);
                    anySolid = !section.m_188008_() && section.m_63002_(TotemRadiation::shields);
                }
            }
        if (!anySolid) return 0;

        // Shield counts as a dense byte array, 127 for unreached.
        byte[] dist = new byte[side * side * side];
        Arrays.fill(dist, (byte) 127);
        IntArrayList[] buckets = new IntArrayList[cap + 1];
        for (int i = 0; i <= cap; i++) buckets[i] = new IntArrayList();
        // Cells are indexed x fastest, then y, then z, so the centre is (horizon, horizon,
        // horizon); with horizon 32, side is 65 and start is 139,392.
        int start = ((horizon * side) + horizon) * side + horizon;
        dist[start] = 0;
        buckets[0].add(start);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int bucket = 0; bucket <= cap; bucket++) {
            IntArrayList queue = buckets[bucket];
            while (!queue.isEmpty()) {
                // Taking from the end avoids shifting the list; order within a bucket does not
                // matter because all its cells share one count.
                int index = queue.removeInt(queue.size() - 1);
                // Stale entries are skipped: a cell can be queued in a higher bucket and later
                // reached more cheaply, so only the entry matching its current count is expanded.
                if (dist[index] != bucket) continue;
                int ix = index % side, iy = (index / side) % side, iz = index / (side * side);
                for (int[] step : steps) {
                    int nx = ix + step[0], ny = iy + step[1], nz = iz + step[2];
                    if (nx < 0 || ny < 0 || nz < 0 || nx >= side || ny >= side || nz >= side)
                        return bucket; // beyond the horizon
                    int wx = minX + nx, wy = minY + ny, wz = minZ + nz;
                    if (wy < level.m_141937_() || wy >= level.m_151558_()) return bucket;
                    int ni = (nz * side + ny) * side + nx;
                    mutable.m_122178_(wx, wy, wz);
                    BlockState state = columns[(wx >> 4) - c0x][(wz >> 4) - c0z].m_8055_(mutable);
                    int cost = bucket + (shields(state) ? 1 : 0);
                    // Costs above the cap are dropped, which keeps bucket indexes in range and
                    // every stored count below the 127 sentinel for unreached.
                    if (cost < dist[ni] && cost <= cap) {
                        dist[ni] = (byte) cost;
                        buckets[cost].add(ni);
                    }
                }
            }
        }
        // Every reachable cell was expanded without reaching the edge, so the totem sits behind at
        // least cap layers.
        return cap;
    }

    public static int countLayers(ServerLevel level, BlockPos totem) {
        return countLayers(level, totem, BSPConfig.getOr(BSPConfig.RADIATION_CHECK_RADIUS, 32));
    }
}
