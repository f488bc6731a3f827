// Stand-in for Minecraft's Item: only the members bsp_core calls.
package net.minecraft.world.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {

    private final int maxStackSize;
    private final int maxDamage;
    @Nullable
    private final Item craftingRemainder;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainder = properties.craftingRemainder;
    }

    /** Forge's getCraftingRemainingItem: what is left of the stack after it is used up (a bucket of a bucket of lava). */
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainder == null ? ItemStack.f_41583_ : new ItemStack(craftingRemainder);
    }

    @Override
    public Item m_5456_() { return this; }

    /** getDefaultInstance: a stack of one. */
    public ItemStack m_7968_() { return new ItemStack(this); }

    /** Forge's getMaxStackSize: the most one stack of this item holds. */
    public int getMaxStackSize(ItemStack stack) { return maxStackSize; }

    /** Forge's getMaxDamage: the durability (0 for an item that does not wear). */
    public int getMaxDamage(ItemStack stack) { return maxDamage; }

    /** Stand-in-only: the translation key of the name, "item.namespace.path". */
    public String descriptionId() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** getName: the name shown for {@code stack}. */
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(descriptionId()); }

    /** use: right-click in the air; by default nothing happens. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return new InteractionResultHolder<>(InteractionResult.PASS, player.m_21120_(hand));
    }

    /** isFoil: the stack glints. */
    public boolean m_5812_(ItemStack stack) { return false; }

    /** isBarVisible: a bar shows under the item. */
    public boolean m_142522_(ItemStack stack) { return false; }

    /** getBarWidth: 0 to 13. */
    public int m_142158_(ItemStack stack) { return 13; }

    /** getBarColor. */
    public int m_142159_(ItemStack stack) { return 0; }

    /** useOn: the item used on a block; nothing happens by default. */
    public InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext ctx) { return InteractionResult.PASS; }

    /** Forge's onItemUseFirst: runs before the block is used; PASS lets the use go on. */
    public InteractionResult onItemUseFirst(ItemStack stack, net.minecraft.world.item.context.UseOnContext ctx) {
        return InteractionResult.PASS;
    }

    /** isEnchantable. */
    public boolean m_8120_(ItemStack stack) { return maxStackSize == 1 && maxDamage > 0; }

    /** Forge's isBookEnchantable. */
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) { return true; }

    /** Forge's canApplyAtEnchantingTable. */
    public boolean canApplyAtEnchantingTable(ItemStack stack, net.minecraft.world.item.enchantment.Enchantment enchantment) { return true; }

    /** isValidRepairItem. */
    public boolean m_6832_(ItemStack stack, ItemStack repair) { return false; }

    /** inventoryTick: the stack sits in a player's inventory for a tick; nothing happens by default. */
    public void m_6883_(ItemStack stack, Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {}

    /** appendHoverText: extra tooltip lines; none by default. */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {}

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? super.toString() : id.toString();
    }

    /** Item settings. */
    public static class Properties {

        private int maxStackSize = 64;
        private int maxDamage;
        @Nullable
        private Item craftingRemainder;

        /** craftRemainder. */
        public Properties m_41495_(Item remainder) {
            this.craftingRemainder = remainder;
            return this;
        }

        /** stacksTo. */
        public Properties m_41487_(int max) {
            this.maxStackSize = max;
            return this;
        }

        /** durability: the item wears out after {@code uses} and no longer stacks. */
        public Properties m_41503_(int uses) {
            this.maxDamage = uses;
            this.maxStackSize = 1;
            return this;
        }

        /** rarity: only the colour of the name, which is not drawn here. */
        public Properties m_41497_(Rarity rarity) {
            return this;
        }
    }
}
