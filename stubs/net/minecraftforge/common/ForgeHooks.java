// Stand-in for Forge's ForgeHooks: only the members bsp_core calls.
package net.minecraftforge.common;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

public final class ForgeHooks {

    /** A furnace's burn ticks of the vanilla fuels the stand-in registers. */
    private static final Map<String, Integer> FUEL = Map.of(
            "minecraft:coal", 1600, "minecraft:charcoal", 1600, "minecraft:coal_block", 16000,
            "minecraft:lava_bucket", 20000, "minecraft:blaze_rod", 2400, "minecraft:stick", 100);

    private ForgeHooks() {}

    /** getBurnTime: ticks the stack burns in a furnace, 0 for what does not burn. */
    public static int getBurnTime(ItemStack stack, @Nullable RecipeType<?> type) {
        if (stack.m_41619_()) return 0;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id == null ? 0 : FUEL.getOrDefault(id.toString(), 0);
    }
}
