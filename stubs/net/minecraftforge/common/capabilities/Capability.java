// Stand-in for Forge's Capability: a typed key a block entity or item is asked for (compared by identity).
package net.minecraftforge.common.capabilities;

/** A capability key. */
public final class Capability<T> {

    private final String name;

    /** Stand-in only: made by {@link ForgeCapabilities}. */
    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
