package com.tortavik.bsp_core.trade;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.market.BuyOrder;
import com.tortavik.bsp_core.market.BuyOrders;
import com.tortavik.bsp_core.market.ItemPicture;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLot;
import com.tortavik.bsp_core.market.MarketResult;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.TradePostDataPacket;
import com.tortavik.bsp_core.network.TradePostOrdersPacket;
import com.tortavik.bsp_core.registry.ModMenus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/**
 * The Trade Post menu: nine lot slots and the player's inventory, both shown only on the
 * sell tab, plus the market and order views the server builds and sends to the client.
 * Views are only resent when their key changes.
 */
public class TradePostMenu extends AbstractContainerMenu {

    //region The contract the screen and the packets both read
    /** Screen size; the sell tab is taller to fit the inventory. */
    public static final int W = 300, H = 216;
    public static final int H_SELL = 308;
    public static final int SELL_X = 15, SELL_Y = 57, INV_X = 70, INV_Y = 225;

    /** Lots or orders one page shows. */
    public static final int PAGE = 36;

    /** Most Collect items sent in one view. */
    public static final int COLLECT_SENT = 45;
    //endregion

    //region Slot layout — shift-click keeps slots in their tab
    /** The first of the 3x3 lot slots. */
    public static final int SELL = 0;
    /** The first inventory slot; the hotbar follows directly. */
    public static final int INV = 9;
    /** One past the last slot. */
    public static final int END = 45;

    //endregion
    //region Server-side context, fixed at open
    /** The Trade Post this screen is bound to, or {@code null} for a portable one. */
    @Nullable
    public final GlobalPos post;

    /** The tab it was opened on. */
    public final TradePostBlock.Tab openedOn;

    /** Opened without a Trade Post block. */
    public boolean portable() {
        return post == null;
    }

    /** A portable menu whose owner has no remote market access. */
    public boolean locked(MinecraftServer server, UUID player) {
        // Only a portable menu can be locked; a block-bound one is never locked by this check.
        return portable() && !Bank.account(server, player).remoteMarket;
    }
    //endregion

    //region View model
    /** One lot as the screen shows it. */
    public record LotView(String id, UUID seller, String sellerName, long price, long listedMs,
                          long endsMs, List<ItemStack> items) { }

    /** A player the viewer could trade with. */
    public record TraderView(UUID id, String name, String server, boolean busy) { }

    /**
     * One open buy order as the viewer sees it. {@code carried} is what the viewer holds
     * toward it, and 0 on the viewer's own orders.
     */
    public record OrderView(String id, UUID buyer, String buyerName, ItemStack item, int wanted,
                            int filled, long each, long placedMs, long endsMs, int carried) {
        /** Units still wanted. */
        public int toGo() {
            // Floored at 0, so an overfilled order reads as nothing left to fill.
            return Math.max(0, wanted - filled);
        }
    }

    /** One page of the order book, with counts for the whole search. */
    public record OrdersView(List<OrderView> orders, int page, int pages, int matched, int mine,
                             int maxOrders, int total) {
        /** The blank view before the first one arrives. */
        public static final OrdersView EMPTY = new OrdersView(List.of(), 0, 1, 0, 0, 10, 0);

        /** Fingerprint used to skip resending an unchanged view. */
        public String key() {
            // Each order adds only its id, filled and carried to the key. A change to another
            // field of a listed order, with nothing else changed, does not cause a resend.
            StringBuilder b = new StringBuilder().append(page).append('/').append(pages).append('/')
                    .append(matched).append('|').append(mine).append('/').append(maxOrders)
                    .append('|').append(total).append('|');
            orders.forEach(o -> b.append(o.id()).append(':').append(o.filled()).append(':')
                    .append(o.carried()).append(','));
            return b.toString();
        }
    }

    /** A trade request aimed at the viewer, with the seconds it has left. */
    public record RequestView(UUID from, String name, String server, int seconds) { }

