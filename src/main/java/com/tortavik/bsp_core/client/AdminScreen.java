package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.network.AdminActionPacket;
import com.tortavik.bsp_core.network.AdminDataPacket;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.BountyAdminActionPacket;
import com.tortavik.bsp_core.network.BountyAdminPacket;
import com.tortavik.bsp_core.network.CreditAdminActionPacket;
import com.tortavik.bsp_core.network.CreditAdminPacket;
import com.tortavik.bsp_core.network.CreditTicketsPacket;
import com.tortavik.bsp_core.network.KitAdminPacket;
import com.tortavik.bsp_core.network.KitEditPacket;
import com.tortavik.bsp_core.network.RadiationAdminPacket;
import com.tortavik.bsp_core.network.RadiationEditPacket;
import com.tortavik.bsp_core.network.VaultPrizeAdminPacket;
import com.tortavik.bsp_core.network.VaultPrizeEditPacket;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The admin panel: the players of the season (each opens their Bank &amp; Market page), the key
 * that opens the season's prize rows, and the
 * bounty, credit, kit, radiation and vault prize tabs, which it hosts and hands their packets.
 * It opens when the server's {@link AdminDataPacket} says so. Client only: the packets reach it
 * through {@code DistExecutor}, so a dedicated server never loads it.
 */
