package com.tortavik.bsp_core.credit;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.AdminService;
import com.tortavik.bsp_core.admin.LoginSettle;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.CreditNoticePacket;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.Shops;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Store credit tickets: items carrying a kind and a serial, backed by the credit ledger. */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class StoreCredit {
    public static final String KIND = "Kind";
    public static final String SERIAL = "Serial";
    public static final String SHOWN = "Shown";

    private StoreCredit() {
    }

    private static final char[] SERIAL_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    @Nullable
    private static LongSupplier clock;

    /** A fake clock, or null for the system one. */
    public static void useClock(@Nullable LongSupplier c) {
        // This is read on every call to now(), so swapping it moves every time check in this
        // class, including mint times and scan expiry. The tooltip clock is separate.
        clock = c;
    }

    public static long now() {
        LongSupplier c = clock;
        return c != null ? c.getAsLong() : System.currentTimeMillis();
    }

    // --- Items -----------------------------------------------------------------

    public static boolean isTicket(ItemStack stack) {
        return !stack.m_41619_() && stack.m_150930_(ModItems.STORE_CREDIT.get());
    }

    public static String kindOf(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        return t == null ? "" : t.m_128461_("Kind");
    }

    public static String serialOf(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        return t == null ? "" : t.m_128461_("Serial");
    }

    public static ItemStack fresh(String kindId) {
        ItemStack s = new ItemStack(ModItems.STORE_CREDIT.get());
        s.m_41784_().m_128359_("Kind", kindId);
        return s;
    }

    /** An unminted copy of a ticket: only its kind is kept. Stacks that aren't tickets come back as they are. */
    public static ItemStack blank(ItemStack stack) {
        if (!isTicket(stack)) {
            return stack;
        }
        String kind = kindOf(stack);
        return kind.isEmpty() ? new ItemStack(ModItems.STORE_CREDIT.get()) : fresh(kind);
    }

    public static boolean minted(ItemStack stack) {
        return isTicket(stack) && stack.m_41782_() && (stack.m_41783_().m_128441_("Serial") || stack.m_41783_().m_128441_("Shown"));
    }

    // --- Kinds -----------------------------------------------------------------

    public static Collection<CreditKind> kinds(MinecraftServer server) {
        return CreditLedger.get(server).kinds();
    }

    @Nullable
    public static CreditKind kind(MinecraftServer server, String id) {
        return CreditLedger.get(server).kind(id);
    }

    /** Saves a tidied copy of the kind with a fresh edit time and sends it to the network database. Null when it was saved; otherwise the reason it was refused. */
    @Nullable
    public static String saveKind(MinecraftServer server, CreditKind kind) {
        // The kind is tidied and checked as a copy, so the caller's object is never changed, even
        // when the save is refused.
        CreditKind k = kind.copy();
        k.tidy();
        String problem = k.problem();
        if (problem != null) {
            return problem;
        }
        // The checks run in this order, so a kind with a problem reports that problem even while
        // the database is down.
        if (CreditSync.down()) {
            return DOWN;
        }
        // The edit time is stamped only once the kind has been accepted.
        k.edited = now();
        CreditLedger.get(server).putKind(k);
        CreditSync.kindSaved(k);
        return null;
    }

    /** The refusal given while the network database is not connected. */
    public static final String DOWN = "The network database is not connected, so store credit cannot change now. Try again shortly.";

    /** True while kinds and tickets can't be written anywhere safe. */
    public static boolean storageDown() {
        return CreditSync.down();
    }

    /** True when the kind was removed here; the removal is also sent to the network database. */
    public static boolean deleteKind(MinecraftServer server, String id) {
        // False covers two cases: the database is down, or no kind has that id.
        if (CreditSync.down()) {
            return false;
        }
        if (CreditLedger.get(server).removeKind(id) != null) {
            CreditSync.kindDeleted(id);
            return true;
        }
        return false;
    }

    // --- Tickets ---------------------------------------------------------------

    @Nullable
    public static CreditTicket ticket(MinecraftServer server, String serial) {
        return serial.isEmpty() ? null : CreditLedger.get(server).ticket(serial);
    }

    @Nullable
    public static CreditTicket ticket(MinecraftServer server, ItemStack stack) {
        return isTicket(stack) ? ticket(server, serialOf(stack)) : null;
    }

    public static boolean voidTicket(MinecraftServer server, String serial) {
        return voidTicket(server, serial, ok -> {
        });
    }

    /** Voids the ticket here straight away and reports whether the network database took it. When it didn't, the ticket works again. */
    public static boolean voidTicket(MinecraftServer server, String serial, Consumer<Boolean> then) {
        CreditLedger l = CreditLedger.get(server);
        CreditTicket t = l.ticket(serial);
        if (t == null || CreditSync.down()) {
            return false;
        }
        // The ticket is voided locally before the database answers. The return value only means
        // the void was started. The callback may run later and undo it.
        t.voided = true;
        l.m_77762_();
        CreditSync.voided(serial, ok -> {
            if (!ok) {
                t.voided = false;
                l.m_77762_();
                BSPCore.LOGGER.error("Store credit: the network did not take the void of ticket {}; it is live again", serial);
            }
            then.accept(ok);
        });
        BSPCore.LOGGER.info("Store credit ticket {} ({}) voided", serial, t.kind);
        return true;
    }

    /** The most tickets one give hands out. */
    public static final int GIVE_MAX = 64;

    /** How often, in game ticks, a player's inventory is scanned for tickets. */
    public static final int SCAN_TICKS = 10;

    /** Gives a player {@code count} tickets of a kind, clamped to between 1 and {@link #GIVE_MAX}, and returns how many that was. Minus one when there is no such kind. */
    public static int give(MinecraftServer server, UUID player, String kindId, int count) {
        CreditKind kind = kind(server, kindId);
        if (kind == null) {
            return -1;
        }
        // For example, a count of 0 gives 1 and a count of 100 gives 64.
        int n = Math.max(1, Math.min(GIVE_MAX, count));
        List<ItemStack> items = new ArrayList<>(n);
        ServerPlayer online = server.m_6846_().m_11259_(player);
        for (int i = 0; i < n; i++) {
            ItemStack s = fresh(kindId);
            // Tickets for a player who is offline or can't receive yet stay unminted until a scan finds them.
            if (online != null && LoginSettle.canReceive(online)) {
                mint(online, s);
            }
            items.add(s);
        }
        AdminService.deliver(server, player, items, "message.bsp_core.credit.given");
        BSPCore.LOGGER.info("Gave {} store credit ticket(s) of {} to {}{}", n, kindId, player,
                online == null ? " (at their next login)" : "");
        return n;
    }

    // --- Getting a ticket ------------------------------------------------------

    /** Gives an unminted ticket its serial and value, and records it in the ledger and on the network database. */
    @Nullable
    public static CreditTicket mint(ServerPlayer player, ItemStack stack) {
        // A stack that already has a serial is never minted twice.
        if (!isTicket(stack) || !serialOf(stack).isEmpty()) {
            return null;
        }
        CreditLedger l = CreditLedger.get(player.f_8924_);
        CreditKind kind = l.kind(kindOf(stack));
        if (kind == null) {
            return null;
        }
        // Without the database the ticket stays unminted; a later scan tries again.
        if (CreditSync.down()) {
            return null;
        }
        String serial;
        // Serials are drawn again until one is not already in the ledger.
        do {
            serial = newSerial();
        } while (l.hasSerial(serial));

        CreditTicket t = new CreditTicket(serial, kind.id);
        t.left = kind.value;
        t.createdMs = now();
        if (kind.bind) {
            t.owner = player.m_20148_();
            t.ownerName = player.m_36316_().getName();
        }
        // The ledger and the network record are written before the serial goes on the stack.
        l.putTicket(t);
        CreditSync.minted(t);
        stack.m_41784_().m_128359_("Serial", serial);
        refresh(stack, t, kind);
        BSPCore.LOGGER.info("Store credit ticket {} ({}, {} pieces) minted for {}{}", serial, kind.id,
                kind.value, player.m_36316_().getName(), kind.bind ? ", bound" : "");
        return t;
    }

    static String newSerial() {
        // Four characters, a dash, then four more, for nine in all.
        StringBuilder b = new StringBuilder(9);
        for (int i = 0; i < 8; i++) {
            if (i == 4) {
                b.append('-');
            }
            b.append(SERIAL_CHARS[RANDOM.nextInt(SERIAL_CHARS.length)]);
        }
        return b.toString();
    }

    /** Rewrites a ticket's display data to match the ledger, only touching the tag when it changed. */
    public static void refresh(ItemStack stack, CreditTicket t, @Nullable CreditKind kind) {
        CompoundTag shown = new CompoundTag();
        shown.m_128359_("Name", kind == null ? "" : kind.name);
        if (kind != null) {
            shown.m_128359_("Colour", kind.colour);
            shown.m_128359_("Mark", kind.mark);
            ListTag places = new ListTag();
            placeNames(kind).forEach(n -> places.add(StringTag.m_129297_(n)));
            shown.m_128365_("Places", places);
            shown.m_128356_("Duration", kind.durationMs);
            long end = t.endsMs(kind);
            if (end > 0) {
                shown.m_128356_("Ends", end);
            }
        }
        shown.m_128356_("Left", t.left);
        // Of never drops below Left. If the kind's value is lowered to 500 after a ticket was
        // minted with 800 left, the ticket shows 800 of 800.
        shown.m_128356_("Of", kind == null ? t.left : Math.max(kind.value, t.left));
        if (!t.ownerName.isEmpty()) {
            shown.m_128359_("Owner", t.ownerName);
        }
        if (t.voided) {
            shown.m_128379_("Voided", true);
        }
        // A ticket whose kind no longer exists is marked Withdrawn, and its name is left empty.
        if (kind == null) {
            shown.m_128379_("Withdrawn", true);
        }
        CompoundTag tag = stack.m_41784_();
        // An unchanged ticket keeps its old tag, so a scan does not alter stacks that are already
        // up to date.
        if (!shown.equals(tag.m_128469_("Shown"))) {
            tag.m_128365_("Shown", shown);
        }
    }

    // --- Carrying and spending -------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CreditSpend.setWants(event.getEntity().m_20148_(), true);
        CreditSpend.forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // This runs on the server only, once per tick at its end phase.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Every SCAN_TICKS ticks of the player's own counter, which is twice a second at the usual
        // 20 ticks a second.
        if (player.f_19797_ % SCAN_TICKS == 0) {
            scan(player);
        }
    }

    /**
     * Looks at everywhere a ticket could be carried and takes the ones that can't be used any more: voided, used up, expired. Unminted ones are minted on the way past. Returns how many it took.
     */
    public static int scan(ServerPlayer player) {
        Look look = new Look(player, CreditLedger.get(player.f_8924_), now());

        // All three containers and the cursor share one Look, so a serial is announced at most
        // once per pass, even when copies sit in several places.
        look.container(player.m_150109_());
        look.container(player.f_36095_.m_39730_()); // the 2x2 crafting grid
        look.container(player.m_36327_());

        // The stack held on the cursor is in no slot.
        if (look.gone(player.f_36096_.m_142621_())) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }

        if (look.voided) {
            player.m_5661_(Component.m_237115_("message.bsp_core.credit.voided").m_130940_(ChatFormatting.RED), false);
        }
        if (look.taken > 0) {
            player.f_36095_.m_38946_(); // otherwise the client can go on holding one we just threw away
        }
        return look.taken;
    }

    public static void refreshHeld(ServerPlayer player) {
        scan(player);
    }

    /** The state of one scan pass. */
    private static final class Look {
        final ServerPlayer player;
        final CreditLedger ledger;
        final long now;
        final Set<String> told = new HashSet<>();
        int taken;
        boolean voided;

        Look(ServerPlayer player, CreditLedger ledger, long now) {
            this.player = player;
            this.ledger = ledger;
            this.now = now;
        }

        void container(Container c) {
            for (int i = 0; i < c.m_6643_(); i++) {
                if (gone(c.m_8020_(i))) {
                    c.m_6836_(i, ItemStack.f_41583_);
                }
            }
        }

        /** Whether the ticket in this stack should be taken away. The slot is cleared by the caller. */
        boolean gone(ItemStack stack) {
            // Stacks with no kind are never minted or taken.
            if (!isTicket(stack) || kindOf(stack).isEmpty()) {
                return false;
            }
            String serial = serialOf(stack);
            if (serial.isEmpty()) {
                // The stack is minted in place. It stays this pass even if minting fails.
                mint(player, stack);
                return false;
            }
            CreditTicket t = ledger.ticket(serial);
            if (t == null) {
                // Not known here yet: ask the network database for it.
                CreditSync.fetch(player.f_8924_, serial);
                return false;
            }
            CreditKind k = ledger.kind(t.kind);
            String name = k == null ? t.kind : k.name;

            // The order matters here. A void is checked before expiry, and expiry before running
            // out, so a voided ticket always brings the voided message.
            if (t.voided) {
                BSPCore.LOGGER.info("Took voided store credit ticket {} from {}", serial, player.m_36316_().getName());
                voided = true;
                taken++;
                return true;
            }
            if (t.expired(k, now)) {
                // The told set keeps one pass from repeating the chat line and notice for copies
                // that share a serial.
                if (told.add(serial)) {
                    player.m_5661_(Component.m_237110_("message.bsp_core.credit.expired",
                            name, Bank.format(t.left)).m_130940_(ChatFormatting.RED), false);
                    notice(player, new CreditNoticePacket(true, name, k == null ? "purple" : k.colour,
                            k == null ? "" : k.mark, t.left, t.endsMs(k)));
                }
                BSPCore.LOGGER.info("Took store credit ticket {} from {}: out of time with {} pieces left", serial, player.m_36316_().getName(), t.left);
                taken++;
                return true;
            }
            // A ticket at zero whose kind is gone is kept. It goes on showing as withdrawn.
            if (t.left <= 0 && k != null) {
                if (told.add(serial)) {
                    player.m_5661_(Component.m_237110_("message.bsp_core.credit.used_up", name).m_130940_(ChatFormatting.GOLD), false);
                }
                taken++;
                return true;
            }

            // Still good: warn if it runs out soon, and bring its display up to date.
            warn(t, k);
            refresh(stack, t, k);
            return false;
        }

        void warn(CreditTicket t, @Nullable CreditKind k) {
            long end = t.endsMs(k);
            // The "warn " prefix keeps these entries apart from the expiry and used-up entries
            // that use the plain serial.
            if (end <= 0 || !t.usableBy(player.m_20148_()) || !told.add("warn " + t.serial)) {
                return;
            }
            long left = end - now;
            String key = null;
            // Bit 1 marks the day warning as sent and bit 2 the hour warning. The hour warning
            // sets both bits, so a ticket found with 30 minutes left never gets a day warning
            // afterwards. A ticket seen first at 5 hours gets the day warning, then the hour
            // warning later.
            if (left <= 60 * 60_000L && (t.warned & 2) == 0) {
                t.warned |= 1 | 2;
                key = "message.bsp_core.credit.warn_hour";
            } else if (left <= 24 * 60 * 60_000L && (t.warned & 1) == 0) {
                t.warned |= 1;
                key = "message.bsp_core.credit.warn_day";
            }
            if (key == null) {
                return;
            }
            // The ledger is marked changed only when a warning is actually sent.
            ledger.m_77762_();
            CreditSync.warned(t.serial, t.warned);
            player.m_5661_(Component.m_237110_(key, k.name,
                    Bank.format(t.left), date(end)).m_130940_(ChatFormatting.YELLOW), false);
        }
    }

    /** Names where a ticket works, for looking at one. */
    public static List<String> placeNames(CreditKind kind) {
        List<String> out = new ArrayList<>();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (String id : kind.shops) {
            // Without a running server, or with an unknown shop or a blank shop name, the shop id
            // is shown instead.
            Shop shop = server == null ? null : Shops.ledger(server).shop(id);
            out.add(shop != null && !shop.name.isBlank() ? shop.name : id);
        }
        if (kind.anyPlot) {
            out.add("any Land Office plot");
        }
        for (String p : kind.plots) {
            out.add(p + " plots");
        }
        if (kind.teleports) {
            out.add("teleports");
        }
        return out;
    }

    // --- Notices to the screen -------------------------------------------------

    /** Where expiry notices go instead of the network, when set. */
    @Nullable
    private static BiConsumer<ServerPlayer, CreditNoticePacket> noticeHook;

    public static void listenNotices(@Nullable BiConsumer<ServerPlayer, CreditNoticePacket> hook) {
        noticeHook = hook;
    }

    /** Tells a player that a ticket of theirs went out of time: through the hook if one is set, else over the network. */
    static void notice(ServerPlayer player, CreditNoticePacket packet) {
        BiConsumer<ServerPlayer, CreditNoticePacket> hook = noticeHook;
        if (hook != null) {
            hook.accept(player, packet);
        } else {
            BSPNetwork.sendTo(player, packet);
        }
    }

    /** Removes one ticket from every place it might be. */
    public static void takeAway(ServerPlayer player, String serial) {
        // Every stack holding this serial is cleared, copies included. Changes are always
        // broadcast afterwards.
        Predicate<ItemStack> is = s -> isTicket(s) && serial.equals(serialOf(s));
        for (Container c : List.of(player.m_150109_(), player.f_36095_.m_39730_(),
                player.m_36327_())) {
            for (int i = 0; i < c.m_6643_(); i++) {
                if (is.test(c.m_8020_(i))) {
                    c.m_6836_(i, ItemStack.f_41583_);
                }
            }
        }
        if (is.test(player.f_36096_.m_142621_())) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
        player.f_36095_.m_38946_();
    }

    /** Builds a stack showing an existing ticket. */
    public static ItemStack itemOf(CreditTicket t, @Nullable CreditKind kind) {
        // The serial is written onto the stack directly. Nothing is minted or recorded.
        ItemStack s = fresh(t.kind);
        s.m_41784_().m_128359_("Serial", t.serial);
        refresh(s, t, kind);
        return s;
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMMM 'at' HH:mm", Locale.ENGLISH);

    public static String date(long ms) {
        // Months are written in English and times use the shop time zone.
        return DATE.format(Instant.ofEpochMilli(ms).atZone(Shops.zone()));
    }
}
