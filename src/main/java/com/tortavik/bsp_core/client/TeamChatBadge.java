/*
 * Keeps team-chat state from packets in static fields and draws it as a small HUD badge near the
 * bottom-left of the screen. receive overwrites every field from a packet, and render on the
 * shared INSTANCE reads them each frame, so the whole client has one badge state. reset only turns
 * the badge off and leaves colour and team as they were.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.TeamChatPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/** Chat-box badge while team chat is on — "TEAM CHAT · <team>" in the team's own colour. */
public final class TeamChatBadge implements IGuiOverlay {
    public static final TeamChatBadge INSTANCE = new TeamChatBadge();

    private static boolean on;
    private static boolean ally;
    private static int colour = 0x55FFFF;
    private static String team = "";
    private static final int BG = 0xF010151C;
    private static final int TEAL = 0x4FD8C8;

    private TeamChatBadge() {}

    public static void receive(TeamChatPacket pkt) {
        on = pkt.on();
        ally = pkt.ally();
        ChatFormatting c = ChatFormatting.m_126647_(pkt.colour());
        // A colour name that is not recognised, or a formatting code with no colour value, leaves
        // rgb null, and the badge then falls back to 0x55FFFF.
        Integer rgb = c == null ? null : c.m_126665_();
        // alliance chat is always teal, regardless of team colour
        colour = ally ? TEAL : (rgb == null ? 0x55FFFF : rgb);
        team = pkt.team();
    }

    public static boolean isOn() { return on; }

    public static void reset() { on = false; ally = false; }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (!on || mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        Font font = gui.m_93082_();
        String prefix = Component.m_237115_(ally ? "hud.bsp_core.alliance.chat" : "hud.bsp_core.team.chat").getString();
        // show the team name only while the chat box is open
        boolean typing = mc.f_91080_ instanceof ChatScreen;
        String text = typing && !team.isEmpty() ? prefix + " \u00b7 " + team : prefix;
        float sc = 0.75f;
        // The box width is the scaled text width plus 8 pixels of padding, so 100 pixels of text
        // give 75 + 8 = 83.
        int w = (int) (font.m_92895_(text) * sc) + 8;
        int x = 4, y = height - 36;
        // The border is one pixel larger on every side and forced opaque. The BG fill drawn over
        // it leaves a one-pixel frame in the team colour.
        g.m_280509_(x - 1, y - 1, x + w + 1, y + 10, 0xFF000000 | colour);
        g.m_280509_(x, y, x + w, y + 9, BG);
        g.m_280168_().m_85836_();
        // The translate comes before the scale, so text drawn at 0,0 lands 4,2 inside the box at
        // 0.75 size.
        g.m_280168_().m_252880_(x + 4, y + 2, 0f);
        g.m_280168_().m_85841_(sc, sc, 1f);
        g.m_280056_(font, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }
}
