package com.tortavik.bsp_core.bank;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * BSP-Core bank — season prizes kept in the compartments until a player takes them. One list per
 * player, on this server's disk or in SQL.
 *
 * Items that could not be written to the database are kept on this server (with negative ids) and
 * pushed up again later.
 */
public final class PrizeBox {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private PrizeBox() {}

    /** One prize in a player's compartments, with the season and place it was won for. */
    public record Entry(long id, ItemStack stack, int season, int place) {}

    /** Adds season prizes for {@code player} to their compartments. */
    public static void add(MinecraftServer server, UUID player, List<ItemStack> stacks, int season, int place) {
        List<ItemStack> items = stacks.stream()
                .filter(s -> !s.m_41619_()).map(ItemStack::m_41777_).toList();
        // If the filter drops every stack, nothing is stored and the DB is not called.
        if (items.isEmpty()) return;
        Ledger ledger = Ledger.get(server);
        if (!NetworkStorage.enabled()) {
            // Ids here come from nextId, which load keeps at 1 or more, so local ids are positive
            // and never 0.
            items.forEach(st -> ledger.put(player, new Entry(ledger.nextId++, st, season, place)));
            return;
        }
        // Written to the DB right away.
        NetworkStorage.prizeAdd(player, encode(items), season, place, ok -> {
            if (!ok) {
                // DB did not take it — keep it here until it can be pushed up.
                items.forEach(st -> ledger.put(player, new Entry(-ledger.nextId++, st, season, place)));
                BSPCore.LOGGER.warn("Season prizes for {} are kept on this server until the database takes them", player);
            }
        });
    }

    /** Loads {@code player}'s compartments and hands them to {@code then} (null = the DB was not reached). */
    public static void load(MinecraftServer server, UUID player, Consumer<List<Entry>> then) {
        Ledger ledger = Ledger.get(server);
        if (!NetworkStorage.enabled()) {
            then.accept(ledger.of(player));
            return;
        }
        // What is left on this server's disk goes up first; then the compartments are read from the DB.
        List<Entry> waiting = ledger.of(player);
        // Row layout: [0] id as Long, [1] item text, [2] season, [3] place. A row whose item
        // cannot be decoded is skipped here but stays in the DB.
        Runnable read = () -> NetworkStorage.prizesRead(player, rows -> {
            if (rows == null) {
                // Null means the DB was not reached. An empty list means it was reached and held
                // nothing.
                then.accept(null);
                return;
            }
            List<Entry> out = new ArrayList<>();
            for (Object[] r : rows) {
                ItemStack st = decode((String) r[1]);
                if (!st.m_41619_()) out.add(new Entry((Long) r[0], st, (Integer) r[2], (Integer) r[3]));
            }
            then.accept(out);
        });
        // If an upload for this player is already running, add() returns false and the read runs
        // at once. Rows still waiting here are then not in the list.
        if (!waiting.isEmpty() && UPLOADING.add(player)) {
            // The read waits for the whole upload, so pushed rows appear. Rows that failed stay
            // here for the next pass.
            upload(server, player, waiting, 0, () -> {
                UPLOADING.remove(player);
                read.run();
            });
        } else {
            read.run();
        }
    }

    /** Pushes every compartment held on this server up to the DB. */
    public static void uploadWaiting(MinecraftServer server) {
        if (!NetworkStorage.enabled()) return;
        Ledger ledger = Ledger.get(server);
        // The keys are copied because upload callbacks can remove a player from the map while it
        // is being walked.
        for (UUID player : List.copyOf(ledger.prizes.keySet())) {
            List<Entry> waiting = ledger.of(player);
            if (!waiting.isEmpty() && UPLOADING.add(player))
                upload(server, player, waiting, 0, () -> UPLOADING.remove(player));
        }
    }

    /** Players whose compartments are being uploaded right now (so a second pass does not double them). */
    private static final Set<UUID> UPLOADING = new HashSet<>();

    /**
     * One stack per DB call. The next call starts only in the callback, so at most one request per
     * player is in flight. A failed row is left here and the walk goes on; then runs after the
     * last row whatever failed.
     */
    private static void upload(MinecraftServer server, UUID player, List<Entry> waiting, int i, Runnable then) {
        if (i >= waiting.size()) {
            then.run();
            return;
        }
        Entry e = waiting.get(i);
        NetworkStorage.prizeAdd(player, encode(List.of(e.stack())), e.season(), e.place(), ok -> {
            // The local row is dropped only once the DB has accepted it.
            if (ok) Ledger.get(server).remove(player, e.id());
            upload(server, player, waiting, i + 1, then);
        });
    }

