// Stand-in for Minecraft's InteractionResult (the outcome of using a block or item): only the members bsp_core calls.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    /** consumesAction: SUCCESS or CONSUME. */
    public boolean m_19077_() { return this == SUCCESS || this == CONSUME; }

    /** sidedSuccess: SUCCESS on the client, CONSUME on the server. */
    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
