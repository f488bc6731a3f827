package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A market stall display linked to a shop. Rotates through the shop's live
 * items on a timer.
 */
public class StallDisplayBlockEntity extends BlockEntity {

    /** Linked shop id, or empty when not yet linked. */
    public String shopId = "";
    /** The item currently on show - the renderer just draws this. Empty shows the broken variant. */
    public ItemStack shown = ItemStack.f_41583_;
    /** Display label for the item on show. */
    public String shopName = "";
    /** Seconds per rotation step. 0 defers to the server config. */
    public int intervalSec;
    /** Ticks counted toward the next step, and the rotation position. */
    private int tick, cursor;
    /** Pinned item index, or -1 when nothing is pinned. */
    public int pinned = -1;
    /** Shop that owns `pinned`. Empty means the linked shop. */
    public String pinShop = "";
    /**
     * Live position of the pin in the linked shop's reachable set, or -1 when unpinned or
     * off-list. Cached so hover readouts are free; persisted too.
     */
    public int pinSlot = -1;
    /** Model size, percent. 0 renders at the skin's own scale. */
    public int scalePct;
    /** Item centre height, percent of a block. Same 0-means-default rule. */
    public int heightPct;
    /** Skin ordinal; wrapped into range by skin(). */
    public int skinIndex = StallSkin.VANILLA.ordinal();
    /** First rotation runs as soon as it's loaded in. */
    private boolean fresh = true;
    /** Set when the chunk unloads, so removal can tell an unload from a real break. */
    private boolean unloading;

