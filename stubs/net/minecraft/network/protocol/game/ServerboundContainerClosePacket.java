// Stand-in for Minecraft's ServerboundContainerClosePacket: the client closed a container screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundContainerClosePacket implements Packet<Object> {

    private final int containerId;

    public ServerboundContainerClosePacket(int containerId) {
        this.containerId = containerId;
    }

    @Override
    public String toString() {
        return "ServerboundContainerClosePacket[" + containerId + "]";
    }
}