    /** One snapshot of everything the screen draws. */
    public record View(long balance, long now, int taxPercent, int maxStacks, int maxLots, int days,
                       int myLots, int totalLots, List<LotView> lots, int page, int pages, int matched,
                       List<ItemStack> collect, int collectCount, List<TraderView> traders,
                       List<RequestView> toMe, String requestTo, int requestSeconds,
                       String message, List<String> args) {
        /**
         * pages starts at 1, so the blank view still reads as page one of one.
         */
        public static final View EMPTY = new View(0, 0, 5, 9, 10, 7, 0, 0, List.of(), 0, 1, 0,
                List.of(), 0, List.of(), List.of(), "", 0, "", List.of());

        /** Fingerprint used to skip resending an unchanged view. */
        public String key() {
            // now, message and args are not part of the key, so the clock moving alone never
            // causes a resend.
            StringBuilder b = new StringBuilder().append(balance).append('|').append(taxPercent)
                    .append('|').append(maxStacks).append('|').append(maxLots).append('|')
                    .append(days).append('|').append(myLots).append('|').append(totalLots)
                    .append('|').append(page).append('/').append(pages).append('/').append(matched)
                    .append('|');
            lots.forEach(l -> b.append(l.id()).append(','));
            b.append('|').append(collectCount).append(':');
            // Collect items are keyed by registry id and count, so a change to another property of
            // an item does not register.
            collect.forEach(s -> b.append(BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()))
                    .append('x').append(s.m_41613_()).append(','));
            b.append('|');
            traders.forEach(t -> b.append(t.id()).append(t.busy() ? '+' : '-')
                    .append(t.server()).append(','));
            b.append('|');
            // Remaining seconds are in the key, so a live request resends the view each time its
            // countdown drops a second.
            toMe.forEach(r -> b.append(r.from()).append('@').append(r.seconds()).append(','));
            return b.append('|').append(requestTo).append('@').append(requestSeconds).toString();
        }
    }
    //endregion

    //region State
    private final SimpleContainer sell = new SimpleContainer(9);
    /** The viewer's search text. */
    String search = "";
    /** Sort mode, 0 to 2; its meaning depends on the view. */
    int sort;
    /** The page within the current search and sort; the server clamps it. */
    int lotPage;
    /** Whether the viewer is looking at the order book. */
    boolean wanted;
    /** The tab currently shown. */
    public TradePostBlock.Tab page;
    /** The last view received on the client. */
    public View view = View.EMPTY;
    /** Serial of the current {@link #view}. */
    public int viewSerial;
    /** The view key last sent. */
    private String sentKey = "";
    /** The orders view key last sent. */
    private String sentOrdersKey = "";

    /** Rate limit for client queries. */
    private final RateLimit limit = new RateLimit(8, 8);

    //endregion
    //region Construction
    /** Client-side constructor, read from the open packet. */
    public TradePostMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The read order must match the writers in open and openPortable: a flag, then the
        // position only when the flag is true, then the tab.
        this(id, inv, buf.readBoolean() ? buf.m_236872_() : null,
                buf.m_130066_(TradePostBlock.Tab.class));
    }

    public TradePostMenu(int id, Inventory inv, @Nullable GlobalPos post, TradePostBlock.Tab tab) {
        super(ModMenus.TRADE_POST.get(), id);
        this.post = post;
        this.openedOn = tab;
        this.page = tab;

        // Slot order is fixed: 0 to 8 lot, 9 to 35 main inventory, 36 to 44 hotbar. SELL, INV and
        // END and the shift-click ranges depend on this.
        for (int i = 0; i < 9; i++) {
            // 3x3 grid with an 18 pixel pitch: slot 4 sits at (33, 75).
            m_38897_(new Slot(sell, i, SELL_X + (i % 3) * 18, SELL_Y + (i / 3) * 18) {
                /** Items the market refuses cannot go into the lot. */
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return !Market.refused(stack);
                }

                /** The slots only exist on the sell tab. */
                @Override
                public boolean m_6659_() {
                    return page == TradePostBlock.Tab.SELL;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory indices start at 9, matching INV. The hotbar (indices 0 to 8)
                // goes in a row 58 pixels below.
                m_38897_(new Slot(inv, INV + col + row * 9, INV_X + col * 18, INV_Y + row * 18) {
                    @Override
                    public boolean m_6659_() {
                        return page == TradePostBlock.Tab.SELL;
                    }
                });
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inv, col, INV_X + col * 18, INV_Y + 58) {
                @Override
                public boolean m_6659_() {
                    return page == TradePostBlock.Tab.SELL;
                }
            });
        }
    }
    //endregion

    //region Opening
    /** Open the Trade Post for a player and join them to the trade hub. */
    public static void open(ServerPlayer player, TradePostBlock.Opening o) {
        // The extra data written with the screen is what the client constructor reads.
        NetworkHooks.openScreen(player, new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("block.bsp_core.trade_post");
            }

            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                return new TradePostMenu(id, inv, o.post(), o.tab());
            }
        }, (FriendlyByteBuf buf) -> { buf.writeBoolean(true); buf.m_236814_(o.post()); buf.m_130068_(o.tab()); });

        // Sync runs last because it only sends while the player's open menu is a TradePostMenu,
        // which openScreen has just set. The bank refresh comes before it so the first view
        // carries the balance.
        Trades.join(player, o.post());
        Bank.refresh(player.f_8924_, player.m_20148_());
        sync(player, "", List.of());
    }

    /**
     * Open the market without a block. Returns false, and opens nothing, when the player
     * has no remote market access.
     */
    public static boolean openPortable(ServerPlayer player) {
        // Checked before anything is opened, so a refused player sees no screen.
        if (!Bank.account(player.f_8924_, player.m_20148_()).remoteMarket) return false;
        NetworkHooks.openScreen(player, new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("gui.bsp_core.trade_post.portable");
            }

            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                return new TradePostMenu(id, inv, null, TradePostBlock.Tab.MARKET);
            }
        }, (FriendlyByteBuf buf) -> { buf.writeBoolean(false); buf.m_130068_(TradePostBlock.Tab.MARKET); });
        Bank.refresh(player.f_8924_, player.m_20148_());
        sync(player, "", List.of());
        return true;
    }

    @Override
    public boolean m_6875_(Player player) {
        // A portable menu has no block to stay near.
        if (post == null) return true;
        // The player must be in the post's dimension and within 8 blocks (64 squared) of the
        // block's centre.
        return post.m_122640_() == player.m_9236_().m_46472_()
                && player.m_20275_(post.m_122646_().m_123341_() + 0.5, post.m_122646_().m_123342_() + 0.5,
                post.m_122646_().m_123343_() + 0.5) <= 64D;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Only the server hands items back; the client's copy of the slots is left alone.
        if (player.m_9236_().f_46443_) return;
        // Whatever is left in the lot slots goes back to the player.
        giveBack(player, takeLot());
        // A running trade outlives its screen.
        if (post != null && !Trades.inTrade(player.m_20148_())) {
            Trades.leave(player, "closed");
        }
    }

    /** Give items back to a player: inventory first while they are present, Collect for
     *  whatever does not fit. */
    public static void giveBack(Player player, List<ItemStack> items) {
        if (items.isEmpty()) return;
        // Items go into the inventory only while the player is alive, not removed and, as a server
        // player, still connected. Otherwise everything goes to Collect.
        boolean here = player.m_6084_() && !player.m_213877_()
                && (!(player instanceof ServerPlayer sp) || !sp.m_9232_());
        MinecraftServer server = player.m_20194_();
        List<ItemStack> left = here ? Market.intoInventory(player, items) : items;
        if (!left.isEmpty()) {
            // Without a server there is no Collect store, so leftovers are dropped at the player.
            if (server != null) {
                Market.store(server).addCollect(server, player.m_20148_(), left);
            } else {
                // No server to hold them: drop them at the player.
                left.forEach(x -> player.m_36176_(x, false));
            }
        }
    }

    /** Empty the lot slots into a player's inventory; what does not fit goes to Collect. */
    public static void emptyLotPlaces(Player player) {
        // Does nothing unless the player's open menu is a Trade Post.
        if (!(player.f_36096_ instanceof TradePostMenu m)) return;
        List<ItemStack> lot = m.takeLot();
        if (lot.isEmpty()) return;
        List<ItemStack> left = Market.intoInventory(player, lot);
        if (!left.isEmpty() && player.m_20194_() != null) {
            Market.store(player.m_20194_()).addCollect(player.m_20194_(), player.m_20148_(), left);
        }
    }
    //endregion

    //region Lot
    /** The lot slots as a container. */
    public SimpleContainer lotSlots() {
        return sell;
    }

    /** Drain the lot slots into a list of copies. */
    List<ItemStack> takeLot() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < sell.m_6643_(); i++) {
            if (!sell.m_8020_(i).m_41619_()) {
                out.add(sell.m_8020_(i).m_41777_());
                // Each slot is cleared right after it is copied, so the items exist only in the
                // returned list and are never doubled.
                sell.m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
            }
        }
        return out;
    }
    //endregion

    //region Vanilla inventory handling
    /** Shift-click: lot slots move into the inventory, inventory slots into the lot unless
     *  the market refuses the item. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        // An empty slot moves nothing.
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();

        // Lot slots fill the inventory range from its end, so the hotbar is tried first. Inventory
        // items fill the lot from slot 0, and refused items stay where they are.
        if (index < INV) {
            if (!this.m_38903_(stack, INV, END, true)) return ItemStack.f_41583_;
        } else if (Market.refused(stack) || !this.m_38903_(stack, SELL, INV, false)) {
            return ItemStack.f_41583_;
        }

        // A copy of what was there means something moved. An empty return ends the vanilla
        // shift-click loop.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }
    //endregion

    //region Listing
    /**
     * List the lot for {@code price} as {@code player}. On a refusal the items go back into
     * the lot slots while the menu is still open, otherwise to the player via
     * {@link #giveBack}. {@code then} receives the result either way.
     */
    public void list(MinecraftServer server, Player player, long price,
                     Consumer<MarketResult> then) {
        List<ItemStack> stacks = takeLot();
        Market.list(server, player.m_20148_(), player.m_36316_().getName(), stacks, price, r -> {
            if (!r.ok()) {
                // Refused items only go back into the lot if this menu is still the player's open
                // menu and the player is alive and connected.
                boolean open = player.f_36096_ == this && player.m_6084_()
                        && (!(player instanceof ServerPlayer sp) || !sp.m_9232_());
                List<ItemStack> back = new ArrayList<>();
                for (ItemStack s : r.items()) {
                    // What the lot slots cannot hold is gathered and handed back through giveBack.
                    ItemStack left = open ? sell.m_19173_(s) : s;
                    if (!left.m_41619_()) back.add(left);
                }
                giveBack(player, back);
            }
            then.accept(r);
        });
    }
    //endregion

    //region Views
    /** First page, with the trade hub sections. */
    public static View view(MinecraftServer server, UUID player, String search, int sort,
                            String message, List<String> args) {
        return view(server, player, search, sort, 0, message, args, true);
    }

    /** First page. */
    public static View view(MinecraftServer server, UUID player, String search, int sort,
                            String message, List<String> args, boolean atPost) {
        return view(server, player, search, sort, 0, message, args, atPost);
    }

    /**
     * One snapshot of the whole screen, filtered and sorted here. The market half pages
     * ({@link #PAGE} lots a page) but its counts cover the whole search. The trade hub
     * sections are only filled when {@code atPost} is set.
     */
    public static View view(MinecraftServer server, UUID player, String search, int sort,
                            int page, String message, List<String> args, boolean atPost) {
        long now = Market.now();
        List<MarketLot> all = Market.open(server);
        String q = search.trim().toLowerCase(Locale.ROOT);
        List<MarketLot> found = new ArrayList<>();
        int mine = 0;
        int running = 0;
        for (MarketLot l : all) {
            // Own lots are counted before the ended check, so myLots includes ended lots, while
            // running and the search results hold only unended ones.
            if (l.seller.equals(player)) mine++;
            if (l.endedBy(now)) continue;
            running++;
            if (!q.isEmpty() && !l.matches(q)) continue;
            found.add(l);
        }
        if (sort == 1) found.sort(Comparator.comparingLong(l -> l.price));
        else if (sort == 2) found.sort(Comparator.comparingLong((MarketLot l) -> l.price).reversed());
        // Ceiling division with a floor of 1: 0 matches still give one empty page, so p stays at 0
        // and the sublist below is 0 to 0.
        int pages = Math.max(1, (found.size() + PAGE - 1) / PAGE);
        int p = Math.max(0, Math.min(page, pages - 1));
        List<LotView> lots = new ArrayList<>();
        // The page was clamped just above, so the start index never passes the list size. With 80
        // matches and page 5 this gives pages 3, p 2, and the sublist 72 to 80.
        for (MarketLot l : found.subList(p * PAGE, Math.min(found.size(), (p + 1) * PAGE))) {
            lots.add(new LotView(l.id, l.seller, l.sellerName, l.price, l.listedMs, l.endsMs,
                    l.pictures()));
        }
        List<ItemStack> box = Market.collectBox(server, player);
        List<ItemStack> collect = new ArrayList<>();
        // Only the first COLLECT_SENT items are sent; collectCount still reports the full box.
        for (ItemStack s : box.subList(0, Math.min(COLLECT_SENT, box.size()))) {
            collect.add(ItemPicture.of(s));
        }
        List<TraderView> traders = new ArrayList<>();
        List<RequestView> toMe = new ArrayList<>();
        long tnow = Trades.now();
        TradeHub.Request mineOut = null;
        if (atPost) {
            Trades.traders(player).forEach(t -> traders.add(new TraderView(t.id(), t.name(), t.server(), t.busy())));
            Trades.requestsTo(player).forEach(r -> toMe.add(new RequestView(r.from(), r.fromName(),
                    r.fromServer(), (int) Math.max(0, (r.expires() - tnow) / 1000))));
            mineOut = Trades.requestFrom(player).orElse(null);
        }
        TradeHub.Request out = mineOut;
        // Empty when there is no outgoing request, or when not at a post. It is "?" when the
        // target is not in the trader list.
        String requestTo = out == null ? "" : Trades.traders(player).stream()
                .filter(t -> t.id().equals(out.to()))
                .map(TradeHub.Trader::name).findFirst().orElse("?");
        // Tax falls back to 5 percent when the config has no value.
        return new View(Bank.pieces(server, player), now, BSPConfig.getOr(BSPConfig.MARKET_TAX_PERCENT, 5),
                Market.maxStacks(), Market.maxLots(), Market.listingDays(),
                mine, running, lots, p, pages, found.size(), collect, box.size(),
                traders, toMe, requestTo,
                out == null ? 0 : (int) Math.max(0, (out.expires() - tnow) / 1000),
                message, args);
    }

    /** One page of open buy orders for the current search and sort. */
    public static OrdersView ordersView(MinecraftServer server, @Nullable ServerPlayer viewer,
                                        UUID player, String search, int sort, int page) {
        long now = Market.now();
        String q = search.trim().toLowerCase(Locale.ROOT);
        List<BuyOrder> found = new ArrayList<>();
        int mine = 0;
        int running = 0;
        for (BuyOrder o : BuyOrders.open(server)) {
            // Same rule as the market: own orders count toward mine even when ended or fully
            // filled, which are both left out of running and the results.
            if (o.buyer.equals(player)) mine++;
            if (o.endedBy(now) || o.toGo() <= 0) continue;
            running++;
            if (!q.isEmpty() && !o.matches(q)) continue;
            found.add(o);
        }
        // What the viewer carries toward each order; their own orders count as 0.
        Map<String, Integer> carried = new HashMap<>();
        for (BuyOrder o : found) {
            // Carried is only asked for on other players' orders and when a viewer is given.
            // Otherwise it is 0, which puts the order in the second group of sort 2.
            carried.put(o.id, viewer != null && !o.buyer.equals(player) ? BuyOrders.carried(viewer, o) : 0);
        }
        // 1: highest price first; 2: orders the viewer can deliver to first, then by price.
        if (sort == 1) found.sort(Comparator.comparingLong((BuyOrder o) -> o.each).reversed());
        else if (sort == 2) found.sort(Comparator.<BuyOrder>comparingInt(o -> carried.get(o.id) > 0 ? 0 : 1)
                .thenComparing(Comparator.comparingLong((BuyOrder o) -> o.each).reversed()));
        int pages = Math.max(1, (found.size() + PAGE - 1) / PAGE);
        int p = Math.max(0, Math.min(page, pages - 1));
        List<OrderView> out = new ArrayList<>();
        for (BuyOrder o : found.subList(p * PAGE, Math.min(found.size(), (p + 1) * PAGE))) {
            out.add(new OrderView(o.id, o.buyer, o.buyerName, o.item(), o.wanted, o.filled,
                    o.each, o.placedMs, o.endsMs, carried.get(o.id)));
        }
        return new OrdersView(out, p, pages, found.size(), mine, BuyOrders.maxOrders(), running);
    }

    /**
     * Send the views to one player if they have a Trade Post menu open and the views changed
     * since the last send, or a message is carried. Returns whether anything was sent.
     */
    public static boolean sync(ServerPlayer player, String message, List<String> args) {
        if (!(player.f_36096_ instanceof TradePostMenu m)) return false;
        boolean sent = false;
        if (m.wanted) {
            OrdersView o = ordersView(player.f_8924_, player, player.m_20148_(), m.search, m.sort, m.lotPage);
            String okey = o.key();
            // The key is only recorded once the packet is accepted, so a failed send is retried on
            // the next sync.
            if (!okey.equals(m.sentOrdersKey)
                    && BSPNetwork.sendChecked(player, new TradePostOrdersPacket(o), TradePostOrdersPacket::encode, "a Trade Post orders view")) {
                m.sentOrdersKey = okey;
                sent = true;
            }
        }
        // While the order book is shown, lotPage belongs to it, so the market view uses page 0.
        View v = view(player.f_8924_, player.m_20148_(), m.search, m.sort,
                m.wanted ? 0 : m.lotPage, message, args, !m.portable());
        String key = v.key();
        // The key leaves out message, args and now, so a message must force the send on its own.
        // Otherwise a repeated message with an unchanged view would be skipped.
        if (!message.isEmpty() || !key.equals(m.sentKey)) {
            TradePostDataPacket packet = new TradePostDataPacket(v);
            // On a failed send sentKey stays as it was, so the next sync tries again. Whether the
            // orders view went out is still reported.
            if (!BSPNetwork.sendChecked(player, packet, TradePostDataPacket::encode, "a Trade Post view")) return sent;
            m.sentKey = key;
            // Storing the clamped page means a later page step starts from a page that exists.
            // Skipped while the order book is shown, since the market view was built on page 0.
            if (!m.wanted) m.lotPage = v.page(); // keep the clamped page
            return true;
        }
        return sent;
    }

    /** Set the query; switching between market and order book forces the orders view to be
     *  resent. */
    public void setView(String search, int sort, int page, boolean wanted) {
        setView(search, sort, page);
        // This compares against the old mode before it is overwritten, so the two lines cannot
        // swap.
        if (this.wanted != wanted) sentOrdersKey = "";
        this.wanted = wanted;
    }

    /** Set the query; the search is cut to 40 characters and the sort wrapped to 0..2. */
    public void setView(String search, int sort, int page) {
        this.search = search.length() > 40 ? search.substring(0, 40) : search;
        // floorMod keeps the result in 0..2 even for negatives: -1 becomes 2, and 4 becomes 1.
        this.sort = Math.floorMod(sort, 3);
        // Only the lower bound is set here; the view clamps the upper one to its page count.
        this.lotPage = Math.max(0, page);
    }

    /** Set the query on the first page. */
    public void setView(String search, int sort) {
        setView(search, sort, 0);
    }

    /** Whether a client query is allowed at {@code nowMs}. */
    public boolean allow(long nowMs) {
        // One limiter per open menu, so the limit resets when the screen is reopened.
        return limit.allow(nowMs);
    }
    //endregion
}
