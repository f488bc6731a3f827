// Stand-in for Minecraft's Resource (a file of a resource pack): none is loaded in the no-op client.
package net.minecraft.server.packs.resources;

public class Resource {

    private Resource() {}
}
