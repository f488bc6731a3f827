/*
 * Defines a vault block that keeps an owner in its CoinVaultBlockEntity and joins neighbouring
 * vaults into a group, hiding its model while FORMED is true. Ownership is set either on placement
 * or on the first right-click of an unowned vault, and each of these calls reform. For a player
 * who is not the owner of a claimed vault, breaking time comes from the intruder config, and
 * harvesting is always allowed. Removal goes to the entity's brokenBy and onBroken and then
 * reforms any adjacent vaults. Right-clicking opens a CoinVaultMenu built from the vault's group,
 * and the same group data is written to the client buffer.
 */
package com.tortavik.bsp_core.vault;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.machine.StructurePartBlock;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/** Coin Vault block, owned by whoever places it or first uses it. */
public class CoinVaultBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * FORMED is the same property object as StructurePartBlock's, so code that checks or sets it
     * on structure parts works on this block too.
     */
    public static final BooleanProperty FORMED = StructurePartBlock.FORMED;

    public CoinVaultBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60999_()
                .m_60913_(5.0F, 1200.0F)
                .m_60918_(SoundType.f_56725_)
                .m_278166_(PushReaction.BLOCK));
        // The default state faces NORTH and is not formed. Placement starts from this default, so
        // new vaults are always unformed.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(FORMED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING, FORMED);
    }

    @Override
    public @Nullable BlockState m_5573_(BlockPlaceContext ctx) {
        // FACING comes from the placement context's m_8125_ direction passed through m_122424_,
        // while FORMED keeps its default false.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // Hidden while formed, the plain model otherwise.
        return state.m_61143_(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CoinVaultBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        // No ticker is returned when level.f_46443_ is true, so serverTick only runs on the other
        // side, which is what makes the ServerLevel cast hold.
        return level.f_46443_ ? null : (lvl, pos, st, be) -> {
            if (be instanceof CoinVaultBlockEntity vault) vault.serverTick((ServerLevel) lvl);
        };
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity by, ItemStack stack) {
        // The placer owns the vault.
        if (!level.f_46443_ && by instanceof Player p
                && level.m_7702_(pos) instanceof CoinVaultBlockEntity vault) {
            // setOwner comes before reform, so reform already sees the placer as owner.
            vault.setOwner(p);
            CoinVaultBlockEntity.reform(vault);
        }
    }

    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Only a claimed vault and a non-owner take this branch. Owners, and anyone breaking an
        // unclaimed vault, get the normal break speed.
        if (level.m_7702_(pos) instanceof CoinVaultBlockEntity vault
                && vault.getOwner() != null && !vault.isOwner(player)) {
            // Math.max keeps the divisor positive when the config is zero or negative. With the
            // default 30, the speed is 1 / (30 × 20) = 1/600 per tick, about 30 seconds at 20
            // ticks a second. A setting of 0 becomes 1, giving 1/20.
            int seconds = Math.max(1, BSPConfig.getOr(BSPConfig.VAULT_INTRUDER_BREAK_SECONDS, 30));
            return 1.0F / (seconds * 20.0F);
        }
        return super.m_5880_(state, player, level, pos);
    }

    @Override
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        // Anyone who is not the owner of a claimed vault can always harvest it.
        if (level.m_7702_(pos) instanceof CoinVaultBlockEntity vault
                && vault.getOwner() != null && !vault.isOwner(player)) {
            return true;
        }
        return super.canHarvestBlock(state, level, pos, player);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // The vault learns who broke it before super runs its normal handling.
        if (level.m_7702_(pos) instanceof CoinVaultBlockEntity vault) vault.brokenBy(player);
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Replaced by a different block: let the vault handle being broken.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel sl
                && level.m_7702_(pos) instanceof CoinVaultBlockEntity vault) {
            vault.onBroken(sl);
        }
        super.m_6810_(state, level, pos, newState, moving);
        // This runs after super, which for an entity block removes the entity at pos, so the
        // neighbour reform below cannot pick this vault up again.
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_) {
            // Neighbouring vaults reform without this one.
            for (Direction d : Direction.values()) {
                if (level.m_7702_(pos.m_121945_(d)) instanceof CoinVaultBlockEntity near) {
                    CoinVaultBlockEntity.reform(near);
                }
            }
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // Only a ServerPlayer gets past this point. Otherwise the result depends on level.f_46443_
        // and no menu is opened.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.m_19078_(level.f_46443_);
        if (level.m_7702_(pos) instanceof CoinVaultBlockEntity vault) {
            // First use claims an ownerless vault.
            if (vault.getOwner() == null) {
                vault.setOwner(sp);
                CoinVaultBlockEntity.reform(vault);
            }
            // locked is worked out after any claim, so a player who just claimed the vault is
            // checked as owner.
            boolean locked = !vault.mayOpen(sp);
            // The owner collects recovered items when opening any of their vaults.
            if (vault.isOwner(sp)) {
                CoinVaultBlockEntity.collectRecovered(sp);
            }
            // The group list is read once and used both for the menu and for the buffer, so the
            // size and index sent to the client match the server menu.
            List<CoinVaultBlockEntity> group = vault.group();
            NetworkHooks.openScreen(sp, new MenuProvider() {
                @Override
                public Component m_5446_() {
                    return Component.m_237115_("block.bsp_core.coin_vault");
                }

                @Override
                public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                    return new CoinVaultMenu(id, inv, vault, group, locked);
                }
            }, buf -> {
                // The client must read these fields in this order: position, locked, group size,
                // then index.
                buf.m_130064_(pos);
                buf.writeBoolean(locked);
                // Group size and this vault's index within the group.
                buf.m_130130_(group.size());
                buf.m_130130_(group.indexOf(vault));
            });
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

}
