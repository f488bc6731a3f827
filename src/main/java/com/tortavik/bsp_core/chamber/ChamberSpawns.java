/*
 * Denies natural and chunk-generation spawn placement at positions inside a formed tank.
 * insideFormedTank scans downward for the first tank block, follows its part entity to the master,
 * and checks the position against that master's cavity bounds.
 */
package com.tortavik.bsp_core.chamber;

import com.tortavik.bsp_core.tank.TankPartBlockEntity;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Blocks natural and chunk-generation spawns inside formed tanks.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ChamberSpawns {
  private ChamberSpawns() {
  }

  @SubscribeEvent
  public static void onSpawnPlacementCheck(net.minecraftforge.event.entity.living.MobSpawnEvent.SpawnPlacementCheck event) {
    // Natural and chunk-gen spawns only.
    var type = event.getSpawnType();
    if ((type == net.minecraft.world.entity.MobSpawnType.NATURAL
        || type == net.minecraft.world.entity.MobSpawnType.CHUNK_GENERATION)
        && insideFormedTank(event.getLevel(), event.getPos())) {
      event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
    }
  }

  /** True when pos lies strictly inside a formed tank, found through the first tank block
   *  below it. */
  public static boolean insideFormedTank(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
    var below = pos.m_122032_();
    for (int col = 0; col < com.tortavik.bsp_core.tank.TankStructure.maxSide(); col++) {
      // The first step already lands one block below pos, so the scan covers maxSide() blocks
      // beneath it.
      below.m_122184_(0, -1, 0);
      var bs = level.m_8055_(below);
      if (!(bs.m_60734_() instanceof com.tortavik.bsp_core.tank.TankBlock)) {
        continue;
      }
      // Only the first tank block found decides; an unformed one ends the search as not inside.
      if (!bs.m_61143_(com.tortavik.bsp_core.tank.TankBlock.FORMED)) {
        return false;
      }
      if (!(level.m_7702_(below) instanceof TankPartBlockEntity me && me.master() != null)) {
        return false;
      }
      if (!(level.m_7702_(me.master()) instanceof TankPartBlockEntity mb) || mb.master() == null) {
        return false;
      }
      net.minecraft.core.BlockPos m = mb.master();
      // With the master at y=10 and h=5, dy must be 1 to 3, so only y 11 to 13 count, excluding
      // the walls.
      int dx = pos.m_123341_() - m.m_123341_(), dy = pos.m_123342_() - m.m_123342_(), dz = pos.m_123343_() - m.m_123343_();
      return dx > 0 && dy > 0 && dz > 0
          && dx < mb.w() - 1 && dy < mb.h() - 1 && dz < mb.d() - 1;
    }
    // No tank block within range below, so pos is not inside a tank.
    return false;
  }
}
