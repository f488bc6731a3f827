// Stand-in for Minecraft's KeyMapping (a bindable key): a plain no-op, never pressed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyConflictContext;

/** A key binding; no key is ever pressed here. */
public class KeyMapping {

    private final String name;
    private final int keyCode;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
    }

    /** consumeClick. */
    public boolean m_90859_() {
        return false;
    }

    /** matches: the key code is this binding's. */
    public boolean m_90832_(int keyCode, int scanCode) {
        return keyCode != -1 && keyCode == this.keyCode;
    }

    /** getTranslatedKeyMessage. */
    public Component m_90863_() {
        return Component.m_237115_(name);
    }

    /** releaseAll. */
    public static void m_90847_() {
    }
}
