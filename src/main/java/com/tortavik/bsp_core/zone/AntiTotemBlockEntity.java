/*
 * Stores one anti-totem's zone settings (six face reaches, a colour index and a set of blocked
 * rule keys), saves them to NBT, syncs them to clients and registers them with the zone ledger on
 * the server. Both configure and onLoad end in publish, which marks the entity changed, sends a
 * block update and writes the reach and blocked set into ZoneLedger. The fresh flag lets a newly
 * placed block take ZoneRules defaults once, while a block loaded with a stored Reach array keeps
 * its saved set, even an empty one.
 */
package com.tortavik.bsp_core.zone;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Holds one anti-totem's configuration: how far out each face reaches, the selected colour, and the
 * zone rules it blocks. Reaches are ordered north, south, east, west, up, down.
 */
public class AntiTotemBlockEntity extends BlockEntity {

    /** Selectable tints. Index 0 is the default. */
    public static final int[] COLOURS = {0xFF4B3C, 0xFF9A3A, 0xFFD23A, 0x8FE04A,
            0x19D3B0, 0x3A8BFF, 0xB58CFF, 0xFF6BD0, 0xE8EAF0};

    /**
     * Eight blocks on every face until configured or loaded.
     */
    private final int[] reach = new int[] {8, 8, 8, 8, 8, 8};
    private int colour;
    private final Set<String> blocked = new HashSet<>();
    /** A block that has ever been configured keeps what the player chose, including the empty set. */
    private boolean fresh = true;

    public AntiTotemBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ANTI_TOTEM.get(), pos, state);
    }

    /** Per-face reach, in the order used by {@link #box()}. */
    public int[] reach() {
        return reach;
    }

    /** The selected index into {@link #COLOURS}. */
    public int colourIndex() {
        return colour;
    }

    public int colour() {
        // The index is clamped here because m_142466_ stores Colour from NBT without clamping it.
        return COLOURS[Mth.m_14045_(colour, 0, COLOURS.length - 1)];
    }

    /** Keys of the zone rules blocked inside the box. */
    public Set<String> blocked() {
        return blocked;
    }

    /** The space this totem protects. */
    public AABB box() {
        BlockPos p = f_58858_;
        // The upper corner gets +1 so the far blocks are included: at x=10 with west 8 and east 8,
        // the box spans 2 to 19 and covers blocks 2 through 18.
        return new AABB(p.m_123341_() - reach[3], p.m_123342_() - reach[5], p.m_123343_() - reach[0],
                p.m_123341_() + reach[2] + 1, p.m_123342_() + reach[4] + 1, p.m_123343_() + reach[1] + 1);
    }

    public void configure(int[] newReach, int newColour, Collection<String> newBlocked) {
        for (int i = 0; i < 6; i++) {
            // Each reach is limited to 0..256, and rule keys that ZoneRules does not know are
            // dropped.
            reach[i] = Mth.m_14045_(newReach[i], 0, 256);
        }
        colour = Mth.m_14045_(newColour, 0, COLOURS.length - 1);
        blocked.clear();
        for (String id : newBlocked) {
            if (ZoneRules.known(id)) {
                blocked.add(id);
            }
        }
        fresh = false;
        publish();
    }

    private void publish() {
        m_6596_();
        if (f_58857_ instanceof ServerLevel serverLevel) {
            // Flag 3 notifies neighbours and sends the change to clients, which then request the
            // update tag below.
            serverLevel.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            // The ledger is keyed by dimension as well as position, so totems at the same
            // coordinates in different dimensions stay separate.
            ZoneLedger.get(serverLevel.m_7654_()).put(GlobalPos.m_122643_(serverLevel.m_46472_(), f_58858_),
                    reach, blocked);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ instanceof ServerLevel) {
            if (fresh) {
                // Fresh is still true only when no six-entry Reach array was read, so a placed
                // block gets the default rules once.
                blocked.addAll(ZoneRules.defaults());
                fresh = false;
            }
            // Register this zone with the ledger once loaded.
            publish();
        }
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Widened by one block on each side so the renderer draws the zone whenever any part of it
        // is in view.
        return box().m_82400_(1.0);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128385_("Reach", reach);
        tag.m_128405_("Colour", colour);
        ListTag rules = new ListTag();
        blocked.forEach(id -> rules.add(StringTag.m_129297_(id)));
        tag.m_128365_("Blocked", rules);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        int[] stored = tag.m_128465_("Reach");
        // A tag without a six-entry Reach leaves every field unchanged, fresh included.
        if (stored.length == 6) {
            System.arraycopy(stored, 0, reach, 0, 6);
            fresh = false;
            colour = tag.m_128451_("Colour");
            blocked.clear();
            for (Tag rule : tag.m_128437_("Blocked", 8)) {
                blocked.add(rule.m_7916_());
            }
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        // The client update carries the full saved data, so it receives reach, colour and rules.
        m_183515_(tag);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
