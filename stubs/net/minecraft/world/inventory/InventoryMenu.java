// Stand-in for Minecraft's InventoryMenu (the player's own inventory screen): only the members bsp_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {

    /** BLOCK_ATLAS: the texture atlas of the block sprites. */
    public static final net.minecraft.resources.ResourceLocation f_39692_ =
            new net.minecraft.resources.ResourceLocation("textures/atlas/blocks.png");

    private final CraftingContainer craftSlots = new Grid();

    public InventoryMenu(Inventory inventory) {
        super(null, 0);
    }

    /** getCraftSlots: the 2x2 crafting grid. */
    public CraftingContainer m_39730_() { return craftSlots; }

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }

    @Override
    public boolean m_6875_(Player player) { return true; }

    private static final class Grid extends SimpleContainer implements CraftingContainer {
        Grid() {
            super(4);
        }
    }
}
