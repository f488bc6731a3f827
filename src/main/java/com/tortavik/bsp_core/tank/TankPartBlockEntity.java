package com.tortavik.bsp_core.tank;

import com.tortavik.bsp_core.chamber.ChamberFeeder;
import com.tortavik.bsp_core.chamber.ChamberSpawner;
import com.tortavik.bsp_core.link.Links;
import com.tortavik.bsp_core.plasma.Anchor;
import com.tortavik.bsp_core.plasma.MobPlasma;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A block of a tank. Every part of a formed tank knows its master, the part at the tank's lowest
 * corner; the master keeps the tank: its size, its plasma pools, who fed it and the Anchor totem
 * its plasma names, and, for a mob chamber, the spawn mode, the feed, the loot and the spawn clock.
 */
public class TankPartBlockEntity extends BlockEntity {

    /** mB of plasma each block of the tank's box holds. */
    private static final long MB_PER_BLOCK = 64_000;
    /** Chamber loot slots. */
    private static final int LOOT_SLOTS = 27;

    @Nullable
    private BlockPos master;
    private int w, h, d;
    private final TankPools pools = new TankPools();
    private PlasmaAccess fedBy = new PlasmaAccess();
    @Nullable
    private Anchor anchor;
    private boolean chamber;
    private ChamberSpawner.Mode chamberMode = ChamberSpawner.Mode.ALL;
    @Nullable
    private Item feedItem;
    private int feedLevel = 1;
    private final ItemStackHandler loot = new ItemStackHandler(LOOT_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };
    private long nextSpawnAt = -1;
    private long lastSpawnAt = -1;
    /** The block whose placing formed the tank, and when (the game time); null until it forms here. */
    @Nullable
    private BlockPos origin;
    private long formedAt;
    /** The fill the renderer last showed, moving towards the stored share; below 0 until first drawn. */
    public float shown = -1f;
    /** The fill watching clients were last sent. */
    private long sentStored = -1;

