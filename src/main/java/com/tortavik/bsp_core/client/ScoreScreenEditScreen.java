package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.ScoreScreenConfigPacket;
import com.tortavik.bsp_core.score.ScoreScreenBlockEntity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The score screen wall's editor (ScoreScreenOpenPacket): its title, its board, the VIP board's
 * texts, and as numbers its mode, layout, font, size, speed, look and rotation seconds, and its
 * pages (board ids, comma-separated). Closing it sends them all (ScoreScreenConfigPacket); a
 * number that does not parse keeps the wall's own.
 */
public class ScoreScreenEditScreen extends Screen {

    private static final String[] LABELS = {"title", "board", "vip_top", "vip_bottom", "vip_label", "vip_link",
        "mode", "layout", "font", "size", "speed", "look", "rotate", "pages"};

    private final BlockPos origin;
    private final ScoreScreenBlockEntity wall;
    private final EditBox[] fields = new EditBox[LABELS.length];

    ScoreScreenEditScreen(BlockPos origin, ScoreScreenBlockEntity wall) {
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
        String[] values = {wall.title(), wall.boardId(), vip.top(), vip.bottom(), vip.label(), vip.link(),
            "" + wall.mode(), "" + wall.layout(), "" + wall.font(), "" + wall.size(), "" + wall.speed(),
            "" + wall.look(), "" + wall.rotateSeconds(), String.join(",", wall.pages())};
        int[] max = {28, 128, ScoreScreenBlockEntity.TEXT_MAX, ScoreScreenBlockEntity.TEXT_MAX,
                ScoreScreenBlockEntity.LABEL_MAX, ScoreScreenBlockEntity.LINK_MAX, 9, 9, 9, 9, 9, 9, 9, 16 * 129};
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditBox(f_96547_, f_96543_ / 2 - 60, 20 + i * 15, 180, 14,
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
                    f_96543_ / 2 - 150, 23 + i * 15, 0xA0A0A0, false);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** Closing sends the edit; the server takes it from an admin near the wall. */
    @Override
    public void m_7379_() {
        List<String> pages = Arrays.stream(fields[13].m_94155_().split(",")).map(String::trim)
                .filter(p -> !p.isEmpty()).limit(16).toList();
        BSPNetwork.CHANNEL.sendToServer(new ScoreScreenConfigPacket(origin, number(6, wall.mode()),
                number(7, wall.layout()), number(8, wall.font()), number(9, wall.size()), number(10, wall.speed()),
                fields[0].m_94155_(), fields[1].m_94155_(), number(11, wall.look()), number(12, wall.rotateSeconds()),
                pages, new ScoreScreenBlockEntity.VipTexts(fields[2].m_94155_(),
                        fields[3].m_94155_(), fields[4].m_94155_(), fields[5].m_94155_())));
        super.m_7379_();
    }

    /** The number in field {@code i}, or {@code old} when it holds none. */
    private int number(int i, int old) {
        try {
            return Integer.parseInt(fields[i].m_94155_().trim());
        } catch (NumberFormatException e) {
            return old;
        }
    }
}
