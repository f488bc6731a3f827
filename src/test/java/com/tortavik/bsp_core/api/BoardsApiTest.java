/*
 * Checks the board registry other mods use. A registered board's supplier runs once and its lines
 * are reused until invalidate. A supplier that throws yields no lines while the board stays
 * listed. Unregistering drops both the board and its lines.
 */
package com.tortavik.bsp_core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** A board another mod registers with BspBoards serves its lines cached until invalidated; a failing supplier shows none. */
class BoardsApiTest {

    /**
     * Takes the text of the board's first line; it throws on an empty list, so call it only while
     * the supplier returns lines.
     */
    private static String first(ResourceLocation id) {
        return BspBoards.lines(id).get(0).text().getString();
    }

    @Test
    void linesAreCachedUntilInvalidatedAndAFailingOrGoneBoardShowsNone() {
        ResourceLocation id = new ResourceLocation("other_mod", "kills");
        // A one-element array lets the lambda count its own calls, so the text "line n" shows how
        // often the supplier ran.
        int[] asked = {0};
        BspBoards.register(id, Component.m_237113_("Kills"),
                () -> List.of(BspBoards.BoardLine.of(Component.m_237113_("line " + ++asked[0]), null)));
        assertEquals("line 1", first(id));
        assertEquals("line 1", first(id));
        BspBoards.invalidate(id);
        assertEquals("line 2", first(id));

        // Registering the same id again replaces the supplier; its exception must not reach the
        // caller, since lines() is expected to answer empty.
        BspBoards.register(id, Component.m_237113_("Kills"), () -> {
            throw new IllegalStateException("no kills today");
        });
        assertTrue(BspBoards.lines(id).isEmpty());
        // Replacing the board keeps exactly one entry for the id, not a duplicate.
        assertEquals(1, BspBoards.boards().stream().filter(b -> b.id().equals(id)).count());
        BspBoards.unregister(id);
        assertTrue(BspBoards.board(id).isEmpty());
        assertTrue(BspBoards.lines(id).isEmpty());
    }
}
