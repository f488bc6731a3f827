package com.tortavik.bsp_core.trade;

import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TradeStatePacket;
import com.tortavik.bsp_core.registry.ModMenus;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/**
 * The trade screen: your items on the left, theirs on the right.
 *
 * <p>Slots 0-11 are the player's own offer; 12-23 show the other side's offer and take nothing.
 * Ids 24+ are the inventory, so shift-click moves items the way it does in a chest.
 */
public class TradeMenu extends AbstractContainerMenu {

    /**
     * Everything the client screen shows, built per player, so "my" and "their" are from that
     * player's side.
     */
    public record State(
            String theirName,
            String theirServer,
            long myPieces,
            long theirPieces,
            boolean myReady,
            boolean theirReady,
            String stage,
            long countdownMs,
            boolean locked,
            long balance,
            List<TradeSession.Line> chat) {

        /**
         * Shown until the first sync arrives: no names, no pieces, stage OPEN and unlocked.
         */
        public static final State EMPTY =
                new State("", "", 0, 0, false, false, "OPEN", 0, false, 0, List.of());
    }

    /**
     * Screen size and grid origins in GUI pixels; slots sit 18 pixels apart and one pixel in from
     * an origin.
     */
    public static final int W = 380;
    public static final int H = 176 + 36;
    public static final int MINE_X = 10;
    public static final int MINE_Y = 18;
    public static final int THEIRS_X = 298;
    public static final int INV_X = 10;
    public static final int INV_Y = 84 + 38;

    /**
     * Slot ids follow the order slots are added below: 0-11 own offer, 12-23 their offer, 24-59
     * inventory (27 main plus 9 hotbar), so END is 60. Ranges are half-open.
     */
    public static final int MINE = 0, THEIRS = 12, INV = 12 + 12, END = INV + 36;

    /** Null on the client, where the state comes from syncs instead. */
    @Nullable private final Trade trade;
    /** Limits chat messages. */
    public final RateLimit chatLimit = new RateLimit(4, 2);
    /** Limits trade actions. */
    public final RateLimit actionLimit = new RateLimit(8, 8);

    /**
     * The id of the player whose side this menu shows; null on the client.
     */
    @Nullable private final UUID player;

    /** The synced view. */
    public State shown = State.EMPTY;
    public String message = "";
    public List<String> messageArgs = List.of();
    public int serial;

