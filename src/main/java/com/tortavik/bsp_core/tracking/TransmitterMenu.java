/*
 * Builds the remote transmitter's container screen on both sides. The client constructor rebuilds
 * the transmitter position and access roster from the buffer that open() writes. The server side
 * binds live transmitter values through a read-only ContainerData, and vanilla menu syncing copies
 * these into the client's SimpleContainerData. Slots 0–2 are range cards and 3–38 are the player
 * inventory. Button BUY_LINK runs the paid inventory-link purchase.
 */
package com.tortavik.bsp_core.tracking;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.coin.CoinWallet;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.registry.ModMenus;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.Teams;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Container for the remote transmitter.
 *
 * <p>Slots:
 * <ul>
 *   <li>3 range card slots, bound to the tile's card inventory.</li>
 *   <li>36 player inventory + hotbar (standard 3-row + 9-hotbar layout).</li>
 * </ul>
 * Status is exposed as a read-only {@link ContainerData} of {@link #DATA} values; energy is split into 16-bit
 * halves that {@link #fe()} and {@link #feMax()} fold back together.
 */
public class TransmitterMenu extends AbstractContainerMenu {

    // Layout sized to match the screen.
    public static final int CARD_X = 166;      // first card slot X
    public static final int CARD_Y = 61;       // card slot Y
    public static final int INV_X = 8;
    public static final int INV_Y = 160;
    /**
     * These are indices into the synced data. DATA is their count and the size of both the client
     * and server data holders.
     */
    public static final int RANGE = 0;
    public static final int CARDS = 1;  // installed cards
    public static final int FE_LO = 2;  // current FE low 16 bits
    public static final int FE_HI = 3; // current FE high 16 bits
    public static final int MAX_LO = 4;
    public static final int MAX_HI = 5;
    public static final int IN_USE = 6;
    public static final int FE_TICK = 7;
    public static final int LINK = 8;       // 1 once the inventory-link upgrade is owned
    public static final int LINK_PRICE = 9; // Illyrium cost of the upgrade
    public static final int DATA = 10;

    /** The single TransmitterMenu button: buy the inventory-link upgrade. */
    public static final int BUY_LINK = 0;

    /**
     * On the client this may be a detached placeholder (see tx). Status should be read from
     * data(), not from this tile.
     */
    public final RemoteTransmitterBlockEntity transmitter;
    private final ContainerData data;

    // One entry of the access roster streamed to the client on open.
    public record Person(UUID id, String name, boolean owner, boolean online) {}

    /**
     * The client keeps at most 64 entries. The server builds at most 16.
     */
    public final List<Person> people;

    public TransmitterMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Reads the position first and then the roster, the same order open() writes them.
        this(id, inv, tx(inv, buf.m_130135_()), new SimpleContainerData(DATA), readPeople(buf));
    }

    /**
     * If the client has no matching block entity at pos, a fresh unplaced one stands in so the
     * slots can still be built.
     */
    private static RemoteTransmitterBlockEntity tx(Inventory inv, BlockPos pos) {
        return inv.f_35978_.m_9236_().m_7702_(pos) instanceof RemoteTransmitterBlockEntity t
                ? t
                : new RemoteTransmitterBlockEntity(pos, ModBlocks.REMOTE_TRANSMITTER.get().m_49966_());
    }

    private static List<Person> readPeople(FriendlyByteBuf buf) {
        // Capping the count at 64 bounds the loop no matter what length the buffer claims. Names
        // are read with the same 32-character limit that open() truncates to.
        int n = Math.min(64, buf.m_130242_());
        List<Person> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            out.add(new Person(buf.m_130259_(), buf.m_130136_(32), buf.readBoolean(), buf.readBoolean()));
        }
        return out;
    }

    private TransmitterMenu(int id, Inventory inv, RemoteTransmitterBlockEntity tx, ContainerData data,
                            List<Person> people) {
        super(ModMenus.REMOTE_TRANSMITTER.get(), id);
        this.transmitter = tx;
        this.data = data;
        this.people = people;

        // Range-card slots.
        for (int s = 0; s < 3; s++) {
            // The card slots sit at x = 166, 188 and 210. Changing a card also marks the
            // transmitter changed, so its card inventory gets saved.
            this.m_38897_(new SlotItemHandler(tx.getCards(), s, CARD_X + s * 22, CARD_Y) {
                @Override public void m_6654_() { super.m_6654_(); tx.m_6596_(); }
            });
        }
        // Player inventory + hotbar.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.m_38897_(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
        // The hotbar uses inventory indices 0–8 and sits at y = 218, 58 px below the first main
        // row. The main rows use indices 9–35 at y = 160, 178 and 196.
        for (int col = 0; col < 9; col++)
            this.m_38897_(new Slot(inv, col, INV_X + col * 18, INV_Y + 58));
        // Registers the data so server-side values are sent to the client's copy.
        this.m_38884_(data);
    }

    /** Server side: opens the menu with live tile data and streams the position and access roster to the client. */
    public static void open(ServerPlayer player, RemoteTransmitterBlockEntity tx) {
        // The roster is built once, when the menu opens, and is not refreshed while the screen
        // stays open.
        List<Person> people = people(player, tx);
        MenuProvider provider = new MenuProvider() {
            @Override public Component m_5446_() { return Component.m_237115_("block.bsp_core.remote_transmitter"); }
            @Override public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                return new TransmitterMenu(id, inv, tx, serverData(tx), people);
            }
        };
        // The write order must match the client constructor: position, count, then per person
        // UUID, name and the owner and online flags.
        NetworkHooks.openScreen(player, provider, buf -> {
            buf.m_130064_(tx.m_58899_());
            buf.m_130130_(people.size());
            for (Person p : people) {
                buf.m_130077_(p.id());
                // Writing a string longer than the 32 limit would throw, so names are cut to 32
                // chars first.
                buf.m_130072_(p.name().length() > 32 ? p.name().substring(0, 32) : p.name(), 32);
                buf.writeBoolean(p.owner());
                buf.writeBoolean(p.online());
            }
        });
    }

    /** The access roster: the owner plus the current members of their team (capped). */
    static List<Person> people(ServerPlayer viewer, RemoteTransmitterBlockEntity tx) {
        List<Person> out = new ArrayList<>();
        UUID owner = tx.getOwner();
        // An unclaimed tile gets an empty roster. The client then reads a count of 0.
        if (owner == null) return out; // unclaimed tile
        MinecraftServer server = viewer.f_8924_;
        out.add(new Person(owner, tx.getOwnerName(), true, server.m_6846_().m_11259_(owner) != null));
        Team team = Teams.teamOf(server, owner);
        if (team != null) {
            team.members().forEach((id, m) -> {
                // The owner is skipped so they are not listed twice. The 16 cap includes the
                // owner, so at most 15 team members are added.
                if (!id.equals(owner) && out.size() < 16)
                    out.add(new Person(id, m.name, false, server.m_6846_().m_11259_(id) != null));
            });
        }
        return out;
    }

    /**
     * Each read queries the transmitter live, so values change as the tile changes. Writes are
     * ignored.
     */
    private static ContainerData serverData(RemoteTransmitterBlockEntity tx) {
        return new ContainerData() {
            @Override public int m_6413_(int i) {
                return switch (i) {
                    case RANGE -> tx.range();
                    case CARDS -> tx.cardCount();
                    // Data slots carry 16-bit values, so energy is split. For example, 70000
                    // (0x11170) sends FE_LO = 0x1170 = 4464 and FE_HI = 1.
                    case FE_LO -> tx.energyStored() & 0xFFFF;
                    case FE_HI -> (tx.energyStored() >>> 16) & 0xFFFF;
                    case MAX_LO -> tx.energyCapacity() & 0xFFFF;
                    case MAX_HI -> (tx.energyCapacity() >>> 16) & 0xFFFF;
                    case IN_USE -> tx.inUse() ? 1 : 0;
                    case FE_TICK -> tx.fePerTick();
                    case LINK -> tx.inventoryLink() ? 1 : 0;
                    // Clamped to 65535 so the price fits one 16-bit slot. Larger configured prices
                    // are still charged in full by buyLink.
                    case LINK_PRICE -> Math.min(65535, linkPrice());
                    default -> 0;
                };
            }
            @Override public void m_8050_(int i, int v) { /* readonly */ }
            @Override public int m_6499_() { return DATA; }
        };
    }

    /**
     * Masking undoes sign extension from 16-bit transport; for example, 65535 arriving as -1
     * becomes 65535 again. fe() then rebuilds 4464 | (1 << 16) = 70000.
     */
    public int data(int i) { return this.data.m_6413_(i) & 0xFFFF; }
    public int fe() { return data(FE_LO) | (data(FE_HI) << 16); }
    public int feMax() { return data(MAX_LO) | (data(MAX_HI) << 16); }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Shift-click moves cards from slots 0–2 into the player slots, filling from the end. It
        // moves range cards from player slots into 0–2. Any other item is refused with an empty
        // result.
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (index < 3) {
            if (!this.m_38903_(stack, 3, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (stack.m_150930_(ModItems.RANGE_CARD.get())) {
            if (!this.m_38903_(stack, 0, 3, false)) return ItemStack.f_41583_;
        } else {
            return ItemStack.f_41583_;
        }
        // Clears a fully moved source slot, otherwise marks it changed. The untouched copy is
        // returned to signal that a move happened.
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        return original;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only button 0 on the server purchases anything. The result is shown on the action bar,
        // in green on success and in red with the refusal key otherwise.
        if (id == BUY_LINK && player instanceof ServerPlayer sp) {
            String why = buyLink(sp, transmitter);
            sp.m_5661_(Component.m_237115_(
                    "message.bsp_core.transmitter." + (why == null ? "link_bought" : why))
                    .m_130940_(why == null
                            ? ChatFormatting.GREEN : ChatFormatting.RED), true);
            return why == null;
        }
        return false;
    }

    /** Owner-only purchase: take the Illyrium cost from the wallet and enable the inventory link on the transmitter.
     *  Returns a {@code message.bsp_core.transmitter.*} key on why not, null on success. */
    @Nullable
    public static String buyLink(ServerPlayer player, RemoteTransmitterBlockEntity tx) {
        // Order matters: ownership and the owner match are checked before payment, so refused
        // buyers keep their coins. A price of 0 or less skips payment entirely.
        if (tx.inventoryLink()) return "link_owned";
        if (tx.getOwner() == null || !tx.getOwner().equals(player.m_20148_())) return "link_owner_only";
        int price = linkPrice();
        if (price > 0 && !CoinWallet.take(player, CoinTier.ILLYRIUM, price)) return "no_illyrium";
        // Reached only after payment succeeds or is skipped.
        tx.setInventoryLink(true);
        BSPCore.LOGGER.info(
                "{} bought the Inventory Link upgrade for the transmitter at {} for {} Illyrium Shatter Coins",
                player.m_36316_().getName(), tx.m_58899_().m_123344_(), price);
        return null;
    }

    /** Illyrium cost from {@link BSPConfig#TRANSMITTER_LINK_ILLYRIUM}, read on every call. */
    public static int linkPrice() {
        return BSPConfig.getOr(BSPConfig.TRANSMITTER_LINK_ILLYRIUM, 1);
    }

    @Override public boolean m_6875_(Player player) {
        // The menu closes once the tile is removed or the player is more than 8 blocks (squared
        // distance 64) from the block's center.
        return !transmitter.m_58901_()
                && player.m_20238_(transmitter.m_58899_().m_252807_()) <= 64.0;
    }
}
