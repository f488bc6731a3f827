package com.tortavik.bsp_core.credit;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.compat.regionguard.RegionGuardClaims;
import com.tortavik.bsp_core.network.CreditAdminPacket;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/**
 * The plots for sale across the network. Each server publishes its own plots to the shared store
 * and reads back the ones the other servers published, for the plot picker.
 * <p>
 * Plots are keyed by {@code server + dim + id}; the display name merges every plot that shares it.
 */
public final class CreditPlots {

    private CreditPlots() {}

    /** An unchanged plot list is still republished after this long. */
    private static final long REPUBLISH_MS = 60L * 60 * 1000;

    public static final String UNREAD = "Other servers' plots could not be read; try again shortly.";

    private static List<CreditStore.LandPlot> lastPublished;
    private static long lastPublishMs;
    private static boolean publishing;
    /** set when a publish was asked for while one was already in flight — do another after it lands */
    private static boolean again;

    /** The plots other servers published, as last read. */
    private static List<CreditStore.LandPlot> network = List.of();

    /** Forget everything. */
    public static void reset() {
        lastPublished = null;
        lastPublishMs = 0;
        publishing = false;
        again = false;
        network = List.of();
    }

    /** The server id this server's plots are filed under. */
    static String here() {
        return NetworkStorage.countsWanted()
                ? BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "server")
                : Bank.serverId();
    }

    /** This server's own plots for sale, as RegionGuard reports them. */
    public static List<CreditStore.LandPlot> mine(MinecraftServer server) {
        String id = here();
        List<CreditStore.LandPlot> out = new ArrayList<>();
        for (RegionGuardClaims.ForSale p : RegionGuardClaims.forSale(server)) {
            out.add(new CreditStore.LandPlot(id, p.dimension(), p.id(), p.name()));
        }
        return out;
    }

    /**
     * Publish this server's plots to the store. An unchanged list is skipped until
     * {@link #REPUBLISH_MS} has passed, unless forced; a call while a publish is in flight
     * queues one more publish after it.
     */
    public static void publish(MinecraftServer server, boolean force) {
        if (server == null || !CreditSync.on() || CreditSync.down()) {
            return;
        }
        // Only one publish runs at a time. Any number of calls made during it collapse into a
        // single follow-up.
        if (publishing) {
            again = true;
            return;
        }
        RegionGuardClaims.ensureListeners();
        List<CreditStore.LandPlot> now = mine(server);
        long ms = StoreCredit.now();
        // lastPublished starts null, so the first call always publishes.
        if (!force && now.equals(lastPublished) && ms - lastPublishMs < REPUBLISH_MS) {
            return;
        }

        String id = here();
        publishing = true;
        CreditSync.run("publish this server's plots for sale", s -> {
            s.replacePlots(id, now);
            return Boolean.TRUE;
        }, null, ok -> {
            publishing = false;
            // A failed publish leaves lastPublished unchanged, so the next call retries even if
            // the list is the same.
            if (ok != null) {
                lastPublished = now;
                lastPublishMs = ms;
            }
            if (again) {
                again = false;
                // The follow-up is not forced. It is skipped when the list equals the last
                // successful publish within REPUBLISH_MS.
                publish(server, false);
            }
        });
    }

    /** Something changed that this server can see; publishes if the list differs. */
    public static void changed(MinecraftServer server) {
        publish(server, false);
    }

    /**
     * Re-read the plots every other server published. {@code then} gets whether the read
     * succeeded; a failed read keeps the previous list.
     */
    public static void read(Consumer<Boolean> then) {
        if (CreditSync.down()) {
            then.accept(false);
            return;
        }
        // With sync off there is nothing to read, so this counts as success and network stays as
        // it was.
        if (!CreditSync.on()) {
            then.accept(true);
            return;
        }
        String id = here();
        CreditSync.run("read the network's plots for sale", CreditStore::readPlots, null, rows -> {
            if (rows != null) {
                List<CreditStore.LandPlot> others = new ArrayList<>();
                for (CreditStore.LandPlot p : rows) {
                    // This server's own rows are left out, because mine() supplies them fresh.
                    if (!p.server().equals(id)) {
                        others.add(p);
                    }
                }
                network = List.copyOf(others);
            }
            then.accept(rows != null);
        });
    }

    /**
     * The names offered to a plot picker: this server's plots plus, when networked, the others',
     * merged on the display name. Names only the kinds mention are listed with a count of zero.
     */
    public static List<CreditAdminPacket.PlotName> names(MinecraftServer server, Iterable<CreditKind> kinds) {
        // When sync is down, the last successfully read list is still shown.
        boolean networked = CreditSync.on() || CreditSync.down();
        return combine(mine(server), networked ? network : List.of(), here(), kinds, networked);
    }

    /**
     * Pure merge of local + network plots. Plots that share a display name collapse into one row,
     * counting the underlying plots and, when {@code showServers}, naming their servers.
     */
    public static List<CreditAdminPacket.PlotName> combine(List<CreditStore.LandPlot> here,
            List<CreditStore.LandPlot> others, String hereId,
            Iterable<CreditKind> kinds, boolean showServers) {
        // Keyed on the lowercased display name: the first spelling seen, the set of
        // (server, dim, id) tuples it covers, and the servers they are on.
        Map<String, String> spelled = new LinkedHashMap<>();
        Map<String, Set<String>> plots = new LinkedHashMap<>();
        Map<String, Set<String>> servers = new LinkedHashMap<>();

        List<CreditStore.LandPlot> all = new ArrayList<>(here);
        for (CreditStore.LandPlot p : others) {
            // Others are filtered by hereId again, so a caller passing rows that include this
            // server does not count its plots twice.
            if (!p.server().equals(hereId)) {
                all.add(p);
            }
        }
        for (CreditStore.LandPlot p : all) {
            // A blank name falls back to the plot id, and a plot with neither is skipped.
            String name = p.name() != null && !p.name().isBlank() ? p.name().trim() : p.id();
            if (name.isEmpty()) {
                continue;
            }
            String key = name.toLowerCase(Locale.ROOT);
            spelled.putIfAbsent(key, name);
            plots.computeIfAbsent(key, k -> new LinkedHashSet<>())
                    .add(p.server() + "\0" + p.dimension() + "\0" + p.id());
            // Server names are sorted and deduplicated ignoring case.
            servers.computeIfAbsent(key, k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(p.server());
        }

        // Names the kinds mention are listed too, with a count of zero when no plot has them.
        for (CreditKind k : kinds) {
            for (String p : k.plots) {
                String key = p.toLowerCase(Locale.ROOT);
                spelled.putIfAbsent(key, p);
                // Plots fill the map first, so a plot's own spelling wins over a kind's. Kind plot
                // names are not trimmed.
                plots.putIfAbsent(key, Set.of());
            }
        }

        // Zero-count names sort last, then by name.
        List<CreditAdminPacket.PlotName> out = new ArrayList<>();
        // Zero-count rows never list servers, since no plot added one for them.
        plots.forEach((key, set) -> out.add(new CreditAdminPacket.PlotName(
                spelled.get(key),
                set.size(),
                showServers && servers.containsKey(key)
                        ? List.copyOf(servers.get(key))
                        : List.of())));
        out.sort(Comparator
                .comparing((CreditAdminPacket.PlotName entry) -> entry.count() == 0)
                .thenComparing(entry -> entry.name().toLowerCase(Locale.ROOT)));
        return out;
    }

}
