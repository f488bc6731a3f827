// Stand-in for Minecraft's MobEffect (a kind of potion effect): only the members bsp_core calls.
package net.minecraft.world.effect;

public class MobEffect {

    private final String name;

    MobEffect(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
