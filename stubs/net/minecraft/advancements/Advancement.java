// Stand-in for Minecraft's Advancement (one advancement of the server's data packs): only the members bsp_core calls.
package net.minecraft.advancements;

/** No data pack is loaded here, so no advancement is ever made. */
public class Advancement {
}
