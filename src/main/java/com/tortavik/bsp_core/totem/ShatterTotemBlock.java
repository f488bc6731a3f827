/*
 * Placing the block copies the totem item's identity and owner into its block entity and, once it
 * is owned, posts a placed event and logs it. Using it sends the owner's side to the screen, or
 * ends a running steal as defended, while anyone else starts a steal through the block entity.
 * Breaking is checked both in mining speed and at destruction, and the item is snapshotted before
 * the block goes so it can be returned to the owner. Replacing the block with another one tells
 * the block entity it was removed, and its Tripwire state drives the redstone output.
 */
package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.api.event.TotemEvent;
import com.tortavik.bsp_core.menu.ShatterTotemMenu;
import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkHooks;

/**
 * The placed Shatter Totem. Its owner, their team and the friends on its access list open it; anyone
 * else who uses it starts stealing it. Only its owner (or an admin in creative) breaks it, and the
 * totem goes back to their inventory. It gives a weak redstone signal while its Tripwire is set off.
 */
public class ShatterTotemBlock extends BaseEntityBlock {

    /** How the totem glows: unclaimed, owned, or being stolen. */
    public enum Glow implements StringRepresentable {
        /**
         * NONE gives light level 0 and the other two give 7, through the light function set in the
         * constructor.
         */
        NONE, OWNED, STOLEN;

