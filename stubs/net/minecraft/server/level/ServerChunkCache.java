// Stand-in for Minecraft's ServerChunkCache (a level's loaded chunks): only the members bsp_core calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;

/**
 * Every chunk is loaded here. A chunk ticks while it is forced, while a ticket holds it, or while a
 * player in the level stands within {@link #VIEW} chunks of it.
 */
public class ServerChunkCache extends ChunkSource {

    /** Chunks around a player that tick. */
    private static final int VIEW = 8;

    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final Set<Long> forced = new LinkedHashSet<>();
    /** Chunks held by a ticket, and the game time the ticket runs out. */
    private final Map<Long, Long> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.level = level;
    }

    /** getChunkNow: the chunk at chunk x, z; every chunk is loaded here. */
    public net.minecraft.world.level.chunk.LevelChunk m_7131_(int x, int z) {
        return new net.minecraft.world.level.chunk.LevelChunk(level, x, z);
    }

    /** chunkMap. */
    public final ChunkMap f_8325_ = new ChunkMap();

    /** getGenerator. */
    public ChunkGenerator m_8481_() { return generator; }

    /** addRegionTicket: holds the chunk for as long as the ticket type lasts. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.put(pos.m_45588_(), level.m_46467_() + type.timeout());
    }

    /** Stand-in-only: forces the chunk loaded, or lets it go; whether that changed anything. */
    boolean force(long chunk, boolean on) {
        return on ? forced.add(chunk) : forced.remove(chunk);
    }

    /** Stand-in-only: whether any chunk is forced. */
    public boolean hasForced() { return !forced.isEmpty(); }

    /** isPositionTicking. */
    public boolean m_143239_(long chunk) {
        if (forced.contains(chunk)) return true;
        Long until = tickets.get(chunk);
        if (until != null && level.m_46467_() < until) return true;
        int x = ChunkPos.m_45592_(chunk), z = ChunkPos.m_45602_(chunk);
        for (ServerPlayer p : level.m_6907_()) {
            if (Math.abs((p.m_146903_() >> 4) - x) <= VIEW && Math.abs((p.m_146907_() >> 4) - z) <= VIEW) return true;
        }
        return false;
    }
}
