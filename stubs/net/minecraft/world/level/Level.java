// Stand-in for Minecraft's Level (blocks and block entities by position): only the members bsp_core calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A world of blocks set by position: no chunks, no lighting, no generation (what was never set is
 * air); a server level saves its blocks and block entities with the world. Setting a block creates or drops its block entity and tells the six neighbours
 * (updateShape), as a placed or broken two-block-tall block needs.
 */
public abstract class Level implements LevelAccessor {

    /** The overworld's key. */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** The nether's key. */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));

    /** isClientSide. */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** dimension. */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** getServer: null on the client. */
    @Nullable
    public abstract MinecraftServer m_7654_();

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.m_58901_() ? null : be;
    }

    private ChunkSource chunks;

    /** getChunkSource: every chunk of this level, loaded. */
    public ChunkSource m_7726_() {
        if (chunks == null) chunks = new ChunkSource(this);
        return chunks;
    }

    /** Stand-in-only: the block entities standing in the column of chunk x, z, by position. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        blockEntities.forEach((pos, be) -> {
            if (pos.m_123341_() >> 4 == chunkX && pos.m_123343_() >> 4 == chunkZ && !be.m_58901_()) out.put(pos, be);
        });
        return out;
    }

    /**
     * setBlock: puts {@code state} at {@code pos}; the block entity goes when the block changes and
     * a new one comes for an {@code EntityBlock}. Unless flag 16 is set, each neighbour's
     * updateShape runs and may change it in turn. False when nothing changed.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    private boolean setBlock(BlockPos pos, BlockState state, int flags, int depth) {
        BlockState old = new LevelChunk(this, pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_6978_(pos, state, (flags & 64) != 0);
        if (old == null) return false;
        if (!f_46443_) old.m_60734_().m_6810_(old, this, pos, state, false);
        BlockEntity be = blockEntities.get(pos);
        if (be != null && (!old.m_60713_(state.m_60734_()) || !(state.m_60734_() instanceof EntityBlock))) {
            blockEntities.remove(pos);
            be.m_7651_();
            be = null;
        }
        if (be != null) {
            be.m_155250_(state);
        } else if (state.m_60734_() instanceof EntityBlock eb) {
            BlockEntity made = eb.m_142194_(pos, state);
            if (made != null) {
                made.m_142339_(this);
                blockEntities.put(pos, made);
                made.onLoad();
            }
        }
        if (!f_46443_) state.m_60734_().m_6807_(state, this, pos, old, false);
        if ((flags & 16) == 0 && depth > 0) {
            for (Direction d : Direction.values()) {
                BlockPos at = pos.m_121945_(d);
                BlockState there = m_8055_(at);
                BlockState now = there.m_60734_().m_7417_(there, d.m_122424_(), state, this, at, pos);
                if (now != there) setBlock(at, now, flags & ~32, depth - 1);
            }
        }
        return true;
    }

    /** Stand-in only: the state at a position, as a chunk sets it (air leaves no entry). */
    public void putBlockState(BlockPos pos, BlockState state) {
        if (state.m_60713_(Blocks.f_50016_)) blocks.remove(pos);
        else blocks.put(pos, state);
    }

    /**
     * addFreshEntity: the entity now lies in this level (nothing moves it here). On the server the
     * join is an event first, which may refuse it.
     */
    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        if (!f_46443_ && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this, false))) return false;
        entity.setAddedToWorld(true);
        return entities.add(entity);
    }

    /** Stand-in-only: the entity leaves the level (it was discarded or died). */
    public void removeEntity(Entity entity) {
        if (!entities.remove(entity)) return;
        entity.setAddedToWorld(false);
        if (!f_46443_) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityLeaveLevelEvent(entity, this));
    }

    /** getEntitiesOfClass: those of {@code type} standing inside {@code box} that pass {@code test}. */
    public <T> List<T> m_6443_(Class<T> type, AABB box, java.util.function.Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (T e : m_45976_(type, box)) if (test.test(e)) out.add(e);
        return out;
    }

    /** getEntities: the entities of {@code type} standing inside {@code box} that pass {@code test}. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> m_142425_(net.minecraft.world.entity.EntityType<T> type, AABB box,
                                                java.util.function.Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : m_45976_(Entity.class, box)) if (e.m_6095_() == type && test.test((T) e)) out.add((T) e);
        return out;
    }

    /** getEntities: the entities of {@code type} in this level that pass {@code test}. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> m_143280_(net.minecraft.world.entity.EntityType<T> type, java.util.function.Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.m_213877_() && e.m_6095_() == type && test.test((T) e)) out.add((T) e);
        }
        return out;
    }

    /** How a blast treats blocks: NONE leaves them standing. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    /**
     * explode: every block but air whose centre lies within {@code radius} of the point is blown
     * up (Forge's Detonate event may spare some first); entities are not hurt here.
     */
    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        net.minecraft.world.phys.Vec3 centre = new net.minecraft.world.phys.Vec3(x, y, z);
        Explosion explosion = new Explosion(source, centre, radius);
        if (f_46443_ || interaction == ExplosionInteraction.NONE) return explosion;
        List<BlockPos> affected = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        BlockPos at = BlockPos.m_274446_(centre);
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-r, -r, -r), at.m_7918_(r, r, r))) {
            if (!m_8055_(p).m_60795_() && net.minecraft.world.phys.Vec3.m_82512_(p).m_82557_(centre) <= radius * radius) affected.add(p);
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.level.ExplosionEvent.Detonate(this, explosion, affected));
        for (BlockPos p : affected) {
            BlockState state = m_8055_(p);
            if (!state.m_60795_()) state.m_60734_().onBlockExploded(state, this, p, explosion);
        }
        return explosion;
    }

    /** noCollision: whether the box is clear of blocks (every block but air fills its whole space here). */
    public boolean m_45772_(AABB box) {
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return false;
        return true;
    }

    /** getDifficulty: always normal here. */
    public net.minecraft.world.Difficulty m_46791_() { return net.minecraft.world.Difficulty.NORMAL; }

    /** getCurrentDifficultyAt. */
    public net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) { return new net.minecraft.world.DifficultyInstance(m_46791_()); }

    private final GameRules gameRules = new GameRules();

    /** getGameRules. */
    public GameRules m_46469_() { return gameRules; }

    /** registryAccess: the world's registries. */
    public net.minecraft.core.RegistryAccess m_9598_() { return net.minecraft.core.RegistryAccess.BUILT_IN; }

    /** shouldTickBlocksAt: every loaded position ticks its blocks here. */
    public boolean m_220393_(BlockPos pos) { return m_46749_(pos); }

    /** getEntitiesOfClass: the entities and players of type {@code type} standing inside {@code box}. */
    public <T> List<T> m_45976_(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(playersHere());
        for (Entity e : all) {
            if (!e.m_213877_() && type.isInstance(e) && box.m_82390_(e.m_20182_())) out.add(type.cast(e));
        }
        return out;
    }

    /** Stand-in-only: the players in this level (none unless a server level says otherwise). */
    protected List<? extends Player> playersHere() { return List.of(); }

    /** players: the players in this level. */
    public List<? extends Player> m_6907_() { return playersHere(); }

    /** updateNeighborsAt: redstone and neighbour reactions are not simulated here. */
    public void m_46672_(BlockPos pos, Block block) {}

    /** sendBlockUpdated: tells clients; there are none in process. */
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {}

    /** playSound: nothing is played. */
    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** addParticle: particles are not simulated. */
    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                        double vx, double vy, double vz) {}

    /** random. */
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final DamageSources damageSources = new DamageSources();

    /** getRandom. */
    public RandomSource m_213780_() { return f_46441_; }

    /** damageSources. */
    public DamageSources m_269111_() { return damageSources; }

    /** getFluidState: the fluid a block holds (a waterlogged one); the stand-in places no loose fluids. */
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60734_().m_5888_(m_8055_(pos)); }

    /** hasNeighborSignal: a neighbour gives redstone power towards this position. */
    public boolean m_276867_(BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos at = pos.m_121945_(d);
            BlockState there = m_8055_(at);
            if (there.m_60734_().m_6378_(there, this, at, d) > 0) return true;
        }
        return false;
    }

    /** getBestNeighborSignal: the strongest redstone power a neighbour gives towards this position. */
    public int m_277086_(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            BlockPos at = pos.m_121945_(d);
            BlockState there = m_8055_(at);
            best = Math.max(best, there.m_60734_().m_6378_(there, this, at, d));
        }
        return best;
    }

    /** setBlockAndUpdate. */
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    /**
     * destroyBlock: the block becomes air. Block loot tables are not read here, so {@code drop} adds
     * nothing; the block's own onRemove still spills what its block entity holds.
     */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        return !m_8055_(pos).m_60795_() && m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** setBlockEntity: puts the block entity in at its position, in place of the one there. */
    public void m_151523_(BlockEntity be) {
        BlockEntity old = blockEntities.put(be.m_58899_(), be);
        if (old != null && old != be) old.m_7651_();
        be.m_142339_(this);
        be.onLoad();
    }

    /** getChunkAt: the chunk holding the position. */
    public net.minecraft.world.level.chunk.LevelChunk m_46745_(BlockPos pos) {
        return new net.minecraft.world.level.chunk.LevelChunk(this, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** The chunks (packed x, z) marked changed since they were last saved. */
    private final java.util.Set<Long> unsaved = new java.util.HashSet<>();

    /** Stand-in-only: marks the chunk at chunk x, z changed (or saved), and asks whether it is. */
    public void setUnsaved(int chunkX, int chunkZ, boolean changed) {
        if (changed) unsaved.add(net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ));
        else unsaved.remove(net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ));
    }

    public boolean isUnsaved(int chunkX, int chunkZ) { return unsaved.contains(net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ)); }

    /** blockEntityChanged: the chunk holding the block entity is to be saved. */
    public void m_151543_(BlockPos pos) { setUnsaved(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true); }

    /** updateNeighbourForOutputSignal: comparators are not simulated. */
    public void m_46717_(BlockPos pos, Block block) {}

    /** blockEvent: a block's animation event (a chest lid), for clients only. */
    public void m_7696_(BlockPos pos, Block block, int type, int data) {}

    /** levelEvent: a sound and particles at a position, for clients only. */
    public void m_5898_(@Nullable Player player, int type, BlockPos pos, int data) {}

    /** gameEvent: nothing listens here. */
    public void m_142346_(@Nullable Entity entity, GameEvent event, BlockPos pos) {}

    /** isClientSide. */
    public boolean m_5776_() { return f_46443_; }

    /** removeBlock: the position becomes air. */
    public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }

    /** canSeeSky: nothing but air above the position. */
    public boolean m_45527_(BlockPos pos) {
        for (BlockPos p : blocks.keySet()) {
            if (p.m_123341_() == pos.m_123341_() && p.m_123343_() == pos.m_123343_() && p.m_123342_() >= pos.m_123342_()) return false;
        }
        return true;
    }

    /** holderLookup: the registry's entries (the stand-in reads the built-in registries directly). */
    public <T> net.minecraft.core.HolderGetter<T> m_246945_(
            net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> registry) {
        return new net.minecraft.core.HolderGetter<T>() {};
    }

    /** isLoaded: every position is loaded here. */
    public boolean m_46749_(BlockPos pos) { return true; }

    /** getGameTime: ticks since the level started (this run). */
    public long m_46467_() { return gameTime; }

    /** getDayTime: the time of day follows the game time. */
    public long m_46468_() { return gameTime; }

    /** hasChunkAt: every position's chunk is loaded here. */
    public boolean m_46805_(BlockPos pos) { return true; }

    /** getChunk: loads the chunk at {@code pos} (all are loaded here). */
    public void m_46865_(BlockPos pos) {}

    /** getHeightmapPos: the column's position one above its highest block. */
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** hasChunk: every chunk is there. */
    public boolean m_7232_(int chunkX, int chunkZ) { return true; }

    /** getHeight: one above the highest block set in the column, or the bottom of the world. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = m_141937_();
        for (BlockPos p : blocks.keySet()) {
            if (p.m_123341_() == x && p.m_123343_() == z) top = Math.max(top, p.m_123342_() + 1);
        }
        return top;
    }

    /** getSectionIndex: the index of the 16-high section holding y, counted up from the bottom of the world. */
    public int m_151564_(int y) { return (y >> 4) - (m_141937_() >> 4); }

    /** getMaxBuildHeight. */
    public int m_151558_() { return 320; }

    /** getMinBuildHeight. */
    public int m_141937_() { return -64; }

    /** Stand-in-only: the blocks set and their block entities' data, to be saved with the world. */
    public CompoundTag saveBlocks() {
        ListTag list = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag b = new CompoundTag();
            b.m_128356_("Pos", pos.m_121878_());
            b.m_128359_("Block", ForgeRegistries.BLOCKS.getKey(state.m_60734_()).toString());
            CompoundTag props = new CompoundTag();
            state.properties().forEach((p, v) -> props.m_128359_(p.m_61708_(), String.valueOf(v)));
            b.m_128365_("Properties", props);
            BlockEntity be = blockEntities.get(pos);
            if (be != null && !be.m_58901_()) b.m_128365_("BlockEntity", be.m_187482_());
            list.add(b);
        });
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Blocks", list);
        return tag;
    }

    /**
     * Stand-in-only: puts back what {@link #saveBlocks} wrote, as the world loads: no block is told of
     * its neighbours, and each block entity reads its saved data. Blocks no longer registered are skipped.
     */
    public void loadBlocks(CompoundTag tag) {
        ListTag list = tag.m_128437_("Blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(b.m_128461_("Block"));
            if (id == null || !ForgeRegistries.BLOCKS.containsKey(id)) continue;
            BlockState state = ForgeRegistries.BLOCKS.getValue(id).m_49966_();
            CompoundTag props = b.m_128469_("Properties");
            for (Property<?> p : state.properties().keySet()) state = withValue(state, p, props.m_128461_(p.m_61708_()));
            BlockPos pos = BlockPos.m_122022_(b.m_128454_("Pos"));
            blocks.put(pos, state);
            if (state.m_60734_() instanceof EntityBlock eb) {
                BlockEntity made = eb.m_142194_(pos, state);
                if (made == null) continue;
                made.m_142339_(this);
                made.m_142466_(b.m_128469_("BlockEntity"));
                blockEntities.put(pos, made);
                made.onLoad();
            }
        }
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String value) {
        for (T v : p.values()) if (String.valueOf(v).equals(value)) return state.m_61124_(p, v);
        return state;
    }

    /**
     * Stand-in-only: one tick; the game time advances and every block entity whose block gives a
     * ticker runs it.
     */
    public void tick() {
        gameTime++;
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.m_58901_() || blockEntities.get(be.m_58899_()) != be) continue;
            BlockState state = m_8055_(be.m_58899_());
            if (state.m_60734_() instanceof EntityBlock eb) tick(eb, state, be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(EntityBlock block, BlockState state, T be) {
        BlockEntityTicker<T> ticker = block.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.m_58903_());
        if (ticker != null) ticker.tick(this, be.m_58899_(), state, be);
    }
}
