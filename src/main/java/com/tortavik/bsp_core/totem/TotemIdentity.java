package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.data.TotemLedger;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * What makes one Shatter Totem stack that totem, kept in the stack's tag: its lasting id
 * ({@code TotemId}), the instance of it that is live ({@code Instance}; a copy of an older
 * instance is stale, see {@code TotemLedger.stale}), the season it was made in ({@code Season})
 * and whether it is a spent husk ({@code Spent}).
 */
public final class TotemIdentity {

    private TotemIdentity() {}

    private static final String ID = "TotemId";
    private static final String INSTANCE = "Instance";
    private static final String SEASON = "Season";
    private static final String SPENT = "Spent";
    private static final String FORGED = "Forged";

    /** Gives the stack an id and an instance where it has none; an identity once given stays. */
    public static void ensure(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(ID)) tag.m_128362_(ID, UUID.randomUUID());
        if (!tag.m_128403_(INSTANCE)) tag.m_128362_(INSTANCE, UUID.randomUUID());
    }

    /** The totem's id, or null before {@link #ensure}. */
    @Nullable
    public static UUID id(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(ID) ? tag.m_128342_(ID) : null;
    }

    /** The instance this stack carries, or null before {@link #ensure}. */
    @Nullable
    public static UUID instance(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(INSTANCE) ? tag.m_128342_(INSTANCE) : null;
    }

    /**
     * The ledger sees the totem {@code where} ({@link TotemLedger#HELD}, {@code PLACED} or {@code DROPPED}) with
     * {@code holder}. A dead copy is not recorded, so it never becomes the live instance.
     */
    public static void seen(MinecraftServer server, ItemStack stack, @Nullable UUID holder, int where) {
        ensure(stack);
        TotemLedger ledger = TotemLedger.get(server);
        if (ledger.stale(id(stack), instance(stack))) return;
        ledger.seen(id(stack), instance(stack), holder, where, stack.m_41783_(), server.m_129783_().m_46467_());
    }

    /** Stamps the season the totem was made in. */
    public static void stampSeason(ItemStack stack, int season) {
        stack.m_41784_().m_128405_(SEASON, season);
    }

    /** The season the totem was made in: its stamp, else season 1 (made before the stamps). */
    public static int season(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(SEASON) ? tag.m_128451_(SEASON) : 1;
    }

    /**
     * Whether the totem was made before the season now running. Read as {@code TotemCount} reads
     * it: an id without a season stamp dates from season 1; a stack with neither is not dated.
     */
    public static boolean oldSeason(ItemStack stack, MinecraftServer server) {
        int now = SeasonData.get(server).number;
        CompoundTag tag = stack.m_41783_();
        int made = tag == null ? now
                : tag.m_128441_(SEASON) ? tag.m_128451_(SEASON)
                : tag.m_128403_(ID) ? 1 : now;
        return made < now;
    }

    /** Whether the stack is a spent husk, no longer a totem. */
    public static boolean isSpent(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(SPENT);
    }

    /** Marks the totem as cast in a Totem Forge. */
    public static void setForged(ItemStack stack) {
        stack.m_41784_().m_128379_(FORGED, true);
    }

    /** Makes the stack a spent husk; it keeps its id, so it can still be told apart. */
    public static void spend(ItemStack stack) {
        stack.m_41784_().m_128379_(SPENT, true);
    }
}
