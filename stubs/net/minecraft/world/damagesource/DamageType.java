// Stand-in for Minecraft's DamageType (a kind of damage): bsp_core only names its keys.
package net.minecraft.world.damagesource;

public final class DamageType {

    private DamageType() {}
}
