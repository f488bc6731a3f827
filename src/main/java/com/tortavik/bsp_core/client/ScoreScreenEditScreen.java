package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.ScoreScreenConfigPacket;
import com.tortavik.bsp_core.score.ScoreScreenBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The score screen wall's editor (ScoreScreenOpenPacket): its title, its board and the VIP
 * board's texts. Closing it sends them with the wall's other settings (ScoreScreenConfigPacket).
 */
public class ScoreScreenEditScreen extends Screen {

    private static final String[] LABELS = {"title", "board", "vip_top", "vip_bottom", "vip_label", "vip_link"};

    private final BlockPos origin;
    private final ScoreScreenBlockEntity wall;
    private final EditBox[] fields = new EditBox[LABELS.length];

    private ScoreScreenEditScreen(BlockPos origin, ScoreScreenBlockEntity wall) {
        super(Component.m_237115_("screen.bsp_core.score_screen.edit"));
        this.origin = origin;
        this.wall = wall;
    }

    /** Opens the editor of the wall whose bottom-left panel is at {@code origin}, when the client has it. */
    public static void open(BlockPos origin) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91073_.m_7702_(origin) instanceof ScoreScreenBlockEntity wall) {
            mc.m_91152_(new ScoreScreenEditScreen(origin, wall));
        }
    }

    @Override
    protected void m_7856_() {
        ScoreScreenBlockEntity.VipTexts vip = wall.vip();
        String[] values = {wall.title(), wall.boardId(), vip.top(), vip.bottom(), vip.label(), vip.link()};
        int[] max = {28, 128, ScoreScreenBlockEntity.TEXT_MAX, ScoreScreenBlockEntity.TEXT_MAX,
                ScoreScreenBlockEntity.LABEL_MAX, ScoreScreenBlockEntity.LINK_MAX};
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditBox(f_96547_, f_96543_ / 2 - 60, 24 + i * 24, 180, 18,
                    Component.m_237115_("screen.bsp_core.score_screen." + LABELS[i]));
            fields[i].m_94199_(max[i]);
            fields[i].m_94144_(values[i]);
            m_142416_(fields[i]);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280614_(f_96547_, f_96539_, f_96543_ / 2 - 60, 8, 0xFFFFFF, false);
        for (int i = 0; i < fields.length; i++) {
            graphics.m_280614_(f_96547_, Component.m_237115_("screen.bsp_core.score_screen." + LABELS[i]),
                    f_96543_ / 2 - 150, 29 + i * 24, 0xA0A0A0, false);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** Closing sends the edit; the server takes it from an admin near the wall. */
    @Override
    public void m_7379_() {
        BSPNetwork.CHANNEL.sendToServer(new ScoreScreenConfigPacket(origin, wall.mode(), wall.layout(),
                wall.font(), wall.size(), wall.speed(), fields[0].m_94155_(), fields[1].m_94155_(), wall.look(),
                wall.rotateSeconds(), wall.pages(), new ScoreScreenBlockEntity.VipTexts(fields[2].m_94155_(),
                        fields[3].m_94155_(), fields[4].m_94155_(), fields[5].m_94155_())));
        super.m_7379_();
    }
}
