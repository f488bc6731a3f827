/*
 * Builds and opens a read-only menu that shows one shop's listings at a display stall, along with
 * the id and name of every non-SUB shop. On the server, open measures the fixed part of the open
 * payload and lets pinnable fill the remaining byte budget with listings. It then gives the menu
 * both the client-bound Picks and the server-only Cards. write encodes the payload, and read
 * rebuilds the menu on the client from it in the same field order.
 */
package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.registry.ModMenus;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

// Read-only container listing the shop items a display stall can show.
public class StallDisplayMenu extends AbstractContainerMenu {

    // Open payload byte budget.
    static final int OPEN_BYTES = 32_000;
    public final BlockPos pos;
    public final String shopId;
    public final String shopName;

    // One shop item to be displayed on the client, with its listing index.
    public record Pick(int index, ItemStack stack) {
    }

    /**
     * Client-visible listings. Each Pick.index is the position of its card in cards, so a client
     * index k refers to cards.get(k) on the server.
     */
    public final List<Pick> items = new ArrayList<>();
    /**
     * Each entry is {shop id, shop name}, written with 32- and 64-character caps.
     */
    public final List<String[]> shops = new ArrayList<>();
    /**
     * Listings that fit the open packet, server-side only.
     **/
    public final List<Shops.Card> cards = new ArrayList<>();

    /**
     * Copies the given lists. cards stays empty here and is filled only by the provider in open,
     * so a menu built by read has no cards.
     */
    public StallDisplayMenu(int id, Inventory inv, BlockPos pos,
                            String shopId, String shopName,
                            List<Pick> items, List<String[]> shops) {
        super(ModMenus.STALL_DISPLAY.get(), id);
        this.pos = pos;
        this.shopId = shopId;
        this.shopName = shopName;
        this.items.addAll(items);
        this.shops.addAll(shops);
    }


    /**
     * Reads fields in exactly the order write emits them: position, shop id, shop name, the Pick
     * count and its pairs, then the shop count and its id/name pairs. Changing one side without
     * the other desynchronises the payload.
     */
    public static StallDisplayMenu read(int id, Inventory inv, FriendlyByteBuf buf) {
        var pos = buf.m_130135_();
        var shopId = buf.m_130136_(32);
        var shopName = buf.m_130136_(64);
        int n = buf.m_130242_();
        var items = new ArrayList<Pick>();
        for (int i = 0; i < n; i++) {
            // The index is read before the stack, mirroring write, because Java evaluates
            // constructor arguments left to right.
            items.add(new Pick(buf.m_130242_(), buf.m_130267_()));
        }
        int s = buf.m_130242_();
        var shops = new ArrayList<String[]>();
        for (int i = 0; i < s; i++) {
            shops.add(new String[]{buf.m_130136_(32), buf.m_130136_(64)});
        }
        return new StallDisplayMenu(id, inv, pos, shopId, shopName, items, shops);
    }


    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Shift-click never moves a stack; it always returns the empty stack.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid while the squared distance from the player to the block centre is
        // under 64, that is, within 8 blocks.
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) < 64;
    }


    /**
     * The shop's listings whose items fit the open packet, server side.
     */
    public static List<Shops.Card> pinnable(ServerPlayer sp, StallDisplayBlockEntity display, int bytes) {
        var shop = display.shop(sp.m_284548_());
        var out = new ArrayList<Shops.Card>();
        // A shop that does not resolve yields an empty list, so the menu opens with no items.
        if (shop == null) return out;
        // The scratch buffer accumulates every accepted listing, so its writerIndex is the running
        // payload size.
        var scratch = new FriendlyByteBuf(Unpooled.buffer());
        for (var c : Shops.reachable(sp.f_8924_, shop, Shops.now())) {
            // Writes out.size() as the index, the same value open later stores in each Pick, so
            // the measured bytes match what write sends.
            scratch.m_130130_(out.size());
            scratch.m_130055_(c.shop().item(c.index()).stack);
            // Stops at the first listing that overflows; later, smaller listings are not tried.
            // For example, with a budget of 100, three cards reach 90 and a fourth that takes it
            // to 120 breaks with three cards.
            if (scratch.writerIndex() > bytes) break;
            out.add(c);
        }
        return out;
    }


    public static void open(ServerPlayer sp, StallDisplayBlockEntity display) {
        var shop = display.shop(sp.m_284548_());
        String shopId = display.shopId;
        String name = shop == null ? "" : shop.name;

        var shops = new ArrayList<String[]>();
        for (var s : Shops.ledger(sp.f_8924_).all().values()) {
            if (s.kind != Shop.Kind.SUB) shops.add(new String[]{s.id, s.name});
        }

        var pos = display.m_58899_();
        {
            // Encodes everything except the listings, using an empty Pick list, to measure the
            // fixed cost.
            var head = new FriendlyByteBuf(Unpooled.buffer());
            write(head, pos, shopId, name, List.of(), shops);
            // The listing budget is 32000 minus that fixed size minus five spare bytes; for
            // example, a 1200-byte head leaves 30795.
            var cards = pinnable(sp, display, OPEN_BYTES - head.writerIndex() - 5);

            var items = new ArrayList<Pick>();
            // Pick k points at cards.get(k), keeping client indices aligned with the server-only
            // cards list.
            for (int k = 0; k < cards.size(); k++) {
                items.add(new Pick(k, cards.get(k).shop().item(cards.get(k).index()).stack));
            }

            NetworkHooks.openScreen(sp,
                    new SimpleMenuProvider((id, inv, p) -> {
                        // The provider runs on the server and attaches the cards there; the client
                        // copy never receives them.
                        var menu = new StallDisplayMenu(id, inv, pos, shopId, name, items, shops);
                        menu.cards.addAll(cards);
                        return menu;
                    }, Component.m_237115_("gui.bsp_core.display.title")),
                    buf -> write(buf, pos, shopId, name, items, shops));
        }
    }

    /**
     * Field order and length caps here must stay identical to read.
     */
    private static void write(FriendlyByteBuf buf, BlockPos pos, String shopId, String name,
                              List<Pick> items, List<String[]> shops) {
        buf.m_130064_(pos);
        buf.m_130072_(shopId, 32);
        buf.m_130072_(name, 64);
        buf.m_130130_(items.size());
        for (var p : items) {
            buf.m_130130_(p.index);
            buf.m_130055_(p.stack);
        }
        buf.m_130130_(shops.size());
        for (var s : shops) {
            buf.m_130072_(s[0], 32);
            buf.m_130072_(s[1], 64);
        }
    }
}
