package com.tortavik.bsp_core.totem;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Who a Shatter Totem belongs to: the player's id and the name shown for them. On a totem stack
 * it sits in the stack's tag as {@code Owner} (UUID) and {@code OwnerName}.
 */
public record TotemOwner(UUID uuid, String name) {

    private static final String OWNER = "Owner";
    private static final String OWNER_NAME = "OwnerName";

    /** Makes the stack this owner's. */
    public void applyTo(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(OWNER, uuid);
        tag.m_128359_(OWNER_NAME, name);
    }

    /** The stack's owner; empty for an unowned totem. */
    public static Optional<TotemOwner> fromStack(ItemStack stack) {
        return load(stack.m_41783_());
    }

    /** The owner a totem stack's tag names; empty for an unowned totem. */
    public static Optional<TotemOwner> load(@Nullable CompoundTag tag) {
        if (tag == null || !tag.m_128403_(OWNER)) return Optional.empty();
        return Optional.of(new TotemOwner(tag.m_128342_(OWNER), tag.m_128461_(OWNER_NAME)));
    }
}
