package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * The network browser: lists the shops that can be opened remotely.
 */
public class ShopListMenu extends AbstractContainerMenu {

    /** One listed shop: id, name, kind, number of cards and whether it is open. */
    public record Entry(String id, String name, Shop.Kind kind, int items, boolean open) {}
    public final List<Entry> shops = new ArrayList<>();

    public ShopListMenu(int id, Inventory inv, List<Entry> shops) {
        super(ModMenus.SHOP_LIST.get(), id);
        // The entries are copied into this menu's own list.
        this.shops.addAll(shops);
    }

    /**
     * No slots to move between, so quick move always gives nothing.
     */
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
    /**
     * Never closes on its own; there is no distance check.
     */
    @Override public boolean m_6875_(Player player) { return true; }

    /** The shops listed for remote opening, in ledger order. */
    public static List<Entry> remote(MinecraftServer server, Level level) {
        // Without a viewer no lock is checked, so shops a lock would hide are listed.
        return remote(server, level, null);
    }

    public static List<Entry> remote(MinecraftServer server, Level level, @Nullable Player viewer) {
        List<Entry> out = new ArrayList<>();
        for (Shop shop : Shops.ledger(server).all().values()) {
            Requirement.Lock lock = viewer == null ? null : Shops.shopLock(server, shop, viewer);
            // Skip shops not reachable remotely, sub shops, shops that are off,
            // and shops hidden from this viewer.
            if (!shop.remote || shop.kind == Shop.Kind.SUB || Shops.off(server, shop)
                    || (lock != null && lock.hide())) continue;
            // Opening hours are read once, when the list is built.
            out.add(new Entry(shop.id, shop.name, shop.kind, shop.all().size(),
                    shop.hours.isOpen(level)));
        }
        return out;
    }

    /** A shop may be opened remotely if it allows remote access and the
        player's account has remote shops enabled. */
    public static boolean mayOpen(MinecraftServer server, UUID player, Shop shop) {
        // Doesn't check whether the shop is off or locked for this player.
        return shop.remote && Bank.account(server, player).remoteShops;
    }

    /** Opens the network browser for this player. */
    public static void open(ServerPlayer sp) {
        // Built once; the menu and the buffer share it, so the client sees the state at opening.
        List<Entry> list = remote(sp.f_8924_, sp.m_9236_(), sp);
        NetworkHooks.openScreen(sp,
                new SimpleMenuProvider(
                        (id, inv, p) -> new ShopListMenu(id, inv, list),
                        Component.m_237115_("gui.bsp_core.network.title")),
                (FriendlyByteBuf buf) -> {
                    buf.m_130130_(list.size());
                    for (Entry entry : list) {
                        // The reader must use the same order and limits; a longer id or name fails
                        // the write.
                        buf.m_130072_(entry.id, 32);
                        buf.m_130072_(entry.name, 64);
                        buf.m_130068_(entry.kind);
                        buf.m_130130_(entry.items);
                        buf.writeBoolean(entry.open);
                    }
                });
    }
}
