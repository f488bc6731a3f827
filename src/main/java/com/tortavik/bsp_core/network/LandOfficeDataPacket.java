/*
 * Carries everything the land office screen shows from server to client: the plot list, the
 * player's balance, two flags, an optional four-int selection, a status message, an optional set
 * of per-plot coin texts, an optional office position and an admin flag. encode writes these in a
 * fixed order, and decode reads them back in that same order, so a field added to one must go in
 * at the same place in the other. Each nullable part travels as a boolean flag followed by its
 * value only when the flag is true. handle passes the decoded record to LandOfficeScreen on the
 * client.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.compat.regionguard.RegionGuardClaims;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: everything the land office screen shows. A {@code selection} is four ints or
 * {@code null}.
 */
public record LandOfficeDataPacket(List<RegionGuardClaims.Plot> plots, long balance, boolean present,
        boolean allowed, @Nullable int[] selection, String message, boolean ok,
        @Nullable CoinTexts coins, @Nullable BlockPos office, boolean admin) {

  /** Coin amounts as display text, one entry per plot in each list. */
  public record CoinTexts(String carried, List<String> price, List<String> perBlock, List<String> outline) {}

  /** Without the coin display. */
  public LandOfficeDataPacket(List<RegionGuardClaims.Plot> plots, long balance, boolean present,
      boolean allowed, @Nullable int[] selection, String message, boolean ok) {
    // Delegates with coins set to null, and that constructor in turn leaves office null and admin
    // false.
    this(plots, balance, present, allowed, selection, message, ok, null);
  }

  /**
   * Fills office with null and admin with false, so encode writes a false flag for the office and
   * a false admin flag.
   */
  public LandOfficeDataPacket(List<RegionGuardClaims.Plot> plots, long balance, boolean present,
      boolean allowed, @Nullable int[] selection, String message, boolean ok, @Nullable CoinTexts coins) {
    this(plots, balance, present, allowed, selection, message, ok, coins, null, false);
  }

  /**
   * Writes the plot count, then each plot's fields in the order decode passes them to the Plot
   * constructor, then the single fields, with a boolean before each nullable part.
   */
  public static void encode(LandOfficeDataPacket m, net.minecraft.network.FriendlyByteBuf buf) {
    buf.m_130130_(m.plots.size());
    for (RegionGuardClaims.Plot p : m.plots) {
      buf.m_130072_(p.id(), 64);
      buf.m_130072_(p.name(), 64);
      buf.writeInt(p.minX());
      buf.writeInt(p.minZ());
      buf.writeInt(p.maxX());
      buf.writeInt(p.maxZ());
      buf.writeLong(p.price());
      buf.writeLong(p.costPerBlock());
      buf.m_130130_(p.minSize());
      buf.m_130130_(p.maxSize());
      buf.writeByte(p.kind());
      buf.m_130072_(p.owner(), 64);
    }
    buf.writeLong(m.balance);
    buf.writeBoolean(m.present);
    buf.writeBoolean(m.allowed);
    // decode reads exactly four ints after a true flag, so a non-null selection must hold four
    // entries for every later field to line up.
    buf.writeBoolean(m.selection != null);
    if (m.selection != null) {
      for (int v : m.selection) {
        buf.writeInt(v);
      }
    }
    buf.m_130072_(m.message, 256);
    buf.writeBoolean(m.ok);
    buf.writeBoolean(m.coins != null);
    if (m.coins != null) {
      buf.m_130072_(m.coins.carried(), 128);
      // One triple per plot, looked up by index: if a list is shorter than plots, the missing
      // slots are sent as empty text, and entries beyond the plot count are not sent. With three
      // plots and two prices, the third price goes out as empty text.
      for (int i = 0; i < m.plots.size(); i++) {
        buf.m_130072_(i < m.coins.price().size() ? m.coins.price().get(i) : "", 64);
        buf.m_130072_(i < m.coins.perBlock().size() ? m.coins.perBlock().get(i) : "", 64);
        buf.m_130072_(i < m.coins.outline().size() ? m.coins.outline().get(i) : "", 64);
      }
    }
    buf.writeBoolean(m.office != null);
    if (m.office != null) {
      buf.m_130064_(m.office);
    }
    buf.writeBoolean(m.admin);
  }

  public static LandOfficeDataPacket decode(net.minecraft.network.FriendlyByteBuf buf) {
    // Reads at most 4096 plots; the coin loop below reuses this n, so it reads one triple for each
    // decoded plot.
    int n = Math.min(buf.m_130242_(), 4096);
    List<RegionGuardClaims.Plot> plots = new java.util.ArrayList<>(n);
    for (int i = 0; i < n; i++) {
      // Java evaluates these arguments left to right, so the reads follow encode's order: id,
      // name, the four bounds, price, cost per block, the two sizes, kind and owner.
      plots.add(new RegionGuardClaims.Plot(buf.m_130136_(64), buf.m_130136_(64), buf.readInt(), buf.readInt(),
          buf.readInt(), buf.readInt(), buf.readLong(), buf.readLong(), buf.m_130242_(), buf.m_130242_(),
          buf.readByte(), buf.m_130136_(64)));
    }
    long balance = buf.readLong();
    boolean present = buf.readBoolean();
    boolean allowed = buf.readBoolean();
    int[] sel = null;
    if (buf.readBoolean()) {
      sel = new int[] { buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt() };
    }
    String msg = buf.m_130136_(256);
    boolean ok = buf.readBoolean();
    CoinTexts coins = null;
    if (buf.readBoolean()) {
      String carried = buf.m_130136_(128);
      List<String> price = new java.util.ArrayList<>(n), per = new java.util.ArrayList<>(n),
          out = new java.util.ArrayList<>(n);
      for (int i = 0; i < n; i++) {
        price.add(buf.m_130136_(64));
        per.add(buf.m_130136_(64));
        out.add(buf.m_130136_(64));
      }
      coins = new CoinTexts(carried, price, per, out);
    }
    BlockPos office = buf.readBoolean() ? buf.m_130135_() : null;
    boolean admin = buf.readBoolean();
    return new LandOfficeDataPacket(plots, balance, present, allowed, sel, msg, ok, coins, office, admin);
  }

  /**
   * enqueueWork queues the call on the main thread, and DistExecutor runs LandOfficeScreen.receive
   * only on the client dist.
   */
  public static void handle(LandOfficeDataPacket m, Supplier<NetworkEvent.Context> ctx) {
    ctx.get().enqueueWork(() -> net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
        net.minecraftforge.api.distmarker.Dist.CLIENT,
        () -> () -> com.tortavik.bsp_core.client.LandOfficeScreen.receive(m)));
    ctx.get().setPacketHandled(true);
  }
}
