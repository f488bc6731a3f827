package com.tortavik.bsp_core.client.tracking;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client-side mirror of the tracker view: the newest server snapshot plus the latest reading per tag.
 * <p>
 * A new reading glides from the previous one over the gap between their arrivals instead of stepping,
 * unless the previous reading was parked or the gap is too long.
 * {@link #reading(String)} stays the raw target; box visuals read {@link #smoothed(String)}.
 */
public final class ClientTracking {

    /**
     * Replaced whole by each accept and reset to an empty tag by clear; it is never merged.
     */
    private static CompoundTag view = new CompoundTag();

    /** Target reading per tag id, as last received. */
    private static final Map<String, CompoundTag> READINGS = new HashMap<>();

    /** The reading a tag glides from towards its latest one; removed once the glide is over or skipped. */
    private static final Map<String, CompoundTag> FROM = new HashMap<>();

    /** That gap in ms, which is also the glide duration. */
    private static final Map<String, Long> GLIDE_MS = new HashMap<>();

    /** Gaps above this snap straight to the new value instead of gliding. */
    private static final long MAX_GLIDE_MS = 2500;

    /** Fields that take the new value rather than blending. */
    private static final Set<String> KEEP = Set.of("items", "n", "slots", "st", "arrived", "liveMs",
            "max", "feMax", "capacity", "rateLimit", "op", "real");

    /**
     * Only its changes carry meaning. It is bumped on every accept, reading and clear.
     */
    private static int version;

    private ClientTracking() {}

    /** Swap in a fresh server snapshot and drop readings of tags no longer in it. */
    public static void accept(CompoundTag data) {
        view = data;
        Set<String> ids = new HashSet<>();
        ListTag tags = data.m_128437_("tags", 10);
        for (int i = 0; i < tags.size(); i++) ids.add(tags.m_128728_(i).m_128461_("id"));
        // All three maps are pruned together, so no glide outlives its tag. A reading for an id
        // that is not yet in the snapshot is dropped by the next accept.
        READINGS.keySet().retainAll(ids);
        FROM.keySet().retainAll(ids);
        GLIDE_MS.keySet().retainAll(ids);
        version++;
        // This has to come after view is assigned, because refresh reads the layout through
        // view().
        GridModel.refresh(); // picks up a layout arriving with the snapshot or after a save answer
        WatchSet.update();
    }

    /** Accept one streamed reading. */
    public static void reading(String id, CompoundTag reading) {
        CompoundTag was = READINGS.get(id);
        long now = System.currentTimeMillis();
        // This path applies only when the previous reading has a block. A dormant reading with no
        // working one before it is stored as is by the else branch. FROM and GLIDE_MS are left
        // alone, and the kept copy carries the old arrival time, so a running glide still ends on
        // schedule.
        if (reading.m_128445_("st") != 0 && was != null && was.m_128441_("block")) {
            // Parked: the last working reading keeps its place, merely stamped dormant.
            CompoundTag kept = was.m_6426_();
            kept.m_128344_("st", reading.m_128445_("st"));
            // Remember when it was last live.
            kept.m_128356_("liveMs", was.m_128441_("liveMs") ? was.m_128454_("liveMs") : was.m_128454_("arrived"));
            kept.m_128473_("op"); // a parked machine did not work "just now"
            READINGS.put(id, kept);
        } else {
            // Unchanged real NBT arrives as a keepNbt marker: reuse the previous reading's nbt.
            CompoundTag r = reading;
            // This edits the incoming tag in place, so the caller's tag changes too.
            if (r.m_128469_("real").m_128471_("keepNbt")) {
                CompoundTag real = r.m_128469_("real");
                CompoundTag lastReal = was == null ? new CompoundTag() : was.m_128469_("real");
                if (lastReal.m_128441_("nbt")) {
                    real.m_128365_("nbt", lastReal.m_128423_("nbt"));
                    real.m_128473_("keepNbt");
                } else {
                    r.m_128473_("real"); // nothing to reuse: drop the real part
                }
            }
            r.m_128356_("arrived", now);
            // A first reading gets an infinite gap, which always forces a snap.
            long gap = was == null ? Long.MAX_VALUE : now - was.m_128454_("arrived");
            // A glide starts only from a working reading that arrived within 2500 ms. For example,
            // readings 1000 ms apart glide over 1000 ms.
            if (was == null || was.m_128445_("st") != 0 || gap > MAX_GLIDE_MS) {
                FROM.remove(id);
                GLIDE_MS.remove(id);
            } else {
                // The glide starts from what is on screen now, not the old target, so a reading
                // that lands mid-glide causes no jump. This must run before the put below, because
                // smoothed still reads the old target here.
                FROM.put(id, smoothed(id));
                GLIDE_MS.put(id, gap);
            }
            READINGS.put(id, r);
        }
        version++;
    }

    /** The reading blended from the previous one towards the latest, for box visuals. */
    public static CompoundTag smoothed(String id) {
        CompoundTag to = reading(id);
        CompoundTag from = FROM.get(id);
        Long glide = GLIDE_MS.get(id);
        // Two readings in the same millisecond leave a zero glide, which would otherwise be a
        // division by zero.
        if (from == null || glide == null || glide <= 0) return to;
        // For example, with a 1000 ms glide and 250 ms since arrival, f is 0.25 and an int going
        // from 100 to 200 shows 125.
        double f = (double) (System.currentTimeMillis() - to.m_128454_("arrived")) / glide;
        if (f >= 1) { // caught up: free the old reading again
            FROM.remove(id);
            GLIDE_MS.remove(id);
            return to;
        }
        // A negative f is clamped, so the result stays at from.
        return (CompoundTag) blend(from, to, Math.max(0, f), "");
    }

    /**
     * A copy of {@code to} with its ints, longs, floats and doubles linearly blended from {@code from}'s
     * by {@code f}. Fields missing on either side and all other values take {@code to}'s.
     */
    private static Tag blend(Tag from, Tag to, double f, String key) {
        // Field names are matched at any depth. The root is passed with an empty key.
        if (KEEP.contains(key)) return to;
        if (from instanceof CompoundTag fromTag && to instanceof CompoundTag toTag) {
            CompoundTag out = new CompoundTag();
            for (String k : toTag.m_128431_()) {
                Tag bt = toTag.m_128423_(k);
                Tag at = fromTag.m_128423_(k);
                // The result has exactly the keys of to. Keys found only in from are dropped.
                out.m_128365_(k, at == null || bt == null ? bt : blend(at, bt, f, k));
            }
            return out;
        }
        if (from instanceof ListTag fromList && to instanceof ListTag toList) {
            // Lists of the same size and type are blended by index; any other list is taken as is.
            if (fromList.size() == toList.size() && fromList.m_7264_() == toList.m_7264_()) {
                ListTag out = new ListTag();
                for (int i = 0; i < toList.size(); i++) {
                    // Rows whose id or role changed take the new row instead of blending.
                    Tag at = fromList.get(i);
                    Tag bt = toList.get(i);
                    if (at instanceof CompoundTag fromChild && bt instanceof CompoundTag toChild
                            && (!fromChild.m_128461_("id").equals(toChild.m_128461_("id"))
                                || !fromChild.m_128461_("role").equals(toChild.m_128461_("role")))) {
                        out.add(bt);
                    } else {
                        // Elements get the list's own key, so KEEP and the progress rule apply to
                        // them by the list's name, such as each procs entry.
                        out.add(blend(at, bt, f, key));
                    }
                }
                return out;
            }
            return toList;
        }
        if (from instanceof NumericTag fromNum && to instanceof NumericTag toNum
            && fromNum.m_7060_() == toNum.m_7060_()) {
            double av = fromNum.m_7061_();
            double bv = toNum.m_7061_();
            // A finished cycle restarts at 0: a reset is a new cycle, not a number to be ground down.
            if (("progress".equals(key) || "procs".equals(key)) && bv < av) av = 0;
            double v = av + (bv - av) * f;
            // Ints and longs are rounded. Other numeric types take to's value.
            return switch (toNum.m_7060_()) {
                case 3 -> IntTag.m_128679_((int) Math.round(v));
                case 4 -> LongTag.m_128882_(Math.round(v));
                case 5 -> FloatTag.m_128566_((float) v);
                case 6 -> DoubleTag.m_128500_(v);
                default -> toNum.m_6426_();
            };
        }
        return to.m_6426_();
    }

    /** The server snapshot last received. */
    public static CompoundTag view() {
        return view;
    }

    /** The raw last reading for one tag (empty when nothing has arrived). */
    public static CompoundTag reading(String id) {
        CompoundTag r = READINGS.get(id);
        // This is a fresh empty tag on each call, and writes to it are not kept.
        return r == null ? new CompoundTag() : r;
    }

    /** Bumps whenever anything arrives or is cleared. */
    public static int version() {
        return version;
    }

    /**
     * This leaves GridModel untouched. On logout, Events clears both.
     */
    public static void clear() {
        view = new CompoundTag();
        READINGS.clear();
        FROM.clear();
        GLIDE_MS.clear();
        version++;
    }

    /** Forget everything when leaving a world or server. */
    @Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
    public static final class Events {
        private Events() {}

        @SubscribeEvent
        public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
            clear();
            GridModel.clear();
        }
    }
}
