package com.tortavik.bsp_core.chamber;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.network.TankViewPacket;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Builds the chamber panel data for a tank: the spawn pool by weight with each mob's main drop,
 * the live mob count, the time to the next batch, the chamber loot, the feed rates and the
 * config values the panel needs.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ChamberView {

    private ChamberView() {
    }

    /** One mob's main drop: the item and the mob power it is tagged with, if any. */
    public record Drop(Item item, @Nullable TotemUpgrades.Buff power) {
    }

    /** Loot rolls made per mob type when working out its drop. */
    private static final int ROLLS = 24;

    /** The strip shows at most this many spawn lines (the full count is sent alongside). */
    private static final int MAX_SPAWN_ROWS = 16;

    /** Drops per mob type, cached until the server stops or the cache is cleared. */
    private static final Map<EntityType<?>, Optional<Drop>> DROPS = new HashMap<>();

    /**
     * The mob's main drop: the highest-worth item tagged with a mob power among its rolled loot,
     * otherwise the item dropped most often across the rolls.
     */
    public static Optional<Drop> drop(ServerLevel world, EntityType<?> type) {
        // An empty Optional is cached as well, so null here only means the type has not been
        // worked out yet. A type that fails or drops nothing is not rolled again until the cache
        // is cleared.
        Optional<Drop> cached = DROPS.get(type);
        if (cached != null) {
            return cached;
        }
        Optional<Drop> result = Optional.empty();
        // Creating or rolling a mob may fail; the type is then cached with no drop.
        Entity mob = null;
        try {
            mob = type.m_20615_(world);
            // Only living mobs are rolled; any other entity type ends with no drop.
            if (mob instanceof LivingEntity living) {
                LootTable table = world.m_7654_().m_278653_().m_278676_(living.m_5743_());
                LootParams params = new LootParams.Builder(world)
                        .m_287286_(LootContextParams.f_81455_, living)
                        .m_287286_(LootContextParams.f_81460_, living.m_20182_())
                        .m_287286_(LootContextParams.f_81457_, ChamberSpawner.plasma(world))
                        .m_287286_(LootContextParams.f_81456_, ChamberSpawner.killer(world))
                        .m_287235_(LootContextParamSets.f_81415_);
                // Totals per item across the rolls, after the chamber's own conversion. Worth
                // beats count; equal worth breaks by registry key so the result stays stable.
                Map<Item, Integer> haul = new LinkedHashMap<>();
                for (int r = 0; r < ROLLS; r++) {
                    for (ItemStack stack : table.m_287195_(params)) {
                        ItemStack kept = ChamberLoot.convert(living, stack);
                        // Counts add up across the rolls. An item dropped two at a time in 12 of
                        // the 24 rolls totals 24.
                        haul.merge(kept.m_41720_(), kept.m_41613_(), Integer::sum);
                    }
                }
                Item top = null;
                // Only tagged items can win here. The first tagged item is taken, then replaced by
                // one of higher worth, or of equal worth with a smaller registry key string.
                for (Item candidate : haul.keySet()) {
                    MobPowers.Entry tagged = MobPowers.of(candidate);
                    MobPowers.Entry best = top == null ? null : MobPowers.of(top);
                    if (tagged != null && (best == null || tagged.worth() > best.worth()
                            || (tagged.worth() == best.worth() && String.valueOf(ForgeRegistries.ITEMS.getKey(candidate))
                            .compareTo(String.valueOf(ForgeRegistries.ITEMS.getKey(top))) < 0))) {
                        top = candidate;
                    }
                }
                // With no tagged item in the haul, the item with the largest total count is taken.
                // An empty haul leaves top null and the result empty.
                if (top == null) {
                    top = haul.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
                }
                if (top != null) {
                    MobPowers.Entry tagged = MobPowers.of(top);
                    result = Optional.of(new Drop(top, tagged == null ? null : tagged.power()));
                }
            }
        } catch (RuntimeException | LinkageError error) {
            BSPCore.LOGGER.debug("Could not read the drops of {}: {}",
                    EntityType.m_20613_(type), error.toString());
        } finally {
            // Runs on success and on failure alike, so once the probe mob exists it always reaches
            // this call.
            if (mob != null) {
                mob.m_146870_();
            }
        }
        DROPS.put(type, result);
        return result;
    }

    /**
     * Builds the chamber panel for one tank. Spawn shares are in permille of the summed weight,
     * largest first, with at most MAX_SPAWN_ROWS lines.
     */
    public static TankViewPacket.Chamber build(ServerLevel world, TankPartBlockEntity blockEntity) {
        List<MobSpawnSettings.SpawnerData> pool = ChamberSpawner.pool(world, blockEntity);
        // Weights summed per entity type; insertion order keeps the pool's order.
        Map<EntityType<?>, Integer> byType = new LinkedHashMap<>();
        int total = 0;
        for (MobSpawnSettings.SpawnerData data : pool) {
            // A type listed more than once is summed. Weights 3 and 1 for one type and 4 for
            // another give 4 each, so 500 permille each.
            byType.merge(data.f_48404_, data.m_142631_().m_146281_(), Integer::sum);
            total += data.m_142631_().m_146281_();
        }
        List<TankViewPacket.Spawn> spawns = new ArrayList<>();
        for (Map.Entry<EntityType<?>, Integer> entry : byType.entrySet()) {
            Optional<Drop> drop = drop(world, entry.getKey());
            // Weights 3 and 1 over a total of 4 give 750 and 250. An empty or zero-weight pool
            // gives 0 on every line.
            spawns.add(new TankViewPacket.Spawn(String.valueOf(EntityType.m_20613_(entry.getKey())),
                    total <= 0 ? 0 : Math.round(entry.getValue() * 1000f / total),
                    drop.map(item -> String.valueOf(ForgeRegistries.ITEMS.getKey(item.item()))).orElse(""),
                    drop.map(item -> item.power() == null ? -1 : item.power().ordinal()).orElse(-1)));
        }
        // List.sort is stable, so lines with equal shares keep the pool's order.
        spawns.sort((a, b) -> Integer.compare(b.permille(), a.permille()));
        // Counted before trimming so the panel can tell how many lines were left out.
        int spawnTotal = spawns.size();
        if (spawns.size() > MAX_SPAWN_ROWS) {
            spawns = new ArrayList<>(spawns.subList(0, MAX_SPAWN_ROWS));
        }
        List<ItemStack> loot = new ArrayList<>();
        for (int slot = 0; slot < blockEntity.loot().getSlots(); slot++) {
            loot.add(blockEntity.loot().getStackInSlot(slot).m_41777_());
        }
        int alive = world.m_6443_(Mob.class, ChamberSpawner.inside(blockEntity),
                mob -> mob.m_6084_() && ChamberSpawner.isChamberMob(mob)).size();
        // Adding 19 before dividing rounds up: 21 ticks left gives 2 seconds and 20 gives 1. An
        // overdue batch shows 0.
        long now = world.m_46467_();
        // Seconds to the next batch, rounded up; the full timer when none is scheduled.
        int next = blockEntity.nextSpawnAt() < 0
                ? ChamberSpawner.timerSeconds(blockEntity.w(), blockEntity.d())
                : (int) Math.max(0, (blockEntity.nextSpawnAt() - now + 19) / 20);
        // The feed item and its mB rate at each of the three levels, if it is a tagged item.
        String feed = "";
        // Stays all zero when there is no feed item or the item is not tagged.
        long[] feedMb = new long[3];
        if (blockEntity.feedItem() != null) {
            feed = String.valueOf(ForgeRegistries.ITEMS.getKey(blockEntity.feedItem()));
            MobPowers.Entry power = MobPowers.of(blockEntity.feedItem());
            if (power != null) {
                for (int tier = 1; tier <= 3; tier++) {
                    feedMb[tier - 1] = MobPowers.mbTagged(power, tier);
                }
            }
        }
        // The projector use setting in minutes, converted to ticks.
        long minute = (long) BSPConfig.getOr(BSPConfig.PROJECTOR_USE, 20) * 20 * 60;
        // The start fraction in permille.
        int mark = (int) Math.round(
                BSPConfig.getOr(BSPConfig.CHAMBER_START_FRACTION, 0.15D) * 1000);
        // The biome at the chamber's centre column, one block above the master.
        String biome = world.m_204166_(blockEntity.master().m_7918_(blockEntity.w() / 2, 1, blockEntity.d() / 2))
                .m_203543_().map(key -> key.m_135782_().toString()).orElse("");
        // With the defaults, the projector use is 24000 ticks and the start fraction 0.15 is sent
        // as 150. The cap flag is set once the server-wide live count reaches the cap, 200 by
        // default.
        return new TankViewPacket.Chamber(blockEntity.chamberMode().ordinal(), mark, biome, alive,
                ChamberSpawner.maxAtOnce(blockEntity.w(), blockEntity.d()), next,
                ChamberSpawner.liveOnServer() >= BSPConfig.getOr(BSPConfig.CHAMBER_SERVER_CAP, 200),
                blockEntity.h() - 2, spawns, loot, feed, blockEntity.feedLevel(), feedMb, minute,
                spawnTotal);
    }

    public static void clearDrops() {
        DROPS.clear();
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Drops depend on the loot tables and config of the server that rolled them, so they are
        // not kept over to the next server.
        DROPS.clear();
    }
}
