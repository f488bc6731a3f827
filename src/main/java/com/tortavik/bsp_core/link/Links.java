package com.tortavik.bsp_core.link;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.plasma.PlasmaAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Shared helpers of the link machines: plug and link states, access and position storage in NBT,
 * display names and the dimension blacklist.
 */
public final class Links {
    private Links() {}

    /** The outcome of plugging a link into a machine. */
    public enum Plug {
        LINKED,
        ALREADY,
        FULL,
        NO_ACCELERATOR,
        NO_WORLD,
        BLANK,
        BLACKLISTED,
        SELF;

        /**
         * Keys come from the constant names, so renaming a constant changes its key:
         * NO_ACCELERATOR maps to "message.bsp_core.link.plug.no_accelerator".
         */
        public String key() { return "message.bsp_core.link.plug." + name().toLowerCase(java.util.Locale.ROOT); }
    }

    /** The state of one link as seen from its sending end. */
    public enum State {
        DELIVERING,
        IDLE,
        NO_RF_HERE,
        UNFORMED_HERE,
        ASLEEP,
        NO_RF_THERE,
        UNFORMED_THERE,
        FULL_THERE,
        MISSING,
        NO_WORLD;

        /**
         * Same rule as Plug: the key follows the lower-cased constant name.
         */
        public String key() { return "gui.bsp_core.link.state." + name().toLowerCase(java.util.Locale.ROOT); }

        /** True for the states in which the far end answered; every other state is a failure there. */
        public boolean live() { return this == DELIVERING || this == IDLE || this == NO_RF_HERE || this == UNFORMED_HERE; }
    }

    /** One link's last state and rate. {@link #NONE} stands for a link with no report. */
    public record Report(State state, int rate) {
        public static final Report NONE = new Report(State.MISSING, 0);
    }

    // ── Access on disk (uuids as pairs of longs) ─────────────────────────────────────

    public static void saveAccess(CompoundTag t, String key, PlasmaAccess access) {
        // Each set is stored as a long array of two longs per UUID, most significant first: three
        // owners give six longs.
        t.m_128388_(key + "Users", ids(access.users));
        t.m_128388_(key + "Editors", ids(access.editors));
        t.m_128388_(key + "Owners", ids(access.owners));
        t.m_128388_(key + "WardSafe", ids(access.wardSafe));
    }

    public static PlasmaAccess loadAccess(CompoundTag t, String key) {
        PlasmaAccess access = new PlasmaAccess();
        access.users.addAll(uuids(t.m_128467_(key + "Users")));
        access.editors.addAll(uuids(t.m_128467_(key + "Editors")));
        access.owners.addAll(uuids(t.m_128467_(key + "Owners")));
        access.wardSafe.addAll(uuids(t.m_128467_(key + "WardSafe")));
        return access;
    }

    private static long[] ids(java.util.Set<UUID> set) {
        long[] out = new long[set.size() * 2];
        int i = 0;
        for (UUID id : set) { out[i++] = id.getMostSignificantBits(); out[i++] = id.getLeastSignificantBits(); }
        return out;
    }

    private static List<UUID> uuids(long[] ids) {
        List<UUID> out = new ArrayList<>();
        // A trailing unpaired long is ignored.
        for (int i = 0; i + 1 < ids.length; i += 2) out.add(new UUID(ids[i], ids[i + 1]));
        return out;
    }

    // ── Global positions ─────────────────────────────────────────────────────────────

    public static void save(CompoundTag t, String key, @Nullable GlobalPos pos) {
        // A null position removes both keys, so a later load returns null.
        if (pos == null) { t.m_128473_(key + "Dim"); t.m_128473_(key + "Pos"); return; }
        t.m_128359_(key + "Dim", pos.m_122640_().m_135782_().toString());
        // The block position is stored packed into one long.
        t.m_128356_(key + "Pos", pos.m_122646_().m_121878_());
    }

    /** Null when either key is absent, or when the saved dimension id does not parse. */
    @Nullable
    public static GlobalPos load(CompoundTag t, String key) {
        if (!t.m_128441_(key + "Dim") || !t.m_128441_(key + "Pos")) return null;
        ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_(key + "Dim"));
        // An unparsable dimension id yields null rather than a bad key.
        if (id == null) return null;
        return GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, id),
                BlockPos.m_122022_(t.m_128454_(key + "Pos")));
    }

    /** Name of a dimension for messages: a translation for vanilla worlds, otherwise the path made
     *  readable, or the raw id when the path is empty. */
    public static Component worldName(ResourceKey<Level> dim) {
        ResourceLocation id = dim.m_135782_();
        // Vanilla dimensions use the translation key "dimension.bsp_core." plus the path.
        if (id.m_135827_().equals("minecraft")) return Component.m_237115_("dimension.bsp_core." + id.m_135815_());
        // Underscores become spaces and the first letter is capitalised: "deep_caves" shows as
        // "Deep caves".
        String path = id.m_135815_().replace('_', ' ');
        return Component.m_237113_(path.isEmpty() ? id.toString()
                : Character.toUpperCase(path.charAt(0)) + path.substring(1));
    }

    public static Component describe(GlobalPos pos) {
        return Component.m_237110_("message.bsp_core.link.where", worldName(pos.m_122640_()),
                pos.m_122646_().m_123341_(), pos.m_122646_().m_123342_(), pos.m_122646_().m_123343_());
    }

    /** False when the dimension is on the configured link blacklist. */
    public static boolean allowed(ResourceKey<Level> dim) {
        // The match is exact against the full "namespace:path" id. With the setting absent the
        // list is empty and every dimension is allowed.
        for (String id : BSPConfig.getOr(BSPConfig.LINK_DIMENSION_BLACKLIST, List.<String>of()))
            if (dim.m_135782_().toString().equals(id)) return false;
        return true;
    }
}
