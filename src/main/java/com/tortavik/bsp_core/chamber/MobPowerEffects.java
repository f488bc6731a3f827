package com.tortavik.bsp_core.chamber;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.totem.NewPlayerProtection;
import com.tortavik.bsp_core.totem.TotemAuras;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The effects of a projector's mob-power upgrades: player auras, the wireframe, growth ticks,
 * longer item lifespans and spawn wards.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class MobPowerEffects {

    private MobPowerEffects() {
    }

    /** The aura cube a power reaches at {@code level}. */
    public static int reach(int level) {
        // Every power uses the growth power's reach curve.
        return TotemUpgrades.Buff.GROWTH.reach(level);
    }

    /**
     * Runs the projector's mob powers: the player auras (haste, fire ward, tide and mending for
     * the team; wither, snare and scorch for outsiders), the wireframe and the growth ticks.
     */
    public static void tick(ServerLevel world, TotemProjectorBlockEntity projector) {
        // far is the largest reach of any active off-totem power. Zero means none is active, so
        // the wireframe is dropped and nothing else runs.
        int far = 0;
        for (TotemUpgrades.Buff buff : TotemUpgrades.Buff.values()) {
            // Only the powers that do not act on the totem itself count towards the reach.
            if (!buff.onTotem() && projector.level(buff) > 0) {
                far = Math.max(far, reach(projector.level(buff)));
            }
        }
        if (far <= 0) {
            Wireframe.forget(world, projector.m_58899_());
            return;
        }
        BlockPos pos = projector.m_58899_();
        // Players within the largest cube are passed on. Each power then checks its own, possibly
        // smaller, reach.
        for (ServerPlayer player : world.m_6907_()) {
            if (TotemAuras.inCube(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    far)) {
                onPlayer(projector, player);
            }
        }
        if (projector.level(TotemUpgrades.Buff.WIREFRAME) > 0) {
            Wireframe.tick(world, projector);
        } else {
            Wireframe.forget(world, projector.m_58899_());
        }
        int growth = projector.level(TotemUpgrades.Buff.GROWTH);
        if (growth > 0) {
            // Growth samples its own cube, sized by its own level, not by far.
            int radius = reach(growth);
            grow(world, projector.m_58899_(), radius,
                    samples(world, radius, growth), world.m_213780_());
        }
    }

    /** Upper bound on the growth samples per call. */
    private static final int MAX_SAMPLES = 20000;

    /**
     * A player the outsider powers act on: not spectator or creative, not on the projector's
     * team, and not under new-player protection.
     */
    public static boolean outsider(TotemProjectorBlockEntity p, ServerPlayer player) {
        // Spectators, creative players and team members are never outsiders.
        if (player.m_5833_() || player.m_7500_() || p.isTeam(player.m_20148_())) {
            return false;
        }
        MinecraftServer server = player.m_20194_();
        // With no server to ask, new-player protection cannot apply and the player counts as an
        // outsider.
        return server == null || !NewPlayerProtection.get(server).protects(server, player.m_20148_());
    }

    public static void onPlayer(TotemProjectorBlockEntity p, ServerPlayer player) {
        // Spectators get neither the team powers nor the outsider powers.
        if (player.m_5833_()) {
            return;
        }
        BlockPos pos = p.m_58899_();
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_() + 0.5;
        double cz = pos.m_123343_() + 0.5;
        // Players off the team only ever get the outsider powers.
        if (!p.isTeam(player.m_20148_())) {
            // A player off the team who is protected or in creative gets nothing at all.
            if (outsider(p, player)) {
                give(p, player, TotemUpgrades.Buff.WITHER, MobEffects.f_19615_, true, cx, cy, cz);
                give(p, player, TotemUpgrades.Buff.SNARE, MobEffects.f_19597_, true, cx, cy, cz);
                int scorch = p.level(TotemUpgrades.Buff.SCORCH);
                if (scorch > 0 && TotemAuras.inCube(player, cx, cy, cz, reach(scorch))
                        && !player.m_5825_()) {
                    // Keeps at least a second of fire on the player; fire-immune players are skipped.
                    player.m_7311_(Math.max(player.m_20094_(), 20));
                }
            }
            return;
        }
        give(p, player, TotemUpgrades.Buff.HASTE, MobEffects.f_19598_, true, cx, cy, cz);
        give(p, player, TotemUpgrades.Buff.FIRE_WARD, MobEffects.f_19607_, false, cx, cy, cz);
        give(p, player, TotemUpgrades.Buff.TIDE, MobEffects.f_19608_, false, cx, cy, cz);
        // Mending repairs damaged items in both hands by the configured points per level.
        int mend = p.level(TotemUpgrades.Buff.MENDING);
        if (mend > 0 && TotemAuras.inCube(player, cx, cy, cz, reach(mend))) {
            // Without a configured value the points double per level: 1, 2 and 4 at levels 1 to 3.
            int points = BSPConfig.levelValue(BSPConfig.getOr(BSPConfig.MOB_MEND_PER_SECOND, List.of()),
                    mend, 1 << (mend - 1));
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack held = player.m_21120_(hand);
                if (held.m_41763_() && held.m_41768_()) {
                    // Damage drops by the points but never below zero.
                    held.m_41721_(Math.max(0, held.m_41773_() - points));
                }
            }
        }
    }

    /**
     * Applies the buff's effect if the player is within its reach. Levelled effects use the
     * power level as amplifier, the rest stay at the base amplifier.
     */
    private static void give(TotemProjectorBlockEntity p, ServerPlayer player,
                             TotemUpgrades.Buff buff, MobEffect effect, boolean levelled,
                             double cx, double cy, double cz) {
        int lvl = p.level(buff);
        // Wither lasts a little longer than the other effects.
        if (lvl > 0 && TotemAuras.inCube(player, cx, cy, cz, reach(lvl))) {
            // Durations are in ticks, so 60 is three seconds. The amplifier is zero-based, so
            // level 1 gives the effect's first tier.
            player.m_7292_(new MobEffectInstance(effect,
                    buff == TotemUpgrades.Buff.WITHER ? 81 : 60,
                    levelled ? lvl - 1 : 0, true, false, true));
        }
    }

    /**
     * The number of growth samples for the cube: its volume times the random tick speed per
     * 4096 blocks per second, times the configured boost for the level, capped by
     * {@link #MAX_SAMPLES}.
     */
    public static int samples(ServerLevel world, int radius, int level) {
        // Radius 8 gives a 17-block side and 4913 blocks. A random tick speed of 3 gives 3 × 20 /
        // 4096 per block, and with the level 1 default boost of 0.5 that rounds to 36 samples.
        double side = 2.0 * radius + 1.0;
        double perBlock = world.m_46469_().m_46215_(GameRules.f_46143_) * 20.0 / 4096.0;
        // Without a configured value the boost doubles per level: 0.5, 1 and 2.
        double boost = BSPConfig.levelValue(BSPConfig.getOr(BSPConfig.MOB_GROWTH_BOOST, List.of()),
                level, 0.5 * (1 << (level - 1)));
        return (int) Math.min(MAX_SAMPLES, Math.round(side * side * side * perBlock * boost));
    }

    /**
     * Picks random positions in the cube and random-ticks each loaded block that carries the
     * growth tag and receives random ticks. Returns the number of blocks ticked.
     */
    public static int grow(ServerLevel world, BlockPos centre, int radius,
                           int samples, RandomSource random) {
        int ticked = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Samples are independent, so one block may be ticked more than once in a call.
        for (int i = 0; i < samples; i++) {
            pos.m_122178_(
                    centre.m_123341_() + random.m_216332_(-radius, radius),
                    centre.m_123342_() + random.m_216332_(-radius, radius),
                    centre.m_123343_() + random.m_216332_(-radius, radius));
            if (!world.m_220393_(pos)) {
                continue;
            }
            BlockState state = world.m_8055_(pos);
            // Both the tag and the block's own random-tick flag must hold, so a tagged block that
            // never random-ticks is passed over.
            if (state.m_204336_(MobPowerEffects.GROWS) && state.m_60823_()) {
                state.m_222972_(world, pos.m_7949_(), random);
                ticked++;
            }
        }
        return ticked;
    }

    /**
     * KEEP: an item entity newly joining inside a KEEP cube gets its lifespan raised to the
     * configured number of minutes; a longer lifespan is kept.
     */
    @SubscribeEvent
    public static void onItemJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof ItemEntity item)
                || !(event.getLevel() instanceof ServerLevel world)) {
            return;
        }
        // Items loaded back from disk are left alone.
        if (!event.loadedFromDisk() && TotemAuras.levelInReach(world,
                item.m_20183_(), TotemUpgrades.Buff.KEEP) > 0) {
            // The default of 20 minutes is 24000 ticks. Taking the max keeps any longer lifespan
            // already set.
            item.lifespan = Math.max(item.lifespan,
                    BSPConfig.getOr(BSPConfig.MOB_KEEP_MINUTES, 20) * 60 * 20);
        }
    }

    /** Denies natural spawns of warded mobs inside a warding projector's reach. */
    @SubscribeEvent
    public static void onSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        MobSpawnType type = event.getSpawnType();
        // This check only sees natural spawns; patrols are caught later in onFinalizeSpawn.
        if (type == MobSpawnType.NATURAL && event.getLevel() instanceof ServerLevel world
                && warded(world, event.getEntityType(), event.getPos())) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Cancels natural and patrol spawns of warded mobs inside a warding projector's reach. */
    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        MobSpawnType type = event.getSpawnType();
        if ((type == MobSpawnType.NATURAL || type == MobSpawnType.PATROL)
                && !event.getLevel().m_5776_() && warded(event.getLevel().m_6018_(),
                event.getEntity().m_6095_(), event.getEntity().m_20183_())) {
            event.setSpawnCancelled(true);
        }
    }

    /**
     * Whether a spawn of this kind at this position is warded: monsters by the lantern power,
     * mobs in the undead tag by the undead ward.
     */
    private static boolean warded(ServerLevel world, EntityType<?> kind, BlockPos pos) {
        // A kind that is neither undead nor a monster skips both aura lookups.
        boolean undead = kind.m_204039_(MobPowerEffects.UNDEAD);
        boolean monster = kind.m_20674_() == MobCategory.MONSTER;
        if (!undead && !monster) {
            return false;
        }
        // && binds tighter than ||, so this reads as (monster and lantern) or (undead and undead
        // ward). A mob that is both is stopped by either power.
        return monster
                        && TotemAuras.levelInReach(world, pos, TotemUpgrades.Buff.LANTERN) > 0
                || undead
                        && TotemAuras.levelInReach(world, pos, TotemUpgrades.Buff.UNDEAD_WARD) > 0;
    }

    /** Blocks the growth power may random-tick. */
    public static final TagKey<Block> GROWS = TagKey.m_203882_(
            Registries.f_256747_, new ResourceLocation("bsp_core", "growth"));

    /** Entity types the undead ward keeps from spawning. */
    public static final TagKey<EntityType<?>> UNDEAD = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("bsp_core", "undead_ward"));
}
