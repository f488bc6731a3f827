// Stand-in for Minecraft's LootContextParam (a named value a loot roll is given): only the members bsp_core calls.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParam<T> {

    private final String name;

    LootContextParam(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