    public StallDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STALL_DISPLAY.get(), pos, state);
    }

    public static int defaultIntervalSec() {
        // At least one second, so a config of 0 or below can't make serverTick's modulus zero.
        return Math.max(1,
                BSPConfig.getOr(BSPConfig.DISPLAY_SECONDS, 4));
    }

    /** Effective appearance. */
    public StallSkin skin() {
        // Out-of-range or negative stored values wrap instead of throwing. For example, with 5
        // skins, 7 gives 2 and -1 gives 4.
        return StallSkin.values()[Math.floorMod(skinIndex, StallSkin.values().length)];
    }

    /** What 0 stands for, as a percentage, so the sliders open on truth rather than "0". */
    public int defaultScalePct() {
        return Math.round(skin().displayScale * 100);
    }

    public int defaultHeightPct() {
        // displayItem[1] is in sixteenths of a block. For example, 8 gives 50%.
        return Math.round(skin().displayItem[1] / 16f * 100);
    }

    /** Effective size: the placer's override, else the skin's. */
    public float scale() {
        // For example, 150 gives 1.5.
        return (scalePct == 0 ? defaultScalePct() : scalePct) / 100f;
    }

    /** Effective height in blocks. */
    public float height() {
        return (heightPct == 0 ? defaultHeightPct() : heightPct) / 100f;
    }

    public boolean linked() {
        return !shopId.isEmpty();
    }

    /**
     * Binds this display to a stored shop.
     */
    public boolean linkShop(String id) {
        // Refuses off the server and for ids the ledger doesn't hold, leaving the current link
        // untouched.
        if (!(f_58857_ instanceof ServerLevel sl)
                || Shops.ledger(sl.m_7654_()).shop(id) == null) return false;
        shopId = id;
        // A pin belongs to the old link and is dropped with it.
        clearPin();
        cursor = 0; //fresh rotation for whatever it shows next
        m_6596_();
        refreshNow(); //show the new shop immediately
        return true;
    }

    /** Drops the link and clears the shelf. */
    public void unlink() {
        shopId = "";
        clearPin();
        refreshNow(); //clear the shelf immediately rather than waiting out the interval
    }

    /**
     * Apply chosen skin and send the block change to clients.
     */
    public void setSkin(StallSkin skin) {
        skinIndex = skin.ordinal();
        refreshNow();
    }

    /** Live view: renames and folder moves are picked up, with no stale cache. */
    @Nullable
    public Shop shop(ServerLevel level) {
        return shopId.isEmpty() ? null : Shops.ledger(level.m_7654_()).shop(shopId);
    }

    /** The shop, only while it's open for business. */
    @Nullable
    public Shop shopIfOpen(ServerLevel level) {
        Shop shop = shop(level);
        return shop != null && !Shops.off(level.m_7654_(), shop) && shop.hours.isOpen(level) ? shop : null;
    }

    private void clearPin() {
        pinShop = "";
        pinned = -1;
        pinSlot = -1;
    }

    /** The pin's shop: pinShop when it names another shop, else the given shop. */
    @Nullable
    private Shop pinnedShop(MinecraftServer server, Shop shop) {
        // An empty pinShop, or one equal to this shop, resolves to the given shop. Another id can
        // be gone from the ledger, which gives null.
        return !pinShop.isEmpty() && !pinShop.equals(shop.id)
                ? Shops.ledger(server).shop(pinShop) : shop;
    }

    /**
     * The stack this stall shows: the pinned item while it exists and is reachable,
     * otherwise the next live card in rotation, or empty.
     */
    public ItemStack choose(ServerLevel level, Shop shop) {
        MinecraftServer server = level.m_7654_();
        long now = Shops.now();
        List<Shops.Card> cards = Shops.reachable(server, shop, now);
        if (pinned >= 0) {
            Shop in = pinnedShop(server, shop);
            ShopItem it = in == null ? null : in.item(pinned);
            //a pin hidden from some viewers never shows
            if (it != null && it.section.isEmpty() && !it.stack.m_41619_()
                    && !Shops.hiddenFromSome(server, in, pinned)
                    && (in == shop || cards.contains(new Shops.Card(in, pinned)))) {
                return it.stack.m_41777_();
            }
        }
        // Tries at most one full lap and skips cards that aren't live. The cursor keeps advancing,
        // so the next call resumes after the card last shown.
        for (int tries = 0; tries < cards.size(); tries++) {
            // floorMod keeps the position valid when the card list shrinks or the cursor overflows
            // negative.
            Shops.Card c = cards.get(Math.floorMod(cursor++, cards.size()));
            if (Shops.live(server, c.shop(), c.index(), now))
                return c.shop().item(c.index()).stack.m_41777_();
        }
        return ItemStack.f_41583_;
    }

    /** Pins one card to show always, or clears the pin when null. */
    public void pin(@Nullable Shops.Card card) {
        if (card == null) {
            clearPin();
            return;
        }
        //a pin in the linked shop stores an empty pinShop, so it follows the link
        pinShop = card.shop().id.equals(shopId) ? "" : card.shop().id;
        pinned = card.index();
        // The position is recomputed on the next refresh.
        pinSlot = -1;
    }

    /** The pin's current position, for the hover readout. Per shop's set, or -1 if off it. */
    private int pinSlotNow(MinecraftServer server, @Nullable Shop shop) {
        Shop in = shop != null && pinned >= 0 ? pinnedShop(server, shop) : null;
        return in == null ? -1 : Shops.reachable(server, shop, Shops.now())
                .indexOf(new Shops.Card(in, pinned));
    }

    // ---- rotation (server) -----------------------------------------------

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state,
            StallDisplayBlockEntity be) {
        // For example, 4 seconds gives 80 ticks.
        int every = 20 * (be.intervalSec > 0 ? be.intervalSec : defaultIntervalSec());
        // fresh lets the first tick after load refresh at once, whatever the count.
        if (++be.tick % every != 0 && !be.fresh) return;
        be.fresh = false;
        be.refresh(level);
    }

    /** Re-read right now - after the admin tool changes the link or the appearance. */
    public void refreshNow() {
        if (!(f_58857_ instanceof ServerLevel sl)) return;
        // Restarts the count, so the next timed step is a full interval away.
        tick = 0;
        fresh = false;
        refresh(sl);
        m_6596_();
        // Pushes the new data to clients even when show() found nothing changed.
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    private void refresh(ServerLevel level) {
        // A closed, switched-off or missing shop empties the shelf, which turns the block broken.
        Shop shop = shopIfOpen(level);
        if (shop == null) show(ItemStack.f_41583_, "");
        else show(choose(level, shop), shop.name);
        //the readout must follow the shelf even when the shown stack didn't change
        int slot = pinSlotNow(level.m_7654_(), shop(level));
        if (slot != pinSlot) {
            pinSlot = slot;
            m_6596_();
            level.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
        boolean broken = shown.m_41619_();
        // SKIN and BROKEN mirror this entity; the block state is updated only when they differ.
        BlockState st = level.m_8055_(f_58858_);
        // Only a block here that carries SKIN is touched. The state at this position may belong to
        // another block.
        if (st.m_61138_(StallDisplayBlock.SKIN) && (st.m_61143_(StallDisplayBlock.SKIN) != skin()
                || st.m_61143_(StallDisplayBlock.BROKEN) != broken)) {
            level.m_7731_(f_58858_, st.m_61124_(StallDisplayBlock.SKIN, skin())
                    .m_61124_(StallDisplayBlock.BROKEN, broken), 3);
        }
    }

    //The render box grows with the item's height and scale.
    @Override
    public AABB getRenderBoundingBox() {
        // Extends from the block upward by height plus scale, then grows by scale on every side.
        return new AABB(f_58858_).m_82363_(0, height() + scale(), 0).m_82400_(scale());
    }
    //Changes what is on show; does nothing when stack and name are unchanged.
    private void show(ItemStack stack, String name) {
        // Skips marking and syncing on the many ticks where nothing changed.
        if (ItemStack.m_41728_(shown, stack) && shopName.equals(name)) return;
        shown = stack;
        shopName = name;
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_)
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3); //updates the model
    }

    // ---- persistence + client sync ---------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("ShopId", shopId);
        tag.m_128365_("Shown", shown.m_41739_(new CompoundTag()));
        tag.m_128359_("ShopName", shopName);
        tag.m_128405_("Interval", intervalSec);
        // Pinned holds the cached slot and PinIndex holds the item index.
        tag.m_128405_("Pinned", pinSlot);
        tag.m_128405_("PinIndex", pinned);
        tag.m_128359_("PinShop", pinShop);
        tag.m_128405_("Scale", scalePct);
        tag.m_128405_("Height", heightPct);
        tag.m_128405_("Skin", skinIndex);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        shopId = tag.m_128461_("ShopId");
        shown = ItemStack.m_41712_(tag.m_128469_("Shown"));
        shopName = tag.m_128461_("ShopName");
        intervalSec = tag.m_128451_("Interval");
        //without PinIndex, the pin index was stored under Pinned
        if (tag.m_128441_("PinIndex")) {
            pinned = tag.m_128451_("PinIndex");
            // Without a saved slot, the position stays -1 until the next refresh recomputes it.
            pinSlot = tag.m_128441_("Pinned") ? tag.m_128451_("Pinned") : -1;
        } else {
            pinned = tag.m_128441_("Pinned") ? tag.m_128451_("Pinned") : -1;
            // Data with only Pinned has one value, so it serves as both until a refresh recomputes
            // the slot.
            pinSlot = pinned;
        }
        pinShop = tag.m_128461_("PinShop");
        scalePct = tag.m_128451_("Scale");
        heightPct = tag.m_128451_("Height");
        // A missing Skin falls back to VANILLA explicitly rather than to whatever ordinal 0 is.
        skinIndex = tag.m_128441_("Skin") ? tag.m_128451_("Skin") : StallSkin.VANILLA.ordinal();
    }

    @Override
    public CompoundTag m_5995_() {
        // Sends the full saved data, so the client renderer gets shown, name, scale, height and
        // skin.
        return m_187482_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Packet<ClientGamePacketListener> m_58483_() {
        return (Packet<ClientGamePacketListener>) ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Registers this display with the venue register once the level is ready.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        // Deferred until the level is ready, because noteVenue needs a loaded position and this
        // entity in place.
        VenueRegister.later(f_58857_, this::noteVenue);
    }

    /**
     * Pin, unlink, and skin all route through setChanged(); this keeps the register
     * up to date with them.
     */
    @Override
    public void m_6596_() {
        super.m_6596_();
        // Every save mark, including those from refresh, re-notes the venue, so the register
        // follows link and pin changes.
        noteVenue();
    }

    /**
     * Marks a chunk unload so the later removal is not taken for a real break.
     */
    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Set before the removal that follows an unload, so m_7651_ can tell it apart from a
        // break.
        unloading = true;
    }

    /**
     * Tells the register this display is gone, and whether by unload.
     */
    @Override
    public void m_7651_() {
        super.m_7651_();
        VenueRegister.removed(this, unloading);
    }

    /** Records this display with the venue register while it is live, loaded and in place. */
    private void noteVenue() {
        // Skips removed entities, unloaded positions, and an entity no longer occupying its own
        // position.
        if (f_58857_ instanceof ServerLevel sl && !m_58901_()
                && sl.m_46749_(f_58858_) && sl.m_7702_(f_58858_) == this)
            VenueRegister.note(sl, new VenueRegister.Venue("display", VenueRegister.dim(sl),
                    f_58858_, shopId, null,
                    VenueRegister.pinItem(sl.m_7654_(), shopId, pinShop, pinned)));
    }
}
