// Stand-in for Minecraft's GameTestHelper: what a GameTest reaches its world through. Plain: Minecraft's GameTest
// server is not rebuilt, so nothing here schedules or judges a test; positions are relative to an origin in a level.
package net.minecraft.gametest.framework;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A GameTest's view of its level, with positions relative to the test's origin. */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** getLevel */
    public ServerLevel m_177100_() { return level; }

    /** absolutePos */
    public BlockPos m_177449_(BlockPos pos) { return origin.m_7918_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }

    /** setBlock */
    public void m_177245_(BlockPos pos, Block block) { m_177252_(pos, block.m_49966_()); }

    /** setBlock */
    public void m_177252_(BlockPos pos, BlockState state) { level.m_7731_(m_177449_(pos), state, 3); }

    /** getBlockState */
    public BlockState m_177232_(BlockPos pos) { return level.m_8055_(m_177449_(pos)); }

    /** getBlockEntity */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T m_177347_(BlockPos pos) { return (T) level.m_7702_(m_177449_(pos)); }

    /** makeMockPlayer */
    public Player m_177368_() { throw new UnsupportedOperationException("GameTests do not run in the stand-in"); }

    /** spawn */
    public <E extends Entity> E m_177176_(EntityType<E> type, BlockPos pos) {
        throw new UnsupportedOperationException("GameTests do not run in the stand-in");
    }

    /** assertTrue */
    public void m_246336_(boolean ok, String why) { if (!ok) throw new GameTestAssertException(why); }

    /** assertFalse */
    public void m_277053_(boolean bad, String why) { if (bad) throw new GameTestAssertException(why); }

    /** fail */
    public void m_177284_(String why) { throw new GameTestAssertException(why); }

    /** assertBlockPresent */
    public void m_177208_(Block block, BlockPos pos) {
        if (!m_177232_(pos).m_60713_(block)) throw new GameTestAssertException("expected " + block + " at " + pos);
    }

    /** assertBlockNotPresent */
    public void m_177341_(Block block, BlockPos pos) {
        if (m_177232_(pos).m_60713_(block)) throw new GameTestAssertException("expected no " + block + " at " + pos);
    }

    /** assertItemEntityPresent: plain, item entities are not looked for. */
    public void m_177194_(Item item, BlockPos pos, double range) {
        throw new UnsupportedOperationException("GameTests do not run in the stand-in");
    }

    /** useBlock: plain, the player's use is not played. */
    public void m_246440_(BlockPos pos, Player player) {
        throw new UnsupportedOperationException("GameTests do not run in the stand-in");
    }

    /** succeed */
    public void m_177412_() {}

    /** succeedWhen: plain, the check runs once. */
    public void m_177361_(Runnable check) { check.run(); }

    /** succeedIf: plain, the check runs once. */
    public void m_177423_(Runnable check) { check.run(); }

    /** runAfterDelay: plain, the step runs at once. */
    public void m_177306_(long ticks, Runnable step) { step.run(); }

    /** startSequence */
    public GameTestSequence m_177425_() { return new GameTestSequence(); }
}
