/*
 * Block entity behind each interface. It keeps an optional master position, a lit flag and one
 * PlasmaNetwork, and saves all three to NBT. The server ticker calls serverTick every game tick,
 * but the network only runs once in every 20. Clients receive only the lit flag, through the
 * update tag and data packet.
 */
package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PlasmaInterfaceBlockEntity extends BlockEntity {

    /** Position of the controlling interface; null when there is none. */
    @Nullable private BlockPos master;
    /** This interface's plasma network state. */
    private final PlasmaNetwork network = new PlasmaNetwork(this);

    /** Lit flag, saved and synced to clients. */
    private boolean lit;


    public PlasmaInterfaceBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLASMA_INTERFACE.get(), pos, state);
    }

    @Nullable public BlockPos master() { return master; }

    void setMaster(@Nullable BlockPos m) {
        // Passing null clears the master; sendView then treats this interface as its own owner.
        this.master = m == null ? null : m.m_7949_();
    }

    public PlasmaNetwork network() { return network; }

    /** Whether this interface is lit. */
    public boolean lit() { return lit; }

    /** Update + sync the lit flag; only notifies clients on an actual change. */
    void setLit(boolean lit) {
        if (this.lit == lit) return;
        this.lit = lit;
        // Marks the entity changed so the new flag is saved. The block update uses the same old
        // and new state and flag 2, which resends the block entity data to clients.
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_)
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    public void serverTick(ServerLevel sl) {
        // For example, at game time 40 the network ticks and from 41 to 59 it does not, so at the
        // usual 20 ticks per second it runs once a second.
        if (sl.m_46467_() % 20 == 0) network.tick(sl);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The master is stored as a packed long and left out when null; load treats a missing key
        // as no master.
        if (master != null) tag.m_128356_("Master", master.m_121878_());
        tag.m_128379_("Lit", lit);
        network.save(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        master = tag.m_128441_("Master") ? BlockPos.m_122022_(tag.m_128454_("Master")) : null;
        this.lit = tag.m_128471_("Lit");
        network.load(tag);
    }

    @Override public CompoundTag m_5995_() {
        // Only Lit is added to the base update tag, so the master and the network state are not
        // sent to clients this way.
        CompoundTag t = super.m_5995_();
        t.m_128379_("Lit", lit);
        return t;
    }
    @Nullable @Override public Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from the update tag above, so it also carries only the lit flag.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

}
