// Stand-in for Forge's Tags: the forge: tags bsp_core reads (members come from tag files on the class path, if any).
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Forge's common tags. */
public final class Tags {

    private Tags() {}

    /** Block tags. */
    public static final class Blocks {

        public static final TagKey<Block> ORES = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("forge", "ores"));

        private Blocks() {}
    }
}
