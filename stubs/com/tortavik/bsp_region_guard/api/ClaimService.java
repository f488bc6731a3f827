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

import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.event.ClaimAbandonedEvent;
import com.tortavik.bsp_region_guard.api.event.ClaimPurchasedEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;

/**
 * Regions per dimension, saved with the world (as {@code bsp_region_guard} saved data): plots and open
 * areas are listed with {@link #listPlot} and {@link #listOpenArea} (Region Guard's own commands do that
 * in the real mod); buying turns land into a claim of the buyer. Region Guard has no currency of its
 * own here: it charges and refunds through BSP-Core's bank API as "Region Guard", as the real mod does,
 * so the Land Office's store credit window applies.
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

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Id", id);
            t.m_128359_("Name", name);
            t.m_128359_("Type", type);
            t.m_128385_("Bounds", new int[] {bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ()});
            t.m_128356_("Price", price);
            t.m_128356_("CostPerBlock", costPerBlock);
            t.m_128405_("MinSize", minSize);
            t.m_128405_("MaxSize", maxSize);
            if (office != null) t.m_128356_("Office", office.m_121878_());
            if (owner != null) t.m_128362_("Owner", owner);
            if (ownerName != null) t.m_128359_("OwnerName", ownerName);
            t.m_128356_("Paid", paid);
            return t;
        }

        static Region load(CompoundTag t) {
            int[] b = t.m_128465_("Bounds");
            Region r = new Region(t.m_128461_("Id"), t.m_128461_("Name"), t.m_128461_("Type"),
                    new Cuboid(b[0], b[1], b[2], b[3], b[4], b[5]), t.m_128454_("Price"), t.m_128454_("CostPerBlock"),
                    t.m_128451_("MinSize"), t.m_128451_("MaxSize"),
                    t.m_128441_("Office") ? BlockPos.m_122022_(t.m_128454_("Office")) : null);
            r.owner = t.m_128403_("Owner") ? t.m_128342_("Owner") : null;
            r.ownerName = t.m_128441_("OwnerName") ? t.m_128461_("OwnerName") : null;
            r.paid = t.m_128454_("Paid");
            return r;
        }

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

    /** The world's regions by dimension, and the last claim number given. */
    static final class Saved extends SavedData {
        final Map<String, Map<String, Region>> byLevel = new LinkedHashMap<>();
        int claimCounter;

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            byLevel.forEach((dim, regions) -> regions.values().forEach(r -> {
                CompoundTag t = r.save();
                t.m_128359_("Dim", dim);
                list.add(t);
            }));
            tag.m_128365_("Regions", list);
            tag.m_128405_("ClaimCounter", claimCounter);
            return tag;
        }

        static Saved load(CompoundTag tag) {
            Saved saved = new Saved();
            ListTag list = tag.m_128437_("Regions", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.m_128728_(i);
                Region r = Region.load(t);
                saved.byLevel.computeIfAbsent(t.m_128461_("Dim"), k -> new LinkedHashMap<>()).put(r.id, r);
            }
            saved.claimCounter = tag.m_128451_("ClaimCounter");
            return saved;
        }
    }

    private final Map<UUID, Cuboid> selections = new LinkedHashMap<>();

    ClaimService() {}

    private static Saved saved(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(Saved::load, Saved::new, "bsp_region_guard");
    }

    private synchronized Map<String, Region> regions(ServerLevel level) {
        Saved saved = saved(level);
        saved.m_77762_();
        return saved.byLevel.computeIfAbsent(level.m_46472_().m_135782_().toString(), k -> new LinkedHashMap<>());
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

    /** Stand-in-only: what region {@code id} is, whose, and where. */
    public String describe(ServerLevel level, String id) {
        Region r = region(level, id);
        if (r == null) return "No region " + id;
        return r.id + ": " + r.type + (r.ownerName == null ? "" : " of " + r.ownerName) + ", " + r.bounds.minX() + " "
                + r.bounds.minZ() + " to " + r.bounds.maxX() + " " + r.bounds.maxZ() + (r.paid > 0 ? ", paid " + r.paid : "");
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

    /**
     * Charges the player {@code price} through BSP-Core's bank as "Region Guard", then runs {@code paid};
     * refused when the balance (with any store credit the Land Office opened) is short or the bank says no.
     * Nothing to pay is no charge.
     */
    private static void charge(ServerPlayer player, long price, String reason, Consumer<ClaimResult> then, Runnable paid) {
        if (price <= 0) {
            paid.run();
            return;
        }
        if (BspBank.balance(player.f_8924_, player.m_20148_()) < price) {
            then.accept(ClaimResult.fail("You can't afford that: it costs " + price + "."));
            return;
        }
        BspBank.charge(player.f_8924_, player.m_20148_(), price, "Region Guard", reason, ok -> {
            if (ok) paid.run();
            else then.accept(ClaimResult.fail("The payment was refused."));
        });
    }

    /** Buys a plot for sale: it is paid for, then it becomes the player's claim. */
    public void purchasePlot(ServerPlayer player, String plotId, Consumer<ClaimResult> then) {
        ClaimResult quote = quotePlot(player, plotId);
        if (!quote.ok()) {
            then.accept(quote);
            return;
        }
        Region r = region(player.m_284548_(), plotId);
        charge(player, quote.price(), "plot " + r.name, then, () -> {
            claim(player, r, quote.price());
            MinecraftForge.EVENT_BUS.post(new ClaimPurchasedEvent(player));
            then.accept(new ClaimResult(true, "You bought " + r.name + ".", r.id, quote.price()));
        });
    }

    /** Claims {@code ground} in an open area, once paid for; the claim keeps the area's price per block. */
    public void purchaseOpen(ServerPlayer player, String openId, Cuboid ground, Consumer<ClaimResult> then) {
        ClaimResult quote = quoteOpen(player, openId, ground);
        if (!quote.ok()) {
            then.accept(quote);
            return;
        }
        Region area = region(player.m_284548_(), openId);
        charge(player, quote.price(), "land in " + area.name, then, () -> {
            String id;
            synchronized (this) {
                id = "claim_" + ++saved(player.m_284548_()).claimCounter;
                regions(player.m_284548_()).put(id, new Region(id, id, "claim", ground, 0L, area.costPerBlock, 0, 0, null));
            }
            claim(player, region(player.m_284548_(), id), quote.price());
            MinecraftForge.EVENT_BUS.post(new ClaimPurchasedEvent(player));
            then.accept(new ClaimResult(true, "You claimed " + ground.columns() + " blocks.", id, quote.price()));
        });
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
            long price = (ground.columns() - r.bounds.columns()) * r.costPerBlock;
            charge(player, price, "enlarging " + r.name, then, () -> {
                synchronized (this) {
                    r.bounds = ground;
                    r.paid += price;
                }
                saved(player.m_284548_()).m_77762_();
                then.accept(new ClaimResult(true, "Your claim now covers " + ground.columns() + " blocks.", claimId, price));
            });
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
        if (refund > 0) BspBank.credit(player.f_8924_, player.m_20148_(), refund, "Region Guard", "refund, " + r.name, ok -> {});
        MinecraftForge.EVENT_BUS.post(new ClaimAbandonedEvent(player, player.m_9236_().m_46472_(), claimId, refund));
        return new ClaimResult(true, "You gave up " + r.name + ".", claimId, refund);
    }
}
