// Stand-in for Minecraft's SavedData (world data kept in data/<name>.dat): only the members bsp_core calls.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {

    private boolean dirty;

    /** save: writes the data into {@code tag} and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty: to be written at the next save. */
    public void m_77762_() { dirty = true; }

    /** Stand-in-only: whether it changed since it was last written. */
    public boolean isDirty() { return dirty; }

    /** save to {@code file}: {"data": the saved compound}, compressed NBT; then no longer dirty. */
    public void m_77757_(File file) {
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        try {
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save data " + file, e);
        }
        dirty = false;
    }
}
