// Stand-in for Minecraft's BlockItem (the item that places a block): only the members bsp_core calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {

    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    /** Named as its block is: "block.namespace.path". */
    @Override
    public String descriptionId() { return block.descriptionId(); }

    /**
     * place: the block goes where the context says when that spot can be replaced, its placer is told
     * (setPlacedBy), and one item is used up unless the player is in creative mode.
     */
    public InteractionResult m_40576_(BlockPlaceContext ctx) {
        Level level = ctx.m_43725_();
        BlockPos pos = ctx.m_8083_();
        BlockState state = level.m_8055_(pos).m_247087_() ? block.m_5573_(ctx) : null;
        if (state == null || !m_40610_(ctx, state)) return InteractionResult.FAIL;
        block.m_6402_(level, pos, state, ctx.m_43723_(), ctx.m_43722_());
        if (ctx.m_43723_() == null || !ctx.m_43723_().m_7500_()) ctx.m_43722_().m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** appendHoverText: the block's own tooltip lines. */
    @Override
    public void m_7373_(ItemStack stack, @javax.annotation.Nullable Level level, java.util.List<net.minecraft.network.chat.Component> lines,
                        TooltipFlag flag) {
        block.m_5871_(stack, level, lines, flag);
    }

    /** placeBlock: sets the state where the block goes; false refuses the place. */
    protected boolean m_40610_(BlockPlaceContext ctx, BlockState state) {
        return ctx.m_43725_().m_7731_(ctx.m_8083_(), state, 11);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        return m_40576_(new BlockPlaceContext(ctx.m_43725_(), ctx.m_43723_(), ctx.m_43724_(), ctx.m_43722_(), ctx.hit()));
    }

    /**
     * updateCustomBlockEntityTag: the stack's "BlockEntityTag" is read into the block entity at the
     * position, over what it holds; false when there is none of either.
     */
    public static boolean m_40582_(Level level, @javax.annotation.Nullable net.minecraft.world.entity.player.Player player,
                                   BlockPos pos, ItemStack stack) {
        net.minecraft.nbt.CompoundTag tag = stack.m_41737_("BlockEntityTag");
        net.minecraft.world.level.block.entity.BlockEntity be = level.m_7702_(pos);
        if (tag == null || be == null) return false;
        net.minecraft.nbt.CompoundTag data = be.m_187482_();
        data.m_128391_(tag);
        be.m_142466_(data);
        be.m_6596_();
        return true;
    }

    /** getBlock. */
    public Block m_40614_() { return block; }
}
