// Stand-in for Minecraft's EquipmentSlot (the hands and the armour slots): only the members bsp_core calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;

    /** Stand-in-only: the armour slot's place in a player's armour list (feet first); -1 for a hand. */
    public int armorIndex() { return ordinal() - 2; }
}
