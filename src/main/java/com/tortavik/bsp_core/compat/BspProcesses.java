package com.tortavik.bsp_core.compat;

import com.tortavik.bsp_core.chamber.ChamberRoster;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The pages BSP-Core gives the recipe viewers, by category. The mob chamber's come from the roster
 * the server sent ({@link ChamberRoster#client()}).
 */
public final class BspProcesses {

    private BspProcesses() {
    }

    /** Every category's pages, by the category's id. */
    public static Map<String, List<Process>> all() {
        return Map.of("mob_chamber", mobChamber());
    }

    /**
     * A page per mob a chamber may spawn: its egg (with where it spawns) beside a Spawn Grate, its
     * drop (with the power it gives) out, and lines telling the tank it needs, its drop and its power.
     */
    public static List<Process> mobChamber() {
        List<Process> pages = new ArrayList<>();
        for (ChamberRoster.Entry e : ChamberRoster.client()) {
            SpawnEggItem egg = SpawnEggItem.m_43213_(EntityType.m_20632_(e.entity()).orElse(null));
            ResourceLocation dropId = e.drop().isEmpty() ? null : ResourceLocation.m_135820_(e.drop());
            Item drop = dropId == null ? null : ForgeRegistries.ITEMS.getValue(dropId);
            Component power = e.power() < 0 ? Component.m_237115_("gui.bsp_core.mob_chamber.loot_only")
                    : Component.m_237115_(TotemUpgrades.Buff.values()[e.power()].translationKey());

            List<Component> where = new ArrayList<>();
            where.add(Component.m_237115_(e.hostile() ? "gui.bsp_core.mob_chamber.hostile" : "gui.bsp_core.mob_chamber.passive"));
            e.biomes().forEach(b -> where.add(Component.m_237113_(b)));
            e.structures().forEach(s -> where.add(Component.m_237113_(s)));
            int more = e.places() - e.biomes().size() - e.structures().size();
            if (more > 0) where.add(Component.m_237110_("gui.bsp_core.mob_chamber.more", more));

            pages.add(new Process(
                    List.of(List.of(egg == null ? ItemStack.f_41583_ : new ItemStack(egg))),
                    List.of(List.of(new ItemStack(ModBlocks.SPAWN_GRATE.get()))),
                    drop == null ? List.of() : List.of(new ItemStack(drop)),
                    List.of(Component.m_237110_("gui.bsp_core.mob_chamber.tank", e.side(), e.side(), e.height()),
                            Component.m_237110_("gui.bsp_core.mob_chamber.drop",
                                    drop == null ? Component.m_237115_("gui.bsp_core.mob_chamber.none") : new ItemStack(drop).m_41786_()),
                            power),
                    List.of(where),
                    drop == null ? List.of() : List.of(List.of(power))));
        }
        return pages;
    }
}