    /**
     * Writes back what is left of a player's compartments after they took something out. Rows with
     * positive ids live in the DB; the others are kept on this server.
     */
    public static void taken(MinecraftServer server, UUID player, Map<Long, ItemStack> left) {
        // An empty map means nothing to write and no DB call.
        if (left.isEmpty()) return;
        if (!NetworkStorage.enabled()) {
            Ledger ledger = Ledger.get(server);
            // Without SQL every id is local, whatever its sign.
            left.forEach((id, st) -> ledger.update(player, id, st));
            return;
        }
        Map<Long, String> rows = new HashMap<>();
        left.forEach((id, st) -> {
            // Ids above zero are DB rows. A stack with nothing left goes up as an empty string.
            // Other ids are rows still waiting here and are changed on disk.
            if (id > 0) rows.put(id, st.m_41619_() ? "" : st.m_41739_(new CompoundTag()).toString());
            else Ledger.get(server).update(player, id, st);
        });
        NetworkStorage.prizesTaken(player, rows);
    }

    /**
     * One text per stack, in the order of items.
     */
    private static List<String> encode(List<ItemStack> items) {
        List<String> out = new ArrayList<>();
        items.forEach(st -> out.add(st.m_41739_(new CompoundTag()).toString()));
        return out;
    }

    private static ItemStack decode(String snbt) {
        try {
            // Any parse error is logged and returns the same stack remove() uses for an emptied
            // compartment. load() skips such rows, so one bad row does not stop the rest.
            return ItemStack.m_41712_(TagParser.m_129359_(snbt));
        } catch (Exception e) {
            BSPCore.LOGGER.error("BSP-Core bank: an unreadable prize in a compartment: {}", snbt);
            return ItemStack.f_41583_;
        }
    }

    /** The season prizes kept on this server's disk, per player. */
    public static final class Ledger extends SavedData {
        /**
         * The ledger is stored under this key. Renaming it leaves prizes already saved unread.
         */
        private static final String DATA_NAME = "bsp_core_prizes";

        /**
         * Insertion order keeps the save order and the order of uploadWaiting stable.
         */
        private final Map<UUID, List<Entry>> prizes = new LinkedHashMap<>();
        long nextId = 1;

        public static Ledger get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Ledger::load, Ledger::new, DATA_NAME);
        }

        public List<Entry> of(UUID player) {
            // Returns a copy, so callers may keep it while the ledger changes. An unknown player
            // gives an empty list.
            return List.copyOf(prizes.getOrDefault(player, List.of()));
        }

        /** Adds one prize to the player's list. */
        void put(UUID player, Entry e) {
            // Ids are not checked for duplicates.
            prizes.computeIfAbsent(player, k -> new ArrayList<>()).add(e);
            m_77762_();
        }

        /** The compartment has been emptied — forget the row. */
        void remove(UUID player, long id) {
            update(player, id, ItemStack.f_41583_);
        }

        /** Keeps what is left of the stack in the row, or forgets the row when nothing is left. */
        void update(UUID player, long id, ItemStack left) {
            List<Entry> list = prizes.get(player);
            // An unknown player changes nothing and does not mark the ledger dirty.
            if (list == null) return;
            for (int i = 0; i < list.size(); i++) {
                Entry e = list.get(i);
                if (e.id() != id) continue;
                if (left.m_41619_()) list.remove(i);
                else list.set(i, new Entry(id, left.m_41777_(), e.season(), e.place()));
                break;
            }
            // A player with no rows is dropped, so save and uploadWaiting skip them.
            if (list.isEmpty()) prizes.remove(player);
            m_77762_();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // The counter is saved so ids keep rising across restarts.
            tag.m_128356_("NextId", nextId);
            ListTag players = new ListTag();
            prizes.forEach((id, list) -> {
                CompoundTag p = new CompoundTag();
                p.m_128362_("Id", id);
                ListTag rows = new ListTag();
                for (Entry e : list) {
                    CompoundTag r = new CompoundTag();
                    r.m_128356_("Row", e.id());
                    r.m_128365_("Item", e.stack().m_41739_(new CompoundTag()));
                    r.m_128405_("Season", e.season());
                    r.m_128405_("Place", e.place());
                    rows.add(r);
                }
                p.m_128365_("Rows", rows);
                players.add(p);
            });
            tag.m_128365_("Players", players);
            return tag;
        }

        private static Ledger load(CompoundTag tag) {
            Ledger l = new Ledger();
            // A missing NextId reads as 0 and is raised to 1.
            l.nextId = Math.max(1, tag.m_128454_("NextId"));
            // Only compound entries are read (NBT type 10).
            for (Tag raw : tag.m_128437_("Players", 10)) {
                CompoundTag p = (CompoundTag) raw;
                // An entry without a player id is skipped.
                if (!p.m_128403_("Id")) continue;
                List<Entry> list = new ArrayList<>();
                for (Tag rr : p.m_128437_("Rows", 10)) {
                    CompoundTag r = (CompoundTag) rr;
                    ItemStack st = ItemStack.m_41712_(r.m_128469_("Item"));
                    if (!st.m_41619_()) list.add(new Entry(r.m_128454_("Row"), st, r.m_128451_("Season"), r.m_128451_("Place")));
                }
                // A player with no readable rows is not kept.
                if (!list.isEmpty()) l.prizes.put(p.m_128342_("Id"), list);
            }
            return l;
        }
    }
}
