/*
 * Items for totem moulds. Each mould is tied to one Piece and uses its durability as a counter of
 * the POURS it has left. Its tooltip shows the pours remaining and whether the piece fills one
 * totem place or two.
 */
package com.tortavik.bsp_core.material;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A mould for one totem piece. Its durability counts the pours it has
 * left.
 */
public class TotemMouldItem extends Item {
    /** pours per mould */
    public static final int POURS = 3;

    /**
     * Together the pieces cover places 0 to 6, each exactly once; FOOT and ARM each fill two
     * places.
     */
    public enum Piece {
        BASE("base", 0),
        FOOT("foot", 1, 2),
        TORSO("torso", 3),
        ARM("arm", 4, 5),
        HEAD("head", 6);

        public final String key;
        /** the totem places this piece fills */
        public final int[] places;

        Piece(String key, int... places) {
            this.key = key;
            this.places = places;
        }

        public String id() {
            return key + "_mould";
        }
    }

    private final Piece piece;

    public TotemMouldItem(Piece piece) {
        // Maximum durability is set to POURS, so a new mould has damage 0 and 3 pours.
        super(new Item.Properties().m_41503_(POURS).m_41497_(Rarity.UNCOMMON));
        this.piece = piece;
    }

    public Piece piece() {
        return piece;
    }

    /** pours left in this mould (durability = pours) */
    public static int poursLeft(ItemStack stack) {
        // For example, a mould at damage 2 of 3 has 1 pour left. The method only reads the stack's
        // damage values and does not check which item the stack holds.
        return stack.m_41776_() - stack.m_41773_();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.bsp_core.mould.pours", poursLeft(stack), POURS)
                .m_130940_(ChatFormatting.GRAY));
        // Pieces that fill more than one place use the "twice" key; all others use "once".
        tooltip.add(Component.m_237115_("tooltip.bsp_core.mould." + (piece.places.length > 1 ? "twice" : "once"))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    // moulds can be neither enchanted nor repaired
    @Override
    public boolean m_8120_(ItemStack stack) {
        return false;
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, net.minecraft.world.item.enchantment.Enchantment enchantment) {
        return false;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return false;
    }
}
