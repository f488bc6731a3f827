// Stand-in for Minecraft's ComponentContents (the own text of a chat component, without siblings).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text (stand-in helper). */
    String plain();
}
