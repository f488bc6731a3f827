// Stand-in for Minecraft's BlockPlaceContext (a player placing a block): only the members bsp_core calls.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {

    private final Level level;
    @Nullable
    private final Player player;
    private final BlockPos clickedPos;
    private final ItemStack stack;
    private final Direction face;

    /** The block goes where the click hit when that block can be replaced, else next to it on the face hit. */
    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.level = level;
        this.player = player;
        this.stack = stack;
        this.face = hit.m_82434_();
        BlockPos at = hit.m_82425_();
        this.clickedPos = level.m_8055_(at).m_247087_() ? at : at.m_121945_(hit.m_82434_());
    }

    /** A player placing the block in the hand in the player's own level. */
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this(player.m_9236_(), player, hand, stack, hit);
    }

    /** getClickedPos: where the block goes. */
    @Override
    public BlockPos m_8083_() { return clickedPos; }

    /** getPlayer. */
    @Nullable
    public Player m_43723_() { return player; }

    /** getItemInHand: the stack being placed. */
    public ItemStack m_43722_() { return stack; }

    /** getLevel. */
    public Level m_43725_() { return level; }

    /** getClickedFace: the face of the block clicked. */
    public Direction m_43719_() { return face; }

    /** getNearestLookingDirection: the way the player faces (north without a player). */
    public Direction m_7820_() { return m_8125_(); }

    /** getHorizontalDirection: the way the player faces (north without a player). */
    public Direction m_8125_() { return player == null ? Direction.NORTH : player.facing(); }
}
