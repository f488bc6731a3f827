// Stand-in for Forge's KeyConflictContext (when a key binding is active): only the members bsp_core calls.
package net.minecraftforge.client.settings;

/** Where a key binding applies. */
public enum KeyConflictContext {
    UNIVERSAL,
    IN_GAME
}
