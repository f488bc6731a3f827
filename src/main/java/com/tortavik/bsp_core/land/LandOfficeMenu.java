package com.tortavik.bsp_core.land;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.compat.regionguard.RegionGuardClaims;
import com.tortavik.bsp_core.credit.CreditPlace;
import com.tortavik.bsp_core.credit.CreditStrip;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.CreditStripPacket;
import com.tortavik.bsp_core.network.LandOfficeActionPacket;
import com.tortavik.bsp_core.network.LandOfficeDataPacket;
import com.tortavik.bsp_core.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/** Server menu for the Land Office. Either opened from an office block ({@code at} set) or
 *  standing free ({@code at} null). */
public class LandOfficeMenu extends AbstractContainerMenu {

    /**
     * Plots listed at this place, in the same order as the coin texts sent with them.
     */
    public final List<RegionGuardClaims.Plot> plots = new ArrayList<>();
    public long balance;
    public boolean present;
    public boolean allowed;
    /** The player's current selection, if any. */
    @Nullable
    public int[] selection;
    /** Last quote or purchase outcome; blank until something happens. */
    public String message = "";
    /** Per-plot and selection prices spelled in coins. */
    @Nullable
    public LandOfficeDataPacket.CoinTexts coins;
    public boolean messageOk = true;
    /**
     * Never set by the shown code; any increase comes from elsewhere.
     */
    public int serial;
    /** The office this menu was opened from, or null when opened standing free. */
    @Nullable
    public BlockPos officeAt;
    /** Whether this viewer may choose plots. */
    public boolean admin;

    /**
     * Fixed for the life of the menu. Every listing and listed-at check in this class is made
     * against it, so a free-standing menu sees what null selects.
     */
    @Nullable
    private final BlockPos at;

    public LandOfficeMenu(int id, Inventory inv) {
        this(id, inv, null);
    }

    public LandOfficeMenu(int id, Inventory inv, @Nullable BlockPos at) {
        super(ModMenus.LAND_OFFICE.get(), id);
        this.at = at;
    }

    @Nullable
    public BlockPos at() {
        return at;
    }

