/*
 * Stores a vendor post's shop assignment, open hours, mob id and mob NBT, and keeps the block's
 * OPEN state in step with the shop. Every 20 server ticks, serverTick recomputes whether the shop
 * is open; on a change it rewrites the block state and updates the neighbours of the block below.
 * set, also reached through assign, stores new values, marks the entity changed and forces a
 * re-check on the next tick. Changes and loads report the post to VenueRegister, and removal tells
 * it whether the chunk was unloading.
 */
package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

// Mob vendor, a villager by default.
public class VendorPostBlockEntity extends BlockEntity implements Assignable {

    /**
     * An empty id means unassigned; assigned() and the tick both rely on this.
     */
    public String shopId = "";
    public OpenHours hours = OpenHours.ALWAYS;
    /**
     * The same default is used by load when the tag has no Mob key.
     */
    public String mob = "minecraft:villager";
    public String mobNbt = "";

    /**
     * Drives only the 20-tick cadence and is not saved.
     */
    private int tick;

    /**
     * Set by onChunkUnloaded so that removal can tell an unload from the block being broken.
     */
    private boolean unloading;

    public VendorPostBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.VENDOR_POST.get(), pos, state);
    }

    public boolean assigned() {
        return !shopId.isEmpty();
    }

    @Override
    public void assign(String shopId, OpenHours hours, String mob, String mobNbt) {
        set(shopId, hours, mob, mobNbt);
    }

    @Override
    public String shopId() {
        return shopId;
    }

    @Override
    public OpenHours hours() {
        return hours;
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, VendorPostBlockEntity be) {
        // Runs the check on every 20th call, at counts 20, 40, 60 and so on.
        if (++be.tick % 20 != 0) return;
        var shop = be.assigned() ? Shops.ledger(level.m_7654_()).shop(be.shopId) : null;
        // Open requires an existing shop that Shops.off does not report, whose effective hours
        // report open for this level.
        boolean open = shop != null && !Shops.off(level.m_7654_(), shop) && shop.effectiveHours(be.hours).isOpen(level);
        // Writes only on a change, avoiding a block update every second.
        if (state.m_61143_(VendorPostBlock.OPEN) != open) {
            // Flag 3 both updates neighbours and sends the new state to clients.
            level.m_7731_(pos, state.m_61124_(VendorPostBlock.OPEN, open), 3);
            // Notifies the blocks around the one below that the signal flipped.
            level.m_46672_(pos.m_7495_(), state.m_60734_());
        }
    }


    public void set(String shopId, OpenHours hours, String mob, String mobNbt) {
        this.shopId = shopId;
        this.hours = hours;
        this.mob = mob;
        this.mobNbt = mobNbt;
        m_6596_();
        // Only when a server-side level exists does this push the data to clients and prime the
        // tick; tick 19 becomes 20 on the next increment and passes the modulo check.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            tick = 19; // Re-check on the next tick
        }
    }


    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // These tag keys must match the ones read in m_142466_.
        tag.m_128359_("Shop", shopId);
        tag.m_128365_("Hours", hours.save());
        tag.m_128359_("Mob", mob);
        tag.m_128359_("MobNbt", mobNbt);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing Shop key reads as an empty string, leaving the post unassigned.
        shopId = tag.m_128461_("Shop");
        hours = OpenHours.load(tag.m_128469_("Hours"));
        // A missing Mob key falls back to the villager; a missing MobNbt key reads as empty.
        mob = tag.m_128441_("Mob") ? tag.m_128461_("Mob") : "minecraft:villager";
        mobNbt = tag.m_128461_("MobNbt");
    }

    @Override
    public CompoundTag m_5995_() {
        // Sends the full saved data, so clients receive the shop, hours and mob.
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    // Reaches 2.5 blocks above the post.
    @Override
    public AABB getRenderBoundingBox() {
        // The box is also widened by half a block on every side.
        return new AABB(f_58858_).m_82363_(0, 2.5, 0).m_82400_(0.5);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Venue reporting is deferred through VenueRegister.later instead of running inside
        // onLoad.
        VenueRegister.later(f_58857_, this::noteVenue);
    }

    @Override
    public void m_6596_() {
        super.m_6596_();
        // Every change, including set, reports the venue again.
        noteVenue();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        unloading = true;
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // Passes whether this removal came from a chunk unload.
        VenueRegister.removed(this, unloading);
    }

    private void noteVenue() {
        // Reports only from a live server-side entity in a loaded chunk that is still the one
        // stored at its position, so client copies and replaced entities never register.
        if (f_58857_ instanceof ServerLevel sl && !m_58901_()
                && sl.m_46749_(f_58858_) && sl.m_7702_(f_58858_) == this) {
            // The venue kind is "post", carrying the dimension, position, shop id and the hours
            // passed through VenueRegister.own.
            VenueRegister.note(sl, new VenueRegister.Venue("post",
                    VenueRegister.dim(sl), f_58858_, shopId, VenueRegister.own(hours), ""));
        }
    }
}
