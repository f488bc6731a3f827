package com.tortavik.bsp_core.menu;

import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModMenus;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;

/** A menu with no slots that carries the totem's position, so the screen can find its
 * {@link ShatterTotemBlockEntity} on the player's level. */
public class ShatterTotemMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    private final Player player;

    public ShatterTotemMenu(int id, Inventory inventory, BlockPos pos) {
        super(ModMenus.SHATTER_TOTEM.get(), id);
        this.pos = pos;
        this.player = inventory.f_35978_;
        // Stillness checks go through this access, which is bound to the player's level and the
        // totem's position.
        this.access = ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos);
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The totem block entity at the menu's position on the player's level, or null if the block
     * entity is missing or not a totem. */
    @Nullable
    public ShatterTotemBlockEntity getTotem() {
        // The level is read from the player on each call, so the lookup follows the player's
        // current level.
        return player.m_9236_().m_7702_(pos) instanceof ShatterTotemBlockEntity totem ? totem : null;
    }

    /** A purchase button of the screen: 0 raises the tier, {@code n} buys the power of ordinal {@code n - 1}. */
    @Override
    public boolean m_6366_(Player player, int id) {
        ShatterTotemBlockEntity totem = getTotem();
        if (!(player instanceof ServerPlayer sp) || totem == null) return false;
        totem.tryBuy(sp, id - 1);
        return true;
    }

    /**
     * The menu has no slots, so a shift-click always yields an empty stack and moves nothing.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /**
     * Valid only while the access check passes for the totem block at the stored position.
     */
    @Override
    public boolean m_6875_(Player player) {
        return m_38889_(this.access, player, ModBlocks.SHATTER_TOTEM.get());
    }
}
