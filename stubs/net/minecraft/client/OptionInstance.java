// Stand-in for Minecraft's OptionInstance (one client setting): holds its value.
package net.minecraft.client;

/** A setting. */
public class OptionInstance<T> {

    private final T value;

    OptionInstance(T value) {
        this.value = value;
    }

    /** get. */
    public T m_231551_() {
        return value;
    }
}
