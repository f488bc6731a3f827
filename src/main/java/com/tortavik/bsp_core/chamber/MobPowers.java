package com.tortavik.bsp_core.chamber;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The items tagged with a mob power, read from the config lines ({@code item=power,worth}), and
 * the per-level cost and mB arithmetic that goes with them.
 */
public final class MobPowers {

    private MobPowers() {
    }

    /** The mob-branch buff with this key, or null. */
    @Nullable
    public static TotemUpgrades.Buff byKey(String key) {
        for (TotemUpgrades.Buff buff : TotemUpgrades.Buff.values()) {
            if (buff.branch() == TotemUpgrades.Branch.MOB && buff.key.equals(key)) {
                return buff;
            }
        }
        return null;
    }

    /** One parsed config line. */
    public record Line(ResourceLocation item, TotemUpgrades.Buff power, double worth) {
    }

    /**
     * Parses {@code item=power,worth}. Returns null for a malformed line, an unknown power, or a
     * worth that is not a finite positive number.
     */
    @Nullable
    public static Line parse(String line) {
        // A line such as "a:b=c,2.5" splits at the first '=' and the last ','.
        int equals = line.indexOf('=');
        int comma = line.lastIndexOf(',');
        // Rejects an empty item part, an empty power part or an empty worth, as in "=c,1", "a=,1"
        // or "a=c,".
        if (equals <= 0 || comma <= equals + 1 || comma == line.length() - 1) {
            return null;
        }
        ResourceLocation item = ResourceLocation.m_135820_(
                line.substring(0, equals).trim().toLowerCase(Locale.ROOT));
        TotemUpgrades.Buff power = byKey(line.substring(equals + 1, comma).trim()
                .toLowerCase(Locale.ROOT));
        double worth;
        try {
            worth = Double.parseDouble(line.substring(comma + 1).trim());
        } catch (NumberFormatException error) {
            // A worth that does not parse becomes NaN, which fails the positive test below.
            worth = Double.NaN;
        }
        // An item id that gives null counts as malformed. !(worth > 0) also rejects NaN, zero and
        // negatives.
        if (item == null || power == null || !(worth > 0) || Double.isInfinite(worth)) {
            return null;
        }
        return new Line(item, power, worth);
    }

    /** The cost divisor for levels 1, 2 and 3. */
    private static final int[] LEVEL_COST = {1, 2, 4};

    @Nullable
    private static List<? extends String> source;
    /** The built table, rebuilt only when the config list instance changes. */
    private static Map<Item, Entry> table = Map.of();

    /** One resolved line: the item, its power and its worth. */
    public record Entry(Item item, TotemUpgrades.Buff power, double worth) {
    }

    /** The table by item; lines that do not parse or name an unregistered item are skipped. */
    public static Map<Item, Entry> table() {
        List<? extends String> lines = BSPConfig.getOr(BSPConfig.CHAMBER_DROP_POWERS, List.of());
        // The list is compared by identity. A new list instance rebuilds even with equal contents,
        // and the same instance is never read again.
        if (lines != source) {
            Map<Item, Entry> built = new LinkedHashMap<>();
            for (String line : lines) {
                Line parsed = parse(line);
                if (parsed == null || !ForgeRegistries.ITEMS.containsKey(parsed.item())) {
                    continue;
                }
                Item item = ForgeRegistries.ITEMS.getValue(parsed.item());
                // A later line for the same item replaces an earlier one.
                built.put(item, new Entry(item, parsed.power(), parsed.worth()));
            }
            table = Collections.unmodifiableMap(built);
            source = lines;
        }
        return table;
    }

    @Nullable
    public static Entry of(Item item) {
        return table().get(item);
    }

    @Nullable
    public static Entry of(ItemStack stack) {
        return stack.m_41619_() ? null : of(stack.m_41720_());
    }

    /** The cost divisor for a level, clamped to the known levels. */
    public static int levelCost(int level) {
        // Levels below 1 use level 1's divisor and levels above 3 use level 3's: level 0 gives 1
        // and level 5 gives 4.
        return LEVEL_COST[Math.max(1, Math.min(LEVEL_COST.length, level)) - 1];
    }

    /** The entry's worth in mB at the configured rate, divided by the level's cost. */
    public static long mbTagged(Entry entry, int level) {
        // At the default of 24000 mB per worth, a worth of 1.5 gives 36000, 18000 and 9000 mB at
        // levels 1, 2 and 3.
        return Math.round(entry.worth() * BSPConfig.getOr(BSPConfig.CHAMBER_MB_PER_WORTH, 24_000)
                / levelCost(level));
    }
}
