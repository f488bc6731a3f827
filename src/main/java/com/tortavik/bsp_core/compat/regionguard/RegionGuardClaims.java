package com.tortavik.bsp_core.compat.regionguard;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.credit.CreditLand;
import com.tortavik.bsp_core.credit.CreditPlots;
import com.tortavik.bsp_core.land.LandOfficeMenu;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.ClaimResult;
import com.tortavik.bsp_region_guard.api.ClaimService;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.api.RegionService;
import com.tortavik.bsp_region_guard.api.event.ClaimAbandonedEvent;
import com.tortavik.bsp_region_guard.api.event.ClaimPurchasedEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;

/**
 * Bridge to the {@code bsp_region_guard} claim API. Every Region Guard type is named only inside the
 * nested {@link Api} class; with Region Guard absent every method returns its "not installed" value.
 */
public final class RegionGuardClaims {

    /**
     * Must match the mod id Region Guard registers, or present() stays false and every method
     * returns its "not installed" value.
     */
    private static final String MOD_ID = "bsp_region_guard";

    // ---- Presence, cached ----

    private static Boolean present;
    /**
     * Shared by every method that calls warn(), so only the first API failure of any kind is
     * logged.
     */
    private static boolean warned;

    private RegionGuardClaims() {}

    /** Whether Region Guard is loaded. Mod-list presence is immutable, so it is checked once. */
    public static boolean present() {
        if (present == null) present = ModList.get().isLoaded(MOD_ID);
        return present;
    }

    /**
     * Fallback result for every quote, purchase, enlarge and abandon: not ok, no claim id, price
     * 0.
     */
    private static Result absent() {
        return new Result(false, "Region Guard is not installed on this server.", null, 0L);
    }

    /** Logs an API mismatch once instead of on every call. */
    private static void warn(Throwable e) {
        if (!warned) {
            warned = true;
            BSPCore.LOGGER.warn("BSP-Core could not use Region Guard's claims ({}). Is Region Guard's"
                    + " API older than expected?", e.toString());
        }
    }

    /** Whether Region Guard charges claims in coins; false without it or on any failure. */
    public static boolean paysInCoins() {
        // Fails quietly without warn(), so a mismatch here alone never reaches the log.
        if (!present()) return false;
        try {
            return Api.claims().paysInCoins();
        } catch (LinkageError | RuntimeException e) {
            return false;
        }
    }

    /** Region Guard's display text for an amount in the given region's currency, or null. */
    @Nullable
    public static String priceText(ServerLevel level, String regionId, long amount) {
        if (!present()) return null;
        try {
            return Api.claims().priceText(level, regionId, amount);
        } catch (LinkageError | RuntimeException e) {
            return null;
        }
    }

    // ---- Plots ----

