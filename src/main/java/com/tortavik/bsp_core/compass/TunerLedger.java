package com.tortavik.bsp_core.compass;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Which placed {@link CompassTunerBlockEntity tuners} belong to which player, kept even while the
 * owner is offline. One global ledger, stored with the overworld: {@link GlobalPos} already names
 * the dimension.
 */
public class TunerLedger extends SavedData {

  private static final String DATA_NAME = "bsp_core_compass_tuners";

  private final Map<GlobalPos, UUID> tuners = new HashMap<>();

  public static TunerLedger get(MinecraftServer server) {
    // Always fetched from the same level's storage, so every dimension shares this one ledger.
    return server.m_129783_().m_8895_()
        .m_164861_(TunerLedger::load, TunerLedger::new, DATA_NAME);
  }

  /** Record a fresh placement. An existing entry is overwritten rather than double-counted. */
  public void put(GlobalPos pos, UUID owner) {
    // The old owner is returned; a new position (null) or a changed owner marks the data dirty,
    // and a repeat put does not.
    if (!owner.equals(tuners.put(pos, owner))) {
      m_77762_();
    }
  }

  /** Record a break. No-ops cheaply for positions that were never ledgered. */
  public void remove(GlobalPos pos) {
    if (tuners.remove(pos) != null) {
      m_77762_();
    }
  }

  /**
   * How many {@link CompassTunerBlockEntity tuners} the player owns, counted against the world
   * rather than the map: entries whose block is no longer a tuner, or whose dimension is gone, are
   * pruned first. An entry in an unloaded chunk still counts.
   */
  public int count(MinecraftServer server, UUID owner) {
    // Only the asking owner's entries are checked; others stay untouched.
    tuners.entrySet().removeIf(e -> {
      if (!e.getValue().equals(owner)) {
        return false;
      }
      ServerLevel level = server.m_129880_(e.getKey().m_122640_());
      // The block is only checked when its chunk is loaded, so a tuner in an unloaded chunk is
      // kept and counted.
      boolean gone = level == null
          || level.m_46749_(e.getKey().m_122646_())
              && !(level.m_7702_(e.getKey().m_122646_()) instanceof CompassTunerBlockEntity);
      if (gone) {
        // Pruning changes what gets saved, so the ledger is marked dirty.
        m_77762_();
      }
      return gone;
    });
    return count(owner);
  }

  /** Counts only; call after {@link #count(MinecraftServer, UUID)} has pruned. */
  public int count(UUID owner) {
    int n = 0;
    for (UUID o : tuners.values()) {
      if (o.equals(owner)) {
        n++;
      }
    }
    return n;
  }

  @Override
  public CompoundTag m_7176_(CompoundTag tag) {
    ListTag list = new ListTag();
    tuners.forEach((pos, owner) -> {
      CompoundTag e = new CompoundTag();
      e.m_128359_("Dim", pos.m_122640_().m_135782_().toString());
      // Stored as one packed long and unpacked again with BlockPos.m_122022_ on load.
      e.m_128356_("Pos", pos.m_122646_().m_121878_());
      e.m_128362_("Owner", owner);
      list.add(e);
    });
    tag.m_128365_("Tuners", list);
    return tag;
  }

  private static TunerLedger load(CompoundTag tag) {
    TunerLedger ledger = new TunerLedger();
    // 10 is the NBT compound type; list entries of other types are skipped.
    for (Tag raw : tag.m_128437_("Tuners", 10)) {
      CompoundTag e = (CompoundTag) raw;
      ResourceLocation dim = ResourceLocation.m_135820_(e.m_128461_("Dim"));
      // Entries with an unparseable dimension or no owner are dropped on load.
      if (dim != null && e.m_128403_("Owner")) {
        ledger.tuners.put(
            GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dim),
                BlockPos.m_122022_(e.m_128454_("Pos"))),
            e.m_128342_("Owner"));
      }
    }
    return ledger;
  }
}
