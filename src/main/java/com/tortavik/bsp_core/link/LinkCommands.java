/*
 * Builds the read-only /links command tree and the text it prints. Each executor builds a list of
 * strings, and send emits them as chat lines and returns their count as the command result. lines
 * walks every loaded accelerator and its links and asks farState to explain each far end.
 * heldLines reads the chunk holders map from ChunkLoading, and kind labels each holder from the
 * ChunkLedger. Two server events log the WAKE setting at start and call
 * AcceleratorBlockEntity.forgetLoaded at stop.
 */
package com.tortavik.bsp_core.link;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.chunk.ChunkLedger;
import com.tortavik.bsp_core.chunk.ChunkLoading;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The /links tree (permission level 2). Read-only: it reports loaded accelerators, their links and
 * the state of each far end, and the chunks BSP-Core's Anchor holds. It changes nothing.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class LinkCommands {
    private LinkCommands() {}

    /**
     * The bare command runs lines and the held child runs heldLines. The requires check sits on
     * the root node, so Brigadier also withholds the held child from a source that fails it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        return Commands.m_82127_("links")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> send(ctx.getSource(), lines(ctx.getSource().m_81377_())))
                .then(Commands.m_82127_("held")
                        .executes(ctx -> send(ctx.getSource(), heldLines(ctx.getSource().m_81377_()))));
    }

    /**
     * The return value becomes the command result. For example, one accelerator with two links
     * yields the header, one accelerator line and two link lines, so it returns 4.
     */
    private static int send(CommandSourceStack src, List<String> lines) {
        lines.forEach(line -> src.m_288197_(() -> Component.m_237113_(line), false));
        return lines.size();
    }

    /** One line per loaded accelerator, then one per link: where it points, why its far chunk is or
     *  is not loaded, and the state of the last hop. */
    public static List<String> lines(MinecraftServer server) {
        // All link counts are summed first because the header line, which is written before any
        // accelerator line, needs the total.
        List<AcceleratorBlockEntity> all = AcceleratorBlockEntity.loaded();
        int links = 0;
        for (AcceleratorBlockEntity a : all) links += a.links().size();
        List<String> out = new ArrayList<>();
        out.add("Plasma Accelerators loaded: " + all.size() + ", with " + links + " link(s). A link never"
                + " loads its far side; the WAKE key is " + (AcceleratorBlockEntity.wakeAllowed() ? "on" : "off")
                + " (plasma.linkWake).");
        for (AcceleratorBlockEntity a : all) {
            GlobalPos here = a.here();
            out.add(dim(here) + " " + xyz(here.m_122646_()) + " (chunk " + chunk(here.m_122646_()) + "), owner "
                    + owners(server, a) + ", " + (a.isFormed() ? "formed" : "not formed") + ", "
                    + a.links().size() + '/' + a.maxLinks() + " link(s), sending " + a.outRate() + " mB/t");
            // Numbering restarts at 1 for each accelerator.
            int i = 1;
            for (GlobalPos at : a.links()) {
                Links.Report r = a.report(at);
                // The rate is appended only when positive, so a hop reporting 0 mB/t prints just
                // its state name, such as "last hop idle".
                out.add("  " + (i++) + ". " + dim(at) + " chunk " + chunk(at.m_122646_()) + ", core " + xyz(at.m_122646_())
                        + ": " + farState(server, a, at) + "; last hop " + r.state().name().toLowerCase(Locale.ROOT)
                        + (r.rate() > 0 ? " " + r.rate() + " mB/t" : ""));
            }
        }
        return out;
    }

    /** The explanation for one link's far end, first match first. */
    public static String farState(MinecraftServer server, AcceleratorBlockEntity a, GlobalPos at) {
        // The lookup is null when the server has no level under that key, which ends the check
        // before any chunk is touched.
        ServerLevel far = server.m_129880_(at.m_122640_());
        if (far == null) return "no such world";
        long ck = ChunkPos.m_151388_(at.m_122646_());
        // Loaded and ticking are kept apart because a chunk can be in memory without ticking, and
        // the final branch reports those two cases differently.
        boolean loaded = far.m_7726_().m_7131_(ChunkPos.m_45592_(ck), ChunkPos.m_45602_(ck)) != null;
        boolean ticking = far.m_7726_().m_143239_(ck);
        // First a holder of this very chunk, otherwise one holding a chunk beside it.
        GlobalPos own = ChunkLoading.holder(at.m_122640_(), ck, false);
        // A neighbouring holder is only searched for when no holder of the exact chunk exists, so
        // an exact holder always wins.
        GlobalPos beside = own != null ? null : ChunkLoading.holder(at.m_122640_(), ck, true);
        String s;
        // The branches are tried in a fixed order: exact holder, neighbouring holder, WAKE,
        // ticking for another reason, then asleep. Only the first match describes the chunk.
        if (own != null) s = "held by the Anchor of the " + kind(server, own) + " at " + xyz(own.m_122646_());
        else if (beside != null)
            s = "held (beside a chunk the Anchor of the " + kind(server, beside) + " at " + xyz(beside.m_122646_()) + " holds)";
        else if (a.woken(at, far)) s = "woken by the WAKE key" + (ticking ? ", ticking" : ", loading");
        else if (ticking) s = "ticking, not held by BSP-Core (a player near it, or another mod)";
        else s = loaded ? "asleep (in memory, not ticking)" : "asleep (not loaded)";
        // This suffix is added after whichever branch matched, held ones included, whenever the
        // chunk ticks but runsMachines says its world does not.
        if (ticking && !AcceleratorBlockEntity.runsMachines(far)) s += ", but its world runs no machines (no players, no force-loaded chunks)";
        return s;
    }

    /** Every chunk BSP-Core's Anchor holds, one line per source, sorted by dimension and position. */
    public static List<String> heldLines(MinecraftServer server) {
        Map<GlobalPos, Set<Long>> held = ChunkLoading.held();
        int n = 0;
        // Sizes are summed per source, so a chunk held by two sources counts twice in n.
        for (Set<Long> s : held.values()) n += s.size();
        List<String> out = new ArrayList<>();
        out.add("Chunks BSP-Core's Anchor holds: " + n + ", for " + held.size() + " totem(s) and projector(s)."
                + " Nothing else in BSP-Core keeps chunks loaded.");
        // Entries are sorted by dimension id text, then by the block position packed into a long,
        // which gives a stable order within a dimension.
        held.entrySet().stream()
                .sorted(Comparator.comparing((Map.Entry<GlobalPos, Set<Long>> e) -> e.getKey().m_122640_().m_135782_().toString())
                        .thenComparingLong(e -> e.getKey().m_122646_().m_121878_()))
                .forEach(e -> {
                    StringBuilder b = new StringBuilder(dim(e.getKey()) + ' ' + kind(server, e.getKey()) + " at "
                            + xyz(e.getKey().m_122646_()) + ':');
                    // A source's chunk longs are sorted numerically and each one is unpacked back
                    // into its x and z pair for display.
                    e.getValue().stream().sorted().forEach(ck -> b.append(" [")
                            .append(ChunkPos.m_45592_(ck.longValue())).append(", ")
                            .append(ChunkPos.m_45602_(ck.longValue())).append(']'));
                    out.add(b.toString());
                });
        return out;
    }

    private static String kind(MinecraftServer server, GlobalPos source) {
        // Any source not in the ledger's totems map is labelled a projector; there is no third
        // case.
        return ChunkLedger.get(server).totems.containsKey(source) ? "totem" : "projector";
    }

    private static String owners(MinecraftServer server, AcceleratorBlockEntity a) {
        Set<UUID> ids = a.access().owners;
        // An empty owners set produces this wording instead of an empty name list.
        if (ids.isEmpty()) return "none yet (never fed)";
        List<String> names = new ArrayList<>();
        for (UUID id : ids) names.add(name(server, id));
        return String.join(", ", names);
    }

    private static String name(MinecraftServer server, UUID id) {
        GameProfileCache cache = server.m_129927_();
        // The raw UUID string is used both when there is no profile cache and when the cache has
        // no profile for that id.
        return cache == null ? id.toString()
                : cache.m_11002_(id).map(GameProfile::getName).orElse(id.toString());
    }

    private static String dim(GlobalPos p) { return p.m_122640_().m_135782_().toString(); }
    private static String xyz(BlockPos p) { return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_(); }
    /**
     * An arithmetic shift by 4 floors the division by 16 for negative coordinates too: x = 17
     * gives chunk 1 and x = -1 gives chunk -1.
     */
    private static String chunk(BlockPos p) { return "[" + (p.m_123341_() >> 4) + ", " + (p.m_123343_() >> 4) + "]"; }

    /** Logs once at server start whether the WAKE key is on. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Whether the WAKE key is on is read once, at start, so the logged line reflects the
        // setting at that moment only.
        BSPCore.LOGGER.info("BSP-Core links: an accelerator never loads a far chunk by itself; the WAKE key is {}"
                        + " (plasma.linkWake)",
                AcceleratorBlockEntity.wakeAllowed()
                        ? "on: a background load of five seconds, at most once a minute per accelerator,"
                                + " only into worlds whose machines run"
                        : "off");
    }

    /**
     * The method is static and annotated, so the class-level EventBusSubscriber registers it
     * without an instance.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        AcceleratorBlockEntity.forgetLoaded();
    }
}
