package com.tortavik.bsp_core.projector;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.chamber.MobPowerEffects;
import com.tortavik.bsp_core.chamber.Wireframe;
import com.tortavik.bsp_core.chunk.ChunkLoading;
import com.tortavik.bsp_core.link.Links;
import com.tortavik.bsp_core.plasma.Anchor;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Totem Projector: burns the plasma its base feeds it ({@link #need()} mB each tick) and, while
 * fed and switched on, casts the mob powers that plasma carries around itself for the team of
 * whoever fed it ({@link MobPowerEffects}), and, one to a channel, the totem powers chosen of
 * those it carries. With Anchor chosen and the plasma naming its Anchor totem, it holds its chunk
 * under that totem ({@link ChunkLoading}).
 */
public class TotemProjectorBlockEntity extends BlockEntity {

    /** The totem powers a projector may cast, each taking a channel; the mob powers take none. */
    public static final TotemUpgrades.Buff[] SENDABLE = {TotemUpgrades.Buff.FORTIFY, TotemUpgrades.Buff.HEALING,
            TotemUpgrades.Buff.ANCHOR};
    /** The most totem powers cast at once. */
    private static final int CHANNELS = 2;

    /** Every projector loaded on the server side. */
    private static final Set<TotemProjectorBlockEntity> LOADED = new LinkedHashSet<>();

    /** The power levels, by buff ordinal, of the plasma of the last full feed. */
    private int[] offered = new int[TotemUpgrades.Buff.values().length];
    /** The team of the last full feed: its editors. */
    private PlasmaAccess access = new PlasmaAccess();
    /** Game time of the last full feed. */
    private long fedAt = Long.MIN_VALUE;
    /** The Anchor totem the plasma of the last full feed named, or null. */
    @Nullable
    private Anchor anchor;
    /** The chosen totem powers, a bit for each index of {@link #SENDABLE}. */
    private int chosen;
    private boolean on = true;
    /** Game time of the last feed of any size. */
    private long signalAt = Long.MIN_VALUE;

    public TotemProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TOTEM_PROJECTOR.get(), pos, state);
    }

    /** The loaded projectors of a level. */
    public static List<TotemProjectorBlockEntity> loaded(ServerLevel level) {
        LOADED.removeIf(BlockEntity::m_58901_);
        List<TotemProjectorBlockEntity> out = new ArrayList<>();
        for (TotemProjectorBlockEntity p : LOADED) if (p.m_58904_() == level) out.add(p);
        return out;
    }

    /** mB a working projector burns each tick. */
    public int need() {
        return BSPConfig.getOr(BSPConfig.PROJECTOR_USE, 20);
    }

    /** Plasma from below: a feed of at least {@link #need()} keeps the projector working. */
    public void feed(BlockPos from, int[] offered, int repeaters, int movedMB, PlasmaAccess access,
                     @Nullable Anchor anchor) {
        if (f_58857_ != null && movedMB > 0) signalAt = f_58857_.m_46467_();
        if (movedMB < need() || f_58857_ == null) return;
        this.offered = offered.clone();
        this.access = access.copy();
        this.anchor = anchor;
        fedAt = f_58857_.m_46467_();
        m_6596_();
    }

    /** Switches the projector on or off. */
    public void power(boolean on) {
        this.on = on;
        m_6596_();
    }

    /** Switched on and fed within the last second. */
    public boolean isActive() {
        return on && f_58857_ != null && fedAt != Long.MIN_VALUE && f_58857_.m_46467_() - fedAt <= 20;
    }

    /** Plasma reached it within the last second, whether or not enough to work. */
    public boolean hasSignal() {
        return f_58857_ != null && signalAt != Long.MIN_VALUE && f_58857_.m_46467_() - signalAt <= 20;
    }

    /** The chosen totem powers, a bit for each index of {@link #SENDABLE}. */
    public int chosen() { return chosen; }

    /** How many totem powers it may cast at once. */
    public int channels() { return CHANNELS; }

    /** Chooses the totem power at {@code index} of {@link #SENDABLE}, or lets it go; a channel must be free. */
    public void toggle(int index) {
        if (index < 0 || index >= SENDABLE.length) return;
        int bit = 1 << index;
        if ((chosen & bit) == 0 && Integer.bitCount(chosen) >= CHANNELS) return;
        chosen ^= bit;
        m_6596_();
    }

    /** The level of the totem power at {@code index} of {@link #SENDABLE} the plasma of the last feed carries. */
    public int offered(int index) {
        int ordinal = SENDABLE[index].ordinal();
        return ordinal < offered.length ? offered[ordinal] : 0;
    }

    /** The level of a power it casts now: a mob power its plasma carries, a totem power that is also chosen; 0 while unfed. */
    public int level(TotemUpgrades.Buff buff) {
        if (!isActive() || buff.ordinal() >= offered.length) return 0;
        if (!buff.onTotem()) return offered[buff.ordinal()];
        int index = Arrays.asList(SENDABLE).indexOf(buff);
        return index >= 0 && (chosen & 1 << index) != 0 ? offered[buff.ordinal()] : 0;
    }

    /** Whether the player is on the team of the plasma that feeds it, or a friend it spares. */
    public boolean isTeam(UUID player) {
        return access.editors.contains(player) || access.wardSafe.contains(player);
    }

    /** The Anchor totem it holds its chunk under: Anchor is cast and the totem named still holds for its team. */
    @Nullable
    public Anchor heldAnchor() {
        return level(TotemUpgrades.Buff.ANCHOR) > 0 && anchor != null && f_58857_ != null
                && anchor.holdsFor(f_58857_.m_7654_(), access.editors) ? anchor : null;
    }

    /** Anchor is cast, but the plasma names no Anchor totem that holds for its team. */
    public boolean anchorWithoutTotem() {
        return level(TotemUpgrades.Buff.ANCHOR) > 0 && heldAnchor() == null;
    }

    /** Once a second the powers act; twice a second while plasma reaches it, watching clients learn how it is fed. */
    public void serverTick(ServerLevel level) {
        if (level.m_46467_() % 10 == 0 && hasSignal()) level.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        if (level.m_46467_() % 20 != 0) return;
        if (isActive()) MobPowerEffects.tick(level, this);
        else Wireframe.forget(level, f_58858_);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ instanceof ServerLevel) LOADED.add(this);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        LOADED.remove(this);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128385_("MobOffered", offered.clone());
        Links.saveAccess(tag, "Access", access);
        Anchor.save(tag, "Anchor", anchor);
        tag.m_128405_("Chosen", chosen);
        tag.m_128379_("Off", !on);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        int[] saved = tag.m_128465_("MobOffered");
        offered = new int[TotemUpgrades.Buff.values().length];
        System.arraycopy(saved, 0, offered, 0, Math.min(saved.length, offered.length));
        access = Links.loadAccess(tag, "Access");
        anchor = Anchor.load(tag, "Anchor");
        chosen = tag.m_128451_("Chosen");
        on = !tag.m_128471_("Off");
    }

    /** Clients learn what the renderer draws: the powers of the last full feed, the chosen ones, and when it was fed. */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128385_("MobOffered", offered.clone());
        tag.m_128405_("Chosen", chosen);
        tag.m_128379_("Off", !on);
        tag.m_128356_("FedAt", fedAt);
        tag.m_128356_("SignalAt", signalAt);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
        fedAt = tag.m_128454_("FedAt");
        signalAt = tag.m_128454_("SignalAt");
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt) {
        if (pkt.m_131708_() != null) handleUpdateTag(pkt.m_131708_());
    }
}
