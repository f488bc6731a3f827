// Stand-in for Minecraft's DamageSource: only the members bsp_core calls.
package net.minecraft.world.damagesource;

public class DamageSource {

    private final String msgId;

    public DamageSource(String msgId) {
        this.msgId = msgId;
    }

    /** getMsgId. */
    public String m_19385_() { return msgId; }
}
