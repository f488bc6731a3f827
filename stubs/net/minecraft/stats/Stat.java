// Stand-in for Minecraft's Stat (one statistic counted per player): only the members bsp_core calls.
package net.minecraft.stats;

public class Stat<T> {

    private final T value;

    Stat(T value) {
        this.value = value;
    }

    @Override
    public String toString() { return "Stat{" + value + "}"; }
}
