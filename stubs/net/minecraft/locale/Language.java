// Stand-in for Minecraft's Language (the loaded translations): no language file is loaded, so a key reads as itself.
package net.minecraft.locale;

public class Language {

    private static final Language INSTANCE = new Language();

    /** getInstance. */
    public static Language m_128107_() {
        return INSTANCE;
    }

    /** has: whether a translation of {@code key} is loaded; none is. */
    public boolean m_6722_(String key) {
        return false;
    }

    /** getOrDefault: the translation of {@code key}, here the key itself. */
    public String m_6834_(String key) {
        return key;
    }
}
