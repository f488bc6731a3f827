// Stand-in for Minecraft's UseOnContext (a player using an item on a block): only the members bsp_core calls.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {

    private final Level level;
    @Nullable
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockHitResult hit;

    public UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.hit = hit;
    }

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this(player.m_9236_(), player, hand, player.m_21120_(hand), hit);
    }

    /** getClickedPos. */
    public BlockPos m_8083_() { return hit.m_82425_(); }

    /** getClickedFace. */
    public Direction m_43719_() { return hit.m_82434_(); }

    /** getPlayer. */
    @Nullable
    public Player m_43723_() { return player; }

    /** getLevel. */
    public Level m_43725_() { return level; }

    /** getItemInHand. */
    public ItemStack m_43722_() { return stack; }

    /** Stand-in-only: the hit the use came from. */
    public BlockHitResult hit() { return hit; }

    /** getHand. */
    public InteractionHand m_43724_() { return hand; }

    /** isSecondaryUseActive: the player sneaks. */
    public boolean m_7078_() { return player != null && player.m_36341_(); }

    /** getHorizontalDirection: the way the player faces (north without a player). */
    public Direction m_8125_() { return player == null ? Direction.NORTH : player.facing(); }
}
