package com.tortavik.bsp_core.tracking;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;

/**
 * One placed holo-grid tag: which machine it points at, and the name it shows for it.
 */
public record TrackedTag(
        /** The tag's id. */
        String id,
        String server,
        ResourceLocation dim,
        BlockPos pos,
        String name,
        ResourceLocation block,
        int season,
        /** When the tag was made. */
        long madeMs) {

    /** Longest name a tag keeps. */
    public static final int NAME_MAX = 24;

    /**
     * The new name goes through cleanName with an empty fallback; every other field is kept.
     */
    public TrackedTag renamed(String newName) {
        return new TrackedTag(id, server, dim, pos, cleanName(newName, ""), block, season, madeMs);
    }

    /** Whether this tag points at {@code at} in {@code world} on the server {@code serverId}. */
    public boolean at(String serverId, ResourceLocation world, BlockPos at) {
        // All three must match: a tag at the same dimension and position on another server does
        // not.
        return server.equals(serverId) && dim.equals(world) && pos.equals(at);
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", id);
        t.m_128359_("server", server);
        t.m_128359_("dim", dim.toString());
        t.m_128365_("pos", NbtUtils.m_129224_(pos));
        t.m_128359_("name", name);
        t.m_128359_("block", block.toString());
        t.m_128405_("season", season);
        t.m_128356_("made", madeMs);
        return t;
    }

    /** Null when the dimension or block cannot be parsed, the id is empty or the position is missing. */
    @Nullable
    public static TrackedTag load(CompoundTag t) {
        ResourceLocation dim = ResourceLocation.m_135820_(t.m_128461_("dim"));
        ResourceLocation block = ResourceLocation.m_135820_(t.m_128461_("block"));
        String id = t.m_128461_("id");
        // Season and made time read as 0 when absent. The stored name is cleaned again on load, so
        // an edited file cannot carry a longer or coloured name.
        if (dim == null || block == null || id.isEmpty() || !t.m_128441_("pos")) return null;
        return new TrackedTag(id, t.m_128461_("server"), dim, NbtUtils.m_129239_(t.m_128469_("pos")),
                TrackedTag.cleanName(t.m_128461_("name"), ""), block,
                t.m_128451_("season"), t.m_128454_("made"));
    }

    /** Cuts a name down to something that is still a name: whitespace collapsed, control characters
     *  gone, and colour codes stripped. */
    public static String cleanName(@Nullable String typed, String fallback) {
        if (typed == null) return fallback;
        StringBuilder b = new StringBuilder();
        boolean space = false;
        // The limit counts kept characters, not input characters. Example: "  a   b " becomes "a
        // b".
        for (int i = 0; i < typed.length() && b.length() < NAME_MAX; i++) {
            char c = typed.charAt(i);
            if (c == '\u00A7') { i++; continue; } // a formatting code: skip it and its code character
            if (Character.isISOControl(c) || Character.getType(c) == Character.FORMAT || Character.isSurrogate(c))
                continue;
            // Leading and trailing whitespace vanish: a pending space is written only before a
            // following visible character.
            if (Character.isWhitespace(c)) { space = b.length() > 0; continue; }
            if (space) {
                // With one place left, the space and its word are dropped, so the name never ends
                // in a space.
                if (b.length() + 1 >= NAME_MAX) break;
                b.append(' ');
                space = false;
            }
            b.append(c);
        }
        // Also the fallback when everything was stripped.
        return b.length() == 0 ? fallback : b.toString();
    }
}
