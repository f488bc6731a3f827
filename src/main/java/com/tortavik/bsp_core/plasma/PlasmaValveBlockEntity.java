package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.link.Links;
import com.tortavik.bsp_core.network.TankViewPacket;
import com.tortavik.bsp_core.registry.ModBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A valve's settings: the most plasma (mB/t) it lets through, and whether it follows redstone (then
 * it is shut while unpowered). The network that runs through it reports the flow and whose plasma
 * it is; those players may use the valve.
 */
public class PlasmaValveBlockEntity extends BlockEntity {

    private int limit = sideMax();
    private boolean redstone;
    private int flow;
    private PlasmaAccess access = new PlasmaAccess();

    public PlasmaValveBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLASMA_VALVE.get(), pos, state);
    }

    private static int sideMax() {
        return BSPConfig.getOr(BSPConfig.INTERFACE_SIDE_MAX, 1000);
    }

    /** mB/t let through now: nothing while shut by redstone, else the limit. */
    public int passes() {
        return redstone && !m_58900_().m_61143_(PlasmaValveBlock.POWERED) ? 0 : limit;
    }

    /** Open to everyone until plasma with users runs through it; admins always may. */
    public boolean mayUse(Player player) {
        return access.users.isEmpty() || access.users.contains(player.m_20148_()) || Admins.isAdmin(player);
    }

    /** Sets the limit (0 to the side maximum) and the redstone switch. */
    public void set(int limit, boolean redstone) {
        this.limit = Math.max(0, Math.min(sideMax(), limit));
        this.redstone = redstone;
        m_6596_();
    }

    /** What the network saw run through this valve on its last pass. */
    void report(int flow, PlasmaAccess access) {
        this.flow = flow;
        if (!access.users.isEmpty()) this.access = access.copy();
        m_6596_();
    }

    /** The valve's view: one port line, its mode the redstone switch, in the limit and out the flow. */
    public TankViewPacket view() {
        return new TankViewPacket(f_58858_, 0, 0, 0, flow, limit, 0, 0,
                List.of(new TankViewPacket.Port(f_58858_, redstone ? 1 : 0, limit, flow)), List.of(), List.of(), null);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("Limit", limit);
        tag.m_128379_("Redstone", redstone);
        tag.m_128405_("Flow", flow);
        Links.saveAccess(tag, "Access", access);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        limit = tag.m_128441_("Limit") ? tag.m_128451_("Limit") : sideMax();
        redstone = tag.m_128471_("Redstone");
        flow = tag.m_128451_("Flow");
        access = Links.loadAccess(tag, "Access");
    }
}
