package com.tortavik.bsp_core.credit;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * A store-credit ticket, keyed by serial. Its term starts at first use, not when it is issued.
 */
public final class CreditTicket {
    /** The ticket's unique serial. */
    public final String serial;
    public final String kind;
    /** Milliseconds remaining. */
    public long left;
    /** Wall-clock time of first use; 0 until first use. */
    public long firstUseMs;
    /** The bound owner, or null while unbound. */
    @Nullable
    public UUID owner;
    /**
     * Empty rather than null, so save can always write it.
     */
    public String ownerName = "";
    public boolean voided;
    public long createdMs;
    /** Warnings already sent to the owner: {@link #WARNED_DAY} / {@link #WARNED_HOUR} bits. */
    public int warned;
    /** When this ticket's record last changed. */
    public long updatedMs;

    /**
     * Bits combined in warned; both warnings sent gives 3.
     */
    public static final int WARNED_DAY = 1;
    public static final int WARNED_HOUR = 2;

    public CreditTicket(String serial, String kind) {
        this.serial = serial;
        this.kind = kind;
    }

    /** End time, 0 if not started or the kind has no duration. */
    public long endsMs(@Nullable CreditKind kind) {
        // First used at 1,000,000 with a 3,600,000 duration ends at 4,600,000. A result of 0 means
        // expired() never reports true.
        return firstUseMs > 0 && kind != null && kind.durationMs > 0 ? firstUseMs + kind.durationMs : 0;
    }

    public boolean expired(@Nullable CreditKind kind, long now) {
        long end = endsMs(kind);
        // Expired from the end moment itself, not only after it.
        return end > 0 && now >= end;
    }

    /** An unbound ticket is usable by anyone; a bound one only by its owner. */
    public boolean usableBy(UUID player) {
        return owner == null || owner.equals(player);
    }

    /** Copy another instance's payload into this one. */
    public void adopt(CreditTicket other) {
        // serial and kind are final and not copied; this instance keeps its own.
        left = other.left;
        firstUseMs = other.firstUseMs;
        owner = other.owner;
        ownerName = other.ownerName;
        voided = other.voided;
        createdMs = other.createdMs;
        warned = other.warned;
        updatedMs = other.updatedMs;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Serial", serial);
        tag.m_128359_("Kind", kind);
        tag.m_128356_("Left", left);
        tag.m_128356_("FirstUse", firstUseMs);
        // Owner is written only when set, and load reads its absence back as null, so an unbound
        // ticket stays unbound.
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128359_("OwnerName", ownerName);
        tag.m_128379_("Voided", voided);
        tag.m_128356_("Created", createdMs);
        tag.m_128405_("Warned", warned);
        tag.m_128356_("Updated", updatedMs);
        return tag;
    }

    public static CreditTicket load(CompoundTag tag) {
        // Keys here must match those in save; a field added to one needs adding to the other.
        CreditTicket ticket = new CreditTicket(tag.m_128461_("Serial"), tag.m_128461_("Kind"));
        ticket.left = tag.m_128454_("Left");
        ticket.firstUseMs = tag.m_128454_("FirstUse");
        ticket.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        ticket.ownerName = tag.m_128461_("OwnerName");
        ticket.voided = tag.m_128471_("Voided");
        ticket.createdMs = tag.m_128454_("Created");
        ticket.warned = tag.m_128451_("Warned");
        ticket.updatedMs = tag.m_128454_("Updated");
        return ticket;
    }

}
