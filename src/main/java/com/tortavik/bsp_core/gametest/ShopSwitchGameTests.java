package com.tortavik.bsp_core.gametest;

import com.google.gson.JsonObject;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.network.ShopConfigActionPacket;
import com.tortavik.bsp_core.network.ShopConfigDataPacket;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.shop.MarketStallBlock;
import com.tortavik.bsp_core.shop.MarketStallBlockEntity;
import com.tortavik.bsp_core.shop.OpenHours;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopConfigMenu;
import com.tortavik.bsp_core.shop.ShopExport;
import com.tortavik.bsp_core.shop.ShopImport;
import com.tortavik.bsp_core.shop.ShopItem;
import com.tortavik.bsp_core.shop.ShopLedger;
import com.tortavik.bsp_core.shop.ShopListMenu;
import com.tortavik.bsp_core.shop.ShopMenu;
import com.tortavik.bsp_core.shop.ShopOpener;
import com.tortavik.bsp_core.shop.Shops;
import com.tortavik.bsp_core.shop.StallDisplayBlockEntity;
import com.tortavik.bsp_core.shop.VendorPostBlock;
import com.tortavik.bsp_core.shop.VendorPostBlockEntity;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The off switch on a shop: every shop is born off, an off shop and every section under it is
 * closed for players, and the close holds across the stall, the vendor post, the stall display
 * and the Shopping Network. A section has no switch of its own: it follows its top.
 * Deleting a shop takes its whole section tree with it; nothing is left orphaned on a parent.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class ShopSwitchGameTests {

    private static final String EMPTY = "empty";

    /**
     * Hex of the nano clock keeps every id unique per run, so tests sharing one server never meet
     * each other's shops. At most 16 hex digits, so "sw_import_" plus a tag stays within 26 chars,
     * under the 32-char id the summary test treats as the longest.
     */
    private static String tag() {
        return Long.toHexString(System.nanoTime());
    }

    /**
     * A card with only a buy price set; everything else keeps the ShopItem defaults.
     */
    private static ShopItem card(Item item, long buy) {
        ShopItem it = new ShopItem();
        it.stack = new ItemStack(item);
        it.buy = buy;
        return it;
    }

    /**
     * A section card links a section by its id; the stack here is only what the card shows.
     */
    private static ShopItem sectionCard(String section) {
        ShopItem it = new ShopItem();
        it.stack = new ItemStack(Items.f_42009_);
        it.section = section;
        return it;
    }

    // ---- a new shop is off; a record from before the switch existed reads as on ----

    /**
     * The switch in data: a new shop, also one made in the Workbench, is off until someone
     * turns it on; a record that never had the field (a shop saved before the switch existed)
     * reads as on, so existing shops don't go dark; off survives a save and a load, and the
     * export and import keep it.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_new_shop_starts_off_and_a_record_from_before_the_switch_reads_as_on(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();

        // a brand-new shop is off
        Shop made = Shops.create(server, "sw_new_" + tag, "New", Shop.Kind.SHOP);
        // The finally removes all three ids and the import files even when a step throws, so a
        // failed run leaves nothing behind for the next.
        try {
            // Checks both the stored field and Shops.off, the derived answer players get. The null
            // guard is there because create can return null.
            h.m_246336_(made != null && !made.enabled && Shops.off(server, made), "a new shop is made off");

            // the Workbench's create does the same
            h.m_246336_(ShopConfigActionPacket.apply(server, null, new ShopConfigActionPacket(
                            ShopConfigActionPacket.Action.CREATE, "sw_wb_" + tag, "SHOP", 0, 0), "").equals("created")
                            && !Shops.ledger(server).shop("sw_wb_" + tag).enabled,
                    "so is one made in the Workbench");

            // a record that never had the field reads as on (the backward-compatible default)
            CompoundTag old = made.save();
            // Dropping the key makes this record look like one saved before the switch; load must
            // then default to on.
            old.m_128473_("Enabled");
            h.m_246336_(Shop.load(old).enabled, "a record saved before the switch existed is on");

            // off survives a save and a load
            made.enabled = false;
            h.m_246336_(!Shop.load(made.save()).enabled, "off survives a save and load");

            // the export keeps the switch, and so does an import of a file from before there was one
            JsonObject json = ShopExport.write(List.of(made));
            h.m_246336_(!json.getAsJsonArray("shops").get(0).getAsJsonObject().get("enabled").getAsBoolean(),
                    "the export writes enabled");
            // a file from before the switch has no enabled field; it is imported under a new id
            String file = "sw_import_" + tag;
            // A second export gives a tree that can be edited without touching the one checked
            // above. The id is changed so the import cannot land on the shop made above.
            JsonObject root = ShopExport.write(List.of(made));
            JsonObject o = root.getAsJsonArray("shops").get(0).getAsJsonObject();
            o.remove("enabled");
            o.addProperty("id", "sw_imp_" + tag);
            // The import folder may not exist yet on a fresh server.
            Files.createDirectories(ShopImport.folder());
            Files.writeString(ShopImport.file(file), root.toString());
            ShopImport.Result r = ShopImport.run(server, file, false);
            h.m_246336_(r.ok() && Shops.ledger(server).shop("sw_imp_" + tag).enabled,
                    "a file from before the switch imports on: " + r.errors());
            // The same id is imported again, so this also shows that an import over an existing
            // shop takes the file's switch.
            o.addProperty("enabled", false);
            Files.writeString(ShopImport.file(file), root.toString());
            r = ShopImport.run(server, file, false);
            h.m_246336_(r.ok() && !Shops.ledger(server).shop("sw_imp_" + tag).enabled,
                    "enabled false in the file imports off: " + r.errors());
        } catch (IOException e) {
            // The test method declares no checked exceptions, so file errors are rethrown
            // unchecked.
            throw new RuntimeException(e);
        } finally {
            // Deleting an id that was never made is harmless; a missing shop deletes nothing, as
            // the delete test checks.
            for (String id : List.of("sw_new_" + tag, "sw_wb_" + tag, "sw_imp_" + tag)) {
                Shops.delete(server, id);
            }
            deleteImport("sw_import_" + tag);
        }
        h.m_177412_();
    }

    // ---- off: closed for everyone, sections included, a player in it kicked out ----

    /**
     * Off is closed for players: the screen never opens, every trade but a test answers
     * closed_for_changes, and the shop leaves the Shopping Network. The top switch closes its
     * section with it, and a player already in it is sent out when it turns off. On again and
     * a player buys again.
     */
    @GameTest(m_177046_ = EMPTY)
    public void an_off_shop_never_trades_opens_or_lists_and_its_sections_follow_it(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        Shop[] t = tree(server, tag);
        Shop top = t[0];
        Shop sub = t[1];

        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // Funds are given so that no buy below is refused for money; the switch alone decides each
        // outcome.
        Bank.ensure(server, player.m_20148_(), "Sam", ignored -> { });
        Bank.give(server, player.m_20148_(), 1000L, BankTransaction.Type.ADMIN,
                "test", "", r -> { });

        // The expected list is in call order, so each trade's callback must have run before the
        // next trade is made.
        List<String> keys = new ArrayList<>();
        try {
            // a section has no switch of its own, neither directly nor in the Workbench
            h.m_246336_(Shops.setEnabled(server, sub, false).equals("not_top") && !Shops.off(server, sub),
                    "a section has no switch of its own");
            // The target id is the section's, the same refusal through the Workbench's SET.
            h.m_246336_(ShopConfigActionPacket.apply(server, null, new ShopConfigActionPacket(
                            ShopConfigActionPacket.Action.SET, "enabled", "false", 0, 0), sub.id).equals("not_top"),
                    "nor in the Workbench");

            // on: the shop opens
            ShopOpener.open(player, top, null);
            h.m_246336_(player.f_36096_ instanceof ShopMenu open && open.shopId.equals(top.id), "on: the shop opens");

            // off: the shop and its section are closed, and so is the screen someone is in
            h.m_246336_(Shops.setEnabled(server, top, false).equals("saved") && Shops.off(server, top)
                    && Shops.off(server, sub), "off, and its section with it");
            // Closing is driven by closeOff over the given players, so the player in the shop must
            // be in that list.
            ShopOpener.closeOff(server, List.of(player));
            h.m_246336_(!(player.f_36096_ instanceof ShopMenu), "a player in the shop has the screen closed when it turns off");
            ShopOpener.open(player, top, null);
            ShopOpener.open(player, sub, null);
            h.m_246336_(!(player.f_36096_ instanceof ShopMenu), "an off shop and its section never open for a player");
            ShopOpener.open(player, sub, null, false, null, true);
            h.m_246336_(player.f_36096_ instanceof ShopMenu opened && opened.test,
                    "the Workbench's TEST still opens it");
            player.m_6915_();

            // a buy, a sell in the section and a sell-all are refused; only a test buy goes through
            Shops.buy(server, player, top, 0, 1, false, o -> keys.add(o.key()));
            Shops.sell(server, player, sub, 0, 1, false, o -> keys.add(o.key()));
            Shops.sellAll(server, player, top, false, o -> keys.add(o.key()));
            // The "test:" prefix separates the test buy's key from the player keys in one list.
            Shops.buy(server, player, top, 0, 1, true, o -> keys.add("test:" + o.key()));
            h.m_246336_(keys.equals(List.of("closed_for_changes", "closed_for_changes",
                    "closed_for_changes", "test:test_bought")),
                    "off: every trade is refused but a test: " + keys);
            // The top was put on the network in tree(), so its absence here comes from the switch
            // alone.
            h.m_246336_(ShopListMenu.remote(server, h.m_177100_()).stream()
                            .noneMatch(e -> e.id().equals(top.id)),
                    "an off shop is not on the Shopping Network");

            // on again: the Workbench turns it back on, and the same buy goes through again
            h.m_246336_(ShopConfigActionPacket.apply(server, null, new ShopConfigActionPacket(
                            ShopConfigActionPacket.Action.SET, "enabled", "true", 0, 0), top.id)
                            .equals("saved") && !Shops.off(server, sub), "the Workbench turns it on again");
            h.m_246336_(ShopListMenu.remote(server, h.m_177100_()).stream().anyMatch(e -> e.id().equals(top.id)),
                    "on: back on the network");
            keys.clear();
            Shops.buy(server, player, top, 0, 1, false, o -> keys.add(o.key()));
            h.m_246336_(keys.equals(List.of("bought")), "on: a player buys again: " + keys);
        } finally {
            // Deleting the top takes the section with it, so one delete cleans up the whole tree.
            Shops.delete(server, top.id);
        }
        h.m_177412_();
    }

    // ---- a section card into an off tree ----

    /**
     * A card in another shop linking a section whose top is off reaches none of that
     * section's cards; while the top is on, it does.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_section_card_into_a_switched_off_tree_shows_nothing_to_players(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        Shop[] t = tree(server, tag);                                       // top → sub

        // another shop linking the section by a card
        Shop other = ShopTestKit.on(server, "sw_other_" + tag, "Other", Shop.Kind.SHOP);
        // The card links a section of another tree, so reaching it depends on that tree's top, not
        // on this shop.
        other.add(sectionCard(t[1].id));
        Shops.save(server, other);
        try {
            // One timestamp for both calls, so open hours cannot change between on and off.
            long now = Shops.now();
            // This is an identity check: it holds only while reachable hands back the same Shop
            // instances that tree() saved.
            h.m_246336_(Shops.reachable(server, other, now).stream().anyMatch(c -> c.shop() == t[1]),
                    "on: the linked section's cards are reached");
            Shops.setEnabled(server, t[0], false);
            h.m_246336_(Shops.reachable(server, other, now).stream().noneMatch(c -> c.shop() == t[1]),
                    "off: they are not");
        } finally {
            Shops.delete(server, t[0].id);
            Shops.delete(server, other.id);
        }
        h.m_177412_();
    }

    // ---- everything that opens a shop for a player honours the switch ----

    /**
     * An off shop's stall is closed with nothing stocked, its vendor post is closed and its
     * lamp dark, the display floats nothing, and a click on the stall opens no screen. On again
     * and they open again.
     */
    @GameTest(m_177046_ = EMPTY)
    public void an_off_shop_darkens_its_stall_post_and_display(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        Shop[] t = tree(server, tag);                                       // top: an apple and the sub card
        Shop top = t[0];

        try {
            // the stall: two blocks over a lamp, linked to the shop, always open
            BlockPos lamp = new BlockPos(5, 1, 5);
            BlockPos lower = new BlockPos(5, 2, 5);
            BlockPos upper = new BlockPos(5, 3, 5);
            h.m_177245_(lamp, Blocks.f_50261_);
            BlockState state = ModBlocks.MARKET_STALL.get().m_49966_()
                    .m_61124_(MarketStallBlock.FACING, Direction.EAST);
            // Both halves are placed so the stall is whole; the block entity lives in the lower
            // half.
            h.m_177252_(lower, state);
            h.m_177252_(upper, state.m_61124_(MarketStallBlock.HALF, DoubleBlockHalf.UPPER));
            MarketStallBlockEntity stall = (MarketStallBlockEntity) h.m_177347_(lower);
            stall.assign(top.id, OpenHours.ALWAYS, "", "");

            // the vendor post, on its own lamp, linked to the same shop
            BlockPos postLamp = new BlockPos(9, 1, 9);
            BlockPos post = postLamp.m_7494_();
            h.m_177245_(postLamp, Blocks.f_50261_);
            h.m_177252_(post, ModBlocks.VENDOR_POST.get().m_49966_());
            VendorPostBlockEntity postBe = (VendorPostBlockEntity) h.m_177347_(post);
            postBe.set(top.id, OpenHours.ALWAYS, "minecraft:villager", "");

            // the display, linked to the same shop
            BlockPos displayPos = new BlockPos(7, 2, 5);
            h.m_177252_(displayPos, ModBlocks.STALL_DISPLAY.get().m_49966_());
            StallDisplayBlockEntity display = (StallDisplayBlockEntity) h.m_177347_(displayPos);
            display.linkShop(top.id);

            // The stall and post ticks are driven directly, 20 passes each, so their open and
            // stocked state is settled before every check. The display is refreshed once
            // explicitly.
            Runnable tick = () -> {
                for (int i = 0; i < 20; i++) {
                    MarketStallBlockEntity.serverTick(h.m_177100_(), h.m_177449_(lower), h.m_177232_(lower), stall);
                    VendorPostBlockEntity.serverTick(h.m_177100_(), h.m_177449_(post), h.m_177232_(post), postBe);
                }
                display.refreshNow();
            };

            tick.run();
            h.m_246336_(stall.open && stall.stocked && stall.shown.m_150930_(Items.f_42410_),
                    "on: the stall is open with the apple on its counter");
            h.m_246336_(h.m_177232_(post).m_61143_(VendorPostBlock.OPEN)
                    && h.m_177232_(postLamp).m_61143_(RedstoneLampBlock.f_55654_), "on: the post is open and powers its lamp");
            h.m_246336_(display.shopIfOpen(h.m_177100_()) != null && !display.shown.m_41619_(),
                    "on: the display floats a card");

            // off: every one of them is closed — the counter empties, the lamps go dark, the
            // card is gone, and a click opens no screen
            Shops.setEnabled(server, top, false);
            tick.run();
            h.m_246336_(!stall.open && !stall.stocked && stall.shown.m_41619_(), "off: the stall's lamps are dark and its counter empty");
            h.m_246336_(!h.m_177232_(post).m_61143_(VendorPostBlock.OPEN), "off: the post is closed");
            h.m_246336_(display.shopIfOpen(h.m_177100_()) == null
                    && display.shown.m_41619_(), "off: the display shows nothing");
            ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            // The stall's use is called directly with the player, the same path a click takes.
            MarketStallBlock.use(player, stall);
            h.m_246336_(!(player.f_36096_ instanceof ShopMenu), "off: a click on the stall opens nothing");

            // on again: the stall and the post open again
            Shops.setEnabled(server, top, true);
            tick.run();
            h.m_246336_(stall.open && stall.shown.m_150930_(Items.f_42410_)
                    && h.m_177232_(post).m_61143_(VendorPostBlock.OPEN), "on again: open again");
        } finally {
            Shops.delete(server, top.id);
        }
        h.m_177412_();
    }

    // ---- delete the whole section tree, and leave nothing under a parent ----

    /**
     * Deleting a shop deletes every section under it; its parent is saved with its stamp
     * bumped and the shop's card taken off its page, so nothing is left orphaned. Other
     * branches are kept in order. A section moved to the top starts off like a new shop.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_delete_takes_every_section_under_the_shop_and_its_card_on_the_parent(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        // root → [mid (leaf), side]: two levels, and a branch to keep
        Shop root = ShopTestKit.on(server, "del_root_" + tag, "Root", Shop.Kind.SHOP);
        Shop mid = ShopTestKit.on(server, "del_mid_" + tag, "Mid", Shop.Kind.SUB);
        Shop leaf = ShopTestKit.on(server, "del_leaf_" + tag, "Leaf", Shop.Kind.SUB);
        Shop side = ShopTestKit.on(server, "del_side_" + tag, "Side", Shop.Kind.SUB);
        mid.parent = root.id;
        leaf.parent = mid.id;
        side.parent = root.id;
        mid.add(sectionCard(leaf.id));
        // Page order: item, mid card, item, side card. After mid is deleted, indices 0, 1 and 2
        // must be item, item, side.
        root.add(card(Items.f_42410_, 1));
        root.add(sectionCard(mid.id));
        root.add(card(Items.f_42406_, 1));
        root.add(sectionCard(side.id));
        for (Shop s : List.of(leaf, mid, side, root)) {
            Shops.save(server, s);
        }

        try {
            // Captured before the delete; the parent's stamp must end strictly greater.
            long before = root.edited;
            // The list names the deleted shop first, then the sections under it.
            List<String> gone = Shops.delete(server, mid.id);
            ShopLedger ledger = Shops.ledger(server);
            h.m_246336_(gone.equals(List.of(mid.id, leaf.id))
                            && ledger.shop(mid.id) == null && ledger.shop(leaf.id) == null,
                    "the shop and its section are gone: " + gone);
            // the gone card left root's page; the rest kept their order
            h.m_246336_(root.all().size() == 3
                            && root.item(0).stack.m_150930_(Items.f_42410_)
                            && root.item(1).stack.m_150930_(Items.f_42406_)
                            && root.item(2).section.equals(side.id),
                    "its card left the parent's page, the rest kept in order");
            h.m_246336_(root.edited > before && ledger.shop(side.id) != null,
                    "the parent is saved with a new stamp; the other section stays");

            // a shop that was already gone deletes nothing
            h.m_246336_(Shops.delete(server, "no_such_" + tag).isEmpty(), "a missing shop deletes nothing");

            // and the Workbench's delete takes the sections too
            h.m_246336_(ShopConfigActionPacket.apply(server, null, new ShopConfigActionPacket(
                            ShopConfigActionPacket.Action.DELETE, "", "", 0, 0), root.id).equals("deleted")
                            && ledger.shop(root.id) == null && ledger.shop(side.id) == null,
                    "the Workbench's delete takes the sections too");

            // a section moved to the top starts off; its old top stays on
            Shop a = ShopTestKit.on(server, "del_a_" + tag, "A", Shop.Kind.SHOP);
            Shop b = ShopTestKit.on(server, "del_b_" + tag, "B", Shop.Kind.SUB);
            b.parent = a.id;
            Shops.save(server, b);
            // b was made on through the kit; once its parent is cleared it is a top of its own and
            // must start off, like create.
            h.m_246336_(ShopConfigActionPacket.apply(server, null, new ShopConfigActionPacket(
                            ShopConfigActionPacket.Action.SET, "parent", "", 0, 0), b.id).equals("saved")
                            && Shops.off(server, b) && !Shops.off(server, a),
                    "a section moved to the top starts off");
        } finally {
            // Some of these ids were already deleted above; deleting again is a no-op.
            for (String id : List.of(root.id, mid.id, leaf.id, side.id, "del_a_" + tag, "del_b_" + tag)) {
                Shops.delete(server, id);
            }
        }
        h.m_177412_();
    }

    // ---- the Workbench list carries the parent the browser draws ----

    /** Each shop's parent and switch survive the trip to the Workbench in its summary. */
    @GameTest(m_177046_ = EMPTY)
    public void the_workbench_list_carries_each_shops_parent_and_switch(GameTestHelper h) {
        // at its longest: a 32-char id with a 32-char parent, and a 64-char name
        List<ShopConfigMenu.Summary> list = List.of(
                new ShopConfigMenu.Summary("spring_sale", "Spring Sale", Shop.Kind.SHOP, 9, true, "", false),
                new ShopConfigMenu.Summary("spring_potions", "Spring Potions", Shop.Kind.SUB, 6, false,
                        "spring_sale", false),
                new ShopConfigMenu.Summary("x".repeat(32), "N".repeat(64), Shop.Kind.ROTATING, 54, true,
                        "y".repeat(32), true));
        // Only the summary list matters here; the other fields are left empty.
        ShopConfigDataPacket packet = new ShopConfigDataPacket(list, null, new int[0], new int[0], "saved",
                new String[0]);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Encode and decode through an in-memory buffer. The equals check needs Summary to compare
        // by value.
        ShopConfigDataPacket.encode(packet, buf);
        List<ShopConfigMenu.Summary> got = ShopConfigDataPacket.decode(buf).list();
        h.m_246336_(got.equals(list), "the parent and the switch reach the Workbench, at their longest too: " + got);
        h.m_177412_();
    }

    // ---- shared ----

    /** top → sub, with a card on each page. */
    private static Shop[] tree(MinecraftServer server, String tag) {
        // The section is saved before the top gains its card, so the card links an id already in
        // the ledger.
        Shop top = ShopTestKit.on(server, "sw_top_" + tag, "Switch Top", Shop.Kind.SHOP);
        Shop sub = ShopTestKit.on(server, "sw_sub_" + tag, "Switch Sub", Shop.Kind.SUB);
        sub.parent = top.id;
        sub.add(card(Items.f_42406_, 2));
        Shops.save(server, sub);
        top.add(card(Items.f_42410_, 3));
        top.add(sectionCard(sub.id));
        // Without this the Shopping Network checks could not tell off from never listed.
        top.remote = true;                                            // on the Shopping Network
        Shops.save(server, top);
        return new Shop[] {top, sub};
    }

    /**
     * The import writes a "-report.txt" beside the file; both are removed. Errors are ignored
     * because this is only cleanup.
     */
    static void deleteImport(String file) {
        try {
            Files.deleteIfExists(ShopImport.file(file));
            Files.deleteIfExists(ShopImport.folder().resolve(file + "-report.txt"));
        } catch (IOException ignored) {
        }
    }

    // ---- a section with no parent is off, and a shop gone closes its screen ----

    /**
     * Off follows the chain up to the top, so a section whose top is gone is off. And a shop
     * that disappears closes the screen of anyone looking at it.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_section_whose_parent_is_gone_is_off_and_a_gone_shop_closes_its_screen(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        String tag = tag();
        Shop[] t = tree(server, tag);
        Shop top = t[0];
        Shop sub = t[1];
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        try {
            h.m_246336_(!Shops.off(server, sub), "under its on top shop: on");
            // the top is pulled out of the ledger: the chain is broken at the missing parent
            Shops.ledger(server).remove(top.id);
            h.m_246336_(Shops.off(server, sub)
                            && Shops.setEnabled(server, sub, true).equals("not_top"),
                    "its parent gone: off, and no switch of its own");
            ShopOpener.open(player, sub, null);
            h.m_246336_(!(player.f_36096_ instanceof ShopMenu), "it never opens for a player");
            // The same top object goes back, restoring the chain.
            Shops.ledger(server).put(top);
            ShopOpener.open(player, sub, null);
            h.m_246336_(player.f_36096_ instanceof ShopMenu, "its parent back: it opens");

            // the shop gone while someone looks at it: the screen closes
            Shops.ledger(server).remove(sub.id);
            ShopOpener.closeOff(server, List.of(player));
            h.m_246336_(!(player.f_36096_ instanceof ShopMenu), "a shop gone closes the screen of a player in it");
        } finally {
            Shops.delete(server, top.id);
            // The section is deleted on its own too, since it was pulled out of the ledger and may
            // no longer be found under the top.
            Shops.delete(server, sub.id);
        }
        h.m_177412_();
    }
}
