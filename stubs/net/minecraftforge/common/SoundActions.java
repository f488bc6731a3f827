// Stand-in for Forge's SoundActions (which sound a fluid plays when): only the members bsp_core calls.
package net.minecraftforge.common;

public enum SoundActions {
    BUCKET_FILL, BUCKET_EMPTY
}
