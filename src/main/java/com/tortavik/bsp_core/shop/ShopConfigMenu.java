package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * The shop editor's menu: no slots and no shift-move, only plain data (the shop list,
 * the opened shop and a message line) mirrored onto the menu.
 */
public class ShopConfigMenu extends AbstractContainerMenu {

    public final boolean editable;

    /** One row of the shop list. */
    public record Summary(String id, String name, Shop.Kind kind, int items,
                          boolean remote, String parent, boolean on) {
    }

    /** The shop list, summarized. */
    public final List<Summary> list = new ArrayList<>();

    /** The opened shop, or null when none is open. */
    @Nullable
    public Shop shop;

    /**
     * Starts empty rather than null, so readers can check the length without a null test.
     */
    public int[] stockLeft = new int[0];
    public int[] sellLeft = new int[0];
    /** Message line shown by the editor. */
    public String messageKey = "";
    public String[] messageArgs = new String[0];
    public int messageSerial;

    public ShopConfigMenu(int id, Inventory inv, boolean editable) {
        super((MenuType<?>) ModMenus.SHOP_CONFIG.get(), id);
        this.editable = editable;
    }

    /**
     * The menu has no slots, so shift-move always yields an empty stack.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /**
     * Always true, so this check never closes the editor.
     */
    @Override
    public boolean m_6875_(Player player) {
        return true;
    }
}