        @Override
        public String m_7912_() {
            // Locale.ROOT makes the lowercased state value the same whatever the server's default
            // locale is.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<Glow> GLOW = EnumProperty.m_61587_("glow", Glow.class);
    /** Whether it wears a look. */
    public static final BooleanProperty LOOKS = BooleanProperty.m_61465_("looks");

    public ShatterTotemBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283818_).m_60913_(3.0F, 3_600_000.0F)
                .m_60918_(SoundType.f_56743_).m_60955_().m_278166_(PushReaction.BLOCK)
                .m_60953_(state -> state.m_61143_(GLOW) == Glow.NONE ? 0 : 7));
        // A new block starts facing north, unclaimed and plain. Placement then overrides only
        // FACING.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(GLOW, Glow.NONE)
                .m_61124_(LOOKS, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING, GLOW, LOOKS);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ShatterTotemBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client, so the cast to ServerLevel in the lambda is only
        // ever reached on a server level.
        return level.f_46443_ ? null : m_152132_(type, ModBlockEntities.SHATTER_TOTEM.get(),
                (l, pos, s, be) -> be.serverTick((ServerLevel) l));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // This is the opposite of the placer's horizontal facing, so the front turns toward them.
        // A player looking south places it facing north.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    /** Takes on the totem item placed; a totem nobody owned becomes the placer's. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Client-side placement does nothing here. The server copy of the block entity gets its
        // data from the stack.
        if (!(level instanceof ServerLevel sl) || !(level.m_7702_(pos) instanceof ShatterTotemBlockEntity be)) return;
        // The identity and owner are written on a copy, so the stack passed in is not changed by
        // this method.
        ItemStack placed = stack.m_41777_();
        TotemIdentity.ensure(placed);
        // An owner already on the item is kept. Only an unowned item placed by a server player is
        // claimed by the placer.
        if (TotemOwner.fromStack(placed).isEmpty() && placer instanceof ServerPlayer player) {
            new TotemOwner(player.m_20148_(), player.m_36316_().getName()).applyTo(placed);
        }
        be.loadFromStack(placed);
        // A totem that is still unowned after loading, such as one placed by a non-player, posts
        // no event and is not logged.
        be.getOwner().ifPresent(o -> {
            MinecraftForge.EVENT_BUS.post(new TotemEvent.Placed(sl.m_7654_(), GlobalPos.m_122643_(sl.m_46472_(), pos), o.uuid()));
            BSPCore.LOGGER.info("{}'s Shatter Totem was placed at {} in {}", o.name(), pos, sl.m_46472_().m_135782_());
        });
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof ShatterTotemBlockEntity be) {
            // An unowned totem can neither be opened nor stolen, and the use passes on.
            if (be.getOwner().isEmpty()) return InteractionResult.PASS;
            // Either access grant is enough to count as the owner's side.
            if (be.hasAccess(sp.m_20148_(), ShatterTotemBlockEntity.UPGRADES)
                    || be.hasAccess(sp.m_20148_(), ShatterTotemBlockEntity.MACHINES)) {
                // The owner's side using it during a steal defends it.
                if (be.getSteal().isPresent()) be.endSteal("message.bsp_core.steal.failed_defended");
                else open(sp, be);
            } else {
                be.tryStartSteal(sp);
            }
        }
        // The client and the server each report success, whichever branch the server took.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** Opens the totem's screen; its title names the owner. */
    public static void open(ServerPlayer player, ShatterTotemBlockEntity be) {
        BlockPos pos = be.m_58899_();
        // The owner's name is read once, when the screen opens, so the title does not follow a
        // change of owner while it stays open.
        String owner = be.getOwner().map(TotemOwner::name).orElse("");
        NetworkHooks.openScreen(player, new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237110_("container.bsp_core.shatter_totem", owner);
            }

            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                // The menu is given only the window id, the inventory and the position.
                return new ShatterTotemMenu(id, inv, pos);
            }
        }, pos);
    }

    /** Only the owner breaks it (an admin in creative too), and not while it is being stolen. */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest,
                                       FluidState fluid) {
        if (!(level.m_7702_(pos) instanceof ShatterTotemBlockEntity be)) {
            return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
        }
        // Being an admin counts only in creative mode.
        boolean admin = player.m_7500_() && Admins.isAdmin(player);
        // A running steal stops even the owner from breaking it. An admin in creative passes both
        // checks.
        if (!admin && (!be.isOwner(player.m_20148_()) || be.getSteal().isPresent())) {
            player.m_5661_(Component.m_237115_("message.bsp_core.shatter_totem.not_yours").m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // The item is taken before super removes the block, because removing it runs m_6810_ and
        // be.removed.
        ItemStack totem = be.toItemStack();
        if (!super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid)) return false;
        // Only the owner gets the totem back. An admin who is not the owner breaks it without
        // receiving it.
        if (be.isOwner(player.m_20148_())) TotemInventories.giveBack(player, totem);
        return true;
    }

    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // A mining speed of 0 stops anyone but the owner or a creative admin from breaking it at
        // all. The check for a running steal is made only later, at destruction.
        return level.m_7702_(pos) instanceof ShatterTotemBlockEntity be && !be.isOwner(player.m_20148_())
                && !(player.m_7500_() && Admins.isAdmin(player)) ? 0F : super.m_5880_(state, player, level, pos);
    }

    /** The block is replaced: the totem is no longer placed here. */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Changes that keep this block, such as a new GLOW or LOOKS value, are not a removal.
        if (!newState.m_60713_(this) && level instanceof ServerLevel sl
                && level.m_7702_(pos) instanceof ShatterTotemBlockEntity be) {
            be.removed(sl);
        }
        // The block entity is still reachable in the check above because super runs only after it.
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public boolean m_7899_(BlockState state) {
        // Marking the block as a signal source makes neighbours ask it for power through m_6378_.
        return true;
    }

    /** A weak signal on every side while the Tripwire is set off. */
    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // The signal is full strength, 15, on any side asked, and 0 otherwise.
        return level.m_7702_(pos) instanceof ShatterTotemBlockEntity be && be.tripwireSignal() ? 15 : 0;
    }

    /** The totem standing at {@code pos} as an item; empty when none stands there. */
    public static ItemStack toItemStack(Level level, BlockPos pos) {
        // This gives callers that hold only a level and a position the same stack that breaking
        // the block would produce.
        return level.m_7702_(pos) instanceof ShatterTotemBlockEntity be ? be.toItemStack() : ItemStack.f_41583_;
    }
}
