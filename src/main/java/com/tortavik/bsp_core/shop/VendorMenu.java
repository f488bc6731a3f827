/*
 * Opens a configuration menu for a shop block, used both for a vendor post and for a market stall.
 * The private open gathers every non-SUB shop as {id, name} and decides editability from admin
 * status at open time. It builds the server-side menu from these values and sends the same values
 * to the client through the open payload. A post passes its mob and mob NBT with skin -1, a stall
 * passes empty mob strings with its skin ordinal, and each uses its own title key.
 */
package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

public class VendorMenu extends AbstractContainerMenu {

    public static final String[] MOBS = {
            "minecraft:villager", "minecraft:wandering_trader", "minecraft:iron_golem",
            "minecraft:zombie_villager", "minecraft:piglin", "minecraft:allay",
            "minecraft:witch", "minecraft:pillager", "minecraft:sniffer", "minecraft:armor_stand"};

    public static final String[] PROFESSIONS = {"none", "armorer", "butcher",
            "cartographer", "cleric", "farmer", "fisherman", "fletcher",
            "leatherworker", "librarian", "mason", "shepherd", "toolsmith",
            "weaponsmith", "nitwit"};

    public final BlockPos pos;
    /**
     * Fixed at open from Admins.isAdmin, so moderators who reach this menu get false.
     */
    public final boolean editable;
    /**
     * -1 when opened from a vendor post, otherwise the market stall's skin ordinal.
     */
    public final int skin;

    /**
     * These fields are mutable, unlike pos, editable and skin.
     */
    public String shopId;
    public String mob;
    public String mobNbt;
    public OpenHours hours;
    public final List<String[]> shops = new ArrayList<>();

    public VendorMenu(int id, Inventory inv, BlockPos pos, boolean editable,
                      String shopId, OpenHours hours, String mob, String mobNbt,
                      int skin, List<String[]> shops) {
        super(ModMenus.VENDOR.get(), id);
        this.pos = pos;
        this.editable = editable;
        this.shopId = shopId;
        this.hours = hours;
        this.mob = mob;
        this.mobNbt = mobNbt;
        this.skin = skin;
        this.shops.addAll(shops);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Shift-click always returns the empty stack, so nothing moves.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while the player's squared distance to the block centre is
        // under 64.
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) < 64;
    }


    public static void open(ServerPlayer sp, VendorPostBlockEntity post) {
        open(sp, post.m_58899_(), post.shopId, post.hours, post.mob, post.mobNbt, -1, "gui.bsp_core.vendor.title");
    }

    public static void open(ServerPlayer sp, MarketStallBlockEntity stall) {
        open(sp, stall.m_58899_(), stall.shopId, stall.hours, "", "", stall.skin().ordinal(), "block.bsp_core.market_stall");
    }


    private static void open(ServerPlayer sp, BlockPos pos, String shopId,
                             OpenHours hours, String mob, String mobNbt, int skin, String titleKey) {
        // Checked once per open; because the field is final, a later change in admin status does
        // not alter an open menu.
        boolean editable = Admins.isAdmin(sp);
        var shops = new ArrayList<String[]>();
        for (var s : Shops.ledger(sp.f_8924_).all().values()) {
            if (s.kind != Shop.Kind.SUB) shops.add(new String[]{s.id, s.name});
        }

        NetworkHooks.openScreen(sp,
                new SimpleMenuProvider((id, inv, p) -> new VendorMenu(id, inv, pos, editable,
                        shopId, hours, mob, mobNbt, skin, shops), Component.m_237115_(titleKey)),
                buf -> {
                    // Payload order is pos, editable, shop id (32), hours tag, mob (64), mob NBT
                    // (255), skin as a fixed int, shop count, then id/name pairs. The client
                    // reader must follow it exactly.
                    buf.m_130064_(pos);
                    buf.writeBoolean(editable);
                    buf.m_130072_(shopId, 32);
                    buf.m_130079_(hours.save());
                    buf.m_130072_(mob, 64);
                    buf.m_130072_(mobNbt, 255);
                    buf.writeInt(skin);
                    buf.m_130130_(shops.size());
                    for (var s : shops) {
                        buf.m_130072_(s[0], 32);
                        buf.m_130072_(s[1], 64);
                    }
                });
    }
}
