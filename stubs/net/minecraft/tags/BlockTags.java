// Stand-in for Minecraft's BlockTags: only the members bsp_core calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {

    private BlockTags() {}

    /** MINEABLE_WITH_AXE. */
    public static final TagKey<Block> f_144280_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("mineable/axe"));
    /** MINEABLE_WITH_PICKAXE, NEEDS_STONE_TOOL and DOORS. */
    public static final TagKey<Block> f_144282_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("mineable/pickaxe"));
    public static final TagKey<Block> f_144286_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("needs_stone_tool"));
    public static final TagKey<Block> f_13103_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("doors"));
}
