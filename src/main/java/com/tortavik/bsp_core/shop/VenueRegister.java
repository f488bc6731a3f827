package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.api.event.ShopEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The placed shops and stalls, keyed by dimension and position.
 */
public class VenueRegister extends SavedData {

    /**
     * Name of the one register file kept for the whole server, whichever dimension a venue is in.
     */
    private static final String DATA_NAME = "bsp_core_venues";

    /**
     * A placed shop or stall. {@code shop} is the shop's id, empty when unassigned.
     * {@code pin} is the id of the pinned item, empty when there is none.
     */
    public record Venue(String kind, String dim, BlockPos pos, String shop, @Nullable OpenHours hours,
                        String pin) {
        /**
         * Shop and Pin are always written, empty when unset. Hours is written only when present,
         * so load reads its absence back as null.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Kind", kind);
            t.m_128359_("Dim", dim);
            t.m_128356_("Pos", pos.m_121878_());
            t.m_128359_("Shop", shop);
            if (hours != null) {
                t.m_128365_("Hours", hours.save());
            }
            t.m_128359_("Pin", pin);
            return t;
        }

        /**
         * Must read the same keys save writes. A missing Hours tag gives null hours.
         */
        static Venue load(CompoundTag t) {
            return new Venue(t.m_128461_("Kind"), t.m_128461_("Dim"),
                    BlockPos.m_122022_(t.m_128454_("Pos")), t.m_128461_("Shop"),
                    t.m_128441_("Hours") ? OpenHours.load(t.m_128469_("Hours")) : null,
                    t.m_128461_("Pin"));
        }
    }

    /**
     * Keyed by key(dim, pos), so a position holds at most one venue. Insertion order is kept, and
     * a replaced venue keeps its place, so all() and saves list venues in the order they were
     * first noted.
     */
    private final Map<String, Venue> venues = new LinkedHashMap<>();

    /** When the register last changed, in milliseconds. */
    public long changedAt;

