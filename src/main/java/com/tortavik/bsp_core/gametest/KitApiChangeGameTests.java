/*
 * Game tests that drive the BspKits change calls against a live server and read every result back
 * through BspKits.detail or Kits.kit. Each test makes its kit under a fresh id from freshId,
 * threads the edited stamp from each answer into the next call, and deletes its kits in a finally
 * block through cleanUp, so a failed check leaves nothing behind. Two tests register a Forge
 * listener that collects KitEvent.Changed events for their own id only, and unregister it before
 * cleanup. The last test sends KitEditPacket saves through KitAdmin.apply as a mock creative
 * player, showing the same stamp rule guards the in-game KITS tab.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.api.BspKits;
import com.tortavik.bsp_core.api.event.KitEvent;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.kit.KitAdmin;
import com.tortavik.bsp_core.kit.Kits;
import com.tortavik.bsp_core.network.KitEditPacket;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The BspKits change calls — create, set, setItems, setIcon, setEnabled, copy
 * and delete — against a real world. A stale stamp must be refused by every
 * change, and a refused change must leave the kit exactly as it was.
 *
 * Every kit gets a fresh id and is deleted again afterwards.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class KitApiChangeGameTests {

    /**
     * EMPTY and BATCH feed each test's GameTest annotation, so all six tests share one template
     * and one batch.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "kit_api";
    /**
     * BY is the actor name handed to every change call.
     */
    private static final String BY = "TestStaff";

    /**
     * Reaches the MinecraftServer through two helper calls; every BspKits and Kits call below
     * takes the server rather than the level.
     */
    private static MinecraftServer server(GameTestHelper h) {
        return h.m_177100_().m_7654_();
    }

    /**
     * Builds prefix, an underscore and the nanosecond clock modulo one billion in base 36, then
     * lower-cases and cuts to 24 characters. For "Make" and a remainder of 123456789 the base-36
     * part is "21i3v9", giving "make_21i3v9", well under 24. The lower-casing matters: the create
     * test passes the id upper-cased and expects the kit to come back equal to this value.
     */
    private static String freshId(String prefix) {
        String id = (prefix + "_" + Long.toString(System.nanoTime() % 1_000_000_000L, 36)).toLowerCase(Locale.ROOT);
        return id.substring(0, Math.min(24, id.length()));
    }

    /**
     * The edited stamp is what every change call demands as proof the caller saw the latest kit;
     * orElseThrow ends the test if the kit is gone.
     */
    private static long stamp(MinecraftServer server, String id) {
        return BspKits.detail(server, id).orElseThrow().edited();
    }

    /**
     * Deletes through Kits directly, which takes no stamp, so cleanup works whatever stamp the
     * test left behind; null ids are skipped.
     */
    private static void cleanUp(MinecraftServer server, String... ids) {
        for (String id : ids) {
            if (id != null) Kits.delete(server, id);
        }
    }

    // ---- create ----------------------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void kit_api_create_makes_an_empty_kit_switched_off(GameTestHelper h) {
        MinecraftServer server = server(h);
        String id = freshId("Make");
        List<KitEvent.Changed> seen = new ArrayList<>();
        // Only events for this test's id are kept, since other tests in the batch fire Changed
        // events on the same global bus.
        Consumer<KitEvent.Changed> listener = e -> {
            if (e.getKitId().equals(id)) seen.add(e);
        };
        // Registered before any create so the creation event is caught.
        MinecraftForge.EVENT_BUS.addListener(listener);
        try {
            // All four refusals come before any kit exists under id, so the single event checked
            // below can only come from the successful create.
            h.m_246336_(BspKits.create(server, "a", "Too short id", BY).key().equals("bad_id"),
                    "a one-letter id is refused");
            h.m_246336_(BspKits.create(server, "has space", "X", BY).key().equals("bad_id"),
                    "a space in the id is refused");
            // The blank name is refused even with a valid id, which leaves id free for the real
            // create that follows.
            h.m_246336_(BspKits.create(server, id, "  ", BY).key().equals("bad_value"),
                    "a blank name is refused");
            h.m_246336_(BspKits.create(server, id, "x".repeat(25), BY).key().equals("bad_value"),
                    "a 25-character name is refused");

            // Passing the id upper-cased checks that the kit is stored under the lower-case form,
            // which is why made.kit() must equal id.
            BspKits.Answer made = BspKits.create(server, id.toUpperCase(Locale.ROOT), "Starter §cRed", BY);
            h.m_246336_(made.ok() && made.key().equals("created") && made.kit().equals(id),
                    "made, the id kept lower-case: " + made);

            BspKits.Detail d = BspKits.detail(server, id).orElseThrow();
            // The expected "Starter cRed" shows the section sign is stripped while the letter
            // after it stays.
            h.m_246336_(!d.enabled() && d.items().isEmpty() && d.name().equals("Starter cRed"),
                    "off, empty, the colour code cleaned: " + d.name());
            // The answer carries the stamp a follow-up change needs.
            h.m_246336_(made.edited() == d.edited() && d.edited() > 0L, "the answer carries the stamp");
            // Exactly one event, and not a delete: only the create fired.
            h.m_246336_(seen.size() == 1 && !seen.get(0).isDeleted(), "one change event");

            BspKits.Answer again = BspKits.create(server, id, "Again", BY);
            // A refused create still reports the existing kit's stamp, so a caller can go straight
            // on to a change call.
            h.m_246336_(!again.ok() && again.key().equals("taken") && again.edited() == d.edited(),
                    "the id is taken, with the kit's stamp: " + again);
        } finally {
            // Unregistered before cleanUp so the listener does not stay on the global bus after
            // this test.
            MinecraftForge.EVENT_BUS.unregister(listener);
            cleanUp(server, id);
        }
        h.m_177412_();
    }

    // ---- set ---------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void kit_api_set_checks_the_stamp_and_every_field(GameTestHelper h) {
        MinecraftServer server = server(h);
        String id = freshId("set");
        try {
            BspKits.create(server, id, "Settings", BY);
            long s0 = stamp(server, id);

            // An old stamp is refused, even with a valid value.
            BspKits.Answer stale = BspKits.set(server, id, "price", "5", s0 - 1, BY);
            // Any stamp other than the current one is stale; the answer returns the current stamp
            // s0.
            h.m_246336_(!stale.ok() && stale.key().equals("stale") && stale.edited() == s0,
                    "an old stamp is refused, with the stamp now: " + stale);
            // A missing kit reports no_kit even with stamp 0.
            h.m_246336_(BspKits.set(server, "no_such_kit_x", "price", "5", 0L, BY).key().equals("no_kit"),
                    "no such kit");

            // Unknown fields are bad_field; values that do not parse or are
            // over their bound are bad_value.
            h.m_246336_(BspKits.set(server, id, "enabled", "true", s0, BY).key().equals("bad_field"),
                    "the switch is not a set field");
            // "enabled" is refused as bad_field like an unknown name, because the switch has its
            // own call, setEnabled.
            h.m_246336_(BspKits.set(server, id, "colour", "red", s0, BY).key().equals("bad_field"),
                    "an unknown field");
            // Each pair fails on its value alone: a negative or non-numeric price, fractional
            // seconds, "yes" or empty for a boolean, an unknown grant, one unknown entry spoiling
            // a condition list, and strings one step past the lengths 24, 80 and 512.
            String[][] bad = {
                    {"price", "-1"}, {"price", "abc"}, {"cooldownSeconds", "1.5"}, {"once", "yes"},
                    {"inBrowser", ""}, {"grant", "ALL"}, {"conditions", "no_totem,bogus"},
                    {"name", "x".repeat(25)}, {"description", "d".repeat(81)},
                    {"ranks", "r".repeat(513)}
            };
            for (String[] b : bad) {
                BspKits.Answer a = BspKits.set(server, id, b[0], b[1], s0, BY);
                h.m_246336_(!a.ok() && a.key().equals("bad_value"), b[0] + " = " + b[1] + " is refused: " + a);
            }
            h.m_246336_(stamp(server, id) == s0, "nothing refused moved the stamp");

            // The good values. List fields are comma lists; ranks read back
            // lower-case, each once.
            String[][] good = {
                    {"name", "Spring Kit"}, {"description", "For the spring"}, {"inBrowser", "false"},
                    {"once", "true"}, {"cooldownSeconds", "3600"}, {"price", "250"},
                    {"ranks", "VIP, Elite,vip"}, {"servers", "spawn,survival"},
                    {"conditions", "no_totem"}, {"grant", "servers"}, {"grantServers", "survival"}
            };
            // at always holds the newest stamp; each good save must move it, and repeating that
            // save with the stamp it was given must then be stale.
            long at = s0;
            for (String[] g : good) {
                BspKits.Answer a = BspKits.set(server, id, g[0], g[1], at, BY);
                h.m_246336_(a.ok() && a.key().equals("saved") && a.edited() > at,
                        g[0] + " saves and moves the stamp: " + a);
                // The identical value is refused, so the stamp check holds even when the write
                // would change nothing.
                h.m_246336_(BspKits.set(server, id, g[0], g[1], at, BY).key().equals("stale"),
                        g[0] + " again with the old stamp is stale");
                at = a.edited();
            }
            BspKits.Detail d = BspKits.detail(server, id).orElseThrow();
            h.m_246336_(d.name().equals("Spring Kit") && d.description().equals("For the spring")
                            && !d.inBrowser() && d.once(), "name, description, flags");
            h.m_246336_(d.cooldownSeconds() == 3600L && d.price() == 250L, "numbers");
            // "VIP, Elite,vip" is trimmed, lower-cased and deduplicated in first-seen order,
            // giving vip then elite.
            h.m_246336_(d.ranks().equals(List.of("vip", "elite")), "ranks lower-case, each once: " + d.ranks());
            // The grant given as "servers" reads back upper-case as "SERVERS".
            h.m_246336_(d.servers().equals(List.of("spawn", "survival"))
                            && d.grantServers().equals(List.of("survival")) && d.grant().equals("SERVERS"),
                    "servers and the grant");
            h.m_246336_(d.conditions().equals(List.of("no_totem")) && d.edited() == at,
                    "conditions and the last stamp");

            // A blank list value clears the field.
            BspKits.Answer clear = BspKits.set(server, id, "ranks", "", at, BY);
            // A blank value for a list field saves and clears it rather than being refused.
            h.m_246336_(clear.ok() && BspKits.detail(server, id).orElseThrow().ranks().isEmpty(),
                    "an empty list clears the ranks");
        } finally {
            cleanUp(server, id);
        }
        h.m_177412_();
    }

    // ---- setItems ----------------------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void kit_api_set_items_and_icon_take_rows_and_refuse_what_is_not_an_item(GameTestHelper h) {
        MinecraftServer server = server(h);
        String id = freshId("items");
        try {
            BspKits.create(server, id, "Items", BY);
            long s0 = stamp(server, id);

            // The sword carries its enchantment as SNBT; bread has an empty nbt string, which must
            // survive a round trip unchanged.
            BspKits.ItemRow sword = new BspKits.ItemRow("minecraft:diamond_sword", 1,
                    "{Enchantments:[{id:\"minecraft:sharpness\",lvl:3s}]}");
            BspKits.ItemRow bread = new BspKits.ItemRow("minecraft:bread", 16, "");

            // A list with any bad row is refused whole.
            List<List<BspKits.ItemRow>> bad = List.of(
                    List.of(bread, new BspKits.ItemRow("nomod:thing", 1, "")),          // unregistered
                    List.of(new BspKits.ItemRow("minecraft:air", 1, "")),               // air
                    List.of(new BspKits.ItemRow("minecraft:bread", 0, "")),             // zero count
                    List.of(new BspKits.ItemRow("minecraft:diamond_sword", 2, "")),     // damageable: max stack 1
                    List.of(new BspKits.ItemRow("minecraft:bread", 1, "{not snbt")),    // garbled nbt
                    List.of(new BspKits.ItemRow("minecraft:bread", 1, "{a:\"" + "x".repeat(32 * 1024) + "\"}")), // oversized nbt
                    List.of(new BspKits.ItemRow("minecraft:bread", 1,
                            "{\"bsp_inventorysync:original\":{id:\"minecraft:diamond\",Count:1b}}")),
                    List.of(new BspKits.ItemRow("minecraft:shulker_box", 1,
                            "{BlockEntityTag:{Items:[{Slot:0b,id:\"bsp_core:shatter_totem\",Count:1b}]}}")),
                    List.of(new BspKits.ItemRow("minecraft:shulker_box", 1,
                            "{BlockEntityTag:{Items:[{Slot:0b,id:\"bsp_core:store_credit\",Count:1b,tag:{Serial:\"A1\"}}]}}")),
                    List.of(new BspKits.ItemRow("minecraft:shulker_box", 1,
                            "{BlockEntityTag:{Items:[{Slot:0b,id:\"minecraft:stone\",Count:1b,"
                                    + "tag:{\"bsp_inventorysync:original\":{id:\"minecraft:diamond\",Count:1b}}}]}}"))
            );
            // The first list pairs good bread with one unregistered row, so a single bad row
            // refuses the whole list; the last three lists show the check also reaches stacks
            // stored inside a shulker box.
            for (List<BspKits.ItemRow> rows : bad) {
                BspKits.Answer a = BspKits.setItems(server, id, rows, s0, BY);
                h.m_246336_(!a.ok() && a.key().equals("bad_item"), "refused: " + rows + " -> " + a);
            }

            // Too many stacks.
            List<BspKits.ItemRow> tooMany = new ArrayList<>();
            // The loop runs from 0 to maxItems inclusive, so it adds maxItems + 1 rows, one over
            // the limit; with a limit of 36 it would add 37.
            for (int i = 0; i <= Kits.maxItems(); i++) tooMany.add(bread);
            h.m_246336_(BspKits.setItems(server, id, tooMany, s0, BY).key().equals("too_many_items"),
                    "more stacks than the limit");

            // Too big to be sent back to the KITS tab.
            BspKits.ItemRow big = new BspKits.ItemRow("minecraft:paper", 1,
                    "{display:{Name:'\"" + "w".repeat(20_000) + "\"'}}");
            // The answer is too_large rather than bad_item, so each row passes the item checks and
            // only the size of the whole list fails.
            BspKits.Answer large = BspKits.setItems(server, id, List.of(big, big), s0, BY);
            h.m_246336_(!large.ok() && large.key().equals("too_large"),
                    "two big items are more than the KITS tab can send back: " + large);
            // None of the refusals above touched the stamp or the empty item list.
            h.m_246336_(stamp(server, id) == s0
                            && BspKits.detail(server, id).orElseThrow().items().isEmpty(),
                    "nothing refused changed the kit");

            // Good rows replace the items in order. The totem carries an
            // Owner; it must be stored without a tag.
            String owner = UUID.randomUUID().toString();
            String owned = "{Owner:\"" + owner + "\"}";
            // s0 is still valid here because every refusal left the stamp alone.
            BspKits.Answer ok = BspKits.setItems(server, id, List.of(
                    sword, bread, new BspKits.ItemRow("bsp_core:shatter_totem", 1, owned)), s0, BY);
            h.m_246336_(ok.ok() && ok.edited() > s0, "three stacks saved: " + ok);

            BspKits.Detail d = BspKits.detail(server, id).orElseThrow();
            // Rows come back in the order given, and bread equals its input, empty nbt included.
            h.m_246336_(d.items().size() == 3
                            && d.items().get(0).nbt().contains("sharpness")
                            && d.items().get(1).equals(bread),
                    "the rows read back: " + d.items());
            Kit k = Kits.kit(server, id);
            // Read from the stored Kit rather than from the detail rows, because the totem must
            // hold no tag at all: the Owner given in its row is dropped.
            h.m_246336_(k.items.get(2).m_150930_(ModItems.SHATTER_TOTEM.get()) && !k.items.get(2).m_41782_(),
                    "the totem is kept blank: " + k.items.get(2).m_41783_());

            // The icon: a real item replaces it with a count of one, an
            // unknown item is refused, and null clears it.
            BspKits.Answer icon = BspKits.setIcon(server, id, new BspKits.ItemRow("minecraft:bow", 5, ""), ok.edited(), BY);
            // The row asked for five bows; the icon reads back with a count of one.
            BspKits.ItemRow bow = BspKits.detail(server, id).orElseThrow().icon();
            h.m_246336_(icon.ok() && bow.item().equals("minecraft:bow") && bow.count() == 1,
                    "the icon set, count 1 (a damageable item reads back with Damage:0): " + bow);
            h.m_246336_(BspKits.setIcon(server, id, new BspKits.ItemRow("nomod:icon", 1, ""), icon.edited(), BY)
                            .key().equals("bad_item"), "an unknown icon is refused");

            // Null is a valid icon value and clears it, leaving an empty item id.
            BspKits.Answer cleared = BspKits.setIcon(server, id, null, icon.edited(), BY);
            h.m_246336_(cleared.ok() && BspKits.detail(server, id).orElseThrow().icon().item().isEmpty(),
                    "null clears the icon");

            // Empty list = empty the kit.
            BspKits.Answer empty = BspKits.setItems(server, id, List.of(), cleared.edited(), BY);
            // An empty list is accepted and empties the kit, unlike the refused lists above.
            h.m_246336_(empty.ok() && BspKits.detail(server, id).orElseThrow().items().isEmpty(),
                    "an empty list empties the kit");
        } finally {
            cleanUp(server, id);
        }
        h.m_177412_();
    }

    // ---- setEnabled / copy / the unreadable kit -------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void kit_api_switch_copy_and_kits_with_unreadable_items(GameTestHelper h) {
        MinecraftServer server = server(h);
        // The two prefixes differ, so id and copyId cannot collide even if both calls read the
        // same nanosecond clock.
        String id = freshId("orig");
        String copyId = freshId("copy");
        try {
            BspKits.create(server, id, "Original", BY);
            BspKits.Answer filled = BspKits.setItems(server, id,
                    List.of(new BspKits.ItemRow("minecraft:apple", 3, "")), stamp(server, id), BY);
            // Each change feeds its answer's stamp to the next, since the one before it is stale
            // once a save succeeds.
            long at = BspKits.set(server, id, "price", "40", filled.edited(), BY).edited();
            at = BspKits.set(server, id, "ranks", "vip", at, BY).edited();

            BspKits.Answer on = BspKits.setEnabled(server, id, true, at, BY);
            h.m_246336_(on.ok() && BspKits.detail(server, id).orElseThrow().enabled(), "switched on");
            // at predates the switch-on, so reusing it is stale.
            h.m_246336_(BspKits.setEnabled(server, id, false, at, BY).key().equals("stale"),
                    "the switch checks the stamp too");

            // Copy: settings and items are copied and the copy is made off;
            // the times taken stay with the original.
            Kits.kit(server, id).taken = 7;
            // Copy refuses a missing source, a target id already in use (here the source itself)
            // and a one-letter target id.
            h.m_246336_(BspKits.copy(server, "no_such_kit_y", copyId, "C", BY).key().equals("no_kit"), "copy of nothing");
            h.m_246336_(BspKits.copy(server, id, id, "C", BY).key().equals("taken"), "copy onto an id in use");
            h.m_246336_(BspKits.copy(server, id, "x", "C", BY).key().equals("bad_id"), "copy to a bad id");

            // Copy takes no stamp, unlike the change calls.
            BspKits.Answer c = BspKits.copy(server, id, copyId, "Copy of it", BY);
            h.m_246336_(c.ok() && c.key().equals("created") && c.kit().equals(copyId), "copied: " + c);
            BspKits.Detail o = BspKits.detail(server, id).orElseThrow();
            BspKits.Detail d = BspKits.detail(server, copyId).orElseThrow();
            h.m_246336_(!d.enabled() && d.name().equals("Copy of it") && d.items().equals(o.items())
                            && d.price() == 40L && d.ranks().equals(List.of("vip")),
                    "settings and items copied, made off");
            // The copy starts with no times taken and no last taker, while the original keeps its
            // 7.
            h.m_246336_(d.taken() == 0 && d.lastTakenBy().isEmpty() && o.taken() == 7,
                    "the times taken stay with the original");

            // A kit flagged with missing items refuses every change but delete,
            // and is left as it was.
            Kits.kit(server, id).missing = 1;
            // The stamp is read after the missing flag is set, so each refusal below is about the
            // flag and not a stale stamp.
            long now = stamp(server, id);
            h.m_246336_(BspKits.set(server, id, "price", "1", now, BY).key().equals("missing_items"), "set refused");
            h.m_246336_(BspKits.setItems(server, id, List.of(), now, BY).key().equals("missing_items"), "setItems refused");
            h.m_246336_(BspKits.setIcon(server, id, null, now, BY).key().equals("missing_items"), "setIcon refused");
            h.m_246336_(BspKits.setEnabled(server, id, false, now, BY).key().equals("missing_items"), "setEnabled refused");
            // Copy is refused too, although it would only write a new kit.
            h.m_246336_(BspKits.copy(server, id, freshId("copy2"), "C", BY).key().equals("missing_items"), "copy refused");
            h.m_246336_(stamp(server, id) == now && BspKits.detail(server, id).orElseThrow().price() == 40L,
                    "the kit is as it was");
            // Delete still works with the current stamp; cleanUp then finds nothing left under id.
            h.m_246336_(BspKits.delete(server, id, now, BY).ok(), "but it can be deleted");
        } finally {
            cleanUp(server, id, copyId);
        }
        h.m_177412_();
    }

    // ---- delete -----------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void kit_api_delete_checks_the_stamp_and_counts_who_was_owed_it(GameTestHelper h) {
        MinecraftServer server = server(h);
        String id = freshId("gone");
        // Two random players who are not online, so the kit stays owed to them.
        UUID away = UUID.randomUUID();
        // Random ids match no online player, so a give leaves the kit owed.
        UUID other = UUID.randomUUID();
        List<KitEvent.Changed> seen = new ArrayList<>();
        Consumer<KitEvent.Changed> listener = e -> {
            if (e.getKitId().equals(id)) seen.add(e);
        };
        try {
            BspKits.create(server, id, "Owed kit", BY);
            long at = BspKits.setItems(server, id,
                    List.of(new BspKits.ItemRow("minecraft:apple", 1, "")), stamp(server, id), BY).edited();
            // Both gives are made as ADMIN so the kit is owed to two players before the delete.
            h.m_246336_(Kits.give(server, away, id, KitEvent.How.ADMIN).ok()
                    && Kits.give(server, other, id, KitEvent.How.ADMIN).ok(),
                    "owed to two players who are not online");
            h.m_246336_(BspKits.owed(server, away).contains(id), "it is owed");

            // at - 1 differs from the current stamp, so delete refuses it.
            h.m_246336_(BspKits.delete(server, id, at - 1, BY).key().equals("stale"),
                    "an old stamp is refused");
            h.m_246336_(BspKits.delete(server, "no_such_kit_z", 0L, BY).key().equals("no_kit"), "no such kit");

            // Registered only now, after create, setItems and both gives, so seen holds nothing
            // but the delete's event.
            MinecraftForge.EVENT_BUS.addListener(listener);
            BspKits.Answer a = BspKits.delete(server, id, at, BY);
            // owed() counts both players, and the stamp is 0 because no kit remains.
            h.m_246336_(a.ok() && a.key().equals("deleted") && a.owed() == 2 && a.edited() == 0L,
                    "deleted, two were owed it: " + a);
            h.m_246336_(BspKits.detail(server, id).isEmpty() && !BspKits.owed(server, away).contains(id),
                    "gone, and no longer owed");
            h.m_246336_(seen.size() == 1 && seen.get(0).isDeleted(), "one delete event");
            // The same stamp now gives no_kit rather than stale: the missing kit is reported
            // first.
            h.m_246336_(BspKits.delete(server, id, at, BY).key().equals("no_kit"), "a second delete finds nothing");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
            cleanUp(server, id);
        }
        h.m_177412_();
    }

    // ---- the KITS tab's own writes keep the stamp --------------------------------

    /**
     * The KITS tab's SAVE must be refused, not applied, when the kit changed
     * under it, or was deleted meanwhile. A refused save writes nothing, and a
     * save whose stamp is still the kit's goes through and stamps a new one.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void kit_api_the_kits_tab_refuses_a_save_over_a_newer_kit(GameTestHelper h) {
        MinecraftServer server = server(h);
        // The mock creative player is the source of each tab packet.
        ServerPlayer admin = MockPlayers.serverPlayer(h, GameType.CREATIVE);
        String id = freshId("tab");
        try {
            // The tab opens the kit...
            BspKits.create(server, id, "Tab kit", BY);
            // A copy taken at create plays the tab's open draft and keeps the stamp from when it
            // was opened.
            Kit opened = Kits.kit(server, id).copy();

            // ...and a panel operator changes a setting meanwhile.
            h.m_246336_(BspKits.set(server, id, "price", "99", opened.edited, BY).ok(),
                    "the panel's change");

            // The tab saves its old draft: refused whole.
            opened.description = "From the tab";
            // The false flag marks a save over an existing kit, as opposed to true for the new kit
            // at the end.
            String note = KitAdmin.apply(admin, KitEditPacket.save(opened.save(), false));
            h.m_246336_(note.equals("stale"), "the tab's SAVE over the newer kit is refused: " + note);
            Kit now = Kits.kit(server, id);
            // The refusal wrote nothing: the panel's price stands and the draft's description did
            // not land.
            h.m_246336_(now.price == 99L && now.description.isEmpty(),
                    "the panel's change stands");

            // A draft taken after the panel's write carries the current stamp.
            Kit again = now.copy();
            // This copy is taken after the panel's write, so it carries price 99 and the current
            // stamp.
            again.description = "From the tab";
            h.m_246336_(KitAdmin.apply(admin, KitEditPacket.save(again.save(), false)).equals("saved"),
                    "a fresh draft saves");
            h.m_246336_(Kits.kit(server, id).description.equals("From the tab")
                            && Kits.kit(server, id).price == 99L
                            && Kits.kit(server, id).edited > now.edited,
                    "both changes kept");

            // A save of a kit that was deleted meanwhile is stale too: nothing
            // is written and the kit stays deleted.
            Kit open2 = Kits.kit(server, id).copy();
            // The delete uses the draft's own stamp, which is still current, so it succeeds and
            // leaves the draft pointing at no kit.
            BspKits.delete(server, id, open2.edited, BY);
            h.m_246336_(KitAdmin.apply(admin, KitEditPacket.save(open2.save(), false)).equals("stale"),
                    "a save of a kit deleted meanwhile is refused");
            // The refused save did not bring the deleted kit back.
            h.m_246336_(Kits.kit(server, id) == null, "and the kit stays deleted");

            // A new kit is never stale.
            Kit made = new Kit(id, "Tab kit again", System.currentTimeMillis());
            // A save flagged as new goes through under the just-deleted id, since there is no
            // stored stamp to compare with.
            h.m_246336_(KitAdmin.apply(admin, KitEditPacket.save(made.save(), true)).equals("saved"),
                    "a new kit is never stale");
        } finally {
            cleanUp(server, id);
        }
        // The closing helper call sits after the finally block, so cleanup has already run when it
        // is reached.
        h.m_177412_();
    }
}
