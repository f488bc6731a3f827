package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TeamActionPacket;
import com.tortavik.bsp_core.network.TeamPromptPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The top-right prompt stack: team and alliance invites, and the alliance-broken
 * notice. Up to {@value #SHOWN} cards, oldest at the top.
 *
 * <p>Invites are answered with the {@link TeamKeys} accept and decline keys. The
 * broken-alliance notice is not answerable, so it takes no key.</p>
 *
 * <p>Only the first answerable prompt among the shown cards can be answered; the
 * rest queue behind it and drop out on their own. Every prompt expires from this
 * client's own clock.</p>
 */
public final class PromptHud implements IGuiOverlay {

    public static final PromptHud INSTANCE = new PromptHud();

    /** Card footprint in GUI pixels. */
    private static final int CW = 128, CH = 40, GAP = 4;
    private static final int TOP = 28, RIGHT = 6;
    /** Prompts shown at once; the rest wait off-screen. */
    private static final int SHOWN = 3;
    private static final int BG = 0xF010151C;
    private static final int VIO = 0xFFB58CFF, DIM = 0xFF2A2F3A, TEXT = 0xE6EAF2,
            MUTED = 0x9AA3B5, TQ = 0xFF19D3B0, RED = 0xFFFF6B5C, TEAL = 0xFF4FD8C8;

    private record Prompt(TeamPromptPacket invite, long untilMs) {}

    private static final List<Prompt> QUEUE = new ArrayList<>();

    private PromptHud() {}

    /** Queues a prompt packet, or removes the matching one when it is cleared. */
    public static void receive(TeamPromptPacket msg) {
        QUEUE.removeIf(p -> p.invite().id() == msg.id());
        if (!msg.clear()) {
            QUEUE.add(new Prompt(msg, System.currentTimeMillis() + msg.seconds() * 1000L));
        }
    }

    /**
     * Answer the first waiting invite among the shown cards.
     * Expired entries are swept first so a stale card is never answered.
     */
    public static void answer(boolean accept) {
        long now = System.currentTimeMillis();
        QUEUE.removeIf(p -> p.untilMs() <= now);
        for (int i = 0; i < QUEUE.size() && i < SHOWN; i++) {
            TeamPromptPacket m = QUEUE.get(i).invite();
            if (!m.answerable()) continue;
            QUEUE.remove(i);
            boolean ally = m.kind() == 1;
            BSPNetwork.CHANNEL.sendToServer(TeamActionPacket.of(ally
                    ? (accept ? TeamActionPacket.Action.ALLY_ACCEPT : TeamActionPacket.Action.ALLY_DECLINE)
                    : (accept ? TeamActionPacket.Action.ACCEPT : TeamActionPacket.Action.DECLINE)));
            return;
        }
    }

    /** Whether an answerable invite is among the shown cards. */
    public static boolean hasPrompt() {
        return QUEUE.stream().limit(SHOWN).anyMatch(p -> p.invite().answerable());
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float pt, int screenW, int screenH) {
        Minecraft mc = Minecraft.m_91087_();
        if (QUEUE.isEmpty() || mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (mc.f_91066_.f_92062_) return;

        long now = System.currentTimeMillis();
        QUEUE.removeIf(p -> p.untilMs() <= now);

        Font font = gui.m_93082_();
        int x = screenW - RIGHT - CW;
        int y = TOP;
        // The first answerable invite is the one wearing the keys hint; the others just queue.
        int keys = -1;
        for (int i = 0; i < QUEUE.size() && i < SHOWN; i++) {
            if (QUEUE.get(i).invite().answerable()) { keys = i; break; }
        }
        for (int i = 0; i < QUEUE.size() && i < SHOWN; i++) {
            Prompt p = QUEUE.get(i);
            card(g, font, mc, x, y, p, i == keys, (int) Math.max(1, (p.untilMs() - now + 999) / 1000));
            y += CH + GAP;
        }
    }

    private void card(GuiGraphics g, Font font, Minecraft mc, int x, int y,
                      Prompt p, boolean active, int secondsLeft) {
        TeamPromptPacket m = p.invite();
        int accent = m.kind() == 2 ? RED
                : m.kind() == 1 ? TEAL
                : VIO;
        // Active cards and broken-alliance notices wear their kind's accent; the rest stay dim.
        boolean lit = active || m.kind() == 2;

        g.m_280509_(x - 1, y - 1, x + CW + 1, y + CH + 1, lit ? accent : DIM);
        g.m_280509_(x, y, x + CW, y + CH, BG);

        // Inviter's face
        PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(m.inviter());
        if (info != null) PlayerFaceRenderer.m_280354_(g, info.m_105337_(), x + 5, y + 5, 12);
        else g.m_280509_(x + 5, y + 5, x + 17, y + 17, DIM);

        int tx = x + 21;
        int tw = CW - 26;

        int title = lit ? accent & 0xFFFFFF : MUTED;
        String titleKey = switch (m.kind()) {
            case 1 -> "hud.bsp_core.alliance.invite.title";
            case 2 -> "hud.bsp_core.alliance.broken.title";
            default -> "hud.bsp_core.team.invite.title";
        };
        small(g, font, Component.m_237115_(titleKey).getString(), tx, y + 4, title);

        // Inviter's name, then the team name.
        ChatFormatting c = ChatFormatting.m_126647_(m.colour());
        Component line = Component.m_237113_(m.inviterName() + " \u00b7 ")
                .m_130938_(st -> st.m_178520_(lit ? TEXT : MUTED))
                .m_7220_(Component.m_237113_(m.team()).m_130940_(c == null ? ChatFormatting.AQUA : c));
        fit(g, font, line, tx, y + 12, tw, lit ? TEXT : MUTED);

        String about = switch (m.kind()) {
            case 1 -> Component.m_237110_(
                    "hud.bsp_core.alliance.invite.about", m.leader(), m.members(), m.maxMembers()).getString();
            case 2 -> Component.m_237110_(
                    "hud.bsp_core.alliance.broken.about", m.leader()).getString();
            default -> Component.m_237110_(
                    "hud.bsp_core.team.invite.about", m.members(), m.maxMembers(), m.leader()).getString();
        };
        small(g, font, about, tx, y + 23, tw, m.kind() == 2 ? TEXT : MUTED);

        if (m.answerable()) {
            String yes = TeamKeys.ACCEPT.m_90863_().getString().toUpperCase(Locale.ROOT);
            String no = TeamKeys.DECLINE.m_90863_().getString().toUpperCase(Locale.ROOT);
            small(g, font, Component.m_237110_("hud.bsp_core.team.invite.keys", yes, no, secondsLeft).getString(),
                    tx, y + 31, tw, active ? TQ & 0xFFFFFF : MUTED);
        } else {
            small(g, font, Component.m_237110_("hud.bsp_core.alliance.broken.out", m.extra()).getString(),
                    tx, y + 31, tw, 0xFF6B5C);
        }

        // Time left, as a bar along the card's foot.
        int full = Math.max(1, m.seconds());
        int w = (int) ((long) CW * Math.min(secondsLeft, full) / full);
        g.m_280509_(x, y + CH - 1, x + w, y + CH, lit ? accent : DIM);
    }

    /** Renders {@code text} small, shrinking it further if it must fit {@code maxW}. */
    private static void small(GuiGraphics g, Font font, String text, int x, int y, int colour) {
        small(g, font, text, x, y, Integer.MAX_VALUE, colour);
    }

    private static void small(GuiGraphics g, Font font, String text, int x, int y, int maxW, int colour) {
        float s = Math.min(0.75f, (float) maxW / Math.max(1, font.m_92895_(text)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280056_(font, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }

    /** Renders a styled {@code text}, shrinking it if it must fit {@code maxW}. */
    private static void fit(GuiGraphics g, Font font, Component text, int x, int y, int maxW, int colour) {
        float s = Math.min(1f, (float) maxW / Math.max(1, font.m_92852_(text)));
        g.m_280168_().m_85836_();
        // Centred in the line as CashMachine.fit keeps shrunken text.
        g.m_280168_().m_252880_(x, y + (CashMachine.LINE - CashMachine.LINE * s) / 2, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280614_(font, text, 0, 0, colour, false);
        g.m_280168_().m_85849_();
    }
}
