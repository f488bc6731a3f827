package com.tortavik.bsp_core.admin;

import com.tortavik.bsp_core.registry.ModMenus;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.NetworkHooks;

/**
 * The season's prize rows ({@link SeasonData#rewards}): ten slots for each of the top three
 * places, with each place's LuckPerms group. Admins fill the rows and set the groups
 * ({@code SeasonGroupPacket}); anyone else sees them read-only.
 */
public class SeasonRewardsMenu extends AbstractContainerMenu {

    /** Places with a prize row, and the slots of a row. */
    public static final int PLACES = 3, PER_PLACE = 10;

    private final boolean editable;
    /** Each place's group as the menu was opened with it: a copy, so it is this screen's own. */
    public final String[] groups;

    public SeasonRewardsMenu(int id, Inventory inv, ItemStackHandler rewards, boolean editable, String[] groups) {
        super(ModMenus.SEASON_REWARDS.get(), id);
        this.editable = editable;
        this.groups = groups.clone();
        for (int i = 0; i < PLACES * PER_PLACE; i++) {
            m_38897_(new SlotItemHandler(rewards, i, 8 + (i % PER_PLACE) * 18, 18 + (i / PER_PLACE) * 18) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return editable && super.m_5857_(stack);
                }

                @Override
                public boolean m_8010_(Player player) {
                    return editable && super.m_8010_(player);
                }
            });
        }
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inv, col, 8 + col * 18, 142));
    }

    /** Opens the season's prize rows for a staffer (from the admin panel): editable for an admin, read-only else. */
    public static void open(ServerPlayer staff) {
        SeasonData season = SeasonData.get(staff.f_8924_);
        boolean editable = Admins.isAdmin(staff);
        NetworkHooks.openScreen(staff, new SimpleMenuProvider(
                (id, inv, p) -> new SeasonRewardsMenu(id, inv, season.rewards, editable, season.prizeGroups),
                Component.m_237115_("gui.bsp_core.rewards.title")), buf -> {
                    buf.writeBoolean(editable);
                    for (String group : season.prizeGroups) buf.m_130072_(group, SeasonData.GROUP_MAX);
                });
    }

    /** Whether this menu may change the prizes and groups. */
    public boolean editable() {
        return editable;
    }

    /** Shift-clicks move nothing: prizes are placed by hand. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /** An editable menu stays open only while its player is an admin. */
    @Override
    public boolean m_6875_(Player player) {
        return !editable || Admins.isAdmin(player);
    }
}