    /** The client's factory. */
    public TradeMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, null, null, new SimpleContainer(12), new SimpleContainer(12));
    }

    public TradeMenu(int id, Inventory inv, Trade trade, UUID player) {
        // The left grid is backed by this player's container, the right by the other side's.
        this(id, inv, trade, player, trade.mine(player), trade.theirs(player));
    }

    public TradeMenu(int id, Inventory inv, TradeSession session, TradeSession.Side side) {
        this(id, inv, session, side.id);
    }

    private TradeMenu(
            int id,
            Inventory inv,
            @Nullable Trade trade,
            @Nullable UUID player,
            Container mine,
            Container theirs) {
        super(ModMenus.TRADE.get(), id);
        this.trade = trade;
        this.player = player;

        // Own offer, a 4x3 grid: i % 4 is the column and i / 4 the row. For example, slot 5 is
        // column 1, row 1, at x = 10 + 1 + 18 = 29.
        for (int i = 0; i < 12; i++) {
            m_38897_(
                    new Slot(mine, i, MINE_X + 1 + i % 4 * 18, MINE_Y + 1 + i / 4 * 18) {
                        @Override
                        public boolean m_5857_(ItemStack stack) {
                            // Nothing goes in while locked, nor anything the market refuses;
                            // shift-click repeats the refusal check.
                            return !locked() && !Market.refused(stack);
                        }

                        @Override
                        public boolean m_8010_(Player p) {
                            // Taking items out is blocked while locked as well.
                            return !locked();
                        }
                    });
        }
        // The other side's grid only displays: it accepts nothing and gives nothing back.
        for (int i = 0; i < 12; i++) {
            m_38897_(
                    new Slot(theirs, i, THEIRS_X + 1 + i % 4 * 18, MINE_Y + 1 + i / 4 * 18) {
                        @Override
                        public boolean m_5857_(ItemStack stack) {
                            return false;
                        }

                        @Override
                        public boolean m_8010_(Player p) {
                            return false;
                        }
                    });
        }
        // Main inventory rows use container slots 9-35.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                m_38897_(new Slot(inv, c + r * 9 + 9, INV_X + 1 + c * 18, INV_Y + 1 + r * 18));
            }
        }
        // Hotbar uses container slots 0-8, four pixels below the main rows.
        for (int c = 0; c < 9; c++) {
            m_38897_(new Slot(inv, c, INV_X + 1 + c * 18, INV_Y + 1 + 3 * 18 + 4));
        }
    }

    @Nullable
    public Trade trade() {
        return trade;
    }

    /** Whether the offers are frozen; on the client, taken from the last sync. */
    public boolean locked() {
        return trade != null ? trade.locked() : shown.locked();
    }

    public static void open(Player player, Trade trade) {
        if (!(player instanceof ServerPlayer sp) || sp.m_9232_()) return;
        NetworkHooks.openScreen(
                sp,
                new MenuProvider() {
                    @Override
                    public Component m_5446_() {
                        return Component.m_237115_("gui.bsp_core.trade.title");
                    }

                    @Override
                    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                        return new TradeMenu(id, inv, trade, p.m_20148_());
                    }
                },
                buf -> {});
        // Sends the first state right away, with no message, so the screen does not stay on EMPTY.
        sync(sp, "", List.of());
    }

    /** Sends the trade's state, with a message, to that player if they have a live trade menu open. */
    public static void sync(ServerPlayer player, String message, List<String> args) {
        // Skipped when the player has another menu open, the menu has no trade, or the trade is
        // finished.
        if (player.f_36096_ instanceof TradeMenu menu
                && menu.trade != null
                && !menu.trade.finished()) {
            BSPNetwork.sendTo(player, new TradeStatePacket(menu.trade.state(player.m_20148_()), message, args));
        }
    }

    /**
     * Shift-click: your offer to your inventory, your inventory to your offer — never the other
     * side's slots. Nothing moves once locked.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_() || index >= THEIRS && index < INV || locked()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        // The copy keeps what the slot held before the move, and that is what gets returned.
        ItemStack copy = stack.m_41777_();
        // From the offer into the inventory, searching from the end, so the hotbar fills first.
        if (index < THEIRS) {
            if (!m_38903_(stack, INV, END, true)) return ItemStack.f_41583_;
        } else if (Market.refused(stack) || !m_38903_(stack, MINE, THEIRS, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return copy;
    }

    /** Double-click gathering only pulls from the inventory slots. */
    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return slot.f_40219_ >= INV && super.m_5882_(stack, slot);
    }

    /** Valid while the trade runs and the player stays within eight blocks of their post. */
    @Override
    public boolean m_6875_(Player player) {
        // A client-side menu has no trade and never closes itself here.
        if (trade == null) return true;
        if (trade.finished()) return false;
        // A player with no recorded post stays valid anywhere.
        GlobalPos post = Trades.present(player.m_20148_()).map(TradeHub.Present::post).orElse(null);
        // 64 is eight blocks squared, measured to the post block's centre; being in another
        // dimension fails.
        return post == null
                || post.m_122640_() == player.m_9236_().m_46472_()
                        && player.m_20275_(
                                        post.m_122646_().m_123341_() + 0.5,
                                        post.m_122646_().m_123342_() + 0.5,
                                        post.m_122646_().m_123343_() + 0.5)
                                <= 64.0;
    }

    /** Closing the screen leaves the trade, noting whether the player had walked too far. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (trade != null && !trade.finished()) {
            // The trade is unfinished here, so a false result can only mean distance or dimension.
            boolean far = !m_6875_(player);
            Trades.leave(player, far ? "far" : "closed");
        }
    }
}