    /** The venue register, created when missing. */
    public static VenueRegister get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(VenueRegister::load, VenueRegister::new, DATA_NAME);
    }

    /**
     * For example "minecraft:overworld|10|64|-3". dim must be in the same form as dim(level), or
     * forget and current will miss the entry.
     */
    private static String key(String dim, BlockPos pos) {
        return dim + "|" + pos.m_123341_() + "|" + pos.m_123342_() + "|" + pos.m_123343_();
    }

    public List<Venue> all() {
        // A fixed copy: later changes to the register do not show in it.
        return List.copyOf(venues.values());
    }

    /** Remember a placed venue, or notice that it changed. Saves only when something did. */
    public static void note(ServerLevel level, Venue v) {
        MinecraftServer server = level.m_7654_();
        VenueRegister r = get(server);
        String k = key(v.dim(), v.pos());
        Venue was = r.venues.get(k);
        // Record equality covers every field, so a repeat of the stored venue neither marks the
        // register dirty nor posts an event.
        if (v.equals(was)) {
            return;
        }
        r.venues.put(k, v);
        // A venue moved between shops is news for both of them.
        if (was != null && !was.shop().isEmpty() && !Objects.equals(was.shop(), v.shop())
                && !v.shop().isEmpty()) {
            r.changed(server, was.shop());
        }
        // Unassigning posts for the shop the venue left. Anything else posts for the shop it now
        // has, and a venue with no shop posts with none.
        r.changed(server, was != null && !Objects.equals(was.shop(), v.shop())
                && v.shop().isEmpty() ? was.shop() : v.shop());
    }

    /** A venue is no longer there: forget it. */
    public static void forget(ServerLevel level, BlockPos pos) {
        MinecraftServer server = level.m_7654_();
        VenueRegister r = get(server);
        // When nothing is registered at the position, there is no change and no event.
        Venue was = r.venues.remove(key(level.m_46472_().m_135782_().toString(), pos));
        if (was != null) {
            r.changed(server, was.shop());
        }
    }

    /** Mark the register as changed and post a VenuesChanged event for the shop. */
    private void changed(MinecraftServer server, String shop) {
        changedAt = System.currentTimeMillis();
        m_77762_();
        // An empty shop id is posted as null.
        MinecraftForge.EVENT_BUS.post(new ShopEvent.VenuesChanged(server, shop.isEmpty() ? null : shop));
    }

    public static String dim(ServerLevel level) {
        return level.m_46472_().m_135782_().toString();
    }

    /** Keep the own hours of a shop inside the venue, when they are not always open. */
    @Nullable
    public static OpenHours own(OpenHours hours) {
        // Always-open hours become null, so the venue saves no Hours tag and compares equal to one
        // noted without hours.
        return hours.mode() == OpenHours.Mode.ALWAYS ? null : hours;
    }

    /**
     * Run the job at the server's next tick, on server levels only.
     */
    public static void later(@Nullable Level level, Runnable then) {
        // On a client level, or with no level, the job is dropped rather than run.
        if (level instanceof ServerLevel sl && !sl.f_46443_) {
            MinecraftServer server = sl.m_7654_();
            defer(server, then);
        }
    }

    /**
     * When a block entity is removed rather than unloaded, forget its venue at the next tick
     * unless a block entity of the same type stands there again.
     */
    public static void removed(BlockEntity be, boolean unloading) {
        // A chunk unload keeps the venue. The check waits a tick because a block entity of the
        // same type may be put back at the position in the meantime.
        if (unloading || !(be.m_58904_() instanceof ServerLevel sl)) {
            return;
        }
        BlockPos pos = be.m_58899_();
        Class<?> type = be.getClass();
        defer(sl.m_7654_(), () -> {
            // A position that is no longer loaded stays registered.
            if (!sl.m_46749_(pos)) {
                return;
            }
            BlockEntity now = sl.m_7702_(pos);
            // isInstance is false for null, so an emptied position is forgotten. A subclass of the
            // old type counts as the same type.
            if (!type.isInstance(now)) {
                forget(sl, pos);
            }
        });
    }

    /** Pinned item to display ("" if none or the item is unknown). */
    public static String pinItem(MinecraftServer server, String shopId, String pinShop, int pinned) {
        // A negative pinned index means nothing is pinned, and an empty pinShop means the venue's
        // own shop. The result is the item's registry id.
        Shop s = pinned < 0 ? null : Shops.ledger(server)
                .shop(pinShop.isEmpty() ? shopId : pinShop);
        ShopItem it = s == null ? null : s.item(pinned);
        if (it == null || it.stack.m_41619_()) {
            return "";
        }
        ResourceLocation key =
                ForgeRegistries.ITEMS.getKey(it.stack.m_41720_());
        return key == null ? "" : key.toString();
    }

    private static void defer(MinecraftServer server, Runnable r) {
        // Stamped with the current tick count and queued on the server rather than run on the
        // spot.
        server.m_6937_(new TickTask(server.m_129921_(), r));
    }

    /**
     * The register as things stand: anything recorded in a world this server does not know
     * is forgotten, and so is a loaded position without a shop or stall block entity.
     */
    public static List<Venue> current(MinecraftServer server) {
        VenueRegister r = get(server);
        // Loops over a copy, because the remove and forget calls change the map during the loop.
        for (Venue v : List.copyOf(r.venues.values())) {
            // Positions in unloaded chunks are left alone.
            ServerLevel level = null;
            for (ServerLevel l : server.m_129785_()) {
                if (l.m_46472_().m_135782_().toString().equals(v.dim()))
                    level = l;
            }
            if (level == null) {
                // Removed directly, since forget needs a level. Each venue dropped this way posts
                // its own event.
                r.venues.remove(key(v.dim(), v.pos()));
                r.changed(server, v.shop());
            } else if (level.m_46749_(v.pos())
                    && !(level.m_7702_(v.pos()) instanceof Assignable)
                    && !(level.m_7702_(v.pos()) instanceof StallDisplayBlockEntity)) {
                // Only a loaded position is judged. Any block entity other than an Assignable or a
                // StallDisplayBlockEntity, or none at all, loses the venue.
                forget(level, v.pos());
            }
        }
        return r.all();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        venues.values().forEach(v -> list.add(v.save()));
        tag.m_128365_("Venues", list);
        return tag;
    }

    public static VenueRegister load(CompoundTag tag) {
        VenueRegister r = new VenueRegister();
        // 10: compound tags.
        for (Tag t : tag.m_128437_("Venues", 10)) {
            Venue v = Venue.load((CompoundTag) t);
            // The key is rebuilt from dim and pos, so when two saved entries share a position, the
            // later one wins.
            r.venues.put(key(v.dim(), v.pos()), v);
        }
        return r;
    }

    /** Venues in an area of their world. */
    public List<Venue> within(String dim, BlockPos from, BlockPos to) {
        List<Venue> out = new ArrayList<>();
        for (Venue v : venues.values()) {
            BlockPos p = v.pos();
            if (v.dim().equals(dim)
                    && p.m_123341_() >= Math.min(from.m_123341_(), to.m_123341_())
                    && p.m_123341_() <= Math.max(from.m_123341_(), to.m_123341_())
                    && p.m_123342_() >= Math.min(from.m_123342_(), to.m_123342_())
                    && p.m_123342_() <= Math.max(from.m_123342_(), to.m_123342_())
                    && p.m_123343_() >= Math.min(from.m_123343_(), to.m_123343_())
                    && p.m_123343_() <= Math.max(from.m_123343_(), to.m_123343_())) {
                out.add(v);
            }
        }
        return out;
    }
}
