package com.tortavik.bsp_core.chamber;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.tank.TankStructure;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spawns mobs inside formed tanks set to chamber mode, keeps them asleep and burns them, and
 * releases them again when the chamber goes away.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ChamberSpawner {

  /** Which mob categories the chamber draws from. */
  public enum Mode {
    ALL, HOSTILE, PASSIVE
  }

  /** Persistent-data key marking a chamber mob; holds its master's position. */
  public static final String TAG = "bsp_core:chamber";
  /** Damage type of the chamber's burn. */
  public static final ResourceKey<DamageType> PLASMA = ResourceKey.m_135785_(Registries.f_268580_,
      new ResourceLocation("bsp_core", "plasma"));

  /** Key for the AI and persistence flags a mob had before it was claimed. */
  private static final String WAS = "bsp_core:chamber_was";
  /** Profile of the fake player that burn kills are credited to. */
  private static final com.mojang.authlib.GameProfile KILLER = new com.mojang.authlib.GameProfile(
      java.util.UUID.nameUUIDFromBytes(TAG.getBytes()), "[BSP Chamber]");

  /** UUIDs of the chamber mobs currently loaded on this server. */
  private static final Set<java.util.UUID> LIVE = new java.util.HashSet<>();

  // Outcome reasons returned by spawnOnce.
  public static final String SPAWNED = "spawned";
  public static final String NOT_CHAMBER = "not a chamber";
  public static final String LOW = "below the start mark";
  public static final String FULL = "full";
  public static final String SERVER_FULL = "server full";
  public static final String NOTHING = "nothing can spawn here";
  public static final String NO_ROOM = "no room";
  public static final String CANCELLED = "cancelled";

  private ChamberSpawner() {
  }

  /** The fake player that burn kills are credited to. */
  public static net.minecraft.world.entity.player.Player killer(
      net.minecraft.server.level.ServerLevel level) {
    return net.minecraftforge.common.util.FakePlayerFactory.get(level, KILLER);
  }

  /**
   * Seconds between spawn attempts: a bigger chamber runs faster, down to a floor.
   */
  public static int timerSeconds(int w, int d) {
    int base = BSPConfig.getOr(BSPConfig.CHAMBER_TIMER_SECONDS, 30);
    int step = BSPConfig.getOr(BSPConfig.CHAMBER_TIMER_STEP, 2);
    int min = BSPConfig.getOr(BSPConfig.CHAMBER_TIMER_MIN, 14);
    // With the defaults (30, 2, 14) the timer gives 30 s for a side of 4, 22 s for 8 and 14 s from
    // 12 up. Sides under 4 give more than base, which is capped below.
    int scaled = base - step * (Math.max(w, d) - 4);
    // The floor is min(min, base), so a configured minimum above the base cannot lengthen the
    // timer past the base.
    return Math.max(Math.min(min, base), Math.min(base, scaled));
  }

  /**
   * How many chamber mobs the cavity holds at once, scaled by its floor area.
   */
  public static int maxAtOnce(int w, int d) {
    // Interior floor without the walls. For example, a 6x6 tank gives 4x4 = 16, which is 4 mobs at
    // the default 4 per mob. The result is at least 1 even for a zero-area floor.
    int floor = (Math.max(0, w - 2)) * (Math.max(0, d - 2));
    return Math.max(1, Math.min(BSPConfig.getOr(BSPConfig.CHAMBER_CAP, 16),
        floor / BSPConfig.getOr(BSPConfig.CHAMBER_FLOOR_PER_MOB, 4)));
  }

  /** True once the tank holds at least the start fraction of its capacity. */
  public static boolean fullEnough(TankPartBlockEntity tank) {
    // With capacity 1000 at 0.15 the tank needs 150 stored. A zero capacity never counts as full
    // enough.
    return tank.capacity() > 0
        && tank.stored() >= Math.ceil(
            (double) tank.capacity() * BSPConfig.getOr(BSPConfig.CHAMBER_START_FRACTION, 0.15));
  }

  /** The air volume the mobs roam: one block in from each wall. */
  public static net.minecraft.world.phys.AABB inside(TankPartBlockEntity tank) {
    // The max corner is exclusive in block terms, so the box covers blocks master+1 through
    // master+side-2, the same strict interior that insideFormedTank tests.
    net.minecraft.core.BlockPos m = tank.master();
    return new net.minecraft.world.phys.AABB(m.m_123341_() + 1, m.m_123342_() + 1, m.m_123343_() + 1,
        m.m_123341_() + tank.w() - 1, m.m_123342_() + tank.h() - 1, m.m_123343_() + tank.d() - 1);
  }

  /** True for mobs carrying the chamber tag. */
  public static boolean isChamberMob(net.minecraft.world.entity.Entity e) {
    return e instanceof net.minecraft.world.entity.Mob
        && e.getPersistentData().m_128441_(TAG);
  }

  /** How many chamber mobs are loaded on this server. */
  public static int liveOnServer() {
    return LIVE.size();
  }

  /** The chamber's burn damage source. */
  public static DamageSource plasma(net.minecraft.server.level.ServerLevel level) {
    var type = level.m_9598_().m_175515_(Registries.f_268580_)
        .m_246971_(PLASMA);
    return new DamageSource(type);
  }

  /** Whether a category belongs in the pool for this mode and difficulty. */
  private static boolean wanted(net.minecraft.world.entity.MobCategory cat, Mode mode, boolean peaceful) {
    if (cat == net.minecraft.world.entity.MobCategory.MISC) {
      return false; // players, armor stands, the occasional iron golem
    }
    if (peaceful && !cat.m_21609_()) {
      return false; // peaceful difficulty: the chamber, like vanilla, doesn't create hostiles
    }
    return switch (mode) {
      case ALL -> true;
      case HOSTILE -> !cat.m_21609_();
      case PASSIVE -> cat.m_21609_();
    };
  }

  /** Whether the type's size fits inside the cavity. */
  public static boolean fits(EntityType<?> type, TankPartBlockEntity tank) {
    var dim = type.m_20680_();
    // Interior sides are the tank sides minus both walls. A 5x5x5 tank admits mobs up to 3 wide
    // and 3 tall.
    return dim.f_20377_ <= Math.min(tank.w(), tank.d()) - 2 && dim.f_20378_ <= tank.h() - 2;
  }

  /** The spawn pool at the tank's own biome. */
  public static List<MobSpawnSettings.SpawnerData> pool(
      net.minecraft.server.level.ServerLevel level, TankPartBlockEntity tank) {
    return pool(level, tank, null);
  }

  /**
   * The spawn entries the biome offers at the tank's centre, filtered by mode and difficulty,
   * passed through Forge's potential-spawns event, and limited to types that fit the cavity.
   */
  public static List<MobSpawnSettings.SpawnerData> pool(
      net.minecraft.server.level.ServerLevel level, TankPartBlockEntity tank,
      @Nullable Holder<net.minecraft.world.level.biome.Biome> biomeOverride) {
    // One block above the master, which is the cavity's bottom layer, so biome and spawn lists are
    // read where the mobs will stand.
    net.minecraft.core.BlockPos center =
        tank.master().m_7918_(tank.w() / 2, 1, tank.d() / 2);
    var biome = biomeOverride != null ? biomeOverride : level.m_204166_(center);
    boolean peaceful = level.m_46791_() == net.minecraft.world.Difficulty.PEACEFUL;
    List<MobSpawnSettings.SpawnerData> out = new java.util.ArrayList<>();
    for (var cat : net.minecraft.world.entity.MobCategory.values()) {
      if (!wanted(cat, tank.chamberMode(), peaceful)) {
        continue;
      }
      net.minecraft.util.random.WeightedRandomList<MobSpawnSettings.SpawnerData> list =
          level.m_7726_().m_8481_().m_223133_(biome, level.m_215010_(), cat, center);
      // The same rulebook a natural spawn consults — addon decisions must hold here too.
      list = net.minecraftforge.event.ForgeEventFactory.getPotentialSpawns(level, cat, center, list);
      for (var s : list.m_146338_()) {
        // Zero-weight entries are dropped so that the pool's weights add up to the total that
        // spawnOnce draws from.
        if (s.m_142631_().m_146281_() > 0 && fits(s.f_48404_, tank)) {
          out.add(s);
        }
      }
    }
    return out;
  }

  /**
   * Claims and burns every mob in the cavity, removes slimes over the caps, then runs the spawn
   * clock.
   */
  public static void tick(net.minecraft.server.level.ServerLevel level, TankPartBlockEntity tank) {
    var mobs = level.m_6443_(net.minecraft.world.entity.Mob.class, inside(tank),
        net.minecraft.world.entity.LivingEntity::m_6084_);
    float burn = (float) (double) BSPConfig.getOr(BSPConfig.CHAMBER_BURN, 4.0D);
    DamageSource plasma = burn > 0 ? plasma(level) : null;
    // Chamber mobs already here; adopted mobs add to the count.
    int here = (int) mobs.stream().filter(ChamberSpawner::isChamberMob).count();
    int cap = maxAtOnce(tank.w(), tank.d());
    int serverCap = BSPConfig.getOr(BSPConfig.CHAMBER_SERVER_CAP, 200);
    // The slime check reads here and liveOnServer as they grow during this pass, so the slimes met
    // after the cap fills are the ones removed.
    for (var mob : mobs) {
      if (isChamberMob(mob)) {
        // already ours
      } else if (mob instanceof net.minecraft.world.entity.monster.Slime
          && (here >= cap || liveOnServer() >= serverCap)) {
        // a slime over either cap is removed rather than adopted
        mob.m_146870_();
        continue;
      } else {
        here++;
      }
      // This runs every tick for mobs already ours too. It re-applies NoAI and persistence, but
      // the original flags saved on the first claim are kept.
      claim(mob, tank.master());
      if (plasma != null) {
        // credit the kill to the chamber's fake player
        mob.m_6598_(killer(level));
        mob.m_6469_(plasma, burn);
      }
    }
    long now = level.m_46467_();
    // A negative value means unscheduled. The first attempt waits a full period instead of firing
    // at once. 20 ticks make a second, so 22 s is 440 ticks.
    if (tank.nextSpawnAt() < 0) {
      tank.setNextSpawnAt(now + timerSeconds(tank.w(), tank.d()) * 20L);
    } else if (now >= tank.nextSpawnAt()) {
      // the clock restarts whether or not the attempt succeeds
      tank.setNextSpawnAt(now + timerSeconds(tank.w(), tank.d()) * 20L);
      // The next time is set before the attempt, so a failed attempt also waits a full period
      // rather than retrying every tick.
      spawnOnce(level, tank, level.m_213780_());
    }
  }

  /** One spawn attempt, ignoring the clock; returns the outcome reason. */
  public static String spawnOnce(net.minecraft.server.level.ServerLevel level,
      TankPartBlockEntity tank, RandomSource random) {
    return spawnOnce(level, tank, random, null);
  }

  public static String spawnOnce(net.minecraft.server.level.ServerLevel level,
      TankPartBlockEntity tank, RandomSource random,
      @Nullable Holder<net.minecraft.world.level.biome.Biome> biomeOverride) {
    if (!tank.isMaster() || !tank.chamber()) {
      return NOT_CHAMBER;
    }
    if (!fullEnough(tank)) {
      return LOW;
    }
    // The checks run in this order, and the first one that fails is the reason returned.
    if (level.m_6443_(net.minecraft.world.entity.Mob.class, inside(tank),
        e -> e.m_6084_() && isChamberMob(e)).size() >= maxAtOnce(tank.w(), tank.d())) {
      return FULL;
    }
    if (liveOnServer() >= BSPConfig.getOr(BSPConfig.CHAMBER_SERVER_CAP, 200)) {
      return SERVER_FULL;
    }
    var pool = pool(level, tank, biomeOverride);
    int total = pool.stream().mapToInt(s -> s.m_142631_().m_146281_()).sum();
    if (total <= 0) {
      return NOTHING;
    }
    // weighted pick
    int pick = random.m_188503_(total);
    var selected = pool.get(0);
    for (var s : pool) {
      pick -= s.m_142631_().m_146281_();
      if (pick < 0) {
        selected = s;
        break;
      }
    }
    if (spawn(level, tank, selected.f_48404_, random) == null) {
      return NO_ROOM;
    }
    // The tank is marked only on success, never on a failed or refused attempt.
    tank.markSpawned(level.m_46467_());
    return SPAWNED;
  }

  /**
   * Tries a few random spots on the cavity floor. Null when the type doesn't fit, no spot is
   * free, or the spawn is cancelled or refused.
   */
  @Nullable
  public static net.minecraft.world.entity.Mob spawn(
      net.minecraft.server.level.ServerLevel level, TankPartBlockEntity tank, EntityType<?> type,
      RandomSource random) {
    if (!fits(type, tank)) {
      return null;
    }
    net.minecraft.world.phys.AABB box = inside(tank);
    // With an interior 3 wide and a mob 0.6 wide, x runs from min+0.3 over a span of 2.4.
    float half = type.m_20680_().f_20377_ / 2f;
    // keep the whole footprint inside the box
    double xMin = box.f_82288_ + half, xSpan = box.f_82291_ - half - xMin;
    double zMin = box.f_82290_ + half, zSpan = box.f_82293_ - half - zMin;
    MobSpawnType reason = MobSpawnType.SPAWNER;
    // Four random spots are tried; a blocked spot moves on to the next one.
    for (int i = 0; i < 4; i++) {
      double x = xMin + random.m_188500_() * Math.max(0, xSpan);
      double z = zMin + random.m_188500_() * Math.max(0, zSpan);
      double y = box.f_82289_; // on the cavity floor
      if (!level.m_45772_(type.m_20585_(x, y, z))) {
        continue;
      }
      var mob = type.m_20615_(level);
      if (!(mob instanceof net.minecraft.world.entity.Mob m)) {
        continue;
      }
      m.m_7678_(x, y, z, random.m_188501_() * 360F, 0);
      net.minecraftforge.event.ForgeEventFactory.onFinalizeSpawn(
          m, level, level.m_6436_(m.m_20183_()), reason, null, null);
      // A cancelled spawn ends the attempt at once, with no further spots tried.
      if (m.isSpawnCancelled()) {
        return null;
      }
      // The mob and its riders are claimed before they are added to the level. The tag is then
      // present when they join, and onJoin puts them in LIVE.
      claim(m, tank.master());
      // riders are claimed too
      for (var p : m.m_146897_()) {
        if (p instanceof net.minecraft.world.entity.Mob riding) {
          claim(riding, tank.master());
        }
      }
      if (!level.m_8860_(m)) {
        return null;
      }
      return m;
    }
    return null;
  }

  /**
   * Tags the mob as a chamber mob of the given master, remembering its original AI and
   * persistence flags on the first claim, and puts it to sleep.
   */
  static void claim(net.minecraft.world.entity.Mob mob, net.minecraft.core.BlockPos master) {
    // The original flags are saved only on the first claim. Later claims would otherwise record
    // the chamber's own NoAI and persistence.
    if (!isChamberMob(mob)) {
      net.minecraft.nbt.CompoundTag was = new net.minecraft.nbt.CompoundTag();
      was.m_128379_("NoAI", mob.m_21525_());
      was.m_128379_("Persist", mob.m_21532_());
      mob.getPersistentData().m_128365_(WAS, was);
    }
    if (!mob.m_21525_()) {
      mob.m_21557_(true);
    }
    if (!mob.m_21532_()) {
      mob.m_21530_();
    }
    mob.getPersistentData().m_128356_(TAG, master.m_121878_());
    // A mob not yet in a level is added to LIVE by onJoin instead.
    if (mob.isAddedToWorld()) {
      LIVE.add(mob.m_20148_());
    }
  }

  /** Wakes every chamber mob inside the given tank volume. */
  public static void wake(net.minecraft.server.level.ServerLevel level,
      net.minecraft.core.BlockPos owner, int w, int h, int d) {
    // This is the same box as inside, built from the given values so it still works once the
    // tank's block entity is gone. It wakes every tagged mob in the box, whatever master it names.
    net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
        owner.m_123341_() + 1, owner.m_123342_() + 1, owner.m_123343_() + 1,
        owner.m_123341_() + w - 1, owner.m_123342_() + h - 1, owner.m_123343_() + d - 1);
    for (var mob : level.m_6443_(net.minecraft.world.entity.Mob.class, box,
        ChamberSpawner::isChamberMob)) {
      wakeOne(mob);
    }
  }

  /**
   * Releases a chamber mob, restoring the AI and persistence flags it had before it was claimed.
   */
  static void wakeOne(net.minecraft.world.entity.Mob mob) {
    // A mob with no saved flags gets an empty compound here, so it wakes with AI on and not
    // persistent.
    net.minecraft.nbt.CompoundTag was = mob.getPersistentData().m_128469_(WAS);
    mob.getPersistentData().m_128473_(TAG);
    mob.getPersistentData().m_128473_(WAS);
    LIVE.remove(mob.m_20148_());
    boolean noAi = was.m_128471_("NoAI"), persist = was.m_128471_("Persist");
    mob.m_21557_(noAi);
    // Persistence is set through a save and reload of the mob's data. Both keys are removed before
    // the save, so the reload does not bring them back.
    net.minecraft.nbt.CompoundTag t = mob.m_20240_(new net.minecraft.nbt.CompoundTag());
    t.m_128379_("PersistenceRequired", persist);
    t.m_128379_("NoAI", noAi);
    mob.m_20258_(t);
  }

  /**
   * Registers chamber mobs as they join a level, waking any whose master's chunk is loaded but no
   * longer holds a chamber master.
   */
  @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
  public static void onJoin(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
    // At LOWEST priority this runs after other handlers. Cancelled joins are not delivered here,
    // so they never enter LIVE.
    if (event.getLevel().m_5776_() || !isChamberMob(event.getEntity())
        || !(event.getEntity() instanceof net.minecraft.world.entity.Mob mob)) {
      return;
    }
    net.minecraft.core.BlockPos owner = net.minecraft.core.BlockPos.m_122022_(
        mob.getPersistentData().m_128454_(TAG));
    // The mob is woken only when the master's chunk is loaded and no chamber master is found
    // there. In an unloaded chunk the mob stays asleep and counted.
    if (event.getLevel().m_46749_(owner)
        && !(event.getLevel().m_7702_(owner) instanceof TankPartBlockEntity tank
        && tank.isMaster() && tank.chamber())) {
      wakeOne(mob);
    } else {
      LIVE.add(mob.m_20148_());
    }
  }

  @SubscribeEvent
  public static void onLeave(net.minecraftforge.event.entity.EntityLeaveLevelEvent event) {
    // Any leave, including unloading, drops the mob, so LIVE counts loaded chamber mobs only.
    if (!event.getLevel().m_5776_()) {
      LIVE.remove(event.getEntity().m_20148_());
    }
  }

  @SubscribeEvent
  public static void onStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
    // The static set outlives a server in the same process, so it is emptied when a server stops.
    LIVE.clear();
  }

  @SubscribeEvent
  public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
    TankStructure.closed(event.getEntity().m_20148_());
  }

  /** Chamber mobs may not ender-teleport. */
  @SubscribeEvent
  public static void onEnderTeleport(net.minecraftforge.event.entity.EntityTeleportEvent.EnderEntity event) {
    if (isChamberMob(event.getEntity())) {
      event.setCanceled(true);
    }
  }
}
