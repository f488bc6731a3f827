/*
 * Drives the shop commands, the shop screen's action packets, the sell-here box and a vendor
 * post's figure on one host holding alice and bob. Each test starts from the shop "farm" built in
 * the setup, whose only card, index 0, is a vendor post bought at 100 and sold back at 50. From
 * the asserts, bob starts with 550 pieces, so one purchase leaves him at 450. Two tests fake the
 * time with Shops.useClock and one swaps Admins.adminSource, and the after-each step undoes both.
 */
package com.tortavik.bsp_core.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.network.ShopActionPacket;
import com.tortavik.bsp_core.network.VendorConfigPacket;
import com.tortavik.bsp_core.network.VendorUsePacket;
import com.tortavik.bsp_core.registry.ModItems;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /shop authoring and trading, the shop screen's packets, the sell-here box, a vendor figure's use, a rotation announced. */
class ShopTest extends HostTest {

    /** alice (an operator) makes shop "farm" with one card: a vendor post, bought at 100, sold at 50. */
    @BeforeEach
    void farm() {
        start("alice", "bob");
        // Only alice is made an operator; bob stays a plain player, which is why his /shop create
        // is refused later.
        host.run("console", "/op alice");
        has(host.run("console", "/shop create farm Farm Shop"), "[console] message.bsp_core.shop.created[farm, Farm Shop, farm, farm]");
        host.run("console", "/give alice bsp_core:vendor_post");
        host.run("alice", "/hold bsp_core:vendor_post");
        // The card takes the item alice holds, so the give and hold must come first; the 0 in the
        // message matches the card index that later commands pass.
        mentions(host.run("alice", "/shop add farm 100 50"), "message.bsp_core.shop.added[1 block.bsp_core.vendor_post, farm, 0]");
        host.run("console", "/shop set farm enabled on");
    }

    /**
     * Shops.useClock and Admins.adminSource are static, so a clock or admin rule left set by one
     * test would carry into the next.
     */
    @AfterEach
    void clocks() {
        Shops.useClock(null);
        Admins.adminSource = null;
    }

    @Test
    void commandsAuthorAndTrade() {
        has(host.run("console", "/shop list"), "[console] farm  Farm Shop  shop  1 items");
        // The 100 pieces take bob from 550 to 450, the last number in the message.
        has(host.run("bob", "/shop buy farm 0 1"), "[bob] message.bsp_core.shop.bought[1, 100, 450]");
        assertEquals(1, count("bob", ModItems.VENDOR_POST.get()));
        assertEquals(50, Bank.pieces(host.server, Market.POT), "half a purchase goes to the lottery pot");
        // Selling back at 50 brings bob to 450 + 50 = 500.
        has(host.run("bob", "/shop sell farm 0 1"), "[bob] message.bsp_core.shop.sold[1, 50, 500]");
        assertEquals(0, count("bob", ModItems.VENDOR_POST.get()));
        has(host.run("bob", "/shop buy nowhere 0 1"), "[bob] message.bsp_core.shop.no_shop[nowhere]");
        // bob is no operator, so authoring is refused with an argument error.
        mentions(host.run("bob", "/shop create other Other"), "Incorrect argument");
        mentions(host.run("alice", "/shop item farm 0 note Fresh|from the farm"), "message.bsp_core.shop.note_set");
        has(host.run("bob", "/shop open farm"), "[bob] opened bsp_core:shop");

        // One buy at 100 and one sale at 50 lie behind these totals: 50, 100 and their difference,
        // 50 − 100 = −50.
        mentions(host.run("console", "/shop report"), "message.bsp_core.shop.report_total[50, 100, -50]");
        mentions(host.run("console", "/shop export farm farmfile"), "message.bsp_core.shop.export_done");
        assertTrue(Files.isRegularFile(world.resolve("config/bsp_core/shops/farmfile.json")));
        mentions(host.run("console", "/shop import farmfile"), "message.bsp_core.shop.import_done");
        has(host.run("console", "/shop list"), "[console] farm  Farm Shop  shop  1 items");
        // The id is given in upper case yet deletes farm, so shop ids are matched regardless of
        // case.
        has(host.run("console", "/shop delete FARM"), "[console] message.bsp_core.shop.deleted[farm]");
    }

    @Test
    void aBroadcastingRotatingShopAnnouncesItsDrawUnopened() {
        Shops.create(host.server, "daily", "Daily", Shop.Kind.ROTATING);
        host.run("console", "/give alice bsp_core:vendor_post");
        host.run("alice", "/shop add daily 100 50");
        // Broadcast makes the rotation reach every player, bob among them, although he never opens
        // the shop.
        host.run("console", "/shop set daily broadcast on");
        host.run("console", "/shop set daily enabled on");
        host.tick(20);
        assertTrue(host.take().stream().noneMatch(l -> l.contains("rotated_tag")), "the first draw is kept quiet");
        // 13 × 3,600,000 = 46,800,000 ms past now; the faked clock lets the next ticks see a later
        // rotation without waiting.
        long later = System.currentTimeMillis() + 13 * 3_600_000L;
        Shops.useClock(() -> later);
        host.tick(20);
        mentions(host.take(), "[bob] message.bsp_core.shop.rotated_tag");
    }

