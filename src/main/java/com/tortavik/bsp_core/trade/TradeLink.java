package com.tortavik.bsp_core.trade;

import net.minecraft.nbt.CompoundTag;

/**
 * Where a trade sends its data: a named channel and a payload.
 */
public interface TradeLink {

    /**
     * Sends one payload under the given channel name.
     */
    void send(String channel, CompoundTag data);
}
