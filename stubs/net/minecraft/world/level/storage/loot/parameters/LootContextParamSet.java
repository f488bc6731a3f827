// Stand-in for Minecraft's LootContextParamSet (which values a kind of loot roll takes): only the members bsp_core calls.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSet {

    LootContextParamSet() {}
}