    @Test
    void theScreenBuysWithinLimitsAndRefills() {
        // Going by the asserts below, this stock setting lets each player buy only one post until
        // a refill.
        host.run("alice", "/shop item farm 0 stock -1 1 0");
        // The refill is per player and hourly, which the 61-minute jump below passes.
        mentions(host.run("alice", "/shop item farm 0 refill stockplayer 1h"), "message.bsp_core.shop.refill_set");
        host.run("bob", "/shop open farm");
        // Kept so the end can check that buying through the screen leaves the same menu open.
        ShopMenu menu = assertInstanceOf(ShopMenu.class, host.player("bob").f_36096_);
        host.send("bob", new ShopActionPacket(ShopActionPacket.Action.BUY, 0, 1, 0));
        assertEquals(450, pieces("bob"));
        host.send("bob", new ShopActionPacket(ShopActionPacket.Action.BUY, 0, 1, 0));
        assertEquals(450, pieces("bob"), "one a player until the refill");
        assertEquals(1, count("bob", ModItems.VENDOR_POST.get()));
        // 61 × 60,000 = 3,660,000 ms, one minute past the hour the refill waits for.
        long later = System.currentTimeMillis() + 61 * 60_000L;
        Shops.useClock(() -> later);
        host.send("bob", new ShopActionPacket(ShopActionPacket.Action.BUY, 0, 1, 0));
        // The refilled stock lets bob buy again: 450 − 100 = 350, two posts held and the pot at 2
        // × 50 = 100.
        assertEquals(350, pieces("bob"));
        assertEquals(2, count("bob", ModItems.VENDOR_POST.get()));
        assertEquals(100, Bank.pieces(host.server, Market.POT));
        assertEquals(menu, host.player("bob").f_36096_);
    }

    @Test
    void theSellHereBoxSellsWhatTheShopTakes() {
        host.run("bob", "/shop buy farm 0 1");
        host.run("bob", "/shop open farm");
        // From the shop screen, SELL_HERE replaces bob's open menu with the sell-here box.
        host.send("bob", new ShopActionPacket(ShopActionPacket.Action.SELL_HERE, 0, 0, 0));
        ServerPlayer bob = host.player("bob");
        SellHereMenu box = assertInstanceOf(SellHereMenu.class, bob.f_36096_);
        // Every vendor post stack moves from bob's inventory into slot 0 of the box and its slot
        // is emptied, so any sale can only come from the box.
        for (int i = 0; i < bob.m_150109_().m_6643_(); i++) {
            if (!bob.m_150109_().m_8020_(i).m_150930_(ModItems.VENDOR_POST.get())) continue;
            box.grid.setStackInSlot(0, bob.m_150109_().m_8020_(i));
            bob.m_150109_().m_6836_(i, ItemStack.f_41583_);
        }
        // After this call and one tick the box is settled: the post is gone and bob has 450 + 50 =
        // 500.
        bob.m_6915_();
        host.tick(1);
        assertEquals(0, count("bob", ModItems.VENDOR_POST.get()));
        assertEquals(500, pieces("bob"));
        mentions(host.take(), "[bob] message.bsp_core.shop.sold_all[1, 50, 500]");
    }

    @Test
    void aHiddenCardBuysNothing() {
        // Hides card 0 straight in the ledger; the shop then takes no vendor post by either path.
        Shops.ledger(host.server).shop("farm").item(0).hidden = true;
        host.run("console", "/give bob bsp_core:vendor_post");
        // bob holds one post from the give, and the refused sale leaves it with him.
        has(host.run("bob", "/shop sell farm 0 1"), "[bob] message.bsp_core.shop.not_bought");
        host.run("bob", "/shop open farm");
        host.send("bob", new ShopActionPacket(ShopActionPacket.Action.SELL_HERE, 0, 0, 0));
        ServerPlayer bob = host.player("bob");
        assertInstanceOf(SellHereMenu.class, bob.f_36096_).grid.setStackInSlot(0, new ItemStack(ModItems.VENDOR_POST.get()));
        bob.m_6915_();
        host.tick(1);
        // Both posts are back with bob, so the box returns what it cannot sell, and his 550 pieces
        // are untouched.
        assertEquals(2, count("bob", ModItems.VENDOR_POST.get()));
        assertEquals(550, pieces("bob"));
    }

    @Test
    void aVendorFigureOpensItsPostsShop() {
        // Counts alice alone as an admin by her profile name, letting her open and configure the
        // vendor at the post.
        Admins.adminSource = p -> p.m_36316_().getName().equals("alice");
        BlockPos post = new BlockPos(2, 0, 0);
        host.run("console", "/setblock 2 0 0 bsp_core:vendor_post");
        has(host.run("alice", "/use 2 0 0"), "[alice] opened bsp_core:vendor");
        // Binds the post alice has open to shop farm, with open hours loaded from an empty tag and
        // a villager figure.
        host.send("alice", new VendorConfigPacket("farm", OpenHours.load(new CompoundTag()), "minecraft:villager", "", 0));
        List<String> used = host.send("bob", new VendorUsePacket(post));
        has(used, "[bob] opened bsp_core:shop");
        // The shop menu records the post it was opened from.
        assertEquals(post, assertInstanceOf(ShopMenu.class, host.player("bob").f_36096_).at);

        host.player("bob").m_6915_();
        host.player("bob").m_6034_(40, 0, 0);
        // After the two calls above, a second use of the same post must open nothing.
        assertTrue(host.send("bob", new VendorUsePacket(post)).stream().noneMatch(l -> l.contains("opened")));
    }
}
