/*
 * Starts the host, then checks each molten metal's registration. Its source fluid, flowing fluid,
 * bucket and fluid type must be registered and linked in both directions, a dispenser must be able
 * to empty the bucket, and water must turn a source into obsidian. A second test builds the
 * pickaxe crushing recipe from its JSON resource. It matches the recipe in a small crafting grid,
 * then checks the crushed product, the pickaxe's wear, and that a second ingot breaks the match.
 */
package com.tortavik.bsp_core.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.registry.ModRecipes;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.DispenseFluidContainer;
import net.minecraftforge.fluids.FluidInteractionRegistry;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The molten metals as the start registers and sets them up, and the pickaxe crushing recipe. */
class MaterialsTest extends HostTest {

    /** A 3x3 crafting grid. */
    private static final class Grid extends SimpleContainer implements CraftingContainer {
        /**
         * Fills slots in order from the given stacks; the slots after them stay empty.
         */
        Grid(ItemStack... stacks) {
            super(9);
            for (int i = 0; i < stacks.length; i++) m_6836_(i, stacks[i]);
        }
    }

    @Test
    void moltenMetalsAreRegisteredAndMeetWater() {
        start();
        for (MoltenMetals.Metal metal : MoltenMetals.Metal.values()) {
            MoltenMetals.Molten m = MoltenMetals.of(metal);
            // The source is registered as bsp_core:<id> and the flowing fluid as
            // bsp_core:flowing_<id>.
            assertSame(m.source().get(), ForgeRegistries.FLUIDS.getValue(new ResourceLocation("bsp_core", metal.id())));
            assertSame(m.flowing().get(), ForgeRegistries.FLUIDS.getValue(new ResourceLocation("bsp_core", "flowing_" + metal.id())));
            assertSame(m.source().get(), m.bucket().get().getFluid());
            assertSame(m.bucket().get(), m.source().get().m_6859_());
            assertInstanceOf(DispenseFluidContainer.class, DispenserBlock.behaviour(m.bucket().get()));
            // Only the first interaction registered for the type is checked.
            var water = FluidInteractionRegistry.of(m.type().get()).get(0);
            assertSame(ForgeMod.WATER_TYPE.get(), water.with());
            FluidState source = m.source().get().m_76145_();
            assertTrue(water.result().apply(source).m_60713_(Blocks.f_50080_), "a source turns to obsidian");
        }
        assertEquals("fluid_type.bsp_core.molten_illyrium", MoltenMetals.of(MoltenMetals.Metal.ILLYRIUM).type().get().getDescriptionId());
    }

    @Test
    void aPickaxeCrushesAnIngotAndWears() throws Exception {
        start();
        JsonObject json;
        // The recipe is read from the JSON resource through its serializer, not taken from the
        // loaded recipes.
        try (var in = getClass().getResourceAsStream("/data/bsp_core/recipes/pickaxe_crushing.json")) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        PickaxeCrushingRecipe recipe = ModRecipes.PICKAXE_CRUSHING.get().m_6729_(new ResourceLocation("bsp_core", "pickaxe_crushing"), json);
        // A pickaxe with a max damage of 2, so one craft wears it to 1 and the next breaks it.
        ItemStack pickaxe = new ItemStack(new PickaxeItem(new Item.Properties().m_41503_(2)));
        // The empty slot between the pickaxe and the ingot shows that the match does not depend on
        // the two being next to each other.
        Grid grid = new Grid(pickaxe, ItemStack.f_41583_, new ItemStack(ModItems.TETRIUM_INGOT.get()));
        assertTrue(recipe.m_5818_(grid, host.server.m_129783_()));
        assertTrue(recipe.m_5874_(grid, RegistryAccess.BUILT_IN).m_150930_(ModItems.CRUSHED_TETRIUM.get()));
        NonNullList<ItemStack> left = recipe.getRemainingItems(grid);
        assertEquals(1, left.get(0).m_41773_(), "the pickaxe stays with one more point of wear");
        assertTrue(left.get(2).m_41619_());

        // The worn pickaxe goes back in, and the next craft uses its last point, leaving the slot
        // empty.
        grid.m_6836_(0, left.get(0));
        assertTrue(recipe.getRemainingItems(grid).get(0).m_41619_(), "a pickaxe worn out breaks");
        // Putting a second ingot in the empty slot gives the grid two ingots, which no longer
        // matches.
        grid.m_6836_(1, new ItemStack(ModItems.DIRTY_ILLYRIUM_INGOT.get()));
        assertFalse(recipe.m_5818_(grid, host.server.m_129783_()), "two ingots are no recipe");
        // A fresh grid holding a dirty illyrium ingot gives crushed dirty illyrium.
        assertTrue(recipe.m_5874_(new Grid(pickaxe, new ItemStack(ModItems.DIRTY_ILLYRIUM_INGOT.get())), RegistryAccess.BUILT_IN)
                .m_150930_(ModItems.CRUSHED_DIRTY_ILLYRIUM.get()));
    }
}
