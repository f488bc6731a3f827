// Stand-in for Minecraft's Block: only the members bsp_core calls.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {

    /** stateDefinition: every state of this block, from {@link #m_7926_}. */
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** asItem: the block item registered for this block, air when there is none. */
    @Override
    public net.minecraft.world.item.Item m_5456_() {
        for (net.minecraft.world.item.Item item : BuiltInRegistries.f_257033_) {
            if (item instanceof net.minecraft.world.item.BlockItem b && b.m_40614_() == this) return item;
        }
        return net.minecraft.world.item.Items.f_41852_;
    }

    /** createBlockStateDefinition: adds the block's properties. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    /** registerDefaultState. */
    protected final void m_49959_(BlockState state) { this.defaultState = state; }

    /** defaultBlockState. */
    public final BlockState m_49966_() { return defaultState; }

    /** getStateForPlacement: the state to place, or null to refuse. */
    @Nullable
    public BlockState m_5573_(BlockPlaceContext ctx) { return m_49966_(); }

    /** setPlacedBy: after a player placed the block. */
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}

    /**
     * Forge's onDestroyedByPlayer: a player breaks the block; by default the block is told
     * (playerWillDestroy) and it becomes air. Returns whether the block was removed.
     */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        m_5707_(level, pos, state, player);
        return level.m_7731_(pos, Blocks.f_50016_.m_49966_(), level.f_46443_ ? 11 : 3);
    }

    /** Forge's onBlockExploded: an explosion destroys the block; by default it becomes air. */
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** getExplosionResistance, from the block's settings. */
    public float m_7325_() { return f_60444_; }

    /**
     * getDrops: what breaking the block drops. Block loot tables are not read here, so nothing; a
     * block's own removal (onRemove) still spills what its block entity holds.
     */
    public static java.util.List<ItemStack> m_49869_(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
                                                     @Nullable net.minecraft.world.level.block.entity.BlockEntity be) {
        return java.util.List.of();
    }

    /** getDrops by an entity with a tool: as {@link #m_49869_}. */
    public static java.util.List<ItemStack> m_49874_(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
                                                     @Nullable net.minecraft.world.level.block.entity.BlockEntity be,
                                                     @Nullable net.minecraft.world.entity.Entity entity, ItemStack tool) {
        return m_49869_(state, level, pos, be);
    }

    /** box: a shape from corners given in sixteenths of a block. */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(new AABB(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16));
    }

    /** popResource: drops the stack as an item lying at the block's centre. */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.f_46443_ || stack.m_41619_()) return;
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
    }

    /** appendHoverText: the block item's tooltip lines; none by default. */
    public void m_5871_(net.minecraft.world.item.ItemStack stack, @Nullable net.minecraft.world.level.BlockGetter level,
                        java.util.List<net.minecraft.network.chat.Component> tooltip, net.minecraft.world.item.TooltipFlag flag) {}

    /** getName. */
    public net.minecraft.network.chat.MutableComponent m_49954_() { return net.minecraft.network.chat.Component.m_237115_(descriptionId()); }

    /** Stand-in-only: the translation key of the name, "block.namespace.path". */
    public String descriptionId() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
