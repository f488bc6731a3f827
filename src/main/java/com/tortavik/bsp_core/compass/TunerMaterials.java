package com.tortavik.bsp_core.compass;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The compass tuner's installation slots, parsed from config and cached until the config list
 * changes.
 *
 * <p>A slot holds an item <em>or</em> a tag, written as an item id or {@code #tag}. The displayed
 * ingredient icon of a tag slot is the tag's first member.
 */
public final class TunerMaterials {

    private TunerMaterials() {
    }

    /**
     * One slot. An unusable line keeps its slot as a null entry, so one typo turns one recipe row
     * off instead of emptying the whole list.
     */
    public record Entry(@Nullable Item item, @Nullable TagKey<Item> tag, int count,
                        String text) {

        /** Whether the stack goes into this slot. */
        public boolean matches(ItemStack stack) {
            if (stack.m_41619_()) {
                return false;
            }
            return tag != null ? stack.m_204117_(tag) : stack.m_150930_(item);
        }

        /** What the ghost shows: the item, or the tag's first member; empty if the tag has none. */
        public ItemStack icon() {
            if (item != null) {
                return new ItemStack(item);
            }
            var tags = ForgeRegistries.ITEMS.tags();
            if (tags != null) {
                for (Item i : tags.getTag(tag)) {
                    return new ItemStack(i);
                }
            }
            return ItemStack.f_41583_;
        }
    }

  private static List<? extends String> parsedFrom;
    private static List<Entry> parsed = List.of();

    /** Up to four slots, parsed lazily and re-parsed only when the config list itself changes. */
    public static synchronized List<Entry> entries() {
        var raw = BSPConfig.getOr(BSPConfig.TUNER_MATERIALS, List.of(
        "minecraft:lapis_lazuli 16", "minecraft:quartz 16", "minecraft:redstone 16"));
        // Compared by reference: any new list instance re-parses, even with identical lines.
        if (raw != parsedFrom) {
            parsedFrom = raw;
            parsed = parse(raw);
        }
        return parsed;
    }

    public static List<Entry> parse(List<? extends String> raw) {
        List<Entry> out = new ArrayList<>();
        for (String line : raw) {
            // Capped at four slots; the warning is logged once per parse, then the rest is
            // skipped.
            if (out.size() >= 4) {
                BSPCore.LOGGER.warn(
                    "compassTuner.materials has more than {} entries; the rest are ignored",
                    4);
                break;
            }
            Entry e = parseOne(line);

      if (e == null) {
        BSPCore.LOGGER.warn(
        "compassTuner.materials: \"{}\" names no item or tag; its slot takes nothing", line);
      }
            // Null is added on purpose so slot indices keep matching config line positions.
            out.add(e);
        }
        return Collections.unmodifiableList(out);
    }

    /** {@code <item-id|#tag> [count]}; null = unusable, whatever the reason. */
    @Nullable
    private static Entry parseOne(String line) {
        // A blank line trims to "" and splits to one empty part, caught below.
        String[] parts = line.trim().split(" +");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return null;
        }
        int count = 1;
        if (parts.length > 1) {
            try {
                // Clamped to 1–64, so "0" becomes 1 and "100" becomes 64; a non-number makes the
                // whole line unusable. Words after the count are ignored.
                count = Math.max(1, Math.min(64, Integer.parseInt(parts[1])));
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        boolean isTag = parts[0].startsWith("#");
        ResourceLocation id = ResourceLocation.m_135820_(isTag ? parts[0].substring(1) : parts[0]);
        if (id == null) {
            return null;
        }
        if (isTag) {
            // The tag is not checked for members; an empty tag matches nothing and shows an empty
            // icon.
            return new Entry(null, TagKey.m_203882_(Registries.f_256913_, id), count, line.trim());
        }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // Rejects the registry's default item as well as null, since an unknown id can resolve to
        // it instead of null.
        return item == null || item == Items.f_41852_ ? null : new Entry(item, null, count, line.trim());
    }

    /** The slot's entry, or null when the slot is blank or its line was unusable. */
    @Nullable
    public static Entry forSlot(int index) {
        List<Entry> all = entries();
        // An index past the list reads as blank, like an unusable line.
        return index >= 0 && index < all.size() ? all.get(index) : null;
    }
}
