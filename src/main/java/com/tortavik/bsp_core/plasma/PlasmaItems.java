package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * Plasma carried on an item: a Plasma Battery (the block item of a {@link PlasmaExtractorBlock})
 * or a {@link PowerCellItem}. The charge and the totem powers it carries sit under the item's
 * {@code Plasma} tag ({@code Stored}, {@code Powers} by buff ordinal); the capacity follows the
 * tier, four times as much each tier up.
 */
public final class PlasmaItems {

    /** mB a tier I battery holds; a power cell holds a tenth of a battery of its tier. */
    private static final int BATTERY_BASE = 100_000;

    private PlasmaItems() {}

    public static boolean isBattery(ItemStack stack) {
        return stack.m_41720_() instanceof BlockItem b && b.m_40614_() instanceof PlasmaExtractorBlock;
    }

    /** The item's tier: 1 to 4; 0 for an item that carries no plasma. */
    public static int tier(ItemStack stack) {
        if (stack.m_41720_() instanceof PowerCellItem cell) return cell.tier;
        return isBattery(stack) ? ((PlasmaExtractorBlock) ((BlockItem) stack.m_41720_()).m_40614_()).tier : 0;
    }

    public static int capacity(ItemStack stack) {
        int tier = tier(stack);
        if (tier <= 0) return 0;
        int battery = BATTERY_BASE << (2 * (tier - 1));
        return isBattery(stack) ? battery : battery / 10;
    }

    /** The item's plasma tag (a copy); empty when it carries none. */
    public static CompoundTag read(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? new CompoundTag() : tag.m_128469_("Plasma").m_6426_();
    }

    public static void write(ItemStack stack, CompoundTag plasma) {
        stack.m_41784_().m_128365_("Plasma", plasma.m_6426_());
    }

    public static int stored(ItemStack stack) {
        return Math.max(0, Math.min(capacity(stack), read(stack).m_128451_("Stored")));
    }

    /** Sets the charge; an item emptied loses the powers its plasma carried. */
    public static void setStored(ItemStack stack, int mB) {
        CompoundTag plasma = read(stack);
        plasma.m_128405_("Stored", Math.max(0, Math.min(capacity(stack), mB)));
        if (plasma.m_128451_("Stored") <= 0) plasma.m_128473_("Powers");
        write(stack, plasma);
    }

    /** The powers a battery may carry: the totem powers but Anchor, which names a totem and stays with it. */
    public static boolean allowed(ItemStack stack, TotemUpgrades.Buff buff) {
        return buff.onTotem() && !(isBattery(stack) && buff == TotemUpgrades.Buff.ANCHOR);
    }

    /** Every power the item may carry. */
    public static TotemUpgrades.Buff[] allowed(ItemStack stack) {
        return Arrays.stream(TotemUpgrades.Buff.values()).filter(b -> allowed(stack, b)).toArray(TotemUpgrades.Buff[]::new);
    }

    /** Stamps a power on the item's plasma at {@code level}. */
    public static void setPower(ItemStack stack, TotemUpgrades.Buff buff, int level) {
        CompoundTag plasma = read(stack);
        int[] powers = Arrays.copyOf(plasma.m_128465_("Powers"), TotemUpgrades.Buff.values().length);
        powers[buff.ordinal()] = Math.max(0, level);
        plasma.m_128385_("Powers", powers);
        write(stack, plasma);
    }

    /** Levels by buff ordinal of the powers the plasma carries, of those the item may carry. */
    public static int[] powers(ItemStack stack) {
        int[] saved = read(stack).m_128465_("Powers");
        TotemUpgrades.Buff[] buffs = TotemUpgrades.Buff.values();
        int[] out = new int[buffs.length];
        for (int i = 0; i < out.length && i < saved.length; i++)
            if (allowed(stack, buffs[i])) out[i] = Math.max(0, saved[i]);
        return out;
    }

    /** How many powers the plasma carries. */
    public static int powerCount(ItemStack stack) {
        return (int) Arrays.stream(powers(stack)).filter(l -> l > 0).count();
    }

    public static void tooltip(ItemStack stack, List<Component> tooltip) {
        tooltip.add(Component.m_237110_("tooltip.bsp_core.plasma.stored",
                String.format("%,d", stored(stack)), String.format("%,d", capacity(stack))).m_130940_(ChatFormatting.GRAY));
        int[] powers = powers(stack);
        for (TotemUpgrades.Buff b : TotemUpgrades.Buff.values())
            if (powers[b.ordinal()] > 0)
                tooltip.add(Component.m_237110_("tooltip.bsp_core.plasma.power",
                        Component.m_237115_(b.translationKey()), powers[b.ordinal()]).m_130940_(ChatFormatting.AQUA));
    }
}
