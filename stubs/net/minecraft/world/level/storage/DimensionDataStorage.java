// Stand-in for Minecraft's DimensionDataStorage (a level's saved data, by name): only the members bsp_core calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** Each entry lives in {@code <dir>/<name>.dat}: read on first use, written by {@link #save()} when dirty. */
public class DimensionDataStorage {

    private final File dir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File dir) {
        this.dir = dir;
    }

    /**
     * computeIfAbsent: the data called {@code name}; on first use it is read from its file with
     * {@code load}, or made with {@code create} when there is no file.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            File file = file(name);
            if (file.isFile()) {
                try {
                    data = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not read data " + file, e);
                }
            } else {
                data = create.get();
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Stand-in-only: writes every dirty entry. */
    public synchronized void save() {
        if (cache.values().stream().anyMatch(SavedData::isDirty)) dir.mkdirs();
        cache.forEach((name, data) -> {
            if (data.isDirty()) data.m_77757_(file(name));
        });
    }

    /** save: writes every dirty entry. */
    public void m_78151_() {
        save();
    }

    private File file(String name) {
        return new File(dir, name + ".dat");
    }
}
