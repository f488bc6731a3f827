// Stand-in for Minecraft's Explosion: nothing explodes in the stand-in, so it only names one.
package net.minecraft.world.level;

public class Explosion {
}
