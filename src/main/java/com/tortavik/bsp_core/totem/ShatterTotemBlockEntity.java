package com.tortavik.bsp_core.totem;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.api.BspTotems;
import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_core.chunk.ChunkLoading;
import com.tortavik.bsp_core.coin.CoinStamp;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.discord.DiscordAlerts;
import com.tortavik.bsp_core.looks.Dressable;
import com.tortavik.bsp_core.looks.LookOwners;
import com.tortavik.bsp_core.looks.TotemLook;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.team.Alliances;
import com.tortavik.bsp_core.team.Teams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;

/**
 * The placed Shatter Totem's core. It keeps the totem as its item knew it (identity, owner, tier,
 * upgrade levels, look, Tripwire setting), who may use it (the owner's team, the friends on its
 * access list, and the allies with the perks their alliance seat gives them), the steal in
 * progress, and the ores its Harvest aura saw mined. The server ledger learns where it stands and
 * what it holds.
 */
public class ShatterTotemBlockEntity extends BlockEntity implements Dressable {

    /** Access switches: upgrades and settings, the alarm, the ward, the machines, the cloak. */
    public static final int UPGRADES = 1, ALARM = 2, WARD = 4, MACHINES = 8, CLOAK = 16;
    private static final int ALL = UPGRADES | ALARM | WARD | MACHINES | CLOAK;
    /** Mined ores the Harvest aura remembers at most. */
    private static final int HARVEST_MAX = 64;

    /** The totem item's tag as it was placed: its identity, season and whatever else it carried. */
    private CompoundTag item = new CompoundTag();
    /** The player the totem belongs to; null while nobody owns it. */
    @Nullable
    private UUID owner;
    private String ownerName = "";
    private int tier;
    private final int[] levels = new int[TotemUpgrades.Buff.values().length];
    @Nullable
    private TotemLook look;
    /** On a client-side copy: what the totem shows, as the update tag told it. */
    private LookOwners.Shown shown = LookOwners.Shown.PLAIN;
    /** -1 follows the top range bought, 0 is off, else the range level pinned. */
    private int tripRange = -1;
    private boolean tripSignal;
    private long lastTrip;
    /** The access list: each friend's id, name and switches, in the order they were added. */
    private final Map<UUID, Friend> friends = new LinkedHashMap<>();
    /** The owner's teammates, as of the last {@link #resyncAccess}. */
    private final Set<UUID> team = new HashSet<>();
    /** Each ally with a perk, and the perk flags the owner's team gives them. */
    private final Map<UUID, Integer> allyPerks = new HashMap<>();
    @Nullable
    private StealState steal;
    /** On a client-side copy: the owner's team, as the update tag told it. */
    @Nullable
    private String ownerTeam;
    /** Ores mined inside the Harvest aura, with the state they had, oldest first. */
    private final Map<BlockPos, BlockState> harvested = new LinkedHashMap<>();
    /**
     * What the totem's screen shows, worked out by the server each second: the owner's new-player
     * protection (its mode's ordinal, -1 while it does not hide this totem; the hours it lasts; the minutes
     * played), and how far the totem's radiation is seen now and would be without the protection.
     */
    private int protMode = -1, protHours, protPlayed, radSeen, radBare;
    /** Game time of the next count of the coated layers round the totem; the first comes in its first ticks. */
    private long nextLayerCount;

    /** A friend on the access list. */
    private record Friend(UUID id, String name, int flags) {}

