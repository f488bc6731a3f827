// Stand-in for Minecraft's TranslatableContents (a translation key and its arguments): only the members bsp_core calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

import java.util.Arrays;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    /** The translation key. */
    public String m_237508_() {
        return key;
    }

    /** The arguments as given. */
    public Object[] m_237523_() {
        return args;
    }

    /** No language is loaded: the key, then the arguments' text in brackets, e.g. "a.b[100, bob]". */
    @Override
    public String plain() {
        if (args.length == 0) return key;
        StringBuilder b = new StringBuilder(key).append('[');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) b.append(", ");
            b.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
        }
        return b.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
