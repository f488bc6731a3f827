package com.tortavik.bsp_core.demo;

import com.tortavik.bsp_core.looks.Dressable;
import com.tortavik.bsp_core.looks.TotemLook;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.totem.TotemOwner;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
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
        dresser = tag.m_128461_("LookBy");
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
