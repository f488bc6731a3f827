package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.admin.SeasonRewardsMenu;
import com.tortavik.bsp_core.client.tracking.Hud;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.SeasonGroupPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The season's prize rows: a row of ten slots for each of the top three places, and at the end of
 * each row the place's LuckPerms group, which Enter sends ({@link SeasonGroupPacket}). A moderator's
 * menu is read-only: its slots take nothing and its boxes are not editable.
 */
public class SeasonRewardsScreen extends TextMenuScreen<SeasonRewardsMenu> {

    /** The group box, at the end of a place's row. */
    private static final int BOX_X = 8 + SeasonRewardsMenu.PER_PLACE * 18 + 4, BOX_W = 70;

    private final EditBox[] boxes = new EditBox[SeasonRewardsMenu.PLACES];

    public SeasonRewardsScreen(SeasonRewardsMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = BOX_X + BOX_W + 8;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        for (int place = 0; place < boxes.length; place++) {
            String typed = boxes[place] == null ? f_97732_.groups[place] : boxes[place].m_94155_();
            EditBox box = new EditBox(f_96547_, f_97735_ + BOX_X, f_97736_ + 21 + place * 18, BOX_W, 10,
                Component.m_237110_("gui.bsp_core.rewards.group", place + 1));
            box.m_94199_(SeasonData.GROUP_MAX);
            box.m_94144_(typed);
            box.m_257771_(Component.m_237110_("gui.bsp_core.rewards.group", place + 1));
            box.m_94186_(f_97732_.editable());
            boxes[place] = m_142416_(box);
        }
    }

    @Override
    protected void figures(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        if (!f_97732_.editable()) line(g, "rewards.read_only", x + BOX_X, y + 6, Hud.MUTED);
    }

    /** While a group box has the focus it takes the keys, Escape aside; Enter sends its place's group. */
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        for (int place = 0; place < boxes.length; place++) {
            if (!boxes[place].m_93696_() || key == 256) continue;
            if (key == 257 && f_97732_.editable()) {
                BSPNetwork.CHANNEL.sendToServer(new SeasonGroupPacket(place, boxes[place].m_94155_()));
            }
            boxes[place].m_7933_(key, scan, mods);
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }
}
