package com.tortavik.bsp_core.kit;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.event.KitEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.compat.InventorySyncPlaceholders;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.totem.StealBacks;
import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.totem.TotemMint;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

/** {@link Kit}s: checking, saving, redeeming, granting and handing them over. */
public final class Kits {

    /** The outcome of a kit action, with a readable line either way. */
    public record Outcome(boolean ok, @Nullable Component message) {

        static Outcome done() {
            return new Outcome(true, null);
        }

        static Outcome done(String key, Object... args) {
            return new Outcome(true, Component.m_237110_("message.bsp_core.kit." + key, args)
                    .m_130940_(ChatFormatting.GREEN));
        }

        static Outcome fail(String key, Object... args) {
            return new Outcome(false, Component.m_237110_("message.bsp_core.kit." + key, args)
                    .m_130940_(ChatFormatting.RED));
        }
    }

    /** A kit's state for one player, the one question the browser and the commands both ask. */
    public enum State {
        /** Redeemable now. */
        READY,
        /** Granted but not yet taken. */
        OWED,
        /** Already taken and not repeatable. */
        REDEEMED,
        /** Taken, repeatable, still cooling down. */
        COOLDOWN,
        /** A kit condition isn't met yet. */
        CONDITION,
        /** Needs a rank the player lacks. */
        RANK,
        /** Pinned to another server, unclaimable here. */
        SERVER,
        /** Costs more than the player's balance. */
        PRICE,
        /** Needs more empty slots than the inventory has. */
        SPACE,
        /** Kits or this kit are switched off, or the kit is kept out of the browser. */
        HIDDEN
    }

    /** A state plus what it is waiting on: a number and a text for the message. */
    public record Status(State state, long number, String text) {

        public boolean ready() {
            return state == State.READY;
        }
    }

    /** Wall clock for cooldowns, replaceable. */
    public static LongSupplier clock = System::currentTimeMillis;

    /** A player's ranks, lowercase. Empty means the player has none, so rank-locked kits stay shut. */
    public static Function<UUID, Set<String>> rankSource = uuid -> Set.of();

    /** The known rank names and whether they form a real ladder. */
    public record RankNames(List<String> names, boolean ladder) {}

    /** Asks how many totem copies the player holds on other servers. */
    public interface TotemsElsewhere {

        void ask(ServerPlayer player, java.util.function.Consumer<Integer> then);
    }

    /** Source of the known rank names, replaceable. */
    public static Supplier<RankNames> rankNamesSource = () -> new RankNames(List.of(), false);

    public static RankNames rankNames() {
        try {
            // A source that returns null or throws counts as having no names and no ladder, so a
            // failed lookup never breaks the caller.
            RankNames r = rankNamesSource.get();
            return r == null ? new RankNames(List.of(), false) : r;
        } catch (RuntimeException e) {
            BSPCore.LOGGER.warn("Rank names lookup failed", e);
            return new RankNames(List.of(), false);
        }
    }

    /** Asks the network storage when it wants counts, otherwise answers zero. */
    public static TotemsElsewhere totemsElsewhere = (player, then) -> {
        // When counts are not wanted, the answer is zero right away, so the callback runs every
        // time.
        if (NetworkStorage.countsWanted()) {
            NetworkStorage.totemsElsewhere(player.m_20148_(), then);
        } else {
            then.accept(0);
        }
    };

    /** The redeem scope shared by every server. */
    public static final String NETWORK = "";

    private Kits() {
    }

    /** Kit-level {@code enabled} switch. */
    public static boolean enabled() {
        return BSPConfig.getOr(BSPConfig.KIT_ENABLED, true);
    }

    /** Items a kit may hold, clamped between 1 and 36. */
    public static int maxItems() {
        // Out-of-range config values are pulled into range. For example, 0 becomes 1 and 50
        // becomes 36.
        return Math.max(1, Math.min(36, BSPConfig.getOr(BSPConfig.KIT_MAX_ITEMS, 36)));
    }

    /** Whether taken-but-not-repeatable kits are still listed. */
    public static boolean showRedeemed() {
        return BSPConfig.getOr(BSPConfig.KIT_SHOW_REDEEMED, true);
    }

