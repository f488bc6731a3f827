// Stand-in for Minecraft's DataSlot: one number a menu syncs to its screen.
package net.minecraft.world.inventory;

public abstract class DataSlot {

    /** get. */
    public abstract int m_6501_();

    /** set. */
    public abstract void m_6422_(int value);

    /** forContainer: the number at {@code index} of the container data. */
    public static DataSlot m_39406_(ContainerData data, int index) {
        return new DataSlot() {
            @Override
            public int m_6501_() { return data.m_6413_(index); }

            @Override
            public void m_6422_(int value) { data.m_8050_(index, value); }
        };
    }
}
