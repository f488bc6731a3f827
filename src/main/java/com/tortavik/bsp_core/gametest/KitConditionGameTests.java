package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.api.event.KitEvent;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.kit.KitCondition;
import com.tortavik.bsp_core.kit.Kits;
import com.tortavik.bsp_core.network.KitViewPacket;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.StealBacks;
import com.tortavik.bsp_core.totem.TotemCount;
import com.tortavik.bsp_core.totem.TotemMint;
import com.tortavik.bsp_core.totem.TotemOwner;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Kit conditions: a kit can require something of the player who takes it.
 *
 * <p>One condition ships: {@code no_totem} — the player owns no totem this season, anywhere
 * (on them, in their containers, placed in the world, or travelling between servers).
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class KitConditionGameTests {
    private static final String EMPTY = "empty";
    private static final String BATCH = "kit_conditions";

    private static MinecraftServer server(GameTestHelper h) {
        return h.m_177100_().m_7654_();
    }

    private static ServerPlayer survivor(GameTestHelper h) {
        return MockPlayers.serverPlayer(h, GameType.SURVIVAL);
    }

    /** A stored, once-only kit of four bread with the given conditions. */
    private static Kit kit(GameTestHelper h, String prefix, String... conditions) {
        // The id is unique per run so kits left by other tests never collide: nanoTime modulo
        // 1,000,000,000 is at most six base-36 digits, so "steal_back_" plus the suffix is 17
        // characters.
        String id = (prefix + "_" + Long.toString(System.nanoTime() % 1_000_000_000L, 36))
                .toLowerCase(java.util.Locale.ROOT);
        // Ids are cut to 24 characters. Every prefix used here plus the six-digit suffix stays
        // under that, so the suffix survives the cut.
        Kit k = new Kit(id.substring(0, Math.min(24, id.length())), "Kit " + prefix, System.currentTimeMillis());
        k.items.add(new ItemStack(net.minecraft.world.item.Items.f_42406_, 4));
        // Once-only, so a taken kit reads REDEEMED afterwards. The last case of the first test
        // relies on this.
        k.once = true;
        k.conditions.addAll(List.of(conditions));
        // The kit is stored server-wide, so every test deletes it in its finally block, even when
        // an assertion fails.
        Kits.Outcome out = Kits.put(server(h), k);
        h.m_246336_(out.ok(), "the kit saves: " + out.message());
        return k;
    }

    /** A totem, owned by {@code owner} and given an identity when an owner is given. */
    private static ItemStack totem(GameTestHelper h, ServerPlayer owner) {
        ItemStack t = new ItemStack(com.tortavik.bsp_core.registry.ModItems.SHATTER_TOTEM.get());
        if (owner != null) {
            new com.tortavik.bsp_core.totem.TotemOwner(owner.m_20148_(), owner.m_36316_().getName()).applyTo(t);
            // Only owned totems get an identity. An unowned one is left bare, as a freshly made
            // item would be.
            com.tortavik.bsp_core.totem.TotemIdentity.ensure(t);
        }
        return t;
    }

    private static Kits.Status status(ServerPlayer p, Kit k) {
        return Kits.status(p, k);
    }

    // ---------- the condition itself: what "no totem" counts ----------

    /**
     * What "no totem" counts on the player: their own live totems of this season, in either
     * hand, plus an unowned one (it becomes theirs the next tick). Someone else's totem, a spent
     * husk or a totem from an earlier season does not count.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "kit_conditions")
    public void a_no_totem_kit_is_only_for_a_player_with_no_totem(GameTestHelper h) {
        MinecraftServer server = server(h);
        Kit k = kit(h, "second", "no_totem");
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        try {
            // --- clean pockets: the kit is ready ---
            h.m_246336_(status(a, k).ready(), "a player with no totem may take it: " + status(a, k));

            // --- a totem they own riding on them locks the kit, with the number ---
            a.m_150109_().m_36054_(totem(h, a));
            Kits.Status s = status(a, k);
            h.m_246336_(s.state() == Kits.State.CONDITION && s.text().equals("no_totem") && s.number() == 1L,
                    "one carried totem locks it: " + s);

            // --- a refused REDEEM and the API both give the reason ---
            Kits.Outcome[] got = new Kits.Outcome[1];
            // REDEEM reports through a callback, so the one-element array carries the result out
            // of the lambda. If the callback is never called, it stays null.
            Kits.redeem(a, k.id, outcome -> got[0] = outcome);
            h.m_246336_(got[0] != null && !got[0].ok() && got[0].message() != null
                            && got[0].message().m_214077_() instanceof net.minecraft.network.chat.contents.TranslatableContents tc
                            && tc.m_237508_().equals("message.bsp_core.kit.condition.no_totem"),
                    "REDEEM refuses with the reason: "
                            + (got[0] == null ? "nothing" : got[0].message()));
            h.m_246336_(com.tortavik.bsp_core.api.BspKits.status(a, k.id)
                            .map(x -> x.state().equals("CONDITION") && x.text().equals("no_totem")).orElse(false),
                    "the API says why");
            // Each case starts from empty pockets, so the count reflects only the stack just
            // added.
            a.m_150109_().m_6211_();

            // --- an unowned totem counts (it becomes theirs the next tick); someone else's does not ---
            a.m_150109_().m_36054_(totem(h, null));
            // Unowned counts because it is claimed on the next tick. Counting it now stops a
            // player from taking the kit in the gap.
            h.m_246336_(TotemCount.of(a) == 1,
                    "an unowned totem in their hands is theirs the next tick, so it counts");
            a.m_150109_().m_6211_();
            a.m_150109_().m_36054_(totem(h, b));
            h.m_246336_(TotemCount.of(a) == 0, "someone else's totem in their hands is not theirs");
            a.m_150109_().m_6211_();

            // --- a spent husk is no totem; a totem from an earlier season never is ---
            ItemStack husk = totem(h, a);
            com.tortavik.bsp_core.totem.TotemIdentity.spend(husk);
            a.m_150109_().m_36054_(husk);
            h.m_246336_(TotemCount.of(a) == 0, "a husk does not count");
            a.m_150109_().m_6211_();
            ItemStack old = totem(h, a);
            // One season back from the current one. Age alone excludes it, even though it is owned
            // and live.
            com.tortavik.bsp_core.totem.TotemIdentity.stampSeason(old,
                    com.tortavik.bsp_core.admin.SeasonData.get(server).number - 1);
            a.m_150109_().m_36054_(old);
            h.m_246336_(TotemCount.of(a) == 0, "a totem from an earlier season does not count");
            a.m_150109_().m_6211_();

            // --- the offhand counts too ---
            a.m_150109_().f_35976_.set(0, totem(h, a));
            h.m_246336_(TotemCount.of(a) == 1, "the offhand counts");
            a.m_150109_().m_6211_();

            // --- nothing left: the kit is ready again and redeems ---
            h.m_246336_(status(a, k).ready(), "with nothing left it is ready again");
            Kits.redeem(a, k.id, outcome -> got[0] = outcome);
            h.m_246336_(got[0].ok(), "and redeems: " + got[0].message());

            // --- taken once always taken: REDEEMED reads first, whatever the condition says ---
            a.m_150109_().m_36054_(totem(h, a));
            // A totem is held again, yet the state is REDEEMED. The once-only record is checked
            // before the condition.
            h.m_246336_(status(a, k).state() == Kits.State.REDEEMED,
                    "once taken, the kit says so before the condition: " + status(a, k));
        } finally {
            Kits.delete(server, k.id);
        }
        h.m_177412_();
    }

    /**
     * Every place a totem of theirs can be counts: their ender chest, a block they placed (the
     * ledger's marks), a totem last held by them or dropped, one travelling to another server
     * (until its mark is stale), and totems placed on the other servers.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "kit_conditions")
    public void placed_stored_dropped_travelling_and_remote_totems_count(GameTestHelper h) {
        MinecraftServer server = server(h);
        TotemLedger ledger = TotemLedger.get(server);
        ServerPlayer a = survivor(h);
        UUID me = a.m_20148_();
        // An absolute position in the test's own dimension, which is the form the ledger keys
        // placed totems by.
        GlobalPos spot = GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(new BlockPos(1, 2, 1)));
        ItemStack away = totem(h, a);
        UUID held = com.tortavik.bsp_core.totem.TotemIdentity.id(away);
        UUID dropped = UUID.randomUUID();
        UUID travelling = UUID.randomUUID();
        // Ledger marks are stamped in game ticks from this reading. The in-transit age check below
        // is measured against it.
        long now = server.m_129783_().m_46467_();
        try {
            h.m_246336_(TotemCount.of(a) == 0, "a new player owns nothing");

            a.m_36327_().m_6836_(0, totem(h, a)); // moved into their ender chest
            h.m_246336_(TotemCount.of(a) == 1, "the ender chest counts");
            a.m_36327_().m_6211_();

            ledger.recordPlaced(me, spot, 0); // placed by them
            h.m_246336_(TotemCount.of(a) == 1, "a placed totem counts");
            ledger.recordRemoved(spot); // … gone again
            h.m_246336_(TotemCount.of(a) == 0, "and stops counting when it is gone");

            // This records the same id the carried copy on the next step will have. That lets the
            // count show it is deduplicated by id, not added.
            ledger.seen(held, com.tortavik.bsp_core.totem.TotemIdentity.instance(away), me, 0,
                    away.m_41783_(), now); // last held by them, now sitting in a chest
            h.m_246336_(TotemCount.of(a) == 1,
                    "a totem last held by them (in a chest now, it comes back to them) counts");
            // A copy keeps the identity tag, so hand and ledger name one totem and the count stays
            // 1.
            a.m_150109_().m_36054_(away.m_41777_()); // …and a copy in their hands: counted once
            h.m_246336_(TotemCount.of(a) == 1, "a totem in hand and in the ledger counts once");
            a.m_150109_().m_6211_();
            // Retiring removes the ledger entry from the count. The other cases use forget or drop
            // instead.
            ledger.retire(held);
            h.m_246336_(TotemCount.of(a) == 0, "a retired totem does not count");

            ledger.seen(dropped, UUID.randomUUID(), me, 2, totem(h, a).m_41783_(), now); // dropped
            h.m_246336_(TotemCount.of(a) == 1, "a dropped totem counts");
            ledger.forget(dropped);
            h.m_246336_(TotemCount.of(a) == 0, "forgotten");

            // A totem travelling to another server counts.
            ItemStack moving = totem(h, a);
            ledger.inTransit(travelling, UUID.randomUUID(), me, moving.m_41783_(), now);
            h.m_246336_(TotemCount.of(a) == 1, "a totem travelling to another server right now counts");
            // An in-transit mark eleven minutes (13200 ticks) old no longer counts.
            ledger.inTransit(travelling, ledger.currentInstance(travelling), me, moving.m_41783_(),
                    now - 13200L);
            h.m_246336_(TotemCount.of(a) == 0,
                    "an in-transit mark older than ten minutes does not: the totem arrived elsewhere long ago");

            // Totems placed on their other servers, as last read.
            com.tortavik.bsp_core.storage.RemoteTotemLevels.applyCounts(java.util.Map.of(me, 2));
            h.m_246336_(TotemCount.of(a) == 2
                            && com.tortavik.bsp_core.storage.RemoteTotemLevels.placedElsewhere(me) == 2,
                    "totems placed on the other servers count");
            // Applying the other servers' levels leaves the counts alone.
            com.tortavik.bsp_core.storage.RemoteTotemLevels.apply(
                    List.of(new com.tortavik.bsp_core.storage.RemoteTotemLevels.Row(me, "alarm=1")));
            h.m_246336_(com.tortavik.bsp_core.storage.RemoteTotemLevels.placedElsewhere(me) == 2,
                    "the levels read does not change the counts (they come from their own, fresh read)");
        } finally {
            // Both remote caches and the ledger are shared by the whole server. They are emptied
            // whatever the outcome, so later tests start from zero.
            com.tortavik.bsp_core.storage.RemoteTotemLevels.apply(List.of());
            com.tortavik.bsp_core.storage.RemoteTotemLevels.applyCounts(Map.of());
            ledger.recordRemoved(spot);
            ledger.drop(held);
            ledger.drop(dropped);
            ledger.drop(travelling);
            a.m_36327_().m_6211_();
        }
        h.m_177412_();
    }

    /**
     * A kit given by an admin skips the conditions: GIVE makes the kit owed even to a player it
     * would be locked for, and TAKE IT delivers it.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "kit_conditions")
    public void gifts_and_owed_kits_skip_the_conditions(GameTestHelper h) {
        MinecraftServer server = server(h);
        Kit k = kit(h, "gift", "no_totem");
        ServerPlayer a = survivor(h);
        try {
            a.m_150109_().m_36054_(totem(h, a)); // a totem riding along locks the card…
            h.m_246336_(status(a, k).state() == Kits.State.CONDITION, "locked for a player with a totem");
            // …but GIVE is an admin act and the admin's act is not refused: the kit waits for them.
            h.m_246336_(Kits.give(server, a.m_20148_(), k.id, KitEvent.How.ADMIN).ok(),
                    "an admin's GIVE is not refused");
            h.m_246336_(status(a, k).state() == Kits.State.OWED, "the kit waits for them, owed: " + status(a, k));
            // TAKE IT delivers an owed kit regardless of its conditions:
            Kits.Outcome took = Kits.take(a, k.id);
            h.m_246336_(took.ok(), "TAKE IT delivers it although they own a totem: " + took.message());
            int bread = 0;
            // The bread is summed across main-inventory stacks. The kit gives 4, and the inventory
            // held only the totem before.
            for (ItemStack s : a.m_150109_().f_35974_) {
                if (s.m_150930_(net.minecraft.world.item.Items.f_42406_)) bread += s.m_41613_();
            }
            h.m_246336_(bread == 4, "the items landed: " + bread);
        } finally {
            Kits.delete(server, k.id);
        }
        h.m_177412_();
    }

    /**
     * Conditions are saved by key, each once, and survive save, load and copy; a key this
     * version does not know locks the kit, and the status says which.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "kit_conditions")
    public void conditions_save_by_key_and_an_unknown_one_locks_the_kit(GameTestHelper h) {
        MinecraftServer server = server(h);
        // The input holds an upper-case duplicate, a blank and an unknown key. The expected stored
        // list is [no_totem, from_the_future].
        Kit k = kit(h, "keys", "NO_TOTEM", "no_totem", " ", "from_the_future");
        ServerPlayer a = survivor(h);
        try {
            // Keys are normalised, blanks dropped, each once — and they round trip through NBT,
            // copies and the API.
            h.m_246336_(k.conditions.equals(List.of("no_totem", "from_the_future")),
                    "saved by key, each once, known ones first: " + k.conditions);
            h.m_246336_(Kit.load(k.save()).conditions.equals(k.conditions) && k.copy().conditions.equals(k.conditions),
                    "they save, load and copy");
            h.m_246336_(KitCondition.of("no_totem") == KitCondition.NO_TOTEM
                            && KitCondition.of("NO_TOTEM") == KitCondition.NO_TOTEM
                            && KitCondition.of("from_the_future") == null,
                    "conditions are found by key or name");

            // The unknown one is never met, and the status says why.
            Kits.Status s = status(a, k);
            // An unknown key is reported with an "unknown:" prefix on its key, so the card can
            // name which condition it cannot check.
            h.m_246336_(s.state() == Kits.State.CONDITION && s.text().equals("unknown:from_the_future"),
                    "a condition this version does not know is never met: " + s);
            h.m_246336_(com.tortavik.bsp_core.api.BspKits.kit(server, k.id)
                            .map(i -> i.conditions().equals(k.conditions)).orElse(false),
                    "the API lists them");

            // With no conditions the kit is for anyone.
            k.conditions.clear();
            // Saved again after clearing, so the stored kit and the one status reads agree.
            Kits.put(server, k);
            h.m_246336_(status(a, k).ready(), "a kit with no conditions is for anyone");
        } finally {
            Kits.delete(server, k.id);
        }
        h.m_177412_();
    }

    // ---------- what REDEEM re-checks against, and when ----------

    /** An outcome as text: "ok", "nothing", or the message key (without its kit prefix) and its arguments. */
    private static String said(Kits.Outcome o) {
        if (o == null) return "nothing";
        if (o.ok()) return "ok";
        if (o.message() != null && o.message().m_214077_()
                instanceof net.minecraft.network.chat.contents.TranslatableContents tc) {
            StringBuilder b = new StringBuilder(
                    tc.m_237508_().replace("message.bsp_core.kit.", ""));
            for (Object arg : tc.m_237523_()) {
                // Component arguments are turned into their plain text, so kit names compare as
                // strings.
                b.append(' ').append(arg instanceof net.minecraft.network.chat.Component c ? c.getString() : String.valueOf(arg));
            }
            return b.toString();
        }
        // A refusal without a translatable message still reads differently from "ok" and
        // "nothing".
        return "refused";
    }

    /**
     * REDEEM asks, through {@link Kits#totemsElsewhere}, how many totems the player has on other
     * servers and goes by that fresh answer rather than the cached one the card shows:
     * <ul>
     *   <li>a count elsewhere refuses the kit with the reason;</li>
     *   <li>no answer (storage down) refuses it with "try again shortly";</li>
     *   <li>zero lets it through even while the cache still lists a totem elsewhere.</li>
     * </ul>
     * A totem in hand still counts; a second REDEEM while the answer is pending is refused; and
     * the kit is checked as it stands once the answer arrives.
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "kit_conditions")
    public void redeem_asks_the_network_afresh(GameTestHelper h) {
        MinecraftServer server = server(h);
        Kit k = kit(h, "fresh", "no_totem");
        ServerPlayer a = survivor(h);
        // The real hook is kept and put back in finally. Other tests then ask the real storage
        // again.
        Kits.TotemsElsewhere real = Kits.totemsElsewhere;
        // An Integer, so null can stand for storage giving no answer. Arrays let the lambda below
        // see later changes.
        Integer[] answer = {0}; // what the (fake) storage says, by default; null = offline
        java.util.List<java.util.function.Consumer<Integer>> waiting = new ArrayList<>();
        boolean[] defer = {false}; // when on, the answer is held until the test frees it, as the network does
        // The fake hook answers at once. When deferring, it keeps the callback so the test decides
        // when the answer arrives.
        Kits.totemsElsewhere = (p, then) -> {
            if (defer[0]) {
                waiting.add(then);
            } else {
                then.accept(answer[0]);
            }
        };
        Kits.Outcome[] got = new Kits.Outcome[1];
        try {
            // The database column is the joined key list:
            h.m_246336_(Kit.split(Kit.joined(List.of("no_totem", "x"))).equals(List.of("no_totem", "x")),
                    "the database column keeps the keys");
            // --- the stale screen, denied: cache says no totem, the network says 2 ---
            answer[0] = 2;
            Kits.redeem(a, k.id, o -> got[0] = o);
            // The message arguments are the kit name, then the count from the fresh answer.
            h.m_246336_(said(got[0]).equals("condition.no_totem Kit fresh 2"),
                    "two totems on other servers refuse it: " + said(got[0]));
            // --- storage down: refused with "try again", the kit never opens on an outage ---
            answer[0] = null;
            Kits.redeem(a, k.id, o -> got[0] = o);
            h.m_246336_(said(got[0]).equals("condition.try_again Kit fresh"), "storage down: try again shortly: " + said(got[0]));
            // --- the cache lists a totem elsewhere while the fresh answer says none: the card goes by the cache ---
            answer[0] = 0;
            // The cache now says one totem elsewhere while the fresh answer says none. The card
            // follows the cache; REDEEM follows the fresh answer.
            com.tortavik.bsp_core.storage.RemoteTotemLevels.applyCounts(Map.of(a.m_20148_(), 1));
            h.m_246336_(status(a, k).state() == Kits.State.CONDITION, "the card goes by the last read, which still lists a totem elsewhere");
            // --- a totem in hand counts with the fresh answer too ---
            a.m_150109_().m_36054_(totem(h, a));
            Kits.redeem(a, k.id, o -> got[0] = o);
            // The cache still says 1 and the fresh answer 0, so this 1 is the totem in hand. The
            // fresh answer replaces the cached number; it is not added to it.
            h.m_246336_(said(got[0]).equals("condition.no_totem Kit fresh 1"), "a totem in hand still counts with the fresh read: " + said(got[0]));
            a.m_150109_().m_6211_();
            // --- the answer can arrive later: REDEEM waits for it ---
            defer[0] = true;
            got[0] = null;
            Kits.redeem(a, k.id, o -> got[0] = o);
            h.m_246336_(got[0] == null && waiting.size() == 1,
                    "on a network the answer waits for the database");
            // a second REDEEM while it waits is refused at once, never queued:
            Kits.Outcome[] second = new Kits.Outcome[1];
            Kits.redeem(a, k.id, o -> second[0] = o);
            // The queue is still one long, so the second REDEEM was refused without asking
            // storage.
            h.m_246336_(said(second[0]).equals("pending Kit fresh") && waiting.size() == 1,
                    "a second REDEEM meanwhile is refused at once: " + said(second[0]));
            // Releasing the held answer completes the first REDEEM's callback now.
            waiting.get(0).accept(0);
            h.m_246336_(said(got[0]).equals("ok"), "the fresh read (none elsewhere) wins over the stale one and the kit is given: " + said(got[0]));
            h.m_246336_(status(a, k).state() == Kits.State.REDEEMED, "and it is recorded");
            // --- the kit is re-read after the wait: disabled meanwhile, it is refused ---
            waiting.clear();
            // The record is reset so the same player can redeem again. The kit is then disabled
            // while the answer is held, which proves REDEEM re-reads the kit after waiting.
            Kits.reset(server, a.m_20148_(), k.id);
            got[0] = null;
            Kits.redeem(a, k.id, o -> got[0] = o);
            Kit edited = k.copy();
            edited.enabled = false; // nobody can take it any more
            Kits.put(server, edited);
            waiting.get(0).accept(0);
            h.m_246336_(said(got[0]).equals("hidden Kit fresh"), "the kit as it stands after the wait is the one checked: " + said(got[0]));
        } finally {
            Kits.totemsElsewhere = real;
            com.tortavik.bsp_core.storage.RemoteTotemLevels.applyCounts(Map.of());
            Kits.delete(server, k.id);
        }
        h.m_177412_();
    }

    // ---------- kits that hand out totems ----------

    /**
     * A kit with a totem in it hands each taker a new totem of their own:
     * <ul>
     *   <li>the admin's totem is kept as a blank one when the kit is saved;</li>
     *   <li>every taker gets a new totem — its own id, in their name, this season, live,
     *       Tier I — and two takers get two different totems, neither the admin's;</li>
     *   <li>TEST ON ME gives the admin one in their own name too;</li>
     *   <li>a totem inside a shulker box in a kit is refused;</li>
     *   <li>a kit saved with a live totem is cleaned when it loads.</li>
     * </ul>
     */
    @GameTest(m_177046_ = "empty", m_177043_ = "kit_conditions")
    public void a_kit_hands_every_taker_a_new_totem_of_their_own(GameTestHelper h) {
        MinecraftServer server = server(h);
        int season = com.tortavik.bsp_core.admin.SeasonData.get(server).number;
        ServerPlayer admin = survivor(h);
        ServerPlayer a = survivor(h);
        ServerPlayer b = survivor(h);
        // the admin's own totem is upgraded, so a copy of it would show:
        ItemStack adminsTotem = totem(h, admin);
        // The tier is raised so that a taker's totem copied from this one would show it. Takers
        // are expected at tier 0.
        TotemUpgrades.setTier(adminsTotem, 2);
        String id = ("mint_" + Long.toString(System.nanoTime() % 1_000_000_000L, 36)).toLowerCase(java.util.Locale.ROOT);
        Kit k = new Kit(id.substring(0, Math.min(24, id.length())), "Kit mint", System.currentTimeMillis());
        // Copies go into the kit, so adminsTotem keeps its id for the comparison below.
        k.items.add(adminsTotem.m_41777_());
        k.items.add(new ItemStack(net.minecraft.world.item.Items.f_42406_, 2));
        k.icon = adminsTotem.m_41777_();
        try {
            // --- saving blanks the admin's totem, in the items and the icon ---
            h.m_246336_(Kits.put(server, k).ok(), "the kit saves");
            // put changes the kit's own items and icon in place. That is why k is checked directly
            // after saving.
            h.m_246336_(!k.items.get(0).m_41782_()
                            && k.items.get(0).m_150930_(com.tortavik.bsp_core.registry.ModItems.SHATTER_TOTEM.get())
                            && !k.icon.m_41782_(),
                    "the admin's totem is kept as a blank one (no id, owner, season or tier): "
                            + k.items.get(0).m_41783_());
            // --- a totem inside a shulker box is refused ---
            ItemStack box = new ItemStack(net.minecraft.world.item.Items.f_42265_);
            ListTag inside = new ListTag();
            // This is the container layout a shulker box item carries: an "Items" list of stacks,
            // each with a "Slot" byte, under "BlockEntityTag".
            CompoundTag slot = totem(h, admin).m_41739_(new CompoundTag());
            slot.m_128344_("Slot", (byte) 0);
            inside.add(slot);
            CompoundTag bet = new CompoundTag();
            bet.m_128365_("Items", inside);
            box.m_41784_().m_128365_("BlockEntityTag", bet);
            Kit boxed = new Kit("boxed_kit", "Boxed", 0L);
            boxed.items.add(box);
            // check refuses without saving, so this kit needs no cleanup.
            h.m_246336_(Kits.check(boxed) != null,
                    "a totem inside a shulker box is refused (it would go out as a copy of that one totem)");
            // --- a kit saved with a live totem is cleaned when it loads ---
            Kit older = new Kit("old_kit", "Old", 0L);
            ItemStack lastSeason = totem(h, admin);
            com.tortavik.bsp_core.totem.TotemIdentity.stampSeason(lastSeason, season - 1);
            older.items.add(lastSeason);
            CompoundTag saved = older.save();
            // The blanking happens in load, so a kit stored before the rule cannot hand out a live
            // totem.
            h.m_246336_(!Kit.load(saved).items.get(0).m_41782_(),
                    "a kit saved with a live totem before this rule is cleaned when it loads");
            // --- A takes it and gets a totem of their own ---
            Kits.Outcome[] got = new Kits.Outcome[1];
            Kits.redeem(a, k.id, o -> got[0] = o);
            h.m_246336_(got[0] != null && got[0].ok(), "A redeems: " + (got[0] == null ? "nothing" : got[0].message()));
            // --- B takes it too and gets a different one ---
            Kits.redeem(b, k.id, o -> got[0] = o);
            h.m_246336_(got[0].ok(), "B redeems: " + got[0].message());
            ItemStack ta = onlyTotem(a);
            ItemStack tb = onlyTotem(b);
            h.m_246336_(!ta.m_41619_() && !tb.m_41619_(), "each has exactly one totem");
            UUID ia = com.tortavik.bsp_core.totem.TotemIdentity.id(ta);
            UUID ib = com.tortavik.bsp_core.totem.TotemIdentity.id(tb);
            h.m_246336_(ia != null && ib != null && !ia.equals(ib)
                            && !ia.equals(com.tortavik.bsp_core.totem.TotemIdentity.id(adminsTotem)),
                    "two different totems, neither the admin's");
            h.m_246336_(com.tortavik.bsp_core.totem.TotemOwner.fromStack(ta)
                            .map(o -> o.uuid().equals(a.m_20148_())).orElse(false)
                            && com.tortavik.bsp_core.totem.TotemOwner.fromStack(tb)
                            .map(o -> o.uuid().equals(b.m_20148_())).orElse(false),
                    "each in the taker's name");
            h.m_246336_(com.tortavik.bsp_core.totem.TotemIdentity.season(ta) == season
                            && !com.tortavik.bsp_core.totem.TotemIdentity.isSpent(ta),
                    "made this season, live");
            h.m_246336_(com.tortavik.bsp_core.totem.TotemUpgrades.getTier(ta) == 0, "Tier I, not the admin's tier");
            h.m_246336_(TotemCount.of(a) == 1, "and it is counted as theirs");
            // --- TEST ON ME: the admin gets their own totem too ---
            h.m_246336_(Kits.test(admin, k.id).ok()
                            && com.tortavik.bsp_core.totem.TotemOwner.fromStack(onlyTotem(admin))
                            .map(o -> o.uuid().equals(admin.m_20148_())).orElse(false),
                    "TEST ON ME gives the admin a new one in their own name too");
        } finally {
            Kits.delete(server, k.id);
        }
        h.m_177412_();
    }

    /** The one totem in their inventory, or empty if they hold none or more than one. */
    private static ItemStack onlyTotem(ServerPlayer p) {
        // The stack sizes are summed, so a single stack of two also returns empty.
        ItemStack found = ItemStack.f_41583_;
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (s.m_150930_(com.tortavik.bsp_core.registry.ModItems.SHATTER_TOTEM.get())) {
                found = s;
                n += s.m_41613_();
            }
        }
        return n == 1 ? found : ItemStack.f_41583_;
    }

    // ---------- steal-back: a kit totem bars stealing back for a while ----------

    /** Places a freshly minted totem block owned by {@code owner}. */
    private static ShatterTotemBlockEntity placed(GameTestHelper h, BlockPos pos, ServerPlayer owner) {
        h.m_177245_(pos, com.tortavik.bsp_core.registry.ModBlocks.SHATTER_TOTEM.get());
        ShatterTotemBlockEntity be = (ShatterTotemBlockEntity) h.m_177347_(pos);
        // The minted stack supplies a real id and season. The owner is set after loading it.
        be.loadFromStack(TotemMint.fresh(owner)); // a real id and season
        be.setOwner(new TotemOwner(owner.m_20148_(), owner.m_36316_().getName()));
        return be;
    }

    /** Stands {@code p} 2.5 blocks east of {@code pos}. */
    private static void near(GameTestHelper h, ServerPlayer p, BlockPos pos) {
        BlockPos at = h.m_177449_(pos);
        // 2.5 blocks east, centred on the block in z.
        p.m_6034_(at.m_123341_() + 2.5, at.m_123342_(), at.m_123343_() + 0.5);
    }

    /**
     * After a kit hands its owner a totem, that owner (and their teammates) may not steal back a
     * totem that was theirs for {@code stealBackHours}: a steal started before the kit cannot
     * finish after it, and a new one is refused. The refused thief is shown NAUGHTY NAUGHTY
     * through {@link StealBacks#naughty}; the window is driven through {@link StealBacks#clock}.
     * Anyone else may steal as usual, 0 hours turns the rule off, and a watch started on another
     * server counts here for the totems it names.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_steal_back_soon_after_a_kit_totem_is_refused(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer owner = survivor(h);
        ServerPlayer friend = survivor(h);
        ServerPlayer mate = survivor(h);
        ServerPlayer other = survivor(h);
        // No conditions; the totem is added after the first save, so the kit is saved again.
        Kit k = kit(h, "steal_back");
        k.items.add(new ItemStack(com.tortavik.bsp_core.registry.ModItems.SHATTER_TOTEM.get()));
        Kits.put(server, k);
        BlockPos pos = new BlockPos(4, 2, 4);
        BlockPos pos2 = new BlockPos(8, 2, 4);
        java.util.function.LongSupplier realClock = StealBacks.clock;
        long[] now = {System.currentTimeMillis()};
        // The watch window is read from this fake clock, which lets the test jump hours ahead
        // without waiting.
        StealBacks.clock = () -> now[0];
        java.util.List<String> started = new ArrayList<>(); // steals that actually began: stealers
        java.util.function.Consumer<com.tortavik.bsp_core.api.event.TotemEvent.StealStarted> listener =
                e -> started.add(String.valueOf(e.getThief()));
        MinecraftForge.EVENT_BUS.addListener(listener);
        int hoursBefore = com.tortavik.bsp_core.BSPConfig.KIT_STEAL_BACK_HOURS.get();
        java.util.function.Consumer<ServerPlayer> realNaughty = StealBacks.naughty;
        List<UUID> shown = new ArrayList<>(); // who was shown NAUGHTY NAUGHTY
        // This records who would see NAUGHTY NAUGHTY, so the order and count of refusals can be
        // checked.
        StealBacks.naughty = player -> shown.add(player.m_20148_());
        try {
            // --- the friend steals the owner's totem ---
            ShatterTotemBlockEntity be = placed(h, pos, owner);
            UUID id = be.totemId();
            h.m_246336_(id != null, "the placed totem has an id");
            near(h, friend, pos);
            be.tryStartSteal(friend);
            h.m_246336_(be.getSteal().isPresent() && be.finishStealBy(friend), "the friend steals it");
            h.m_246336_(be.getOwner().map(o -> o.uuid().equals(friend.m_20148_())).orElse(false),
                    "it is the friend's now");
            // --- …and with no kit totem in play, the owner may steal it back as usual ---
            near(h, owner, pos);
            be.tryStartSteal(owner);
            h.m_246336_(be.getSteal().isPresent(), "without a kit totem the owner may steal it back as usual");
            // Each attempt is cancelled, so the next tryStartSteal begins from no steal.
            be.adminCancelSteal();
            // --- TEST ON ME hands a totem but starts no watch ---
            h.m_246336_(Kits.test(owner, k.id).ok(), "TEST ON ME hands a totem");
            be.tryStartSteal(owner);
            h.m_246336_(be.getSteal().isPresent(), "but starts no watch");
            be.adminCancelSteal();
            // The totem from TEST ON ME is removed so it does not carry into the next case.
            owner.m_150109_().m_6211_();
            // --- a kit taken while a steal-back is under way ---
            be.tryStartSteal(owner);
            h.m_246336_(be.getSteal().isPresent(), "the owner starts stealing it back before taking any kit");
            // Only the give-then-take path counts as a kit totem for the watch; TEST ON ME did not
            // start one.
            h.m_246336_(Kits.give(server, owner.m_20148_(), k.id, com.tortavik.bsp_core.api.event.KitEvent.How.ADMIN).ok()
                    && Kits.take(owner, k.id).ok(), "a kit hands the owner a new totem meanwhile");
            // Finishing reports true and clears the steal, yet ownership stays with the friend.
            // The refusal happens at the end, not at the start.
            h.m_246336_(be.finishStealBy(owner) && be.getSteal().isEmpty(), "the steal reaches its end");
            h.m_246336_(be.getOwner().map(o -> o.uuid().equals(friend.m_20148_())).orElse(false),
                    "but fails: a steal started before the kit cannot finish after it");
            // --- …and the refused thief is shown NAUGHTY NAUGHTY ---
            h.m_246336_(shown.equals(List.of(owner.m_20148_())), "and the thief is shown NAUGHTY NAUGHTY: " + shown);
            // --- …and a new steal is barred too, at the door: ---
            started.clear();
            be.tryStartSteal(owner);
            // No StealStarted event, so the refusal happens before a steal is begun.
            h.m_246336_(be.getSteal().isEmpty() && started.isEmpty(),
                    "a new steal-back is refused: no steal, no StealStarted event: " + started);
            h.m_246336_(shown.equals(List.of(owner.m_20148_(), owner.m_20148_())),
                    "and shown NAUGHTY NAUGHTY again: " + shown);
            // --- …but a totem that was never the owner's is not watched ---
            ShatterTotemBlockEntity fresh = placed(h, pos2, friend);
            near(h, owner, pos2);
            fresh.tryStartSteal(owner);
            h.m_246336_(fresh.getSteal().isPresent(), "a totem that was never theirs can be stolen as usual");
            fresh.adminCancelSteal();
            // --- …and one teammate may not steal for another ---
            if (com.tortavik.bsp_core.team.Teams.enabled()) {
                // Team names are cut to 16 characters.
                String team = "Sb " + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
                h.m_246336_(com.tortavik.bsp_core.team.Teams.create(owner,
                                team.substring(0, Math.min(16, team.length())),
                                net.minecraft.ChatFormatting.GOLD).ok()
                        && com.tortavik.bsp_core.team.Teams.invite(owner, mate).ok()
                        && com.tortavik.bsp_core.team.Teams.accept(mate).ok(), "owner and mate share a team");
                near(h, mate, pos);
                be.tryStartSteal(mate);
                h.m_246336_(be.getSteal().isEmpty() && shown.size() == 3 && shown.get(2).equals(mate.m_20148_()),
                        "a teammate cannot steal it back for them either, and sees the same");
            }
            // --- anyone else may steal it as usual ---
            int before = shown.size();
            near(h, other, pos);
            be.tryStartSteal(other);
            h.m_246336_(be.getSteal().isPresent() && shown.size() == before,
                    "anyone else may steal it, and sees nothing of the rule");
            be.adminCancelSteal();
            // --- past the window: three hours and a second later the owner may again ---
            now[0] += (3 * 60 * 60 * 1000L) + 1000L;
            near(h, owner, pos);
            be.tryStartSteal(owner);
            h.m_246336_(be.getSteal().isPresent(), "after 3 hours the owner may steal it back");
            be.adminCancelSteal();
            // Moved back, the clock sits one second past the earlier time, inside the window. A
            // successful steal then proves the config switch, not the clock.
            now[0] -= 3 * 60 * 60 * 1000L; // back inside the window
            // --- …and 0 turns the rule off ---
            com.tortavik.bsp_core.BSPConfig.KIT_STEAL_BACK_HOURS.set(0);
            be.tryStartSteal(owner);
            h.m_246336_(be.getSteal().isPresent(), "stealBackHours = 0 turns the rule off");
            be.adminCancelSteal();
            com.tortavik.bsp_core.BSPConfig.KIT_STEAL_BACK_HOURS.set(hoursBefore);
            // --- a watch started on another server counts here, for the totems it names ---
            UUID elsewhere = java.util.UUID.randomUUID();
            UUID totem = java.util.UUID.randomUUID();
            com.tortavik.bsp_core.totem.StealBacks.applyNetwork(
                    Map.of(elsewhere, new com.tortavik.bsp_core.totem.StealBacks.Watch(now[0] + 60_000L, Set.of(totem))));
            h.m_246336_(elsewhere.equals(com.tortavik.bsp_core.totem.StealBacks.refuses(server, elsewhere, totem))
                            && com.tortavik.bsp_core.totem.StealBacks.refuses(server, elsewhere, UUID.randomUUID()) == null,
                    "a watch started on another server counts once read, for the totems it names");
        } finally {
            com.tortavik.bsp_core.BSPConfig.KIT_STEAL_BACK_HOURS.set(hoursBefore);
            StealBacks.naughty = realNaughty;
            StealBacks.clock = realClock;
            com.tortavik.bsp_core.totem.StealBacks.clearNetwork();
            MinecraftForge.EVENT_BUS.unregister(listener);
            // Watches are forgotten for all four players, so none carries into other tests.
            for (ServerPlayer p : List.of(owner, friend, mate, other)) {
                com.tortavik.bsp_core.totem.StealBacks.forget(server, p.m_20148_());
            }
            // The team is only left if it was formed. The mate leaves before the owner who created
            // it.
            if (com.tortavik.bsp_core.team.Teams.teamOf(server, owner.m_20148_()) != null) {
                com.tortavik.bsp_core.team.Teams.leave(mate);
                com.tortavik.bsp_core.team.Teams.leave(owner);
            }
            Kits.delete(server, k.id);
        }
        h.m_177412_();
    }

    // ---------- the screen carries the conditions, so it can show them ----------

    /**
     * The kit card sent to the client lists each condition with whether it is met and its
     * number, and keeps them through encoding and decoding. Asked about a player with a totem of
     * their own, the card says why; take it off and the condition is met.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_kit_card_carries_its_conditions(GameTestHelper h) {
        MinecraftServer server = server(h);
        Kit k = kit(h, "card", "no_totem");
        ServerPlayer a = survivor(h);
        try {
            a.m_150109_().m_36054_(totem(h, a));
            // Round-trip the real packet through a buffer.
            KitViewPacket sent = KitViewPacket.of(a, false);
            net.minecraft.network.FriendlyByteBuf buf = new net.minecraft.network.FriendlyByteBuf(
                    io.netty.buffer.Unpooled.buffer());
            KitViewPacket.encode(sent, buf);
            KitViewPacket got = KitViewPacket.decode(buf);
            // The packet carries every kit, so the card is found by this kit's id.
            KitViewPacket.Card card = got.cards().stream().filter(c -> c.id().equals(k.id)).findFirst().orElse(null);
            h.m_246336_(card != null && card.state().equals("CONDITION")
                            && card.text().equals("no_totem"), "the card is locked by the condition: " + card);
            // The condition entry holds the key, whether it is met, and the player's totem count,
            // here 1.
            h.m_246336_(card.conds().equals(List.of(new KitViewPacket.Cond("no_totem", false, 1L))),
                    "and lists it, unmet, with the totem count, after the trip over the network: " + card.conds());
            a.m_150109_().m_6211_();
            KitViewPacket.Card free = KitViewPacket.of(a, false).cards().stream()
                    .filter(c -> c.id().equals(k.id)).findFirst().orElseThrow();
            h.m_246336_(free.state().equals("READY")
                            && free.conds().equals(List.of(new KitViewPacket.Cond("no_totem", true, 0L))),
                    "met once the totem is gone: " + free.conds());
        } finally {
            Kits.delete(server, k.id);
        }
        h.m_177412_();
    }
}
