package com.tortavik.bsp_core.tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Locks transfers between an open machine screen and the player.
 *
 * Inside a locked machine screen, click types that move items between the
 * machine and the player's inventory are blocked, and every tick the item
 * counts on both sides are settled so items only move, never appear.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class InventoryLink {

    /**
     * Static helpers only; all lock state lives in LOCKS.
     */
    private InventoryLink() {
    }

    /** Lock the machine inventory backing this screen to this player. */
    public static void lock(AbstractContainerMenu menu, BlockEntity machine, ServerPlayer player) {
        // A second lock on the same menu replaces the first, and its bases are taken from the
        // counts at this moment.
        LOCKS.put(menu, new Lock(machine, player, menu));
    }

    /** Whether this screen (server side) is gated to its machine right now. */
    public static boolean locked(AbstractContainerMenu menu) {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // False with no running server, or for a menu that was never locked or has already been
        // released. LOCKS holds its keys weakly, so a menu nobody else references loses its lock
        // without release running.
        return menu != null && s != null && s.m_18695_() && LOCKS.containsKey(menu);
    }

    /** Whether the player is currently in a locked machine screen. */
    public static boolean locked(Player player) {
        return player instanceof ServerPlayer && locked(player.f_36096_);
    }

    /**
     * Whether a slot belongs to the player's own inventory, including mod
     * slot handlers that wrap it.
     */
    public static boolean playerSlot(Slot slot) {
        // Slots backed directly by the vanilla player inventory.
        if (slot.f_40218_ instanceof Inventory) return true;
        if (slot instanceof SlotItemHandler h) {
            IItemHandler handler = h.getItemHandler();
            if (handler instanceof InvWrapper w && w.getInv() instanceof Inventory) {
                return true;
            }
            // Name-based fallback for mod-specific player inventory handlers.
            String n = handler.getClass().getSimpleName();
            // Matches any handler class whose simple name starts with "Player" and contains "Inv";
            // anything else counts as a machine slot.
            return n.startsWith("Player") && n.contains("Inv");
        }
        return false;
    }

    /**
     * Whether a slot click may proceed. Shift/drag/throw/swap can create or
     * delete items without an explicit destination, so they stay blocked here.
     * Plain pickup is allowed only on machine slots;
     * {@link #afterButton(AbstractContainerMenu)} is still the authoritative
     * duplication check.
     */
    public static boolean allowClick(AbstractContainerMenu menu, int slotId, int button, ClickType type) {
        // The switch covers every ClickType, so a new constant will not compile until it is given
        // a rule here. Slot id -999 is the click outside the window: a pickup there would throw
        // the cursor stack, so it is refused, while drag clicks may use it.
        return !locked(menu) || switch (type) {
            case PICKUP -> slotId != -999
                    && !playerSlot(menu, slotId);
            case PICKUP_ALL, QUICK_MOVE, SWAP, CLONE, THROW -> false;
            case QUICK_CRAFT -> slotId == -999
                    || !playerSlot(menu, slotId);
        };
    }

    /**
     * An id outside the slot list counts as not a player slot.
     */
    private static boolean playerSlot(AbstractContainerMenu menu, int slotId) {
        return slotId >= 0 && slotId < menu.f_38839_.size()
                && playerSlot(menu.f_38839_.get(slotId));
    }

    /**
     * AE2 must never bridge its terminal/crafting grid to the player bag while
     * a tracked machine is open. Its transfer calls are a second transport
     * path that never passes through {@link #allowClick}. The check is a
     * deny-list of the known inventory-mutating actions.
     */
    private static final Set<String> AE2_TO_INVENTORY = Set.of(
            "SHIFT_CLICK", "MOVE_REGION", "ROLL_UP", "ROLL_DOWN",
            "CRAFT_SHIFT", "CRAFT_ALL");

    public static boolean allowAe2(AbstractContainerMenu menu, Object action) {
        // Actions are matched by their toString name. A null action is allowed.
        return !locked(menu) || action == null || !AE2_TO_INVENTORY.contains(action.toString());
    }

    /** Everything the player is carrying, by item kind. */
    static Map<Kind, Integer> carried(Player player) {
        Map<Kind, Integer> out = new HashMap<>();
        Inventory inv = player.m_150109_();
        // Counts every container slot of the inventory, not just the main list.
        for (int i = 0; i < inv.m_6643_(); i++) count(out, inv.m_8020_(i));
        return out;
    }

    /** Everything the machine holds, including the menu's carried (drag) stack. */
    static Map<Kind, Integer> held(BlockEntity machine, @Nullable AbstractContainerMenu menu) {
        Map<Kind, Integer> out = new HashMap<>();
        // A removed machine's inventory is not read.
        if (!machine.m_58901_()) {
            for (IItemHandler h : handlers(machine)) {
                for (int s = 0; s < h.getSlots(); s++) count(out, h.getStackInSlot(s));
            }
        }
        if (menu != null) count(out, menu.m_142621_());
        return out;
    }

    private static void count(Map<Kind, Integer> into, ItemStack st) {
        // Empty stacks add no key, so a kind that runs out disappears instead of mapping to 0. The
        // equals check in settle depends on both snapshots being built this same way.
        if (!st.m_41619_()) into.merge(Kind.of(st), st.m_41613_(), Integer::sum);
    }

    /**
     * Settle immediately after a menu button applies, so the operation does
     * not leave items existing in both inventories.
     */
    public static void afterButton(AbstractContainerMenu menu) {
        var l = locked(menu) ? LOCKS.get(menu) : null;
        if (l != null) settle(l, menu);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick at END, after that tick's clicks and machine work have applied.
        if (event.phase != TickEvent.Phase.END || LOCKS.isEmpty()) return;

        // Settle every open lock once per tick. Copy the entries under the
        // map's lock so settling never iterates a live view.
        List<Map.Entry<AbstractContainerMenu, Lock>> open;
        // A synchronizedMap's views must be iterated while holding the map's own monitor.
        synchronized (LOCKS) {
            open = new ArrayList<>(LOCKS.entrySet());
        }
        for (var e : open) {
            // Only settle while the player still has this menu open.
            if (e.getValue().player.f_36096_ == e.getKey()) settle(e.getValue(), e.getKey());
        }
    }

    /**
     * Settle before a pickup reaches the bag, so earlier moves are accounted
     * for before the picked-up items change the player's counts.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforePickup(EntityItemPickupEvent event) {
        var l = event.getEntity() instanceof ServerPlayer sp && locked(sp) ? LOCKS.get(sp.f_36096_) : null;
        // LOWEST priority, so a handler that cancels the pickup has already run, and a cancelled
        // pickup does not settle.
        if (l == null || event.isCanceled()) return;
        settle(l, l.player.f_36096_);
    }

    /**
     * Picked-up items did not come from the machine: take the player's new
     * counts as the base.
     */
    @SubscribeEvent
    public static void afterPickup(PlayerEvent.ItemPickupEvent event) {
        var l = event.getEntity() instanceof ServerPlayer sp && locked(sp) ? LOCKS.get(sp.f_36096_) : null;
        // Without this rebase, picked-up items matched against a machine decrease of the same kind
        // would be taken back as a move.
        if (l != null) l.playerBase = carried(l.player);
    }

    /**
     * On death, release the lock of the player's open menu so the held
     * cursor stack is returned too.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // A cancelled death keeps the lock in place.
        if (!event.isCanceled()
                && event.getEntity() instanceof ServerPlayer sp && locked(sp)) {
            release(sp.f_36096_, sp);
        }
    }

    /** On logout, release the lock of the player's open menu. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp && locked(sp)) {
            release(sp.f_36096_, sp);
        }
    }

    /**
     * Settle one lock. Per item kind, an increase on one side matched by a
     * decrease on the other is a move between the inventories and is reversed.
     */
    private static void settle(Lock l, AbstractContainerMenu menu) {
        // Only settle for a player who is alive, connected and still present.
        if (!l.player.m_6084_() || l.player.m_9232_() || l.player.m_213877_()) return;
        Map<Kind, Integer> pNow = carried(l.player);
        Map<Kind, Integer> mNow = held(l.machine, menu);
        if (pNow.equals(l.playerBase) && mNow.equals(l.machineBase)) return;

        // Only kinds on the player side are visited. A kind missing from both player snapshots has
        // dp = 0 and cannot be a move.
        Set<Kind> kinds = new HashSet<>(pNow.keySet());
        kinds.addAll(l.playerBase.keySet());
        boolean moved = false;
        for (Kind k : kinds) {
            // Example: the bases are player 10 and machine 5, and now they are 14 and 1. Then dp =
            // +4 and dm = -4, so 4 go back to the machine. If the machine is instead at 3, dm = -2
            // and only 2 are reversed. The other 2 count as created in the bag.
            int dp = pNow.getOrDefault(k, 0) - l.playerBase.getOrDefault(k, 0);
            int dm = mNow.getOrDefault(k, 0) - l.machineBase.getOrDefault(k, 0);
            if (dp > 0 && dm < 0) {
                moved = true;
                takeFromPlayer(l, k, Math.min(dp, -dm)); // items that left the machine go back
            } else if (dp < 0 && dm > 0) {
                moved = true;
                giveBack(l, menu, k, Math.min(-dp, dm));
            }
        }
        if (moved) {
            // Mark the inventory changed and resync both menus to the client.
            l.player.m_150109_().m_6596_();
            l.player.f_36095_.m_38946_();
            menu.m_38946_();
        }
        // Only movement between the two inventories is tracked. Creation and
        // destruction inside either one is ordinary machine play, so the base
        // is simply moved forward to the current counts.
        l.playerBase = carried(l.player);
        l.machineBase = held(l.machine, menu);
    }

    private static void takeFromPlayer(Lock l, Kind k, int count) {
        Inventory inv = l.player.m_150109_();
        // Main inventory from the back (hotbar last), then the remaining slots.
        int[] order = new int[inv.m_6643_()];
        int n = 0;
        // For example, with a main list of 36 the order is 35 down to 0, then 36 up to the last
        // slot.
        for (int i = inv.f_35974_.size() - 1; i >= 0; i--) order[n++] = i;
        for (int i = inv.f_35974_.size(); i < inv.m_6643_(); i++) order[n++] = i;

        for (int i = 0; i < n && count > 0; i++) {
            ItemStack st = inv.m_8020_(order[i]);
            if (k.matches(st)) {
                // The split removes the items from the slot. Each part goes to putBack, so it
                // lands in the machine or on the ground.
                ItemStack part = st.m_41620_(Math.min(count, st.m_41613_()));
                count -= part.m_41613_();
                putBack(l.player, l.machine, part);
            }
        }
    }

    private static void giveBack(Lock l, AbstractContainerMenu menu, Kind k, int count) {
        List<ItemStack> got = new ArrayList<>();
        // The menu's carried stack counts on the machine side, so it is taken
        // from first, then the machine's handlers.
        ItemStack carried = menu.m_142621_();
        if (k.matches(carried)) {
            ItemStack part = carried.m_41620_(Math.min(count, carried.m_41613_()));
            count -= part.m_41613_();
            got.add(part);
        }
        if (count > 0 && !l.machine.m_58901_()) {
            for (IItemHandler h : handlers(l.machine)) {
                for (int s = 0; s < h.getSlots() && count > 0; s++) {
                    if (!k.matches(h.getStackInSlot(s))) continue;
                    // Real extraction, not simulated. The handler may return fewer than asked, so
                    // count drops only by what came out.
                    ItemStack part = h.extractItem(s, count, false);
                    count -= part.m_41613_();
                    if (!part.m_41619_()) got.add(part);
                }
            }
        }
        for (ItemStack back : got) {
            if (!l.player.m_150109_().m_36054_(back)) l.player.m_36176_(back, false);
        }
    }

    /** Release the lock when its menu is removed. */
    public static void beforeRemoved(AbstractContainerMenu menu, Player player) {
        if (player instanceof ServerPlayer sp && LOCKS.containsKey(menu)) release(menu, sp);
    }

    private static void release(AbstractContainerMenu menu, ServerPlayer player) {
        var l = LOCKS.get(menu);
        if (l == null) {
            return;
        }
        // Settle while the cursor stack is still on the menu, because settle counts it on the
        // machine side.
        settle(l, menu);
        // Removed before the cursor is emptied, so nothing settles this menu again.
        LOCKS.remove(menu);

        ItemStack heldNow = menu.m_142621_();
        if (!heldNow.m_41619_()) {
            // The player is leaving; the cursor stack has to go somewhere.
            menu.m_142503_(ItemStack.f_41583_);
            putBack(player, l.machine, heldNow);
        }
    }

    /** Machine inventory first, the ground at the machine last. */
    public static void putBack(ServerPlayer player, BlockEntity machine, ItemStack stack) {
        if (stack.m_41619_()) return;
        Level level = machine.m_58904_();
        if (level == null) {
            player.m_36176_(stack, false);
            return;
        }
        // The name is read before insertion, which may consume or shrink the stack.
        Component name = stack.m_41786_();

        ItemStack left = stack;
        // A removed machine is not inserted into.
        if (!machine.m_58901_()) for (IItemHandler h : handlers(machine)) {
            left = ItemHandlerHelper.insertItemStacked(h, left, false);
            if (left.m_41619_()) return;
        }
        BlockPos pos = machine.m_58899_();
        // The count is read before dropping, which splits the stack down to empty.
        int dropped = left.m_41613_();
        // Leftovers drop centred on the block, just above its top face.
        Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 1.1,
                pos.m_123343_() + 0.5, left);
        player.m_5661_(Component.m_237110_(
                        "message.bsp_core.tracking.link_dropped", dropped, name)
                .m_130940_(ChatFormatting.YELLOW), true);
    }

    private static List<IItemHandler> handlers(BlockEntity machine) {
        List<IItemHandler> out = new ArrayList<>(1);
        // The unsided handler is first, then each face. The contains check keeps a handler shared
        // by several faces from being counted twice.
        machine.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(out::add);
        for (Direction dir : Direction.values()) {
            machine.getCapability(ForgeCapabilities.ITEM_HANDLER, dir).ifPresent(h -> {
                if (!out.contains(h)) out.add(h);
            });
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Generic watch mode: same settle rule, but the base snapshot belongs
    // to the caller and no lock is registered.
    // ------------------------------------------------------------------

    public record Before(Map<Kind, Integer> player, Map<Kind, Integer> machine) {}

    public static Before before(ServerPlayer player, BlockEntity machine) {
        return new Before(carried(player), held(machine, null));
    }

    public static void settleSince(ServerPlayer player, BlockEntity machine, Before before,
            AbstractContainerMenu menu) {
        // This Lock is never put in LOCKS. The constructor's snapshots are overwritten with the
        // caller's bases.
        var l = new Lock(machine, player, menu);
        l.playerBase = before.player();
        l.machineBase = before.machine();
        settle(l, menu);
    }

    /** Forget all locks. */
    public static void clear() {
        LOCKS.clear();
    }

    private static final Map<AbstractContainerMenu, Lock> LOCKS = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class Lock {
        final BlockEntity machine;
        final ServerPlayer player;
        Map<Kind, Integer> playerBase;
        Map<Kind, Integer> machineBase;

        Lock(BlockEntity machine, ServerPlayer player, AbstractContainerMenu menu) {
            this.machine = machine;
            this.player = player;
            this.playerBase = carried(player);
            this.machineBase = held(machine, menu);
        }
    }

    /**
     * Item plus tag is the identity: the same item with a different tag settles as a separate
     * kind.
     */
    record Kind(Item item, @Nullable CompoundTag tag) {
        static Kind of(ItemStack st) {
            return new Kind(st.m_41720_(), st.m_41783_() == null ? null : st.m_41783_().m_6426_());
        }

        boolean matches(ItemStack st) {
            // A null tag matches only stacks that have no tag.
            return st.m_150930_(item) && Objects.equals(tag, st.m_41783_());
        }
    }
}
