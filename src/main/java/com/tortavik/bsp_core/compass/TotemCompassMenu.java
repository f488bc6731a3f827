package com.tortavik.bsp_core.compass;

import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.registry.ModMenus;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * View over the compass held in one of the player's hands. The source of truth is the hand, so
 * every button re-resolves the stack and does nothing once the compass is gone.
 *
 * <p>{@link #m_6366_} carries every action: ids matching a {@link CoinTier} load that coin, and
 * {@link #BTN_START} begins tracking.
 */
public class TotemCompassMenu extends AbstractContainerMenu {

    /** Button id that starts tracking; lower ids load matching coins. */
    public static final int BTN_START = 5;

    /**
     * Number of synced data slots, indices 0 to 8 as in the server switch below; the plain storage
     * on the other side is sized to match.
     */
    public static final int DATA_COUNT = 9;

    /**
     * Values of data slot 4, as returned by tuneState.
     */
    public static final int UNTUNED = 0;

    public static final int TUNED = 1;

    public static final int UPGRADED_BEFORE_TUNER = 2;

    /** Tune readiness, 0–2. */
    public static int tuneState(ItemStack s) {
        // Tuned wins, so a compass that is both tuned and upgraded before the tuner reports TUNED.
        if (TotemCompassItem.isTuned(s)) {
            return TUNED;
        }
        return TotemCompassItem.upgradedBeforeTuner(s) ? UPGRADED_BEFORE_TUNER : UNTUNED;
    }


    private final Player player;
    /** Which hand holds the compass, so server and client re-resolve the same stack. */
    private final InteractionHand hand;
    private final ContainerData data;

    public TotemCompassMenu(int id, Inventory inv, InteractionHand hand) {
        super(ModMenus.TOTEM_COMPASS.get(), id);
        this.player = inv.f_35978_;
        this.hand = hand;
        // The SimpleContainerData branch only holds values; the other branch recomputes every slot
        // from the held stack on each read, so nothing goes stale.
        this.data = player.m_9236_().f_46443_
                ? new SimpleContainerData(DATA_COUNT)
                : new ContainerData() {
                    @Override
                    public int m_6413_(int index) {
                        ItemStack s = compass();
                        long now = System.currentTimeMillis();
                        return switch (index) {
                            // Capped at 32767 so the value fits the signed 16-bit range data slots
                            // are sent in; slots 3 to 8 are not capped.
                            case 0 -> Math.min(32767, TotemCompassItem.stored(s));
                            case 1 -> Math.min(32767, TotemCompassItem.trackingLeft(s, now));
                            // The server player's own cooldown is used whenever a compass is held.
                            case 2 -> Math.min(32767, player instanceof ServerPlayer sp && !s.m_41619_()
                                    ? TotemCompassItem.cooldownLeft(sp, s)
                                    : TotemCompassItem.cooldownLeft(s, now));
                            case 3 -> TotemCompassItem.level(s);
                            case 4 -> tuneState(s);
                            case 5 -> TotemCompassItem.cooldownSeconds(s);
                            case 6 -> TotemCompassItem.rangeLevel(s, TotemCompassItem.Range.ACROSS);
                            case 7 -> TotemCompassItem.rangeLevel(s, TotemCompassItem.Range.DEPTH);
                            // Tracking without a target: tell radiation apart from nobody in reach.
                            case 8 -> TotemCompassItem.trackingLeft(s, now) > 0
                                    && TotemCompassItem.target(s) == null
                                            ? (TotemCompassItem.radiationDetected(s) ? RADIATION : NOBODY)
                                            : UNTRACKABLE;
                            default -> 0;
                        };
                    }

                    // Writes are dropped: every slot is derived from the stack, never stored.
                    @Override
                    public void m_8050_(int index, int value) {
                    }

                    @Override
                    public int m_6499_() {
                        return DATA_COUNT;
                    }
                };
        m_38884_(data);
    }

    private ItemStack compass() {
        ItemStack held = player.m_21120_(hand);
        // Anything else in the hand reads as empty, so every slot falls back to empty-stack values
        // and buttons do nothing.
        return held.m_41720_() instanceof TotemCompassItem ? held : ItemStack.f_41583_;
    }

    public InteractionHand hand() {
        return hand;
    }

    public int stored() {
        return data.m_6413_(0);
    }

    public int trackingLeft() {
        return data.m_6413_(1);
    }

    public int cooldownLeft() {
        return data.m_6413_(2);
    }

    public int level() {
        return data.m_6413_(3);
    }

    public int tuneState() {
        return data.m_6413_(4);
    }

    public int cooldownSeconds() {
        return data.m_6413_(5);
    }

    /** The range currently achieved along one axis — the menu reads these, it never recomputes. */
    public int rangeLevel(TotemCompassItem.Range r) {
        // Any Range other than ACROSS reads slot 7.
        return data.m_6413_(r == TotemCompassItem.Range.ACROSS ? 6 : 7);
    }

    /** Tracking is running but no target is in reach. */
    public boolean noneInReach() {
        return data.m_6413_(8) == NOBODY;
    }

    /** Tracking is running with no target, and radiation was detected. */
    public boolean radiationDetected() {
        return data.m_6413_(8) == RADIATION;
    }

    @Override
    public boolean m_6366_(Player p, int id) {
        ItemStack compass = compass();
        // Only the server player acts; the client's call returns false.
        if (compass.m_41619_() || !(p instanceof ServerPlayer sp)) {
            return false;
        }
        // Tier ids are checked first, so a tier whose ordinal equals BTN_START would take over the
        // start button.
        CoinTier tier = CoinTier.byOrdinal(id);
        if (tier != null) {
            TotemCompassItem.loadCoin(sp, compass, tier);
        } else if (id == BTN_START) {
            TotemCompassItem.startTracking(sp, compass);
        } else {
            return false;
        }
        // Push the changed data to the client right away.
        sp.f_36095_.m_150429_();
        return true;
    }

    @Override
    public ItemStack m_7648_(Player p, int index) {
        // The menu has no slots, so shift-click never moves anything.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player p) {
        // The menu closes as soon as the hand stops holding a compass.
        return !compass().m_41619_();
    }

    private static final int NOBODY = 1;

    private static final int RADIATION = 2;

    /**
     * 0, the value unsynced plain storage starts with, so a fresh client view reads as not
     * tracking.
     */
    private static final int UNTRACKABLE = 0;

}