public class AdminScreen extends Screen implements ScreenFit.Fitted, BountyAdminTab.Host, CreditAdminTab.Host,
        KitAdminTab.Host, RadiationAdminTab.Host, VaultPrizeAdminTab.Host {

    private enum Tab { PLAYERS, BOUNTIES, CREDIT, KITS, RADIATION, VAULT }

    /** A tab's area, and the strip of tab keys above it. */
    static final int W = 344, H = 210, STRIP = 16;
    private static final int KEY_W = W / Tab.values().length;
    private static final int ROW = 12, ROWS = 14, LIST_Y = 30;
    /** The season rewards key, at the players page's top right. */
    private static final int REWARDS_W = 90, REWARDS_X = W - REWARDS_W - 10, REWARDS_Y = 4;
    private static final int BG = 0xF010151C, SLOT = 0xFF0C0E12, DIM = 0xFF2A2F3A, HOVER = 0xFF2A2140;
    private static final int VIO = 0xFFB58CFF, GOLD = 0xFFFFD23A, GOOD = 0xFF8FE04A, MUTED = 0x9AA3B5, TEXT = 0xE6EAF2;

    private AdminDataPacket data;
    private Tab tab = Tab.PLAYERS;
    private int scroll;
    private int left, top;

    private final BountyAdminTab bounties = new BountyAdminTab(this);
    private final CreditAdminTab credit = new CreditAdminTab(this);
    private final KitAdminTab kits = new KitAdminTab(this);
    private final RadiationAdminTab radiation = new RadiationAdminTab(this);
    private final VaultPrizeAdminTab vault = new VaultPrizeAdminTab(this);

    AdminScreen(AdminDataPacket data) {
        super(Component.m_237115_("gui.bsp_core.admin.title"));
        this.data = data;
    }

    // ---------- the packets ----------

    /** The panel's own page: an open panel takes it; one with {@code open} set opens the panel. */
    public static void receive(AdminDataPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof AdminScreen screen) screen.data = msg;
        else if (msg.open()) mc.m_91152_(new AdminScreen(msg));
    }

    /** Hands a tab's packet to the open panel; with none open the packet is dropped. */
    private static void toOpen(Consumer<AdminScreen> take) {
        if (Minecraft.m_91087_().f_91080_ instanceof AdminScreen screen) take.accept(screen);
    }

    public static void receiveBounties(BountyAdminPacket msg) {
        toOpen(s -> s.bounties.take(msg));
    }

    public static void receiveCredit(CreditAdminPacket msg) {
        toOpen(s -> s.credit.take(msg));
    }

    public static void receiveCreditTickets(CreditTicketsPacket msg) {
        toOpen(s -> s.credit.takeTickets(msg));
    }

    public static void receiveKits(KitAdminPacket msg) {
        toOpen(s -> s.kits.take(msg));
    }

    public static void receiveRadiation(RadiationAdminPacket msg) {
        toOpen(s -> s.radiation.take(msg));
    }

    public static void receiveVaultPrizes(VaultPrizeAdminPacket msg) {
        toOpen(s -> s.vault.take(msg));
    }

    // ---------- what the tabs get from the panel ----------

    @Override
    public Font font() {
        return f_96547_;
    }

    @Override
    public void addWidget(EditBox box) {
        m_142416_(box);
    }

    /** Moderators see the tabs; only what the server marks editable may be changed. */
    @Override
    public boolean canEdit() {
        return data.canEdit();
    }

    @Override
    public void send(BountyAdminActionPacket packet) {
        BSPNetwork.CHANNEL.sendToServer(packet);
    }

    @Override
    public void send(CreditAdminActionPacket packet) {
        BSPNetwork.CHANNEL.sendToServer(packet);
    }

    @Override
    public void send(KitEditPacket packet) {
        BSPNetwork.CHANNEL.sendToServer(packet);
    }

    @Override
    public void send(RadiationEditPacket packet) {
        BSPNetwork.CHANNEL.sendToServer(packet);
    }

    @Override
    public void send(VaultPrizeEditPacket packet) {
        BSPNetwork.CHANNEL.sendToServer(packet);
    }

    // ---------- layout ----------

    @Override
    protected void m_7856_() {
        left = (f_96543_ - W) / 2;
        top = (f_96544_ - H - STRIP) / 2 + STRIP;
        // Each tab builds its boxes anew here, keeping what was typed in them.
        bounties.init(left, top);
        credit.init(left, top);
        kits.init(left, top);
        vault.init(left, top);
        show(tab);
    }

    /** Shows one tab, hiding the others' boxes, and asks the server for its page. */
    private void show(Tab next) {
        tab = next;
        bounties.setVisible(next == Tab.BOUNTIES);
        credit.setVisible(next == Tab.CREDIT);
        kits.setVisible(next == Tab.KITS);
        radiation.setVisible(next == Tab.RADIATION);
        vault.setVisible(next == Tab.VAULT);
        switch (next) {
            case BOUNTIES -> bounties.refresh();
            case KITS -> kits.refresh();
            case RADIATION -> radiation.refresh();
            case VAULT -> vault.refresh();
            default -> { } // the credit tab asks once it is shown; the players come with the panel's page
        }
    }

    @Override public int panelWidth() { return W; }
    @Override public int panelHeight() { return STRIP + (tab == Tab.KITS && kits.editing() ? KitAdminTab.editHeight() : H); }

    /** An admin tool does not pause the game. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ---------- drawing ----------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        m_280273_(g);
        g.m_280509_(left, top - STRIP, left + W, top + panelHeight() - STRIP, BG);
        for (Tab t : Tab.values()) {
            int x = left + t.ordinal() * KEY_W;
            g.m_280509_(x + 1, top - STRIP + 1, x + KEY_W - 1, top - 1,
                    t == tab ? HOVER : over(mx, my, x, top - STRIP, KEY_W, STRIP) ? DIM : SLOT);
            g.m_280614_(f_96547_, tr("tab." + t.name().toLowerCase(Locale.ROOT)), x + 4, top - STRIP + 4,
                    t == tab ? VIO : TEXT, false);
        }
        switch (tab) {
            case PLAYERS -> players(g, mx, my);
            case BOUNTIES -> bounties.render(g, left, top, mx, my);
            case CREDIT -> credit.render(g, left, top, mx, my);
            case KITS -> kits.render(g, left, top, mx, my);
            case RADIATION -> radiation.render(g, left, top, mx, my);
            case VAULT -> vault.render(g, left, top, mx, my);
        }
        super.m_88315_(g, mx, my, partialTick);
    }

    /** The season's line, its rewards key, and a row a player: name, points, totems; a click opens their bank. */
    private void players(GuiGraphics g, int mx, int my) {
        g.m_280509_(left + REWARDS_X, top + REWARDS_Y, left + REWARDS_X + REWARDS_W, top + REWARDS_Y + 12,
                over(mx, my, left + REWARDS_X, top + REWARDS_Y, REWARDS_W, 12) ? HOVER : SLOT);
        g.m_280614_(f_96547_, tr("season_rewards"), left + REWARDS_X + 4, top + REWARDS_Y + 2, VIO, false);
        g.m_280614_(f_96547_, tr("season", data.season(), data.day(), data.here()), left + 10, top + 6, GOLD, false);
        if (!data.lastWinner().isEmpty()) {
            g.m_280614_(f_96547_, tr("winner", data.lastWinner(), data.lastWinnerPoints()),
                    left + 10, top + 17, MUTED, false);
        }
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, data.rows().size() - ROWS));
        for (int i = 0; i < ROWS && scroll + i < data.rows().size(); i++) {
            AdminDataPacket.Row r = data.rows().get(scroll + i);
            int y = top + LIST_Y + i * ROW;
            g.m_280509_(left + 10, y, left + W - 10, y + ROW - 1,
                    over(mx, my, left + 10, y, W - 20, ROW - 1) ? HOVER : i % 2 == 0 ? SLOT : 0xFF141A23);
            g.m_280056_(f_96547_, r.name(), left + 14, y + 2, r.online() ? GOOD : TEXT, false);
            g.m_280614_(f_96547_, tr("row", r.points(), r.totemCount()), left + 150, y + 2, MUTED, false);
        }
        if (data.rows().isEmpty()) g.m_280614_(f_96547_, tr("no_players"), left + 14, top + LIST_Y + 2, MUTED, false);
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_("gui.bsp_core.admin." + key, args);
    }

    // ---------- input ----------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        for (Tab t : Tab.values()) {
            if (over(mx, my, left + t.ordinal() * KEY_W, top - STRIP, KEY_W, STRIP)) {
                if (t != tab) show(t);
                return true;
            }
        }
        boolean used = switch (tab) {
            case PLAYERS -> rewards(mx, my) || pickPlayer(mx, my);
            case BOUNTIES -> bounties.mouseClicked(mx, my, left, top);
            case CREDIT -> credit.mouseClicked(mx, my, button);
            case KITS -> kits.mouseClicked(mx, my, button);
            case RADIATION -> radiation.mouseClicked(mx, my, button);
            case VAULT -> vault.mouseClicked(mx, my, button);
        };
        return used || super.m_6375_(mx, my, button);
    }

    /** The season rewards key asks the server for the prize rows' menu, which replaces the panel. */
    private boolean rewards(double mx, double my) {
        if (!over(mx, my, left + REWARDS_X, top + REWARDS_Y, REWARDS_W, 12)) return false;
        BSPNetwork.CHANNEL.sendToServer(new AdminActionPacket(AdminActionPacket.SEASON_REWARDS));
        return true;
    }

    private boolean pickPlayer(double mx, double my) {
        for (int i = 0; i < ROWS && scroll + i < data.rows().size(); i++) {
            if (over(mx, my, left + 10, top + LIST_Y + i * ROW, W - 20, ROW - 1)) {
                AdminDataPacket.Row r = data.rows().get(scroll + i);
                AdminBankScreen.open(this, r.id(), r.name());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        return switch (tab) {
            case PLAYERS -> {
                scroll -= (int) Math.signum(delta);
                yield true;
            }
            case BOUNTIES -> bounties.mouseScrolled(mx, my, delta);
            case CREDIT -> credit.mouseScrolled(mx, my, delta);
            case KITS -> kits.mouseScrolled(mx, my, delta);
            case RADIATION -> radiation.mouseScrolled(mx, my, delta, left, top);
            case VAULT -> vault.mouseScrolled(mx, my, delta);
        };
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        boolean used = switch (tab) {
            case CREDIT -> credit.keyPressed(key, scan, mods);
            case KITS -> kits.keyPressed(key, scan, mods);
            case VAULT -> vault.keyPressed(key, scan, mods);
            default -> false;
        };
        return used || super.m_7933_(key, scan, mods);
    }
}
