// Stand-in for Minecraft's LootContextParamSets: only the members bsp_core calls.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {

    private LootContextParamSets() {}

    /** ENTITY: an entity's drops. */
    public static final LootContextParamSet f_81415_ = new LootContextParamSet();
}