    static long now() {
        return clock.getAsLong();
    }

    /** This server's id, the key a kit pins itself to. */
    public static String serverId() {
        return Bank.serverId();
    }

    @Nullable
    public static Kit kit(MinecraftServer server, String id) {
        return KitLedger.get(server).kit(id);
    }

    public static java.util.Collection<Kit> all(MinecraftServer server) {
        return KitLedger.get(server).all();
    }

    // -------- rules --------

    /** Rank names the player holds. */
    public static Set<String> ranksOf(UUID player) {
        try {
            // A failed or null lookup gives an empty set, which shuts every rank-locked kit for
            // that player.
            Set<String> s = rankSource.apply(player);
            return s == null ? Set.of() : s;
        } catch (RuntimeException e) {
            BSPCore.LOGGER.warn("Rank lookup failed for {}", player, e);
            return Set.of();
        }
    }

    public static boolean hasRank(UUID player, Kit kit) {
        // A kit with no ranks is open to everyone.
        if (kit.ranks.isEmpty()) {
            return true;
        }
        Set<String> mine = ranksOf(player);
        for (String r : kit.ranks) {
            // Kit ranks are lowercased again here, since a kit that never went through put may
            // still hold mixed case.
            if (mine.contains(r.toLowerCase(java.util.Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** A span of seconds as one or two readable units, with no translatable copy. */
    public static String span(long seconds) {
        // Spans under a minute, including zero and negatives, are shown as at least 1 s.
        if (seconds < 60) {
            return Math.max(1, seconds) + " s";
        }
        // Only the two largest units are shown. For example, 90061 s gives "1 d 1 h" with the
        // minute dropped, 3660 gives "1 h 1 m", and 120 gives "2 m".
        long d = seconds / 86400;
        long h = seconds % 86400 / 3600;
        long m = seconds % 3600 / 60;
        if (d > 0) {
            return d + " d" + (h > 0 ? " " + h + " h" : "");
        }
        if (h > 0) {
            return h + " h" + (m > 0 ? " " + m + " m" : "");
        }
        return m + " m";
    }

    // -------- CRUD --------

    /** @return why the kit is invalid, or null when it is fine. */
    @Nullable
    public static Component check(Kit kit) {
        if (!Kit.ID.matcher(kit.id).matches()) {
            return Outcome.fail("bad_id").message();
        }
        String name = kit.name.trim();
        // The length limit applies to the trimmed name. The description is measured as given.
        if (name.isEmpty() || name.length() > Kit.NAME_MAX) {
            return Outcome.fail("bad_name", Kit.NAME_MAX).message();
        }
        if (kit.description.length() > Kit.DESCRIPTION_MAX) {
            return Outcome.fail("bad_description", Kit.DESCRIPTION_MAX).message();
        }
        if (kit.items.size() > maxItems()) {
            return Outcome.fail("too_many_items", maxItems()).message();
        }
        for (ItemStack s : kit.items) {
            if (s.m_41619_()) {
                return Outcome.fail("empty_item").message();
            }
            // A totem may only sit at the top level of a kit, never inside another item.
            if (!s.m_150930_(ModItems.SHATTER_TOTEM.get()) && s.m_41782_()
                    && s.m_41783_().toString().contains("bsp_core:shatter_totem")) {
                return Outcome.fail("nested_totem").message();
            }
            // Store credits and InventorySync originals may not hide inside another item.
            if (s.m_41782_() && !s.m_150930_(ModItems.STORE_CREDIT.get())
                    && (s.m_41783_().toString().contains("bsp_core:store_credit")
                    || (!InventorySyncPlaceholders.is(s)
                    && s.m_41783_().toString().contains("bsp_inventorysync:original")))) {
                return Outcome.fail("nested_item").message();
            }
        }
        if (kit.cooldownSeconds < 0 || kit.price < 0) {
            return Outcome.fail("negative").message();
        }
        return null;
    }

    /** Validate and write a kit, returning it, or why not. */
    public static Outcome put(MinecraftServer server, Kit kit) {
        Component why = check(kit);
        if (why != null) {
            return new Outcome(false, why);
        }
        kit.name = kit.name.trim();
        kit.blankTotems();
        for (int i = 0; i < kit.ranks.size(); i++) {
            // Ranks are stored lowercase because ranksOf reports lowercase names. A rank that is
            // only whitespace becomes empty and is removed next.
            kit.ranks.set(i, kit.ranks.get(i).toLowerCase(java.util.Locale.ROOT).trim());
        }
        kit.ranks.removeIf(String::isEmpty);
        kit.servers.removeIf(String::isBlank);
        kit.grantServers.removeIf(String::isBlank);
        // One of each, in a fixed order. Unknown keys are kept and sorted last.
        java.util.List<String> conditions = new java.util.ArrayList<>();
        for (String name : kit.conditions) {
            // Names are trimmed and mapped to their canonical key, then duplicates are dropped.
            // Unknown names are kept as written.
            KitCondition c = KitCondition.of(name.trim());
            String key = c == null ? name.trim() : c.key;
            if (!key.isEmpty() && !conditions.contains(key)) {
                conditions.add(key);
            }
        }
        // List.sort is stable, so unknown keys, which all share the same highest ordinal, keep
        // their input order at the end.
        conditions.sort(java.util.Comparator.comparingInt(k -> {
            KitCondition c = KitCondition.of(k);
            return c == null ? Integer.MAX_VALUE : c.ordinal();
        }));
        kit.conditions.clear();
        kit.conditions.addAll(conditions);
        KitLedger ledger = KitLedger.get(server);
        Kit old = ledger.kit(kit.id);
        // Usage counters belong to the stored kit, so an edited copy inherits them instead of
        // resetting them. When the same object is saved again, it already holds them.
        if (old != null && old != kit) {
            kit.taken = old.taken;
            kit.lastTakenBy = old.lastTakenBy;
            kit.lastTakenMs = old.lastTakenMs;
        }
        // Stamp the edit before the write goes out.
        kit.edited = nextStamp(old == null ? kit.edited : Math.max(old.edited, kit.edited));
        KitSync.changedHere(kit.id);
        ledger.put(kit);
        KitSync.written(kit);
        KitSync.changed(server, kit, false, false);
        return Outcome.done("saved", kit.name);
    }

    /** A stamp after {@code previous}, at least the wall clock but always strictly later, so two
     *  saves in one millisecond cannot tie. */
    static long nextStamp(long previous) {
        return Math.max(System.currentTimeMillis(), previous + 1);
    }

    public static Outcome delete(MinecraftServer server, String id) {
        Kit k = KitLedger.get(server).remove(id);
        // The sync calls run only when something was actually removed. Deleting an unknown id just
        // reports no_kit.
        if (k != null) {
            KitSync.changedHere(id);
            KitSync.removed(id);
            KitSync.changed(server, k, true, false);
        }
        return k == null ? Outcome.fail("no_kit", id) : Outcome.done("deleted", k.name);
    }

    // -------- redeem --------

    /** The state of one kit for one player, before anything is handed over. */
    public static Status status(ServerPlayer player, Kit kit) {
        return status(player, kit, true);
    }

    /** @param checkConditions false skips the conditions, which a redeem confirms on its own. */
    private static Status status(ServerPlayer player, Kit kit, boolean checkConditions) {
        KitLedger ledger = KitLedger.get(player.f_8924_);
        KitLedger.Redeem row = ledger.redeem(player.m_20148_(), kit.id, NETWORK);
        // A granted kit is collectable whatever the kit's switches say.
        if (row != null && row.owed > 0) {
            return new Status(State.OWED, KitFit.slotsShort(player.m_150109_(), kit.items),
                    String.valueOf(row.owed));
        }
        if (!enabled() || !kit.enabled || !kit.inBrowser) {
            return new Status(State.HIDDEN, 0, "");
        }
        if (!kit.redeemableOn(serverId())) {
            return new Status(State.SERVER, 0, String.join(", ", kit.servers));
        }
        if (!hasRank(player.m_20148_(), kit)) {
            return new Status(State.RANK, 0, String.join(", ", kit.ranks));
        }
        if (row != null && row.count > 0) {
            if (kit.once) {
                return new Status(State.REDEEMED, 0, "");
            }
            // Elapsed time is truncated to whole seconds. For example, with a 3600 s cooldown and
            // a last redeem 600.9 s ago, left is 3600 - 600 = 3000.
            long left = kit.cooldownSeconds - (now() - row.lastMs) / 1000;
            // A zero cooldown makes a repeatable kit redeemable again at once, whatever left works
            // out to.
            if (kit.cooldownSeconds > 0 && left > 0) {
                return new Status(State.COOLDOWN, left, "");
            }
        }
        Status unmet = checkConditions ? unmet(player, kit) : null;
        if (unmet != null) {
            return unmet;
        }
        if (kit.price > 0) {
            long have = BspBank.balance(player.f_8924_, player.m_20148_());
            if (have < kit.price) {
                // The number is the shortfall. For example, with a price of 500 and a balance of
                // 320, it is 180.
                return new Status(State.PRICE, kit.price - have, "");
            }
        }
        int short_ = KitFit.slotsShort(player.m_150109_(), kit.items);
        if (short_ > 0) {
            return new Status(State.SPACE, short_, "");
        }
        return new Status(State.READY, 0, "");
    }

    /** The first condition the player has not met, or null when they pass them all. An unknown
     *  condition counts as not met. */
    @Nullable
    public static Status unmet(ServerPlayer player, Kit kit) {
        for (String name : kit.conditions) {
            KitCondition c = KitCondition.of(name);
            if (c == null) {
                // The unknown: prefix lets explain tell an unrecognised condition apart from a
                // known key.
                return new Status(State.CONDITION, 0, "unknown:" + name);
            }
            KitCondition.Result r = c.test(player);
            if (!r.ok()) {
                return new Status(State.CONDITION, r.number(), c.key);
            }
        }
        return null;
    }

    /** Why the player cannot have the kit, or {@code null} when they can. */
    @Nullable
    public static Component explain(ServerPlayer player, Kit kit, Status s) {
        return switch (s.state()) {
            case READY -> null;
            // For OWED, a positive number means free slots are missing, and zero means the grant
            // can be taken now.
            case OWED -> s.number() > 0
                    ? Outcome.fail("owed_space", kit.name, s.number()).message()
                    : Outcome.done("owed_ready", kit.name).message();
            case REDEEMED -> Outcome.fail("redeemed", kit.name).message();
            case COOLDOWN -> Outcome.fail("cooldown", kit.name, span(s.number())).message();
            case CONDITION -> s.text().startsWith("unknown:")
                    ? Outcome.fail("condition.unknown", kit.name).message()
                    : Outcome.fail("condition." + s.text(), kit.name, s.number()).message();
            case RANK -> Outcome.fail("rank", kit.name, s.text()).message();
            case SERVER -> Outcome.fail("server", kit.name, s.text()).message();
            case PRICE -> Outcome.fail("price", kit.name, BspBank.format(kit.price),
                    BspBank.format(BspBank.balance(player.f_8924_, player.m_20148_()))).message();
            case SPACE -> Outcome.fail("space", kit.name, s.number()).message();
            case HIDDEN -> Outcome.fail("hidden", kit.name).message();
        };
    }

    /** One claim per kit at a time, per player, keyed by player and kit id. */
    private static final java.util.Map<String, Long> REDEEMING = new java.util.HashMap<>();
    /** How long a pending claim blocks the next one; a lost answer frees it after this. */
    private static final long REDEEM_WAIT_MS = 60_000;

    /**
     * Claim a kit: check it, confirm its conditions, take the price and hand it over.
     * {@code then} gets the outcome either way.
     */
    public static void redeem(ServerPlayer player, String id,
            java.util.function.Consumer<Outcome> then) {
        // The key is player UUID and kit id, so one player can claim different kits at once but
        // never the same kit twice in parallel.
        String key = player.m_20148_() + "/" + id;
        long now = System.currentTimeMillis();
        Long since = REDEEMING.get(key);
        // A claim older than REDEEM_WAIT_MS no longer blocks and is simply overwritten below, so a
        // callback that never arrives locks the kit for at most a minute.
        if (since != null && now - since < REDEEM_WAIT_MS) {
            Kit k = kit(player.f_8924_, id);
            then.accept(Outcome.fail("pending", k == null ? id : k.name));
            return;
        }
        REDEEMING.put(key, now);
        // The pending mark is cleared only inside the callback, so every path through redeemNow
        // must call its consumer exactly once or the kit stays locked until the wait runs out.
        redeemNow(player, id, o -> {
            REDEEMING.remove(key);
            then.accept(o);
        });
    }

    private static void redeemNow(ServerPlayer player, String id,
            java.util.function.Consumer<Outcome> then) {
        Kit kit = kit(player.f_8924_, id);
        if (kit == null) {
            then.accept(Outcome.fail("no_kit", id));
            return;
        }
        // An owed kit takes no price and asks no condition.
        Status s = status(player, kit, false);
        if (s.state() == State.OWED) {
            then.accept(take(player, id));
            return;
        }
        if (!s.ready()) {
            then.accept(new Outcome(false, explain(player, kit, s)));
            return;
        }
        confirm(player, kit, 0, ok -> {
            if (ok != null) {
                then.accept(ok);
                return;
            }
            // Time can pass before the answer, so the kit and its conditions are read again.
            Kit current = kit(player.f_8924_, id);
            if (current == null) {
                then.accept(Outcome.fail("no_kit", id));
                return;
            }
            // A kit edited while the confirmation was pending may have a different set of
            // conditions than the one just confirmed, so the claim is refused rather than paid
            // for.
            if (!current.conditions.equals(kit.conditions)) {
                then.accept(Outcome.fail("condition.try_again", current.name));
                return;
            }
            // The second status catches anything that changed during the wait, such as a new
            // cooldown, rank or balance, before any money moves.
            Status again = status(player, current, false);
            if (!again.ready()) {
                then.accept(new Outcome(false, explain(player, current, again)));
                return;
            }
            pay(player, current, then);
        });
    }

    /** Confirm the conditions in order and stop at the first one the player fails. Passes
     *  {@code null} when all are met. The verdict counts only while the player is still there. */
    private static void confirm(ServerPlayer player, Kit kit, int from,
            java.util.function.Consumer<Outcome> then) {
        if (from >= kit.conditions.size()) {
            then.accept(null);
            return;
        }
        KitCondition c = KitCondition.of(kit.conditions.get(from));
        if (c == null) {
            // An unknown condition is treated as not met.
            then.accept(Outcome.fail("condition.unknown", kit.name));
            return;
        }
        c.confirm(player, r -> {
            // The player check comes first, so a player who left or is in the middle of leaving
            // fails with the same message whatever the condition answered.
            if (!player.m_6084_() || player.m_9232_()) {
                then.accept(Outcome.fail("gone_free"));
            } else if (r == null) {
                then.accept(Outcome.fail("condition.try_again", kit.name));
            } else if (!r.ok()) {
                then.accept(Outcome.fail("condition." + c.key, kit.name, r.number()));
            } else {
                // Each passing condition starts the next one from its own callback, so conditions
                // are confirmed strictly in list order and the first failure ends the chain.
                confirm(player, kit, from + 1, then);
            }
        });
    }

    /** Charge the price, then hand the items over, refunding the price if they will not fit. */
    private static void pay(ServerPlayer player, Kit kit, java.util.function.Consumer<Outcome> then) {
        if (kit.price <= 0) {
            then.accept(hand(player, kit, KitEvent.How.REDEEMED, true));
            return;
        }
        BspBank.charge(player.f_8924_, player.m_20148_(), kit.price, "Kits", kit.name,
                paid -> {
                    if (!paid) {
                        then.accept(Outcome.fail("price", kit.name, BspBank.format(kit.price),
                                BspBank.format(BspBank.balance(player.f_8924_, player.m_20148_()))));
                        return;
                    }
                    // The charge may answer later, so the player can have left by then; the price
                    // goes back.
                    if (!player.m_6084_() || player.m_9232_()) {
                        // The refund's own result is ignored; the player is told about the refusal
                        // whether or not the credit goes through.
                        BspBank.credit(player.f_8924_, player.m_20148_(), kit.price, "Kits",
                                kit.name + " (refund)", ok -> {
                                });
                        then.accept(Outcome.fail("gone"));
                        return;
                    }
                    // Space is checked again after payment because the inventory can change while
                    // the charge is pending.
                    int short_ = KitFit.slotsShort(player.m_150109_(), kit.items);
                    if (short_ > 0) {
                        BspBank.credit(player.f_8924_, player.m_20148_(), kit.price, "Kits",
                                kit.name + " (refund)", ok -> {
                                });
                        then.accept(Outcome.fail("space", kit.name, short_));
                        return;
                    }
                    then.accept(hand(player, kit, KitEvent.How.REDEEMED, true));
                });
    }

    /** Turn one owed grant into items. */
    public static Outcome take(ServerPlayer player, String id) {
        Kit kit = kit(player.f_8924_, id);
        if (kit == null) {
            return Outcome.fail("no_kit", id);
        }
        KitLedger ledger = KitLedger.get(player.f_8924_);
        KitLedger.Redeem row = ledger.redeem(player.m_20148_(), kit.id, NETWORK);
        if (row == null || row.owed <= 0) {
            return Outcome.fail("not_owed", kit.name);
        }
        // Space is checked before the owed count moves, so a refusal leaves the grant intact.
        int short_ = KitFit.slotsShort(player.m_150109_(), kit.items);
        if (short_ > 0) {
            return Outcome.fail("space", kit.name, short_);
        }
        // The grant is used up here, and then hand records the take as a normal redeem.
        row.owed--;
        ledger.changed();
        KitSync.row(player.m_20148_(), row);
        return hand(player, kit, KitEvent.How.REWARD, true);
    }

    /** Hand a player the kit for free, for testing. Costs, cooldowns and the once rule are
     *  bypassed and no count moves. Owed grants are not touched. */
    public static Outcome test(ServerPlayer player, String id) {
        Kit kit = kit(player.f_8924_, id);
        if (kit == null) {
            return Outcome.fail("no_kit", id);
        }
        int short_ = KitFit.slotsShort(player.m_150109_(), kit.items);
        if (short_ > 0) {
            return Outcome.fail("space", kit.name, short_);
        }
        // With record false, no counters, cooldown row or kit statistics change.
        return hand(player, kit, KitEvent.How.TEST, false);
    }

    /** Grant a kit to anyone, online or off, delivering at once when they are online. */
    public static Outcome give(MinecraftServer server, UUID player, String id, KitEvent.How how) {
        return give(server, player, id, how, true);
    }

    /**
     * Grant a kit as owed, delivering it at once only when asked and the player is online.
     */
    public static Outcome give(MinecraftServer server, UUID player, String id, KitEvent.How how,
            boolean deliverNow) {
        Kit kit = kit(server, id);
        if (kit == null) {
            return Outcome.fail("no_kit", id);
        }
        KitLedger ledger = KitLedger.get(server);
        KitLedger.Redeem row = ledger.redeemOrNew(player, kit.id, NETWORK);
        // The grant is recorded and the event posted before any delivery, so an offline player or
        // a false deliverNow leaves the kit owed for later.
        row.owed++;
        ledger.changed();
        KitSync.row(player, row);
        MinecraftForge.EVENT_BUS.post(new KitEvent.Owed(server, kit.id, kit.name, player, how));
        ServerPlayer online = deliverNow ? server.m_6846_().m_11259_(player) : null;
        if (online != null) {
            deliverOwed(online, how);
        }
        return Outcome.done("gave", kit.name);
    }

    /** Hand over every grant waiting for this player. */
    public static int deliverOwed(ServerPlayer player, KitEvent.How how) {
        return deliverOwed(player, id -> how);
    }

    /** Hand over every grant waiting for this player, the reason looked up per kit id. */
    public static int deliverOwed(ServerPlayer player, java.util.function.Function<String, KitEvent.How> how) {
        // When kits are off or the player is dead, nothing is delivered and every grant stays
        // owed.
        if (!enabled() || player.m_21224_()) {
            return 0;
        }
        int delivered = 0;
        KitLedger ledger = KitLedger.get(player.f_8924_);
        // Only network-scope rows are delivered. Rows in other scopes are skipped even when they
        // have grants owed.
        for (KitLedger.Redeem row : ledger.redeems(player.m_20148_())) {
            if (row.owed <= 0 || !row.scope.equals(NETWORK)) {
                continue;
            }
            Kit kit = ledger.kit(row.kit);
            // A grant for a deleted kit can never be delivered, so it is cleared instead of being
            // retried on every delivery.
            if (kit == null) {
                row.owed = 0;
                ledger.changed();
                KitSync.row(player.m_20148_(), row);
                continue;
            }
            // Delivery repeats while space allows. On the first shortfall the player is told and
            // the remaining grants stay owed for a later call.
            while (row.owed > 0) {
                int short_ = KitFit.slotsShort(player.m_150109_(), kit.items);
                if (short_ > 0) {
                    player.m_5661_(
                            Outcome.fail("owed_space", kit.name, short_).message(), false);
                    break;
                }
                // The owed count drops before the items are handed over, so a grant is counted
                // once even if the delivery ends up recording a redeem.
                row.owed--;
                ledger.changed();
                hand(player, kit, how.apply(kit.id), true);
                KitSync.row(player.m_20148_(), row);
                delivered++;
            }
        }
        return delivered;
    }

    /** The ids of the kits a player is owed. */
    public static List<String> owed(MinecraftServer server, UUID player) {
        List<String> out = new ArrayList<>();
        for (KitLedger.Redeem row : KitLedger.get(server).redeems(player)) {
            if (row.owed > 0 && row.scope.equals(NETWORK)) {
                out.add(row.kit);
            }
        }
        return out;
    }

    /** Drop one player's kit history on this server only. */
    public static int forgetHere(MinecraftServer server, UUID player) {
        return KitLedger.get(server).reset(player, null);
    }

    /**
     * Reset one player's history for a kit, or for all kits when {@code kit} is null, here and in
     * the network storage. Returns how many rows here were reset.
     */
    public static int reset(MinecraftServer server, UUID player, @Nullable String kit) {
        // The local count is returned before the network reset is known, so it covers only the
        // rows on this server.
        int n = KitLedger.get(server).reset(player, kit);
        NetworkStorage.kitRedeemReset(player, kit);
        return n;
    }

    // -------- shared delivery --------

    /** Give every stack of a fresh copy of the kit; totems are minted new, one per count. */
    private static Outcome hand(ServerPlayer player, Kit kit, KitEvent.How how, boolean record) {
        boolean totem = false;
        // Each stack is a fresh copy, so handing it over never changes the kit's stored items.
        for (ItemStack s : kit.copies()) {
            if (s.m_150930_(ModItems.SHATTER_TOTEM.get())) {
                totem = true;
                // Totems are minted new one at a time, as many as the stack count, instead of
                // handing over the stored stack.
                for (int i = 0; i < s.m_41613_(); i++) {
                    TotemInventories.giveBack(player, TotemMint.fresh(player));
                }
                continue;
            }
            // A stack the inventory refuses goes to the second call, so no item of the kit is
            // skipped.
            if (!player.m_150109_().m_36054_(s)) {
                player.m_36176_(s, false);
            }
        }
        // A kit that carried a totem asks for the player to be watched.
        if (totem && how != KitEvent.How.TEST) {
            StealBacks.watch(player.f_8924_, player.m_20148_());
        }
        if (record) {
            KitLedger ledger = KitLedger.get(player.f_8924_);
            KitLedger.Redeem row = ledger.redeemOrNew(player.m_20148_(), kit.id, NETWORK);
            row.count++;
            // The redeem time and the kit's last-taken time share one clock reading, so the
            // cooldown and the statistics agree.
            row.lastMs = now();
            kit.taken++;
            kit.lastTakenBy = player.m_36316_().getName();
            kit.lastTakenMs = row.lastMs;
            ledger.changed();
            KitSync.row(player.m_20148_(), row);
            KitSync.taken(kit);
        }
        MinecraftForge.EVENT_BUS.post(new KitEvent.Given(player.f_8924_, kit.id, kit.name,
                player.m_20148_(), how));
        Component note = Outcome.done(how == KitEvent.How.TEST ? "tested" : "given", kit.name).message();
        player.m_5661_(note, false);
        return new Outcome(true, note);
    }
}
