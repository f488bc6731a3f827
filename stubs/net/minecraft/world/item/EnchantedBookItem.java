// Stand-in for Minecraft's EnchantedBookItem: only the members bsp_core calls.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

public class EnchantedBookItem extends Item {

    public EnchantedBookItem(Item.Properties properties) {
        super(properties);
    }

    /** createForEnchantment: an enchanted book storing the one enchantment ("StoredEnchantments"). */
    public static ItemStack m_41161_(EnchantmentInstance enchantment) {
        ItemStack book = new ItemStack(Items.f_42690_);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", enchantment.f_44947_.id());
        entry.m_128376_("lvl", (short) enchantment.f_44948_);
        ListTag stored = new ListTag();
        stored.add(entry);
        book.m_41784_().m_128365_("StoredEnchantments", stored);
        return book;
    }
}