    /** A plot as the Land Office shows it: for sale, open, the player's own, or someone else's. */
    public record Plot(String id, String name, int minX, int minZ, int maxX, int maxZ,
                       long price, long costPerBlock, int minSize, int maxSize,
                       byte kind, String owner) {
        public static final byte FOR_SALE = 0;
        public static final byte OPEN = 1;
        public static final byte MINE = 2;
        public static final byte OTHER = 3;

        /** Radius in blocks around a position searched for other players' claims. */
        public static final int LOOK = 160;

        /**
         * Bounds are inclusive, so minX 0 and maxX 15 give a width of 16.
         */
        public int width() { return maxX - minX + 1; }
        public int depth() { return maxZ - minZ + 1; }
        /** Whether a column lies inside this plot. */
        public boolean containsXZ(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /** Whether {@code ground}, as {@code [minX, minZ, maxX, maxZ]}, lies inside this plot. */
        public boolean contains(int[] ground) {
            // Expects ground already ordered min before max; reversed corners are not swapped
            // here, unlike Api.cuboid.
            return ground[0] >= minX && ground[2] <= maxX && ground[1] >= minZ && ground[3] <= maxZ;
        }
    }

    /** The plots around {@code around} for this player, with no office. */
    public static List<Plot> listings(ServerLevel level, UUID player, BlockPos around) {
        return listings(level, player, around, null);
    }

    /**
     * Plots for sale and open areas (narrowed to {@code office} when given), the player's own claims, and
     * other players' claims within {@link Plot#LOOK} blocks of {@code around}.
     */
    public static List<Plot> listings(ServerLevel level, UUID player, BlockPos around, @Nullable BlockPos office) {
        if (!present()) return List.of();
        try {
            return Api.listings(level, player, around, office);
        } catch (LinkageError | RuntimeException e) {
            warn(e);
            return List.of();
        }
    }

    /** A plot for sale, keyed by its dimension. */
    public record ForSale(String dimension, String id, String name) {}

    @Nullable
    private static Function<MinecraftServer, List<ForSale>> forSaleHook;

    /** Replaces the source of {@link #forSale}; null restores Region Guard. */
    public static void useForSale(@Nullable Function<MinecraftServer, List<ForSale>> hook) {
        forSaleHook = hook;
    }

    /** Every plot for sale in every level of the server. */
    public static List<ForSale> forSale(MinecraftServer server) {
        // The hook is checked before presence, so a replacement source works even without Region
        // Guard.
        if (forSaleHook != null) return forSaleHook.apply(server);
        if (!present()) return List.of();
        List<ForSale> out = new ArrayList<>();
        // Each level is asked on its own, so one failing level drops only its own plots, not the
        // others.
        for (ServerLevel level : server.m_129785_()) {
            try {
                out.addAll(Api.forSale(level));
            } catch (LinkageError | RuntimeException e) {
                warn(e);
            }
        }
        return out;
    }

    /**
     * Asks {@code atOffice} when an office is given, else {@code worldWide}. A Region Guard too old for
     * office listings fails with a {@link LinkageError}, and then the world-wide answer is used.
     */
    public static <T> T byOffice(@Nullable BlockPos office, Supplier<T> atOffice, Supplier<T> worldWide) {
        // Without an office the world-wide query runs directly and the office query is never
        // tried.
        if (office == null) return worldWide.get();
        try {
            return atOffice.get();
        } catch (LinkageError e) {
            warnOld(e);
            return worldWide.get();
        }
    }

    /**
     * Kept apart from warned so the older-API notice still logs once even after another failure
     * was logged.
     */
    private static boolean warnedOld;

    private static void warnOld(Throwable e) {
        if (!warnedOld) {
            warnedOld = true;
            BSPCore.LOGGER.warn("Region Guard is older than API 8 ({}): every Land Office lists every"
                    + " plot in the world.", e.toString());
        }
    }

    /** Replaces the source of {@link #listedAt}; null restores Region Guard. */
    public static void useListed(@Nullable BiPredicate<BlockPos, String> hook) {
        listedHook = hook;
    }

    @Nullable
    private static BiPredicate<BlockPos, String> listedHook;

    /**
     * Whether {@code regionId} is listed at {@code office}. True with no office or no Region Guard.
     */
    public static boolean listedAt(ServerLevel level, @Nullable BlockPos office, String regionId) {
        // The office check comes before the hook, so a hook never sees a null office.
        if (office == null) return true;
        if (listedHook != null) return listedHook.test(office, regionId);
        if (!present()) return true;
        return checkListed(() -> Api.listedAt(level, office, regionId));
    }

    /**
     * Runs {@code ask}. An API too old to answer ({@link LinkageError}) counts as listed; any other
     * failure counts as not listed.
     */
    public static boolean checkListed(BooleanSupplier ask) {
        try {
            return ask.getAsBoolean();
        } catch (LinkageError e) {
            warnOld(e);
            return true;
        } catch (RuntimeException e) {
            warn(e);
            return false;
        }
    }

    // ---- Selection ----

    /** The player's wand selection as {@code [minX, minZ, maxX, maxZ]}, or null. */
    @Nullable
    public static int[] selection(ServerPlayer player) {
        if (!present()) return null;
        try {
            return Api.selection(player);
        } catch (LinkageError | RuntimeException e) {
            warn(e);
            return null;
        }
    }

    private static boolean listening;

    /** Registers the claim event listeners once, if Region Guard is present. */
    public static void ensureListeners() {
        if (!listening && present()) {
            // Set before registering, so a failing listen() is not retried on later calls.
            // Listeners already added before the failure stay registered.
            listening = true;
            try {
                Api.listen();
            } catch (LinkageError | RuntimeException e) {
                warn(e);
            }
        }
    }

    /** Whether this dimension allows claims; false without Region Guard or on any failure. */
    public static boolean claimsAllowed(ServerLevel level) {
        if (!present()) return false;
        try {
            return Api.claimsAllowed(level);
        } catch (LinkageError | RuntimeException e) {
            warn(e);
            return false;
        }
    }

    // ---- Results ----

    /** The outcome of a quote, purchase, enlargement or abandon. */
    public record Result(boolean ok, String message, @Nullable String claimId, long price) {}

    // ---- Purchases ----

    /** What buying a listed plot would cost this player. */
    public static Result quotePlot(ServerPlayer player, String plotId) {
        if (!present()) return absent();
        try {
            return Api.quotePlot(player, plotId);
        } catch (LinkageError | RuntimeException e) {
            warn(e);
            return absent();
        }
    }

    /** A quote for claiming {@code ground} inside an open area. */
    public static Result quoteOpen(ServerPlayer player, String openId, int[] ground) {
        if (!present()) return absent();
        // Like the other purchase paths, a failure is logged once and answered with absent().
        try { return Api.quoteOpen(player, openId, ground); } catch (LinkageError | RuntimeException e) { warn(e); return absent(); }
    }

    /** Buys a listed plot for this player; the result is passed to {@code then}. */
    public static void purchasePlot(ServerPlayer player, String plotId, Consumer<Result> then) {
        if (!present()) { then.accept(absent()); return; }
        // On a failure here then gets absent(); otherwise Region Guard decides when then is
        // called.
        try { Api.purchasePlot(player, plotId, then); }
        catch (LinkageError | RuntimeException e) { warn(e); then.accept(absent()); }
    }

    /** Claims {@code ground} inside an open area; the result is passed to {@code then}. */
    public static void purchaseOpen(ServerPlayer player, String openId, int[] ground, Consumer<Result> then) {
        if (!present()) { then.accept(absent()); return; }
        try { Api.purchaseOpen(player, openId, ground, then); }
        catch (LinkageError | RuntimeException e) { warn(e); then.accept(absent()); }
    }

    /** Expands an owned claim to {@code ground}; the result is passed to {@code then}. */
    public static void enlarge(ServerPlayer player, String claimId, int[] ground, Consumer<Result> then) {
        if (!present()) { then.accept(absent()); return; }
        try { Api.enlarge(player, claimId, ground, then); }
        catch (LinkageError | RuntimeException e) { warn(e); then.accept(absent()); }
    }

    /** Gives up the player's claim. */
    public static Result abandon(ServerPlayer player, String claimId) {
        if (!present()) return absent();
        try { return Api.abandon(player, claimId); } catch (LinkageError | RuntimeException e) { warn(e); return absent(); }
    }

    /** The refund percentage Region Guard pays on an abandon, or {@code -1} with Region Guard absent. */
    public static int refundPercent() {
        if (!present()) return -1;
        // -1 stands apart from any real percentage, so callers can tell "Region Guard absent" from
        // a configured 0.
        try { return Api.refundPercent(); } catch (LinkageError | RuntimeException e) { return -1; }
    }

    /**
     * Holds every reference to Region Guard types, so the outer class loads without Region Guard and a
     * {@link LinkageError} surfaces where the outer methods can catch it.
     */
    private static final class Api {
        private static ClaimService claims() {
            return RegionGuardApi.get().claims();
        }
        private static Cuboid cuboid(ServerLevel level, int[] g) {
            // Min and max per axis let the corners come in any order: {10, 5, 2, 8} gives x 2..10
            // and z 5..8. Y bounds come from the level, so the int array carries only columns.
            return new Cuboid(Math.min(g[0], g[2]), level.m_141937_(),
                    Math.min(g[1], g[3]), Math.max(g[0], g[2]), level.m_151558_() - 1, Math.max(g[1], g[3]));
        }
        private static Result result(ClaimResult r) {
            return new Result(r.ok(), r.message(), r.claimId(), r.price());
        }
        static List<Plot> listings(ServerLevel level, UUID player, BlockPos around, @Nullable BlockPos office) {
            List<Plot> out = new ArrayList<>();
            // Ids from the office lists and the player's claims; nearby claims with any of these
            // ids are skipped.
            Set<String> seen = new HashSet<>();
            // With an office, only what that office lists; otherwise every plot in the level.
            List<ClaimService.Listing> forSale = byOffice(office,
                    () -> claims().plotsForSale(level, office), () -> claims().plotsForSale(level));
            List<ClaimService.Listing> open = byOffice(office,
                    () -> claims().openAreas(level, office), () -> claims().openAreas(level));
            for (ClaimService.Listing l : forSale) {
                out.add(new Plot(l.id(), l.name(), l.bounds().minX(), l.bounds().minZ(), l.bounds().maxX(),
                        l.bounds().maxZ(), l.price(), l.costPerBlock(),
                        l.minSize(), l.maxSize(), Plot.FOR_SALE, ""));
                seen.add(l.id());
            }
            for (ClaimService.Listing l : open) {
                out.add(new Plot(l.id(), l.name(), l.bounds().minX(), l.bounds().minZ(), l.bounds().maxX(),
                        l.bounds().maxZ(), l.price(), l.costPerBlock(),
                        l.minSize(), l.maxSize(), Plot.OPEN, ""));
                seen.add(l.id());
            }
            // The player's own claims.
            RegionService regions = RegionGuardApi.get().regions();
            // Own claims are listed with their id as name, zero prices and sizes, and no owner
            // text.
            for (String id : claims().claimsOf(level, player)) {
                Cuboid b = regions.bounds(level, id);
                // A claim whose bounds Region Guard cannot give is left out rather than shown with
                // made-up bounds.
                if (b == null) continue; // no known bounds
                out.add(new Plot(id, id, b.minX(), b.minZ(), b.maxX(), b.maxZ(), 0, 0, 0, 0, Plot.MINE, ""));
                seen.add(id);
            }
            // A square of 2 * LOOK + 1 = 321 columns per side, centred on around.
            Cuboid area = new Cuboid(
                    around.m_123341_() - Plot.LOOK, level.m_141937_(), around.m_123343_() - Plot.LOOK,
                    around.m_123341_() + Plot.LOOK, level.m_151558_() - 1, around.m_123343_() + Plot.LOOK);
            for (ClaimService.Nearby n : claims().claimsNear(level, area)) {
                // seen.add runs before the type and owner filters, so a skipped id also counts as
                // seen for later duplicates.
                if (!seen.add(n.id())) continue; // already listed above
                if (!"claim".equals(n.type())) continue; // only claims are shown as other players' land
                if (player.equals(n.owner())) continue;  // the player's own
                Cuboid b = n.bounds();
                out.add(new Plot(n.id(), n.name(), b.minX(), b.minZ(), b.maxX(), b.maxZ(), 0, 0, 0, 0,
                        Plot.OTHER, n.ownerName() == null ? "" : n.ownerName()));
            }
            return out;
        }
        /** Plots for sale in this level, named by their trimmed name (or id), capped at 64 characters. */
        static List<ForSale> forSale(ServerLevel level) {
            List<ForSale> out = new ArrayList<>();
            String dim = level.m_46472_().m_135782_().toString();
            for (ClaimService.Listing l : claims().plotsForSale(level)) {
                // A null or blank name falls back to the id, so the shown name is never empty.
                String name = l.name() == null || l.name().isBlank() ? l.id() : l.name().trim();
                // Names longer than 64 characters are cut to their first 64.
                out.add(new ForSale(dim, l.id(), name.length() > 64 ? name.substring(0, 64) : name));
            }
            return out;
        }
        /** The wand selection as {@code [minX, minZ, maxX, maxZ]}, or null with none. */
        @Nullable
        static int[] selection(ServerPlayer player) {
            Cuboid c = claims().selection(player);
            return c == null ? null : new int[] {c.minX(), c.minZ(), c.maxX(), c.maxZ()};
        }
        /** The refund percentage Region Guard pays on an abandon, straight from its own config. */
        static int refundPercent() {
            // 50 is used when Region Guard's config gives no value for the refund percentage.
            return RegionGuardConfig.getOr(RegionGuardConfig.CLAIM_REFUND_PERCENT, 50);
        }
        static void listen() {
            // A purchase and an abandon both change which plots are for sale, so both refresh the
            // offices.
            MinecraftForge.EVENT_BUS.addListener((ClaimPurchasedEvent e) -> refreshOffices(e.getEntity().m_20194_()));
            MinecraftForge.EVENT_BUS.addListener((ClaimAbandonedEvent e) -> refreshOffices(e.getEntity().m_20194_()));
            // Reports each abandon, with its refund, to Credit Land.
            MinecraftForge.EVENT_BUS.addListener((ClaimAbandonedEvent e) -> {
                // The abandon is reported only with a server present. A null dimension is passed
                // as "".
                if (e.getEntity().m_20194_() != null) CreditLand.abandoned(
                        e.getEntity().m_20194_(), e.getEntity().m_20148_(),
                        e.dimension() == null ? "" : e.dimension().m_135782_().toString(), e.claimId(), e.refund());
            });
        }
        /** Marks the credit plots changed and resyncs every open Land Office. */
        private static void refreshOffices(@Nullable MinecraftServer server) {
            if (server == null) return;
            // Credit plots are marked changed before the menus resync, so the resync reads the
            // updated state.
            CreditPlots.changed(server);
            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                // Only players whose f_36096_ holds a LandOfficeMenu are resynced; others are left
                // alone.
                if (sp.f_36096_ instanceof LandOfficeMenu) LandOfficeMenu.sync(sp, "", true);
            }
        }
        static boolean listedAt(ServerLevel level, BlockPos office, String regionId) {
            return claims().listedAt(level, office, regionId);
        }
        static boolean claimsAllowed(ServerLevel level) {
            return claims().claimsAllowedIn(level);
        }
        static Result quotePlot(ServerPlayer player, String plotId) {
            return result(claims().quotePlot(player, plotId));
        }
        static Result quoteOpen(ServerPlayer player, String openId, int[] ground) {
            return result(claims().quoteOpen(player, openId, cuboid(player.m_284548_(), ground)));
        }
        static void purchasePlot(ServerPlayer player, String plotId, Consumer<Result> then) {
            claims().purchasePlot(player, plotId, r -> then.accept(result(r)));
        }
        static void purchaseOpen(ServerPlayer player, String openId, int[] ground, Consumer<Result> then) {
            claims().purchaseOpen(player, openId, cuboid(player.m_284548_(), ground), r -> then.accept(result(r)));
        }
        static void enlarge(ServerPlayer player, String claimId, int[] ground, Consumer<Result> then) {
            claims().enlarge(player, claimId, cuboid(player.m_284548_(), ground), r -> then.accept(result(r)));
        }
        static Result abandon(ServerPlayer player, String claimId) {
            return result(claims().abandon(player, claimId));
        }
    }
}