    public TankPartBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.TANK_PART.get(), pos, state);
    }

    protected TankPartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ---- the structure ----------------------------------------------------------------

    /** The master of the formed tank this part belongs to; null while unformed. */
    @Nullable
    public BlockPos master() { return master; }

    public boolean isMaster() { return f_58858_.equals(master); }

    /** The master's block entity; null while unformed. */
    @Nullable
    public TankPartBlockEntity masterEntity() {
        return master != null && f_58857_ != null && f_58857_.m_7702_(master) instanceof TankPartBlockEntity m
                && m.isMaster() ? m : null;
    }

    void setMaster(@Nullable BlockPos master) {
        this.master = master == null ? null : master.m_7949_();
        m_6596_();
        sync();
    }

    /** The master takes on the tank's size and whether a grate makes it a chamber; {@code origin} completed it. */
    void formAs(int w, int h, int d, boolean chamber, BlockPos origin) {
        this.w = w;
        this.h = h;
        this.d = d;
        this.chamber = chamber;
        this.origin = origin.m_7949_();
        this.formedAt = now();
        m_6596_();
        sync();
    }

    /** The block whose placing formed the tank; null when it has not formed since it loaded. */
    @Nullable
    public BlockPos origin() { return origin; }

    /** The game time the tank formed. */
    public long formedAt() { return formedAt; }

    /** The formed tank's ports by position, each with its mode's ordinal and the mB/t its last feed brought in. */
    public Map<BlockPos, int[]> ports() {
        Map<BlockPos, int[]> out = new LinkedHashMap<>();
        if (f_58857_ == null || master == null) return out;
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                for (int z = 0; z < d; z++) {
                    boolean shell = x == 0 || y == 0 || z == 0 || x == w - 1 || y == h - 1 || z == d - 1;
                    if (shell && f_58857_.m_7702_(master.m_7918_(x, y, z)) instanceof TankPortBlockEntity port)
                        out.put(port.m_58899_(), new int[]{port.mode().ordinal(), port.in()});
                }
        return out;
    }

    public int w() { return w; }

    public int h() { return h; }

    public int d() { return d; }

    // ---- plasma -----------------------------------------------------------------------

    public long capacity() { return (long) w * h * d * MB_PER_BLOCK; }

    public long stored() { return pools.total(); }

    public TankPools pools() { return pools; }

    /** Plain and totem plasma, by which the tank is filled past the mob pools. */
    public long open() { return pools.open(); }

    /** Adds plasma carrying the offered totem powers, as far as there is room; returns what went in. */
    public long add(long mB, int[] offered) {
        long took = Math.max(0, Math.min(mB, capacity() - stored()));
        pools.add(took, offered, now());
        m_6596_();
        return took;
    }

    /** Adds plain plasma. */
    public long add(long mB) {
        return add(mB, null);
    }

    /** Drains plain and totem plasma together. */
    public long drain(long mB) {
        long took = pools.drainOpen(mB);
        forgetFeeders();
        m_6596_();
        return took;
    }

    /** Adds mob plasma of one power at a level, as far as there is room; returns what went in. */
    public long addMob(TotemUpgrades.Buff buff, int level, long mB) {
        long took = Math.max(0, Math.min(mB, capacity() - stored()));
        long before = pools.mobTotal();
        pools.addMob(buff, level, took, now());
        m_6596_();
        return pools.mobTotal() - before;
    }

    /** Drains one mob pool, its highest level first. */
    public long drainMob(TotemUpgrades.Buff buff, long mB) {
        long took = pools.drainMob(buff, mB);
        forgetFeeders();
        m_6596_();
        return took;
    }

    /** mB behind a power, by ordinal: its mob pool, or its share of the totem pool. */
    public long buffedMb(int ordinal) { return pools.mb(ordinal); }

    /** The level a power runs at, by ordinal; 0 when empty. */
    public int buffedLevel(int ordinal) { return pools.level(ordinal); }

    /** The levels of the totem powers the plain and totem plasma carries, by ordinal. */
    public int[] offered() { return pools.offered(); }

    public long tagFromPlain(TotemUpgrades.Buff buff, int level, long mB) {
        long took = pools.tagFromPlain(buff, level, mB, now());
        if (took > 0) m_6596_();
        return took;
    }

    /**
     * A network's feed through a port: the mob part goes to the mob pools, the rest to the plain or
     * totem pool with the totem powers offered; all scaled down to the room there is. The first
     * feeder, and those it trusts to edit, become the tank's feeders; the first Anchor their plasma
     * names is the tank's Anchor totem.
     */
    long feed(int[] offered, long mB, @Nullable long[][] mob, PlasmaAccess access, @Nullable Anchor named) {
        long took = Math.max(0, Math.min(mB, capacity() - stored()));
        if (took <= 0) return 0;
        long[][] in = mob == null ? MobPlasma.empty() : took >= mB ? mob : MobPlasma.scaled(mob, (double) took / mB);
        long mobTook = 0;
        for (TotemUpgrades.Buff b : TotemUpgrades.Buff.values())
            for (int l = 1; l <= 3 && MobPlasma.isMob(b.ordinal()); l++) {
                long put = Math.min(in[b.ordinal()][l], took - mobTook);
                pools.addMob(b, l, put, now());
                mobTook += Math.max(0, put);
            }
        int[] totemPowers = new int[TotemUpgrades.Buff.values().length];
        for (int i = 0; offered != null && i < totemPowers.length && i < offered.length; i++)
            if (!MobPlasma.isMob(i)) totemPowers[i] = offered[i];
        pools.add(took - mobTook, totemPowers, now());
        // A feeder joins the team when the plasma's owners (or, without any, its editors) are among the team's editors.
        Set<UUID> who = access.owners.isEmpty() ? access.editors : access.owners;
        boolean team = fedBy.editors.isEmpty() || (!who.isEmpty() && fedBy.editors.containsAll(who));
        if (fedBy.editors.isEmpty()) fedBy = access.copy();
        else if (team) fedBy.addAll(access);
        if (team && anchor == null && named != null && offered != null
                && offered[TotemUpgrades.Buff.ANCHOR.ordinal()] > 0) {
            anchor = named;
        }
        m_6596_();
        return took;
    }

    /** Once the tank is dry, who fed it and the Anchor totem are forgotten. */
    public void forgetFeeders() {
        if (pools.total() > 0) return;
        if (!fedBy.isEmpty() || anchor != null) m_6596_();
        fedBy = new PlasmaAccess();
        anchor = null;
    }

    /** Who fed the plasma in the tank. */
    public PlasmaAccess fedBy() { return fedBy; }

    /** Where the Anchor totem the tank's plasma names stands; null for none. */
    @Nullable
    public GlobalPos anchorTotem() {
        Anchor held = heldAnchor();
        return held == null ? null : held.totem();
    }

    /** The Anchor totem the tank's plasma names, while it still carries Anchor and the totem is the namer's. */
    @Nullable
    public Anchor heldAnchor() {
        if (anchor == null || pools.offered()[TotemUpgrades.Buff.ANCHOR.ordinal()] <= 0
                || anchor.changedHands(f_58857_ == null ? null : f_58857_.m_7654_())) return null;
        return anchor;
    }

    // ---- the chamber ------------------------------------------------------------------

    /** Whether a spawn grate makes the tank a mob chamber. */
    public boolean chamber() { return chamber; }

    public ChamberSpawner.Mode chamberMode() { return chamberMode; }

    public void setChamberMode(ChamberSpawner.Mode mode) {
        this.chamberMode = mode;
        m_6596_();
    }

    /** The drop the chamber feeds back into its plasma, or null. */
    @Nullable
    public Item feedItem() { return feedItem; }

    /** The level, 1 to 3, the feed tags plasma at. */
    public int feedLevel() { return feedLevel; }

    public void setFeed(@Nullable Item item, int level) {
        this.feedItem = item;
        this.feedLevel = level;
        m_6596_();
    }

    public IItemHandlerModifiable loot() { return loot; }

    /** Puts a drop in the loot slots; returns what did not fit (lost). */
    public ItemStack storeLoot(ItemStack stack) {
        ItemStack left = stack;
        for (int i = 0; i < loot.getSlots() && !left.m_41619_(); i++) left = loot.insertItem(i, left, false);
        return left;
    }

    /** Game time of the next spawn attempt; -1 while none is scheduled. */
    public long nextSpawnAt() { return nextSpawnAt; }

    public void setNextSpawnAt(long at) {
        nextSpawnAt = at;
        m_6596_();
    }

    public long lastSpawnAt() { return lastSpawnAt; }

    public void markSpawned(long at) {
        lastSpawnAt = at;
        m_6596_();
        sync();
    }

    /** Once a second the master lets go of feeders of a dry tank, tells clients a fill that moved, runs its chamber. */
    public void serverTick(ServerLevel level) {
        if (!isMaster() || level.m_46467_() % 20 != 0) return;
        forgetFeeders();
        if (stored() != sentStored) {
            sentStored = stored();
            sync();
        }
        if (!chamber) return;
        ChamberFeeder.feed(this, 1);
        ChamberSpawner.tick(level, this);
    }

    private long now() {
        return f_58857_ == null ? 0 : f_58857_.m_46467_();
    }

    // ---- saving -----------------------------------------------------------------------

    /** The tank's own data, as the master saves it (without its place in the world). */
    private void writeTank(CompoundTag tag) {
        pools.save(tag);
        Links.saveAccess(tag, "Fed", fedBy);
        tag.m_128379_("Chamber", chamber);
        tag.m_128344_("ChamberMode", (byte) chamberMode.ordinal());
        if (feedItem != null) tag.m_128359_("FeedItem", String.valueOf(ForgeRegistries.ITEMS.getKey(feedItem)));
        tag.m_128344_("FeedLevel", (byte) feedLevel);
        tag.m_128365_("Loot", loot.serializeNBT());
        tag.m_128356_("NextSpawn", nextSpawnAt);
        tag.m_128356_("LastSpawn", lastSpawnAt);
    }

    private void readTank(CompoundTag tag) {
        pools.load(tag);
        fedBy = Links.loadAccess(tag, "Fed");
        chamberMode = ChamberSpawner.Mode.values()[Math.floorMod(tag.m_128445_("ChamberMode"), ChamberSpawner.Mode.values().length)];
        ResourceLocation feed = tag.m_128441_("FeedItem") ? ResourceLocation.m_135820_(tag.m_128461_("FeedItem")) : null;
        feedItem = feed != null && ForgeRegistries.ITEMS.containsKey(feed) ? ForgeRegistries.ITEMS.getValue(feed) : null;
        feedLevel = tag.m_128441_("FeedLevel") ? tag.m_128445_("FeedLevel") : 1;
        loot.deserializeNBT(tag.m_128469_("Loot"));
        nextSpawnAt = tag.m_128441_("NextSpawn") ? tag.m_128454_("NextSpawn") : -1;
        lastSpawnAt = tag.m_128441_("LastSpawn") ? tag.m_128454_("LastSpawn") : -1;
    }

    /** The master's tank data, for the ledger, leaving the master empty. */
    CompoundTag takeTank() {
        CompoundTag tag = new CompoundTag();
        writeTank(tag);
        Anchor.save(tag, "Anchor", anchor);
        readTank(new CompoundTag());
        anchor = null;
        chamber = false;
        m_6596_();
        return tag;
    }

    /** A new master takes on the tanks that stood in its box: the first whole, the others' plasma. */
    void absorb(List<CompoundTag> tanks) {
        for (int i = 0; i < tanks.size(); i++) {
            CompoundTag t = tanks.get(i);
            if (i == 0) {
                boolean grate = chamber;
                readTank(t);
                anchor = Anchor.load(t, "Anchor");
                chamber = grate;
            } else {
                TankPools other = new TankPools();
                other.load(t);
                pools.merge(other);
            }
        }
        pools.trimTo(capacity());
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (master != null) tag.m_128356_("Master", master.m_121878_());
        if (!isMaster()) return;
        tag.m_128405_("W", w);
        tag.m_128405_("H", h);
        tag.m_128405_("D", d);
        writeTank(tag);
        Anchor.save(tag, "Anchor", anchor);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        master = tag.m_128441_("Master") ? BlockPos.m_122022_(tag.m_128454_("Master")) : null;
        if (!isMaster()) return;
        w = tag.m_128451_("W");
        h = tag.m_128451_("H");
        d = tag.m_128451_("D");
        readTank(tag);
        chamber = tag.m_128471_("Chamber");
        anchor = Anchor.load(tag, "Anchor");
    }

    // ---- the client -------------------------------------------------------------------

    /** Sends watching clients the update tag (from the server only). */
    void sync() {
        if (f_58857_ != null && !f_58857_.f_46443_) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    /** Clients learn what the renderer draws: the master and, of the master, its size, fill, sweep and last spawn. */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        if (master != null) tag.m_128356_("Master", master.m_121878_());
        if (!isMaster()) return tag;
        tag.m_128405_("W", w);
        tag.m_128405_("H", h);
        tag.m_128405_("D", d);
        pools.save(tag);
        tag.m_128356_("LastSpawn", lastSpawnAt);
        if (origin != null) tag.m_128356_("Origin", origin.m_121878_());
        tag.m_128356_("FormedAt", formedAt);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
        origin = tag.m_128441_("Origin") ? BlockPos.m_122022_(tag.m_128454_("Origin")) : null;
        formedAt = tag.m_128454_("FormedAt");
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** An empty tag comes as none: the part has left its tank. */
    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt) {
        handleUpdateTag(pkt.m_131708_() == null ? new CompoundTag() : pkt.m_131708_());
    }
}
