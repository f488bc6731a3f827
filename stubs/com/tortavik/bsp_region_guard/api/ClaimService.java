// Stand-in for Region Guard's ClaimService (plots for sale, open areas and players' claims): only the members bsp_core calls.
package com.tortavik.bsp_region_guard.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.event.ClaimAbandonedEvent;
import com.tortavik.bsp_region_guard.api.event.ClaimPurchasedEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * Regions kept in memory, per dimension: plots and open areas are listed with {@link #listPlot} and
 * {@link #listOpenArea} (Region Guard's own commands do that in the real mod); buying turns land into
 * a claim of the buyer. No money changes hands here: Region Guard's currency is not stood in.
 */
public final class ClaimService {

    /** A plot or an open area on offer. */
    public record Listing(String id, String name, Cuboid bounds, long price, long costPerBlock, int minSize, int maxSize) {}

    /** A region near a place: {@code type} is "plot", "open" or "claim". */
    public record Nearby(String id, String name, String type, @Nullable UUID owner, @Nullable String ownerName, Cuboid bounds) {}

    static final class Region {
        final String id;
        final String name;
        String type;
        Cuboid bounds;
        final long price;
        final long costPerBlock;
        final int minSize;
        final int maxSize;
        @Nullable final BlockPos office;
        @Nullable UUID owner;
        @Nullable String ownerName;
        long paid;

        Region(String id, String name, String type, Cuboid bounds, long price, long costPerBlock, int minSize, int maxSize,
               @Nullable BlockPos office) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.bounds = bounds;
            this.price = price;
            this.costPerBlock = costPerBlock;
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.office = office;
        }

        Listing listing() { return new Listing(id, name, bounds, price, costPerBlock, minSize, maxSize); }
    }

    private final Map<String, Map<String, Region>> byLevel = new LinkedHashMap<>();
    private final Map<UUID, Cuboid> selections = new LinkedHashMap<>();
    private int claimCounter;

    ClaimService() {}

    private synchronized Map<String, Region> regions(ServerLevel level) {
        return byLevel.computeIfAbsent(level.m_46472_().m_135782_().toString(), k -> new LinkedHashMap<>());
    }

    @Nullable
    synchronized Region region(ServerLevel level, String id) { return regions(level).get(id); }

    /** Stand-in-only: puts a plot up for sale at {@code price}, listed at {@code office} (null: everywhere). */
    public synchronized void listPlot(ServerLevel level, String id, String name, Cuboid bounds, long price, @Nullable BlockPos office) {
        regions(level).put(id, new Region(id, name, "plot", bounds, price, 0L, 0, 0, office));
    }

    /** Stand-in-only: opens an area where players claim from {@code minSize} to {@code maxSize} columns. */
    public synchronized void listOpenArea(ServerLevel level, String id, String name, Cuboid bounds, long costPerBlock,
                                          int minSize, int maxSize, @Nullable BlockPos office) {
        regions(level).put(id, new Region(id, name, "open", bounds, 0L, costPerBlock, minSize, maxSize, office));
    }

    /** Stand-in-only: sets a player's wand selection. */
    public synchronized void select(ServerPlayer player, @Nullable Cuboid selection) {
        if (selection == null) selections.remove(player.m_20148_());
        else selections.put(player.m_20148_(), selection);
    }

    /** Whether prices are in the server's coins: no currency is stood in. */
    public boolean paysInCoins() { return false; }

    /** The text for an amount. */
    public String priceText(ServerLevel level, String regionId, long amount) { return Long.toString(amount); }

    private synchronized List<Listing> of(ServerLevel level, String type, @Nullable BlockPos office, boolean anyOffice) {
        List<Listing> out = new ArrayList<>();
        for (Region r : regions(level).values()) {
            if (r.type.equals(type) && (anyOffice || r.office == null || r.office.equals(office))) out.add(r.listing());
        }
        return out;
    }

    /** Every plot for sale in the level. */
    public List<Listing> plotsForSale(ServerLevel level) { return of(level, "plot", null, true); }

    /** The plots for sale listed at {@code office}. */
    public List<Listing> plotsForSale(ServerLevel level, BlockPos office) { return of(level, "plot", office, false); }

    /** Every open area in the level. */
    public List<Listing> openAreas(ServerLevel level) { return of(level, "open", null, true); }

    /** The open areas listed at {@code office}. */
    public List<Listing> openAreas(ServerLevel level, BlockPos office) { return of(level, "open", office, false); }

    /** Whether {@code regionId} is listed at {@code office}. */
    public boolean listedAt(ServerLevel level, BlockPos office, String regionId) {
        Region r = region(level, regionId);
        return r != null && (r.office == null || r.office.equals(office));
    }

    /** The ids of the player's claims in the level. */
    public synchronized List<String> claimsOf(ServerLevel level, UUID player) {
        List<String> out = new ArrayList<>();
        for (Region r : regions(level).values()) if (r.type.equals("claim") && player.equals(r.owner)) out.add(r.id);
        return out;
    }

    /** The regions overlapping {@code area}. */
    public synchronized List<Nearby> claimsNear(ServerLevel level, Cuboid area) {
        List<Nearby> out = new ArrayList<>();
        for (Region r : regions(level).values()) {
            if (r.bounds.overlapsXZ(area)) out.add(new Nearby(r.id, r.name, r.type, r.owner, r.ownerName, r.bounds));
        }
        return out;
    }

    /** The player's wand selection, or null. */
    @Nullable
    public synchronized Cuboid selection(ServerPlayer player) { return selections.get(player.m_20148_()); }

    /** Whether claims may be made in the level: everywhere here. */
    public boolean claimsAllowedIn(ServerLevel level) { return true; }

    /** What buying a plot for sale costs. */
    public ClaimResult quotePlot(ServerPlayer player, String plotId) {
        Region r = region(player.m_284548_(), plotId);
        if (r == null || !r.type.equals("plot")) return ClaimResult.fail("That plot is not for sale.");
        return new ClaimResult(true, "Plot " + r.name + " costs " + r.price + ".", null, r.price);
    }

    /** What claiming {@code ground} in an open area costs. */
    public ClaimResult quoteOpen(ServerPlayer player, String openId, Cuboid ground) {
        Region r = region(player.m_284548_(), openId);
        if (r == null || !r.type.equals("open")) return ClaimResult.fail("There is no such open area.");
        if (!r.bounds.containsXZ(ground)) return ClaimResult.fail("The land must lie inside " + r.name + ".");
        long size = ground.columns();
        if (size < r.minSize || r.maxSize > 0 && size > r.maxSize) {
            return ClaimResult.fail("A claim here is " + r.minSize + " to " + r.maxSize + " blocks.");
        }
        synchronized (this) {
            for (Region o : regions(player.m_284548_()).values()) {
                if (o.type.equals("claim") && o.bounds.overlapsXZ(ground)) return ClaimResult.fail("That land is already claimed.");
            }
        }
        long price = size * r.costPerBlock;
        return new ClaimResult(true, size + " blocks cost " + price + ".", null, price);
    }

    /** Buys a plot for sale: it becomes the player's claim. */
    public void purchasePlot(ServerPlayer player, String plotId, Consumer<ClaimResult> then) {
        ClaimResult quote = quotePlot(player, plotId);
        if (quote.ok()) {
            Region r = region(player.m_284548_(), plotId);
            claim(player, r, quote.price());
            quote = new ClaimResult(true, "You bought " + r.name + ".", r.id, quote.price());
            MinecraftForge.EVENT_BUS.post(new ClaimPurchasedEvent(player));
        }
        then.accept(quote);
    }

    /** Claims {@code ground} in an open area. */
    public void purchaseOpen(ServerPlayer player, String openId, Cuboid ground, Consumer<ClaimResult> then) {
        ClaimResult quote = quoteOpen(player, openId, ground);
        if (quote.ok()) {
            String id;
            synchronized (this) {
                id = "claim_" + ++claimCounter;
                regions(player.m_284548_()).put(id, new Region(id, id, "claim", ground, 0L, 0L, 0, 0, null));
            }
            claim(player, region(player.m_284548_(), id), quote.price());
            quote = new ClaimResult(true, "You claimed " + ground.columns() + " blocks.", id, quote.price());
            MinecraftForge.EVENT_BUS.post(new ClaimPurchasedEvent(player));
        }
        then.accept(quote);
    }

    private synchronized void claim(ServerPlayer player, Region r, long paid) {
        r.type = "claim";
        r.owner = player.m_20148_();
        r.ownerName = player.m_36316_().getName();
        r.paid += paid;
    }

    /** Grows the player's claim to {@code ground}, which must hold the old bounds. */
    public void enlarge(ServerPlayer player, String claimId, Cuboid ground, Consumer<ClaimResult> then) {
        Region r = region(player.m_284548_(), claimId);
        if (r == null || !r.type.equals("claim") || !player.m_20148_().equals(r.owner)) {
            then.accept(ClaimResult.fail("That is not your claim."));
        } else if (!ground.containsXZ(r.bounds)) {
            then.accept(ClaimResult.fail("The new land must hold the old."));
        } else {
            synchronized (this) {
                r.bounds = ground;
            }
            then.accept(new ClaimResult(true, "Your claim now covers " + ground.columns() + " blocks.", claimId, 0L));
        }
    }

    /** Gives the claim up; part of what was paid comes back. */
    public ClaimResult abandon(ServerPlayer player, String claimId) {
        Region r = region(player.m_284548_(), claimId);
        if (r == null || !r.type.equals("claim") || !Objects.equals(player.m_20148_(), r.owner)) {
            return ClaimResult.fail("That is not your claim.");
        }
        synchronized (this) {
            regions(player.m_284548_()).remove(claimId);
        }
        long refund = r.paid * RegionGuardConfig.getOr(RegionGuardConfig.CLAIM_REFUND_PERCENT, 50) / 100;
        MinecraftForge.EVENT_BUS.post(new ClaimAbandonedEvent(player, player.m_9236_().m_46472_(), claimId, refund));
        return new ClaimResult(true, "You gave up " + r.name + ".", claimId, refund);
    }
}
