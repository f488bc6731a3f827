package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.chunk.ChunkLedger;
import com.tortavik.bsp_core.link.Links;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** A cached anchor: a totem, its owner when cached, and the editors it extended to then. */
public record Anchor(GlobalPos totem, @Nullable UUID owner, Set<UUID> editors) {

  /**
   * The copy means later changes to the caller's set do not reach the anchor. Set.copyOf also
   * rejects null elements.
   */
  public Anchor {
    editors = Set.copyOf(editors);
  }

  /** An anchor for the totem, with the editors of {@code access}, or none if it is null. */
  public static Anchor of(GlobalPos totem, UUID owner, PlasmaAccess access) {
    // A null access gives no editors, so the anchor is not known() and hold answers STALE.
    return new Anchor(totem, owner, access == null ? Set.of() : access.editors);
  }

  /** Whether an owner and at least one editor were cached. */
  public boolean known() {
    // hold treats an anchor lacking either the owner or editors as STALE.
    return owner != null && !editors.isEmpty();
  }

  /** Whether {@code ids} is not empty and every one of them is a cached editor. */
  public boolean covers(Collection<UUID> ids) {
    // An empty collection is never covered, so hold with no inhabitants answers OUTSIDERS, not
    // HOLDS.
    return !ids.isEmpty() && editors.containsAll(ids);
  }

  /** Whether the ledger names an owner for the totem other than the cached one. An unknown current
   *  owner does not count as a change. */
  public boolean changedHands(@Nullable MinecraftServer server) {
    UUID now = ownerNow(server);
    // A missing ledger entry gives null, which leaves the cached owner standing.
    return now != null && !now.equals(owner);
  }

  /** The totem's owner according to the chunk ledger, or {@code null} without a server or a ledger
   *  entry. */
  @Nullable
  public UUID ownerNow(@Nullable MinecraftServer server) {
    if (server == null) return null;
    var totem = ChunkLedger.get(server).totems.get(this.totem);
    return totem == null ? null : totem.owner;
  }

  /** The outcome of {@link #hold}. */
  public enum Hold {
    /** The anchor is current and its editors cover everyone asked about. */
    HOLDS,
    /** The anchor is unknown, changed hands, or its live totem has another owner. */
    STALE,
    /** The anchor is current, but its editors do not cover everyone asked about. */
    OUTSIDERS
  }

  /** Judges the anchor against {@code inhabitants}: first by the cache and the ledger, then, if the
   *  totem is loaded, by the live block entity's owner and editors. */
  public Hold hold(@Nullable MinecraftServer server, Collection<UUID> inhabitants) {
    // Staleness is checked before coverage, so a stale anchor is never reported as OUTSIDERS.
    if (!known() || changedHands(server)) return Hold.STALE;
    if (!covers(inhabitants)) return Hold.OUTSIDERS;
    Live live = live(server);
    // Without a loaded totem the cached answer stands.
    if (live == null) return Hold.HOLDS;
    // owner is non-null here because known() passed.
    if (!live.owner().equals(owner)) return Hold.STALE;
    // Once the totem is loaded, its live editors must also cover the inhabitants. The cached
    // editors alone are not enough.
    return !live.editors().containsAll(inhabitants) ? Hold.OUTSIDERS : Hold.HOLDS;
  }

  /** Whether {@link #hold} answers {@link Hold#HOLDS}. */
  public boolean holdsFor(@Nullable MinecraftServer server, Collection<UUID> inhabitants) {
    return hold(server, inhabitants) == Hold.HOLDS;
  }

  /** The owner and editors of the live totem behind the anchor. */
  private record Live(UUID owner, Set<UUID> editors) {}

  /** Reads the live totem, or {@code null} without a server, a loaded chunk, a totem block entity
   *  there, or an owner on it. */
  @Nullable
  private Live live(@Nullable MinecraftServer server) {
    if (server == null) return null;
    ServerLevel level = server.m_129880_(totem.m_122640_());
    // An unloaded chunk yields null rather than a read of the block entity there.
    if (level == null || !level.m_46749_(totem.m_122646_())) return null;
    if (!(level.m_7702_(totem.m_122646_()) instanceof ShatterTotemBlockEntity be)
        || be.getOwner().isEmpty()) return null;
    return new Live(be.getOwner().get().uuid(), PlasmaAccess.of(be).editors);
  }

  /** Picks the best non-null anchor: one covering {@code joined} beats one that doesn't, then the
   *  higher order wins, and on a tie the one at the same totem as {@code bond}. Returns
   *  {@code null} if there is none. */
  @Nullable
  public static Anchor pick(
      List<Anchor> anchors, List<Integer> orders, Collection<UUID> joined, @Nullable Anchor bond) {
    // The first non-null anchor is always taken through best == null, so orders below -1 still
    // count.
    Anchor best = null;
    int bestOrder = -1;
    boolean bestEnters = false;
    boolean bestBonded = false;
    for (int i = 0; i < anchors.size(); i++) {
      Anchor a = anchors.get(i);
      if (a == null) continue;
      boolean enters = a.covers(joined);
      boolean bonded = bond != null && bond.totem().equals(a.totem());
      // Anchors without an order count as order 0.
      int order = i < orders.size() ? orders.get(i) : 0;
      // A covering anchor is never replaced by one that does not cover. Among equals, a higher
      // order wins. At the same order, only a bonded anchor displaces an unbonded one; otherwise
      // the earlier anchor is kept.
      if (best == null
          || (enters && !bestEnters)
          || (enters == bestEnters
              && (order > bestOrder || (order == bestOrder && bonded && !bestBonded)))) {
        best = a;
        bestOrder = order;
        bestEnters = enters;
        bestBonded = bonded;
      }
    }
    return best;
  }

  /**
   * Owner and Editors are cleared first, so a null anchor, or one without an owner, leaves no
   * values from an earlier save.
   */
  public static void save(CompoundTag tag, String key, @Nullable Anchor anchor) {
    Links.save(tag, key, anchor == null ? null : anchor.totem);
    tag.m_128473_(key + "Owner");
    tag.m_128473_(key + "Editors");
    if (anchor == null) return;
    if (anchor.owner != null) tag.m_128362_(key + "Owner", anchor.owner);
    // Each editor is stored as two longs: most, then least significant bits.
    long[] bits = new long[anchor.editors.size() * 2];
    int i = 0;
    for (UUID id : anchor.editors) {
      bits[i++] = id.getMostSignificantBits();
      bits[i++] = id.getLeastSignificantBits();
    }
    tag.m_128388_(key + "Editors", bits);
  }

  /** Reads an anchor written by {@link #save}, or {@code null} if no totem is stored. */
  @Nullable
  public static Anchor load(CompoundTag tag, String key) {
    GlobalPos totem = Links.load(tag, key);
    if (totem == null) return null;
    // A missing Owner key gives a null owner, so the loaded anchor is not known().
    UUID owner = tag.m_128403_(key + "Owner") ? tag.m_128342_(key + "Owner") : null;
    Set<UUID> editors = new HashSet<>();
    long[] bits = tag.m_128467_(key + "Editors");
    // A trailing unpaired long is ignored.
    for (int i = 0; i + 1 < bits.length; i += 2) editors.add(new UUID(bits[i], bits[i + 1]));
    return new Anchor(totem, owner, editors);
  }

  /** Removes the anchor's keys under {@code key}. */
  public static void strip(CompoundTag tag, String key) {
    tag.m_128473_(key + "Dim");
    tag.m_128473_(key + "Pos");
    tag.m_128473_(key + "Owner");
    tag.m_128473_(key + "Editors");
  }

}
