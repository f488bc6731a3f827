package com.tortavik.bsp_core.demo;

import com.tortavik.bsp_core.looks.Dressable;
import com.tortavik.bsp_core.looks.TotemHats;
import com.tortavik.bsp_core.looks.TotemLook;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.totem.TotemOwner;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What a Demo Totem wears: a look (with its own hat), or its plain body with a hat of its own. The name of
 * whoever put the look on is kept, so a look with the player's head shows their skin.
 */
public class DemoTotemBlockEntity extends BlockEntity implements Dressable {

    @Nullable
    private TotemLook look;
    /** The plain body's hat; "" for none. */
    private String plainHat = "";
    /** Who put the look on; "" when unknown. */
    private String dresser = "";

    public DemoTotemBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DEMO_TOTEM.get(), pos, state);
    }

    @Nullable
    public TotemLook getLook() {
        return look;
    }

    public String getPlainHat() {
        return plainHat;
    }

    /** Puts the look on, its dresser unknown; null takes it off, back to the bare plain body. */
    public void setLook(@Nullable TotemLook look) {
        if (look == null) setPlain("");
        else setLook(look, "");
    }

    /** Who put the look on; "" when unknown. */
    public String getDresser() {
        return dresser;
    }

    /** Puts the look on; it brings its own hat, so the plain hat comes off. */
    public void setLook(TotemLook look, String byName) {
        this.look = look;
        this.dresser = byName;
        this.plainHat = "";
        changed();
    }

    /** Back to the plain body, wearing {@code hat} ("" for none). */
    public void setPlain(String hat) {
        this.look = null;
        this.dresser = "";
        this.plainHat = hat;
        changed();
    }

    @Nullable
    @Override
    public TotemLook shownBody() {
        return look;
    }

    @Override
    public String shownHat() {
        return look != null ? look.hat() : plainHat;
    }

    /** The dresser, whose skin a look with the player's head shows. */
    @Nullable
    @Override
    public TotemOwner skinOwner() {
        return look == null || dresser.isEmpty() ? null : new TotemOwner(look.owner(), dresser);
    }

    /** The server tick: the block state comes to say whether a look is worn (a loaded demo waits for it). */
    public void serverTick() {
        if (f_58857_ != null && m_58900_().m_61138_(DemoTotemBlock.LOOKS)
                && m_58900_().m_61143_(DemoTotemBlock.LOOKS) != (look != null)) {
            f_58857_.m_7731_(f_58858_, m_58900_().m_61124_(DemoTotemBlock.LOOKS, look != null), 3);
        }
    }

    /** The item of this demo as mined: its look, dresser and plain hat; a plain demo's item has no tag. */
    public void writeTo(ItemStack stack) {
        if (look != null) putLook(stack, look);
        if (!dresser.isEmpty()) stack.m_41784_().m_128359_("LookBy", dresser);
        if (!plainHat.isEmpty()) stack.m_41784_().m_128359_("PlainHat", plainHat);
    }

    /** Takes on what a demo item placed keeps. */
    public void readFrom(ItemStack stack) {
        TotemLook worn = lookOn(stack);
        if (worn != null) setLook(worn, dresserOn(stack));
        else setPlain(plainHatOn(stack));
    }

    /** Puts a look on a demo item. */
    public static void putLook(ItemStack stack, TotemLook look) {
        stack.m_41784_().m_128365_(TotemLook.TAG, look.save());
    }

    /** The look a demo item keeps; null for none, or for one that does not load or names an unknown hat. */
    @Nullable
    public static TotemLook lookOn(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        TotemLook look = tag == null || !tag.m_128441_(TotemLook.TAG) ? null : TotemLook.load(tag.m_128469_(TotemLook.TAG));
        return look != null && (look.hat().isEmpty() || TotemHats.known(look.hat())) ? look : null;
    }

    /** Who dressed the demo a demo item was mined from; "" when unknown. */
    public static String dresserOn(ItemStack stack) {
        return name(stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_("LookBy"));
    }

    /** The plain body's hat a demo item keeps; "" for none, or for an unknown hat. */
    public static String plainHatOn(ItemStack stack) {
        String hat = stack.m_41783_() == null ? "" : stack.m_41783_().m_128461_("PlainHat");
        return TotemHats.known(hat) ? hat : "";
    }

    /** A player's name, or "" for anything longer than a player name can be. */
    private static String name(String name) {
        return name.length() > 16 ? "" : name;
    }

    /** The block state says whether a look is worn; saved, and watching clients are told. */
    private void changed() {
        if (f_58857_ != null && m_58900_().m_61138_(DemoTotemBlock.LOOKS)
                && m_58900_().m_61143_(DemoTotemBlock.LOOKS) != (look != null)) {
            f_58857_.m_7731_(f_58858_, m_58900_().m_61124_(DemoTotemBlock.LOOKS, look != null), 3);
        }
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (look != null) tag.m_128365_(TotemLook.TAG, look.save());
        if (!dresser.isEmpty()) tag.m_128359_("LookBy", dresser);
        tag.m_128359_("PlainHat", plainHat);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        look = tag.m_128441_(TotemLook.TAG) ? TotemLook.load(tag.m_128469_(TotemLook.TAG)) : null;
        dresser = name(tag.m_128461_("LookBy"));
        plainHat = tag.m_128461_("PlainHat");
    }

    /** Clients draw what it wears. */
    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
