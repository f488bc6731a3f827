// Stand-in for Minecraft's KeyMapping (a bindable key): a plain no-op, never pressed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyConflictContext;

/** A key binding; no key is ever pressed here. */
public class KeyMapping {

    private final String name;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
    }

    /** consumeClick. */
    public boolean m_90859_() {
        return false;
    }

    /** getTranslatedKeyMessage. */
    public Component m_90863_() {
        return Component.m_237115_(name);
    }
}
