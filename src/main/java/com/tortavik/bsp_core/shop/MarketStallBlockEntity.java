/*
 * Holds a stall's shop assignment and opening hours, recomputing what the client shows once every
 * 20 ticks on the server. serverTick resolves the shop through Shops, updates the BROKEN property
 * on both halves, and writes open, stocked, shown item and name only when one of them changed,
 * then marks the entity changed and sends a block update. The same tag carries both the saved
 * fields and the client sync data. Each load and each change also records the stall as a venue in
 * VenueRegister, and removal tells it whether the chunk was unloading.
 */
package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Block entity of a market stall's lower half: the assigned shop, its opening
 * hours, and the state the client renders. The server recomputes that state
 * once a second and syncs it only when it changes.
 */
public class MarketStallBlockEntity extends BlockEntity implements Assignable {
    /**
     * An empty id means unassigned, and the tick then treats the stall as BROKEN.
     */
    public String shopId = "";
    public OpenHours hours = OpenHours.ALWAYS;
    /** Computed server-side; read by the redstone signal. */
    public boolean open;
    /** Computed server-side. */
    public boolean stocked;
    /** The shop's first item (empty when the shop is off or missing). */
    public ItemStack shown = ItemStack.f_41583_;
    /** The assigned shop's name, empty when no shop resolves. */
    public String shopName = "";

    /**
     * Counts ticks so the work in serverTick runs on every twentieth call.
     */
    private int tick;
    /**
     * Set when the chunk unloads, so the following removal is passed on as an unload.
     */
    private boolean unloading;

    public MarketStallBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MARKET_STALL.get(), pos, state);
    }

    public boolean assigned() {
        return !shopId.isEmpty();
    }

    @Override
    public void assign(String shopId, OpenHours hours, String mob, String mobNbt) {
        this.shopId = shopId;
        this.hours = hours;
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            // With 19 the next pre-increment gives 20, a multiple of 20, so the new shop is
            // checked on the very next tick.
            tick = 19; // re-evaluate and broadcast on the next tick
        }
    }

    @Override
    public String shopId() {
        return shopId;
    }

    @Override
    public com.tortavik.bsp_core.shop.OpenHours hours() {
        return hours;
    }

    public StallSkin skin() {
        // States without the SKIN property read as the vanilla skin.
        return m_58900_().m_61138_(MarketStallBlock.SKIN)
                ? m_58900_().m_61143_(MarketStallBlock.SKIN) : StallSkin.VANILLA;
    }

    /** Sets the skin on both halves' block state. */
    public void setSkin(StallSkin skin) {
        if (f_58857_ != null)
            MarketStallBlock.setBoth(f_58857_, f_58858_, s -> s.m_61124_(MarketStallBlock.SKIN, skin));
    }

    public static void serverTick(
            ServerLevel level, BlockPos pos, BlockState state, MarketStallBlockEntity be) {
        // Returns early on 19 of every 20 ticks; e.g. counts 1 to 19 return and 20 runs.
        if (++be.tick % 20 != 0) return;
        com.tortavik.bsp_core.shop.Shop shop = be.assigned()
                ? com.tortavik.bsp_core.shop.Shops.ledger(level.m_7654_())
                .shop(be.shopId) : null;
        // BROKEN is written to both halves only when it differs from the current state.
        boolean broken = shop == null;
        if (state.m_61143_(MarketStallBlock.BROKEN) != broken) {
            MarketStallBlock.setBoth(level, pos,
                    s -> s.m_61124_(MarketStallBlock.BROKEN, broken));
        }
        // A shop that Shops marks off shows as closed, unstocked and with no item, but keeps its
        // name.
        boolean on = shop != null && !com.tortavik.bsp_core.shop.Shops.off(level.m_7654_(), shop);
        // The stall's own hours are passed through the shop's effectiveHours before the open
        // check.
        boolean open = on && shop.effectiveHours(be.hours).isOpen(level);
        boolean stocked = on && com.tortavik.bsp_core.shop.Shops.anyStock(level.m_7654_(), shop);
        ItemStack first = on
                ? com.tortavik.bsp_core.shop.Shops.firstItem(level.m_7654_(), shop)
                : ItemStack.f_41583_;
        String name = shop == null ? "" : shop.name;
        boolean openChanged = be.open != open;
        // The items are compared by ItemStack's own method, so an equal item does not trigger a
        // resync each second.
        if (openChanged || be.stocked != stocked
                || !ItemStack.m_41728_(be.shown, first) || !be.shopName.equals(name)) {
            be.open = open;
            be.stocked = stocked;
            be.shown = first;
            be.shopName = name;
            be.m_6596_();
            // The block update sends the new fields to clients through the update tag and packet
            // below.
            level.m_7260_(pos, level.m_8055_(pos), level.m_8055_(pos), 3);
            // The redstone signal follows open, so neighbours are updated when it changes.
            if (openChanged) level.m_46672_(pos, state.m_60734_());
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("Shop", shopId);
        tag.m_128365_("Hours", hours.save());
        tag.m_128379_("Open", open);
        tag.m_128379_("Stocked", stocked);
        tag.m_128365_("Shown", shown.m_41739_(new CompoundTag()));
        tag.m_128359_("ShopName", shopName);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Missing keys read back as empty strings and false, so an old tag loads as an unassigned,
        // closed stall.
        shopId = tag.m_128461_("Shop");
        hours = OpenHours.load(tag.m_128469_("Hours"));
        open = tag.m_128471_("Open");
        stocked = tag.m_128471_("Stocked");
        shown = ItemStack.m_41712_(tag.m_128469_("Shown"));
        shopName = tag.m_128461_("ShopName");
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the saved data, so clients receive the same fields that are written to
        // disk.
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The render box covers the lower block and two blocks above it, plus half a block on
        // every side, to fit content drawn above the stall.
        return new AABB(f_58858_).m_82363_(0.0, 2.0, 0.0).m_82400_(0.5);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Noting the venue is put off through VenueRegister.later, not done on the spot.
        VenueRegister.later(f_58857_, this::noteVenue);
    }

    @Override
    public void m_6596_() {
        super.m_6596_();
        // Every change mark, including those from assign and the tick, refreshes this stall's
        // venue entry.
        noteVenue();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Lets the later removal call tell an unload from a real removal.
        unloading = true;
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        VenueRegister.removed(this, unloading);
    }

    private void noteVenue() {
        // The venue is noted only on a server level, while this entity is not removed, its
        // position is loaded, and it is still the entity at that position.
        if (!(f_58857_ instanceof ServerLevel sl) || m_58901_() || !sl.m_46749_(f_58858_)
                || sl.m_7702_(f_58858_) != this) return;
        VenueRegister.note(sl, new VenueRegister.Venue("stall", VenueRegister.dim(sl),
                f_58858_, shopId, VenueRegister.own(hours), ""));
    }

}
