package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.api.BspTeams;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Who may use a plasma machine, who may change its settings, and who owns it. */
public class PlasmaAccess {

    public final Set<UUID> users = new HashSet<>();
    public final Set<UUID> editors = new HashSet<>();
    public final Set<UUID> owners = new HashSet<>();
    /** Whom the powers of this plasma spare, and help, beside its team: the friends trusted with Ward. */
    public final Set<UUID> wardSafe = new HashSet<>();
    /** Whom the Alarm of this plasma does not see, beside its team: the friends and allies trusted with the Alarm. */
    public final Set<UUID> alarmSafe = new HashSet<>();

    /** The access a player's own plasma carries: the player owns it; they and their team use and edit it. */
    public static PlasmaAccess forPlayer(MinecraftServer server, UUID player) {
        PlasmaAccess access = new PlasmaAccess();
        access.owners.add(player);
        access.editors.add(player);
        access.editors.addAll(BspTeams.teammates(server, player));
        access.users.addAll(access.editors);
        access.wardSafe.addAll(access.editors);
        access.alarmSafe.addAll(access.editors);
        return access;
    }

    /**
     * The access of a placed totem's plasma: its owner's, with the friends and allies the totem trusts with
     * its machines, ward and alarm; nobody's while it has no owner.
     */
    public static PlasmaAccess of(ShatterTotemBlockEntity totem) {
        MinecraftServer server = totem.m_58904_() == null ? null : totem.m_58904_().m_7654_();
        PlasmaAccess access = totem.getOwner().map(o -> server == null ? single(o.uuid()) : forPlayer(server, o.uuid()))
                .orElseGet(PlasmaAccess::new);
        if (access.isEmpty()) return access;
        access.users.addAll(totem.trusted(ShatterTotemBlockEntity.MACHINES));
        access.wardSafe.addAll(totem.trusted(ShatterTotemBlockEntity.WARD));
        access.alarmSafe.addAll(totem.trusted(ShatterTotemBlockEntity.ALARM));
        return access;
    }

    private static PlasmaAccess single(UUID player) {
        PlasmaAccess access = new PlasmaAccess();
        access.owners.add(player);
        access.editors.add(player);
        access.users.add(player);
        access.wardSafe.add(player);
        access.alarmSafe.add(player);
        return access;
    }

    /** Adds everyone of {@code other} to the matching sets of this one. */
    public void addAll(PlasmaAccess other) {
        users.addAll(other.users);
        editors.addAll(other.editors);
        owners.addAll(other.owners);
        wardSafe.addAll(other.wardSafe);
        alarmSafe.addAll(other.alarmSafe);
    }

    public PlasmaAccess copy() {
        PlasmaAccess out = new PlasmaAccess();
        out.addAll(this);
        return out;
    }

    public boolean isEmpty() {
        return users.isEmpty() && editors.isEmpty() && owners.isEmpty() && wardSafe.isEmpty() && alarmSafe.isEmpty();
    }
}
