package com.tortavik.bsp_core.totem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;

/**
 * Feeds the Shatter Totem's Harvest buff: when a BSP ore inside a Harvest totem's
 * radius is replaced by another block, every covering totem is told about it.
 */
public final class HarvestWatch {
	private HarvestWatch() {}

	/**
	 * An ore (in the Forge ores tag) that is registered under the {@code bsp_core} namespace.
	 */
	public static boolean isBspOre(BlockState state) {
		return state.m_204336_(Tags.Blocks.ORES)
				&& "bsp_core".equals(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135827_());
	}

	/**
	 * Hands the block that stood at the position to every Harvest totem covering it,
	 * when a BSP ore there became a different block. Only runs on the server thread.
	 */
	public static void changed(Level level, BlockPos pos, BlockState old, BlockState now) {
		// Client-side levels return here; only server levels record harvests.
		if (!(level instanceof ServerLevel serverLevel)) return;
		// A state change within the same block, such as a property update, is not a harvest. Only
		// a BSP ore turning into another block counts.
		if (old.m_60713_(now.m_60734_()) || !isBspOre(old)) return;
		// Changes reported off the server thread are dropped without recording.
		if (!serverLevel.m_7654_().m_18695_()) return;
		var totems = TotemAuras.totemsCovering(serverLevel, pos, TotemUpgrades.Buff.HARVEST);
		for (var totem : totems) totem.harvestRecord(pos, old);
	}
}
