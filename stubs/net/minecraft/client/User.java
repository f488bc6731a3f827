// Stand-in for Minecraft's User (the signed-in account): a fixed offline name.
package net.minecraft.client;

/** The account. */
public class User {

    /** getName. */
    public String m_92546_() {
        return "Player";
    }
}
