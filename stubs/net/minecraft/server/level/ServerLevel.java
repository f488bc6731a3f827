// Stand-in for Minecraft's ServerLevel (a dimension on the server): only the members bsp_core calls.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    /** Stand-in-only: where the blocks are saved, beside the saved data's folder. */
    private final File blocksFile;

    /** Stand-in-only: a level of {@code server} whose saved data lives in {@code dataDir}. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataDir) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDir);
        this.blocksFile = new File(dataDir.getParentFile(), "blocks.dat");
    }

    /** Stand-in-only: loads the blocks saved by {@link #saveBlocksToDisk}, if any. */
    public void loadBlocksFromDisk() {
        try {
            if (blocksFile.exists()) loadBlocks(NbtIo.m_128937_(blocksFile));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + blocksFile, e);
        }
    }

    /** Stand-in-only: writes the blocks and their block entities to the world folder. */
    public void saveBlocksToDisk() {
        try {
            blocksFile.getParentFile().mkdirs();
            NbtIo.m_128944_(saveBlocks(), blocksFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + blocksFile, e);
        }
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    /** players: the players in this level. */
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (p.m_9236_() == this) out.add(p);
        return out;
    }

    @Override
    protected List<ServerPlayer> playersHere() { return m_6907_(); }

    /** getChunkSource. */
    public ServerChunkCache m_7726_() { return chunkSource; }

    /** getSharedSpawnPos: the world spawn, at the origin. */
    public BlockPos m_220360_() { return new BlockPos(0, 0, 0); }

    /** getDataStorage. */
    public DimensionDataStorage m_8895_() { return dataStorage; }
}
