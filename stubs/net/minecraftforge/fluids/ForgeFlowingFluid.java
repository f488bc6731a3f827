// Stand-in for Forge's ForgeFlowingFluid: a mod fluid with a source and a flowing form, built from Properties.
package net.minecraftforge.fluids;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

public abstract class ForgeFlowingFluid extends FlowingFluid {

    private final Supplier<? extends FluidType> type;
    private final Supplier<? extends Fluid> still, flowing;
    private final Supplier<? extends Item> bucket;

    protected ForgeFlowingFluid(Properties properties) {
        this.type = properties.type;
        this.still = properties.still;
        this.flowing = properties.flowing;
        this.bucket = properties.bucket;
    }

    @Override
    public FluidType getFluidType() { return type.get(); }

    @Override
    public Fluid m_5615_() { return still.get(); }

    @Override
    public Fluid m_5613_() { return flowing.get(); }

    @Override
    public Item m_6859_() { return bucket == null ? Items.f_41852_ : bucket.get(); }

    /** The source form. */
    public static class Source extends ForgeFlowingFluid {
        /**
         * Unlike Forge's Source, which reports itself as a source at the full amount of 8, this
         * class adds nothing of its own.
         */
        public Source(Properties properties) { super(properties); }
    }

    /** The flowing form. */
    public static class Flowing extends ForgeFlowingFluid {
        public Flowing(Properties properties) { super(properties); }
    }

    /** The parts of a fluid; only the type, the two forms and the bucket are kept. */
    public static class Properties {
        private final Supplier<? extends FluidType> type;
        private final Supplier<? extends Fluid> still, flowing;
        private Supplier<? extends Item> bucket;

        public Properties(Supplier<? extends FluidType> type, Supplier<? extends Fluid> still, Supplier<? extends Fluid> flowing) {
            this.type = type;
            this.still = still;
            this.flowing = flowing;
        }

        public Properties bucket(Supplier<? extends Item> bucket) {
            this.bucket = bucket;
            return this;
        }

        /**
         * These five settings are dropped here; Forge keeps the block, slope distance, level
         * decrease, tick rate and explosion resistance and uses them for the fluid.
         */
        public Properties block(Supplier<? extends LiquidBlock> block) { return this; }

        public Properties slopeFindDistance(int n) { return this; }

        public Properties levelDecreasePerBlock(int n) { return this; }

        public Properties tickRate(int n) { return this; }

        public Properties explosionResistance(float f) { return this; }
    }
}