    /**
     * Only for a menu opened from an office. Pairs with userOpened in open. The instanceof check
     * skips the call when the block at that spot is no longer an office.
     */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (at != null && player.m_9236_().m_7702_(at) instanceof LandOfficeBlockEntity office)
            office.userClosed();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // This menu moves no items on shift-click.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Always true, so this check never closes the menu.
        return true;
    }

    /** Opens the menu from the office block at {@code at} and tells the office a user is in. */
    public static void open(ServerPlayer sp, BlockPos at) {
        RegionGuardClaims.ensureListeners();
        NetworkHooks.openScreen(sp, new SimpleMenuProvider((id, inv, p) -> new LandOfficeMenu(id, inv, at), Component.m_237115_("gui.bsp_core.land.title")), buf -> { });
        // The office is told a user is in only after the screen has been asked to open.
        if (sp.m_9236_().m_7702_(at) instanceof LandOfficeBlockEntity office) office.userOpened();
        // If the player's open menu is not a LandOfficeMenu after opening, nothing is synced.
        if (!(sp.f_36096_ instanceof LandOfficeMenu menu)) return;
        // From an office block the selection is read back from RegionGuardClaims. The
        // free-standing open takes it from the caller instead.
        menu.selection = RegionGuardClaims.selection(sp);
        quoteAndSync(sp, menu);
    }

    /** Opens the menu standing free, with no office block; {@code at} stays null. */
    public static void open(ServerPlayer sp, @Nullable int[] selection) {
        RegionGuardClaims.ensureListeners();
        NetworkHooks.openScreen(sp, new SimpleMenuProvider((id, inv, p) -> new LandOfficeMenu(id, inv),
                Component.m_237115_("gui.bsp_core.land.title")), buf -> { });
        if (!(sp.f_36096_ instanceof LandOfficeMenu menu)) return;
        menu.selection = selection;
        quoteAndSync(sp, menu);
    }

    /**
     * With a selection, only the first kind 1 plot that contains it is quoted. With no selection,
     * or no such plot, the message stays blank and ok stays true.
     */
    private static void quoteAndSync(ServerPlayer sp, LandOfficeMenu menu) {
        String msg = "";
        boolean ok = true;
        if (menu.selection != null) {
            for (RegionGuardClaims.Plot p : RegionGuardClaims.listings(sp.m_284548_(), sp.m_20148_(), sp.m_20183_(), menu.at))
                if (p.kind() == 1 && p.contains(menu.selection)) {
                    RegionGuardClaims.Result q = RegionGuardClaims.quoteOpen(sp, p.id(), menu.selection);
                    msg = q.message();
                    ok = q.ok();
                    break;
                }
        }
        sync(sp, msg, ok);
    }

    public static void sync(ServerPlayer sp, String message, boolean ok) {
        if (!(sp.f_36096_ instanceof LandOfficeMenu menu)) return;
        // Listings are read once here, so the packet and the coin texts match entry for entry.
        List<RegionGuardClaims.Plot> plots = RegionGuardClaims.listings(
                sp.m_284548_(), sp.m_20148_(), sp.m_20183_(), menu.at);
        BSPNetwork.sendTo(sp, new LandOfficeDataPacket(plots, Bank.pieces(sp.f_8924_, sp.m_20148_()),
                RegionGuardClaims.present(), RegionGuardClaims.claimsAllowed(sp.m_284548_()), menu.selection, message, ok,
                coinTexts(sp, plots, menu.selection), menu.at, mayChoosePlots(sp)));
        // The credit strip gets the plots only when claims are not paid in coins. Otherwise it
        // gets an empty list.
        if (!RegionGuardClaims.paysInCoins()) CreditStrip.sendOffice(sp, plots);
        else BSPNetwork.sendTo(sp, new CreditStripPacket(true, java.util.List.of()));
    }

    public static CreditPlace creditPlace(ServerPlayer sp, LandOfficeMenu menu, String plotId) {
        for (RegionGuardClaims.Plot p : RegionGuardClaims.listings(sp.m_284548_(), sp.m_20148_(), sp.m_20183_(), menu.at))
            if (p.id().equals(plotId)) return CreditPlace.plot(p.name().isBlank() ? p.id() : p.name());
        return CreditPlace.plot(plotId);
    }

    public static boolean mayChoosePlots(ServerPlayer sp) {
        // Admins, or players passing the level 2 permission check.
        return Admins.isAdmin(sp)
                || sp.m_20310_(2);
    }

    /** Quotes and purchases may only name a plot listed at this place right now. Null when the
     *  request may stand; otherwise the reason the player sees. */
    @Nullable
    public static String refusal(ServerLevel level, LandOfficeMenu menu, LandOfficeActionPacket.Action action, String id) {
        // Only the quote and buy actions are checked. Any other action gets null and may stand.
        boolean sells = switch (action) {
            case QUOTE_PLOT, BUY_PLOT, QUOTE_OPEN, BUY_OPEN -> true;
            default -> false;
        };
        // The check uses this menu's at, so an id listed only at another office is refused.
        return sells && !RegionGuardClaims.listedAt(level, menu.at, id)
                ? Component.m_237115_("message.bsp_core.land.not_listed").getString() : null;
    }

    /** Every price spelled in coins, or null when coins are off or a price can't be spelled.
     *  The outline entry is "" for fixed plots and whenever no fitting selection is drawn. */
    @Nullable
    public static LandOfficeDataPacket.CoinTexts coinTexts(ServerPlayer sp, List<RegionGuardClaims.Plot> plots, @Nullable int[] selection) {
        if (!RegionGuardClaims.paysInCoins()) return null;
        ServerLevel level = sp.m_284548_();
        List<String> price = new ArrayList<>(), perBlock = new ArrayList<>(), outline = new ArrayList<>();
        for (RegionGuardClaims.Plot p : plots) {
            // Kind 0 plots carry a fixed price and kind 1 a per-block cost. The field that does
            // not apply is "".
            String pt = p.kind() == 0 ? RegionGuardClaims.priceText(level, p.id(), p.price()) : "";
            String bt = p.kind() == 1 ? RegionGuardClaims.priceText(level, p.id(), p.costPerBlock()) : "";
            String ot = "";
            if (p.kind() == 1 && selection != null && p.contains(selection)) {
                // Both corners count. For {10, 20, 14, 22}: w = 5, d = 3, so 15 blocks. At 4 per
                // block, the outline costs 60. w and d are long, so the product is taken in long.
                long w = selection[2] - selection[0] + 1, d = selection[3] - selection[1] + 1;
                ot = RegionGuardClaims.priceText(level, p.id(), w * d * p.costPerBlock());
            }
            // One price that can't be spelled voids the whole result. This keeps the three lists
            // aligned with plots.
            if (pt == null || bt == null || ot == null) return null;
            price.add(pt);
            perBlock.add(bt);
            outline.add(ot);
        }
        return new LandOfficeDataPacket.CoinTexts(carried(sp), price, perBlock, outline);
    }

    /** The coins the player carries, as text, going from the last tier to the first. */
    public static String carried(ServerPlayer sp) {
        List<String> parts = new ArrayList<>();
        CoinTier[] tiers = CoinTier.values();
        // Tiers with no coins carried are left out. Carrying none gives "".
        for (int i = tiers.length - 1; i >= 0; i--) {
            int n = sp.m_150109_().m_18947_(tiers[i].coin());
            if (n > 0) parts.add(n + " " + tiers[i].key);
        }
        return String.join(", ", parts);
    }
}
