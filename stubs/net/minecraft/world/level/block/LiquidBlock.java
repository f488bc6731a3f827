// Stand-in for Minecraft's LiquidBlock (a placed fluid): only the members bsp_core calls. Fluids do not flow here.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

public class LiquidBlock extends Block {

    private final Supplier<? extends FlowingFluid> fluid;

    public LiquidBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /** getFluid. */
    public FlowingFluid m_54755_() { return fluid.get(); }

    /** entityInside: an entity stands in the block; nothing happens by default. */
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}
}
