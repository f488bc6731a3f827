/*
 * A custom crafting recipe built around resultFor, which scans the grid once per call. matches and
 * assemble both go through resultFor, so they always agree on what the grid yields. The leftover
 * pass then puts the pickaxe back in its slot, one point more worn. The overrides that take a
 * plain container cast it to a crafting container and forward to the named methods.
 */
package com.tortavik.bsp_core.material;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.level.Level;

/**
 * One pickaxe plus one tetrium ingot or dirty illyrium ingot in the
 * grid yields the crushed form of that ingot. The pickaxe stays in
 * the grid and loses one point of durability per craft.
 */
public class PickaxeCrushingRecipe extends CustomRecipe {
    public PickaxeCrushingRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    /**
     * Empty slots are skipped, and a second pickaxe, a second ingot slot or any other item yields
     * empty. For example, a pickaxe and one tetrium ingot give one crushed tetrium, while a
     * pickaxe and two ingot slots give empty. The ingot slot's stack count is not checked, and the
     * result is always a single item.
     */
    private static ItemStack resultFor(CraftingContainer grid) {
        ItemStack ingot = ItemStack.f_41583_;
        boolean pickaxe = false;
        for (int i = 0; i < grid.m_6643_(); i++) {
            ItemStack s = grid.m_8020_(i);
            if (s.m_41619_()) continue;
            if (s.m_41720_() instanceof net.minecraft.world.item.PickaxeItem) {
                if (pickaxe) return ItemStack.f_41583_;
                pickaxe = true;
            } else if (ingot.m_41619_() && (s.m_150930_(com.tortavik.bsp_core.registry.ModItems.TETRIUM_INGOT.get())
                    || s.m_150930_(com.tortavik.bsp_core.registry.ModItems.DIRTY_ILLYRIUM_INGOT.get()))) {
                ingot = s;
            } else {
                return ItemStack.f_41583_;
            }
        }
        // A pickaxe alone, or an ingot alone, yields empty.
        if (!pickaxe || ingot.m_41619_()) return ItemStack.f_41583_;
        return new ItemStack(ingot.m_150930_(com.tortavik.bsp_core.registry.ModItems.TETRIUM_INGOT.get())
                ? com.tortavik.bsp_core.registry.ModItems.CRUSHED_TETRIUM.get()
                : com.tortavik.bsp_core.registry.ModItems.CRUSHED_DIRTY_ILLYRIUM.get());
    }

    public boolean matches(CraftingContainer grid, Level level) {
        return !resultFor(grid).m_41619_();
    }

    public ItemStack assemble(CraftingContainer grid, net.minecraft.core.RegistryAccess access) {
        return resultFor(grid);
    }

    public NonNullList<ItemStack> getRemainingItems(CraftingContainer grid) {
        // The list starts with every slot empty, so every non-pickaxe slot leaves nothing behind.
        NonNullList<ItemStack> left = NonNullList.m_122780_(grid.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < left.size(); i++) {
            ItemStack s = grid.m_8020_(i);
            if (s.m_41720_() instanceof net.minecraft.world.item.PickaxeItem) {
                ItemStack kept = s.m_41777_();
                // The wear is applied to the copy. With a maximum of 250 and a damage of 249, the
                // copy reaches 250, which is not below the maximum, so the slot is left empty and
                // the pickaxe breaks.
                kept.m_41721_(kept.m_41773_() + 1);
                left.set(i, kept.m_41773_() >= kept.m_41776_() ? ItemStack.f_41583_ : kept);
            }
        }
        return left;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Any grid with at least two slots fits, for example 1x2 or 2x1.
        return width * height >= 2;
    }

    @Override
    public net.minecraft.world.item.crafting.RecipeSerializer<?> m_7707_() {
        return com.tortavik.bsp_core.registry.ModRecipes.PICKAXE_CRUSHING.get();
    }

    public NonNullList m_7457_(Container container) {
        return getRemainingItems((CraftingContainer) container);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return assemble((CraftingContainer) container, access);
    }

    public boolean m_5818_(Container container, Level level) {
        return matches((CraftingContainer) container, level);
    }
}
