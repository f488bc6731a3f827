package com.tortavik.bsp_core.market;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Reduced copies of stacks that keep only what shows how they look.
 */
public final class ItemPicture {

    private ItemPicture() {
    }

    /** A copy of {@code stack} with its item and count, and only the tags
        that change how it looks: potion, custom potion colour, model data,
        display name and colour, and the enchantment glint (as a single
        empty entry). A stack without tags comes back bare; an empty one
        comes back as the empty stack. */
    public static ItemStack of(ItemStack stack) {
        // Returns the shared empty stack, not a copy.
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack out = new ItemStack(stack.m_41720_(), stack.m_41613_());
        CompoundTag from = stack.m_41783_();
        if (from == null) {
            return out;
        }
        CompoundTag tag = new CompoundTag();
        // Each kept value is copied, so the picture shares no tag with the source.
        for (String key : new String[] {"Potion", "CustomPotionColor", "CustomModelData"}) {
            if (from.m_128441_(key)) {
                tag.m_128365_(key, from.m_128423_(key).m_6426_());
            }
        }
        // Type 10 is a compound tag, and 8 below is a string tag.
        if (from.m_128425_("display", 10)) {
            CompoundTag display = from.m_128469_("display");
            CompoundTag keep = new CompoundTag();
            if (display.m_128425_("Name", 8)) {
                String name = display.m_128461_("Name");
                // The limit is on the stored JSON text. Example: a 2000-character name becomes a
                // plain-text component of at most 64 characters.
                if (name.length() > 512) {
                    // An overlong name is replaced by the first 64
                    // characters of the plain name.
                    String plain = stack.m_41786_().getString();
                    name = Component.Serializer.m_130703_(Component.m_237113_(
                            plain.substring(0, Math.min(64, plain.length()))));
                }
                keep.m_128359_("Name", name);
            }
            if (display.m_128441_("color")) {
                keep.m_128365_("color", display.m_128423_("color").m_6426_());
            }
            // A display tag with nothing kept is left out.
            if (!keep.m_128456_()) {
                tag.m_128365_("display", keep);
            }
        }
        if (stack.m_41790_()) {
            ListTag glint = new ListTag();
            // One empty entry is enough to show the glint without copying the real enchantments.
            glint.add(new CompoundTag());
            tag.m_128365_("Enchantments", glint);
        }
        // When nothing was kept, the copy stays without a tag.
        if (!tag.m_128456_()) {
            out.m_41751_(tag);
        }
        return out;
    }
}
