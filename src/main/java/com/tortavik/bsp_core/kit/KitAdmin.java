/*
 * Builds the snapshot the admin kit editor displays and applies the edits it sends back. snapshot
 * gathers every kit's saved form, the known server ids, the rank names and ladder, and the online
 * players, and send delivers it to one viewer. apply handles one edit action, passing saves,
 * deletes, tests and gives to Kits. note turns each outcome into a short key for the editor, and
 * tells the admin the reason when an action is refused.
 */
package com.tortavik.bsp_core.kit;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.api.event.KitEvent;
import com.tortavik.bsp_core.compat.InventorySyncPlaceholders;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.KitAdminPacket;
import com.tortavik.bsp_core.network.KitEditPacket;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Builds the admin kit editor's content and applies its edits. */
public final class KitAdmin {

    private KitAdmin() {
    }

    /** Every server id known here: this server, the network's known servers, and every server a kit names. */
    public static List<String> knownServers(MinecraftServer server) {
        // The linked set drops duplicates but keeps insertion order, so this server's id always
        // comes first, then the network's known servers, then ids named only by kits.
        Set<String> ids = new LinkedHashSet<>();
        ids.add(Kits.serverId());
        ids.addAll(NetworkStorage.knownServers());
        for (Kit k : Kits.all(server)) {
            ids.addAll(k.servers);
            ids.addAll(k.grantServers);
        }
        return new ArrayList<>(ids);
    }

    /** The editor's content for a viewer, admin flag computed server-side. */
    public static KitAdminPacket snapshot(ServerPlayer viewer, boolean open, String note) {
        MinecraftServer server = viewer.f_8924_;
        List<CompoundTag> kits = new ArrayList<>();
        for (Kit k : Kits.all(server)) {
            CompoundTag t = k.save();
            // save leaves out the missing count, so it is added here to let the editor show how
            // many items failed to load.
            t.m_128405_("Missing", k.missing);
            kits.add(t);
        }
        Kits.RankNames ranks = Kits.rankNames();
        List<KitAdminPacket.Online> online = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            online.add(new KitAdminPacket.Online(p.m_20148_(), p.m_36316_().getName()));
        }
        // The admin flag comes from the viewer's own server-side check, never from anything the
        // client sends.
        return new KitAdminPacket(open, Admins.isAdmin(viewer), kits, knownServers(server), ranks.names(),
                ranks.ladder(), online, note);
    }

    public static void send(ServerPlayer viewer, boolean open, String note) {
        BSPNetwork.sendTo(viewer, snapshot(viewer, open, note));
    }

    /** Applies one edit. Returns the note the editor shows ("" for a refresh). */
    public static String apply(ServerPlayer admin, KitEditPacket msg) {
        MinecraftServer server = admin.f_8924_;
        switch (msg.action()) {
            case REFRESH -> {
                return "";
            }
            case SAVE -> {
                // A save with no kit payload is refused with "bad" before anything is parsed.
                if (msg.kit() == null) {
                    return "bad";
                }
                // Kit.load drops items that do not load and blanks live totems, so what gets
                // stored is the cleaned copy.
                Kit kit = Kit.load(msg.kit());
                Kit now = Kits.kit(server, kit.id);
                if (msg.isNew() && now != null) {
                    return "id_taken";
                }
                // The edited stamp works as a version check: if the stored kit has edited 200 and
                // the editor submitted 100, the editor's copy is out of date and the save returns
                // "stale".
                if (!msg.isNew() && (now == null || now.edited != kit.edited)) {
                    return "stale";
                }
                // A kit whose icon or any item is an inventory-sync placeholder is refused before
                // anything is stored.
                if (InventorySyncPlaceholders.is(kit.icon)
                        || kit.items.stream().anyMatch(InventorySyncPlaceholders::is)) {
                    return note(admin, Kits.Outcome.fail("placeholder"), "saved");
                }
                Kits.Outcome out = Kits.put(server, kit);
                return note(admin, out, "saved");
            }
            case DELETE -> {
                return note(admin, Kits.delete(server, msg.kitId()), "deleted");
            }
            case TEST -> {
                return note(admin, Kits.test(admin, msg.kitId()), "tested");
            }
            case GIVE -> {
                Kits.Outcome out = Kits.give(server, msg.target(), msg.kitId(), KitEvent.How.ADMIN);
                // The key only reports whether the target is online now: "gave" when online,
                // "gave_offline" otherwise.
                return note(admin, out, server.m_6846_().m_11259_(msg.target()) != null
                        ? "gave" : "gave_offline");
            }
            default -> {
                return "";
            }
        }
    }

    /** Returns {@code doneKey} on success; otherwise tells the admin why and returns "refused". */
    private static String note(ServerPlayer admin, Kits.Outcome out, String doneKey) {
        // A refusal without a message is still returned as "refused"; the admin just gets no chat
        // line.
        if (out.ok()) {
            return doneKey;
        }
        Component why = out.message();
        if (why != null) {
            admin.m_5661_(why, false);
        }
        return "refused";
    }
}
