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

public class ServerLevel extends Level implements net.minecraft.world.level.ServerLevelAccessor {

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

    /** setChunkForced: holds the chunk loaded and ticking, or lets it go; whether that changed anything. */
    public boolean m_8602_(int x, int z, boolean forced) {
        return chunkSource.force(net.minecraft.world.level.ChunkPos.m_45589_(x, z), forced);
    }

    /** getBiome: the Overworld is plains, the Nether nether wastes. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) {
        return m_9598_().<net.minecraft.world.level.biome.Biome>m_175515_(net.minecraft.core.registries.Registries.f_256952_)
                .m_246971_(m_46472_() == Level.f_46429_ ? net.minecraft.world.level.biome.Biomes.NETHER_WASTES
                        : net.minecraft.world.level.biome.Biomes.f_48202_);
    }

    private final net.minecraft.world.level.StructureManager structures = new net.minecraft.world.level.StructureManager();

    /** structureManager. */
    public net.minecraft.world.level.StructureManager m_215010_() { return structures; }

    /** tryAddFreshEntityWithPassengers. */
    public boolean m_8860_(net.minecraft.world.entity.Entity entity) { return m_7967_(entity); }

    /** sendParticles: no client draws them; the number of players sent to. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T particle, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        return m_6907_().size();
    }

    /** getRecipeManager: the server's. */
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() { return server.m_129894_(); }

    /** getDataStorage. */
    public DimensionDataStorage m_8895_() { return dataStorage; }
}
