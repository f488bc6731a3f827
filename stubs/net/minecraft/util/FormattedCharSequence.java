// Stand-in for Minecraft's FormattedCharSequence (a styled line of text the client draws): only the members bsp_core calls.
package net.minecraft.util;

public interface FormattedCharSequence {
}