    public ShatterTotemBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHATTER_TOTEM.get(), pos, state);
    }

    // ---- the totem as an item ---------------------------------------------------------

    /** Takes on the totem item placed: its identity, owner, tier, levels, look and Tripwire setting. */
    public void loadFromStack(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        item = tag == null ? new CompoundTag() : tag.m_6426_();
        tier = TotemUpgrades.getTier(stack);
        for (TotemUpgrades.Buff b : TotemUpgrades.TOTEM_BUFFS) levels[b.ordinal()] = TotemUpgrades.getLevel(stack, b);
        // A look is its owner's: an item stamped for someone else places plain.
        look = TotemLook.readFor(item, TotemOwner.fromStack(stack).map(TotemOwner::uuid).orElse(null));
        tripRange = item.m_128441_("TripRange") ? item.m_128451_("TripRange") : -1;
        setOwner(TotemOwner.fromStack(stack).orElse(null));
        recordLevels();
    }

    /** Writes what the totem keeps into an item's tag, as {@link #loadFromStack} reads it. */
    public void writeToStackTag(CompoundTag tag) {
        tag.m_128391_(item);
        ItemStack stack = new ItemStack(ModItems.SHATTER_TOTEM.get());
        stack.m_41751_(tag);
        TotemUpgrades.setTier(stack, tier);
        for (TotemUpgrades.Buff b : TotemUpgrades.TOTEM_BUFFS) TotemUpgrades.setLevel(stack, b, levels[b.ordinal()]);
        if (owner != null) {
            new TotemOwner(owner, ownerName).applyTo(stack);
        } else {
            tag.m_128473_("Owner");
            tag.m_128473_("OwnerName");
        }
        if (look != null) tag.m_128365_(TotemLook.TAG, look.save());
        else tag.m_128473_(TotemLook.TAG);
        if (tripRange != -1) tag.m_128405_("TripRange", tripRange);
        else tag.m_128473_("TripRange");
    }

    /** The totem as an item, as it would be picked up now. */
    public ItemStack toItemStack() {
        ItemStack stack = new ItemStack(ModItems.SHATTER_TOTEM.get());
        CompoundTag tag = new CompoundTag();
        writeToStackTag(tag);
        stack.m_41751_(tag);
        return stack;
    }

    /** The totem's lasting id, or null for a totem placed without one. */
    @Nullable
    public UUID totemId() {
        return item.m_128403_("TotemId") ? item.m_128342_("TotemId") : null;
    }

    // ---- owner and access -------------------------------------------------------------

    public Optional<TotemOwner> getOwner() {
        return owner == null ? Optional.empty() : Optional.of(new TotemOwner(owner, ownerName));
    }

    public boolean isOwner(UUID player) {
        return player.equals(owner);
    }

    /**
     * Gives the totem to {@code next} (null: to nobody). The ledger moves it to them, the Tripwire
     * signal given for the old owner stops, and who may use it is worked out again.
     */
    public void setOwner(@Nullable TotemOwner next) {
        UUID previous = owner;
        owner = next == null ? null : next.uuid();
        ownerName = next == null ? "" : next.name();
        setSignal(false);
        if (f_58857_ instanceof ServerLevel level) {
            GlobalPos at = GlobalPos.m_122643_(level.m_46472_(), f_58858_);
            TotemLedger ledger = TotemLedger.get(level.m_7654_());
            if (owner != null) ledger.recordPlaced(owner, at, tier);
            else ledger.recordRemoved(at);
            // The ledger sees the totem standing here with its owner: a thief who took it holds it now.
            if (owner != null && totemId() != null) {
                TotemIdentity.seen(level.m_7654_(), toItemStack(), owner, TotemLedger.PLACED);
            }
            ChunkLoading.ownerChanged(level, this, previous, owner);
            if (owner != null && !owner.equals(previous)) recordLevels();
            if (previous != null && !previous.equals(owner)) {
                MinecraftForge.EVENT_BUS.post(new TotemEvent.OwnerChanged(level.m_7654_(), at, previous, owner));
            }
        }
        updateGlow();
        resyncAccess();
        // A look goes with the hands the totem leaves.
        if (look != null && !look.owner().equals(owner)) look = null;
        refreshLook();
    }

    /**
     * Rebuilds who may use the totem: team, allies, perks. Called when a team or an
     * alliance changes; the client is told through a block update.
     */
    public void resyncAccess() {
        team.clear();
        allyPerks.clear();
        if (owner == null || !(f_58857_ instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();
        if (Teams.enabled()) team.addAll(BspTeams.teammates(server, owner));
        // Allies come off the alliance ledger; one whose team gives nothing holds no entry.
        for (UUID ally : Alliances.allies(server, owner)) {
            int perks = Alliances.perksFor(server, owner, ally);
            if (perks != 0) allyPerks.put(ally, perks);
        }
        level.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    /**
     * Whether this player has the access switch {@code flag}: the owner and their team have them
     * all, a friend those the owner left on, an ally the perks their team gives (never upgrades).
     */
    public boolean hasAccess(UUID player, int flag) {
        if (player.equals(owner) || team.contains(player)) return owner != null;
        Friend friend = friends.get(player);
        if (friend != null) return (friend.flags() & flag) != 0;
        return flag != UPGRADES && (allyPerks(player) & flag) != 0;
    }

    /** The friends and allies beside the owner's team who have the access switch {@code flag}. */
    public Set<UUID> trusted(int flag) {
        Set<UUID> out = new HashSet<>();
        friends.values().forEach(f -> {
            if ((f.flags() & flag) != 0) out.add(f.id());
        });
        if (flag != UPGRADES) allyPerks.forEach((ally, perks) -> {
            if ((perks & flag) != 0) out.add(ally);
        });
        return out;
    }

    /** The perks the owner's team gives this ally; 0 for anyone else. */
    public int allyPerks(UUID player) {
        return allyPerks.getOrDefault(player, 0);
    }

    /** Whether the player may buy upgrades and change settings here. */
    public boolean mayUpgrade(ServerPlayer player) {
        return hasAccess(player.m_20148_(), UPGRADES);
    }

    public boolean seesThroughCloak(ServerPlayer player) {
        return hasAccess(player.m_20148_(), CLOAK);
    }

    /** Puts a player on the access list with every switch on; false for the owner or one already on it. */
    public boolean addAccess(UUID player, String name) {
        if (player.equals(owner) || friends.containsKey(player)) return false;
        friends.put(player, new Friend(player, name, ALL));
        sync();
        return true;
    }

    /** Flips the switch {@code flag} of the friend at {@code index} on the access list. */
    public void toggleAccess(int index, int flag) {
        if (index < 0 || index >= friends.size()) return;
        Friend f = new ArrayList<>(friends.values()).get(index);
        friends.put(f.id(), new Friend(f.id(), f.name(), f.flags() ^ flag));
        sync();
    }

    /** What a client-side copy of the totem tells the buyer their coins can pay with. */
    public CoinStamp.Purse clientPurse(UUID buyer) {
        if (owner == null || owner.equals(buyer)) return CoinStamp.Purse.ANY;
        return new CoinStamp.Purse(false, ownerTeam, null);
    }

    // ---- tier and upgrades ------------------------------------------------------------

    public int getTier() {
        return tier;
    }

    public void setTier(int tier) {
        this.tier = Math.max(0, Math.min(TotemUpgrades.MAX_TIER, tier));
        recordLevels();
        sync();
    }

    public int getUpgradeLevel(TotemUpgrades.Buff buff) {
        return buff.onTotem() ? levels[buff.ordinal()] : 0;
    }

    public void setUpgradeLevel(TotemUpgrades.Buff buff, int level) {
        if (!buff.onTotem()) return;
        levels[buff.ordinal()] = Math.max(0, Math.min(buff.maxLevel(), level));
        recordLevels();
        sync();
    }

    /**
     * The player buys the next level of the power with this ordinal, or raises the tier ({@code -1}):
     * the team surcharge from the bank first, then the coins and XP, as {@link TotemUpgrades} prices
     * them. Anchor past one and Survey are for the owner's main totem only. A refusal is shown on the
     * action bar.
     */
    public void tryBuy(ServerPlayer player, int ordinal) {
        if (!(f_58857_ instanceof ServerLevel level)) return;
        if (!mayUpgrade(player)) {
            player.m_5661_(Component.m_237115_("message.bsp_core.upgrade.no_access").m_130940_(ChatFormatting.RED), true);
            return;
        }
        TotemUpgrades.Buff buff = ordinal < 0 || ordinal >= levels.length ? null : TotemUpgrades.Buff.values()[ordinal];
        if (ordinal != -1 && buff == null) return;
        int before = buff == null ? tier : getUpgradeLevel(buff);
        if ((buff == TotemUpgrades.Buff.ANCHOR && before >= 1 || buff == TotemUpgrades.Buff.SURVEY)
                && !ChunkLoading.isMain(level, f_58858_)) {
            player.m_5661_(Component.m_237115_("gui.bsp_core.tree.why.main").m_130940_(ChatFormatting.RED), true);
            return;
        }
        TotemUpgrades.buy(player, owner, buff, tier, this::getUpgradeLevel,
                () -> !m_58901_() && (buff == null ? tier : getUpgradeLevel(buff)) == before, () -> {
                    if (buff == null) {
                        setTier(tier + 1);
                    } else {
                        setUpgradeLevel(buff, before + 1);
                        if (buff == TotemUpgrades.Buff.TRIPWIRE) setTripwireRange(-1);
                    }
                });
    }

    /** Tells the ledger the totem's tier and levels, which the radiation and score read. */
    private void recordLevels() {
        if (owner == null || !(f_58857_ instanceof ServerLevel level)) return;
        GlobalPos at = GlobalPos.m_122643_(level.m_46472_(), f_58858_);
        TotemLedger ledger = TotemLedger.get(level.m_7654_());
        ledger.recordPlaced(owner, at, tier);
        Map<String, Integer> byKey = new HashMap<>();
        for (TotemUpgrades.Buff b : TotemUpgrades.TOTEM_BUFFS) {
            if (levels[b.ordinal()] > 0) byKey.put(b.key, levels[b.ordinal()]);
        }
        ledger.recordLevels(at, byKey);
    }

    // ---- look -------------------------------------------------------------------------

    @Nullable
    public TotemLook getLook() {
        return look;
    }

    public void setLook(@Nullable TotemLook look) {
        this.look = look;
        refreshLook();
    }

    /**
     * Shows what the totem wears now: the block state says whether a body look is shown, and clients are
     * told what to draw.
     */
    public void refreshLook() {
        boolean dressed = shownBody() != null;
        if (f_58857_ != null && m_58900_().m_61138_(ShatterTotemBlock.LOOKS)
                && m_58900_().m_61143_(ShatterTotemBlock.LOOKS) != dressed) {
            f_58857_.m_7731_(f_58858_, m_58900_().m_61124_(ShatterTotemBlock.LOOKS, dressed), 3);
        }
        sync();
    }

    /** What it shows: on the server, its look as its owner's record allows it (LookOwners). */
    private LookOwners.Shown shown() {
        return f_58857_ instanceof ServerLevel level ? LookOwners.get(level.m_7654_()).shown(this) : shown;
    }

    @Nullable
    @Override
    public TotemLook shownBody() {
        return shown().body();
    }

    @Override
    public String shownHat() {
        return shown().hat();
    }

    /** A look with the player's head wears the owner's skin. */
    @Nullable
    @Override
    public TotemOwner skinOwner() {
        return getOwner().orElse(null);
    }

    // ---- steals -----------------------------------------------------------------------

    public Optional<StealState> getSteal() {
        return Optional.ofNullable(steal);
    }

    private boolean near(ServerPlayer player) {
        double r = BSPConfig.getOr(BSPConfig.STEAL_RADIUS, 16);
        return player.m_9236_() == f_58857_ && player.m_20275_(f_58858_.m_123341_() + 0.5,
                f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= r * r;
    }

    /**
     * A player who may not use the totem starts stealing it: the steal runs while they stay near,
     * and the totem is theirs when it ends. A refusal is shown on the action bar.
     */
    public void tryStartSteal(ServerPlayer thief) {
        if (!(f_58857_ instanceof ServerLevel level) || owner == null || isOwner(thief.m_20148_())) return;
        MinecraftServer server = level.m_7654_();
        int radius = BSPConfig.getOr(BSPConfig.STEAL_RADIUS, 16);
        if (steal != null) {
            thief.m_5661_(Component.m_237110_(thief.m_20148_().equals(steal.thief())
                            ? "message.bsp_core.steal.left" : "message.bsp_core.steal.busy",
                    steal.thiefName(), (steal.ticksLeft() + 19) / 20).m_130940_(ChatFormatting.YELLOW), true);
            return;
        }
        String refused = thief.m_7500_() || thief.m_5833_() ? "message.bsp_core.steal.creative"
                : team.contains(thief.m_20148_()) && !BSPConfig.getOr(BSPConfig.TEAM_TEAMMATES_STEAL, false)
                ? "message.bsp_core.steal.teammate"
                : !near(thief) ? "message.bsp_core.steal.too_far" : null;
        if (refused != null) {
            thief.m_5661_(Component.m_237110_(refused, radius).m_130940_(ChatFormatting.YELLOW), true);
            return;
        }
        UUID id = totemId();
        UUID watched = StealBacks.refuses(server, thief.m_20148_(), id);
        if (watched != null) {
            StealBacks.refused(level, thief, watched, id, f_58858_);
            return;
        }
        int seconds = Math.max(BSPConfig.getOr(BSPConfig.MIN_STEAL_SECONDS, 30),
                Math.min(BSPConfig.getOr(BSPConfig.MAX_STEAL_SECONDS, 200), BSPConfig.getOr(BSPConfig.STEAL_SECONDS, 120)));
        // Alliances may make the steal longer, and a steal may break one.
        boolean breaksAlliance = Alliances.stealBreaks(server, owner, thief.m_20148_());
        seconds = Alliances.stealSeconds(server, owner, thief.m_20148_(), seconds);
        String name = thief.m_36316_().getName();
        steal = new StealState(thief.m_20148_(), name, seconds * 20, seconds * 20,
                BSPConfig.getOr(BSPConfig.STEAL_GRACE_SECONDS, 10) * 20, false);
        updateGlow();
        thief.m_5661_(Component.m_237110_("message.bsp_core.steal.started", seconds, radius)
                .m_130940_(ChatFormatting.RED), false);
        MinecraftForge.EVENT_BUS.post(new TotemEvent.StealStarted(server, here(), owner, thief.m_20148_(), name, seconds));
        BSPCore.LOGGER.info("{} started stealing {}'s Shatter Totem at {}", name, ownerName, f_58858_);
        if (breaksAlliance) Alliances.breakBySteal(server, thief.m_20148_(), name, owner, ownerName);
        NetworkStorage.tell(server, owner, Component.m_237110_("message.bsp_core.steal.warning", name,
                f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_())
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
        // Discord hears the start as the Totem Forge's; the end goes out from the StealEnded posted.
        DiscordAlerts.warned(level, f_58858_, owner, BspTotems.highestLevel(server, owner, TotemUpgrades.Buff.HERALD),
                name, seconds);
        sync();
    }

    /**
     * Runs the steal on by {@code ticks}: time runs while the thief stays near; away, the grace runs
     * out, and it refills when they come back. A thief who is gone ends it.
     */
    public void stealTick(ServerLevel level, int ticks) {
        if (steal == null) return;
        ServerPlayer thief = level.m_7654_().m_6846_().m_11259_(steal.thief());
        if (thief == null || thief.m_213877_() || thief.m_21224_()) {
            endSteal("message.bsp_core.steal.failed_thief_gone");
            return;
        }
        boolean outside = !near(thief);
        int ticksLeft = steal.ticksLeft(), graceLeft = steal.graceLeft();
        if (outside) {
            graceLeft -= ticks;
            if (graceLeft <= 0) {
                endSteal("message.bsp_core.steal.failed_left");
                return;
            }
        } else {
            graceLeft = BSPConfig.getOr(BSPConfig.STEAL_GRACE_SECONDS, 10) * 20;
            ticksLeft -= ticks;
        }
        steal = steal.withTick(ticksLeft, graceLeft, outside);
        if (ticksLeft <= 0) finishStealBy(thief);
    }

    /**
     * Ends the steal as {@code thief}'s: the totem becomes theirs where it stands, unless they may
     * not steal it back (a kit handed them a totem since they lost this one). False when they run
     * no steal here.
     */
    public boolean finishStealBy(ServerPlayer thief) {
        if (steal == null || !steal.thief().equals(thief.m_20148_()) || !(f_58857_ instanceof ServerLevel level)) {
            return false;
        }
        MinecraftServer server = level.m_7654_();
        UUID id = totemId();
        UUID watched = StealBacks.refuses(server, thief.m_20148_(), id);
        if (watched != null) {
            StealBacks.refused(level, thief, watched, id, f_58858_);
            endSteal("message.bsp_core.steal.refused");
            return true;
        }
        StealState done = steal;
        steal = null;
        UUID from = owner;
        String fromName = ownerName;
        MinecraftForge.EVENT_BUS.post(new TotemEvent.StealEnded(server, here(), from, done.thief(),
                done.thiefName(), true, ""));
        setOwner(new TotemOwner(thief.m_20148_(), done.thiefName()));
        if (from != null) {
            StealBacks.lost(server, from, id);
            NetworkStorage.tell(server, from, Component.m_237110_("message.bsp_core.steal.lost", done.thiefName(),
                    f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_()).m_130940_(ChatFormatting.RED));
        }
        thief.m_5661_(Component.m_237110_("message.bsp_core.steal.done", fromName).m_130940_(ChatFormatting.GOLD), false);
        BSPCore.LOGGER.info("{} stole {}'s Shatter Totem at {}", done.thiefName(), fromName, f_58858_);
        sync();
        return true;
    }

    /**
     * The protection a thief gets after a successful steal (the Totem Forge calls it). The steal rules here
     * give none yet, so nothing changes for the player.
     */
    public static void shield(ServerPlayer thief) {
    }

    /** An admin ends the steal; nothing is taken. */
    public void adminCancelSteal() {
        endSteal("message.bsp_core.steal.cancelled_admin");
    }

    /**
     * Ends the steal without taking anything: the thief is told why, the owner that the totem was
     * defended.
     */
    public void endSteal(String reasonKey) {
        if (steal == null || !(f_58857_ instanceof ServerLevel level)) return;
        StealState done = steal;
        steal = null;
        updateGlow();
        MinecraftServer server = level.m_7654_();
        ServerPlayer thief = server.m_6846_().m_11259_(done.thief());
        if (thief != null) thief.m_5661_(Component.m_237110_(reasonKey, ownerName).m_130940_(ChatFormatting.YELLOW), false);
        if (owner != null) {
            NetworkStorage.tell(server, owner, Component.m_237110_("message.bsp_core.steal.defended", done.thiefName())
                    .m_130940_(ChatFormatting.GREEN));
        }
        MinecraftForge.EVENT_BUS.post(new TotemEvent.StealEnded(server, here(), owner, done.thief(), done.thiefName(),
                false, reasonKey));
        BSPCore.LOGGER.info("Steal of {}'s Shatter Totem at {} by {} ended: {}", ownerName, f_58858_,
                done.thiefName(), reasonKey);
        sync();
    }

    // ---- Tripwire ---------------------------------------------------------------------

    /** The range setting: -1 follows the top range bought, 0 is off. */
    public int tripwireSetting() {
        return tripRange;
    }

    /** The range level in use: the setting, never past what is bought. */
    public int tripwireLevel() {
        int bought = getUpgradeLevel(TotemUpgrades.Buff.TRIPWIRE);
        return tripRange < 0 ? bought : Math.min(tripRange, bought);
    }

    public boolean tripwireSignal() {
        return tripSignal;
    }

    public void setTripwireRange(int setting) {
        tripRange = Math.max(-1, setting);
        setSignal(false);
        sync();
    }

    /** The setting after {@code setting} when NEXT is pressed: Off, each range bought, then following the top. */
    public static int nextTripwireRange(int setting, int bought) {
        if (setting == -1) return 0;
        if (setting >= bought) return 0;
        return setting == bought - 1 ? -1 : setting + 1;
    }

    /** NEXT pressed by {@code player}: false, and nothing changed, without a range or the right to change it. */
    public boolean stepTripwireRange(ServerPlayer player) {
        int bought = getUpgradeLevel(TotemUpgrades.Buff.TRIPWIRE);
        if (bought <= 0 || !mayUpgrade(player)) return false;
        setTripwireRange(nextTripwireRange(tripRange, bought));
        return true;
    }

    /**
     * Whether {@code player} sets the Tripwire off at range level {@code level}: an outsider in
     * survival, inside the cube that range reaches, unless the Thief's Step they carry slips past it.
     */
    public boolean tripsTripwire(ServerPlayer player, int level) {
        if (level <= 0 || player.m_7500_() || player.m_5833_() || hasAccess(player.m_20148_(), ALARM)) return false;
        int r = TotemUpgrades.Buff.TRIPWIRE.reach(level);
        if (!TotemAuras.inCube(player, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5,
                f_58858_.m_123343_() + 0.5, r)) {
            return false;
        }
        int step = com.tortavik.bsp_core.plasma.CarriedPowers.level(player, TotemUpgrades.Buff.THIEF_STEP);
        return step <= 0 || level > BSPConfig.levelValue(BSPConfig.THIEF_STEP_TRIPWIRE.get(), step, 0);
    }

    /**
     * Looks for outsiders among {@code players}: one in range turns the signal on; it holds for the
     * configured seconds (at least one) after the last.
     */
    public void tripwireCheck(ServerLevel level, List<ServerPlayer> players) {
        int range = tripwireLevel();
        if (owner == null || range <= 0) {
            setSignal(false);
            return;
        }
        long now = level.m_46467_();
        for (ServerPlayer p : players) {
            if (tripsTripwire(p, range)) {
                lastTrip = now;
                setSignal(true);
                return;
            }
        }
        int hold = Math.max(20, BSPConfig.getOr(BSPConfig.TRIPWIRE_HOLD_SECONDS, 5) * 20);
        if (tripSignal && now - lastTrip >= hold) setSignal(false);
    }

    private void setSignal(boolean on) {
        if (tripSignal == on) return;
        tripSignal = on;
        if (f_58857_ != null) f_58857_.m_46672_(f_58858_, m_58900_().m_60734_());
        sync();
    }

    // ---- new-player protection and radiation, as the screen shows them ----------------

    public int protectionMode() {
        return protMode;
    }

    public int protectionHours() {
        return protHours;
    }

    public int protectionPlayedMinutes() {
        return protPlayed;
    }

    public int radiationSeen() {
        return radSeen;
    }

    public int radiationBare() {
        return radBare;
    }

    private void protectionTick(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        NewPlayerProtection protection = NewPlayerProtection.get(server);
        TotemLedger ledger = TotemLedger.get(server);
        int[] was = {protMode, protHours, protPlayed, radSeen, radBare};
        protMode = NewPlayerProtection.hides(server, owner, tier) ? protection.mode.ordinal() : -1;
        protHours = protection.hours;
        protPlayed = owner == null ? 0 : (int) protection.minutes(owner);
        radBare = TotemRadiation.seenAt(ledger, here());
        radSeen = owner == null ? radBare : TotemRadiation.seenAt(server, ledger, owner, here());
        if (!java.util.Arrays.equals(was, new int[] {protMode, protHours, protPlayed, radSeen, radBare})) sync();
    }

    /** Counts the coated shielding layers round the totem into the ledger, again every {@code radiation.checkSeconds}. */
    private void layersTick(ServerLevel level, long now) {
        nextLayerCount = now + BSPConfig.getOr(BSPConfig.RADIATION_CHECK_SECONDS, 30) * 20L;
        TotemLedger ledger = TotemLedger.get(level.m_7654_());
        // -1: a chunk round it is not loaded, so nothing is known yet.
        int layers = owner == null ? -1 : TotemRadiation.countLayers(level, f_58858_);
        if (layers >= 0 && layers != ledger.coatedLayers(here())) ledger.recordCoatedLayers(here(), layers);
    }

    // ---- Harvest ----------------------------------------------------------------------

    /** An ore inside the Harvest aura was mined: the totem remembers it, to grow it back. */
    public void harvestRecord(BlockPos pos, BlockState ore) {
        harvested.remove(pos);
        harvested.put(pos.m_7949_(), ore);
        if (harvested.size() > HARVEST_MAX) harvested.remove(harvested.keySet().iterator().next());
    }

    /** Grows back the oldest ore remembered whose spot is empty again. */
    private void harvestTick(ServerLevel level) {
        for (Map.Entry<BlockPos, BlockState> e : harvested.entrySet()) {
            if (level.m_8055_(e.getKey()).m_60795_()) {
                level.m_7731_(e.getKey(), e.getValue(), 3);
                harvested.remove(e.getKey());
                return;
            }
        }
    }

    // ---- ticking and leaving ----------------------------------------------------------

    /** The server tick: the steal every tick; the Tripwire each second; the coating and Harvest as they are due. */
    public void serverTick(ServerLevel level) {
        if (steal != null) stealTick(level, 1);
        long now = level.m_46467_();
        if (now >= nextLayerCount) layersTick(level, now);
        if (now % 20 == 0) {
            tripwireCheck(level, level.m_6907_());
            protectionTick(level);
        }
        int harvest = getUpgradeLevel(TotemUpgrades.Buff.HARVEST);
        if (harvest > 0 && now % (1200 / harvest) == 0) harvestTick(level);
    }

    /** The block is gone: a steal running ends, and the ledger forgets the totem stood here. */
    public void removed(ServerLevel level) {
        endSteal("message.bsp_core.steal.totem_gone");
        GlobalPos at = here();
        TotemLedger.get(level.m_7654_()).recordRemoved(at);
        MinecraftForge.EVENT_BUS.post(new TotemEvent.Removed(level.m_7654_(), at, owner));
    }

    /**
     * Takes the totem out of a dimension totems may never be in: the block is removed and no
     * longer counted as placed, and the totem, as a stack carrying what this block entity keeps of
     * it (its owner), goes back to its owner or to the Overworld spawn
     * ({@link TotemDimensions#leave}, {@link TotemDimensions#handOn}). Returns whether a totem was
     * handed on; a bare block or a dead copy gives nothing.
     */
    public boolean leaveForbiddenDimension(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        ItemStack totem = toItemStack();
        if (owner != null && ownerName.isEmpty()) {
            // The name as the server last knew it; the id stands in for a player it never saw.
            String name = server.m_129927_() == null ? owner.toString()
                    : server.m_129927_().m_11002_(owner).map(GameProfile::getName).orElse(owner.toString());
            new TotemOwner(owner, name).applyTo(totem);
        }
        TotemDimensions.Leaving leaving = TotemDimensions.leave(server, totem,
                level.m_46472_().m_135782_(), f_58858_);
        level.m_7471_(f_58858_, false);
        TotemLedger.get(server).recordRemoved(GlobalPos.m_122643_(level.m_46472_(), f_58858_));
        if (leaving == null) return false;
        TotemDimensions.handOn(server, leaving);
        return true;
    }

    private GlobalPos here() {
        return GlobalPos.m_122643_(f_58857_.m_46472_(), f_58858_);
    }

    private void updateGlow() {
        if (f_58857_ == null || !m_58900_().m_61138_(ShatterTotemBlock.GLOW)) return;
        ShatterTotemBlock.Glow glow = steal != null ? ShatterTotemBlock.Glow.STOLEN
                : owner != null ? ShatterTotemBlock.Glow.OWNED : ShatterTotemBlock.Glow.NONE;
        if (m_58900_().m_61143_(ShatterTotemBlock.GLOW) != glow) {
            f_58857_.m_7731_(f_58858_, m_58900_().m_61124_(ShatterTotemBlock.GLOW, glow), 3);
        }
    }

    /** Saves and tells watching clients. */
    private void sync() {
        m_6596_();
        if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ instanceof ServerLevel) {
            resyncAccess();
            recordLevels();
        }
    }

    // ---- saving -----------------------------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Item", item.m_6426_());
        if (owner != null) {
            tag.m_128362_("Owner", owner);
            tag.m_128359_("OwnerName", ownerName);
        }
        tag.m_128405_("Tier", tier);
        CompoundTag upgrades = new CompoundTag();
        for (TotemUpgrades.Buff b : TotemUpgrades.TOTEM_BUFFS) {
            if (levels[b.ordinal()] > 0) upgrades.m_128405_(b.key, levels[b.ordinal()]);
        }
        tag.m_128365_("Upgrades", upgrades);
        if (look != null) tag.m_128365_(TotemLook.TAG, look.save());
        if (tripRange != -1) tag.m_128405_("TripRange", tripRange);
        tag.m_128379_("TripSignal", tripSignal);
        ListTag list = new ListTag();
        for (Friend f : friends.values()) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Id", f.id());
            e.m_128359_("Name", f.name());
            e.m_128405_("Flags", f.flags());
            list.add(e);
        }
        tag.m_128365_("Friends", list);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        item = tag.m_128469_("Item");
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        ownerName = tag.m_128461_("OwnerName");
        tier = tag.m_128451_("Tier");
        CompoundTag upgrades = tag.m_128469_("Upgrades");
        for (TotemUpgrades.Buff b : TotemUpgrades.TOTEM_BUFFS) {
            levels[b.ordinal()] = Math.min(b.maxLevel(), upgrades.m_128451_(b.key));
        }
        look = tag.m_128441_(TotemLook.TAG) ? TotemLook.load(tag.m_128469_(TotemLook.TAG)) : null;
        tripRange = tag.m_128441_("TripRange") ? tag.m_128451_("TripRange") : -1;
        tripSignal = tag.m_128471_("TripSignal");
        ownerTeam = tag.m_128441_("OwnerTeam") ? tag.m_128461_("OwnerTeam") : null;
        int[] screen = tag.m_128465_("Protection");
        if (screen.length == 5) {
            protMode = screen[0];
            protHours = screen[1];
            protPlayed = screen[2];
            radSeen = screen[3];
            radBare = screen[4];
        }
        if (tag.m_128441_("Shown")) {
            CompoundTag s = tag.m_128469_("Shown");
            shown = new LookOwners.Shown(TotemLook.load(s.m_128469_("Body")), s.m_128461_("Hat"));
        }
        friends.clear();
        for (Tag raw : tag.m_128437_("Friends", 10)) {
            CompoundTag e = (CompoundTag) raw;
            if (e.m_128403_("Id")) {
                friends.put(e.m_128342_("Id"), new Friend(e.m_128342_("Id"), e.m_128461_("Name"), e.m_128451_("Flags")));
            }
        }
    }

    /**
     * What watching clients get: the saved totem (what it shows instead of its look), the surcharge
     * its upgrades carry for the owner's team, and the perks of each ally.
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        tag.m_128473_(TotemLook.TAG);
        CompoundTag s = new CompoundTag();
        LookOwners.Shown now = shown();
        if (now.body() != null) s.m_128365_("Body", now.body().save());
        s.m_128359_("Hat", now.hat());
        tag.m_128365_("Shown", s);
        if (f_58857_ instanceof ServerLevel level && owner != null) {
            tag.m_128405_("Surcharge", TeamSurcharge.percent(level.m_7654_(), owner, owner));
            var ownTeam = CoinStamp.teamOf(level.m_7654_(), owner);
            if (ownTeam != null) tag.m_128359_("OwnerTeam", ownTeam.id.toString());
        }
        ListTag allies = new ListTag();
        allyPerks.forEach((id, perks) -> {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Id", id);
            e.m_128405_("Perks", perks);
            allies.add(e);
        });
        tag.m_128365_("Allies", allies);
        tag.m_128385_("Protection", new int[] {protMode, protHours, protPlayed, radSeen, radBare});
        if (steal != null) {
            tag.m_128359_("Thief", steal.thiefName());
            tag.m_128350_("StealLeft", steal.fractionLeft());
        }
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
