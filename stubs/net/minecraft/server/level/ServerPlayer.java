// Stand-in for Minecraft's ServerPlayer (a connected player on the server): only the members bsp_core calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {

    /** server. */
    public final MinecraftServer f_8924_;
    /** Stand-in-only: every chat, system and action-bar message this player got, in order. */
    public final List<Component> received = Collections.synchronizedList(new ArrayList<>());
    /** Stand-in-only: every packet the mod's channel delivered to this player, in order. */
    public final List<Object> packets = Collections.synchronizedList(new ArrayList<>());
    /** connection. */
    public ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    /** gameMode. */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();

    private static final Stat<?> PLAY_TIME = Stats.f_12988_.m_12902_(Stats.f_144255_);

    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private boolean disconnected;
    @Nullable
    private ResourceKey<Level> respawnDimension;
    @Nullable
    private BlockPos respawnPosition;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    /** serverLevel. */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** hasDisconnected. */
    public boolean m_9232_() { return disconnected; }

    /** Stand-in-only: the player left; the entity is removed from its level. */
    public void disconnect() {
        disconnected = true;
        setRemoved();
    }

    /** sendSystemMessage. */
    public void m_213846_(Component message) { received.add(message); }

    @Override
    public void m_5661_(Component message, boolean actionBar) { received.add(message); }

    @Override
    public boolean m_7500_() { return f_8941_.mode == net.minecraft.world.level.GameType.CREATIVE; }

    @Override
    public boolean m_5833_() { return f_8941_.mode == net.minecraft.world.level.GameType.SPECTATOR; }

    /** setGameMode. */
    public boolean m_143403_(net.minecraft.world.level.GameType mode) {
        boolean changed = f_8941_.mode != mode;
        f_8941_.mode = mode;
        return changed;
    }

    /** The permission level: 2 for an operator, else 0. */
    public int permissionLevel() { return f_8924_.m_6846_().m_11303_(m_36316_()) ? 2 : 0; }

    @Override
    public boolean m_20310_(int level) { return permissionLevel() >= level; }

    @Override
    public void m_36246_(Stat<?> stat) { stats.increment(stat, 1); }

    @Override
    public void m_36222_(net.minecraft.resources.ResourceLocation stat, int amount) {
        stats.increment(Stats.f_12988_.m_12902_(stat), amount);
    }

    /** doCloseContainer: the open menu closes (no packet goes out here). */
    public void m_9230_() { m_6915_(); }

    /** getStats. */
    public ServerStatsCounter m_8951_() { return stats; }

    /** resetStat. */
    public void m_7166_(Stat<?> stat) { stats.set(stat, 0); }

    /** getAdvancements. */
    public PlayerAdvancements m_8960_() { return advancements; }

    /** setExperienceLevels. */
    public void m_9174_(int levels) { f_36078_ = levels; }

    /** setExperiencePoints: the points into the current level; a level takes 100 points here. */
    public void m_8985_(int points) { f_36080_ = points / 100.0F; }

    /** setRespawnPosition: a null position leaves the player without a respawn point of their own. */
    public void m_9158_(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced,
                        boolean sendMessage) {
        respawnDimension = pos == null ? null : dimension;
        respawnPosition = pos;
    }

    /**
     * restoreFrom: this new player (after a death, or on the way home from The End when
     * {@code keepEverything}) takes over the old one's persisted compound, the part of the persistent
     * data that outlives them, and the Clone event is posted.
     */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        String persisted = "PlayerPersisted";
        if (old.getPersistentData().m_128441_(persisted)) {
            getPersistentData().m_128365_(persisted, old.getPersistentData().m_128469_(persisted));
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.Clone(this, old, !keepEverything));
    }

    /** Stand-in-only: one server tick of this player (the play-time statistic counts it). */
    public void tick() {
        f_19797_++;
        stats.increment(PLAY_TIME, 1);
        var inventory = m_150109_();
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            ItemStack stack = inventory.f_35974_.get(slot);
            if (!stack.m_41619_()) stack.m_41720_().m_6883_(stack, m_9236_(), this, slot, slot == inventory.f_35977_);
        }
    }

    /** createCommandSourceStack: commands run as this player. */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(f_8924_, this, permissionLevel(), m_36316_().getName(), this::m_213846_);
    }

    /** Stand-in-only: the player file's content (persistent data, inventory, ender chest, play time). */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("ForgeData", getPersistentData());
        tag.m_128365_("Inventory", Inventory.saveSlots(m_150109_()));
        tag.m_128365_("EnderItems", Inventory.saveSlots(m_36327_()));
        tag.m_128405_("PlayTime", stats.m_13015_(PLAY_TIME));
        return tag;
    }

    /** Stand-in-only: reads back {@link #save()}. */
    public void load(CompoundTag tag) {
        setPersistentData(tag.m_128469_("ForgeData"));
        Inventory.loadSlots(m_150109_(), tag.m_128437_("Inventory", 10));
        Inventory.loadSlots(m_36327_(), tag.m_128437_("EnderItems", 10));
        stats.increment(PLAY_TIME, tag.m_128451_("PlayTime"));
    }
}
