/*
 * Runs the coin factory controller block and hands the work to its block entity. Placing it faces
 * the block toward the placer and records them as owner. Using it either opens the assembly guide
 * on the client (sneaking while unformed) or rechecks the structure on the server and opens one
 * menu over the factory's whole group. Replacing it with another block shows the parts again,
 * drops the stored items and frees the ledger entry. Ticking happens only on the server.
 */
package com.tortavik.bsp_core.coin;

import com.tortavik.bsp_core.client.AssemblyGuideScreen;
import com.tortavik.bsp_core.data.FactoryLedger;
import com.tortavik.bsp_core.machine.StructurePartBlock;
import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkHooks;

/** The Shatter Coin Factory block. Sneak-use opens the assembly guide until the structure is formed; a plain use checks the
 *  structure and opens the factory screen. */
public class CoinFactoryBlock extends BaseEntityBlock {

  public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

  public CoinFactoryBlock() {
    // Needs the right tool to drop, with hardness 3.5 and blast resistance 6.
    super(BlockBehaviour.Properties.m_284310_()
        .m_284180_(MapColor.f_283906_)
        .m_60999_()
        .m_60913_(3.5f, 6f)
        .m_60918_(SoundType.f_56743_)
        .m_60955_());
    // New blocks start facing north and unformed; placement then overrides the facing.
    m_49959_(f_49792_.m_61090_()
        .m_61124_(FACING, Direction.NORTH)
        .m_61124_(StructurePartBlock.FORMED, false));
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    // Both properties must be registered here or the default state and placement state could not
    // set them.
    builder.m_61104_(FACING, StructurePartBlock.FORMED);
  }

  @Nullable
  @Override
  public BlockState m_5573_(BlockPlaceContext ctx) {
    // Takes the opposite of the placer's horizontal facing, so a player looking north places a
    // block whose front faces south, back toward them.
    return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
  }

  @Override
  public RenderShape m_7514_(BlockState state) {
    // Once formed, the block draws no model of its own.
    return state.m_61143_(StructurePartBlock.FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
  }

  @Nullable
  @Override
  public BlockEntity m_142194_(BlockPos pos, BlockState state) {
    return new CoinFactoryBlockEntity(pos, state);
  }

  @Override
  public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    super.m_6402_(level, pos, state, placer, stack);
    // Runs only on the server and only for a player placer, so other placers leave the factory
    // without an owner.
    if (!level.f_46443_ && placer instanceof Player player && level.m_7702_(pos) instanceof CoinFactoryBlockEntity factory) {
      factory.setOwner(player);
    }
  }

  @Override
  public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
    // A sneaking player on an unformed factory gets the guide instead of a structure check; a
    // formed factory ignores sneaking and opens the menu.
    if (player.m_6144_() && !state.m_61143_(StructurePartBlock.FORMED)) {
      if (level.f_46443_) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AssemblyGuideScreen.open(pos));
      }
      // Success on the client, consume on the server.
      return InteractionResult.m_19078_(level.f_46443_);
    }
    if (player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof CoinFactoryBlockEntity factory) {
      // Rechecks on every use so a part broken since the last check is caught before the menu
      // opens.
      factory.checkStructure();
      if (!factory.isFormed()) {
        serverPlayer.m_5661_(
            Component.m_237110_("message.bsp_core.factory.incomplete", factory.missingParts().size()).m_130940_(ChatFormatting.RED), true);
        return InteractionResult.CONSUME;
      }
      // Advance the group's factories and open the screen over all of them.
      List<CoinFactoryBlockEntity> slices = factory.group();
      // All slices share one timestamp, so each advances to the same moment before the menu reads
      // them.
      long now = System.currentTimeMillis();
      slices.forEach(s -> s.advance(now));
      NetworkHooks.openScreen(serverPlayer,
          new SimpleMenuProvider((id, inv, p) -> new CoinFactoryMenu(id, inv, factory, slices),
              Component.m_237115_("block.bsp_core.shatter_coin_factory")),
          buf -> {
            // The client menu has to read the position first and then the slice count, in the same
            // order they are written.
            buf.m_130064_(pos);
            buf.m_130130_(slices.size());
          });
    }
    return InteractionResult.m_19078_(level.f_46443_);
  }

  @Override
  public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
    // Changes that keep the same block, such as toggling FORMED, skip this cleanup and keep the
    // items.
    if (!state.m_60713_(newState.m_60734_())) {
      // Show the parts again, then drop all stored items.
      if (level.m_7702_(pos) instanceof CoinFactoryBlockEntity factory) {
        // Shows the parts again before the stored items are dropped at the block's corner.
        factory.showParts(true);
        for (int i = 0; i < factory.getItems().getSlots(); i++) {
          Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), factory.getItems().getStackInSlot(i));
        }
      }
      // Free its slot in the factory ledger.
      if (level instanceof ServerLevel sl) {
        // The ledger entry is keyed by dimension plus position, so equal positions in other
        // dimensions are separate entries.
        FactoryLedger.get(sl.m_7654_()).remove(GlobalPos.m_122643_(sl.m_46472_(), pos));
      }
    }
    super.m_6810_(state, level, pos, newState, movedByPiston);
  }

  @Nullable
  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
    // Returning no ticker on the client is what lets the server ticker cast the level to
    // ServerLevel.
    if (level.f_46443_) return null;
    // Yields no ticker when the given type is not the coin factory type.
    return m_152132_(type, ModBlockEntities.COIN_FACTORY.get(),
        (lvl, pos, st, be) -> be.serverTick((ServerLevel) lvl));
  }
}
