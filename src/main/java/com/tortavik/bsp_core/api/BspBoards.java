package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.BSPCore;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The boards: registered sets of lines, each under an id, with their lines cached briefly.
 *
 * <p>Any mod may register a board; registering again under the same id replaces it.
 */
public final class BspBoards {
    private BspBoards() {}

    /**
     * One line on a board.
     *
     * @param text    the words
     * @param value   the value shown with the words, or null
     * @param icon    the item shown beside it, or an empty stack
     * @param colour  the word colour, or 0 for the default
     * @param note    an extra note for the line, or null
     */
    public record BoardLine(Component text, @Nullable Component value, ItemStack icon, int colour, @Nullable Component note) {
        public BoardLine(Component text, @Nullable Component value, ItemStack icon, int colour) {
            this(text, value, icon, colour, null);
        }
        /** A plain line with an optional value. */
        public static BoardLine of(Component text, @Nullable Component value) { return new BoardLine(text, value, ItemStack.f_41583_, 0); }
        /** A line beside an item. */
        public static BoardLine of(Component text, @Nullable Component value, ItemStack icon) { return new BoardLine(text, value, icon == null ? ItemStack.f_41583_ : icon, 0); }
        /** This line with a note. */
        public BoardLine withNote(@Nullable Component note) { return new BoardLine(text, value, icon, colour, note); }
    }

    /**
     * A board: an id, a title and the supplier of its lines. The supplier is asked whenever the cache has run
     * out, so it should be cheap.
     */
    public record Board(ResourceLocation id, Component title, Supplier<List<BoardLine>> lines) {}

    /**
     * Copy-on-write, so boards() and board() can walk the list while another thread registers.
     * Each write copies the list, which suits a set that changes rarely.
     */
    private static final List<Board> BOARDS = new CopyOnWriteArrayList<>();

    /**
     * Registers a board under an id. Registering again under the same id replaces it.
     */
    public static void register(ResourceLocation id, Component title, Supplier<List<BoardLine>> lines) {
        Board board = new Board(id, title, lines);
        // The cache is dropped first, so a replaced board's next read asks the new supplier
        // instead of serving the old lines for up to a second.
        CACHE.remove(id);
        // Replacing in place keeps the board's original position in registration order.
        for (int i = 0; i < BOARDS.size(); i++) if (BOARDS.get(i).id().equals(id)) { BOARDS.set(i, board); return; }
        BOARDS.add(board);
    }

    /** Removes a board and its cached lines. */
    public static void unregister(ResourceLocation id) { BOARDS.removeIf(b -> b.id().equals(id)); CACHE.remove(id); }

    /**
     * Drops a board's cached lines, so the next look at it goes to the supplier again.
     */
    public static void invalidate(ResourceLocation id) { CACHE.remove(id); }

    /** Every registered board, in registration order. */
    public static List<Board> boards() { return List.copyOf(BOARDS); }

    /** One board by id, if anything registered it. */
    public static Optional<Board> board(ResourceLocation id) {
        for (Board b : BOARDS) if (b.id().equals(id)) return Optional.of(b);
        return Optional.empty();
    }

    // How long a board's lines are kept before the supplier is asked again.
    private static final long CACHE_MS = 1000L;

    private record Cached(long atMs, List<BoardLine> lines) {}
    private static final Map<ResourceLocation, Cached> CACHE = new ConcurrentHashMap<>();

    /**
     * A board's lines right now, cached briefly per id. A board whose supplier fails shows no lines.
     */
    public static List<BoardLine> lines(ResourceLocation id) {
        long now = System.currentTimeMillis();
        Cached c = CACHE.get(id);
        // A hit lasts under CACHE_MS. Lines cached at 5000 ms are served through 5999 and fetched
        // again at 6000.
        if (c != null && now - c.atMs < CACHE_MS) return c.lines;
        Optional<Board> b = board(id);
        // An unknown id gives no lines and is not cached.
        if (b.isEmpty()) return List.of();
        List<BoardLine> out;
        // Null becomes no lines. The copy stops later changes to the supplier's list from reaching
        // the cache. A null line makes List.copyOf throw, which the catch turns into no lines like
        // any other failure.
        try { out = b.get().lines().get(); out = out == null ? List.of() : List.copyOf(out); }
        catch (RuntimeException e) { BSPCore.LOGGER.warn("Board {} failed to give its lines: {}", id, e.toString()); out = List.of(); }
        // Failures are cached too, so a failing supplier is asked at most once per CACHE_MS.
        CACHE.put(id, new Cached(now, out));
        return out;
    }
}
