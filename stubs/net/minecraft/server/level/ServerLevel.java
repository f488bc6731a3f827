// Stand-in for Minecraft's ServerLevel (a dimension on the server): only the members bsp_core calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    /** Stand-in-only: where this level's blocks and block entities are saved, beside its data folder. */
    private final File blocksFile;

    /** Stand-in-only: a level of {@code server} whose saved data lives in {@code dataDir}. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataDir) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDir);
        this.blocksFile = new File(dataDir.getParentFile(), "blocks.dat");
    }

    /**
     * Stand-in-only: writes every block set (its id and property values) and its block entity's data, as
     * the game saves its chunks.
     */
    public void saveBlocks() {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : blocks().entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Pos", e.getKey().m_121878_());
            t.m_128359_("Block", String.valueOf(BuiltInRegistries.f_256975_.m_7981_(e.getValue().m_60734_())));
            CompoundTag props = new CompoundTag();
            e.getValue().values().forEach((p, v) -> props.m_128359_(p.m_61708_(), name(v)));
            t.m_128365_("Props", props);
            BlockEntity be = m_7702_(e.getKey());
            if (be != null) t.m_128365_("Entity", be.m_187482_());
            list.add(t);
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("Blocks", list);
        try {
            blocksFile.getParentFile().mkdirs();
            NbtIo.m_128944_(root, blocksFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stand-in-only: sets back what {@link #saveBlocks} wrote; blocks no longer registered are skipped. */
    public void loadBlocks() {
        if (!blocksFile.isFile()) return;
        CompoundTag root;
        try {
            root = NbtIo.m_128937_(blocksFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ListTag list = root.m_128437_("Blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(t.m_128461_("Block")));
            if (block == null) continue;
            BlockState state = block.m_49966_();
            CompoundTag props = t.m_128469_("Props");
            for (Property<?> p : state.values().keySet()) state = with(state, p, props.m_128461_(p.m_61708_()));
            BlockPos pos = BlockPos.m_122022_(t.m_128454_("Pos"));
            m_7731_(pos, state, 16);
            BlockEntity be = m_7702_(pos);
            if (be != null && t.m_128441_("Entity")) be.m_142466_(t.m_128469_("Entity"));
        }
    }

    private static String name(Comparable<?> v) {
        return v instanceof StringRepresentable s ? s.m_7912_() : v.toString();
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) {
        for (T v : p.values()) if (name(v).equals(value)) return state.m_61124_(p, v);
        return state;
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
