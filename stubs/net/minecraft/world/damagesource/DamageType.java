// Stand-in for Minecraft's DamageType (a kind of damage, registered from data files): only the members bsp_core calls.
package net.minecraft.world.damagesource;

public final class DamageType {

    private final String msgId;

    /** Stand-in-only: a type with its message id, as its data file names it. */
    public DamageType(String msgId) {
        this.msgId = msgId;
    }

    /** msgId. */
    public String f_268677_() { return msgId; }
}
