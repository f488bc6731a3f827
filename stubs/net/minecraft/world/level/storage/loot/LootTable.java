// Stand-in for Minecraft's LootTable (what a roll drops): each entry drops between its least and most.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootTable {

    /** EMPTY. */
    public static final LootTable f_79105_ = new LootTable(List.of());

    /** One item the table drops, {@code min} to {@code max} of it. */
    public record Entry(Item item, int min, int max) {}

    private final List<Entry> entries;

    public LootTable(List<Entry> entries) {
        this.entries = List.copyOf(entries);
    }

    /** getRandomItems: one roll. */
    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Entry e : entries) {
            int n = e.min() + params.m_287182_().m_213780_().m_188503_(e.max() - e.min() + 1);
            if (n > 0) out.add(new ItemStack(e.item(), n));
        }
        return out;
    }
}
