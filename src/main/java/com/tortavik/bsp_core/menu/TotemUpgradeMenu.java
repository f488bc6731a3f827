package com.tortavik.bsp_core.menu;

import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.registry.ModMenus;
import com.tortavik.bsp_core.totem.TeamSurcharge;
import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.totem.TotemOwner;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** The menu behind the upgrade screen of the totem held in the given hand. It has no slots; it only
 * syncs the team surcharge to the client. */
public class TotemUpgradeMenu extends AbstractContainerMenu {
    private final Player player;
    private final InteractionHand hand;
    /** Surcharge percent and copper rate, computed on the server and synced as data slots. */
    private final ContainerData surcharge;

    public TotemUpgradeMenu(int id, Inventory inventory, InteractionHand hand) {
        super(ModMenus.TOTEM_UPGRADES.get(), id);
        this.player = inventory.f_35978_;
        this.hand = hand;
        // Only the server computes values; the client gets a plain three-slot store that sync
        // fills in.
        this.surcharge = inventory.f_35978_ instanceof ServerPlayer sp ? new ContainerData() {
            @Override
            public int m_6413_(int i) {
                if (i == 0) {
                    // The owner is null when the held stack carries no owner or the totem has left
                    // the hand.
                    UUID owner = TotemOwner.fromStack(getTotem()).map(TotemOwner::uuid).orElse(null);
                    return TeamSurcharge.percent(sp.f_8924_, owner, sp.m_20148_());
                }
                // the copper rate, capped at Integer.MAX_VALUE, is synced as two 16-bit halves
                long rate = Math.min(Integer.MAX_VALUE, TeamSurcharge.perCopper());
                // Slot 1 is the low half and slot 2 the high half; a rate of 70000 (0x11170) is
                // sent as 4464 and 1.
                return i == 1 ? (int) (rate & 0xFFFF) : (int) ((rate >>> 16) & 0xFFFF);
            }
            // Writes are ignored on the server because every read recomputes the value.
            @Override public void m_8050_(int i, int value) {}
            @Override public int m_6499_() { return 3; }
        } : new SimpleContainerData(3);
        m_38884_(surcharge);
    }

    public int surchargePercent() {
        return surcharge.m_6413_(0);
    }

    public long surchargeRate() {
        // Each half is masked to 16 bits so a negative int reads back as its low half; 4464 and 1
        // give 4464 | 65536 = 70000.
        return ((long) surcharge.m_6413_(1) & 0xFFFF) | (((long) surcharge.m_6413_(2) & 0xFFFF) << 16);
    }

    public InteractionHand getHand() {
        return hand;
    }

    /** The live held totem, or empty if it left the hand (the menu is then no longer valid). */
    public ItemStack getTotem() {
        ItemStack held = player.m_21120_(hand);
        return TotemInventories.isTotem(held) ? held : ItemStack.f_41583_;
    }

    /**
     * A purchase button of the screen, for the held totem: 0 raises its tier, {@code n} buys the power
     * of ordinal {@code n - 1}. Its owner and their team buy; a totem nobody owns, anyone.
     */
    @Override
    public boolean m_6366_(Player p, int id) {
        ItemStack totem = getTotem();
        if (!(p instanceof ServerPlayer sp) || totem.m_41619_() || id < 0 || id > TotemUpgrades.Buff.values().length) {
            return false;
        }
        UUID owner = TotemOwner.fromStack(totem).map(TotemOwner::uuid).orElse(null);
        if (owner != null && !owner.equals(sp.m_20148_()) && !BspTeams.sameTeam(sp.f_8924_, owner, sp.m_20148_())) {
            return false;
        }
        TotemUpgrades.Buff buff = id == 0 ? null : TotemUpgrades.Buff.values()[id - 1];
        int tier = TotemUpgrades.getTier(totem);
        int before = buff == null ? tier : TotemUpgrades.getLevel(totem, buff);
        TotemUpgrades.buy(sp, owner, buff, tier, b -> TotemUpgrades.getLevel(totem, b),
                () -> getTotem() == totem && (buff == null ? TotemUpgrades.getTier(totem) : TotemUpgrades.getLevel(totem, buff)) == before,
                () -> {
                    if (buff == null) TotemUpgrades.setTier(totem, tier + 1);
                    else TotemUpgrades.setLevel(totem, buff, before + 1);
                });
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes once the hand no longer holds a totem.
        return !getTotem().m_41619_();
    }
}
